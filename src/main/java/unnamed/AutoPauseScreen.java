/*
 * A game screen whose hideNotify opens the menu after the superclass has handled hiding, but only
 * if the screen was active and not paused beforehand.
 */
package unnamed;

import multime.MultiME;

public class AutoPauseScreen extends GameScreen4 {
   static {
      MultiME.classLoaded("ev");
   }
   
   public void onDelta(int frameDelta) {
   }
   
   public void hideNotify() {
      boolean shouldPause = active && !isPaused();
      super.hideNotify();
      if (shouldPause) {
         showMenu();
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ev");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
