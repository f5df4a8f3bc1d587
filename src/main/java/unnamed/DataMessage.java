package unnamed;

/**
 * A received frame with data.
 */
class DataMessage extends Message
{

    DataMessage(int i, byte data[])
    {
        super(i);
        payload = data;
    }

    final byte[] getPayload()
    {
        return payload;
    }

    private final byte payload[];
}
