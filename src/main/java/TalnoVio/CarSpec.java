package TalnoVio;

import multime.MultiME;

public class CarSpec {

    public short speed;
    public short handling;
    public short grip;
    public byte gear;
    public byte laps;
    public short mass;
    public short power;
    public short braking;
    public byte difficulty;
    public byte aiLevel;

    public CarSpec(short speed, short handling, short grip,
            byte gear, byte laps, short mass, short power, short braking,
            byte difficulty, byte aiLevel) {
        this.speed = speed;
        this.handling = handling;
        this.grip = grip;
        this.gear = gear;
        this.laps = laps;
        this.mass = mass;
        this.power = power;
        this.braking = braking;
        this.difficulty = difficulty;
        this.aiLevel = aiLevel;
    }

    
    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.b");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.b");
    }
}
