/*
 * Keeps one MIDP media player slot per entry in SoundTables.soundIds, creating and prefetching
 * each from a resource stream the loader opens, and lets only one clip play at a time. The field
 * playingIndex is shared: play sets it, while stop2, stopCurrent and the endOfMedia listener
 * callback clear it. A slot must be prepared before play can start it, and release empties the
 * slot so it can be prepared again. Playback also needs enabled set and suspendCount at zero.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Picked by the values in SoundTables.mimeIndices, which run 0 to 3 into this array.
	 */
	private static String[] mimeTypes;

	private boolean enabled = false;
	private PngImageLoader loader;
	/**
	 * -1 means no clip is playing; any other value is the slot play last started.
	 */
	private int playingIndex = -1;
	private int[] volumes;
	private int suspendCount = 0;
	private Player[] players;

	public SoundPlayer(PngImageLoader loader) {
		this.loader = loader;
		int length = SoundTables.soundIds.length;
		this.volumes = new int[length];
		this.players = new Player[length];
	}

	static {
		MultiME.classLoaded("ce");
		mimeTypes = new String[]{"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// Clearing the index here lets the next play call start; otherwise the slot would still
		// count as busy after the clip ends.
		if (event.equals("endOfMedia")) {
			this.playingIndex = -1;
		}
	}

	public final boolean prepare(int index, int priority, int volume) {
		// An out-of-range index or an already filled slot counts as success with no work done.
		if (index < 0 || index >= this.players.length ||
				this.players[index] != null) {
			return true;
		}
		try {
			short soundId = SoundTables.soundIds[index];
			short mimeIndex = SoundTables.mimeIndices[index];
			String mimeType = mimeTypes[mimeIndex];
			InputStream stream = this.loader.openResource(soundId);
			this.players[index] = Manager.createPlayer(stream, mimeType);
			this.players[index].addPlayerListener(this);
			this.players[index].prefetch();
			this.volumes[index] = volume;
			System.gc();
			return true;
		} catch (Exception exception) {
			if (this.players[index] != null) {
				this.players[index].removePlayerListener(this);
				this.players[index].close();
			}
			this.players[index] = null;
			return false;
		}
	}

	public final void release(int releaseCount) {
		if (releaseCount < 0 || releaseCount >= this.players.length ||
				this.players[releaseCount] == null) {
			return;
		}
		this.stop2(releaseCount);
		this.players[releaseCount].deallocate();
		this.players[releaseCount].removePlayerListener(this);
		this.players[releaseCount].close();
		this.players[releaseCount] = null;
		System.gc();
	}

	public final void releaseAll() {
		for (int index = 0; index < this.players.length; ++index) {
			this.stop2(index);
			this.release(index);
		}
	}

	public final void play(int index) {
		if (this.suspendCount > 0) {
			return;
		}
		if (!this.enabled || index < 0 ||
				index >= this.players.length || this.players[index] == null) {
			return;
		}
		// A second play while one clip runs is ignored rather than cutting it off.
		if (this.playingIndex != -1) {
			return;
		}
		try {
			this.playingIndex = index;

			// 400 is Player.STARTED
			if (this.players[index].getState() != 400) {
				VolumeControl volumeControl = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(50);
				}
				this.players[index].start();
			}
		} catch (Throwable exception) {
			// Resetting the index keeps a failed start from blocking every later play.
			this.playingIndex = -1;
		}
	}

	public final void stop2(int i) {
		if (i < 0 || i >= this.players.length || this.players[i] == null) {
			return;
		}
		// 400 is Player.STARTED; stop errors are ignored, and the index is still cleared below.
		if (this.players[i].getState() == 400) {
			try {
				this.players[i].stop();
			} catch (Exception exception) {}
		}

		if (i == this.playingIndex) {
			this.playingIndex = -1;
		}
	}

	public final void resume(int amount) {
		if (this.suspendCount > 0) {
			this.suspendCount -= amount;
		}
	}

	public final void stopCurrent() {
		// stop2 returns at once for -1, so this is harmless when nothing plays.
		this.stop2(this.playingIndex);
		this.playingIndex = -1;
	}

	public final boolean isReady(int i) {
		if (i >= 0 && i < this.players.length && this.players[i] != null) {
			return this.players[i].getState() == 400;
		} else {
			return false;
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled) {
			this.stopCurrent();
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ce");
		mimeTypes = new String[]{"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};
	}

	public static void staticSuperCleaningRoutine() {}
}
