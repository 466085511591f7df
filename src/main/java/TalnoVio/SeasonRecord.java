package TalnoVio;

import multime.MultiME;

public class SeasonRecord {

    public int wins;
    public int losses;
    public int draws;
    public int races;
    public int points;
    public int bestLap;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.c");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.c");
    }
}
