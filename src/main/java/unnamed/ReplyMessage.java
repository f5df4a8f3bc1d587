package unnamed;

/**
 * One section of the server's answer to a query; the last section of an answer is flagged.
 */
final class ReplyMessage extends DataMessage
{

    ReplyMessage(int type, byte data[], boolean last)
    {
        super(type, data);
        this.last = last;
    }

    /**
     * True only on the final section; no further replies belong to it.
     */
    final boolean last;
}
