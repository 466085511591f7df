package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import multime.MultiME;

/**
 * One track read from /d.b. The tracks lie one after another from byte 0, each as a short byte
 * count and then: theme (1-3), road palette index, start offset, segment count, the eight
 * run-length tables (a short count and that many ints of run << 20 | value, read by
 * PackedIndexCursor), the row marks (a short count of short row, byte value) and the roadside
 * objects (a short count of short x, short z in world units).
 */
public class TrackData {
	public PackedIndexCursor segmentShape, curve, slope, rowFlags, barriers, hazards, eventFlags, sideFlags;
	public int startOffset;
	public int themeIndex;
	public int paletteIndex;
	public int segmentCount;
	// Per row: the floating item to show, -5 or less for none
	public int[] rowMarks;
	// Per segment: the Vector of objects {x, z, screen x, screen y}
	public Vector[] laneTable;
	private int[] marks;
	private static final Vector NO_OBJECTS = new Vector();

	static {
		MultiME.classLoaded("bg");
	}

	public TrackData(final InputStream in, final int track) {
		final DataInputStream data = new DataInputStream(in);
		try {
			for (int i = 0; i < track; ++i) {
				data.readFully(new byte[data.readShort()]);
			}
			data.readShort();
			themeIndex = data.readByte();
			paletteIndex = data.readByte();
			startOffset = data.readShort();
			segmentCount = data.readShort();
			segmentShape = readCursor(data);
			curve = readCursor(data);
			slope = readCursor(data);
			rowFlags = readCursor(data);
			barriers = readCursor(data);
			hazards = readCursor(data);
			eventFlags = readCursor(data);
			sideFlags = readCursor(data);
			// Rows past the end are read while the car rolls out after the finish.
			marks = new int[segmentCount + 40];
			for (int i = 0; i < marks.length; ++i) {
				marks[i] = -5;
			}
			for (int n = data.readShort(); n > 0; --n) {
				marks[data.readShort()] = data.readByte();
			}
			laneTable = new Vector[segmentCount];
			for (int n = data.readShort(); n > 0; --n) {
				final int[] object = { data.readShort(), data.readShort(), 0, 0 };
				final int segment = object[1] / 40;
				if (laneTable[segment] == null) {
					laneTable[segment] = new Vector();
				}
				laneTable[segment].addElement(object);
			}
			data.close();
		} catch (Exception ex) {
		}
		reset();
	}

	private static PackedIndexCursor readCursor(final DataInputStream data) throws Exception {
		final int[] runs = new int[data.readShort()];
		for (int i = 0; i < runs.length; ++i) {
			runs[i] = data.readInt();
		}
		return new PackedIndexCursor(runs);
	}

	/**
	 * Back to the start: the cursors rewind and the row marks come back.
	 */
	public void reset() {
		segmentShape.reset();
		curve.reset();
		slope.reset();
		rowFlags.reset();
		barriers.reset();
		hazards.reset();
		eventFlags.reset();
		sideFlags.reset();
		rowMarks = new int[marks.length];
		System.arraycopy(marks, 0, rowMarks, 0, marks.length);
	}

	/**
	 * The objects of a segment; the cursor flag is the same as the tables' but the objects are
	 * kept per segment, so any segment can be read.
	 */
	public Vector objectsAt(final int segment, final boolean permanent) {
		if (segment < 0 || segment >= laneTable.length || laneTable[segment] == null) {
			return NO_OBJECTS;
		}
		return laneTable[segment];
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bg");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
