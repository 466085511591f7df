/*
 * Converts a curve given as breakpoints into a table sampled at a fixed x spacing, for subclasses
 * to read by index. The constructor rescales the breakpoints and calls buildTable, which fills
 * samples and sets lastIndex and maxX, the bounds the subclass evaluate and derivative use; period
 * is kept for them.
 */
package unnamed;

import multime.MultiME;

public abstract class Curve {
   public int[] samples;
   public int lastIndex;
   public int maxX;
   public int period;

    static {
        MultiME.classLoaded("cs");
    }

    public Curve(int[] xs, int[] ys, int period) {
        for(int i = xs.length - 1; i >= 0; --i) {
            // Shifts the caller's arrays in place, so the same arrays handed to a second curve
            // would be scaled twice.
            xs[i] <<= 15;
            ys[i] <<= 12;
        }

        this.buildTable(xs, ys);
        this.period = period;
    }

    // samples the piecewise linear curve at every multiple of 1 << 15
    public void buildTable(int[] xs, int[] ys) {
        int first = xs[0];
        int last = xs[xs.length - 1];
        int segment = 0;
        // One sample per 32768 of range, rounded up, plus one: a range of 65536 gives 3 samples,
        // at x 0, 32768 and 65536.
        int count = 1 + (last - first + 32768 - 1 >> 15);
        this.samples = new int[count];

        for(int i = 0; i < count; ++i) {
            int x = i << 15;

            while(segment < xs.length - 1 && xs[segment + 1] < x) {
                ++segment;
            }

            if (xs[segment] >= x) {
                this.samples[i] = ys[0];
            } else if (segment < xs.length - 1 && xs[xs.length - 1] > x) {
                // Long products keep span times a scaled y from overflowing int.
                long span = xs[segment + 1] - xs[segment];
                long into = x - xs[segment];
                this.samples[i] = (int)(((span - into) * ys[segment] + into * ys[segment + 1]) / span);
            } else {
                this.samples[i] = ys[xs.length - 1];
            }
        }

        this.lastIndex = this.samples.length - 1;
        this.maxX = this.lastIndex << 15;
    }

    public abstract int evaluate(int t);

    public abstract int derivative(int t);

    /**
     * Repeats the static initializer's registration.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cs");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
