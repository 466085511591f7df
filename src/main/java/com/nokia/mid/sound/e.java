/*
 * Callback type that d.setSoundListener accepts and discards without storing.
 */
package com.nokia.mid.sound;

public interface e {
	void soundStateChanged(d sound, int state);
}
