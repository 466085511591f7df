/*
 * Plays one bundled audio resource through an MMAPI Player created and prefetched once in the
 * constructor, plus its VolumeControl when it has one. playLooped sets the loop count and restarts
 * from the start, and toggle stops the sound and flips enabled. The listener callback clears both
 * enabled and available while the audio device is unavailable. Playback starts only when a player
 * exists and both flags are true.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class SoundPlayer3 implements PlayerListener {
  private Player player;
  private VolumeControl volumeControl;
  private String resource;
  private String mimeType;
  public boolean enabled;
  private boolean available;
  static {
    MultiME.classLoaded("u");
  }

  public SoundPlayer3(String resource, String mimeType) {
    this.resource = resource;
    this.mimeType = mimeType;
    // If the player can't be created it stays null, and methods either check it or swallow the
    // resulting exception.
    InputStream inputStream = MultiME.getResourceAsStream(getClass(), this.resource, "u");
    try {
      player = Manager.createPlayer(inputStream, this.mimeType);
      if (player != null) {
        player.realize();
        player.prefetch();
        player.setLoopCount(1);
      }
    } catch (Exception exception) {
    }
    if (player != null) {
      player.addPlayerListener(this);
    }
    try {
      // With a null player this throws, volumeControl stays null, and setVolume then returns 0.
      volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
    } catch (Exception exception1) {
    }

    enabled = true;
    available = true;
  }

  /**
   * Returns the level the control actually set, or 0 when no control exists.
   */
  public final int setVolume(int volume) {
    try {
      return volumeControl.setLevel(volume);
    } catch (Exception ex) {
      return 0;
    }
  }

  public final void stopPlayback() {
    // Only a started player is rewound and stopped. deallocate releases its resources, and
    // startPlayback gets them back with realize and prefetch.
    if (player != null && player.getState() == Player.STARTED) {
      try {
        player.setMediaTime(0L);
        player.stop();
        player.deallocate();
      } catch (Exception ex) {
        try {
          player.stop();
          player.deallocate();
        } catch (Exception ignored) {
        }
      }
    }
  }

  public final void playLooped(int times) {
    try {
      player.setLoopCount(times);
      // Stopping first makes the sound restart from time zero.
      stopPlayback();
      startPlayback();
    } catch (Exception ex) {
    }
  }

  public final void toggle() {
    stopPlayback();
    enabled = !enabled;
  }

  private void startPlayback() {
    if (player != null && enabled && available) {
      try {
        if (player.getState() != Player.REALIZED) player.realize();
        if (player.getState() != Player.PREFETCHED) player.prefetch();
        player.start();
      } catch (MediaException ex) {
      }
    }
  }

  public final void playerUpdate(Player player, String event, Object data) {
    // Events are compared by reference against the PlayerListener constants.
    if (event == PlayerListener.DEVICE_UNAVAILABLE) {
      enabled = false;
      available = false;
    } else {
      if (event != null) {
        if (event == PlayerListener.DEVICE_AVAILABLE) {
          enabled = true;
          available = true;
          return;
        }
      }
    }
  }

public static void staticClinitSuperClone() {MultiME.classLoaded("u");}public static void staticSuperCleaningRoutine(){}}
