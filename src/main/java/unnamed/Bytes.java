package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Numbers and strings of the messenger's protocol: numbers are 2 or 4 bytes, strings a 2-byte
 * length and UTF-8 bytes, all little-endian on the wire.
 */
final class Bytes
{

    /** Writes v as 2 bytes at off; false = little-endian. */
    static void writeNumber(byte b[], int off, int v, boolean bigEndian)
    {
        // Only the low 16 bits of v are kept: 0x1234 gives 34 12 little-endian, 12 34 big-endian.
        b[off + (bigEndian ? 1 : 0)] = (byte)v;
        b[off + (bigEndian ? 0 : 1)] = (byte)(v >> 8);
    }

    /** Writes v as 4 bytes at off; false = little-endian. */
    static void writeNumber(byte b[], int off, long v, boolean bigEndian)
    {
        // Only the low 32 bits of v are kept; byte i holds bits 8*i to 8*i+7.
        for(int i = 0; i < 4; i++)
            b[off + (bigEndian ? 3 - i : i)] = (byte)(v >> 8 * i);
    }

    /** Reads a 2-byte little-endian number. */
    static int readNumber(DataInputStream in) throws IOException
    {
        // The low byte comes first on the wire, so the result is 0 to 65535.
        int lo = in.readUnsignedByte();
        return lo | in.readUnsignedByte() << 8;
    }

    static String readString(DataInputStream in) throws IOException
    {
        // A length of 0 gives an empty string; a stream shorter than the length makes readFully
        // throw EOFException.
        byte b[] = new byte[readNumber(in)];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    static DataInputStream openStream(byte b[])
    {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Unsigned: byte 0xF0 gives 240, not -16.
     */
    static int valueAt(byte b[], int i)
    {
        return b[i] & 0xff;
    }

    /** The gender byte: 1 female, 2 male, anything else unknown (empty). */
    static String byteLabel(byte b)
    {
        return b == 1 ? "Female" : b == 2 ? "Male" : "";
    }
}
