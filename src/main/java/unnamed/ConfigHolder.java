/*
 * Reports its tag to MultiME on class load and again from staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public class ConfigHolder {
    static {
        MultiME.classLoaded("em");
    }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("em");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
