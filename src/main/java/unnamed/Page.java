/*
 * Fetches a page over HTTP on its own thread and turns the reply into a flat list of items: text,
 * links and text fields. load starts run, which follows up to five redirects, reads the whole body
 * into a growing buffer, decodes it as UTF-8 and parses it either as plain lines or with a simple
 * tag scan. loadState and loaded let the UI show progress meanwhile, and stopLoading sets stopped
 * and closes the connection so the loader gives up without a second report. Each load not stopped
 * ends with window.loadEnded and its failure text or null; setInput and submit then work on the
 * parsed fields.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One loaded page: its address, title, soft keys and content, read from an HTTP reply
 * or from the internal pages.
 */
public final class Page implements Runnable {
    /**
     * Index 0 is shown for a complete page and 1 while loading; with no icons icon() returns null.
     */
    public static Image[] statusIcons;
    public static Image[] signalIcons;

    public String url;
    public String title;
    public BrowserWindow window;
    public int signalLevel;
    public int leftCommand = 0;
    public int rightCommand = 4;
    public int savedLeftCommand;
    public int savedRightCommand;
    public int formMode;
    /**
     * 1 once load starts the thread, 2 after the connection opens, 3 while the body is read, 4
     * while it is parsed, and 0 when the load has ended or been stopped.
     */
    public int loadState;
    public boolean complete;
    public long lastAccess;
    public boolean fitsWidth = true;
    public int contentWidth;

    /** Content items, each {kind, text, target, value, max length}: kind 't' text, 'a' link, 'i' text field. */
    public Vector items = new Vector();
    /** Laid out lines, each {text, item index}. */
    public Vector lines;
    public String formAction;
    /**
     * Index in items of the text field being edited, -1 for none; setInput needs a valid index.
     */
    public int field = -1;
    private String params;
    /**
     * Content length from the reply, -1 until known or when the server gives none.
     */
    private int length = -1;
    private int loaded;
    private HttpConnection connection;
    /**
     * Set by stopLoading; the loader checks it between reads and after an error and then returns
     * without reporting.
     */
    public boolean stopped;

    public Page(BrowserWindow window, String url, String params) {
        this.window = window;
        this.url = url;
        this.params = params;
        lastAccess = System.currentTimeMillis();
    }

    public final void addItem(char kind, String text, String target, String value, int max) {
        items.addElement(new Object[]{new Character(kind), text, target, value, new Integer(max)});
    }

    public static char kindOf(Object[] item) {
        return ((Character) item[0]).charValue();
    }

    public final Image icon() {
        if (statusIcons == null) {
            return null;
        }
        return statusIcons[complete ? 0 : 1];
    }

    /** A load in a window of its own can be ended by closing that window. */
    public final boolean canStop() {
        return !complete && window != null && !window.isFlagged(1);
    }

    public final int totalSize() {
        // length is -1 when unknown, so the bytes read so far are returned; e.g. length -1 with
        // 3000 read gives 3000.
        return Math.max(length, loaded);
    }

    public final int progress() {
        // States 0, 1 and 2 all give 0, so bytes only count while reading and parsing.
        return loadState < 3 ? 0 : loaded;
    }

    public final int bytesLoaded() {
        return loaded;
    }

    public final void stopLoading() {
        // Stopping a window's base page also stops a different page pending in that window.
        if (window != null && window.basePage == this && window.pendingPage != null && window.pendingPage != this) {
            window.pendingPage.stopLoading();
        }
        if (!complete) {
            stopped = true;
            // Close errors are ignored; the loader then returns on stopped without calling
            // loadEnded, so the window hears of the stop only here, with a null failure.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
            }
            complete = true;
            loadState = 0;
            if (window != null) {
                window.loadEnded(this, null);
            }
        }
    }

    /** Puts the edited text into the current text field; 0 when the field refuses it. */
    public final int setInput(String text) {
        Object[] item = (Object[]) items.elementAt(field);
        int max = ((Integer) item[4]).intValue();
        // A max of 0 means no limit; with max 5, "abcdef" is refused and the old value kept.
        if (max > 0 && text.length() > max) {
            return 0;
        }
        item[3] = text;
        invalidateLayout();
        return 1;
    }

    /** Sends the form with the fields' values by GET. */
    public final void submit(int mode) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            // Only text fields with a name are sent, as name=value pairs joined by '&', both
            // URL-encoded.
            if (kindOf(item) == 'i' && item[2] != null) {
                query.append(query.length() > 0 ? "&" : "").append(BrowserWindow.encodeUrl((String) item[2], true))
                        .append('=').append(BrowserWindow.encodeUrl((String) item[3], true));
            }
        }
        // A missing or empty action sends the form back to the page's own url; otherwise the
        // action is resolved against it.
        String action = formAction == null || formAction.length() == 0 ? url : BrowserWindow.resolveUrl(url, formAction);
        // Any query already in the action is dropped, so only the fields' pairs make up the query
        // sent.
        int cut = action.indexOf('?');
        window.buildForm(cut >= 0 ? action.substring(0, cut) : action, query.toString(), null);
    }

    /** Text from the address box that the page uses itself; a blank one is used up here. */
    public final boolean handleText(String text, boolean force) {
        return text.trim().length() == 0;
    }

    public final void trim(int level) {
        lines = null;
        // Level 1 or below drops only the layout; 2 or more also drops the content and marks the
        // page incomplete.
        if (level >= 2) {
            items = new Vector();
            complete = false;
        }
    }

    public final void invalidateLayout() {
        lines = null;
    }

    public final boolean hasShortcut() {
        return BrowserWindow.pageIndex(url) == -1;
    }

    public final String shortcutUrl() {
        return url;
    }

    /** Loads the page over HTTP in the background. */
    public final void load() {
        // State and complete are set before the thread starts, so callers see a running load at
        // once.
        loadState = 1;
        complete = false;
        new Thread(this).start();
    }

    public final void run() {
        String failure = null;
        try {
            String address = params == null || params.length() == 0 ? url
                    : new StringBuffer().append(url).append(url.indexOf('?') >= 0 ? '&' : '?').append(params).toString();
            for (int redirects = 0; ; redirects++) {
                connection = (HttpConnection) Connector.open(address);
                if (BrowserWindow.userAgent != null) {
                    connection.setRequestProperty("User-Agent", BrowserWindow.userAgent);
                }
                loadState = 2;
                BrowserCanvas.requestFrame();
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx with a Location is followed, resolved against the current address, while
                // fewer than five redirects have been taken; a sixth 3xx, or one without Location,
                // fails like any code but 200.
                if (code >= 300 && code < 400 && location != null && redirects < 5) {
                    connection.close();
                    address = BrowserWindow.resolveUrl(address, location);
                    continue;
                }
                if (code != HttpConnection.HTTP_OK) {
                    // The failure text is the code and its message, such as "404 Not Found".
                    throw new Exception(new StringBuffer().append(code).append(' ')
                            .append(connection.getResponseMessage()).toString());
                }
                // url becomes the final address, so links and form actions resolve against the
                // page actually loaded.
                url = address;
                break;
            }
            length = (int) connection.getLength();
            String type = connection.getType();
            loadState = 3;
            InputStream in = connection.openInputStream();
            // The buffer starts at the announced length, at least 4096, and doubles whenever it
            // fills; e.g. 5000 bytes with no length grow it from 4096 to 8192.
            byte[] data = new byte[Math.max(length, 4096)];
            int n;
            // A read of -1 at the end, or of 0, stops the loop, and stopped is checked before each
            // read.
            while (!stopped && (n = in.read(data, loaded, data.length - loaded)) > 0) {
                loaded += n;
                if (loaded == data.length) {
                    byte[] grown = new byte[data.length << 1];
                    System.arraycopy(data, 0, grown, 0, loaded);
                    data = grown;
                }
            }
            in.close();
            connection.close();
            // A stopped load leaves here without touching state, since stopLoading already
            // reported it.
            if (stopped) {
                return;
            }
            loadState = 4;
            String text = new String(data, 0, loaded, "UTF-8");
            // Only text/plain is split into lines; any other or missing type goes through the HTML
            // scan.
            if (type != null && type.toLowerCase().startsWith("text/plain")) {
                parsePlain(text);
            } else {
                parseHtml(text);
            }
        } catch (Throwable t) {
            // Errors after a stop are dropped without a report.
            if (stopped) {
                return;
            }
            // An exception without a message is reported by its toString.
            failure = t.getMessage() != null ? t.getMessage() : t.toString();
        }
        loadState = 0;
        complete = true;
        window.loadEnded(this, failure);
    }

    private void parsePlain(String text) {
        int start = 0;
        int end;
        // One text item per line, empty lines included and any '\r' kept; "a\nb" and "a\nb\n" both
        // give two items.
        while ((end = text.indexOf('\n', start)) >= 0) {
            addItem('t', text.substring(start, end), null, null, 0);
            start = end + 1;
        }
        if (start < text.length()) {
            addItem('t', text.substring(start), null, null, 0);
        }
    }

    private void parseHtml(String html) {
        StringBuffer text = new StringBuffer();
        String link = null;
        int i = 0;
        int n = html.length();
        // Text between tags gathers in text until a block tag, link boundary, form or input
        // flushes it as one item.
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                int end = html.indexOf('<', i);
                if (end < 0) {
                    end = n;
                }
                appendText(text, html.substring(i, end));
                i = end;
                continue;
            }
            int end = html.indexOf('>', i);
            // A '<' with no later '>' ends the scan; the text gathered so far is still flushed
            // below.
            if (end < 0) {
                break;
            }
            String tag = html.substring(i + 1, end);
            String name = tagName(tag);
            i = end + 1;
            if (name.equals("title")) {
                // The title runs to the next "</title" in any case, or to the end, and the scan
                // resumes after that tag's '>'.
                int close = html.toLowerCase().indexOf("</title", i);
                if (close < 0) {
                    close = n;
                }
                StringBuffer t = new StringBuffer();
                appendText(t, html.substring(i, close));
                title = t.toString().trim();
                i = html.indexOf('>', close) + 1;
                if (i <= 0) {
                    i = n;
                }
            } else if (name.equals("script") || name.equals("style")) {
                // Script and style bodies are skipped up to their closing tag, which the next pass
                // reads as an ignored tag.
                int close = html.toLowerCase().indexOf(new StringBuffer().append("</").append(name).toString(), i);
                i = close < 0 ? n : close;
            } else if (name.equals("a")) {
                flush(text, link);
                // A new link flushes the text before it; a missing href makes the following text
                // plain.
                link = attribute(tag, "href");
                if (link != null) {
                    link = BrowserWindow.resolveUrl(url, link);
                }
            } else if (name.equals("/a")) {
                flush(text, link);
                link = null;
            } else if (name.equals("form")) {
                flush(text, link);
                // Only the last form's action is kept for submit.
                formAction = attribute(tag, "action");
            } else if (name.equals("input")) {
                flush(text, link);
                String type = attribute(tag, "type");
                // Only inputs with no type, text or search become fields, holding the name as
                // target and the value or ""; a maxlength that is not a number throws and fails
                // the load.
                if (type == null || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("search")) {
                    String max = attribute(tag, "maxlength");
                    String value = attribute(tag, "value");
                    addItem('i', "", attribute(tag, "name"), value == null ? "" : value,
                            max == null ? 0 : Integer.parseInt(max.trim()));
                }
            } else if (name.equals("br") || name.equals("p") || name.equals("/p") || name.equals("div")
                    || name.equals("/div") || name.equals("li") || name.equals("tr") || name.startsWith("h")
                    || name.startsWith("/h")) {
                // The "h" and "/h" tests also match head, hr and html, which just flush like
                // headings.
                flush(text, link);
            }
        }
        flush(text, link);
        if (title == null) {
            title = url;
        }
    }

    private void flush(StringBuffer text, String link) {
        // The buffer is emptied even when the trimmed text is blank, and blank text adds no item.
        String s = text.toString().trim();
        text.setLength(0);
        if (s.length() > 0) {
            addItem(link != null ? 'a' : 't', s, link, null, 0);
        }
    }

    private static void appendText(StringBuffer out, String s) {
        // Whitespace runs collapse to one space, across calls too, because the scan starts from
        // whether out already ends in a space.
        boolean space = out.length() > 0 && out.charAt(out.length() - 1) == ' ';
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                int semi = s.indexOf(';', i);
                // An entity needs its ';' within seven characters of '&'; lt, gt, quot and nbsp
                // map to their characters, #n is read as a decimal code, and any other name
                // becomes '&'; e.g. "&#65;" gives 'A'.
                if (semi > i && semi - i < 8) {
                    String entity = s.substring(i + 1, semi);
                    i = semi;
                    c = entity.equals("lt") ? '<' : entity.equals("gt") ? '>' : entity.equals("quot") ? '"'
                            : entity.equals("nbsp") ? ' ' : entity.startsWith("#") ? (char) Integer.parseInt(entity.substring(1))
                            : '&';
                }
            }
            // Any character up to the space, a decoded nbsp included, counts as whitespace.
            if (c <= ' ') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
    }

    private static String tagName(String tag) {
        // A leading '/' is kept so closing tags read as "/a"; the name ends at whitespace or '/',
        // so "br/" gives "br" and "A HREF=x" gives "a".
        int end = tag.startsWith("/") ? 1 : 0;
        while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '/') {
            end++;
        }
        return tag.substring(0, end).toLowerCase();
    }

    private static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = 0;
        // The loop ends at a match at index 0 as well as at none, and a match must follow
        // whitespace, so "data-href" is passed over.
        while ((at = lower.indexOf(name, at)) > 0) {
            int eq = at + name.length();
            while (eq < tag.length() && tag.charAt(eq) == ' ') {
                eq++;
            }
            if (lower.charAt(at - 1) <= ' ' && eq < tag.length() && tag.charAt(eq) == '=') {
                int start = eq + 1;
                while (start < tag.length() && tag.charAt(start) == ' ') {
                    start++;
                }
                char quote = start < tag.length() ? tag.charAt(start) : ' ';
                int end;
                // A quoted value runs to its closing quote, or to the tag's end if unclosed; an
                // unquoted one to whitespace or '>'. E.g. "a HREF = 'x.html'" gives "x.html", with
                // case kept from the tag.
                if (quote == '"' || quote == '\'') {
                    end = tag.indexOf(quote, ++start);
                } else {
                    end = start;
                    while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>') {
                        end++;
                    }
                }
                return tag.substring(start, end < 0 ? tag.length() : end);
            }
            // A match without '=' is skipped and the search goes on after it.
            at = eq;
        }
        return null;
    }
}
