/*
 * Runs a racing canvas as one shared game loop. The constructor loads the string table and reads
 * the MIDlet version, falling back to 1.0.0 when the property is missing. The first startApp
 * stores this MIDlet in instance, creates the canvas and runs it on a new thread, and later calls
 * show the same canvas again and resume it. destroyApp cancels repainting and clears both statics,
 * so a later start begins afresh.
 */
package unnamed;

import java.io.IOException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GMidlet extends FakeMIDlet {

    // The defualt instance
    static GMidlet instance;
    static CarRacingCanvas loop;
    public static String version;

    static {
        MultiME.classLoaded("GMidlet");
        instance = null;
        loop = null;
        version = "0.0.0";
    }

    public GMidlet() {
        try {
            StringTable.load("/lng");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        version = this.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = new String("1.0.0");
        }

    }

    public final void startApp() {
        // instance also serves as the started flag: null means no loop thread exists yet.
        if (instance == null) {
            instance = this;
            loop = new CarRacingCanvas();
            FakeDisplay.getDisplay(this).setCurrent(loop);
            new Thread(loop).start();
        } else {
            FakeDisplay.getDisplay(this).setCurrent(loop);
            loop.resume();
        }
    }

    public final void pauseApp() {
        if (!loop.paused) {
            loop.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        loop.cancelRepaint();
        instance = null;
        loop = null;
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("GMidlet");
        instance = null;
        loop = null;
        version = "0.0.0";
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        loop = null;
        version = null;
    }
}
