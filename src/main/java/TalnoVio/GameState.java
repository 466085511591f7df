package TalnoVio;

import multime.MultiME;

public class GameState {

    public short playerX;
    public short playerY;
    public short distance;
    public byte laneCount;
    public short timer;
    public short trackOffset;
    public short speedA;
    public short rivalCount;
    public byte menuChoice; //made on the Main Menu
    public byte divisionNo;
    public byte roundNo;
    public byte lapNo;
    public byte weather;
    public byte pauseState;
    public short wear;
    public short heat;
    public boolean raceActive;
    public boolean seasonOver;
    public boolean raceSelected;
    public short trackIndex;
    public byte phase;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.d");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.d");
    }
}
