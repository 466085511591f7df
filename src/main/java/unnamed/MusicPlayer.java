/*
 * Loads four MIDI songs into memory when constructed and plays one at a time through a single
 * Player kept in slot 0. Each startSong call stops and closes that player and builds a new one
 * from the cached bytes. It works only while MenuScreen.settings[0] is non-zero. The static hooks
 * set or clear the two enabled flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class MusicPlayer {
	/**
	 * Only index 0 is ever used. The other slots stay null.
	 */
	private Player[] players;
	private PlayerListener listener;
	private boolean stopped = false;
	private final String[] songNames = { "title", "menu", "gamewin",
			"gamelose" };

	private static boolean musicEnabled = true;
	public static boolean enabled = true;
	private byte[][] songData;
	private int[] songSizes;

	public MusicPlayer() {
		this.songData = new byte[this.songNames.length][];
		// Exact byte lengths, in songNames order. The read loop stops at these sizes, so a shorter
		// resource leaves zero bytes at the end of its buffer.
		this.songSizes = new int[] { 16788, 14828, 2877, 3552 };
		this.listener = new SongListener(this);
		this.players = new Player[this.songNames.length];
		for (int i = 0; i < this.songNames.length; ++i) {
			try {
				// If opening the resource throws, songData[i] stays null and later plays of that
				// index fail inside startSong's catch.
				final InputStream resourceAsStream= MultiME.getResourceAsStream(this
						.getClass(), new StringBuffer().append('/').append(
								this.songNames[i]).append(".mid").toString(),
						"bf");

				this.songData[i] = new byte[this.songSizes[i]];
				int off = 0;
				int r;
				// read may return fewer bytes than asked for, so the loop keeps going until the
				// size is reached or read returns zero or -1.
				while (off < this.songSizes[i]
						&& (r = resourceAsStream.read(this.songData[i], off,
								this.songSizes[i] - off)) > 0) {
					off += r;
				}
				resourceAsStream.close();
			} catch (Exception ex) {
			}
		}
	}

	public void play(final int synced, final int title) {
		this.startSong(synced, title);
	}

	public void play(final int n, final int n2, final boolean b) {
		this.startSong(n, n2);
	}

	/**
	 * n picks the song and n2 is ignored. An index of 4 or more does nothing and does not stop the
	 * current song.
	 */
	public void startSong(final int n, final int n2) {

		if (MenuScreen.settings[0] != 0) {
			try {
				if (n < this.songData.length) {
					this.stopSong();
					if (this.players[0] != null) {
						// The old player is closed before it is replaced, so only one Player holds
						// audio resources at a time.
						this.players[0].close();
					}
					(this.players[0] = Manager.createPlayer(
							new ByteArrayInputStream(this.songData[n]),
							"audio/midi")).prefetch();
					this.players[0].addPlayerListener(this.listener);
					((VolumeControl) ((Controllable) this.players[0])
							.getControl("VolumeControl")).setLevel(60);
					this.players[0].start();
				}
			} catch (Exception ex) {
			}
		}
	}

	public void stopSong() {
		if (this.players[0] != null) {
			try {
				this.players[0].stop();
			} catch (Exception ex) {
			}
		}
	}

	public void release() {

	}

	/**
	 * Repeats the static initializer so the flags can be set again after
	 * staticSuperCleaningRoutine has cleared them.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bf");
		MusicPlayer.musicEnabled = true;
		MusicPlayer.enabled = true;
	}

	public static void staticSuperCleaningRoutine() {
		MusicPlayer.musicEnabled = false;
		MusicPlayer.enabled = false;
	}

	static {
		MultiME.classLoaded("bf");
		MusicPlayer.musicEnabled = true;
		MusicPlayer.enabled = true;
	}
}
