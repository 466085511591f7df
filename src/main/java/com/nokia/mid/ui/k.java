/*
 * k adds only its own MultiME registration to MotoToNokiaKeyCanvasAlt, whose translated
 * KEYPRESSED, KEYREPEATED and KEYRELEASED hooks its subclasses override.
 */
package com.nokia.mid.ui;

import com.telrivia.fullscreen.MotoToNokiaKeyCanvasAlt;

import multime.MultiME;

public abstract class k extends MotoToNokiaKeyCanvasAlt {
	static {
		MultiME.classLoaded("com.nokia.mid.ui.k");
	}

	protected k() {
		super();
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.nokia.mid.ui.k");
    }

	public static void staticSuperCleaningRoutine() {}
}
