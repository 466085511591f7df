/*
 * Reports its load to MultiME from the static initializer and from staticClinitSuperClone;
 * doNothing is empty.
 */
package unnamed;

import multime.MultiME;

public class EmptyTask {
	static {
		MultiME.classLoaded("eu");
	}

	public static void doNothing() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eu");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
