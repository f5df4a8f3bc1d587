package unnamed;

import static org.junit.Assert.*;
import static unnamed.MessengerRun.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessengerInfoTest
{
    @BeforeClass
    public static void loggedIn() throws Exception
    {
        login(start(""), "10001");
    }

    /** Feeds the sections, then a section 250 whose result byte is not 10, which posts at once. */
    static String show(StatusRequest q, ReplyMessage... sections) throws Exception
    {
        Displayable before = current();
        for(ReplyMessage m : sections)
            q.handleResponse(m);
        q.handleResponse(section(250, (byte)0));
        return nextForm(before);
    }

    @Test
    public void infoOfTwoContactsFillsTheScreenRenamesThemAndStoresBirthdays() throws Exception
    {
        Roster r = Roster.instance;
        Displayable before = current();
        r.keyPressed(-2);
        r.commandAction(r.info, r);
        assertEquals("Number=10003|Nickname=cleo|Name=Cleo Dumas|E-mail=cleo@example.org|City=Lyon|Age=29|Gender=Female|Birthday=30.7.1996|", nextForm(before));
        // After Back, the contact's first text is its nickname instead of its number, which the
        // login test shows before any info request.
        Messenger.midlet.commandAction(Messenger.back, current());
        until(() -> current() == r);
        assertEquals("cleo", Roster.find("10003").getText(0));

        r.keyPressed(-1);
        r.keyPressed(-5);
        assertEquals("Number=10002|Nickname=ben|Name=Ben Carter|E-mail=ben@example.org|City=Leeds|Mobile=07700-900123|Age=41|Gender=Male"
            + "|Birthday=2.11.1984|Company=Widget Ltd|Position=Manager|About=Plays the cello.|Interest=r|Details=\nMusic|", nextForm(r));
        assertEquals("ben", Roster.find("10002").getText(0));

        // Each stored birthday is one record: the number as UTF, then day and month bytes, with no
        // year. Record ids are read from 1 up, so the order is that of the two requests, 10003
        // first.
        RecordStore rs = RecordStore.openRecordStore(DateStore.STORE, false);
        String stored = "";
        for(int i = 1; i <= rs.getNumRecords(); i++)
        {
            DataInputStream in = Bytes.openStream(rs.getRecord(i));
            stored += in.readUTF() + " " + in.readByte() + "." + in.readByte() + ";";
        }
        assertEquals("10003 30.7;10002 2.11;", stored);
        // Once both answers are complete, no request is left waiting on the connection.
        assertTrue(Session.connection.pending.isEmpty());
    }

    @Test
    public void ageAndBirthdayAreBlankWhenZero() throws Exception
    {
        // Section 220 here holds age 7, gender byte 2 (shown as Male), an empty string, year 1984,
        // month 11 and day 2, which gives Birthday=2.11.1984.
        assertEquals("Number=10002|Age=7|Gender=Male|Birthday=2.11.1984|",
            show(new StatusRequest("10002", "-"), section(220, (byte)10, 7, (byte)2, "", 1984, (byte)11, (byte)2)));
        // With age, gender, year, month and day all zero, none of those items appears and only the
        // number is left.
        assertEquals("Number=10002|", show(new StatusRequest("10002", "-"), section(220, (byte)10, 0, (byte)0, "", 0, (byte)0, (byte)0)));
    }

    @Test
    public void interestsShowTheirNameAndTextAndAnUnknownCodeOnlyItsText() throws Exception
    {
        // Section 240 holds a count of 3 and the pairs 137/"chess", 999/"x" and 110/"music". Codes
        // 137 and 110 each add an Interest item and 999 adds none, while all three texts become
        // Details items after the Interest items.
        assertEquals("Number=10002|Nickname=bob|Interest=6|Interest=r|Details=\nchess|Details=\nx|Details=\nmusic|",
            show(new StatusRequest("10002", "-"), basic("bob"), section(240, (byte)10, (byte)3, 137, "chess", 999, "x", 110, "music")));
    }

    @Test
    public void ownNumberTailIsReadOnlyForTheOwnNumberAndOnlyOnce() throws Exception
    {
        // A reply about another number leaves loggedIn and the nickname as they were. The first
        // reply about the own number takes the nickname, clears loggedIn and sets flags 160 and
        // 183 from the tail bytes 0 1 1. A second such reply leaves the nickname alone.
        StatusRequest.loggedIn = true;
        new StatusRequest("10002", "-").handleResponse(basic("bob"));
        assertTrue(StatusRequest.loggedIn);
        assertEquals("anna", Session.nickname);
        new StatusRequest("10001", "10001").handleResponse(basic("annie"));
        assertFalse(StatusRequest.loggedIn);
        assertEquals("annie", Session.nickname);
        assertTrue(Settings.getFlag(160));
        assertFalse(Settings.getFlag(183));
        new StatusRequest("10001", "10001").handleResponse(basic("zed"));
        assertEquals("annie", Session.nickname);
    }

    /** Section 200: nickname, nine blank strings, then the own-number tail (string, number, flags 0 1 1). */
    static ReplyMessage basic(String nick) throws Exception
    {
        return section(200, (byte)10, nick, "", "", "", "", "", "", "", "", "", "t", 0, new byte[] {0, 1, 1});
    }

    @Test
    public void aShortPayloadKeepsWhatWasReadAndIsNotCounted() throws Exception
    {
        StatusRequest q = new StatusRequest("10002", "-");
        // Section 220 ends right after the age, yet age 41 is still shown. Then 230 is sent twice,
        // 240 with zero interests and 250 with result 10 plus a string; q is still not ready, and
        // About appears once.
        q.handleResponse(section(220, (byte)10, 41));
        for(int code : new int[] {230, 230, 240, 250})
            q.handleResponse(section(code, (byte)10, code == 240 ? (Object)(byte)0 : "a"));
        assertFalse(q.isReady());
        assertEquals("Number=10002|Age=41|About=a|", show(q));
    }

    @Test
    public void replyOfAnotherTypeOrNoReplyIsRefused() throws Exception
    {
        StatusRequest q = new StatusRequest("10002", "-");
        // A section-230 payload is sent under reply type 2011 and then as a DataMessage; both are
        // refused, and the form shows only the number.
        byte about[] = section(230, (byte)10, "a").getPayload();
        assertFalse(q.handleResponse(new ReplyMessage(2011, about, false)));
        assertFalse(q.handleResponse(new DataMessage(2010, about)));
        assertEquals("Number=10002|", show(q));
    }
}
