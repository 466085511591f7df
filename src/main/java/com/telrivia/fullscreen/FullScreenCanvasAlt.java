/*
 * FullScreenCanvasAlt is the full-screen base of FullCanvas: it reports a fixed 176 by 204 size
 * and passes itself with each key press, repeat and release to MultiME's global handlers. Its
 * double-underscore key methods are empty, so FullCanvas's calls to them through super have no
 * effect.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;
import multime.misc.PublicKeys;

public abstract class FullScreenCanvasAlt extends Canvas implements PublicKeys {
    static {
        // Registered as com.telrivia.fullscreen.b; staticClinitSuperClone repeats this exact
        // string, so change both together.
        MultiME.classLoaded("com.telrivia.fullscreen.b");
    }
    
    /**
     * These are constants that do not depend on the actual display size.
     */
    public int getWidth() { return 176; }
    public int getHeight() { return 204; }
    
    protected FullScreenCanvasAlt() {
        super();        
        setFullScreenMode(true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.telrivia.fullscreen.b");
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
