package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

/**
 * The one real MIDlet: lists the games named by the properties MultiME-Game-1, MultiME-Game-2, ...
 * ("title, entry class, resource folder") and runs the chosen one. Each game reads its resources
 * from /<folder>/ first and keeps its record stores apart under its folder's name.
 */
public class MultiME extends MIDlet implements CommandListener {

    public static PrintStream out = System.out;

    static MultiME instance;

    /** The running game and its resource folder. */
    static FakeMIDlet game;
    static String folder;

    /** The thread that runs the game's startApp (TalnoVio.Main's runs the whole game). */
    private static Thread starter;

    /** The classes that called classLoaded while the game ran, in that order. */
    private static Vector loaded = new Vector();

    /**
     * Resource folder to the classes of the last game run there, whose statics were dropped; the
     * games of one folder (a game and its wrapper) share their classes.
     */
    private static Hashtable cleaned = new Hashtable();

    private List list;
    private Vector entries = new Vector();
    private Vector folders = new Vector();
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    public MultiME() {
        instance = this;
    }

    protected void startApp() {
        if (list == null) {
            list = new List("MultiME", List.IMPLICIT);
            String game;
            for (int n = 1; (game = getAppProperty("MultiME-Game-" + n)) != null; n++) {
                int first = game.indexOf(',');
                int second = game.indexOf(',', first + 1);
                list.append(game.substring(0, first).trim(), null);
                entries.addElement(game.substring(first + 1, second).trim());
                folders.addElement(game.substring(second + 1).trim());
            }
            list.addCommand(exitCommand);
            list.setCommandListener(this);
        }
        FakeMIDlet running = game;
        if (running == null) {
            Display.getDisplay(this).setCurrent(list);
        } else if (!starter.isAlive()) {
            // Resumed: the game's startApp runs again, unless its first one never returned.
            runStartApp(running);
        }
    }

    protected void pauseApp() {
        FakeMIDlet running = game;
        if (running != null) {
            running.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        FakeMIDlet running = game;
        if (running != null) {
            running.destroyApp(unconditional);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND && game == null) {
            int index = list.getSelectedIndex();
            startGame((String) entries.elementAt(index), (String) folders.elementAt(index));
        }
    }

    /**
     * Creates the game's entry class and runs its startApp on a thread of its own. Before a game
     * runs again, the static set-up of the classes last run in its folder is run again.
     */
    static void startGame(String entryClass, String gameFolder) {
        folder = gameFolder;
        loaded = new Vector();
        Vector classes = (Vector) cleaned.remove(gameFolder);
        for (int n = 0; classes != null && n < classes.size(); n++) {
            invoke((Class) classes.elementAt(n), "staticClinitSuperClone");
        }
        final FakeMIDlet started;
        try {
            started = (FakeMIDlet) Class.forName(entryClass).newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            gameEnded();
            return;
        }
        if (started.destroyed) {
            return;
        }
        game = started;
        runStartApp(started);
    }

    private static void runStartApp(final FakeMIDlet midlet) {
        starter = new Thread() {
            public void run() {
                try {
                    midlet.startApp();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        starter.start();
    }

    static boolean running() {
        return folder != null;
    }

    /**
     * The game has ended: its classes drop their statics and the list is shown again.
     */
    static void gameEnded() {
        if (folder == null) {
            return;
        }
        Vector classes = loaded;
        for (int n = 0; n < classes.size(); n++) {
            invoke((Class) classes.elementAt(n), "staticSuperCleaningRoutine");
        }
        cleaned.put(folder, classes);
        game = null;
        folder = null;
        Display.getDisplay(instance).setCurrent(instance.list);
    }

    private static void invoke(Class c, String method) {
        try {
            // setAccessible: the routines of a class that is not public are reached too.
            Method m = c.getMethod(method, new Class[0]);
            m.setAccessible(true);
            m.invoke(null, new Object[0]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from every class's static block and from its staticClinitSuperClone; the caller is
     * taken from the stack.
     */
    public static void classLoaded(String originalName) {
        try {
            Class c = Class.forName(new Throwable().getStackTrace()[1].getClassName());
            if (!loaded.contains(c)) {
                loaded.addElement(c);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean previewCommandAction(CommandListener l, Command c, Displayable d) {
        return false;
    }

    /**
     * The soft keys (-21, -22) are handed on in their positive form, the only one that some
     * canvases test; every other code goes on as the device sends it.
     */
    private static int publicKeyCode(int keyCode) {
        return keyCode == -21 || keyCode == -22 ? -keyCode : keyCode;
    }

    public static void globalKeyPressed(Canvas c, int keyCode) {
        ((PublicKeys) c).__keyPressed(publicKeyCode(keyCode));
    }

    public static void globalKeyReleased(Canvas c, int keyCode) {
        ((PublicKeys) c).__keyReleased(publicKeyCode(keyCode));
    }

    public static void globalKeyRepeated(Canvas c, int keyCode) {
        ((PublicKeys) c).__keyRepeated(publicKeyCode(keyCode));
    }

    /**
     * A relative path is inside the game's folder; an absolute one is looked for there first.
     */
    public static InputStream getResourceAsStream(Class c, String path, String owner) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        InputStream in = MultiME.class.getResourceAsStream("/" + folder + path);
        return in != null ? in : MultiME.class.getResourceAsStream(path);
    }

    public static Image createImage(String path, String owner) throws IOException {
        InputStream in = getResourceAsStream(MultiME.class, path, owner);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(folder + "." + name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(folder + "." + name);
    }

    /**
     * The game's own stores, under the names it gave them; null when it has none.
     */
    public static String[] listRecordStores(String owner) {
        String[] all = RecordStore.listRecordStores();
        Vector names = new Vector();
        for (int n = 0; all != null && n < all.length; n++) {
            if (all[n].startsWith(folder + ".")) {
                names.addElement(all[n].substring(folder.length() + 1));
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
