// Stand-in for the multi-MIDlet runtime (outside code): one process runs each bundled MIDlet on its own.
package multime;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import multime.misc.PublicKeys;

public final class MultiME {
    /** Names of the bundled classes that have been loaded, in load order. */
    public static final Vector loaded = new Vector();

    public static void classLoaded(String name) {
        loaded.addElement(name);
    }

    public static void deleteRecordStore(String midlet, String name) throws Exception {
        if (name != null && name.length() > 0) {
            RecordStore.deleteRecordStore(name);
        }
    }

    /** Nothing in this runtime intercepts a command before the MIDlet sees it. */
    public static boolean previewCommandAction(Object canvas, Command command, Displayable displayable) {
        return false;
    }

    public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
        canvas.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
        canvas.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
        canvas.__keyRepeated(keyCode);
    }
}
