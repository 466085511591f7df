/*
 * Holds three integer x, y pairs; its static block and staticClinitSuperClone register the class
 * with MultiME for game restarts.
 */
package TalnoVio;

import multime.MultiME;

public class Triangle {

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int x3;
    public int y3;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.c");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.c");
    }
}
