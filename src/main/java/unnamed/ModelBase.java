package unnamed;

import multime.MultiME;

/**
 * A model's arrays as CamaroModel reads them from its file. Main draws the triangles of
 * indexData (three vertex indices each) in the colours of colorData (red, green, blue each), lit
 * from shadeEnd to shadeStart percent; the other arrays are kept as read.
 */
public class ModelBase {
    public short[] vertexX;
    public short[] vertexY;
    public short[] vertexZ;
    public byte[] indexData;
    public byte[] colorData;
    public byte[] normalData;
    public int shadeStart;
    public int shadeEnd;
    public int shadeLevel;
    public short[] faceList;
    public short[] faceNormals;
    public short[] faceShades;
    public byte[] faceIndices;
    public byte[] faceFlags;

    static {
        MultiME.classLoaded("ModelBase");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ModelBase");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
