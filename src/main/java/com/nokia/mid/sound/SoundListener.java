package com.nokia.mid.sound;

/**
 * Listener type for Sound.setSoundListener, which ignores it, so it is never called.
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int state);
}
