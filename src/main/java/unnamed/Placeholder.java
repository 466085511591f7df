/*
 * Holds no state; its static initializer and staticClinitSuperClone both pass "fa" to
 * MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public class Placeholder {
static {
	MultiME.classLoaded("fa");
}

    public static void staticClinitSuperClone() {
		MultiME.classLoaded("fa");
    }
	
    public static void staticSuperCleaningRoutine() {
    }
}
