package multime;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base of every game's entry class. MultiME is the only real MIDlet; a game's MIDlet calls
 * reach it through here.
 */
public abstract class FakeMIDlet {

    FakeDisplay display;

    boolean destroyed;

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /**
     * The game's own property ("<folder>-<key>") first, then the launcher's.
     */
    public final String getAppProperty(String key) {
        String value = MultiME.instance.getAppProperty(MultiME.folder + "-" + key);
        return value != null ? value : MultiME.instance.getAppProperty(key);
    }

    public final void notifyDestroyed() {
        if (!destroyed) {
            destroyed = true;
            MultiME.gameEnded();
        }
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return MultiME.instance.platformRequest(url);
    }
}
