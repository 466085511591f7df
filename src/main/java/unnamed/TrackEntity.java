package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A thing on a Track: its place (posX across, posY up, trackPos along), its speeds, and where
 * Main last put it on the screen (cameraDistance ahead of the camera, screenX, screenY).
 */
public abstract class TrackEntity {
    public int targetSpeed;
    public int speed;
    public int posX;
    public int prevPosX;
    public int posY;
    public int prevPosY;
    public int trackPos;
    public int prevTrackPos;
    /**
     * Runs down by the time simulated; Main sets it on a crash.
     */
    public int hitTimer;
    public int cameraDistance;
    public int screenX;
    public int screenY;
    public boolean visible;

    static {
        MultiME.classLoaded("TrackEntity");
    }

    /**
     * A dark oval as wide as the frame, on the ground height below the entity.
     */
    public void drawShadow(Graphics g, SpriteFrame frame, int height) {
        int groundY = this.screenY + (height << Scale.shift - 2) / this.cameraDistance;
        g.setColor(0x303030);
        g.fillArc(this.screenX - (frame.trimWidth >> 1), groundY - (frame.trimWidth >> 3), frame.trimWidth,
                frame.trimWidth >> 2, 0, 360);
    }

    /**
     * Called by Main when other ran into this entity: side is the sideways push, dt the change of
     * speed.
     */
    public abstract void onHit(TrackEntity other, int side, int dt);

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TrackEntity");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
