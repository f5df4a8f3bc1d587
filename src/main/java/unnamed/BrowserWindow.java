/*
 * Keeps a stack of windows, each showing a Page of text, link and input items wrapped into lines,
 * with keys and pointer moving a selection and scrolling. It also holds the browser's static
 * state: device flags, settings kept in the "settings" record store, bookmark-like lists kept in
 * their own stores, texts and internal pages read from resources, and address, font, drawing and
 * image helpers. A load starts in buildForm as pendingPage and ends in loadEnded, which passes the
 * page to show; show pushes it onto the window's history and the shared history list, picks the
 * first selectable item and calls relayout. Internal "about:n" addresses either run as commands or
 * are built from a section of /pages.txt plus a list. menuFonts and colors must be set before any
 * layout, measuring or painting, since every width, height and colour is read from them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One window of the canvas's stack (the page window, a menu, a dialog, an overlay or a text
 * window), and the browser's shared state: device flags, settings, lists, texts and drawing helpers.
 */
public final class BrowserWindow {
    // ---- device flags, set while the canvas detects the device ----
    public static boolean altSoftkeyType, animationsEnabled = true, avoidSprites, blackBerry, compactLayout,
            compactMenus, compactScreen, confirmInput, debugMode, deviceFileApi, extendedKeys, externalRepaint,
            fastScroll, fewerIcons, fixedFont, forceDoubleBuffer, fullRepaint, handleOnRelease, hasAlpha,
            hasDragSupport, hasExitCommand, hasSmoothAlpha, intentDevice, isTouchCapable, jbedDevice, largeHeap,
            monoAlpha, nativeCommands, nativeKeyRepeat, nativeTextInput, noAnimations, noFullScreen, noTransparency,
            palmDevice, plainFonts, pointerQuirk, qwertyKeypad, recreateTextBox, reducedCache, restoreFullScreen,
            rgbWorkaround, samsungDevice, siemensKeys, simpleGraphics, simpleTables, singleConnection, skipBenchmark,
            skipSpriteTest, slowBlit, slowDevice, slowStorage, smallScreen, smallTextBox, smsSupported,
            softKeyDebounce, softkeyInTitle, squareRotationBuffer, suppressFirstCommand, swallowBack, swapSoftkeys,
            thinSkin, touchQuirk, vendorApi, wideScreen, locked, downloadDone, downloadStarted;
    public static int deviceType = -1, keypadType, touchLayout, maxTextSize, layoutHint, pointerScale = 1,
            imageLimit, pollInterval, fileReadPermission, fileWritePermission, touchSlop, lockProgress,
            progressMax, progressValue = -1, uploadProgress = -1, uploadTotal, downloadStep = -1,
            repeatDelay = 400, scaleThreshold = 3;
    public static long heapSize, imageMemory;
    public static String userAgent, keyMapFrom, keyMapTo, downloadUrl;
    public static String[] downloadParts = new String[0];
    public static String productName = "Web Browser", distributor = "", buildVariant = "";

    // ---- settings, kept in a record store ----
    public static boolean landscape, fullScreen, showClock = true, use24Hour = true, homeLoaded, setupComplete,
            bookmarksImported, duplicatesFixed, editorUsed, resetDefaultEngine, warnWideContent = true;
    public static int selectedEngine, scaleBenchmark = -1, blitBenchmark = -1;
    public static String homeUrl;

    // ---- lists of entries: 0 url, 1 title, 5 kind, 6 flags, 7 id bytes, 8 cached Page ----
    public static Vector bookmarks, speedDials, searchEngines;

    // ---- fonts, colours and images ----
    public static Font[] menuFonts;
    /**
     * One byte per font index, widened only upward by measureFont; the byte cast holds values from
     * -128 to 127.
     */
    public static byte[] glyphTop = new byte[8];
    public static byte[] glyphBottom = new byte[8];
    /**
     * Indexes used here: 3 and 4 the highlight gradient, 5 its border, 6 a full window's
     * background, 7 plain text and titles, 8 other items, 9 and 10 a transparent window's fill and
     * border (10 also the scroll bar), 11 the selected item's text.
     */
    public static int[] colors;

    private static final String SETTINGS = "settings";
    /**
     * 200 slots filled on first use by getText from /strings.txt.
     */
    private static String[] texts;
    /**
     * All of /pages.txt, read once by section.
     */
    private static String pages;
    /** Lists read from a record store, each {list, store name}. */
    private static Vector stores = new Vector();
    /**
     * Images keyed by resource path; failed loads are not stored, so they are tried again next
     * time.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Source of new entry ids; recordInput reseeds it.
     */
    private static Random random = new Random();
    private static long lastActivity;
    private static int inputSource;
    /**
     * Only one clip is saved: a second setClip before resetClip overwrites the first.
     */
    private static int clipX, clipY, clipW, clipH;

    /**
     * MAIN is the window without a parent, MENU, DIALOG and OVERLAY come from address prefixes,
     * TEXT from the text constructor, and NONE is a child window not yet given a kind.
     */
    private static final int MAIN = 0, MENU = 1, DIALOG = 2, OVERLAY = 3, TEXT = 4, NONE = -1;

    // ---- one window ----
    public int type;
    public boolean closed;
    public java.util.TimerTask request;
    /**
     * Entries made by createEntry: address in slot 0, title in 1, the Page itself in 8 so back can
     * reuse it.
     */
    public Vector history = new Vector();
    public Page basePage;
    public Page pendingPage;
    /**
     * Set by dialogAction just before it reloads this window; reload clears it.
     */
    public boolean reloadRequested;
    /**
     * While set, the end of a load puts back the page's saved soft-key commands.
     */
    public boolean inputPending;
    /**
     * buildForm resets it to 0; activate sets 127 when an input field on an ordinary
     * (non-internal) page is edited.
     */
    public int inputType;
    private final BrowserWindow parent;
    private int kind = NONE;
    /**
     * Bit 1 marks the root window, which close commands and back never close; bit 2 allows drag
     * scrolling; bit 4 is set on text windows and bit 8 on menus, dialogs and overlays.
     */
    private int flags;
    /**
     * Bounds computed by relayout, in canvas coordinates.
     */
    private int x, y, w, h;
    /**
     * Pixels scrolled past the first wrapped line, kept between 0 and maxScroll.
     */
    private int scroll;
    /**
     * Index into basePage.items (text items included), not among the selectable ones; -1 when
     * nothing is selected.
     */
    private int selected = -1;
    /**
     * The press point and scroll at that time, so a drag scrolls relative to where it started
     * rather than by accumulated deltas.
     */
    private int pressY, pressScroll;
    /**
     * dragged sticks once the pointer moved more than touchSlop; pressHit records that the press
     * landed on a selectable item.
     */
    private boolean dragged, pressHit;

    /**
     * A window without a parent becomes the root MAIN window with flags 1 and 2; any other window
     * stays NONE until buildForm sees a menu, dialog or overlay prefix.
     */
    public BrowserWindow(int type, BrowserWindow parent) {
        this.type = type;
        this.parent = parent;
        if (parent == null) {
            kind = MAIN;
            flags = 1 | 2;
        }
    }

    /** A window of its own that shows the entered text (page 60). */
    public BrowserWindow(BrowserCanvas canvas, String text) {
        // The parent is the window on top when this is made. The page (internal page 60, titled
        // with text 41) is pushed onto this window's history, but the window itself is only added
        // to the canvas's stack by the static show.
        this(1, BrowserCanvas.topWindow());
        kind = TEXT;
        flags = 4 | 2;
        Page page = new Page(this, pageUrl(60), null);
        page.title = getText(41);
        page.addItem('t', text, null, null, 0);
        page.complete = true;
        page.rightCommand = 12;
        show(page, true);
    }

    /** Puts a window made elsewhere on top of the canvas's stack. */
    public static void show(BrowserWindow window) {
        // Added at the end, which is the top; relayout runs before the repaint so the bounds are
        // ready to paint.
        BrowserCanvas.windows.addElement(window);
        window.relayout();
        Browser.instance.repaint();
    }

    public final boolean isFlagged(int mask) {
        return (flags & mask) != 0;
    }

    public final Page activePage() {
        return pendingPage != null ? pendingPage : basePage;
    }

    /** Index of the selected entry among the page's selectable items, -1 with none. */
    public final int selectionIndex() {
        // Counts selectable items before the selected one; with items t, a, t, a and selected 3
        // the result is 1.
        if (basePage == null || selected < 0) {
            return -1;
        }
        int n = 0;
        for (int i = 0; i < selected; i++) {
            if (selectable((Object[]) basePage.items.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    private static boolean selectable(Object[] item) {
        return Page.kindOf(item) != 't';
    }

    // ---- loading and showing pages ----

    public final void buildForm(String url, String params, String title) {
        BrowserCanvas canvas = Browser.instance;
        inputType = 0;
        // "openp:" hands the rest of the address to the platform and loads nothing; a failure is
        // shown as overlay text.
        if (hasPrefix(url, "openp:")) {
            try {
                Browser.midlet.platformRequest(url.substring(6));
            } catch (Throwable t) {
                BrowserCanvas.showOverlayText(t.toString());
            }
            return;
        }
        // A prefix asks for a menu, dialog or overlay. A window that already has a kind, the root
        // included, opens a new window for the address; a fresh NONE window takes the kind, flag 8
        // and the address with the prefix removed.
        int wanted = hasPrefix(url, "menu:") ? MENU : hasPrefix(url, "dialog:") ? DIALOG
                : hasPrefix(url, "overlay:") ? OVERLAY : NONE;
        if (wanted != NONE) {
            if (kind != NONE) {
                canvas.openWindow(url, title, 1, this);
                return;
            }
            kind = wanted;
            flags = 8;
            url = baseUrl(url);
        }
        // Internal addresses either run as a command or are built and pushed at once, with no
        // load.
        int index = pageIndex(url);
        if (index != -1) {
            if (!command(canvas, index)) {
                show(internalPage(index, title), true);
            }
            return;
        }
        if (url.indexOf("://") < 0) {
            url = normalizeUrl(url);
        }
        // The previous pending load is stopped; its later loadEnded is then ignored because it is
        // no longer pendingPage.
        if (pendingPage != null) {
            pendingPage.stopLoading();
        }
        Page page = new Page(this, url, params);
        page.title = title;
        pendingPage = page;
        page.load();
        canvas.scheduleRepaint();
        canvas.requestRepaint();
    }

    /** Called when a load has ended, with the reason when it failed; runs under the canvas's lock, as its paint does. */
    public final void loadEnded(Page page, String failure) {
        synchronized (Browser.instance) {
            // A load that was replaced or stopped by a newer buildForm is not shown.
            if (page != pendingPage) {
                return;
            }
            pendingPage = null;
            Browser.instance.cancelPending();
            // An input submission ended, so the soft keys it had replaced go back to the page's
            // saved ones.
            if (inputPending && basePage != null) {
                basePage.leftCommand = basePage.savedLeftCommand;
                basePage.rightCommand = basePage.savedRightCommand;
            }
            inputPending = false;
            // A failure keeps the current page and shows text 45 as title with "address: reason"
            // as the message; a stopped page is neither shown nor reported.
            if (failure != null) {
                BrowserCanvas.showOverlay(getText(45), new StringBuffer().append(page.url).append(": ").append(failure).toString());
            } else if (!page.stopped) {
                show(page, true);
            }
            Browser.instance.repaint();
        }
    }

    private void show(Page page, boolean push) {
        // The title falls back to the address, so every shown page and history entry has a label.
        page.window = this;
        page.lastAccess = System.currentTimeMillis();
        if (page.title == null) {
            page.title = page.url;
        }
        if (push) {
            // Showing the address already on top of the history replaces that entry, so a reload
            // does not grow the history.
            Object[] entry = createEntry();
            entry[0] = page.url;
            entry[1] = page.title;
            entry[8] = page;
            if (history.size() > 0 && page.url.equals(((Object[]) history.lastElement())[0])) {
                history.setElementAt(entry, history.size() - 1);
            } else {
                history.addElement(entry);
            }
            // The shared history holds only non-internal pages, each address once: older entries
            // with the same address are removed and the new one goes last.
            if (pageIndex(page.url) == -1 && BrowserCanvas.historyPages != null) {
                for (int i = BrowserCanvas.historyPages.size() - 1; i >= 0; i--) {
                    if (page.url.equals(((Object[]) BrowserCanvas.historyPages.elementAt(i))[0])) {
                        BrowserCanvas.historyPages.removeElementAt(i);
                    }
                }
                BrowserCanvas.historyPages.addElement(entry);
            }
        }
        basePage = page;
        scroll = 0;
        selected = -1;
        // The selection starts on the first selectable item; a page of text only has none (-1).
        for (int i = 0; i < page.items.size() && selected < 0; i++) {
            if (selectable((Object[]) page.items.elementAt(i))) {
                selected = i;
            }
        }
        relayout();
        // Once setup is complete, showing any page ends the canvas's start phase.
        if (setupComplete) {
            BrowserCanvas.starting = false;
        }
        Browser.instance.repaint();
    }

    /** Builds an internal page from the pages resource and the lists. */
    private Page internalPage(int index, String title) {
        // Section lines after the title: "." gives a text item, ">label|address" a link, "?label"
        // an input with an empty value; other lines are skipped.
        Page page = new Page(this, pageUrl(index), null);
        page.complete = true;
        String[] lines = section(index);
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int bar = line.indexOf('|');
            if (line.startsWith(".")) {
                page.addItem('t', line.substring(1), null, null, 0);
            } else if (line.startsWith(">")) {
                page.addItem('a', line.substring(1, bar), line.substring(bar + 1), null, 0);
            } else if (line.startsWith("?")) {
                page.addItem('i', line.substring(1), null, "", 0);
            }
        }
        page.title = lines.length > 0 ? lines[0] : pageUrl(index);
        // Pages 90, 109 and 136 list bookmarks, search engines and speed dials; 91 lists a
        // reversed copy of the shared history, newest first.
        Vector list = index == 90 ? bookmarks : index == 109 ? searchEngines : index == 136 ? speedDials : null;
        if (index == 91) {
            list = new Vector();
            for (int i = BrowserCanvas.historyPages.size() - 1; i >= 0; i--) {
                list.addElement(BrowserCanvas.historyPages.elementAt(i));
            }
        }
        for (int i = 0; list != null && i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            // The label falls back from title to address to "-". Speed dials are numbered from 1,
            // so the third reads "3 title"; the selected engine gets "* " in front.
            String label = entry[1] != null ? (String) entry[1] : entry[0] != null ? (String) entry[0] : "-";
            if (index == 136) {
                label = new StringBuffer().append(i + 1).append(' ').append(label).toString();
            } else if (index == 109 && i == selectedEngine) {
                label = new StringBuffer().append("* ").append(label).toString();
            }
            page.addItem('a', label, (String) entry[0], null, 0);
        }
        // For page 70 the title argument carries two quoted texts, as appendQuoted writes them:
        // "\"Error\" \"Not found\"" gives title Error and one text item Not found.
        if (index == 70 && title != null) {
            // the overlay's title and message come quoted, one after the other
            int[] at = new int[1];
            page.title = readQuoted(title, at);
            String message = readQuoted(title, at);
            if (message != null) {
                page.addItem('t', message, null, null, 0);
            }
        }
        if (list != null) {
            // with the options key on the left, the clear key deletes the selected entry
            page.leftCommand = 2;
        }
        // The kind's soft keys are set last, so in a menu, dialog or overlay they replace the
        // list's left command.
        if (kind == MENU) {
            page.leftCommand = 1;
            page.rightCommand = 12;
        } else if (kind == DIALOG) {
            page.leftCommand = 5;
            page.rightCommand = 6;
        } else if (kind == OVERLAY) {
            page.leftCommand = 23;
            page.rightCommand = 12;
        }
        return page;
    }

    /** Runs a command page on this (the top) window; false when the page is one to show. */
    private boolean command(BrowserCanvas canvas, int index) {
        // Each case acts on this window and repaints; unknown indexes return false so buildForm
        // builds the page instead.
        Page page;
        switch (index) {
            case 81:
                back();
                break;
            case 110:
                page = activePage();
                // With nothing loading in this window, stop applies to the root window's pending
                // page.
                if (page == null || page.complete) {
                    page = BrowserCanvas.findWindowByFlag(1).activePage();
                }
                if (page != null) {
                    page.stopLoading();
                }
                break;
            case 113:
            case 115:
            case 116:
                activate(canvas);
                break;
            case 114:
            case 117:
            case 122:
                // Close commands never close the root window.
                if (!isFlagged(1)) {
                    canvas.closeWindow(this);
                }
                break;
            case 121:
                // Dialog OK runs its action on the window below before closing.
                dialogAction();
                canvas.closeWindow(this);
                break;
            case 83:
                canvas.showInputBox(null);
                break;
            case 59:
                // the options menu's delete is the clear key on the list below
                hideProgress();
                canvas.__keyPressed(-8);
                break;
            case 92:
            case 93:
            case 94:
            case 96:
                // List commands open the list pages: 92 bookmarks (90), 93 history (91), 94 search
                // engines (109), 96 speed dials (136).
                buildForm(pageUrl(index == 92 ? 90 : index == 93 ? 91 : index == 94 ? 109 : 136), null, null);
                break;
            case 95:
                buildForm(homeUrl, null, null);
                break;
            case 51:
            case 132:
                // Ends text input and puts back the saved soft keys; 132 also stops the shown
                // page's load.
                page = basePage;
                if (index == 132) {
                    page.stopLoading();
                }
                page.leftCommand = page.savedLeftCommand;
                page.rightCommand = page.savedRightCommand;
                inputPending = false;
                break;
            case 140:
                // Setting toggles are saved right away, so they survive an exit without
                // destroyApp.
                canvas.setLandscape(!landscape);
                saveSettings(false);
                break;
            case 141:
                canvas.toggleFullScreen();
                saveSettings(false);
                break;
            case 142:
                use24Hour = !use24Hour;
                canvas.refreshTitle();
                saveSettings(false);
                break;
            case 143:
                Browser.exit();
                break;
            default:
                return false;
        }
        canvas.repaint();
        return true;
    }

    /** The OK of a dialog: deletes the entry selected in the window below and saves the list. */
    private void dialogAction() {
        // The dialog's own internal page number picks the list: 99 bookmarks, 50 history, 43
        // search engines, 139 speed dials; 32 clears the recent entries and saves nothing.
        int index = pageIndex(basePage.url);
        int entry = parent != null ? parent.selectionIndex() : -1;
        Vector list = null;
        switch (index) {
            case 99:
                list = bookmarks;
                break;
            case 50:
                list = BrowserCanvas.historyPages;
                // History is shown newest first, so the shown position is turned around: with 5
                // entries, the top row (0) removes entry 4.
                entry = list.size() - 1 - entry;
                break;
            case 43:
                list = searchEngines;
                break;
            case 139:
                list = speedDials;
                break;
            case 32:
                BrowserCanvas.recentEntries.removeAllElements();
                return;
            default:
                return;
        }
        // A position outside the list (no selection gives -1) changes nothing.
        if (entry < 0 || entry >= list.size()) {
            return;
        }
        // A speed dial is emptied in place as kind 83 with no address, so the other dials keep
        // their numbers.
        if (list == speedDials) {
            Object[] empty = createEntry();
            empty[5] = new Integer(83);
            list.setElementAt(empty, entry);
        } else {
            list.removeElementAt(entry);
        }
        // Removing the last engine while it was selected moves the choice back to the first.
        if (list == searchEngines && selectedEngine >= list.size()) {
            selectedEngine = 0;
        }
        // Saved only if the list came from a record store; the parent then rebuilds its page from
        // the changed list.
        saveList(list, false);
        parent.reloadRequested = true;
        parent.reload();
    }

    private void back() {
        // With one entry or none there is nothing to go back to: a child window closes, the root
        // window stays.
        if (history.size() < 2) {
            if (!isFlagged(1)) {
                Browser.instance.closeWindow(this);
            }
            return;
        }
        history.removeElementAt(history.size() - 1);
        Object[] entry = (Object[]) history.lastElement();
        Page page = (Page) entry[8];
        // Internal pages are rebuilt because their lists may have changed; a finished cached page
        // with items is shown as it was; otherwise the entry is removed as well and the address
        // loaded anew, and that load's show pushes it again.
        int index = pageIndex((String) entry[0]);
        if (index != -1) {
            show(internalPage(index, null), false);
        } else if (page != null && page.complete && page.items.size() > 0) {
            show(page, false);
        } else {
            history.removeElementAt(history.size() - 1);
            buildForm((String) entry[0], null, null);
        }
    }

    /** Builds the shown page again: internal pages from their lists, others laid out anew. */
    public final void reload() {
        reloadRequested = false;
        if (basePage == null) {
            return;
        }
        int index = pageIndex(basePage.url);
        if (index != -1) {
            // The selection survives a rebuild while its index is still within the page; show
            // would otherwise move it to the first selectable item.
            int keep = selected;
            show(internalPage(index, basePage.title), false);
            if (keep < basePage.items.size()) {
                selected = keep;
            }
        } else {
            basePage.invalidateLayout();
        }
        Browser.instance.repaint();
    }

    /** Text for a window that waits for it. */
    public final void submitText(String text) {
        // The page decides: only a nonzero result from setInput submits it.
        if (basePage.setInput(text) != 0) {
            basePage.submit(0);
        }
    }

    /** No load running: the shown page's commands go on the soft keys. */
    public final void hideProgress() {
        if (basePage != null) {
            BrowserCanvas.leftCmd = basePage.leftCommand;
            BrowserCanvas.rightCmd = basePage.rightCommand;
        }
        BrowserCanvas.middleCmd = 23;
    }

    public final void trimPages(int level) {
        // Cached pages in the history are trimmed; the shown page is left alone.
        for (int i = 0; i < history.size(); i++) {
            Page page = (Page) ((Object[]) history.elementAt(i))[8];
            if (page != null && page != basePage) {
                page.trim(level);
            }
        }
    }

    // ---- layout and painting ----

    public final void relayout() {
        BrowserCanvas canvas = Browser.instance;
        int top = BrowserCanvas.barHeight;
        int bottom = BrowserCanvas.contentHeight - BrowserCanvas.softkeyHeight;
        try {
            // Without the bar or soft keys the window reaches the screen edge; an exception from
            // the canvas keeps the default edges.
            top = canvas.isInteractive() ? top : 0;
            bottom = canvas.needsSoftkeys() ? bottom : BrowserCanvas.contentHeight;
        } catch (Throwable t) {
        }
        x = 0;
        y = top;
        w = BrowserCanvas.screenW;
        h = bottom - top;
        if (kind == MENU || kind == DIALOG || kind == OVERLAY) {
            int lh = lineHeight(0);
            // A menu is two thirds of the screen wide (at least 60, at most the screen less 8),
            // sits 2 from the left and 2 above the bottom; dialogs and overlays are the screen
            // less 16 wide and centered, with one more line for the title. With screen width 240,
            // line height 16, 5 rows and bottom 300, a menu is 160 wide, 88 high, at y 210.
            w = kind == MENU ? Math.min(BrowserCanvas.screenW - 8, Math.max(BrowserCanvas.screenW * 2 / 3, 60)) : BrowserCanvas.screenW - 16;
            x = kind == MENU ? 2 : 8;
            int rows = basePage == null ? 1 : layout(basePage, w - 8).size();
            int want = rows * lh + 8 + (kind == MENU ? 0 : lh + 4);
            h = Math.min(want, bottom - top - 4);
            y = kind == MENU ? bottom - h - 2 : top + (bottom - top - h) / 2;
        }
        // The row count above was taken before the page's layout is invalidated for the new
        // bounds.
        if (basePage != null) {
            basePage.invalidateLayout();
        }
    }

    private Vector layout(Page page, int width) {
        // Wrapped lines are reused while page.lines is set and the screen width is unchanged; the
        // width argument does not affect reuse.
        if (page.lines == null || page.contentWidth != BrowserCanvas.screenW) {
            Vector lines = new Vector();
            for (int i = 0; i < page.items.size(); i++) {
                Object[] item = (Object[]) page.items.elementAt(i);
                // An input shows its value in brackets after its label, as "Name [value]".
                String text = Page.kindOf(item) == 'i' ? new StringBuffer().append((String) item[1]).append(" [")
                        .append((String) item[3]).append(']').toString() : (String) item[1];
                wrap(text, width, i, lines);
            }
            page.lines = lines;
            page.contentWidth = BrowserCanvas.screenW;
        }
        return page.lines;
    }

    /**
     * Each line is {text, Integer item index}; an empty text still gives one empty line so every
     * item has a first line.
     */
    private static void wrap(String text, int width, int item, Vector lines) {
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int fit = -1;
            // Grows the line while it fits and remembers the last break before a space or the end.
            // With room for three characters, "ab cd" gives "ab" and "cd"; a word wider than the
            // width is cut where it stops fitting, at least one character per line so the loop
            // always advances.
            while (end < text.length() && stringWidth(0, text.substring(start, end + 1)) <= width) {
                end++;
                if (end == text.length() || text.charAt(end) == ' ') {
                    fit = end;
                }
            }
            if (fit < 0) {
                fit = Math.max(end, start + 1);
            }
            lines.addElement(new Object[]{text.substring(start, fit).trim(), new Integer(item)});
            start = fit;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        if (text.length() == 0) {
            lines.addElement(new Object[]{"", new Integer(item)});
        }
    }

    private int textTop() {
        // 4 pixels of padding, plus the bold title line and 4 more in dialogs and overlays.
        return y + 4 + (kind == DIALOG || kind == OVERLAY ? lineHeight(1) + 4 : 0);
    }

    private int viewHeight() {
        return y + h - 4 - textTop();
    }

    private int maxScroll() {
        // Total wrapped height less the visible height, never below 0.
        return basePage == null ? 0
                : Math.max(0, layout(basePage, w - 8).size() * lineHeight(0) - viewHeight());
    }

    public final void tick(boolean keyHeld) {
        // Keeps the scroll in range after the content or the bounds changed.
        scroll = clamp(scroll, 0, maxScroll());
    }

    /**
     * True when this window's rectangle contains the other's entirely.
     */
    public final boolean covers(BrowserWindow other) {
        return x <= other.x && y <= other.y && x + w >= other.x + other.w && y + h >= other.y + other.h;
    }

    public final boolean isTransparent() {
        // Menus, dialogs, overlays and windows still without a kind draw with a border over what
        // lies below.
        return kind != MAIN && kind != TEXT;
    }

    public final boolean hasOwnShadow() {
        return isTransparent();
    }

    public final boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public final void paint(Graphics g) {
        // The caller's clip is saved and put back at the end, since both clipRect calls only
        // narrow it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (isTransparent()) {
            fillRect(g, x, y, w, h, colors[9]);
            g.setColor(colors[10]);
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            fillRect(g, x, y, w, h, colors[6]);
        }
        if (basePage != null) {
            int lh = lineHeight(0);
            if (kind == DIALOG || kind == OVERLAY) {
                g.setColor(colors[7]);
                // Anchor 20 is TOP|LEFT; the title is cut with "." to fit, and a rule is drawn 3
                // pixels above the text area.
                drawText(g, 1, truncate(1, basePage.title, w - 8, "."), x + 4, y + 4, 20);
                g.drawLine(x + 4, textTop() - 3, x + w - 5, textTop() - 3);
            }
            int top = textTop();
            g.clipRect(x, top, w, viewHeight());
            Vector lines = layout(basePage, w - 8);
            for (int i = 0; i < lines.size(); i++) {
                int ly = top + i * lh - scroll;
                // Lines wholly outside the text area are skipped.
                if (ly + lh < top || ly > top + viewHeight()) {
                    continue;
                }
                Object[] line = (Object[]) lines.elementAt(i);
                int item = ((Integer) line[1]).intValue();
                char type = Page.kindOf((Object[]) basePage.items.elementAt(item));
                // Every line of a wrapped selected item is highlighted.
                if (item == selected) {
                    drawHighlight(g, x + 2, ly, w - 4, lh);
                    g.setColor(colors[11]);
                } else {
                    g.setColor(type == 't' ? colors[7] : colors[8]);
                }
                drawText(g, 0, (String) line[0], x + 4, ly + 1, 20);
                // Links are underlined except in menus.
                if (type == 'a' && kind != MENU) {
                    g.drawLine(x + 4, ly + lh - 2, x + 4 + stringWidth(0, (String) line[0]), ly + lh - 2);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The scroll position, drawn while the pointer is in use. */
    public final void paintOverlay(Graphics g) {
        int max = maxScroll();
        if (basePage == null || max == 0) {
            return;
        }
        int view = viewHeight();
        // The thumb's length is view²/(view+max), at least 8: with view 200 and max 300 it is 80,
        // and at scroll 150 it starts 60 below the text top.
        int bar = Math.max(8, view * view / (view + max));
        g.setColor(colors[10]);
        g.fillRect(x + w - 3, textTop() + (view - bar) * scroll / max, 3, bar);
    }

    // ---- input ----

    public final void keyPressed(int key, int repeat) {
        if (basePage == null) {
            return;
        }
        int lh = lineHeight(0);
        switch (key) {
            case 1:
                move(-1, lh);
                break;
            case 6:
                move(1, lh);
                break;
            case 2:
                scroll = clamp(scroll - viewHeight() + lh, 0, maxScroll());
                break;
            case 5:
                scroll = clamp(scroll + viewHeight() - lh, 0, maxScroll());
                break;
            case -5:
                // In a dialog this runs command 121 (its OK) through the canvas; an overlay just
                // closes.
                if (kind == DIALOG) {
                    Browser.instance.openUrl(pageUrl(121));
                } else if (kind == OVERLAY) {
                    Browser.instance.closeWindow(this);
                } else {
                    activate(Browser.instance);
                }
                break;
            default:
                break;
        }
    }

    /** Moves the selection to the next selectable item that is in view, or scrolls. */
    private void move(int step, int lh) {
        Vector lines = layout(basePage, w - 8);
        for (int i = selected + step; i >= 0 && i < basePage.items.size(); i += step) {
            if (selectable((Object[]) basePage.items.elementAt(i))) {
                int line = firstLine(lines, i) * lh;
                if (line >= scroll - lh && line < scroll + viewHeight() + lh) {
                    selected = i;
                    scroll = clamp(scroll, line + lh - viewHeight(), line);
                    scroll = clamp(scroll, 0, maxScroll());
                    return;
                }
                break;
            }
        }
        // Otherwise the view scrolls one line, and a selection whose first line left the view is
        // dropped.
        scroll = clamp(scroll + step * lh, 0, maxScroll());
        if (selected >= 0) {
            int line = firstLine(lines, selected) * lh;
            if (line < scroll || line >= scroll + viewHeight()) {
                selected = -1;
            }
        }
    }

    private static int firstLine(Vector lines, int item) {
        for (int i = 0; i < lines.size(); i++) {
            if (((Integer) ((Object[]) lines.elementAt(i))[1]).intValue() == item) {
                return i;
            }
        }
        // 0 when the item has no line.
        return 0;
    }

    /** Acts on the selected item: opens a link, edits a text field. */
    private void activate(BrowserCanvas canvas) {
        if (basePage == null || selected < 0) {
            return;
        }
        Object[] item = (Object[]) basePage.items.elementAt(selected);
        int index = pageIndex(basePage.url);
        // An input edits its value; internal pages also pass the label to the editor, ordinary
        // pages pass none and mark inputType 127.
        if (Page.kindOf(item) == 'i') {
            basePage.field = selected;
            if (index == -1) {
                inputType = 127;
            }
            BrowserCanvas.showTextEditor(index == -1 ? null : (String) item[1], (String) item[3], 0, index == -1);
            return;
        }
        String target = (String) item[2];
        // On the search engine page any chosen entry becomes the selected engine, saved, and
        // marked by rebuilding the page; then the editor opens for the search text with label 109.
        if (index == 109) {
            selectedEngine = selectionIndex();
            saveSettings(false);
            reload();
            BrowserCanvas.showTextEditor(getText(109), "", 0, false);
            return;
        }
        if (target == null) {
            return;
        }
        // From a menu, dialog, overlay or kindless window the window closes first and the canvas
        // opens the address; full windows load it themselves.
        if (kind != MAIN && kind != TEXT) {
            canvas.closeWindow(this);
            canvas.openUrl(target);
        } else {
            buildForm(target, null, null);
        }
        canvas.repaint();
    }

    public final void pointerPressed(int px, int py) {
        pressY = py;
        pressScroll = scroll;
        dragged = false;
        // The press selects the item under it at once.
        pressHit = select(py);
    }

    public final void pointerDragged(int px, int py) {
        // Only windows with flag 2 scroll by dragging, and only after moving more than touchSlop.
        if (isFlagged(2) && (dragged || Math.abs(py - pressY) > touchSlop)) {
            dragged = true;
            scroll = clamp(pressScroll - (py - pressY), 0, maxScroll());
            Browser.instance.repaint();
        }
    }

    public final void pointerReleased(int px, int py) {
        // A tap activates when nothing was dragged and both press and release hit selectable
        // items, which need not be the same one.
        if (!dragged && pressHit && contains(px, py) && select(py)) {
            activate(Browser.instance);
        }
        dragged = pressHit = false;
        Browser.instance.repaint();
    }

    /** A long press shows the pressed item's address; the release then has nothing to do. */
    public final void longPress() {
        if (!dragged && pressHit && basePage != null && selected >= 0) {
            Object[] item = (Object[]) basePage.items.elementAt(selected);
            if (item[2] != null) {
                pressHit = false;
                BrowserCanvas.showOverlay((String) item[1], (String) item[2]);
            }
        }
    }

    private boolean select(int py) {
        if (basePage == null) {
            return false;
        }
        Vector lines = layout(basePage, w - 8);
        int line = (py - textTop() + scroll) / lineHeight(0);
        if (py < textTop() || line >= lines.size()) {
            return false;
        }
        int item = ((Integer) ((Object[]) lines.elementAt(line))[1]).intValue();
        if (!selectable((Object[]) basePage.items.elementAt(item))) {
            return false;
        }
        selected = item;
        Browser.instance.repaint();
        return true;
    }

    // ---- internal pages and texts ----

    public static String pageUrl(int index) {
        // Internal page n has address "about:n".
        return new StringBuffer().append("about:").append(index).toString();
    }

    public static int pageIndex(String url) {
        // -1 for other addresses and for non-numeric ones such as "about:blank".
        if (!hasPrefix(url, "about:")) {
            return -1;
        }
        try {
            return Integer.parseInt(url.substring(6));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The lines of one internal page; the first is its title. */
    private static String[] section(int index) {
        if (pages == null) {
            pages = readResource("/pages.txt");
        }
        String all = pages;
        // The trailing space keeps "=9 " from matching "=90 "; a header must follow a newline, so
        // the first line of the resource is never one. A missing section gives an empty array.
        String head = new StringBuffer().append("=").append(index).append(' ').toString();
        int start = all.indexOf(new StringBuffer().append('\n').append(head).toString());
        if (start < 0) {
            return new String[0];
        }
        start += 1 + head.length();
        int end = all.indexOf("\n=", start);
        // "\n=90 Bookmarks\n.text\n=91" gives {"Bookmarks", ".text"}.
        return split(all.substring(start, end < 0 ? all.length() : end), '\n');
    }

    private static String readResource(String name) {
        byte[] data = readBytes(name);
        try {
            // A missing or undecodable resource reads as "".
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readBytes(String name) {
        try {
            InputStream in = BrowserWindow.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads until the stream reports no more bytes; null when the resource is missing or
            // reading fails.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getText(int index) {
        if (texts == null) {
            texts = new String[200];
            // Lines "n=text" fill slot n; lines without '=' after at least one character are
            // skipped, and unknown indexes read as "".
            String[] lines = split(readResource("/strings.txt"), '\n');
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                if (eq > 0) {
                    texts[Integer.parseInt(lines[i].substring(0, eq))] = lines[i].substring(eq + 1);
                }
            }
        }
        return index >= 0 && index < texts.length && texts[index] != null ? texts[index] : "";
    }

    public static void appendQuoted(StringBuffer buffer, String text) {
        // Quotes and backslashes get a backslash, so He said "hi" is written as "He said \"hi\"",
        // which readQuoted reads back.
        buffer.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        buffer.append('"');
    }

    /** Reads the next quoted text from position at[0] on, null when there is none. */
    private static String readQuoted(String text, int[] at) {
        int start = text.indexOf('"', at[0]);
        if (start < 0) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int i = start + 1;
        // A backslash takes the next character as it is; at[0] ends past the closing quote, so
        // repeated calls read successive texts.
        for (; i < text.length() && text.charAt(i) != '"'; i++) {
            if (text.charAt(i) == '\\') {
                i++;
            }
            out.append(text.charAt(i));
        }
        at[0] = i + 1;
        return out.toString();
    }

    public static void replaceChar(StringBuffer buffer, int from, int to) {
        // Runs from the end so deleting a character does not shift ones still to be checked; to 0
        // deletes.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (buffer.charAt(i) == from) {
                if (to == 0) {
                    buffer.deleteCharAt(i);
                } else {
                    buffer.setCharAt(i, (char) to);
                }
            }
        }
    }

    // ---- settings ----

    public static void openStore(String name) {
        if (name.length() == 0) {
            return;
        }
        try {
            // Creates the store if absent and closes it; failures are ignored.
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void initDefaults() {
        // The home page starts as internal page 65.
        homeUrl = pageUrl(65);
        maxTextSize = 0;
    }

    public static void loadSettings() {
        try {
            // Record 1 holds the home address, a bit set (1 landscape, 2 full screen, 4 clock, 8
            // 24-hour, 16 home loaded, 32 setup complete, 256 editor used, 512 hint seen) and
            // three ints, in the order saveSettings writes. On any failure the values read so far
            // stay and the rest keep their current values.
            RecordStore store = RecordStore.openRecordStore(SETTINGS, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            homeUrl = in.readUTF();
            int bits = in.readInt();
            landscape = (bits & 1) != 0;
            fullScreen = (bits & 2) != 0;
            showClock = (bits & 4) != 0;
            use24Hour = (bits & 8) != 0;
            homeLoaded = (bits & 16) != 0;
            setupComplete = (bits & 32) != 0;
            editorUsed = (bits & 256) != 0;
            BrowserCanvas.hintSeen = (bits & 512) != 0;
            selectedEngine = in.readInt();
            scaleBenchmark = in.readInt();
            blitBenchmark = in.readInt();
        } catch (Exception e) {
        }
    }

    public static void applySettings() {
        // A device marked as lacking animations has them off whatever else was set.
        if (noAnimations) {
            animationsEnabled = false;
        }
    }

    public static void saveSettings(boolean exiting) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(homeUrl);
            out.writeInt((landscape ? 1 : 0) | (fullScreen ? 2 : 0) | (showClock ? 4 : 0) | (use24Hour ? 8 : 0)
                    | (homeLoaded ? 16 : 0) | (setupComplete ? 32 : 0)
                    | (editorUsed ? 256 : 0) | (BrowserCanvas.hintSeen ? 512 : 0));
            out.writeInt(selectedEngine);
            out.writeInt(scaleBenchmark);
            out.writeInt(blitBenchmark);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
            // A new store gets its first record, which has id 1, so later saves overwrite record
            // 1; failures are ignored.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The clock shows 12 hours only where the locale is the United States'. */
    public static void initLocale() {
        if (!setupComplete) {
            String locale = getProperty("microedition.locale");
            // Only before the first setup completes: "en_US" gives 12 hours, "de-DE" or no locale
            // 24.
            use24Hour = locale == null || !locale.replace('_', '-').equalsIgnoreCase("en-US");
        }
    }

    /** Ends the start: once the start page is up, the first start is complete. */
    public static void processStartup(BrowserCanvas canvas, int step) {
        BrowserWindow window = BrowserCanvas.findWindowByFlag(1);
        // Once the root window shows a page, setup counts as complete and is saved; until then
        // each call waits 20 ms.
        if (window.basePage != null) {
            setupComplete = true;
            saveSettings(false);
            BrowserCanvas.starting = false;
            return;
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }

    // ---- lists ----

    public static Object[] createEntry() {
        // Nine slots: kind 65, flags 0, a new 8-byte id; address, title and the cached page start
        // null.
        Object[] entry = new Object[9];
        entry[5] = new Integer(65);
        entry[6] = new Integer(0);
        entry[7] = newId();
        return entry;
    }

    public static Object[] entryAt(Vector list, int index) {
        return (Object[]) list.elementAt(index);
    }

    public static int intAt(Object[] entry, int slot) {
        // An empty slot counts as 0.
        return entry[slot] == null ? 0 : ((Integer) entry[slot]).intValue();
    }

    public static boolean hasFlag(Object[] entry, int mask) {
        return (intAt(entry, 6) & mask) != 0;
    }

    public static boolean sameId(byte[] a, byte[] b) {
        // Null ids or ids of different lengths never match.
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] newId() {
        byte[] id = new byte[8];
        for (int i = 0; i < id.length; i++) {
            // Each byte takes the low 8 bits of a random int.
            id[i] = (byte) random.nextInt();
        }
        return id;
    }

    /**
     * A list from its record store, or (fromStore false) the defaults of internal page
     * {@code page}: lines "b url|title|flags|id in hex".
     */
    public static Vector loadList(boolean fromStore, String name, int page) {
        Vector list = new Vector();
        if (fromStore) {
            // From a store: record 1 holds a count, then per entry address, title, kind, flags and
            // 8 id bytes. Any failure gives null, and only a list read this way is registered for
            // saveList.
            if (name == null || name.length() == 0) {
                return null;
            }
            try {
                RecordStore store = RecordStore.openRecordStore(name, false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
                for (int n = in.readInt(); n > 0; n--) {
                    Object[] entry = createEntry();
                    entry[0] = in.readUTF();
                    entry[1] = in.readUTF();
                    entry[5] = new Integer(in.readInt());
                    entry[6] = new Integer(in.readInt());
                    in.readFully((byte[]) entry[7]);
                    list.addElement(entry);
                }
            } catch (Exception e) {
                return null;
            }
            stores.addElement(new Object[]{list, name});
            return list;
        }
        String[] lines = section(page);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].startsWith("b ")) {
                String[] parts = split(lines[i].substring(2), '|');
                Object[] entry = createEntry();
                entry[0] = parts[0];
                entry[1] = parts[1];
                // Defaults keep kind 65; each two hex digits give one id byte, so "ff" gives -1.
                entry[6] = new Integer(Integer.parseInt(parts[2]));
                for (int j = 0; j < 8; j++) {
                    ((byte[]) entry[7])[j] = (byte) Integer.parseInt(parts[3].substring(j * 2, j * 2 + 2), 16);
                }
                list.addElement(entry);
            }
        }
        return list;
    }

    /** Writes a list back to the record store it was read from; a list without a store is kept in memory only. */
    public static void saveList(Vector list, boolean all) {
        String name = null;
        // The store is found by the list's identity, not its contents; a later registration of the
        // same list wins.
        for (int i = 0; i < stores.size(); i++) {
            Object[] store = (Object[]) stores.elementAt(i);
            if (store[0] == list) {
                name = (String) store[1];
            }
        }
        if (name == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object[] entry = (Object[]) list.elementAt(i);
                out.writeUTF(entry[0] == null ? "" : (String) entry[0]);
                out.writeUTF(entry[1] == null ? "" : (String) entry[1]);
                out.writeInt(intAt(entry, 5));
                out.writeInt(intAt(entry, 6));
                // Written in the format loadList reads, empty text for a null address or title;
                // record 1 exists because loadList read it.
                out.write((byte[]) entry[7]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int from = 0;
        int to;
        // Empty parts are kept: "a||b" gives {"a", "", "b"}, and "" gives {""}.
        while ((to = text.indexOf(separator, from)) >= 0) {
            parts.addElement(text.substring(from, to));
            from = to + 1;
        }
        parts.addElement(text.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** The address of speed dial {@code key} ('1' to '9'), null when it is empty. */
    public static String speedDialUrl(int prefix, int key, boolean create) {
        // Key '1' is slot 0; a key past the list or an emptied dial (no address) gives null.
        int index = key - '1';
        if (index < 0 || index >= speedDials.size()) {
            return null;
        }
        return (String) ((Object[]) speedDials.elementAt(index))[0];
    }

    // ---- addresses ----

    public static boolean hasPrefix(String text, String prefix) {
        return text != null && text.startsWith(prefix);
    }

    public static String baseUrl(String url) {
        String[] prefixes = {"menu:", "dialog:", "overlay:"};
        for (int i = 0; i < prefixes.length; i++) {
            if (hasPrefix(url, prefixes[i])) {
                // Only the first matching prefix is removed: "menu:about:92" gives "about:92".
                return url.substring(prefixes[i].length());
            }
        }
        return url;
    }

    /** Adds a missing scheme and path and lower-cases scheme and host, so that equal addresses compare equal. */
    public static String normalizeUrl(String url) {
        url = url.trim();
        // Internal addresses are only trimmed.
        if (pageIndex(url) != -1) {
            return url;
        }
        if (url.indexOf("://") < 0) {
            url = new StringBuffer().append("http://").append(url).toString();
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart < 0) {
            return new StringBuffer().append(url.toLowerCase()).append('/').toString();
        }
        return new StringBuffer().append(url.substring(0, pathStart).toLowerCase()).append(url.substring(pathStart)).toString();
    }

    /** Resolves a link against the page's address. */
    public static String resolveUrl(String base, String link) {
        // A link with "://", or with a ':' before a '/', is kept as it is.
        if (link.indexOf("://") > 0 || link.indexOf(':') > 0 && link.indexOf(':') < link.indexOf('/') + 1) {
            return link;
        }
        int hostStart = base.indexOf("://") + 3;
        int pathStart = base.indexOf('/', hostStart);
        String root = pathStart < 0 ? base : base.substring(0, pathStart);
        if (link.startsWith("/")) {
            return new StringBuffer().append(root).append(link).toString();
        }
        String dir = pathStart < 0 ? new StringBuffer().append(base).append('/').toString()
                : base.substring(0, base.lastIndexOf('/') + 1);
        if (link.startsWith("?")) {
            int query = base.indexOf('?');
            return new StringBuffer().append(query < 0 ? base : base.substring(0, query)).append(link).toString();
        }
        return new StringBuffer().append(dir).append(link).toString();
    }

    /** Puts the query into the address: in place of the marker where it has one, else at its end. */
    public static String buildUrl(String url, String marker, String query) {
        int at = marker.length() > 0 ? url.indexOf(marker) : -1;
        if (at < 0) {
            return new StringBuffer().append(url).append(query).toString();
        }
        return new StringBuffer().append(url.substring(0, at)).append(query).append(url.substring(at + marker.length()))
                .toString();
    }

    /** Percent-encodes text as UTF-8 for a query; spaces become '+' when asked. */
    public static String encodeUrl(String text, boolean plusForSpace) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is unavailable.
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and "-_.~" pass; every other byte becomes %XX in upper case, so "a
            // b/é" with plusForSpace gives "a+b%2F%C3%A9".
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                out.append((char) b);
            } else if (b == ' ' && plusForSpace) {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    // ---- text ----

    /** Plain (0) or bold (1) text, medium sized on wide screens. */
    public static int fontIndex(int font) {
        // Bit 0 picks bold, and screens at least 240 wide use slots 2 and 3, so menuFonts needs
        // four fonts: bold on a 240-wide screen is slot 3.
        return (font & 1) + (BrowserCanvas.screenW >= 240 ? 2 : 0);
    }

    public static int fontHeight(int font) {
        return menuFonts[fontIndex(font)].getHeight();
    }

    /**
     * Two pixels of spacing between lines.
     */
    public static int lineHeight(int font) {
        return fontHeight(font) + 2;
    }

    public static int stringWidth(int font, String text) {
        return menuFonts[fontIndex(font)].stringWidth(text);
    }

    public static void drawText(Graphics g, int font, String text, int tx, int ty, int anchor) {
        g.setFont(menuFonts[fontIndex(font)]);
        g.drawString(text, tx, ty, anchor);
    }

    public static String truncate(int font, String text, int width, String suffix) {
        // Characters come off the end until text plus suffix fits; when even the suffix alone does
        // not fit, the suffix alone is returned. A null suffix counts as "".
        if (stringWidth(font, text) <= width) {
            return text;
        }
        String end = suffix == null ? "" : suffix;
        int n = text.length();
        while (n > 0 && stringWidth(font, new StringBuffer().append(text.substring(0, n)).append(end).toString()) > width) {
            n--;
        }
        return new StringBuffer().append(text.substring(0, n)).append(end).toString();
    }

    /**
     * Widens the font's measured glyph extents by the text's ink: top as minus the first inked
     * row, bottom as the row below the last; an empty text counts as the whole line.
     */
    public static void measureFont(int font, String text) {
        // Indexes menuFonts directly, not through fontIndex.
        Font f = menuFonts[font];
        int fh = f.getHeight();
        int top = 0;
        int bottom = fh;
        if (text.length() > 0) {
            int fw = f.stringWidth(text) + 1;
            Image image = Image.createImage(fw, fh);
            Graphics g = image.getGraphics();
            // A new mutable image starts white, so a pixel counts as ink when its blue byte is
            // below 0x80. With ink on rows 3 to 12 of a 16-high font, top is -3 and bottom 13; a
            // text with no ink gives -16 and 0.
            g.setColor(0);
            g.setFont(f);
            g.drawString(text, 0, 0, 20);
            int[] row = new int[fw];
            top = -fh;
            bottom = 0;
            for (int r = 0; r < fh; r++) {
                image.getRGB(row, 0, fw, 0, r, fw, 1);
                for (int c = 0; c < fw; c++) {
                    if ((row[c] & 0xFF) < 0x80) {
                        top = Math.max(top, -r);
                        bottom = r + 1;
                        break;
                    }
                }
            }
        }
        glyphTop[font] = (byte) Math.max(glyphTop[font], top);
        glyphBottom[font] = (byte) Math.max(glyphBottom[font], bottom);
    }

    // ---- drawing ----

    public static void fillRect(Graphics g, int fx, int fy, int fw, int fh, int color) {
        g.setColor(color);
        g.fillRect(fx, fy, fw, fh);
    }

    /** Top to bottom from one colour to the other. */
    public static void fillGradient(Graphics g, int fx, int fy, int fw, int fh, int from, int to) {
        for (int i = 0; i < fh; i++) {
            // The last row gets exactly the second colour: with height 3 from 0x000000 to 0x0000FF
            // the rows are 0x00, 0x7F and 0xFF blue. A single row takes the first colour.
            g.setColor(blend(from, to, i, Math.max(1, fh - 1)));
            g.drawLine(fx, fy + i, fx + fw - 1, fy + i);
        }
    }

    private static int blend(int from, int to, int part, int whole) {
        int color = 0;
        // Blue, green and red are mixed separately with truncating division; alpha is not carried
        // into the result.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= (a + (b - a) * part / whole) << shift;
        }
        return color;
    }

    public static void drawHighlight(Graphics g, int hx, int hy, int hw, int hh) {
        // A gradient from colour 3 to 4 with a colour 5 border.
        fillGradient(g, hx, hy, hw, hh, colors[3], colors[4]);
        g.setColor(colors[5]);
        g.drawRect(hx, hy, hw - 1, hh - 1);
    }

    public static void setClip(Graphics g, int cx, int cy, int cw, int ch) {
        // Saves the current clip for resetClip before replacing it.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        g.setClip(cx, cy, cw, ch);
    }

    public static void resetClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- images ----

    /** Numbered image {@code /n.png}; null where it is absent. */
    public static Image loadImage(int index) {
        return loadResourceImage(new StringBuffer().append('/').append(index).append(".png").toString());
    }

    public static Image loadResourceImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    /** Numbered data {@code /n.bin}; null where it is absent. */
    public static byte[] loadData(int index) {
        return readBytes(new StringBuffer().append('/').append(index).append(".bin").toString());
    }

    public static void flushImages(Object keep) {
        images.clear();
    }

    /** Decodes an image into out: {ARGB pixels, width, height}. */
    public static void decodeImage(byte[] data, int offset, int length, int maxSize, Object[] out) {
        Image image = Image.createImage(data, offset, length);
        // Larger images are cut to maxSize from the top-left corner, not scaled: 300×100 with
        // maxSize 128 gives 128×100.
        int iw = Math.min(image.getWidth(), maxSize);
        int ih = Math.min(image.getHeight(), maxSize);
        int[] pixels = new int[iw * ih];
        image.getRGB(pixels, 0, iw, 0, 0, iw, ih);
        out[0] = pixels;
        out[1] = new Integer(iw);
        out[2] = new Integer(ih);
    }

    /** Scales pixels to {@code size} rows (mode 1) or columns (mode 0), keeping the aspect. */
    public static int[] scalePixels(int[] pixels, int pw, int ph, int size, int mode, boolean smooth) {
        // Nearest-pixel sampling: 100×50 to 40 columns (mode 0) gives 40×20, pixel (i, j) taken
        // from (i·100/40, j·50/20).
        int nw = mode == 0 ? size : Math.max(1, pw * size / ph);
        int nh = mode == 0 ? Math.max(1, ph * size / pw) : size;
        int[] out = new int[nw * nh];
        for (int j = 0; j < nh; j++) {
            for (int i = 0; i < nw; i++) {
                out[j * nw + i] = pixels[(j * ph / nh) * pw + i * pw / nw];
            }
        }
        return out;
    }

    public static Image scaleImage(Image image, int mode, int size, int step, boolean smooth) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int[] pixels = new int[iw * ih];
        image.getRGB(pixels, 0, iw, 0, 0, iw, ih);
        int[] scaled = scalePixels(pixels, iw, ih, size, mode, smooth);
        // In mode 1 the height is size, so the width is the pixel count over size.
        int nw = mode == 0 ? size : scaled.length / size;
        return Image.createRGBImage(scaled, nw, scaled.length / nw, true);
    }

    public static Image cropImage(Image image, int cx, int cy, int cw, int ch, int transform) {
        return Image.createImage(image, cx, cy, cw, ch, transform);
    }

    /** The decoded image half blended into the bar colours behind it, for a dimmed icon. */
    public static Image tintImage(Object[] decoded, int[] barColors, int offset) {
        int[] pixels = (int[]) decoded[0];
        int iw = ((Integer) decoded[1]).intValue();
        int ih = ((Integer) decoded[2]).intValue();
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Each row takes the bar colour offset rows above it, clamped to the array (row 0 with
            // offset 2 takes barColors[0]); colours are averaged half and half and the alpha is
            // kept.
            int back = barColors[clamp(i / iw - offset, 0, barColors.length - 1)];
            out[i] = pixels[i] & 0xFF000000 | blend(pixels[i], back, 1, 2);
        }
        return Image.createRGBImage(out, iw, ih, true);
    }

    // ---- device and misc ----

    public static String getProperty(String name) {
        try {
            // Null where the property is missing or reading it fails.
            return System.getProperty(name);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean classExists(String name) {
        // An empty name, or any failure to load the class, gives false.
        if (name.length() == 0) {
            return false;
        }
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean checkEncoded(char[] name) {
        // Takes the class name as characters.
        return classExists(new String(name));
    }

    /** Compares the version after the first '/' of the platform with {@code version}, number by number. */
    public static int compareVersion(String platform, String version) {
        // Compares number by number and returns the first difference: "name/1.2.3" against "1.3"
        // gives -1. Missing or non-numeric parts count as 0, and a platform with no '/' as version
        // 0.
        int slash = platform.indexOf('/');
        String mine = slash < 0 ? "" : platform.substring(slash + 1);
        String[] a = split(mine, '.');
        String[] b = split(version.startsWith("/") ? version.substring(1) : version, '.');
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = number(a, i) - number(b, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int clamp(int value, int low, int high) {
        // When high is below low, low wins: clamp(5, 0, -3) is 0.
        return value < low ? low : value > high ? Math.max(low, high) : value;
    }

    public static Calendar now(boolean utc, boolean local) {
        // The default zone for local time, otherwise GMT.
        return Calendar.getInstance(local ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
    }

    public static void measureMemory() {
        // The heap's total size, not what is free.
        heapSize = Runtime.getRuntime().totalMemory();
    }

    /** The character a key gives while text is typed, -1 for a key that gives none. */
    public static int mapInputKey(int key, int previous, boolean shifted) {
        // Characters from 32 up to 0xFFFF pass through; negative key codes and control characters
        // give -1.
        return key >= 32 && key < 0x10000 ? key : -1;
    }

    public static void onUserActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /** Input timing and positions stir the generator of new ids. */
    public static void recordInput(int value) {
        // Mixes the value, the time and the generator's own output, so later ids depend on input
        // timing.
        random.setSeed(value ^ System.currentTimeMillis() ^ random.nextLong());
    }

    public static void setInputSource(int source) {
        inputSource = source;
    }

    public static void initLayout() {
        // A third of a line, at least 2: line height 18 gives 6. menuFonts and the screen width
        // must be set first.
        touchSlop = Math.max(2, lineHeight(0) / 3);
    }
}
