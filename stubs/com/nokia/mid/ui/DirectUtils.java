/*
 * Stand-in for the Nokia UI API's DirectUtils, which is not served: only the members that the
 * project calls, done with MIDP calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /**
     * A mutable-sized image filled with one ARGB colour.
     */
    public static Image createImage(int width, int height, int argbColor) {
        int[] pixels = new int[width * height];
        for (int n = 0; n < pixels.length; n++) {
            pixels[n] = argbColor;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
