/*
 * Drives command paths through the headless harness: the menu over a page, the hint dialog and
 * overlays, a page load caught half-way and stopped, the clock setting, and a text entry page.
 * Keys go through BrowserHarness.key, which paints before each press, and the checks look at which
 * page is on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserCommandsTest {
    @BeforeClass
    public static void start() throws Exception {
        // The title plus 4000 x characters makes 19 + 4000 = 4019 bytes. The harness sends half of
        // any /slow page, then waits 1.5 seconds before the rest.
        BrowserHarness.pages.put("/slow.html", "<title>Slow</title>" + new String(new char[4000]).replace('\0', 'x'));
        BrowserHarness.start();
    }

    private static String top() {
        return BrowserCanvas.topWindow().basePage.url;
    }

    @Test
    public void menuOpensOverPageRunsItemAndBackClosesIt() throws Exception {
        String shown = top();
        // Key -6 shows menu page 66 over the shown page, and key -7 must bring back exactly that
        // page.
        BrowserHarness.key(-6);
        assertEquals(BrowserWindow.pageUrl(66), top());
        BrowserHarness.paint();
        assertEquals("Select", BrowserCanvas.commands[BrowserCanvas.leftCmd].getLabel());
        BrowserHarness.key(-7);
        assertEquals(shown, top());
        BrowserHarness.canvas.openUrl(BrowserWindow.pageUrl(47));
        BrowserHarness.key(-6);
        // On the menu over page 47, one step down selects entry 1, and -5 runs it, which ends on
        // the home page.
        BrowserHarness.key(-2);
        assertEquals(1, BrowserCanvas.topWindow().selectionIndex());
        BrowserHarness.key(-5);
        assertEquals(BrowserWindow.homeUrl, top());
        BrowserHarness.key(-6);
        // Three steps down runs the item that loads page 90 into the main window. A -7 afterwards
        // leaves the home page on top.
        for (int i = 0; i < 3; i++) {
            BrowserHarness.key(-2);
        }
        BrowserHarness.key(-5);
        assertEquals(BrowserWindow.pageUrl(90), BrowserHarness.main().basePage.url);
        BrowserHarness.key(-7);
        assertEquals(BrowserWindow.homeUrl, top());
    }

    @Test
    public void hintDialogClosesOnAnyCommandAndOverlayShowsTitleAndMessage() throws Exception {
        // Running task 24 directly shows the hint once: hintSeen is set and page 76 is on top
        // until -7.
        new PeriodicTask(24).run();
        assertTrue(BrowserCanvas.hintSeen);
        assertEquals(BrowserWindow.pageUrl(76), top());
        BrowserHarness.key(-7);
        assertFalse(BrowserCanvas.topWindow().isFlagged(8));
        // The title is kept as given, quotes included, and the message lands in slot 1 of the
        // first item.
        BrowserCanvas.showOverlay("Note \"1\"", "Some text");
        Page overlay = BrowserCanvas.topWindow().basePage;
        assertEquals("Note \"1\"", overlay.title);
        assertEquals("Some text", ((Object[]) overlay.items.elementAt(0))[1]);
        BrowserHarness.key(-7);
        assertFalse(BrowserCanvas.topWindow().isFlagged(8));
    }

    @Test
    public void loadStepsThroughStatesAndStopEndsIt() throws Exception {
        BrowserWindow main = BrowserHarness.main();
        Page shown = main.basePage;
        BrowserHarness.canvas.openUrl(BrowserHarness.base + "/slow.html");
        // The new page waits in pendingPage while basePage stays shown.
        Page loading = main.pendingPage;
        assertTrue(loading.loadState >= 1);
        BrowserHarness.waitFor(() -> loading.bytesLoaded() > 0);
        // After the first 4019 / 2 = 2009 bytes, the load is in state 3 and knows its full size,
        // and its progress stays below that size because the rest is held back.
        assertEquals(3, loading.loadState);
        assertEquals(4019, loading.totalSize());
        assertTrue(loading.progress() < loading.totalSize());
        BrowserHarness.paint();
        // While loading, right command 3 is shown. Then -7 marks the page complete, clears
        // pendingPage and keeps the old page.
        assertEquals(3, BrowserCanvas.rightCmd);
        BrowserHarness.key(-7);
        assertTrue(loading.complete);
        assertEquals(null, main.pendingPage);
        assertEquals(shown, main.basePage);
    }

    @Test
    public void settingsMenuSwitchesTwelveAndTwentyFourHourClock() throws Exception {
        // The same call with minute 5, made before and after the toggle, must give 13:05 once and
        // 1:05 once, in either order, since the starting setting is not fixed.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(Calendar.MINUTE, 5);
        String before = BrowserCanvas.formatTime(13, true, afternoon);
        BrowserHarness.canvas.openUrl("menu:" + BrowserWindow.pageUrl(128));
        BrowserHarness.key(-2);
        BrowserHarness.key(-2);
        BrowserHarness.key(-5);
        String after = BrowserCanvas.formatTime(13, true, afternoon);
        assertNotEquals(before, after);
        assertTrue((before + after).contains("13:05") && (before + after).contains("1:05"));
    }

    @Test
    public void textPageShowsEnteredTextInWindowOfItsOwn() throws Exception {
        BrowserCanvas canvas = BrowserHarness.canvas;
        // Select on page 60 opens a TextBox titled with its size limit in parentheses. commands[9]
        // puts the text into a window flagged 4, and -7 leaves that window for the one flagged 1.
        canvas.openUrl(BrowserWindow.pageUrl(60));
        BrowserHarness.key(-5);
        BrowserHarness.waitFor(() -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        assertTrue(box.getTitle().endsWith("(" + box.getMaxSize() + ")"));
        box.setString("written words");
        canvas.commandAction(BrowserCanvas.commands[9], box);
        BrowserWindow window = BrowserCanvas.topWindow();
        assertTrue(window.isFlagged(4));
        assertEquals("written words", ((Object[]) window.basePage.items.elementAt(0))[1]);
        BrowserHarness.paint();
        BrowserHarness.key(-7);
        assertTrue(BrowserCanvas.topWindow().isFlagged(1));
    }
}
