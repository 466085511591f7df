package multime;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

    /** Waits up to ten seconds until the display shows a T, and returns it. */
    public static Object waitFor(Class type) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        throw new AssertionError("no " + type.getName() + " shown, but " + d + " " + d.getTitle()
                + (d instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) d).getString() : ""));
    }

    /** Picks a game in the launcher's list with the device's keys. */
    public static void start(String entryClass) throws InterruptedException {
        List list = (List) waitFor(List.class);
        while (!list.getString(list.getSelectedIndex()).equals(entryClass)) {
            press(DOWN);
        }
        press(SELECT);
    }

    public static void press(int keyCode) throws InterruptedException {
        Displayable d = current();
        if (d instanceof GameCanvas) {
            // MicroEmulator records a press in the latched key state before the held one, so a
            // game that polls in between sees the key let go at once and then pressed again:
            // the held state goes first here.
            GameCanvas canvas = (GameCanvas) d;
            MIDletBridge.getGameCanvasKeyAccess(canvas).setActualKeyState(canvas,
                    1 << canvas.getGameAction(keyCode));
        }
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }
}
