package unnamed;

import multime.MultiME;

/**
 * Base of LevelGauge. In mode 1 the gauge reports its gear changes to its LevelScreen.
 */
public abstract class GameObject {

   public int mode = 0;

   static {
      MultiME.classLoaded("GameObject");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("GameObject");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
