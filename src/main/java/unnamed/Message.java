package unnamed;

/**
 * A frame received from the server that carries no data.
 */
class Message
{

    Message(int type)
    {
        this.type = type;
    }

    /**
     * The frame's type number as received; it never changes.
     */
    final int type;
}
