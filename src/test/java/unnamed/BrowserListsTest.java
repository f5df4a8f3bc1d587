/*
 * Tests the stored lists after a first start: imported bookmarks and speed dials, speed-dial keys,
 * and opening and deleting entries in the bookmark, history and search engine lists. Entries are
 * Object arrays read through entryAt, and tests point an entry at a harness page by writing its
 * slot 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserListsTest {
    @BeforeClass
    public static void start() throws Exception {
        BrowserHarness.pages.put("/a.html", "<title>Page A</title>A");
        BrowserHarness.pages.put("/b.html", "<title>Page B</title>B");
        BrowserHarness.pages.put("/search?", "<title>Results</title>QUERY");
        BrowserHarness.start();
    }

    private static BrowserWindow open(int page) {
        BrowserHarness.canvas.openUrl(BrowserWindow.pageUrl(page));
        return BrowserHarness.main();
    }

    private static void waitForPage(String title) throws Exception {
        BrowserHarness.waitFor(() -> BrowserHarness.main().basePage.title.equals(title));
    }

    @Test
    public void firstStartImportsDefaultsAndRenumbersDuplicateIds() {
        // The import leaves two bookmarks. Their slot 7 ids must differ after renumbering, and the
        // second one's slot 5 holds 65.
        assertTrue(BrowserWindow.bookmarksImported && BrowserWindow.duplicatesFixed);
        assertEquals(2, BrowserWindow.bookmarks.size());
        Object[] first = BrowserWindow.entryAt(BrowserWindow.bookmarks, 0);
        Object[] second = BrowserWindow.entryAt(BrowserWindow.bookmarks, 1);
        assertFalse(BrowserWindow.sameId((byte[]) first[7], (byte[]) second[7]));
        assertEquals(65, BrowserWindow.intAt(second, 5));
        // Nine speed dials are imported: the first has an address and the third has none.
        assertEquals("http://localhost:8000/", BrowserWindow.entryAt(BrowserWindow.speedDials, 0)[0]);
        assertEquals(9, BrowserWindow.speedDials.size());
        assertEquals(null, BrowserWindow.entryAt(BrowserWindow.speedDials, 2)[0]);
    }

    @Test
    public void speedDialOpensOnHashAndDigitOnlyWithinWait() throws Exception {
        // Dial 9 is the entry at index 8.
        BrowserWindow.entryAt(BrowserWindow.speedDials, 8)[0] = BrowserHarness.base + "/b.html";
        open(65);
        // # is held as pendingKey, and after 1700 ms it is cleared, so a 9 pressed alone leaves
        // page 65 shown.
        BrowserHarness.key('#');
        assertEquals('#', BrowserHarness.canvas.pendingKey);
        BrowserHarness.paint();
        BrowserHarness.sleep(1700);
        assertEquals(0, BrowserHarness.canvas.pendingKey);
        BrowserHarness.key('9');
        assertEquals(BrowserWindow.pageUrl(65), BrowserHarness.main().basePage.url);
        // Pressed right after *, the 9 opens dial 9, which is page B.
        BrowserHarness.key('*');
        BrowserHarness.key('9');
        waitForPage("Page B");
    }

    @Test
    public void bookmarksOpenAndClearKeyDeletesSelected() throws Exception {
        BrowserWindow.entryAt(BrowserWindow.bookmarks, 1)[0] = BrowserHarness.base + "/a.html";
        // Key -8 on list page 90 opens page 99 over it. There, -6 deletes the selected first entry
        // from both the store and the list, and select then opens the one left, page A.
        BrowserWindow list = open(90);
        assertEquals(2, list.basePage.items.size());
        BrowserHarness.key(-8);
        assertEquals(BrowserWindow.pageUrl(99), BrowserCanvas.topWindow().basePage.url);
        BrowserHarness.key(-6);
        assertEquals(1, BrowserWindow.bookmarks.size());
        assertEquals(1, list.basePage.items.size());
        BrowserHarness.key(-5);
        waitForPage("Page A");
    }

    @Test
    public void historyListsVisitedPagesNewestFirstAndDeletes() throws Exception {
        // Visiting A and then B puts B first on history page 91.
        BrowserHarness.canvas.openUrl(BrowserHarness.base + "/a.html");
        waitForPage("Page A");
        BrowserHarness.canvas.openUrl(BrowserHarness.base + "/b.html");
        waitForPage("Page B");
        BrowserWindow list = open(91);
        assertEquals("Page B", ((Object[]) list.basePage.items.elementAt(0))[1]);
        int visited = BrowserCanvas.historyPages.size();
        // Key -8 opens page 50, and -6 there deletes B: the history shrinks by one and A moves to
        // the top.
        BrowserHarness.key(-8);
        assertEquals(BrowserWindow.pageUrl(50), BrowserCanvas.topWindow().basePage.url);
        BrowserHarness.key(-6);
        assertEquals(visited - 1, BrowserCanvas.historyPages.size());
        assertEquals("Page A", ((Object[]) list.basePage.items.elementAt(0))[1]);
        BrowserHarness.key(-5);
        waitForPage("Page A");
    }

    @Test
    public void searchSendsEncodedQueryToPickedEngineAndFirstEngineStays() throws Exception {
        BrowserWindow.entryAt(BrowserWindow.searchEngines, 1)[0] = BrowserHarness.base + "/search?q=";
        // Key -8 on page 109 puts a window flagged 1 on top. One step down and select then makes
        // engine 1 the chosen one and opens the query box.
        BrowserWindow list = open(109);
        BrowserHarness.key(-8);
        assertTrue(BrowserCanvas.topWindow().isFlagged(1));
        BrowserHarness.key(-2);
        BrowserHarness.key(-5);
        assertEquals(1, BrowserWindow.selectedEngine);
        BrowserHarness.waitFor(() -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        // The query is form-encoded before it is appended, so the space becomes a plus and &
        // becomes %26.
        box.setString("a b&c");
        BrowserHarness.canvas.commandAction(BrowserCanvas.commands[9], box);
        waitForPage("Results");
        assertEquals(BrowserHarness.base + "/search?q=a+b%26c", BrowserHarness.main().basePage.url);
        // Deleting engine 1 while it is chosen leaves one engine and moves the choice back to 0,
        // which still holds its own address.
        list = open(109);
        BrowserHarness.key(-2);
        BrowserHarness.key(-8);
        BrowserHarness.key(-6);
        assertEquals(1, BrowserWindow.searchEngines.size());
        assertEquals(0, BrowserWindow.selectedEngine);
        assertNotEquals(BrowserHarness.base + "/search?q=", BrowserWindow.entryAt(BrowserWindow.searchEngines, 0)[0]);
    }
}
