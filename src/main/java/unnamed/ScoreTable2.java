/*
 * Keeps a rows-by-cols grid of names and scores, each row its own ranking ordered best first, and
 * stores it as record 1 of the named record store. The record holds a byte for rows, a byte for
 * cols and the higher-is-better flag, then a readUTF name and an int score for each row and
 * column. The constructor reuses a stored table only when its header matches the arguments;
 * otherwise, or on any read error, it deletes the store and writes a fresh table of defaults.
 * insert changes only memory, so callers must call save to write the table back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public class ScoreTable2 {

    private int rows;

    private int cols;

    /**
     * True when larger scores rank higher; insert and qualifies flip their comparisons on it.
     */
    private boolean higherIsBetter;

    private String[][] names;

    private int[][] scores;

    private String storeName;

    static {
        MultiME.classLoaded("ey");
    }

    /**
     * rows and cols must fit in a signed byte (up to 127), or the stored header can never match
     * and the table is reset on every load. Any failure closes the store and is rethrown
     * unchanged.
     */
    public ScoreTable2(String storeName,
            String defaultName,
            int defaultScore,
            int rows,
            int cols,
            boolean higherIsBetter) {
        this.storeName = storeName;

        RecordStore rs = null;
        byte[] data;
        DataInputStream dis = null;
        boolean recordStoreReset = false;


        try {
            try {
                // A store that cannot be opened is deleted and created afresh.
                rs = MultiME.openRecordStore(storeName, true, "ey" );
            }
            catch (Exception ex) {
                MultiME.deleteRecordStore(storeName, "ey");
                rs = MultiME.openRecordStore(storeName, true, "ey" );
                recordStoreReset = true;
            }

            if (rs.getNumRecords() != 0) {
                data = rs.getRecord(1);


                try {
                    dis = new DataInputStream(new ByteArrayInputStream(data));


                    byte rows2 = dis.readByte();
                    byte cols2 = dis.readByte();

                    boolean higherIsBetter2 = dis.readBoolean();

                    // The stored shape and order must equal the requested ones; a table saved with
                    // other settings is discarded rather than converted.
                    if (rows2 == rows && cols2 == cols && higherIsBetter ==
                            higherIsBetter2) {
                        this.names = new String[rows][];
                        this.scores = new int[rows][];

                        for (int i = 0; i < rows; ++i) {
                            this.names[i] = new String[cols];
                            this.scores[i] = new int[cols];

                            for (int k = 0; k < cols; ++k) {
                                this.names[i][k] = dis.readUTF();
                                this.scores[i][k] = dis.readInt();
                            }
                        }
                    }
                    else {
                        dis.close();
                        dis = null;

                        rs.closeRecordStore();

                        MultiME.deleteRecordStore(storeName, "ey");
                        rs = MultiME.openRecordStore(storeName, true, "ey" );
                        recordStoreReset = true;
                    }
                }
                catch (Exception ex) {
                    // A short or corrupt record lands here and is handled like a mismatch.
                    rs.closeRecordStore();

                    MultiME.deleteRecordStore(storeName, "ey");
                    rs = MultiME.openRecordStore(storeName, true, "ey" );
                    recordStoreReset = true;
                }
                finally {
                    if (dis != null) {
                        dis.close();
                    }

                    dis = null;
                }

            }

            // serialize writes these sizes into the record below.
            this.rows =
                    rows;
            this.cols =
                    cols;
            this.higherIsBetter =
                    higherIsBetter;
            // Defaults fill the grid when the store was empty or has just been recreated;
            // addRecord on the new store creates record 1, which save overwrites later.
            if (rs.getNumRecords() == 0 || recordStoreReset) {
                this.names = new String[rows][];
                this.scores = new int[rows][];

                for (int i = 0; i < rows; ++i) {
                    this.names[i] = new String[cols];
                    this.scores[i] = new int[cols];

                    for (int k = 0; k < cols; ++k) {
                        this.names[i][k] = defaultName;
                        this.scores[i][k] = defaultScore;
                    }
                }

                data = this.serialize();

                rs.addRecord(data, 0, data.length);

            }

            rs.closeRecordStore();
            // Nulled after closing so the catch below does not close the store a second time.
            rs = null;
        } catch (Throwable ex) {
            closeQuietly(rs);
            throw rethrow(ex);
        }

    }

    /**
     * Overwrites record 1 with the current grid; errors propagate unchecked to the caller.
     */
    public void save() {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(this.storeName, true, "ey" );
            byte[] data = this.serialize();

            rs.setRecord(1, data, 0, data.length);

            rs.closeRecordStore();
            rs = null;
        } catch (Throwable ex) {
            closeQuietly(rs);
            throw rethrow(ex);
        }

    }

    /**
     * Produces the same layout the constructor reads back.
     */
    private byte[] serialize() throws Exception {
        ByteArrayOutputStream baos = null;


        try {
            byte data[];

            try {
                baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);



                dos.writeByte(this.rows);
                dos.writeByte(this.cols);

                dos.writeBoolean(this.higherIsBetter);

                for (int i = 0; i <
                        this.rows; ++i) {
                    for (int k = 0; k <
                            this.cols; ++k) {
                        dos.writeUTF(this.names[i][k]);
                        dos.writeInt(this.scores[i][k]);
                    }
                }

                data = baos.toByteArray();
            } catch (Exception ex) {
                throw ex;
            }

            return data;
        } finally {
            if (baos != null) {
                baos.close();
            }

            baos = null;
        }

    }

    public int getRows() {
        return this.rows;
    }

    public int getCols() {
        return this.cols;
    }

    /**
     * Compares with the row's last, worst kept entry and requires a strictly better score. With
     * lower-is-better and a last score of 90000, 89999 qualifies and 90000 does not.
     */
    public boolean qualifies(int row, int score) {
        int pos = this.scores[row][this.cols - 1];

        if (this.higherIsBetter) {
            return score > pos;
        } else {
            return score < pos;
        }
    }

    public int getScore(int row, int col) {
        return this.scores[row][col];
    }

    /**
     * Finds the slot after the last entry at least as good as score, shifts the worse entries down
     * one place and drops the last. Example with lower-is-better and row 100, 200, 300: inserting
     * 150 stops at 100, lands in column 1 and gives 100, 150, 200. A score worse than every entry
     * yields cols and changes nothing, and equal scores go after existing ones.
     */
    public void insert(int row, String name, int score) {
        // A null name would make writeUTF throw in serialize, so null and empty names both become
        // a single space.
        if (name == null || name.equals("")) {
            name = " ";
        }

        int insertIndex;

        for (insertIndex = this.cols - 1; insertIndex >= 0; --insertIndex) {
            if (this.higherIsBetter) {
                if (score <= this.scores[row][insertIndex]) {
                    break;
                }
            } else {
                if (score >= this.scores[row][insertIndex]) {
                    break;
                }
            }
        }

        ++insertIndex;

        for (int i = this.cols - 2; i >= insertIndex; --i) {
            this.names[row][i + 1] =
                    this.names[row][i];
            this.scores[row][i + 1] =
                    this.scores[row][i];
        }

        if (insertIndex < this.cols) {
            this.names[row][insertIndex] =
                    name;
            this.scores[row][insertIndex] =
                    score;
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ey");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private static void closeQuietly(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
