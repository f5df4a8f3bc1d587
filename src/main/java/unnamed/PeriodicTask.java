package unnamed;

import java.util.TimerTask;

/**
 * The canvas's timed jobs, one kind each: key repeat, loading animation, clock,
 * the end of the wait for a speed dial digit and the speed dial hint.
 */
public final class PeriodicTask extends TimerTask {
    public static boolean busy;
    private final int kind;

    public PeriodicTask(int kind) {
        this.kind = kind;
    }

    public final void run() {
        // Every kind works on the one canvas.
        BrowserCanvas canvas = Browser.instance;
        switch (kind) {
            case 0:
                canvas.onRepeatTimer();
                break;
            case 1:
                canvas.requestRepaint();
                break;
            case 2:
                canvas.refreshTitle();
                canvas.requestRepaint();
                break;
            case 4:
                // Kind 4 ends the wait for a speed dial digit by dropping the pending key.
                canvas.pendingKey = 0;
                canvas.softTask = null;
                canvas.requestRepaint();
                break;
            case 24:
                // The hint opens at most once; hintSeen keeps it from opening again.
                BrowserCanvas.hintTask = null;
                if (!BrowserCanvas.hintSeen) {
                    BrowserCanvas.hintSeen = true;
                    canvas.openUrl(new StringBuffer().append("dialog:").append(BrowserWindow.pageUrl(76)).toString());
                }
                break;
            // Kinds not listed here do nothing.
            default:
                break;
        }
    }

    /** Repaints on devices whose canvas is only painted when asked from outside. */
    public static void requestPaint() {
        Browser.instance.repaint();
        // serviceRepaints makes the paint happen before this returns.
        Browser.instance.serviceRepaints();
    }

    /** Told when the animations of a page have ended. */
    public static void notifyPage(Page page) {
        if (page != null && page.window != null) {
            page.window.relayout();
        }
    }
}
