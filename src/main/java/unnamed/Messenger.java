/*
 * Starts the messenger once: it loads the settings, builds the contact list, runs SerialAction
 * every second and then either asks for the own number or connects. The number box's OK comes back
 * to commandAction, which stores a non-blank number in setting 254 and connects. Connecting shows
 * a waiting form while a separate thread opens the session; a failure reopens the box with the
 * reason.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;

/**
 * The messenger MIDlet: asks for the own number once (kept in setting 254), connects to the
 * server named by the settings, and shows the contact list.
 */
public final class Messenger extends MIDlet
    implements CommandListener, Runnable
{

    protected void startApp()
    {
        // startApp can run again after a pause, and the display set on the first run makes later
        // calls return before a second Roster or timer is made.
        if(display != null)
            return;
        midlet = this;
        display = FakeDisplay.getDisplay(this);
        Settings.load();
        new Roster();
        new Timer().schedule(new SerialTask(new SerialAction(display)), 1000L, 1000L);
        // An empty setting 254 means no number has been entered yet.
        if(Settings.getString(254).length() == 0)
            askNumber(null);
        else
            connect();
    }

    /** Shows the number box, holding the number kept, after the given message if there is one; its OK connects. */
    void askNumber(String message)
    {
        TextBox box = new TextBox("Your number", Settings.getString(254), 10, TextField.NUMERIC);
        box.addCommand(ok);
        box.setCommandListener(this);
        if(message != null)
            display.setCurrent(new Alert(null, message, null, AlertType.INFO), box);
        else
            display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == back)
        {
            display.setCurrent(Roster.instance);
            return;
        }
        // Surrounding blanks are trimmed, and a blank entry brings the box back with a prompt
        // instead of connecting.
        String s = ((TextBox)d).getString().trim();
        if(s.length() == 0)
        {
            askNumber("Enter your number");
            return;
        }
        Settings.setString(254, s);
        // The title shows the number until Roster.refresh replaces it with the nickname.
        Roster.instance.title = s;
        connect();
    }

    private void connect()
    {
        display.setCurrent(new Form("Connecting..."));
        // Session.open runs on its own thread so the display thread is not held while the network
        // answers.
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            Session.open();
        }
        catch(IOException e)
        {
            // On failure the box returns holding the kept number, so OK retries with it or with a
            // changed one.
            askNumber(new StringBuffer().append("Cannot connect: ").append(e.getMessage()).toString());
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static Messenger midlet;
    static FakeDisplay display;
    static final Command ok = new Command("OK", Command.OK, 1);
    static final Command back = new Command("Back", Command.BACK, 1);
}
