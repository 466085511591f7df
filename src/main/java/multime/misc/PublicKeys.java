package multime.misc;

/**
 * The key hooks of the games' canvases; MultiME.globalKeyPressed and its siblings are the only
 * callers.
 */
public interface PublicKeys {

    public void __keyPressed(int keyCode);

    public void __keyReleased(int keyCode);

    public void __keyRepeated(int keyCode);
}
