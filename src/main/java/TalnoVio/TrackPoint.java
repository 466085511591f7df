/*
 * Holds one position as short x and y values plus a heading; its static members only call
 * MultiME.classLoaded.
 */
package TalnoVio;

import multime.MultiME;

public class TrackPoint {
    
    public short posX;
    public short posY;
    public short heading;
    
    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.h");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.h");
    }
}
