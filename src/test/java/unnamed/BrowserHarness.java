package unnamed;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import org.microemu.app.Headless;

/** Starts the browser MIDlet in-process with no window, against pages served on loopback. */
final class BrowserHarness {
    static final Map<String, String> pages = new HashMap<>();
    static HttpServer server;
    static String base;
    static BrowserCanvas canvas;

    static void start() throws Exception {
        // Port 0 takes any free port, and base is built from the port given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = pages.get(path);
            if (body == null) {
                int q = path.indexOf('?');
                // A path with a query falls back to the page stored under "path?", with QUERY
                // replaced by the query, so "/reply?q=1" shows "q=1". Any other unknown path gets
                // 404 and "missing".
                body = pages.get(q < 0 ? path : path.substring(0, q) + "?");
                if (body != null) {
                    body = body.replace("QUERY", path.substring(q + 1));
                }
            }
            byte[] data = (body == null ? "missing" : body).getBytes("UTF-8");
            // Pages ending in .txt go out as plain text and the rest as HTML.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html");
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // a page under /slow sends half, then waits before the rest
                int half = path.startsWith("/slow") ? data.length / 2 : data.length;
                out.write(data, 0, half);
                out.flush();
                if (half < data.length) {
                    // The pause lets tests see a page that is only part loaded.
                    sleep(1500);
                }
                out.write(data, half, data.length - half);
            }
        });
        // A pool of threads keeps a held /slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // With the system class loader, the MIDlet's classes are the ones the tests read, so
        // static fields are shared.
        Headless.main(new String[]{"--usesystemclassloader", "unnamed.Browser"});
        // Start-up is done once the main window has a page.
        waitFor(() -> Browser.instance != null && !BrowserCanvas.starting && main().basePage != null);
        canvas = Browser.instance;
        // ready once the soft-key bar, not the splash, is painted
        waitFor(() -> {
            paint();
            return BrowserCanvas.leftCmd != 23;
        });
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static BrowserWindow main() {
        return BrowserCanvas.findWindowByFlag(1);
    }

    /** Presses a key on the screen as it is shown. */
    static void key(int code) {
        // on the device, paints and key events come one after the other
        synchronized (canvas) {
            paint();
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds, checking every 20 ms. An exception from the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Paints the canvas into an image, as the screen would show it. */
    static Image paint() {
        // Each call paints into a fresh off-screen image. Tests paint before reading the soft-key
        // commands.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }
}
