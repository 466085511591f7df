/*
 * Holds its MusicPlayer and receives the events of the players that MusicPlayer registers it on.
 * Nothing is done with any event.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import multime.MultiME;

public class SongListener implements PlayerListener {
	private final MusicPlayer owner;

	public SongListener(final MusicPlayer owner) {
		this.owner = owner;
	}

	// Player events are ignored
	public void playerUpdate(final Player player, final String event, final Object eventData) {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bi");
	}

	public static void staticSuperCleaningRoutine() {

	}

	static {
		MultiME.classLoaded("bi");
	}
}
