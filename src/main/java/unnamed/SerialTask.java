/*
 * Timer task whose run passes its action to that action's display through callSerially, so the
 * action runs in turn with the display's user-interface events.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

final class SerialTask extends TimerTask
{

    SerialTask(SerialAction action)
    {
        target = action;
    }

    public final void run()
    {
        target.display.callSerially(target);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bm");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private final SerialAction target;

    static 
    {
        MultiME.classLoaded("bm");
    }
}
