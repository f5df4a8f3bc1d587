/*
 * Queries the server for one user's details by number and gathers the replies into a 48-slot
 * string array. sendQuery sends a six-byte query and stamps the time. handleResponse takes replies
 * of type 2010, each carrying one numbered section, fills that section's slots and counts it. Once
 * isReady holds, the fields are posted through Events.post, the matching roster contact is renamed
 * and a birthday may be stored. A static table maps interest codes to labels.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

import multime.MultiME;

public final class StatusRequest extends Request
{

    /**
     * fields[0] holds the queried number; every other slot stays null until its section arrives.
     */
    public StatusRequest(String number, String contactNumber)
    {
        super(false, true);
        enabled = true;
        fields = new String[48];
        needsRefresh = false;
        this.contactNumber = contactNumber;
        sent = false;
        updateCount = 0;
        fields[0] = number;
    }

    protected final void sendQuery()
    {
        // The type code 1202 goes at offset 0 and the number at offset 2; a non-numeric fields[0]
        // makes parseLong throw before anything is sent.
        byte request[] = new byte[6];
        Bytes.writeNumber(request, 0, 1202, false);
        Bytes.writeNumber(request, 2, Long.parseLong(fields[0]), false);
        Packet packet = new Packet(Settings.getString(254), 2000, new byte[0], request);
        Session.connection.send(packet);
        // isExpired reads this, so it must not be called before the first send.
        lastSent = new Date();
    }

    /**
     * Returns true only when a reply of type 2010 carried a known section that was read without an
     * exception.
     */
    protected final synchronized boolean handleResponse(Message message)
    {
        boolean handled = false;
        if(message instanceof ReplyMessage)
        {
            ReplyMessage reply = (ReplyMessage)message;
            if(reply.type != 2010)
                return false;
            DataInputStream in = Bytes.openStream(reply.getPayload());
            try
            {
                int section = Bytes.readNumber(in);
                // The marker byte is read for every section but checked only in section 250.
                byte marker = in.readByte();
                switch(section)
                {
                case 200:
                    fields[1] = Bytes.readString(in);
                    String firstName = Bytes.readString(in);
                    String lastName = Bytes.readString(in);
                    fields[38] = firstName;
                    fields[39] = lastName;
                    // A full name is built only when a part is non-empty, e.g. "Ann" and "" give
                    // "Ann " with a trailing space; with both empty, fields[2] keeps its earlier
                    // value.
                    if(firstName.length() != 0 || lastName.length() != 0)
                        fields[2] = (new StringBuffer()).append(firstName).append(" ").append(lastName).toString();
                    fields[3] = Bytes.readString(in);
                    fields[4] = Bytes.readString(in);
                    fields[5] = Bytes.readString(in);
                    fields[6] = Bytes.readString(in);
                    fields[7] = Bytes.readString(in);
                    fields[8] = Bytes.readString(in);
                    fields[9] = Bytes.readString(in);
                    // number is assigned only here, yet section 240 and the DateStore call below
                    // read it, so they depend on this section having come first.
                    number = fields[0];
                    // With the static loggedIn flag set and the number from Settings string 254,
                    // the reply carries a skipped string and number and then three flag bytes.
                    // Setting sent keeps this request from posting its fields, and clearing
                    // loggedIn limits this branch to one reply.
                    if(loggedIn && number.equals(Settings.getString(254)))
                    {
                        Bytes.readString(in);
                        Bytes.readNumber(in);
                        byte flags[] = new byte[3];
                        in.readFully(flags);
                        // Flag 160 follows a non-zero third byte and flag 183 a zero second byte.
                        Settings.setFlag(160, Bytes.valueAt(flags, 2) != 0);
                        Settings.setFlag(183, Bytes.valueAt(flags, 1) == 0);
                        Session.loggedIn = true;
                        sent = true;
                        if(fields[1].length() > 0)
                            Session.nickname = fields[1];
                        loggedIn = false;
                    }
                    updateCount++;
                    handled = true;
                    break;

                case 210:
                    for(int i = 14; i <= 18; i++)
                        fields[i] = Bytes.readString(in);

                    // A string and a number are read and dropped so the stream stays aligned for
                    // slots 19 to 21.
                    Bytes.readString(in);
                    Bytes.readNumber(in);
                    fields[19] = Bytes.readString(in);
                    fields[20] = Bytes.readString(in);
                    fields[21] = Bytes.readString(in);
                    updateCount++;
                    handled = true;
                    break;

                case 220:
                    int age = Bytes.readNumber(in);
                    // An age of 0 yields an empty slot rather than "0".
                    fields[10] = age != 0 ? Integer.toString(age) : new String();
                    fields[11] = Bytes.byteLabel(in.readByte());
                    fields[12] = Bytes.readString(in);
                    int year = Bytes.readNumber(in);
                    byte month = in.readByte();
                    byte day = in.readByte();
                    birthMonth = month;
                    birthDay = day;
                    // Built as day.month.year, e.g. 3, 1 and 7 give "3.1.7"; empty when the year is 0.
                    fields[13] = year != 0 ? (new StringBuffer()).append(day).append(".").append(month).append(".").append(year).toString() : new String();
                    updateCount++;
                    handled = true;
                    break;

                case 230:
                    fields[22] = Bytes.readString(in);
                    updateCount++;
                    handled = true;
                    break;

                case 240:
                    // Interests are cleared first so that a shorter list leaves no values from an
                    // earlier reply.
                    for(int i = 0; i < 4; i++)
                        interests[i] = 0;

                    byte count = in.readByte();
                    for(int i = 0; i < count; i++)
                    {
                        // Names go to slots 40 to 43 and texts to 44 to 47, so a count above four
                        // would run past the interests array and then the field array.
                        int code = Bytes.readNumber(in);
                        // Codes are stored in interests only for the number from Settings string
                        // 254; itemName gives null for a code not in the table.
                        if(number.equals(Settings.getString(254)))
                            interests[i] = code;
                        fields[i + 40] = itemName(code);
                        fields[i + 44] = (new StringBuffer()).append("\n").append(Bytes.readString(in)).toString();
                    }

                    updateCount++;
                    handled = true;
                    break;

                case 250:
                    // A marker other than 10 sets needsRefresh, which makes isReady true at once
                    // and skips the DateStore call.
                    if(marker != 10)
                        needsRefresh = true;
                    updateCount++;
                    handled = true;
                    break;

                // Unknown sections are neither counted nor reported as handled.
                default:
                    break;
                }
            }
            catch(Exception exception)
            {
                // An exception leaves the section's earlier slots filled but uncounted, with
                // handled false; the readiness check below still runs.
                exception.printStackTrace();
            }
            // sent makes this run at most once per request, and the own-number branch above also
            // sets it.
            if(isReady() && !sent && enabled)
            {
                Events.post(6, fields);
                if(fields[0].equals(contactNumber))
                    Roster.find(fields[0]).setName(fields[1]);
                sent = true;
                if(!needsRefresh)
                    DateStore.put(number, birthDay, birthMonth);
            }
        }
        return handled;
    }

    /**
     * Fills one slot of the parallel name and code tables; index must be 0 to 50.
     */
    private static void registerItem(String name, int index, int code)
    {
        itemNames[index] = name;
        itemCodes[index] = code;
    }

    /**
     * Linear search over all 51 codes; returns null for an unknown code.
     */
    private static String itemName(int code)
    {
        for(int i = 0; i < 51; i++)
            if(itemCodes[i] == code)
                return itemNames[i];

        return null;
    }

    /**
     * Unlike itemName, a miss gives 0, the index of the "---" entry with code 0; e.g. code 137
     * gives 1.
     */
    public static int indexOfItem(int code)
    {
        for(int i = 0; i < 51; i++)
            if(itemCodes[i] == code)
                return i;

        return 0;
    }

    public static int itemCode(int index)
    {
        return itemCodes[index];
    }

    public static String itemLabel(int index)
    {
        return itemNames[index];
    }

    /**
     * Counts replies, not distinct sections: five of the six known sections suffice, and a
     * repeated section counts again, e.g. two 230 replies plus 200, 210 and 220 reach five.
     */
    public final synchronized boolean isReady()
    {
        return updateCount >= 5 || needsRefresh;
    }

    public final synchronized boolean isExpired()
    {
        // True once more than ten seconds have passed since sendQuery set lastSent.
        return lastSent.getTime() + 10000L < System.currentTimeMillis();
    }

    /**
     * Rebuilds the static state that staticSuperCleaningRoutine clears, with the same table as the
     * static initialiser.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bi");
        loggedIn = false;
        interests = new int[] {
            0, 0, 0, 0
        };
        itemCodes = new int[51];
        itemNames = new String[51];
        registerItem("---", 0, 0);
        registerItem("6", 1, 137);
        registerItem("7", 2, 134);
        registerItem("8", 3, 135);
        registerItem("9", 4, 136);
        registerItem("a", 5, 109);
        registerItem("b", 6, 144);
        registerItem("c", 7, 101);
        registerItem("d", 8, 128);
        registerItem("e", 9, 147);
        registerItem("f", 10, 125);
        registerItem("g", 11, 146);
        registerItem("h", 12, 121);
        registerItem("i", 13, 131);
        registerItem("j", 14, 120);
        registerItem("k", 15, 115);
        registerItem("l", 16, 124);
        registerItem("m", 17, 116);
        registerItem("n", 18, 132);
        registerItem("o", 19, 114);
        registerItem("p", 20, 107);
        registerItem("q", 21, 149);
        registerItem("r", 22, 110);
        registerItem("s", 23, 100);
        registerItem("t", 24, 145);
        registerItem("u", 25, 112);
        registerItem("v", 26, 103);
        registerItem("w", 27, 104);
        registerItem("x", 28, 129);
        registerItem("y", 29, 142);
        registerItem("z", 30, 105);
        registerItem("A", 31, 108);
        registerItem("B", 32, 141);
        registerItem("C", 33, 143);
        registerItem("D", 34, 126);
        registerItem("E", 35, 113);
        registerItem("F", 36, 118);
        registerItem("G", 37, 123);
        registerItem("H", 38, 133);
        registerItem("I", 39, 130);
        registerItem("J", 40, 119);
        registerItem("K", 41, 127);
        registerItem("L", 42, 139);
        registerItem("M", 43, 117);
        registerItem("N", 44, 111);
        registerItem("O", 45, 150);
        registerItem("P", 46, 102);
        registerItem("Q", 47, 148);
        registerItem("R", 48, 138);
        registerItem("S", 49, 106);
        registerItem("T", 50, 122);
    }

    /**
     * With interests and both tables null, item lookups and section 240 throw until
     * staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine()
    {
        loggedIn = false;
        interests = null;
        itemCodes = null;
        itemNames = null;
    }

    private boolean sent;
    public static boolean loggedIn = false;
    private boolean enabled;
    public static int interests[] = {
        0, 0, 0, 0
    };
    private static int itemCodes[] = new int[51];
    private static String itemNames[] = new String[51];
    private Date lastSent;
    /**
     * Slots: 0 number, 1 to 9 from section 200, 10 to 13 from 220, 14 to 21 from 210, 22 from 230,
     * 38 and 39 name parts, 40 to 47 interests.
     */
    private String fields[];
    private int updateCount;
    private boolean needsRefresh;
    private String contactNumber;
    private String number;
    private int birthDay;
    private int birthMonth;

    static 
    {
        MultiME.classLoaded("bi");
        registerItem("---", 0, 0);
        registerItem("6", 1, 137);
        registerItem("7", 2, 134);
        registerItem("8", 3, 135);
        registerItem("9", 4, 136);
        registerItem("a", 5, 109);
        registerItem("b", 6, 144);
        registerItem("c", 7, 101);
        registerItem("d", 8, 128);
        registerItem("e", 9, 147);
        registerItem("f", 10, 125);
        registerItem("g", 11, 146);
        registerItem("h", 12, 121);
        registerItem("i", 13, 131);
        registerItem("j", 14, 120);
        registerItem("k", 15, 115);
        registerItem("l", 16, 124);
        registerItem("m", 17, 116);
        registerItem("n", 18, 132);
        registerItem("o", 19, 114);
        registerItem("p", 20, 107);
        registerItem("q", 21, 149);
        registerItem("r", 22, 110);
        registerItem("s", 23, 100);
        registerItem("t", 24, 145);
        registerItem("u", 25, 112);
        registerItem("v", 26, 103);
        registerItem("w", 27, 104);
        registerItem("x", 28, 129);
        registerItem("y", 29, 142);
        registerItem("z", 30, 105);
        registerItem("A", 31, 108);
        registerItem("B", 32, 141);
        registerItem("C", 33, 143);
        registerItem("D", 34, 126);
        registerItem("E", 35, 113);
        registerItem("F", 36, 118);
        registerItem("G", 37, 123);
        registerItem("H", 38, 133);
        registerItem("I", 39, 130);
        registerItem("J", 40, 119);
        registerItem("K", 41, 127);
        registerItem("L", 42, 139);
        registerItem("M", 43, 117);
        registerItem("N", 44, 111);
        registerItem("O", 45, 150);
        registerItem("P", 46, 102);
        registerItem("Q", 47, 148);
        registerItem("R", 48, 138);
        registerItem("S", 49, 106);
        registerItem("T", 50, 122);
    }
}
