package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A game's Display. getCurrent answers with what the game set last, at once.
 */
public class FakeDisplay {

    private Displayable current;

    private FakeDisplay() {
    }

    public static FakeDisplay getDisplay(FakeMIDlet m) {
        if (m.display == null) {
            m.display = new FakeDisplay();
        }
        return m.display;
    }

    private static Display display() {
        return Display.getDisplay(MultiME.instance);
    }

    /**
     * Showing the current displayable again changes nothing: MicroEmulator would send it a late
     * hideNotify.
     */
    public void setCurrent(Displayable d) {
        boolean shown = d == current;
        current = d;
        if (d != null && !shown && MultiME.running()) {
            display().setCurrent(d);
        }
    }

    public void setCurrent(Alert alert, Displayable next) {
        current = next;
        if (MultiME.running()) {
            display().setCurrent(alert, next);
        }
    }

    public Displayable getCurrent() {
        return current;
    }

    public boolean isColor() {
        return display().isColor();
    }

    public int numColors() {
        return display().numColors();
    }

    public boolean vibrate(int duration) {
        return display().vibrate(duration);
    }
}
