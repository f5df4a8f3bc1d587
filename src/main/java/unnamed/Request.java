package unnamed;

/**
 * A query to the server that collects the sections of its answer. Session sends it and hands it
 * the replies; SerialAction drops it when it is timed and has expired, and tells the user unless
 * it is silent.
 */
abstract class Request
{

    /**
     * quiet: no message on expiry. expires: SerialAction may drop it once isExpired is true.
     */
    Request(boolean quiet, boolean expires)
    {
        silent = quiet;
        timed = expires;
    }

    protected abstract void sendQuery();

    protected abstract boolean handleResponse(Message message);

    public abstract boolean isReady();

    public abstract boolean isExpired();

    final boolean silent;
    final boolean timed;
    /** Set when the server's answer has ended; the request then takes no more replies. */
    boolean answered;
}
