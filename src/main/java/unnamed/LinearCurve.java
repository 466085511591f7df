/*
 * Reads a Curve sample table as a piecewise linear function of a fixed-point position, first
 * wrapping the position into the period when one is set. evaluate clamps to the end samples and
 * blends two neighbours; derivative returns their scaled difference, and zero at or beyond either
 * end.
 */
package unnamed;

import multime.MultiME;

public class LinearCurve extends Curve {
   /**
    * When false, evaluate returns the sample at or below t without blending.
    */
   public boolean interpolate = true;

    static {
        MultiME.classLoaded("ct");
    }

    public LinearCurve(int[] xs, int[] ys, int period) {
        super(xs, ys, period);
    }

        public int evaluate(int t) {
                if (super.period > 0) {
                t %= super.period;
                if (t < 0) {
                        t += super.period;
                }
        }

        if (t <= 0) {
            return super.samples[0];
        } else if (t >= super.maxX) {
                return super.samples[super.lastIndex];
        } else {
                int index = t >> 15;
            int value = super.samples[index];
                if (this.interpolate) {
                    // The fraction of t within its 32768-wide cell, in 4096ths: t = 49152 gives
                    // index 1 and alpha 2048, an even blend of samples 1 and 2.
                    int alpha = t >> 3 & 0xfff;
                    if (alpha > 0) {
                    value = (value * (4096 - alpha) + super.samples[index + 1] * alpha) >> 12;
                }
        }
                return value;
        }
        }

        public int derivative(int t) {
                if (super.period > 0) {
                t %= super.period;
                if (t < 0) {
                        t += super.period;
                }
        }

        // Since maxX is lastIndex << 15, a t below it keeps index + 1 inside the table.
        if ((t > 0) && (t < super.maxX)) {
                int index = t >> 15;
                return super.samples[(index + 1)] - super.samples[index] >> 3;
        } else {
                return 0;
        }
        }

        public static void staticClinitSuperClone() {
                MultiME.classLoaded("ct");
        }

        public static void staticSuperCleaningRoutine() {
        }
}
