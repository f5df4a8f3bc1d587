package unnamed;

/**
 * One outgoing frame: 2-byte length of the rest, 2-byte type, 4-byte sender number, 1-byte
 * header length, the header bytes, then the data.
 */
final class Packet
{

    Packet(String owner, int type, byte header[], byte data[])
    {
        // 9 fixed bytes plus header and data. E.g. a 3-byte header and 10 data bytes make 22
        // bytes, with 20 in the length field.
        frame = new byte[9 + header.length + data.length];
        Bytes.writeNumber(frame, 0, frame.length - 2, false);
        Bytes.writeNumber(frame, 2, type, false);
        // The owner must be all digits, or parseLong throws.
        Bytes.writeNumber(frame, 4, Long.parseLong(owner), false);
        // Only the low byte of the header length is kept, so headers must stay under 256 bytes.
        frame[8] = (byte)header.length;
        System.arraycopy(header, 0, frame, 9, header.length);
        System.arraycopy(data, 0, frame, 9 + header.length, data.length);
    }

    final byte frame[];
}
