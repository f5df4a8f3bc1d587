package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Events handed to the display thread: 1 a message to the user, 2 show the contact list, 3 the
 * own number is unknown to the server (ask it again), 6 a contact's info (the request's fields).
 */
final class Events
    implements Runnable
{

    private Events(int id, Object data)
    {
        this.id = id;
        this.data = data;
    }

    static void post(int id, Object data)
    {
        // Safe to call from any thread: run() happens later on the display's event thread, in the
        // order posted.
        Messenger.display.callSerially(new Events(id, data));
    }

    public void run()
    {
        switch(id)
        {
        case 1: // an alert cannot follow an alert: then it goes back to the contact list
            Displayable next = Messenger.display.getCurrent();
            Messenger.display.setCurrent(new Alert(null, (String)data, null, AlertType.INFO), next instanceof Alert ? Roster.instance : next);
            break;

        case 2:
            Messenger.display.setCurrent(Roster.instance);
            break;

        case 3:
            Settings.setString(254, "");
            Messenger.midlet.askNumber("Unknown number");
            break;

        case 6:
            String f[] = (String[])data;
            // Slot 0 is the number, so the form is titled with it and also lists it.
            Form form = new Form(f[0]);
            // f needs at least one entry and no more than the 48 in LABELS; null or empty fields
            // are left out.
            for(int i = 0; i < f.length; i++)
                if(LABELS[i] != null && f[i] != null && f[i].length() > 0)
                    form.append(new StringItem(LABELS[i], f[i]));
            // Leaving the form is handled by the midlet's command listener.
            form.addCommand(Messenger.back);
            form.setCommandListener(Messenger.midlet);
            Messenger.display.setCurrent(form);
            break;
        }
    }

    /** Labels of the info fields shown; null for slots not shown. */
    private static final String LABELS[] = {
        "Number", "Nickname", "Name", "E-mail", "City", "State", "Phone", "Fax", "Address", "Mobile",
        "Age", "Gender", "Homepage", "Birthday", "Work city", "Work state", "Work phone", "Work fax", "Work address", "Company",
        "Department", "Position", "About", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        "Interest", "Interest", "Interest", "Interest", "Details", "Details", "Details", "Details"
    };
    /**
     * Ids other than 1, 2, 3 and 6 do nothing when run.
     */
    private final int id;
    private final Object data;
}
