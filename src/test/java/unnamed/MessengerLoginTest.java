package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MessengerLoginTest
{
    @Test
    public void blankNumberOrFailedConnectAsksAgainThenLoginShowsContactsAndExitLogsOut() throws Exception
    {
        TextBox box = MessengerRun.start("");
        // A blank number gives an Alert, stores nothing in setting 254 and opens no connection.
        Messenger.midlet.commandAction(Messenger.ok, box);
        assertTrue(MessengerRun.current() instanceof Alert);
        assertEquals("", Settings.getString(254));
        assertNull(Session.connection);

        // no server: the message, then the number box again, whose OK connects
        int port = Settings.getInt(241);
        Settings.setInt(241, 1);
        box.setString("10001");
        Messenger.midlet.commandAction(Messenger.ok, box);
        MessengerRun.until(() -> MessengerRun.current() instanceof Alert && ((Alert)MessengerRun.current()).getString().startsWith("Cannot connect"));
        // The alert is dismissed through the emulator's display access, and the number box returns
        // with "10001" still in it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, MessengerRun.current());
        MessengerRun.until(() -> MessengerRun.current() instanceof TextBox && ((TextBox)MessengerRun.current()).getString().equals("10001"));
        Settings.setInt(241, port);
        box = (TextBox)MessengerRun.current();
        MessengerRun.login(box, "10001");
        assertEquals("10001", Settings.getString(254));
        assertEquals("anna", Session.nickname);
        assertEquals("anna", Roster.instance.title);
        assertEquals("10002", Roster.find("10002").getText(0));
        assertNotNull(Roster.find("10003"));
        assertNull(Roster.find("10001"));
        // the stand-in's own-number tail has zero flags
        assertFalse(Settings.getFlag(160));
        assertTrue(Settings.getFlag(183));
        assertFalse(StatusRequest.loggedIn);

        // Exit logs out: another user online is told
        Socket other = new Socket("127.0.0.1", port);
        // The read timeout makes a missing status frame fail the test instead of hanging it.
        other.setSoTimeout(5000);
        other.getOutputStream().write(new Packet("10002", 1000, new byte[0], new byte[0]).frame);
        MessengerRun.until(() -> Roster.find("10002").online);
        Roster.instance.handleCommand(7, null);
        DataInputStream in = new DataInputStream(other.getInputStream());
        int type;
        do
        {
            byte frame[] = new byte[Bytes.readNumber(in)];
            in.readFully(frame);
            type = Bytes.readNumber(Bytes.openStream(frame));
        }
        while(type != 1010);
        other.close();
    }

    @Test
    public void aFrameSplitAcrossReadsStillMakesOneReply() throws Exception
    {
        // Code 230 as two bytes, result 10, then a string of length 2, "hi". Header byte 1 in the
        // frame marks the last section, which m.last checks.
        byte payload[] = {(byte)230, 0, 10, 2, 0, 'h', 'i'};
        byte frame[] = new Packet("7", 2010, new byte[] {1}, payload).frame;
        // hands out one byte per read
        Session s = new Session(new FilterInputStream(new ByteArrayInputStream(frame))
        {
            public int read(byte b[], int off, int len) throws java.io.IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        }, new ByteArrayOutputStream());
        final Message got[] = new Message[1];
        // A Request that takes every message, is always ready and never expires, so whatever
        // Session delivers reaches got[0].
        Request r = new Request(true, false)
        {
            protected void sendQuery()
            {
            }

            protected boolean handleResponse(Message m)
            {
                got[0] = m;
                return true;
            }

            public boolean isReady()
            {
                return true;
            }

            public boolean isExpired()
            {
                return false;
            }
        };
        s.start(r);
        // run is called on the test thread, not started as a thread, so the reply is checked after
        // it returns.
        s.run();
        ReplyMessage m = (ReplyMessage)got[0];
        assertEquals(2010, m.type);
        assertTrue(m.last);
        assertArrayEquals(payload, m.getPayload());
        // The ready request has been taken off the pending list once it was answered.
        assertTrue(s.pending.isEmpty());
    }
}
