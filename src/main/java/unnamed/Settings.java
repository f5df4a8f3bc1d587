/*
 * Keeps numbered settings as strings in a static table, loaded from and saved to record 1 of a
 * single record store. load reads a count and then that many pairs of int id and UTF string. Every
 * setString rewrites the whole table in that same layout. Readers fall back to built-in defaults
 * for a few numbers and to an empty string for the rest, and getInt and getFlag parse what
 * getString returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The messenger's settings by number, kept as text in one record of a record store. Numbers in
 * use: 93 blink count, 129 plain highlight, 160 and 183 set at login, 240 server host, 241
 * server port, 242 own status icon, 243 theme colour, 254 own number.
 */
final class Settings
{

    /**
     * Must run before any reader relies on stored values. A failure is printed and keeps whatever
     * pairs were read before it.
     */
    static void load()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if(rs.getNumRecords() > 0)
            {
                DataInputStream in = Bytes.openStream(rs.getRecord(1));
                for(int n = in.readInt(); n > 0; n--)
                    values.put(new Integer(in.readInt()), in.readUTF());
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Runs even after a failure, so themeColor takes either the stored value or the default
        // for 243.
        themeColor = getInt(243);
    }

    private static void save()
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(values.size());
            for(Enumeration e = values.keys(); e.hasMoreElements();)
            {
                Integer key = (Integer)e.nextElement();
                out.writeInt(key.intValue());
                out.writeUTF((String)values.get(key));
            }
            byte data[] = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first record added to an empty store gets ID 1, which is the ID that load and
            // later saves use.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    static String getString(int id)
    {
        String s = (String)values.get(new Integer(id));
        if(s != null)
            return s;
        // Defaults apply only when nothing is stored under the number. Any other unset number
        // yields the empty string.
        switch(id)
        {
        case 93: return "3";
        case 240: return "127.0.0.1";
        case 241: return "7700";
        case 242: return "36";
        case 243: return "3368601";
        }
        return "";
    }

    static int getInt(int id)
    {
        String s = getString(id);
        // Empty text counts as 0, so an unset number with no default reads as 0 and false. Any
        // other non-numeric text throws NumberFormatException.
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    static boolean getFlag(int id)
    {
        return getInt(id) != 0;
    }

    static void setString(int id, String s)
    {
        values.put(new Integer(id), s);
        save();
    }

    static void setInt(int id, int i)
    {
        setString(id, Integer.toString(i));
    }

    static void setFlag(int id, boolean flag)
    {
        setInt(id, flag ? 1 : 0);
    }

    /** The lists' highlight colour (setting 243). */
    static int themeColor;
    private static final String STORE = "messenger";
    private static final Hashtable values = new Hashtable();
}
