/*
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served: only the members that the
 * project calls, drawn with MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Fills the triangle in the RGB part of an ARGB colour; MIDP draws no partial alpha.
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
