/*
 * Exercises input on pages served by the harness: a form field with a length limit sent by GET,
 * pointer taps, drags and long presses, rotation and full screen, and memory release. Pages load
 * on other threads, so each load is awaited by title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserInputTest {
    @BeforeClass
    public static void start() throws Exception {
        // Two links followed by 60 paragraphs make a page taller than the screen. The form has one
        // text field limited to 8 characters.
        StringBuilder lines = new StringBuilder("<title>Long</title><a href=\"/form.html\">form</a><a href=\"/x\">x</a>");
        for (int i = 0; i < 60; i++) {
            lines.append("<p>line ").append(i).append("</p>");
        }
        BrowserHarness.pages.put("/long.html", lines.toString());
        BrowserHarness.pages.put("/form.html", "<title>Form</title><form action=\"/reply\">"
                + "<input type=\"text\" name=\"q\" maxlength=\"8\"></form>");
        // The key ending in ? matches /reply with any query, and the harness puts that query where
        // QUERY stands.
        BrowserHarness.pages.put("/reply?", "<title>Reply</title>QUERY");
        BrowserHarness.start();
    }

    private static void load(String path, String title) throws Exception {
        BrowserHarness.canvas.openUrl(BrowserHarness.base + path);
        BrowserHarness.waitFor(() -> BrowserHarness.main().basePage.title.equals(title));
    }

    private static TextBox editField() throws Exception {
        // Select on the focused field opens a TextBox. The display switches to it asynchronously,
        // so the call waits for it.
        BrowserHarness.key(-5);
        BrowserHarness.waitFor(() -> Browser.display.getCurrent() instanceof TextBox);
        return (TextBox) Browser.display.getCurrent();
    }

    @Test
    public void formTextIsSentByGetAndRefusedTextShowsOverlay() throws Exception {
        load("/form.html", "Form");
        TextBox box = editField();
        assertEquals(BrowserWindow.getText(40) + " (" + box.getMaxSize() + ")", box.getTitle());
        // At 12 characters this is over the limit of 8, so instead of sending, overlay page 46
        // goes on top until -7.
        box.setString("far too long");
        BrowserHarness.canvas.commandAction(BrowserCanvas.commands[9], box);
        assertEquals(BrowserWindow.pageUrl(46), BrowserCanvas.topWindow().basePage.url);
        BrowserHarness.key(-7);
        box = editField();
        // This is exactly 8 characters, so it is accepted. The GET query encodes the space as a
        // plus, giving q=hi+there.
        box.setString("hi there");
        BrowserHarness.canvas.commandAction(BrowserCanvas.commands[9], box);
        // The form page is kept before the reply replaces it, so its leftCommand can be checked
        // afterwards.
        Page form = BrowserHarness.main().basePage;
        BrowserHarness.waitFor(() -> BrowserHarness.main().basePage.title.equals("Reply"));
        assertEquals("q=hi+there", ((Object[]) BrowserHarness.main().basePage.items.elementAt(0))[1]);
        assertFalse(BrowserHarness.main().inputPending);
        assertEquals(0, form.leftCommand);
    }

    @Test
    public void pointerTapsSoftKeysAndLinksDragsAndLongPresses() throws Exception {
        load("/long.html", "Long");
        BrowserCanvas canvas = BrowserHarness.canvas;
        BrowserWindow main = BrowserHarness.main();
        // Two pixels from the bottom edge falls on the soft-key bar, and top lies just below the
        // top bar.
        int bottom = canvas.getHeight() - 2;
        int top = BrowserCanvas.barHeight + 6;
        BrowserHarness.paint();
        // Pressing at the bottom left opens an overlay flagged 8. A press and release at the
        // bottom right closes it again.
        canvas.pointerPressed(2, bottom);
        assertTrue(BrowserCanvas.topWindow().isFlagged(8));
        canvas.pointerPressed(canvas.getWidth() - 2, bottom);
        canvas.pointerReleased(canvas.getWidth() - 2, bottom);
        assertSame(main, BrowserCanvas.topWindow());
        // A drag followed by a tap at this spot must not open a link: the page URL stays the same.
        canvas.pointerPressed(20, top + 100);
        canvas.pointerDragged(20, top + 60);
        canvas.pointerReleased(20, top + 20);
        assertTrue(main.basePage.url.endsWith("/long.html"));
        canvas.pointerPressed(20, top + 20);
        canvas.pointerReleased(20, top + 20);
        assertTrue(main.basePage.url.endsWith("/long.html"));
        // Dragging down twice scrolls back so that the first link sits at top + 2.
        canvas.pointerPressed(20, top + 100);
        canvas.pointerDragged(20, top + 180);
        canvas.pointerReleased(20, top + 180);
        canvas.pointerPressed(20, top + 2);
        canvas.pointerDragged(20, top + 102);
        canvas.pointerReleased(20, top + 102);
        // a long press on plain text leaves the link selected earlier alone
        canvas.pointerPressed(20, top + 100);
        // Held for 1200 ms on plain text, the press opens nothing over the main window.
        BrowserHarness.sleep(1200);
        assertSame(main, BrowserCanvas.topWindow());
        canvas.pointerReleased(20, top + 100);
        canvas.pointerPressed(20, top + 2);
        // A long press on the link puts a window on top whose first item holds the link's full
        // URL.
        BrowserHarness.sleep(1200);
        assertEquals(BrowserHarness.base + "/form.html", ((Object[]) BrowserCanvas.topWindow().basePage.items.elementAt(0))[1]);
        // Releasing after the long press must not also start loading the link. Holding the canvas
        // lock keeps paints out until the check is done.
        synchronized (canvas) {
            canvas.pointerReleased(20, top + 2);
            assertNull(main.pendingPage);
        }
        BrowserHarness.key(-7);
        // After -7 closes that window, a short tap on the same link loads the form.
        canvas.pointerPressed(20, top + 2);
        canvas.pointerReleased(20, top + 2);
        BrowserHarness.waitFor(() -> main.basePage.title.equals("Form"));
    }

    @Test
    public void rotationTurnsArrowKeysFullScreenHidesBarsAndResizeLaysOut() throws Exception {
        load("/long.html", "Long");
        BrowserCanvas canvas = BrowserHarness.canvas;
        BrowserWindow main = BrowserHarness.main();
        // The first entry of settings page 128 turns on landscape, after which screenW equals the
        // canvas height and key -3 moves the selection forward by one.
        canvas.openUrl("menu:" + BrowserWindow.pageUrl(128));
        BrowserHarness.key(-5);
        assertTrue(BrowserWindow.landscape);
        assertEquals(canvas.getHeight(), BrowserCanvas.screenW);
        assertEquals(0, main.selectionIndex());
        BrowserHarness.key(-3);
        assertEquals(1, main.selectionIndex());
        BrowserHarness.paint();
        // With landscape off, point 2, 1 lies outside main. The second entry turns on full screen,
        // which makes main cover that point and the canvas not interactive.
        canvas.setLandscape(false);
        assertFalse(main.contains(2, 1));
        canvas.openUrl("menu:" + BrowserWindow.pageUrl(128));
        BrowserHarness.key(-2);
        BrowserHarness.key(-5);
        assertTrue(BrowserWindow.fullScreen);
        assertFalse(canvas.isInteractive());
        BrowserHarness.paint();
        assertTrue(main.contains(2, 1));
        canvas.toggleFullScreen();
        // An empty marker vector stands in for the laid-out lines. A width change of one pixel
        // must replace it with a new layout.
        java.util.Vector laidOut = new java.util.Vector();
        main.basePage.lines = laidOut;
        canvas.sizeChanged(BrowserCanvas.surfaceW + 1, BrowserCanvas.surfaceH);
        assertNotSame(laidOut, main.basePage.lines);
    }

    @Test
    public void memoryReleaseDropsCachedHistoryButNotShownPage() throws Exception {
        load("/form.html", "Form");
        load("/reply?q=1", "Reply");
        load("/long.html", "Long");
        BrowserWindow main = BrowserHarness.main();
        // Slot 8 of a history entry three from the end holds its cached page. releaseMemory(3)
        // drops it, and neither release touches the shown page's 60-odd items.
        Object[] first = (Object[]) main.history.elementAt(main.history.size() - 3);
        assertNotNull(first[8]);
        BrowserHarness.canvas.releaseMemory(3);
        assertNull(first[8]);
        assertTrue(main.basePage.items.size() > 50);
        BrowserCanvas.recoverMemory(2);
        assertTrue(main.basePage.items.size() > 50);
        // Each back step has to wait, because the dropped page loads again.
        BrowserHarness.key(-7);
        BrowserHarness.waitFor(() -> main.basePage.title.equals("Reply"));
        BrowserHarness.key(-7);
        BrowserHarness.waitFor(() -> main.basePage.title.equals("Form"));
    }
}
