package TalnoVio;

import multime.MultiME;

public class LapTimer {

    public int startTime;
    public int endTime;
    public short elapsed;
    public byte penalties;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.e");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.e");
    }
}
