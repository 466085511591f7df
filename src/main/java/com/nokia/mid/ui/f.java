/*
 * f adds only its own MultiME registration to MotoToNokiaKeyCanvas, from which subclasses inherit
 * the translated KEYPRESSED, KEYREPEATED and KEYRELEASED hooks.
 */
package com.nokia.mid.ui;

import com.telrivia.fullscreen.MotoToNokiaKeyCanvas;

import multime.MultiME;

public abstract class f extends MotoToNokiaKeyCanvas {
	static {
		MultiME.classLoaded("com.nokia.mid.ui.f");
	}

	protected f() {
		super();
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.nokia.mid.ui.f");
    }

	public static void staticSuperCleaningRoutine() {}
}
