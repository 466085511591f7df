/*
 * Draws a fixed object beside the track, two grey uprights on either side of a white top bar,
 * sized from its track distance to Stage.cameraX.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Pillar extends Car
{
    static
    {
        MultiME.classLoaded("dh");
    }

    public Pillar()
    {
        type = 8;
    }

    public final void start(int subtype, int trackpos, int velocity)
    {
        super.start(subtype, trackpos, velocity);

        // The position is fixed at refX -71680 and refY 61440, whatever arguments start receives.
        refX = -(70 << 10);
        refY = 60 << 10;
    }

    public final void update()
    {
        super.update();
    }

    public final void draw(Graphics g)
    {
        if (screenY > screenTop)
            return;

        g.setClip(0, 0, GameScreen.screenWidth, screenTop);

        int xp = (trackPos - Stage.cameraX);
        int yp, yb, w;

        // Upright height, upright width (at least 1 pixel) and bar height are MathUtil.project
        // results times 128, shifted right by 10. The bar width is scale*210/1024, placed between
        // the two uprights.
        yp = (128 * MathUtil.project(65536, xp)) >> 10;
        w = (scale * 210) >> 10;
        yb = (128 * MathUtil.project(5 << 10, xp)) >> 10;
        yb = (yb < 1) ? 1 : yb;
        int yv = (128 * MathUtil.project(10 << 10, xp)) >> 10;

        g.setColor(0x666666);
        g.fillRect(screenX - yb, screenY, yb, yp);
        g.fillRect(screenX + w, screenY, yb, yp);
        g.setColor(0xffffff);
        g.fillRect(screenX, screenY, w, yv);
    }


    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("dh");
    }




    public static void staticSuperCleaningRoutine()
    {
    }


}
