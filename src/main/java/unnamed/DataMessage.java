/*
 * Wraps a received frame's type, passed up to Message, with its data bytes, returned as given.
 */
package unnamed;

/**
 * A received frame with data.
 */
class DataMessage extends Message
{

    DataMessage(int type, byte data[])
    {
        super(type);
        payload = data;
    }

    final byte[] getPayload()
    {
        return payload;
    }

    private final byte payload[];
}
