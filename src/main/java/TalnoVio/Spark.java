/*
 * Holds an int position, a short vertical and byte horizontal velocity, and registers itself with
 * MultiME when loaded.
 */
package TalnoVio;

import multime.MultiME;

public class Spark {

    public int posX;
    public int posY;
    public short velY;
    public byte velX;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.e");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.e");
    }
}
