package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MessengerLoginTest
{
    @Test
    public void blankNumberIsAskedAgainThenLoginShowsContactsAndNickname() throws Exception
    {
        TextBox box = MessengerRun.start("");
        Messenger.midlet.commandAction(Messenger.ok, box);
        assertTrue(MessengerRun.current() instanceof Alert);
        assertEquals("", Settings.getString(254));
        assertNull(Session.connection);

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
    }

    @Test
    public void numbersAreLittleEndianTwoOrFourBytesWide() throws Exception
    {
        byte b[] = new byte[8];
        Bytes.writeNumber(b, 0, 0x1234, false);
        Bytes.writeNumber(b, 2, 0x89abcdefL, false);
        assertArrayEquals(new byte[] {0x34, 0x12, (byte)0xef, (byte)0xcd, (byte)0xab, (byte)0x89, 0, 0}, b);
        Bytes.writeNumber(b, 0, 0x1234, true);
        Bytes.writeNumber(b, 2, 0x89abcdefL, true);
        assertArrayEquals(new byte[] {0x12, 0x34, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef, 0, 0}, b);
        assertEquals(0xfffe, Bytes.readNumber(Bytes.openStream(new byte[] {(byte)0xfe, (byte)0xff})));
        assertEquals("hé", Bytes.readString(Bytes.openStream(new byte[] {3, 0, 'h', (byte)0xc3, (byte)0xa9})));
    }

    @Test
    public void aFrameSplitAcrossReadsStillMakesOneReply() throws Exception
    {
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
        s.run();
        ReplyMessage m = (ReplyMessage)got[0];
        assertEquals(2010, m.type);
        assertTrue(m.last);
        assertArrayEquals(payload, m.getPayload());
        assertTrue(s.pending.isEmpty());
    }
}
