/*
 * FullCanvas is a full-screen canvas whose keyPressed, keyRepeated and keyReleased hand the canvas
 * and the raw key code to MultiME's global handlers; its double-underscore key methods call
 * FullScreenCanvasAlt's versions, which are empty.
 */
package com.nokia.mid.ui;

import com.telrivia.fullscreen.FullScreenCanvasAlt;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Nokia full-screen canvas built on FullScreenCanvasAlt.
 *
 */
public abstract class FullCanvas extends FullScreenCanvasAlt implements PublicKeys {    
	static {
		MultiME.classLoaded("com.nokia.mid.ui.FullCanvas");
	}

    /**
     * The FullScreenCanvasAlt constructor switches on full-screen mode, and that class fixes the
     * reported size at 176 by 204.
     */
    protected FullCanvas() {
    	super();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.nokia.mid.ui.FullCanvas");
    }
	
    public void keyPressed(int keyCode) {
    	MultiME.globalKeyPressed(this, keyCode); 
    }  

    public void __keyPressed(int k) {
    	super.__keyPressed(k);
    }
    
    public void keyRepeated(int keyCode) {
    	MultiME.globalKeyRepeated(this, keyCode);
    }    

    public void __keyRepeated(int k) {
    	super.__keyRepeated(k);
    }
    
    public void keyReleased(int keyCode) { 
		MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
    	super.__keyReleased(k);
    }

	public static void staticSuperCleaningRoutine() {}
}
