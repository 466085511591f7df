/*
 * Holds a ten-byte cell table plus three byte fields, and copy() duplicates all of them into a
 * fresh object.
 */
package TalnoVio;

import multime.MultiME;

public class Checkpoint {

    public byte[] cells = new byte[10];
    public byte kind;
    public byte index;
    public byte flags;

    public Checkpoint copy() {
        Checkpoint copy = new Checkpoint();
        copy.kind = kind;
        copy.index = index;
        copy.flags = flags;
        // The copy gets its own array, so later writes to either object's cells stay separate.
        System.arraycopy(cells, 0, copy.cells, 0, cells.length); //copy data table
        return copy;
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.a");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.a");
    }
}
