package unnamed;

import multime.MultiME;

/**
 * A level's road: a loop of loopLength whose centre line, height and width are curves of the
 * distance along it. A level's race is longer than the loop, so the road comes round again.
 */
public class Track {
    public Curve heightCurve;
    public Curve centerCurve;
    public Curve widthCurve;
    /**
     * The distance along the road of the camera, which Main keeps behind the player.
     */
    public int cameraPos;
    public int loopLength;
    private int raceLength;

    static {
        MultiME.classLoaded("Track");
    }

    /**
     * Bends and hills at random, sharper from level to level; the first two key points are
     * straight and flat for the start. Curve scales the arrays it is given, so each is new.
     */
    public Track(int level) {
        int points = 32;
        int bend = level < 5 ? 6 + 2 * level : 16;
        int[] centerXs = new int[points + 1];
        int[] heightXs = new int[points + 1];
        int[] centers = new int[points + 1];
        int[] heights = new int[points + 1];
        for (int i = 2; i < points; ++i) {
            centers[i] = Main.random() % (2 * bend + 1) - bend;
            heights[i] = Main.random() % 9 - 4;
        }
        for (int i = 0; i <= points; ++i) {
            centerXs[i] = heightXs[i] = 4 * i;
        }
        this.loopLength = 4 * points << 15;
        this.centerCurve = new CubicCurve(centerXs, centers, this.loopLength);
        this.heightCurve = new CubicCurve(heightXs, heights, this.loopLength);
        this.widthCurve = new LinearCurve(new int[] { 0, 4 * points }, new int[] { 7, 7 }, this.loopLength);
        this.raceLength = 96 + 32 * level << 15;
    }

    public int getRaceLength() {
        return this.raceLength;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Track");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
