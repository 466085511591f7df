/*
 * Writes one cached entry to a record store on its own thread. Five strings go to records 1 to 5
 * through AdCacheManager.writeString, and the payload bytes go to record 6. Any exception is kept
 * in error rather than thrown, so the caller must check error after the thread ends. The store is
 * opened with creation allowed and is always handed to AdForm.closeRecordStore, still null if
 * opening failed.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class RecordSaveThread extends Thread {
	private final String storeName;
	private final String url;
	private final String stringTwo;
	private final String stringThree;
	private final String stringFour;
	private final String stringFive;
	private byte[] payload;
	public Exception error;

	static {
		MultiME.classLoaded("i");
	}

	public RecordSaveThread(String storeName, String url, String stringTwo, String stringThree, String stringFour, String stringFive, byte[] payload) {
		this.storeName = storeName;
		this.url = url;
		this.stringTwo = stringTwo;
		this.stringThree = stringThree;
		this.stringFour = stringFour;
		this.stringFive = stringFive;
		this.payload = payload;
	}

	public final void run() {
		RecordStore store = null;

		try {
			store = MultiME.openRecordStore(this.storeName, true, "i");
			// The yields give other threads a turn between the open, the string writes and the
			// larger payload write.
			Thread.yield();

			AdCacheManager.writeString(store, 1, this.url);
			AdCacheManager.writeString(store, 2, this.stringTwo);
			AdCacheManager.writeString(store, 3, this.stringThree);
			AdCacheManager.writeString(store, 4, this.stringFour);
			AdCacheManager.writeString(store, 5, this.stringFive);
			Thread.yield();

			AdCacheManager.writeRecord(store, 6, this.payload);
			// Drops the reference once written, so the bytes can be collected while the thread
			// object lives on.
			this.payload = null;

		} catch (Exception ex) {
			this.error = ex;

		} finally {
			AdForm.closeRecordStore(store);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("i");
	}

	public static void staticSuperCleaningRoutine() {
		return;
	}
}
