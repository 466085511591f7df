package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * RacingMidlet.createView's last choice, for phones without the vendor APIs: the full-screen
 * canvas whose soft keys open the list of its commands, drawing triangles with MIDP and leaving
 * the backlight alone.
 */
public class FallbackView extends CommandCanvas {

    static {
        MultiME.classLoaded("FallbackView");
    }

    public void drawTile(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void setOffset(int light, int level) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FallbackView");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
