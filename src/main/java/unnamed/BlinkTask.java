/*
 * Timer task that toggles one contact's blink state on each run and repaints the roster, until a
 * limit taken from settings is passed.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

final class BlinkTask extends TimerTask
{

    BlinkTask(Contact contact)
    {
        owner = contact;
    }

    public final void run()
    {
        Contact.setBlinkOn(owner, !Contact.isBlinkOn(owner));
        Contact.countBlink(owner);
        // The limit is twice setting 93 plus one, e.g. 3 gives 7; stopping also forces the blink
        // state off.
        if(Contact.getBlinkCount(owner) > (Settings.getInt(93) << 1) + 1)
        {
            Contact.getBlinkTimer(owner).cancel();
            Contact.setBlinkOn(owner, false);
        }
        Roster.refresh();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bo");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private final Contact owner;

    static 
    {
        MultiME.classLoaded("bo");
    }
}
