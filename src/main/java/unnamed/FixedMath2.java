/*
 * Fixed-point arithmetic and trigonometry. multiply and divide drop low bits of both operands when
 * they grow large, giving up precision to stay in range. sqrt runs Newton steps through divide,
 * asinFixed builds on sqrt and multiply, and atanFixed builds on asinFixed. sinTurns and
 * cosDegrees fold the argument into one quarter-period range before evaluating an odd polynomial.
 */
package unnamed;

import multime.MultiME;

// Fixed-point helpers with 12 fractional bits.
public abstract class FixedMath2 {

	public static int[] angleTable = {
			4096, 11134, 30266, 82270, 223636
	};

	public static int angleStep = angleTable[1];


	static {
		MultiME.classLoaded("dc");
	}


	public static int toFixed(int value) {
		return value << 12;
	}


	/**
	 * When either operand has no fraction bits, one integer multiply is enough: multiply(6144,
	 * 8192) returns 6144 * 2 = 12288.
	 */
	public static int multiply(int a, int b) {
		int scale = 12;
		int mask = 0xfff;

		if ((a & mask) == 0) {
			return (a >> scale) * b;
		}

		if ((b & mask) == 0) {
			return a * (b >> scale);
		}

		boolean flipSign = (a < 0 && b > 0) || (a > 0 && b < 0);

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		// drop precision until the larger operand fits
		while ((a > b ? a : b) >= (1 << (31 - scale))) {
			a >>= 1;
			b >>= 1;
			mask >>= 1;
			scale--;
		}

		// Splits both operands into whole and fraction parts and sums the partial products, so
		// multiply(6144, 6144) gives 4096 + 1024 + 2048 + 2048 = 9216. A negative sum throws.
		int result = ((((a >> scale) * (b >> scale)) << scale) +
				((a & mask) * (b & mask) >> scale) +
				((a & ~mask) * (b & mask) >> scale) +
				((a & mask) * (b & ~mask) >> scale)) << (12 - scale);

		if (result < 0) {
			throw new ArithmeticException("Overflow");
		}

		return flipSign ? -result : result;
	}


	public static int divide(int a, int b) {
		int scale = 12;

		if (b == 4096) {
			return a;
		}

		// A whole-number divisor takes plain integer division, so b = 0 throws ArithmeticException
		// here.
		if ((b & 0xfff) == 0) {
			return a / (b >> scale);
		}

		boolean flipSign = (a < 0 && b > 0) || (a > 0 && b < 0);

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		// drop precision until the larger operand fits
		while ((a > b ? a : b) >= (1 << (31 - scale))) {
			a >>= 1;
			b >>= 1;
			scale--;
		}

		// The loop keeps a below 1 << (31 - scale), so this shift cannot overflow; divide(4096,
		// 6144) gives 16777216 / 6144 = 2730.
		a = (a << scale) / b;

		a <<= (12 - scale);

		return flipSign ? -a : a;
	}


	public static int abs(int value) {
		return (value < 0) ? -value : value;
	}


	public static int sqrtNewton(int a, int iterations) {
		if (a < 0) {
			throw new ArithmeticException("Bad Input");
		}

		if (a == 0) {
			return 0;
		}

		// Starts from the mean of a and one, then averages t with a / t; for sqrt(16384), t goes
		// 10240, 8396, 8194 and approaches 8192.
		int t = a + 4096 >> 1;

		for (int i = 0; i < iterations; i++) {
			t = t + divide(a, t) >> 1;
		}

		if (t < 0) {
			throw new ArithmeticException("Overflow");
		}

		return t;
	}


	public static int sqrt(int a) {
		return sqrtNewton(a, 16);
	}


	public static int cosTurns(int x) {
		return sinTurns(1474560 / 4 - x);
	}


	public static int sinTurns(int radians) {
		final int period = 1474560;
		final int quarter = period / 4;
		final int half = quarter << 1;

		int x = radians % period;
		if (x < 0) {
			x = period + x;
		}

		// Folds the argument into -quarter..quarter using sine's symmetry about the quarter
		// points, and dividing by 90 then maps quarter, 368640, to 4096.
		if (x >= quarter && x < half + quarter) {
			x = half - x;
		} else if (x >= half + quarter && x < period) {
			x = -(period - x);
		}

		x /= 90;

		int x2fix = x * x >> 12;

		return ((((((-18 * x2fix >> 12) + 326) * x2fix >> 12) - 2646) * x2fix >> 12) + 6434) * x >> 12;
	}


	public static int tanTurns(int x) {
		// The division is integer division, so a cosTurns result of 0 throws ArithmeticException.
		return (sinTurns(x) << 12) / cosTurns(x);
	}


	public static int asinFixed(int x) {
		if (abs(x) > 4096) {
			throw new ArithmeticException("Bad Input");
		}

		boolean flipSign = x >= 0 ? false : true;

		if (x < 0) {
			x = -x;
		}

		// 4096 - x is one minus x. The sign was removed above and is restored at the end, using
		// asin(-x) = -asin(x).
		int result = 6434 - multiply(sqrt(4096 - x),
				(multiply(multiply(multiply(multiply(35, x) - 146, x) + 347, x) - 877, x) + 6434));

		return flipSign ? -result : result;
	}


	public static int atanFixed(int x) {
		// Uses the identity atan(x) = asin(x / sqrt(1 + x^2)).
		return asinFixed(divide(x, sqrt(4096 + multiply(x, x))));
	}


	public static int cosDegrees(int x) {
		x = multiply(x, divide(toFixed(180), 12868)) % toFixed(360);
		if (x < 0) {
			x = toFixed(360) + x;
		}

		// Applies the same fold as sinTurns, over toFixed(360), and the same polynomial, computed
		// through multiply.
		if (x >= toFixed(90) && x < toFixed(270)) {
			x = toFixed(180) - x;
		} else if (x >= toFixed(270) && x < toFixed(360)) {
			x = -(toFixed(360) - x);
		}
		x /= 90;

		int x2fix = multiply(x, x);

		return multiply((multiply(multiply(multiply(-18, x2fix) + 326, x2fix) - 2646, x2fix) + 6434), x);
	}


	public static int sinDegrees(int x) {
		return cosDegrees(6434 - x);
	}


	// Repeats the static initialisation.
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dc");
		angleTable = new int[] {
				4096, 11134, 30266, 82270, 223636
		};
		// Must follow the assignment above so that it reads the new table.
		angleStep = angleTable[1];
	}


	public static void staticSuperCleaningRoutine() {
	}

}
