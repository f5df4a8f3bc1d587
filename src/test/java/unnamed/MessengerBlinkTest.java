package unnamed;

import static org.junit.Assert.*;
import static unnamed.MessengerRun.*;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessengerBlinkTest
{
    @BeforeClass
    public static void loggedIn() throws Exception
    {
        login(start(""), "10001");
        Settings.setInt(93, 1);
    }

    /** Waits for the blink of c that follows its change to online, then for its end. */
    static void blinks(Contact c, boolean online) throws Exception
    {
        until(() -> c.online == online && Contact.isBlinkOn(c));
        // 2 * 1 + 2 is 4, and the blink must be off once the count gets there.
        until(() -> Contact.getBlinkCount(c) == 2 * 1 + 2);
        assertFalse(Contact.isBlinkOn(c));
        // After 800 ms more the count must still be 4, so the blink has really stopped and does
        // not tick on.
        Thread.sleep(800);
        assertEquals(4, Contact.getBlinkCount(c));
    }

    @Test
    public void aContactThatLogsInOrOutBlinksAndEndsOff() throws Exception
    {
        Contact c = Roster.find("10002");
        Socket other = new Socket("127.0.0.1", server.socket.getLocalPort());
        other.getOutputStream().write(new Packet("10002", 1000, new byte[0], new byte[0]).frame);
        blinks(c, true);
        other.close();
        blinks(c, false);
    }

    @Test
    public void aSecondChangeWhileBlinkingStopsTheFirstAndCountsAnew() throws Exception
    {
        Contact c = Roster.find("10003");
        c.blink();
        until(() -> Contact.getBlinkCount(c) == 2);
        Timer first = Contact.getBlinkTimer(c);
        long t = System.currentTimeMillis();
        c.blink();
        assertTrue(Contact.getBlinkCount(c) < 2);
        try
        {
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
            // the second blink cancelled the first one's timer.
            first.schedule(new TimerTask()
            {
                public void run()
                {
                }
            }, 0);
            fail("the first blink still runs");
        }
        catch(IllegalStateException e)
        {
        }
        blinks(c, false);
        // At least 1500 ms must pass after the second blink before it ends, so its count started
        // from zero rather than carrying on from the first.
        assertTrue(System.currentTimeMillis() - t >= 3 * 500);
    }
}
