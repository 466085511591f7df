package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * The table of contents (record store "hovrtoc") and the ad cache. TOC records: 1 UserName,
 * 2 SubscriberID, 3 PasswordHash, 4 the ids of the cached ads for the game's start, 5 the usage
 * log, 6 TimeLast (when ads were last downloaded), 7 MinAdTTL, 8 the ids of the cached ads for
 * the exit. Cached ad N lies in the store "AdCacheN", saved by RecordSaveThread (record 2 its
 * TransactionID, record 6 its page). As the handler of an ad response it caches the entries, each
 * tagged with its GamePlacement ("st" or "en"), and then shows the start ads or goes to the game.
 */
public final class AdCacheManager implements AdCallback, AdCallback2 {
	private final AdForm form;
	private Vector saves;
	private ByteArrayOutputStream startIds;
	private ByteArrayOutputStream exitIds;
	private long minAdTtl;

	static {
		MultiME.classLoaded("AdCacheManager");
	}

	public AdCacheManager(AdForm form) {
		this.form = form;
	}

	public final void begin() {
		this.saves = new Vector();
		this.startIds = new ByteArrayOutputStream();
		this.exitIds = new ByteArrayOutputStream();
	}

	public final void onResponse(Hashtable header, String contentType, long contentLength,
			InputStream in) throws IOException {
		final byte[] page = new byte[(int) contentLength];
		AdForm.readFully(in, page);
		final String placement = (String) header.get("GamePlacement");
		final String ttl = (String) header.get("MinAdTTL");
		if (ttl != null) {
			this.minAdTtl = Long.parseLong(ttl);
		}
		final int id = this.saves.size();
		("en".equals(placement) ? this.exitIds : this.startIds).write(id);
		final RecordSaveThread save = new RecordSaveThread("AdCache" + id,
				(String) header.get("Url"), (String) header.get("TransactionID"), placement, ttl,
				contentType, page);
		save.start();
		this.saves.addElement(save);
	}

	public final void commit() throws IOException {
		RecordStore ts = null;
		try {
			for (int i = 0; i < this.saves.size(); ++i) {
				final RecordSaveThread save = (RecordSaveThread) this.saves.elementAt(i);
				save.join();
				if (save.error != null) {
					throw new IOException(save.error.toString());
				}
			}
			ts = openTocStore(false);
			writeRecord(ts, 4, this.startIds.toByteArray());
			writeRecord(ts, 8, this.exitIds.toByteArray());
			writeString(ts, 5, null);
			writeString(ts, 6, String.valueOf(new Date().getTime()));
			writeString(ts, 7, String.valueOf(this.minAdTtl));
		} catch (InterruptedException ex) {
			throw new IOException(ex.toString());
		} catch (RecordStoreException ex) {
			throw new IOException(ex.toString());
		} finally {
			AdForm.closeRecordStore(ts);
		}
	}

	public final void attach() {
		if (!loadCache(this.form, true)) {
			this.form.navigator.resumeApp();
		}
	}

	public final void detach() {
	}

	public final void fail(Exception exception) {
		this.form.handleFailure(exception);
	}

	/**
	 * Writes the login to the TOC, creating it; nothing is written when a value is missing.
	 */
	public static boolean writeToc(String userName, String hash, String subscriberId)
			throws RecordStoreException {
		if (userName == null || hash == null || subscriberId == null) {
			return false;
		}
		RecordStore ts = null;
		try {
			ts = openTocStore(true);
			writeString(ts, 1, userName);
			writeString(ts, 2, subscriberId);
			writeString(ts, 3, hash);
		} finally {
			AdForm.closeRecordStore(ts);
		}
		return true;
	}

	/** Whether a login (a SubscriberID) is stored. */
	public static boolean isCacheComplete() {
		RecordStore ts = null;
		try {
			ts = openTocStore(false);
			return readString(ts, 2, null) != null;
		} catch (RecordStoreException ex) {
			return false;
		} finally {
			AdForm.closeRecordStore(ts);
		}
	}

	public static RecordStore openTocStore(boolean create) throws RecordStoreException {
		return MultiME.openRecordStore("hovrtoc", create, "AdCacheManager");
	}

	private static byte[] readRecord(RecordStore ts, int id) throws RecordStoreException {
		try {
			return ts.getRecord(id);
		} catch (InvalidRecordIDException ex) {
			return null;
		}
	}

	public static String readString(RecordStore ts, int id, String defValue)
			throws RecordStoreException {
		final byte[] data = readRecord(ts, id);
		return data == null ? defValue : new String(data);
	}

	public static long readLong(RecordStore ts, int id, long defValue)
			throws RecordStoreException {
		final String value = readString(ts, id, null);
		return value == null ? defValue : Long.parseLong(value);
	}

	public static void writeString(RecordStore ts, int id, String value)
			throws RecordStoreException {
		writeRecord(ts, id, value == null ? null : value.getBytes());
	}

	/** Sets the record, adding empty records up to its id first. */
	public static void writeRecord(RecordStore ts, int id, byte[] data)
			throws RecordStoreException {
		final byte[] bytes = data == null ? new byte[0] : data;
		while (ts.getNextRecordID() <= id) {
			ts.addRecord(bytes, 0, 0);
		}
		ts.setRecord(id, bytes, 0, bytes.length);
	}

	/** Adds key=value to the usage log, which goes to the server with the next ad request. */
	public static void appendEntry(String key, String value) {
		RecordStore ts = null;
		try {
			ts = openTocStore(false);
			final StringBuffer log = new StringBuffer(readString(ts, 5, ""));
			AdForm.appendQueryParam(log, key, value);
			writeString(ts, 5, log.toString());
		} catch (RecordStoreException ex) {
		} finally {
			AdForm.closeRecordStore(ts);
		}
	}

	/**
	 * Shows the cached ads for the game's start (fromGame) or for the exit, once: their ids are
	 * cleared. False when there are none.
	 */
	public static boolean loadCache(AdForm form, boolean fromGame) {
		final int id = fromGame ? 4 : 8;
		RecordStore ts = null;
		byte[] ids = null;
		try {
			ts = openTocStore(false);
			ids = readRecord(ts, id);
			writeRecord(ts, id, null);
		} catch (RecordStoreException ex) {
		} finally {
			AdForm.closeRecordStore(ts);
		}
		if (ids == null) {
			return false;
		}
		form.setAdData(ids, fromGame);
		return true;
	}

	/** The page of a cached ad; its TransactionID becomes the form's. */
	public static byte[] loadFromStore(AdForm form, String name) {
		RecordStore rs = null;
		try {
			rs = MultiME.openRecordStore(name, false, "AdCacheManager");
			form.transactionId = readString(rs, 2, null);
			return readRecord(rs, 6);
		} catch (RecordStoreException ex) {
			return null;
		} finally {
			AdForm.closeRecordStore(rs);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("AdCacheManager");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
