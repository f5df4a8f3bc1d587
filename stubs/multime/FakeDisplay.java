// Stand-in for the multi-MIDlet runtime (outside code): one MIDlet's view of its Display.
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }

    public int numColors() {
        return display.numColors();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public void setCurrent(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }

    public void callSerially(Runnable runnable) {
        display.callSerially(runnable);
    }
}
