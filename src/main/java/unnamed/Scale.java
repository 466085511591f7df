package unnamed;

import multime.MultiME;

/**
 * A frame's rectangle in its image, which SpriteFrame copies, and the perspective shift of the
 * view: a thing w wide at depth d is (w << shift - 2) / d pixels wide.
 */
public class Scale {
    public static int shift;
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;
    public int trimX;
    public int trimY;
    public int trimWidth;
    public int trimHeight;
    public int originalWidth;
    public int[] offsetsX;
    public int[] offsetsY;

    static {
        MultiME.classLoaded("Scale");
        shift = 8;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Scale");
        shift = 8;
    }

    public static void staticSuperCleaningRoutine() {
        shift = 0;
    }
}
