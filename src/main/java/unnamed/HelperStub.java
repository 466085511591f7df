/*
 * Holds empty placeholder methods, and reports its tag to MultiME on class load and again from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public class HelperStub {
    public static void placeholder() {
    }

    public static void placeholderAlt() {
    }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("en");
    }
    public static void staticSuperCleaningRoutine() {
    }
    static {
        MultiME.classLoaded("en");
    }
}
