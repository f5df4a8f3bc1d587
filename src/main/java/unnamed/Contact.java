package unnamed;

import java.util.Timer;

/**
 * A contact of the list: its number, the name shown (the number until a nickname is known),
 * whether it is online, and its blink state.
 */
final class Contact
{

    Contact(String number, boolean online)
    {
        // Both slots start as the number; setName only ever replaces slot 0.
        texts = new String[] {
            number, number
        };
        this.online = online;
    }

    /** 0 the name shown, 1 the number. */
    String getText(int i)
    {
        return texts[i];
    }

    /** An empty or missing nickname keeps the name shown. */
    void setName(String s)
    {
        if(s != null && s.length() > 0)
            texts[0] = s;
    }

    /** Starts the blink anew: the running one is stopped and the count starts from zero. */
    void blink()
    {
        if(blinkTimer != null)
            blinkTimer.cancel();
        blinkCount = 0;
        blinkTimer = new Timer();
        // The first tick runs at once, then one every 500 ms on the timer's own thread.
        blinkTimer.schedule(new BlinkTask(this), 0L, 500L);
    }

    static void setBlinkOn(Contact c, boolean on)
    {
        c.blinkOn = on;
    }

    static boolean isBlinkOn(Contact c)
    {
        return c.blinkOn;
    }

    static void countBlink(Contact c)
    {
        c.blinkCount++;
    }

    static int getBlinkCount(Contact c)
    {
        return c.blinkCount;
    }

    static Timer getBlinkTimer(Contact c)
    {
        return c.blinkTimer;
    }

    private final String texts[];
    boolean online;
    /**
     * Volatile so a write on one thread, such as the reset in blink(), is seen by the timer's
     * thread.
     */
    private volatile boolean blinkOn;
    private volatile int blinkCount;
    private Timer blinkTimer;
}
