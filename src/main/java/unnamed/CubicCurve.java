/*
 * Evaluates a curve through integer samples, and its slope, by uniform cubic B-spline blending in
 * fixed point. Static tables give the four basis weights and their derivatives at 17 evenly spaced
 * points of a segment. evaluate and derivative take four neighbouring samples, weight them from
 * the table entry just below the position, and blend linearly with the next entry.
 */
package unnamed;

import multime.MultiME;

public class CubicCurve extends Curve {

	/**
	 * Entry k is the weight at t = k/16 in 12-bit fixed point, and entry 16 lets the blend read i1
	 * + 1. At t = 0 the four weights are 682, 2730, 682 and 0.
	 */
	public static int cubicWeight0[] = new int[17];

	public static int cubicWeight1[] = new int[17];

	public static int cubicWeight2[] = new int[17];

	public static int cubicWeight3[] = new int[17];

	public static int tangentWeight0[] = new int[17];

	public static int tangentWeight1[] = new int[17];

	public static int tangentWeight2[] = new int[17];

	public static int tangentWeight3[] = new int[17];


	static {
		MultiME.classLoaded("cz");
		for (int index = 0; index <= 16; index++) {
			// tt = index * 256, so it runs from 0 to 4096.
			int tt = index << 12 >> 4;
			int t2 = tt * tt >> 12;
			int t3 = t2 * tt >> 12;
			int t0 = 4096 - tt;

			int i0 = (((t0 * t0 >> 12) * t0 >> 12) / 6);
			int i1 = (16384 - 6 * t2 + 3 * t3) / 6;
			int i2 = (4096 + 3 * tt + 3 * t2 - 3 * t3) / 6;
			int i3 = t3 / 6;

			cubicWeight0[index] = i0;
			cubicWeight1[index] = i1;
			cubicWeight2[index] = i2;
			cubicWeight3[index] = i3;

			// Each tangent weight is one eighth of the t-derivative of the matching cubic weight:
			// the last one, t^2/2, is stored as t2 >> 4.
			tangentWeight0[index] = -((tt - 4096) * (tt - 4096)) >> 16;
			tangentWeight1[index] = 3 * t2 - 4 * tt >> 4;
			tangentWeight2[index] = 4096 + 2 * tt - 3 * t2 >> 4;
			tangentWeight3[index] = t2 >> 4;
		}
	}


	public CubicCurve(int samples[], int tangent[], int m) {
		super(samples, tangent, m);
	}


	public int evaluate(int x) {
		// A positive period wraps the position into 0..period-1; otherwise out-of-range positions
		// clamp to the end samples.
		if (period > 0) {
			x %= period;

			if (x < 0) {
				x += period;
			}
		}

		// x >> 15 is the segment, and the samples from segment-1 to segment+2 are each clamped to
		// 0..lastIndex.
		int i0 = (x >> 15) - 1;
		int s0 = samples[i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];

		int s1 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];
		int s2 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];
		int s3 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];

		// Bits 11 to 14 pick the table entry, and bits 0 to 10, doubled, give the fraction t
		// toward the next entry, so t is even and below 4096.
		int i1 = x >> 11 & 0xf;
		int t = x << 4 >> 3 & 0xfff;

		int s = (s0 * cubicWeight0[i1] +
				s1 * cubicWeight1[i1] +
				s2 * cubicWeight2[i1] +
				s3 * cubicWeight3[i1]) >> 12;

		// blend linearly towards the next table entry
		if (t > 0) {
			s = s * (4096 - t) + ((s0 * cubicWeight0[i1 + 1] +
					s1 * cubicWeight1[i1 + 1] +
					s2 * cubicWeight2[i1 + 1] +
					s3 * cubicWeight3[i1 + 1]) >> 12) * t >> 12;
		}

		return s;
	}


	/**
	 * Uses the same lookup and blend as evaluate, but with the tangent weights.
	 */
	public int derivative(int x) {
		if (period > 0) {
			x %= period;

			if (x < 0) {
				x += period;
			}
		}

		int i0 = (x >> 15) - 1;
		int s0 = samples[i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];

		int s1 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];
		int s2 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];
		int s3 = samples[++i0 < 0 ? 0 : (i0 > lastIndex) ? lastIndex : i0];

		int i1 = x >> 11 & 0xf;
		int t = x << 4 >> 3 & 0xfff;

		int s = (s0 * tangentWeight0[i1] +
				s1 * tangentWeight1[i1] +
				s2 * tangentWeight2[i1] +
				s3 * tangentWeight3[i1]) >> 12;

		// blend linearly towards the next table entry
		if (t > 0) {
			s = s * (4096 - t) + ((s0 * tangentWeight0[i1 + 1] +
					s1 * tangentWeight1[i1 + 1] +
					s2 * tangentWeight2[i1 + 1] +
					s3 * tangentWeight3[i1 + 1]) >> 12) * t >> 12;
		}

		return s;
	}


	// Repeats the static initialisation.
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cz");
		cubicWeight0 = new int[17];
		cubicWeight1 = new int[17];
		cubicWeight2 = new int[17];
		cubicWeight3 = new int[17];
		tangentWeight0 = new int[17];
		tangentWeight1 = new int[17];
		tangentWeight2 = new int[17];
		tangentWeight3 = new int[17];

		for (int index = 0; index <= 16; index++) {
			int tt = index << 12 >> 4;
			int t2 = tt * tt >> 12;
			int t3 = t2 * tt >> 12;
			int t0 = 4096 - tt;

			cubicWeight0[index] = ((t0 * t0 >> 12) * t0 >> 12) / 6;
			cubicWeight1[index] = (16384 - 6 * t2 + 3 * t3) / 6;
			cubicWeight2[index] = (4096 + 3 * tt + 3 * t2 - 3 * t3) / 6;
			cubicWeight3[index] = t3 / 6;

			tangentWeight0[index] = -((tt - 4096) * (tt - 4096)) >> 16;
			tangentWeight1[index] = 3 * t2 - 4 * tt >> 4;
			tangentWeight2[index] = 4096 + 2 * tt - 3 * t2 >> 4;
			tangentWeight3[index] = t2 >> 4;
		}
	}


	public static void staticSuperCleaningRoutine() {
	}

}
