package multime;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator headless in the test JVM (each test class runs in a JVM of its own) with
 * the launcher and the Motorola device, and presses keys as the device does.
 */
public class Emulator {

    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20,
            SOFT1 = -21, SOFT2 = -22;

    public static void boot() throws InterruptedException {
        if (MultiME.instance == null) {
            Headless.main(new String[] {"--logCallLocation", "false",
                "--device", "org/microemu/device/default/motorola.xml",
                "--appclassloader", "system",
                "multime.MultiME", "--propertiesjad", "src/main/jad/MANIFEST.MF"});
        }
        waitFor(List.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MultiME.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to thirty seconds until the display shows a T, and returns it. */
    public static Object waitFor(Class type) throws InterruptedException {
        for (int n = 0; n < 600; n++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown, but " + current()
                + "; the game is at " + where());
    }

    /**
     * Waits up to twenty seconds until a thread's innermost frame of the method's class is the
     * method ("package.Class.method") on three looks in a row, for games that poll their keys
     * inside one canvas.
     */
    public static void waitIn(String method) throws InterruptedException {
        String type = method.substring(0, method.lastIndexOf('.'));
        String where = "";
        for (int n = 0, seen = 0; n < 400; n++) {
            boolean found = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals(type)) {
                        where = frame.toString();
                        found |= method.equals(type + "." + frame.getMethodName());
                        break;
                    }
                }
            }
            seen = found ? seen + 1 : 0;
            if (seen == 3) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing runs " + method + "; the game is at " + where);
    }

    /** Ends a game that a failed test left running, as its notifyDestroyed would. */
    public static void endGame() {
        if (MultiME.running()) {
            MultiME.gameEnded();
        }
    }

    /**
     * A field's value, private ones too: of the object, or, where the owner is a class, the
     * class's static field.
     */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Sets an app property of the launcher's JAD (null removes it). */
    public static void setAppProperty(String key, String value) throws Exception {
        java.util.jar.Attributes attributes = ((java.util.jar.Manifest) field(
                MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        if (value == null) {
            attributes.remove(new java.util.jar.Attributes.Name(key));
        } else {
            attributes.putValue(key, value);
        }
    }

    /** The launcher's thread that runs the game (MultiME$1), or null. */
    public static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.toString(thread.getValue()).contains("multime.MultiME$")) {
                return thread.getKey();
            }
        }
        return null;
    }

    /** The game thread's innermost frames, for failure messages. */
    public static String where() {
        Thread game = gameThread();
        if (game == null) {
            return "nothing";
        }
        String frames = java.util.Arrays.toString(game.getStackTrace());
        return frames.substring(0, Math.min(300, frames.length()));
    }

    /** Picks a game in the launcher's list with the device's keys. */
    public static void start(String entryClass) throws InterruptedException {
        List list = (List) waitFor(List.class);
        int target = 0;
        while (!list.getString(target).equals(entryClass)) {
            target++;
        }
        // The list keeps the game chosen last, and does not wrap.
        while (list.getSelectedIndex() != target) {
            press(list.getSelectedIndex() < target ? DOWN : UP);
        }
        press(SELECT);
    }

    /** The phone's button that sends the code; a soft key runs its command where one is shown. */
    static J2SEButton button(int keyCode) {
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getKeyCode() == keyCode) {
                return (J2SEButton) button;
            }
        }
        throw new AssertionError("no button sends " + keyCode);
    }

    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 150);
    }

    public static void hold(int keyCode, int ms) throws InterruptedException {
        Displayable d = current();
        if (d instanceof GameCanvas && ((GameCanvas) d).getGameAction(keyCode) != 0) {
            // MicroEmulator records a press in the latched key state before the held one, so a
            // game that polls in between sees the key let go at once and then pressed again:
            // the held state goes first here (a key of no game action has no state).
            GameCanvas canvas = (GameCanvas) d;
            MIDletBridge.getGameCanvasKeyAccess(canvas).setActualKeyState(canvas,
                    1 << canvas.getGameAction(keyCode));
        }
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(keyCode);
        input.buttonPressed(button, '\0');
        Thread.sleep(ms);
        input.buttonReleased(button, '\0');
        Thread.sleep(150);
    }
}
