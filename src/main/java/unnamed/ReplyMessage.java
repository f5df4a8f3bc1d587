package unnamed;

/**
 * One section of the server's answer to a query; the last section of an answer is flagged.
 */
final class ReplyMessage extends DataMessage
{

    ReplyMessage(int i, byte data[], boolean flag)
    {
        super(i, data);
        last = flag;
    }

    final boolean last;
}
