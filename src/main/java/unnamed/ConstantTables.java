/*
 * Declares three six-entry short arrays as constants shared by any implementing class.
 */
package unnamed;

public interface ConstantTables {

    short[] keyCodes = new short[]{
        76, 75, 71, 74, 73, 72
    };

    short[] colorValues = new short[]{
        247, 242, 243, 244, 246, 245
    };

    short[] fontSizes = new short[]{
        244, 242, 240, 241, 239, 243
    };
}
