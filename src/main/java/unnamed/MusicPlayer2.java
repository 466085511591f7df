/*
 * Plays one MIDI track at a time through the Mobile Media API, with a global on/off switch. All
 * state is static, and init must run first, since createPlayer loads the resource relative to the
 * stored midlet's class and registers the stored instance as the listener. Each play method stops
 * what is current, creates a new player and starts it; the title, winner and loser tracks play
 * once, while the menu and drive tracks get a loop count of 20. The listener closes players when
 * they stop, or when their media ends while they are not started, and clears currentPlayer if it
 * was the player closed.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.FakeMIDlet;
import multime.MultiME;

public class MusicPlayer2 implements PlayerListener {
   static {
      MultiME.classLoaded("et");
   }

   /**
    * Checked at the start of every play method; turning it off stops what is playing, but turning
    * it on starts nothing.
    */
   private static boolean soundOn = true;
   private static Player currentPlayer = null;
   private static com.nokia.mid.sound.d currentSound = null;
   private static MusicPlayer2 instance;
   
   private static FakeMIDlet midlet;
   
   public static void init(FakeMIDlet m) {
      midlet = m;
      instance = new MusicPlayer2();
   }
   
	/**
	 * Needs init to have run, since midlet.getClass() and the listener both come from its stored
	 * values.
	 */
	public static Player createPlayer(String rsname) throws Exception {
		Player p = null;
		
		p = Manager.createPlayer(MultiME.getResourceAsStream(midlet.getClass(), rsname, "et"),"audio/midi");
		
	    p.addPlayerListener(instance);
	    return p;
	}
   
   /**
    * Stop failures are swallowed; the stopped player stays in currentPlayer until its STOPPED
    * event reaches the listener, which closes it and clears the field.
    */
   public static void setSoundEnabled(boolean s) {
      soundOn = s;
      if (!soundOn) {
         if (currentSound != null) {
            try {
               currentSound.stop();
            } catch (Exception e) {
            }
         }
         if (currentPlayer != null) {
            try {
               currentPlayer.stop();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Synchronized on the class, the same lock the listener takes, so a stop event cannot clear
    * currentPlayer halfway through the switch to a new track.
    */
   public static synchronized void playTitleMusic() {
      if (!soundOn) return;
      try {
         // The old track is stopped before the new player is created, so two tracks never play
         // together.
         if (currentSound != null) currentSound.stop();
         if (currentPlayer != null) currentPlayer.stop();
         currentSound = null;
         currentPlayer = createPlayer("title.mid");
         currentPlayer.start();
         // The control lookup can return null where volume is unsupported; setLevel takes 0 to
         // 100.
         VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
   		if (vc != null) vc.setLevel(80);
      } catch (Exception e) {
      }
   }
   
   public static synchronized void playMenuMusic() {
      if (!soundOn) return;
      try {
         if (currentSound != null) currentSound.stop();
         if (currentPlayer != null) currentPlayer.stop();
         currentSound = null;
         currentPlayer = createPlayer("menu.mid");
         // Plays the track 20 times; END_OF_MEDIA arrives at each loop end while the player is
         // still started, so the listener keeps it open until the last one.
         currentPlayer.setLoopCount(20);
         currentPlayer.start();
         VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
   		if (vc != null) vc.setLevel(80);
      } catch (Exception e) {
      }
   }
   
   public static synchronized void playDriveMusic() {
      if (!soundOn) return;
      try {
         if (currentSound != null) currentSound.stop();
         if (currentPlayer != null) currentPlayer.stop();
         currentSound = null;
         currentPlayer = createPlayer("drive.mid");
         currentPlayer.setLoopCount(20);
         currentPlayer.start();
         VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
   		// The drive track plays quieter, at 60, than the others at 80.
   		if (vc != null) vc.setLevel(60);
      } catch (Exception e) {
      }
   }
   
   public static void stopMusic() {
      stopAllMusic();
   }
   
   /**
    * Unlike the play methods this clears both references, so the old player's later STOPPED event
    * finds it no longer current and only closes it.
    */
   public static void stopAllMusic() {
      if (currentSound != null) {
         currentSound.stop();
         currentSound = null;
      }
      if (currentPlayer != null) {
         try {
            currentPlayer.stop();
         } catch (Exception e) {
            
         }
         currentPlayer = null;
      }
   }

   public static synchronized void playWinnerMusic() {
      if (!soundOn) return;
      try {
         if (currentSound != null) currentSound.stop();
         if (currentPlayer != null) currentPlayer.stop();
         currentSound = null;
         currentPlayer = createPlayer("winner.mid");
         currentPlayer.start();
         VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
   		if (vc != null) vc.setLevel(80);
      } catch (Exception e) {
      }
   }
   
   public static synchronized void playLoserMusic() {
      if (!soundOn) return;
      try {
         if (currentSound != null) currentSound.stop();
         if (currentPlayer != null) currentPlayer.stop();
         currentSound = null;
         currentPlayer = createPlayer("loser.mid");
         currentPlayer.start();
         VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
   		if (vc != null) vc.setLevel(80);
      } catch (Exception e) {
      }
   }

   public static void onEnterGame() {
   }

   public static void onExitGame() {
   }

   public static void onRaceStart() {
   }

   public static void onRaceEnd() {
   }

   public static void onMenuClosed() {
   }
   
   /**
    * Called by the player for each event, and not necessarily on the thread that started it.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
   	handlePlayerEvent(player,event,eventData);
   }

   private void handlePlayerEvent(Player player, String event, Object eventData) {
   	// release players that were stopped or reached their end while not started
   	if (event == PlayerListener.STOPPED || (event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED)) {
   		synchronized (MusicPlayer2.class) {
   			// Only clears the field if it still refers to this player; a newer track may already
   			// have replaced it.
   			if (player == currentPlayer) {
   				currentPlayer = null;
   			}
   		}
   		
   		// Closing happens outside the lock and frees the player's resources; a closed player
   		// cannot be started again.
   		player.close();
   	}
   }

   /**
    * Restores the initial static values with sound on; instance and midlet keep whatever they
    * held.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("et");
      soundOn = true;
      currentPlayer = null;
      currentSound = null;
   }

   /**
    * Clears every static value and turns sound off; init must run again before any track can be
    * created.
    */
   public static void staticSuperCleaningRoutine() {
      soundOn = false;
      currentPlayer = null;
      currentSound = null;
      instance = null;
      midlet = null;
   }
}
