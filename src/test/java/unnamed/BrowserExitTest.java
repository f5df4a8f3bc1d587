/*
 * Checks that setting changes reach storage. Pages 142 and 143 change the settings, and the fields
 * are then put back by hand, so loadSettings can only restore the flipped clock and the completed
 * setup from what was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowserExitTest {
    @Test
    public void exitKeepsSettings() throws Exception {
        BrowserHarness.start();
        boolean hours = BrowserWindow.use24Hour;
        BrowserHarness.canvas.openUrl(BrowserWindow.pageUrl(142));
        BrowserHarness.canvas.openUrl(BrowserWindow.pageUrl(143));
        BrowserWindow.use24Hour = hours;
        BrowserWindow.setupComplete = false;
        BrowserWindow.bookmarksImported = false;
        BrowserWindow.loadSettings();
        // every start imports the default bookmarks again: the lists are not kept
        assertEquals(false, BrowserWindow.bookmarksImported);
        assertEquals(!hours, BrowserWindow.use24Hour);
        assertEquals(true, BrowserWindow.setupComplete);
    }
}
