/*
 * Holds a start placement and an alternative one, each as x, y, heading and sine and cosine bytes,
 * filled by the constructor.
 */
package TalnoVio;

import multime.MultiME;

public class RaceSetup {

    public short startX;
    public short startY;
    public short startHeading;
    public byte startSin;
    public byte startCos;
    public short altX;
    public short altY;
    public short altHeading;
    public byte altSin;
    public byte altCos;

    public RaceSetup(short startX, short startY, short startHeading,
            byte startSin, byte startCos, short altX, short altY, short altHeading,
            byte altSin, byte altCos) {
        this.startX = startX;
        this.startY = startY;
        this.startHeading = startHeading;
        this.startSin = startSin;
        this.startCos = startCos;
        this.altX = altX;
        this.altY = altY;
        this.altHeading = altHeading;
        this.altSin = altSin;
        this.altCos = altCos;
    }

    
    /**
     * Empty: the class has no statics to drop when a game ends.
     */
    public static void staticSuperCleaningRoutine() {
    }

    /**
     * MultiME reruns this before the folder's game restarts, relisting the class for cleanup.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.b");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.b");
    }
}
