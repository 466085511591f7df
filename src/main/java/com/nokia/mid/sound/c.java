package com.nokia.mid.sound;

/**
 * Listener type for b.setSoundListener, which ignores it, so it is never called.
 */
public interface c {
	void soundStateChanged(b sound, int state);
}
