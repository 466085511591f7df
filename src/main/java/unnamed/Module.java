/*
 * Abstract base class whose only code is its static classLoaded hooks.
 */
package unnamed;

import multime.MultiME;

abstract class Module {
   static {
      MultiME.classLoaded("ds");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ds");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
