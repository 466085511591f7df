/*
 * Provides 16.16 fixed-point arithmetic, where 65536 stands for 1.0. multiply and divide widen to
 * long and shift by 16, and the other methods build on them. sin reduces the angle to a quarter
 * turn and sums a series, while cos calls sin with a shifted angle. smoothStep, power and the two
 * formatters also take 16.16 values.
 */
package unnamed;

import multime.MultiME;

// 16.16 fixed-point arithmetic helpers.
public final class FixedMath {

   static {
      MultiME.classLoaded("bz");
      int[] table = new int[]{0, 16, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448};
   }

   public static final int multiply(int value, int factor) {
      // The product is taken in 64 bits and then shifted, so 98304 * 131072 (1.5 * 2.0) gives
      // 196608 (3.0); results outside int range are cut by the cast.
      return (int)((long)value * (long)factor >> 16);
   }

   public static final int divide(int numerator, int denominator) {
      // Shifting the numerator first keeps 16 fraction bits: divide(65536, 131072) is 32768 (0.5).
      // A zero denominator throws ArithmeticException.
      return (int)(((long)numerator << 16) / (long)denominator);
   }

   // Evaluates the cosine of a 16.16 angle in radians by quadrant reduction and a Taylor series.
   public static final int sin(int angle) {
      int sign = angle >= 0?1:-1;
      // Negative angles are folded to their magnitude; the mask keeps two quadrant bits above the
      // 16-bit fraction.
      int scaled = multiply(sign * angle << 1, 20861) & 262143;
      int quadrant = scaled >> 16 & 3;
      int fraction = scaled & '\uffff';
      int result = 1;
      // Odd quadrants mirror the fraction and negate, and quadrant bit 2 negates again, so
      // quadrants 0..3 carry the signs +, -, -, +.
      if((quadrant & 1) != 0) {
         result = -1;
         fraction = 65536 - fraction;
      }

      if((quadrant & 2) != 0) {
         result = -result;
      }

      int x = multiply(fraction >> 1, 205887);
      int one = 65536;
      // Starting from 1.0, each series term is the previous term times x squared times a constant,
      // with alternating signs; for angle 0, x is 0 and the result is 65536.
      int xSquared = multiply(x, x);
      int term2 = xSquared >> 1;
      int sum = one - term2;
      int term4 = multiply(multiply(xSquared, term2), 5461);
      sum += term4;
      int term6 = multiply(multiply(xSquared, term4), 2185);
      sum -= term6;
      int term8 = multiply(multiply(xSquared, term6), 1170);
      sum += term8;
      sum -= multiply(multiply(xSquared, term8), 728);
      return sum * result;
   }

   // Shifts by pi/2, giving the sine of the angle.
   public static final int cos(int angle) {
      return sin(angle - 102944);
   }

   /**
    * Returns 3t^2 - 2t^3 for t = (x-edge0)/(edge1-edge0), giving 0 below edge0 and 65536 from
    * edge1 on. Over 0..65536, x 32768 gives t 32768 and 3*16384 - 2*8192 = 32768.
    */
   public static final int smoothStep(int edge0, int edge1, int x) {
      if(x < edge0) {
         return 0;
      } else if(x >= edge1) {
         return 65536;
      } else {
         int t = divide(x - edge0, edge1 - edge0);
         int tSquared = multiply(t, t);
         int result = 3 * tSquared;
         int tCubed = multiply(tSquared, t);
         result += -2 * tCubed;
         return result;
      }
   }

   public static final int power(int base, int exponent) {
      int result = 65536;

      // Exponents of 0 or less return 65536 (1.0); power(131072, 3) gives 524288 (8.0).
      for(int i = 1; i <= exponent; ++i) {
         result = multiply(result, base);
      }

      return result;
   }

   public static final String formatFixed(int value) {
      boolean negative = false;
      if(value < 0) {
         value = -value;
         negative = true;
      }

      int whole = value >> 16;
      int fraction = value & '\uffff';
      // This leaves four decimal digits after the shift below: 1.5 (98304) gives whole 1, fraction
      // 32768, digits 5000 and the text "1.5000".
      fraction = multiply(fraction, 655360000);
      String text = new String();
      if(negative) {
         text = new StringBuffer().append(text).append("-").toString();
      }

      text = new StringBuffer().append(text).append(whole).toString();
      text = new StringBuffer().append(text).append(".").toString();
      int digits;
      // Zero padding keeps four places, so digits 50 is written as "0050".
      if((digits = fraction >> 16) < 10) {
         text = new StringBuffer().append(text).append("000").toString();
      } else if(digits < 100) {
         text = new StringBuffer().append(text).append("00").toString();
      } else if(digits < 1000) {
         text = new StringBuffer().append(text).append("0").toString();
      }

      text = new StringBuffer().append(text).append(digits).toString();
      return text;
   }

   public static final String formatFixedShort(int value) {
      boolean negative = false;
      if(value < 0) {
         value = -value;
         negative = true;
      }

      int whole = value >> 16;
      // Two decimal places by the same method: 1.5 gives digits 50 and "1.50", and digits below 10
      // get one leading zero.
      int fraction = multiply(value & '\uffff', 6553600);
      String text = new String();
      if(negative) {
         text = new StringBuffer().append(text).append("-").toString();
      }

      text = new StringBuffer().append(text).append(whole).toString();
      text = new StringBuffer().append(text).append(".").toString();
      int digits;
      if((digits = fraction >> 16) < 10) {
         text = new StringBuffer().append(text).append("0").toString();
      }

      text = new StringBuffer().append(text).append(digits).toString();
      return text;
   }

   /**
    * Repeats the static initializer's work.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bz");
      int[] table = new int[]{0, 16, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448};
   }

   public static void staticSuperCleaningRoutine() {
   }
}
