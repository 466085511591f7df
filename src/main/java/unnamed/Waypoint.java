package unnamed;

import multime.MultiME;

/**
 * One racer's finish time in 16.16 seconds, as the race hands it to setWaypoints.
 */
public final class Waypoint {

   public int value;

   static {
      MultiME.classLoaded("Waypoint");
   }

   public Waypoint(int value) {
      this.value = value;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("Waypoint");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
