package TalnoVio;

import multime.MultiME;

public class Car {

    public short posX;
    public short posY;
    public short posZ;
    public byte speed;
    public short heading;
    public short roll;
    public short spin;
    public short bounce;
    public byte sinHeading; //also the choice made on the Main Menu
    public byte cosHeading;
    public byte sinPitch;
    public byte cosPitch;
    public byte sinTilt;
    public byte cosTilt;
    public short leftWheelX;
    public short rightWheelX;
    public boolean onTrack;
    public boolean sparking;
    public boolean crashed; //also set on the Main Menu when a practice race is selected
    public short trackIndex;
    public byte lap;

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.d");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.d");
    }
}
