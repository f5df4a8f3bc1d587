/*
 * Runs the browser as a MIDlet. The first startApp stores the MIDlet and its display in static
 * fields and builds the canvas; a start while instance is set puts that canvas back on the
 * display. Settings are saved on destroy and on exit.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * The browser MIDlet: creates the canvas once and ends the suite's browser on exit.
 */
public final class Browser extends MIDlet {
    public static Browser midlet;
    public static FakeDisplay display;
    public static BrowserCanvas instance;

    static {
        MultiME.classLoaded("Browser");
    }

    protected void startApp() {
        if (instance == null) {
            midlet = this;
            display = FakeDisplay.getDisplay(this);
            new BrowserCanvas();
        } else {
            display.setCurrent(instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        BrowserWindow.saveSettings(true);
    }

    public static void exit() {
        BrowserWindow.saveSettings(true);
        // The canvas's timer is cancelled before the platform is told that the MIDlet has ended.
        instance.timer.cancel();
        midlet.notifyDestroyed();
    }
}
