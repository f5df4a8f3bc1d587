package unnamed;

/**
 * Holds the progress of a download, which the canvas reads; only built where the file API exists.
 */
public final class Renderer {
    /**
     * Starts at -1, with no progress yet.
     */
    public int downloadProgress = -1;
    public int downloadTotal = 0;

    public Renderer() throws ClassNotFoundException {
        // fails where the optional file API is missing
        Class.forName("javax.microedition.io.file.FileConnection");
    }
}
