package unnamed;

import multime.MultiME;

/**
 * 10-bit fixed point (1024 is 1.0) for the track projection of Stage, Car and Pillar. Written for
 * this project from its callers: the first commit calls it but does not hold it.
 */
final class MathUtil {
   static {
      MultiME.classLoaded("MathUtil");
   }

   /**
    * 2048 times 1536 gives 3072.
    */
   static int multiply(int a, int b) {
      return (int)((long)a * b >> 10);
   }

   /**
    * 3072 divided by 2048 gives 1536. A divisor of 0 throws ArithmeticException.
    */
   static int divide(int a, int b) {
      return (int)(((long)a << 10) / b);
   }

   /**
    * A size at a distance: a divided by the distance.
    */
   static int scale(int a, int distance) {
      return divide(a, distance);
   }

   /**
    * A height at a distance: a divided by the distance.
    */
   static int project(int a, int distance) {
      return divide(a, distance);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("MathUtil");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
