package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import messenger.Server;
import org.microemu.app.Headless;

/** Test helper: the server stand-in on a free port and the messenger MIDlet in-process. */
final class MessengerRun
{
    /**
     * Shared by all tests in a class, since start() replaces it.
     */
    static Server server;

    /** Starts the stand-in (leaving out the given sections) and the MIDlet, pointed at it. */
    static TextBox start(String omit) throws Exception
    {
        // Port 0 lets the system pick a free port. Sections listed in omit are never sent.
        server = new Server("stubs/messenger/users.txt", 0, omit);
        // Runs the MIDlet with the test's class loader, so the static fields read here are the
        // MIDlet's own.
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.Messenger"});
        until(() -> current() instanceof TextBox);
        // Set once the number box is shown, before any test presses OK.
        Settings.setInt(241, server.socket.getLocalPort());
        return (TextBox)current();
    }

    static void login(TextBox box, String number) throws Exception
    {
        box.setString(number);
        Messenger.midlet.commandAction(Messenger.ok, box);
        until(() -> Session.loggedIn && current() == Roster.instance);
    }

    static Displayable current()
    {
        // The display is null until the MIDlet has started.
        return Messenger.display == null ? null : Messenger.display.getCurrent();
    }

    static void until(BooleanSupplier b) throws Exception
    {
        // Polls every 20 ms and fails once 15 s have passed.
        for(long t = System.currentTimeMillis() + 15000; !b.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < t);
    }

    /** Waits for a new info screen and gives its items as "label=text|...". */
    static String nextForm(Displayable before) throws Exception
    {
        until(() -> current() != before && current() instanceof Form);
        Form f = (Form)current();
        StringBuilder s = new StringBuilder();
        for(int i = 0; i < f.size(); i++)
            s.append(((StringItem)f.get(i)).getLabel()).append('=').append(((StringItem)f.get(i)).getText()).append('|');
        return s.toString();
    }

    /** A reply section of type 2010: Integer 2 bytes, Byte 1, String length and UTF-8, byte[] as is. */
    static ReplyMessage section(Object... parts) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for(Object o : parts)
        {
            // An Integer yields null here, so the next branch writes it as two bytes.
            byte v[] = o instanceof String ? ((String)o).getBytes("UTF-8") : o instanceof byte[] ? (byte[])o : null;
            if(o instanceof Byte)
                b.write((Byte)o);
            else if(v == null || o instanceof String)
            {
                int n = v == null ? (Integer)o : v.length;
                // Little-endian, low byte first: 300 gives 44, 1. Bits above 16 are dropped.
                b.write(n);
                b.write(n >> 8);
            }
            if(v != null)
                b.write(v);
        }
        // Always not last, so tests decide themselves how a request ends.
        return new ReplyMessage(2010, b.toByteArray(), false);
    }
}
