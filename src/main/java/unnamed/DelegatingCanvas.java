/*
 * Adapts a Siemens full-screen canvas to a RacingMidlet, passing painting, show and hide events,
 * and key presses and releases straight to it. It also supplies image and backlight helpers built
 * on the Siemens and MIDP APIs.
 */
package unnamed;

import com.siemens.mp.game.Light;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Every callback forwards to the RacingMidlet given by setScreen, so it must be set before the canvas
 * is shown.
 */
public class DelegatingCanvas extends com.telrivia.fullscreen.FullScreenCanvasAlt implements TileRenderer {
    private RacingMidlet listener;

    public int getState() {
        return 7;
    }

    public void drawTile(Graphics g, int x1, int y1, int x2, int y2,
                         int x3, int y3, int color) {
    }

    public Image createImage(int w, int h, int c) {
        // The result is mutable and filled with c through setColor, which takes a 24-bit RGB
        // value.
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        return img;
    }

    public Image loadImage(String path) {
        Image image = null;
        try {
            // Loads without Siemens-side scaling; an IOException yields null.
            image = com.siemens.mp.ui.Image.createImageWithoutScaling(path);
        } catch (IOException e) {
        }
        return image;
    }

    public void setOffset(int light, int level) {
        // Only the sign of level matters: a positive level turns the backlight on and zero or less
        // turns it off, and light is ignored.
        if (level > 0) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    public void setScreen(RacingMidlet screen) {
        this.listener = screen;
    }

    public void paint(Graphics g) {
        this.listener.paintFrame(g);
    }

    public void showNotify() {
        this.listener.resumeGame();
    }

    public void hideNotify() {
        this.listener.pauseGame();
    }

    public void keyPressed(int keyCode) {
        this.listener.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        this.listener.keyReleased(keyCode);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cj");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("cj");
    }
}
