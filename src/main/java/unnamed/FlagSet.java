/*
 * Bundles five independent boolean flags, all false at construction as Java defaults. copyFrom
 * overwrites all five from another instance, which must be non-null.
 */
package unnamed;

import multime.MultiME;

public class FlagSet {

	public boolean flagAlpha;

	public boolean flagBeta;

	public boolean flagGamma;

	public boolean flagDelta;

	public boolean flagEpsilon;


	static {
		MultiME.classLoaded("dd");
	}


	public void copyFrom(FlagSet other) {
		this.flagAlpha = other.flagAlpha;
		this.flagBeta = other.flagBeta;
		this.flagGamma = other.flagGamma;
		this.flagDelta = other.flagDelta;
		this.flagEpsilon = other.flagEpsilon;
	}


	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dd");
	}


	public static void staticSuperCleaningRoutine() {
	}

}
