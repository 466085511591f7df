/*
 * Holds two constant tables of eleven short codes each.
 */
package unnamed;

public interface KeyCodes {
    public static final short[] keyCodesA = new short[]{60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70};
    public static final short[] keyCodesB = new short[]{263, 264, 265, 260, 266, 261, 262, 267, 268, 269, 270};
}
