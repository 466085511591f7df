/*
 * FullCn is a full-screen canvas that reports a fixed 176 by 204 size and passes itself with each
 * key press, repeat and release to MultiME's global handlers; its double-underscore key methods do
 * nothing.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;
import multime.misc.PublicKeys;

public abstract class FullCn extends Canvas implements PublicKeys {
    static {
        MultiME.classLoaded("com.telrivia.fullscreen.FullCn");
    }
    
    public int getWidth() { return 176; }
    public int getHeight() { return 204; }
    
    protected FullCn() {
        super();
        
        // This is done in the base constructor, so full-screen mode is already on when any
        // subclass constructor body runs.
        setFullScreenMode(true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.telrivia.fullscreen.FullCn");
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {}

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {}

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {}

    public static void staticSuperCleaningRoutine() {}
}
