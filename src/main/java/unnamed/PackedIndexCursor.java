package unnamed;

import multime.MultiME;

public class PackedIndexCursor {
	private int[] _data;
	private int _offset;
	private int _index;

	static {
		MultiME.classLoaded("bk");
	}

	public PackedIndexCursor(int[] data) {
		_data = data;
		reset();
	}

	public void reset() {
		// first element contains the offset of the first item
		_offset = (_data[0] & 0xFFF00000) >> 20;
		_index = 0;
	}

	/**
	 * Non-permanent seeks leave the cursor unchanged. Reading past the end of the data returns 0.
	 */
	public int valueAt(int offset, boolean permanent) {
		// returns the low 20 bits of the entry reached at offset
		// returns 0 when the end of the data is passed
		int seek, seekoff;
		int p;

		try {
			seek = _index;
			seekoff = _offset;

			p = _data[seek];
			// The cursor only moves forward, so an offset at or below the current one returns the
			// current entry.
			while (seekoff < offset) {
				p = _data[++seek];
				seekoff += (p >> 20);
			}

			if (permanent) {
				_index = seek;
				_offset = seekoff;
			}
		} catch (Exception e) {
			return 0;
		}
		return p & 0xFFFFF;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bk");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
