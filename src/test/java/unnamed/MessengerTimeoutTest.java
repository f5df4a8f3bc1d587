package unnamed;

import static org.junit.Assert.*;
import static unnamed.MessengerRun.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class MessengerTimeoutTest
{
    @Test
    public void anIncompleteReplyIsDroppedAfterTenSecondsAndTheUserIsTold() throws Exception
    {
        // Sections 230 and 240 are never sent, so the reply cannot become complete.
        login(start("230,240"), "10001");
        Roster.instance.keyPressed(-5);
        Request q = (Request)Session.connection.pending.lastElement();
        until(() -> q.answered);
        assertFalse(q.isReady());
        // After 8 s the request must still be pending. It must then be dropped and the user told.
        Thread.sleep(8000);
        assertTrue(Session.connection.pending.contains(q));
        until(() -> !Session.connection.pending.contains(q));
        assertEquals("No reply from the server", ((Alert)current()).getString());
    }
}
