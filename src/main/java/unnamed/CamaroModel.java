/*
 * Builds a model's geometry by reading one binary resource from start to end and filling the
 * inherited arrays in a fixed order. Each array is stored as a two-byte big-endian count followed
 * by its elements, and readPos is the single cursor that both reader helpers advance, so the order
 * of reads in the constructor must match the resource layout exactly. The shade values come from
 * static fields that the static initializer sets, staticClinitSuperClone sets again and
 * staticSuperCleaningRoutine zeroes.
 */
package unnamed;

import multime.MultiME;

public class CamaroModel extends ModelBase {
    private int readPos;
    public static int initB, initC, initE;

    static {
        MultiME.classLoaded("cx");
        initB = 100;
        initC = 79;
        initE = 254;
    }

    public CamaroModel(RacingMidlet midlet) {
        byte[] data = midlet.loadResource("/camaro.bin", null);
        // The cursor must start at zero because every read continues from where the previous one
        // stopped.
        this.readPos = 0;
        this.vertexX = this.readShortArray(data);
        this.vertexY = this.readShortArray(data);
        super.vertexZ = this.readShortArray(data);
        this.indexData = this.readByteArray(data);
        super.colorData = this.readByteArray(data);
        this.normalData = this.readByteArray(data);
        // These assignments consume no bytes, so they can sit between reads without shifting the
        // cursor.
        this.shadeStart = initB;
        this.shadeEnd = initC;
        this.shadeLevel = initE;
        super.faceList = this.readShortArray(data);
        this.faceNormals = this.readShortArray(data);
        this.faceShades = this.readShortArray(data);
        this.faceIndices = this.readByteArray(data);
        this.faceFlags = this.readByteArray(data);
    }

    // Reads a big-endian length-prefixed array of big-endian shorts
    private short[] readShortArray(byte[] data) {
        // The first two bytes give the element count, high byte first; for example, bytes 0x01
        // 0x02 give 258, and the masks stop sign extension of each byte.
        short count = (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
        short[] result = new short[count];

        for(int i = 0; i < count; ++i) {
            result[i] = (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
        }

        return result;
    }

    // Reads a big-endian length-prefixed array of bytes
    private byte[] readByteArray(byte[] data) {
        short count = (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
        byte[] result = new byte[count];

        for(int i = 0; i < count; ++i) {
            // Each element is one raw byte, so the cursor advances by count plus the two count
            // bytes.
            result[i] = data[this.readPos++];
        }

        return result;
    }
    public static void staticClinitSuperClone() {MultiME.classLoaded("cx");initB = 100; initC = 79; initE = 254;}
    /**
     * Once this has run, a model built before staticClinitSuperClone runs again gets zero shade
     * values.
     */
    public static void staticSuperCleaningRoutine() { initB = 0; initC = 0; initE = 0;}
}
