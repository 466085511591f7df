/*
 * Keeps a rows-by-cols table of names and int values in memory and stores it as one record in a
 * MultiME record store. The constructor loads that record when its shape and order match the
 * arguments; otherwise it recreates the store with every cell set to the default. save later
 * overwrites the same record. Each row is kept best first (with ascending, higher values rank
 * first), and qualifies and insertEntry rely on that order. Failures in the constructor and in
 * save close the store and propagate unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public class ScoreTable {
    private String[][] names;
    private int[][] values;
    private int rows;
    private int cols;
    private boolean ascending;
    private String storeName;

    public ScoreTable(String recordName, String defaultName, int defaultValue, int rows, int cols,
                      boolean ascending) {
        storeName = recordName;
        RecordStore store = null;
        boolean needsReset = false;
        try {
            // A store that cannot be opened is deleted, created again and filled with defaults.
            try {
                store = MultiME.openRecordStore(recordName, true, "ep");
            } catch (Exception exc) {
                MultiME.deleteRecordStore(recordName, "ep");
                store = MultiME.openRecordStore(recordName, true, "ep");
                needsReset = true;
            }
            // Record 1 holds a byte for rows, a byte for cols and a boolean for ascending, then
            // rows*cols pairs of UTF name and int value in row-major order.
            if (store.getNumRecords() != 0) {
                byte[] buffer = store.getRecord(1);
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new ByteArrayInputStream(buffer));
                    int storedRows = in.readByte();
                    int storedCols = in.readByte();
                    boolean storedAscending = in.readBoolean();

                    // A stored table of another shape or order is discarded, not converted; rows
                    // and cols must fit a signed byte (up to 127) for the header to match on
                    // reload.
                    if (storedRows != rows
                            || storedCols != cols
                            || ascending != storedAscending) {
                        in.close();
                        in = null;
                        store.closeRecordStore();
                        MultiME.deleteRecordStore(recordName, "ep");
                        store = MultiME.openRecordStore(recordName, true, "ep");
                        needsReset = true;
                    } else {
                        names = new String[rows][];
                        values = new int[rows][];
                        for (int row = 0; row < rows; row++) {
                            names[row] = new String[cols];
                            values[row] = new int[cols];
                            for (int col = 0; col < cols; col++) {
                                names[row][col] = in.readUTF();
                                values[row][col] = in.readInt();
                            }
                        }
                        in.close();
                        in = null;
                    }
                } catch (Exception exc) {
                    store.closeRecordStore();
                    MultiME.deleteRecordStore(recordName, "ep");
                    store = MultiME.openRecordStore(recordName, true, "ep");
                    needsReset = true;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                }
            }

            // serialize writes these sizes into the record below.
            this.rows = rows;
            this.cols = cols;
            this.ascending = ascending;
            // A new or discarded store is empty, so addRecord creates record 1 again, the id read
            // above and written by save.
            if (store.getNumRecords() == 0 || needsReset) {
                names = new String[rows][];
                values = new int[rows][];
                for (int row = 0; row < rows; row++) {
                    names[row] = new String[cols];
                    values[row] = new int[cols];
                    for (int col = 0; col < cols; col++) {
                        names[row][col] = defaultName;
                        values[row][col] = defaultValue;
                    }
                }
                byte[] buffer = serialize();
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Throwable thrown) {
            closeQuietly(store);
            throw sneakyThrow(thrown);
        }
    }    public void save() {
        // Overwrites record 1 with the whole table; the constructor makes sure that record exists,
        // and the name-entry handler ignores any failure thrown here.
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, "ep");
            byte[] buffer = serialize();
            store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
        } catch (Throwable thrown) {
            closeQuietly(store);
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the layout the constructor reads; every name must be non-null for writeUTF.
     */
    private byte[] serialize()
            throws Exception {
        ByteArrayOutputStream bin = null;
        try {
            bin = new ByteArrayOutputStream();

            DataOutputStream out = new DataOutputStream(bin);

            out.writeByte(rows);
            out.writeByte(cols);
            out.writeBoolean(ascending);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    out.writeUTF(names[row][col]);
                    out.writeInt(values[row][col]);
                }
            }
            return bin.toByteArray();
        } catch (Exception exc) {
            throw exc;
        } finally {
            if (bin != null) {
                bin.close();
            }
            bin = null;
        }
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * Compares with the last, lowest-ranked cell, and ties do not qualify: with ascending and a
     * last value of 50, 51 qualifies and 50 does not.
     */
    public boolean qualifies(int row, int value) {
        int comp = values[row][cols - 1];
        if (ascending) {
            return value > comp;
        } else {
            return value < comp;
        }
    }

    public String getName(int row, int col) {
        return names[row][col];
    }

    public int getValue(int row, int col) {
        return values[row][col];
    }

    public void setEntry(int row, int col, String name, int value) {
        names[row][col] = name;
        values[row][col] = value;
    }

    public void insertEntry(int row, String name, int value) {
        // A null or empty name becomes a single space, so serialize never passes null to writeUTF.
        if (name == null || name.equals("")) {
            name = " ";
        }
        // Scans up from the last cell past every entry the value beats, so equal values stay
        // ahead. For an ascending row [90,70,50], 70 beats only 50, and dst ends at 1, or 2 after
        // the increment.
        int dst = cols - 1;

        if (ascending) {
            while (dst >= 0 && value > values[row][dst]) {
                dst--;
            }
        } else {
            while (dst >= 0 && value < values[row][dst]) {
                dst--;
            }
        }

        dst++;
        // Moves entries from dst onward down one place and drops the last cell. In the example
        // nothing moves and index 2 becomes 70, giving [90,70,70]; a value that beats nothing
        // gives dst == cols and leaves the row unchanged.
        for (int i = cols - 2; i >= dst; i--) {
            names[row][i + 1] = names[row][i];
            values[row][i + 1] = values[row][i];
        }
        if (dst < cols) {
            names[row][dst] = name;
            values[row][dst] = value;
        }
    }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ep");
    }
    public static void staticSuperCleaningRoutine() {
    }
    static {
        MultiME.classLoaded("ep");
    }

    /**
     * Close errors are ignored so that the first throwable is the one that propagates.
     */
    private static void closeQuietly(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
