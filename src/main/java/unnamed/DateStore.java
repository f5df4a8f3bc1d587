/*
 * Keeps one birthday record per contact number in a record store: put serializes number, day and
 * month, scans the records for one whose number matches, then overwrites it or appends a new
 * record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Contacts' birthdays, one record each (number, day, month) in a record store.
 */
final class DateStore
{

    /** Stores the birthday of number, replacing the one stored before. */
    static void put(String number, int day, int month)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The number goes first because the scan below reads it back with readUTF to match
            // records.
            out.writeUTF(number);
            out.writeByte(day);
            out.writeByte(month);
            byte data[] = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Record ids start at 1, so 0 means no match yet; the scan stops at the first matching
            // record.
            int id = 0;
            while(id == 0 && e.hasNextElement())
            {
                int i = e.nextRecordId();
                DataInputStream in = Bytes.openStream(rs.getRecord(i));
                if(in.readUTF().equals(number))
                    id = i;
            }
            e.destroy();
            if(id != 0)
                rs.setRecord(id, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    static final String STORE = "birthdays";
}
