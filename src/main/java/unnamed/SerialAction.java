package unnamed;

import java.util.Vector;

import multime.FakeDisplay;

/**
 * Run on the display thread each second (through SerialTask): drops the pending requests that
 * expired and tells the user of each one that is not silent.
 */
final class SerialAction
    implements Runnable
{

    SerialAction(FakeDisplay d)
    {
        display = d;
    }

    public void run()
    {
        Session s = Session.connection;
        // Nothing to do before a session exists.
        if(s == null)
            return;
        Vector v = s.pending;
        // Locked on the list so it cannot change during the sweep.
        synchronized(v)
        {
            // Backwards, so removing an entry does not skip the next one.
            for(int i = v.size() - 1; i >= 0; i--)
            {
                Request r = (Request)v.elementAt(i);
                if(r.timed && r.isExpired())
                {
                    v.removeElementAt(i);
                    if(!r.silent)
                        Events.post(1, "No reply from the server");
                }
            }
        }
    }

    final FakeDisplay display;
}
