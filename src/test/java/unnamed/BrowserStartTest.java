/*
 * Starts the browser harness once for the class, then checks the main window's start page URL and
 * title and that setup has finished and starting has ended. After a paint, it also checks the left
 * soft command's label and the middle command's index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserStartTest {
    @BeforeClass
    public static void start() throws Exception {
        BrowserHarness.start();
    }

    @Test
    public void startShowsStartPageWithBars() throws Exception {
        BrowserWindow main = BrowserHarness.main();
        assertEquals(BrowserWindow.pageUrl(65), main.basePage.url);
        assertEquals(BrowserWindow.productName, main.basePage.title);
        assertTrue(BrowserWindow.setupComplete);
        assertFalse(BrowserCanvas.starting);
        BrowserHarness.paint();
        assertEquals("Menu", BrowserCanvas.commands[BrowserCanvas.leftCmd].getLabel());
        assertEquals(23, BrowserCanvas.middleCmd);
    }
}
