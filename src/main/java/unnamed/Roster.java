/*
 * Lists the contacts set by setContacts, one line each, and paints the own status icon over the
 * title bar. It registers itself as the single instance that the static find and refresh and
 * Messenger reach. Commands arrive through ListView as numbers: 1 asks the session for the current
 * contact's status, 2 to 4 open a PaletteGrid picker, and the picker's OK and Back come back as 5
 * and 6 to apply or drop the choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The contact list: the own status icon and nickname in the title bar, one row per contact
 * (online ones in black, blinking ones inverted). Its commands ask for a contact's info and open
 * the smiley, status icon and colour pickers on the current choice; OK applies the choice.
 */
final class Roster extends ListView
{

    Roster()
    {
        // The title starts as the saved own number, empty before the first entry.
        super(Settings.getString(254));
        // instance is set first, since the static methods and Messenger reach the list through it.
        instance = this;
        prepare();
        addCommand(info);
        addCommand(new Action("Smiley", Command.SCREEN, 2));
        addCommand(new Action("Status icon", Command.SCREEN, 3));
        addCommand(new Action("Colour", Command.SCREEN, 4));
        addCommand(new Action("Exit", Command.EXIT, 7));
    }

    void setContacts(Vector v)
    {
        contacts = v;
        setRow(0);
        repaint();
    }

    static Contact find(String number)
    {
        // Compares each contact's text 1 with the number; the first match is returned, null when
        // none.
        for(int i = 0; i < instance.contacts.size(); i++)
        {
            Contact c = (Contact)instance.contacts.elementAt(i);
            if(c.getText(1).equals(number))
                return c;
        }
        return null;
    }

    /** Shows the own nickname once known, and repaints. */
    static void refresh()
    {
        if(instance == null)
            return;
        if(Session.nickname != null)
            instance.title = Session.nickname;
        instance.repaint();
    }

    protected void paintItems(Graphics g, int row, int left, int top, int right, int bottom, int selected)
    {
        Contact c = (Contact)contacts.elementAt(row);
        boolean blink = Contact.isBlinkOn(c);
        // Selected rows get a gradient unless flag 129 gives a flat theme-colour bar; a blinking
        // contact always gets a black bar.
        if(selected != 0 && !blink && !Settings.getFlag(129))
            fillGradient(g, 0, top, right + left, bottom - top, Settings.themeColor, 16, -32, 0);
        else if(selected != 0 || blink)
        {
            // right + left is the full width, because ListView passes left = margin / 2 and right
            // = width - margin / 2; e.g. width 128 gives 2 + 126.
            g.setColor(blink ? 0 : Settings.themeColor);
            g.fillRect(0, top, right + left, bottom - top);
        }
        // Text is white on any filled row, else black when online and grey when offline.
        g.setColor(selected != 0 || blink ? 0xffffff : c.online ? 0 : 0x808080);
        g.drawString(c.getText(0), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g)
    {
        super.paint(g);
        // Setting 242 holds the own status icon, 36 meaning none.
        int icon = Settings.getInt(242);
        if(icon != 36)
            Icons.getIcon(icon).draw(g, 1, 0);
    }

    public int getCellSize(int row)
    {
        return lineHeight;
    }

    protected int getPageCount()
    {
        return contacts.size();
    }

    protected void keyPressed(int k)
    {
        super.keyPressed(k);
        // Fire also opens the contact's info after the base class has handled the key.
        if(keyAction(k) == FIRE)
            handleCommand(1, info);
    }

    protected void handleCommand(int id, Action action)
    {
        switch(id)
        {
        case 1: // info on the contact at the cursor
            if(contacts.size() > 0)
            {
                String n = ((Contact)contacts.elementAt(getRow())).getText(1);
                Session.connection.start(new StatusRequest(n, n));
            }
            break;

        case 2: // the pickers, each on the current choice
        case 3:
        case 4:
            int i = 0;
            // The picker opens on the current choice: the smiley's place in Smileys.values (0 if
            // absent), the status icon plus one, or the theme colour's palette index.
            if(id == 2)
                for(int s = 0; s < Smileys.values.length; s++)
                    i = Smileys.values[s] == Smileys.selected ? s : i;
            else if(id == 3)
                i = (Settings.getInt(242) + 1) % 37;
            else
                i = PaletteGrid.paletteIndex(Settings.themeColor);
            // The smiley chosen now is kept so Back can put it back.
            kept = Smileys.selected;
            mode = id - 2;
            picker = new PaletteGrid(id - 2, i);
            picker.addCommand(new Action("OK", Command.OK, 5));
            picker.addCommand(new Action("Back", Command.BACK, 6));
            picker.setCommandListener(this);
            Messenger.display.setCurrent(picker);
            break;

        case 5: // OK in a picker
            int j = PaletteGrid.getCursorIndex();
            // The icon picker's index 0 means no icon: setting 36 opens at (36 + 1) % 37 = 0 and
            // OK maps 0 back to 36, while icon 4 opens at 5 and maps back to 4; a colour is saved
            // in setting 243 and made the theme colour at once.
            if(mode == 0)
                Smileys.selected = Smileys.values[j];
            else if(mode == 1)
                Settings.setInt(242, j == 0 ? 36 : j - 1);
            else
                Settings.setInt(243, Settings.themeColor = PaletteGrid.palette[j]);
            setStatus(picker.status);
            Messenger.display.setCurrent(this);
            break;

        case 6: // Back in a picker
            Smileys.selected = kept;
            Messenger.display.setCurrent(this);
            break;

        case 7: // exit logs out
            // The session is closed before the MIDlet ends.
            Session.close();
            Messenger.midlet.notifyDestroyed();
            break;
        }
    }

    static Roster instance;
    final Action info = new Action("Info", Command.ITEM, 1);
    private Vector contacts = new Vector();
    private PaletteGrid picker;
    private int kept;
    private int mode;
}
