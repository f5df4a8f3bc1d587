// Stand-in for the multi-MIDlet runtime (outside code): the key entry points a bundled canvas exposes.
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
