/*
 * Sound takes tone bytes or a frequency and duration but stores and plays nothing: each instance
 * method is empty or returns a constant (state 0, gain 128).
 */
package com.nokia.mid.sound;

import multime.MultiME;

public class Sound {
	public static final int FORMAT_TONE = 1;

	static {
		MultiME.classLoaded("com.nokia.mid.sound.b");
	}

	public Sound(byte[] data, int type) {}
	public Sound(int frequency, long duration) {}
	public void init(int frequency, long duration) {}
	public void init(byte[] data, int type) {}
	public int getState() { return 0; }
	public void play(int loop) {}
	public void stop() {}
	public void resume() {}
	public void release() {}
	public void setGain(int value) {}
	public int getGain() { return 128; }
	public static int getConcurrentSoundCount(int id) { return 1; }
	
    /**
     * The single entry 1 equals FORMAT_TONE, and a new array is built on each call.
     */
    public static int[] getSupportedFormats() {
		return new int[] { 1 };
	}
	
	public void setSoundListener(SoundListener li) { }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.nokia.mid.sound.b");
    }

	public static void staticSuperCleaningRoutine() {}
}
