/*
 * Tests address entry and navigation: typing an address through the menu's input box, following
 * relative and absolute links, going back, plain-text pages, blank addresses, the recent-address
 * list, and an unreachable server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserNavigationTest {
    @BeforeClass
    public static void start() throws Exception {
        // Page A holds an entity, a link relative to its own path and an absolute link. The
        // harness serves .txt paths as text/plain.
        BrowserHarness.pages.put("/a.html", "<html><head><title>Page A</title></head><body><p>Hello &amp; welcome</p>"
                + "<a href=\"b.html\">to B</a> <a href=\"/c.txt\">to C</a></body></html>");
        BrowserHarness.pages.put("/b.html", "<title>Page B</title>Text of B");
        BrowserHarness.pages.put("/c.txt", "line one\nline two");
        BrowserHarness.start();
    }

    private static void enterAddress(String text) throws Exception {
        BrowserCanvas canvas = BrowserHarness.canvas;
        // Key -6 opens the overlay flagged 8, and select there opens the address box. commands[9]
        // submits the text typed into it.
        BrowserHarness.key(-6);
        assertTrue(BrowserCanvas.topWindow().isFlagged(8));
        BrowserHarness.key(-5);
        BrowserHarness.waitFor(() -> Browser.display.getCurrent() == canvas.inputBox);
        canvas.inputBox.setString(text);
        canvas.commandAction(BrowserCanvas.commands[9], canvas.inputBox);
    }

    private static void waitForPage(String title) throws Exception {
        // The wait also requires pendingPage to be null, so the load has fully replaced the shown
        // page.
        BrowserHarness.waitFor(() -> BrowserHarness.main().basePage.title.equals(title)
                && BrowserHarness.main().pendingPage == null);
    }

    @Test
    public void addressOpensPageAndLinksAndBackWork() throws Exception {
        BrowserWindow main = BrowserHarness.main();
        enterAddress(BrowserHarness.base + "/a.html");
        // Taken right after submission, this is the page being loaded. Once done, it is complete
        // and back in state 0.
        Page loading = main.activePage();
        waitForPage("Page A");
        assertTrue(loading.complete);
        assertEquals(0, loading.loadState);
        assertEquals("Hello & welcome", ((Object[]) main.basePage.items.elementAt(0))[1]);
        BrowserHarness.paint();
        assertEquals(4, BrowserCanvas.rightCmd);
        assertEquals(0, main.selectionIndex());
        // Down and then up returns the selection to the first link. Opening it resolves b.html
        // against page A's address.
        BrowserHarness.key(-2);
        BrowserHarness.key(-1);
        BrowserHarness.key(-5);
        waitForPage("Page B");
        assertEquals(BrowserHarness.base + "/b.html", main.basePage.url);
        BrowserHarness.key(-7);
        assertEquals("Page A", main.basePage.title);
        // Back on A, one step down selects the .txt link. A plain-text page takes its URL as its
        // title and gets one item per line.
        BrowserHarness.key(-2);
        BrowserHarness.key(-5);
        waitForPage(BrowserHarness.base + "/c.txt");
        assertEquals("line two", ((Object[]) main.basePage.items.elementAt(1))[1]);
    }

    @Test
    public void blankAddressOpensNothingRecentListsNewestFirstAndClearEmptiesBox() throws Exception {
        BrowserWindow main = BrowserHarness.main();
        Page before = main.basePage;
        // Whitespace alone opens nothing and starts no load.
        enterAddress("   ");
        assertSame(before, main.basePage);
        assertNull(main.pendingPage);
        enterAddress(BrowserHarness.base + "/b.html");
        waitForPage("Page B");
        enterAddress(BrowserHarness.base + "/a.html");
        waitForPage("Page A");
        BrowserCanvas canvas = BrowserHarness.canvas;
        // commands[15] opens the recent list with the newest address first. Picking entry 1 with
        // commands[9] copies page B's address into the box.
        canvas.showInputBox(null);
        canvas.commandAction(BrowserCanvas.commands[15], canvas.inputBox);
        BrowserHarness.waitFor(() -> Browser.display.getCurrent() instanceof List);
        List recent = (List) Browser.display.getCurrent();
        assertEquals(BrowserHarness.base + "/a.html", recent.getString(0));
        // the emulator hands Clear over while its menu list is still the current screen
        canvas.inputBox.setString("typed");
        // commands[11] empties the box even while the list is the current screen.
        canvas.commandAction(BrowserCanvas.commands[11], canvas.inputBox);
        assertEquals("", canvas.inputBox.getString());
        recent.setSelectedIndex(1, true);
        canvas.commandAction(BrowserCanvas.commands[9], recent);
        assertEquals(BrowserHarness.base + "/b.html", canvas.inputBox.getString());
    }

    @Test
    public void missingServerEndsInOverlayWithReason() throws Exception {
        // Nothing listens on port 1, so the load ends in an overlay titled with text 45. Its
        // message is the address followed by a colon and the reason.
        enterAddress("http://127.0.0.1:1/nothing");
        BrowserHarness.waitFor(() -> BrowserCanvas.topWindow().isFlagged(8) && BrowserCanvas.topWindow().basePage != null);
        Page overlay = BrowserCanvas.topWindow().basePage;
        assertEquals(BrowserWindow.getText(45), overlay.title);
        assertTrue(((String) ((Object[]) overlay.items.elementAt(0))[1]).startsWith("http://127.0.0.1:1/nothing: "));
        BrowserHarness.key(-7);
        assertFalse(BrowserCanvas.topWindow().isFlagged(8));
    }
}
