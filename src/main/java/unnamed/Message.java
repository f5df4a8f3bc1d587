package unnamed;

/**
 * A frame received from the server that carries no data.
 */
class Message
{

    Message(int i)
    {
        type = i;
    }

    final int type;
}
