/*
 * Holds one profile's progress and persists it as a single record in the store named profile plus
 * UndergroundRacer. The constructor reads that record into the fields; on any failure, it writes
 * the current defaults as a new record. save overwrites record 1 using the same layout, so the
 * read and write sequences must stay field-for-field identical. Static helpers read text from the
 * hovrauth and hovruser stores and return null when a store cannot be opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

public final class SaveData {
	public byte mode;
	/**
	 * stats[0] holds the best points and stats[1] the last run's points, as save sets them.
	 */
	public short[] stats = {0, 0};
	public short[] rewards = {0, 0, 0};
	public short[] levelFlags = {1, 0, 0, 0, 0, 0, 0};
	public short[] carUnlocks = {-1, 0, 0, 0, 0, 0};
	public int points = 0;
	public int timeBest;
	public short level;
	public short difficulty;
	public String profile = "";
	public String playerName = "";
	public String hostName = "";
	public String token = "";
	/**
	 * Save time in milliseconds as decimal text. It is set only when the first record is created,
	 * and save writes it back unchanged.
	 */
	public String saveStamp = "";

	static {
		MultiME.classLoaded("m");
	}

	public SaveData(String profile, String playerName) {
		this.profile = profile;

		// An empty name keeps the current value, which a successfully read record overwrites
		// anyway.
		if (!playerName.equals(""))
			this.playerName = playerName;

		RecordStore store = null;

		try {
			store = MultiME.openRecordStore(this.profile + "UndergroundRacer", true, "m");
			// Reads the first record the enumeration yields. On an empty store nextRecordId
			// throws, which leads to the default record being written.
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			byte[] recordData = store.getRecord(enumeration.nextRecordId());

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

			// Record layout: two shorts, timeBest and points as ints, and mode as a byte. Then
			// come 6, 3 and 7 shorts, level and difficulty as shorts, and four UTF strings:
			// saveStamp, playerName, hostName and token.
			this.stats[0] = dataInputStream.readShort();
			this.stats[1] = dataInputStream.readShort();
			this.timeBest = dataInputStream.readInt();
			this.points = dataInputStream.readInt();
			this.mode = dataInputStream.readByte();

			for (int i = 0; i <= 5; i++)
				this.carUnlocks[i] = dataInputStream.readShort();

			for (int i = 0; i <= 2; i++)
				this.rewards[i] = dataInputStream.readShort();

			for (int i = 0; i <= 6; i++)
				this.levelFlags[i] = dataInputStream.readShort();

			this.level = dataInputStream.readShort();
			this.difficulty = dataInputStream.readShort();
			this.saveStamp = dataInputStream.readUTF();
			this.playerName = dataInputStream.readUTF();
			this.hostName = dataInputStream.readUTF();
			this.token = dataInputStream.readUTF();
			store.closeRecordStore();

		} catch (Exception exc1) {
			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

				dataOutputStream.writeShort(this.stats[0]);
				dataOutputStream.writeShort(this.stats[1]);
				dataOutputStream.writeInt(this.timeBest);
				dataOutputStream.writeInt(this.points);
				dataOutputStream.writeByte(this.mode);

				for (int i = 0; i <= 5; i++)
					dataOutputStream.writeShort(this.carUnlocks[i]);

				for (int i = 0; i <= 2; i++)
					dataOutputStream.writeShort(this.rewards[i]);

				for (int i = 0; i <= 6; i++)
					dataOutputStream.writeShort(this.levelFlags[i]);

				dataOutputStream.writeShort(this.level);
				// The first record always stores difficulty 0, whatever the field holds.
				dataOutputStream.writeShort(0);
				// The current time in milliseconds as text, for example 1000 ms becomes "1000".
				this.saveStamp = (new Date()).getTime() + "";
				dataOutputStream.writeUTF(this.saveStamp);
				dataOutputStream.writeUTF(this.playerName);
				dataOutputStream.writeUTF(this.hostName);
				dataOutputStream.writeUTF(this.token);
				dataOutputStream.flush();
				dataOutputStream.close();

				byte[] byteArray = byteArrayOutputStream.toByteArray();
				// If opening the store failed, store is null here and this write throws into the
				// silent catch, leaving the object with its defaults.
				store.addRecord(byteArray, 0, byteArray.length);

			} catch (Exception exc2) {
				return;
			}

		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception exc4) {
					return;
				}
			}
		}
	}

	public final void save(int points, int timeBest, int coins, byte mode, short[] carUnlocks, short[] rewards, short[] levelFlags, short lastLevel, int difficulty, String playerName, String hostName) {
		// A value outside the short range makes Short.parseShort throw before the store is
		// touched, and that exception is not caught here.
		if (points > this.stats[0])
			this.stats[0] = Short.parseShort("" + points);

		this.stats[1] = Short.parseShort("" + points);
		this.timeBest = timeBest;
		this.points = coins;
		this.mode = mode;

		for (int i = 0; i <= 5; i++)
			this.carUnlocks[i] = Short.parseShort("" + carUnlocks[i]);

		for (int i = 0; i <= 2; i++)
			this.rewards[i] = Short.parseShort("" + rewards[i]);

		for (int i = 0; i <= 6; i++)
			this.levelFlags[i] = Short.parseShort("" + levelFlags[i]);

		this.level = lastLevel;
		this.difficulty = Short.parseShort("" + difficulty);
		this.playerName = playerName;
		this.hostName = hostName;
		this.token = this.token;
		RecordStore store = null;

		try {
			store = MultiME.openRecordStore(this.profile + "UndergroundRacer", true, "m");
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeShort(this.stats[0]);
			dataOutputStream.writeShort(this.stats[1]);
			dataOutputStream.writeInt(this.timeBest);
			dataOutputStream.writeInt(this.points);
			dataOutputStream.writeByte(this.mode);

			for (int i = 0; i <= 5; i++)
				dataOutputStream.writeShort(this.carUnlocks[i]);

			for (int i = 0; i <= 2; i++)
				dataOutputStream.writeShort(this.rewards[i]);

			for (int i = 0; i <= 6; i++)
				dataOutputStream.writeShort(this.levelFlags[i]);

			dataOutputStream.writeShort(this.level);
			dataOutputStream.writeShort(this.difficulty);
			dataOutputStream.writeUTF(this.saveStamp);
			dataOutputStream.writeUTF(this.playerName);
			dataOutputStream.writeUTF(this.hostName);
			dataOutputStream.writeUTF(this.token);
			dataOutputStream.flush();
			dataOutputStream.close();
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			// Overwrites record id 1, relying on the record added by the constructor having that
			// id. Failures are swallowed.
			store.setRecord(1, byteArray, 0, byteArray.length);
		} catch (Exception exc) {
			return;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	public static String getAuthName() {
		RecordStore store = null;

		try {
			// Opened without creation, so a missing store raises a RecordStoreException and the
			// method returns null.
			store = MultiME.openRecordStore("hovrauth", false, "m");

			if (store == null)
				return null;

			byte[] recordData = store.getRecord(1);
			// new String uses the platform default encoding, and the text before the first comma
			// is returned.
			String authString = new String(recordData);

			int idx = authString.indexOf(',');
			if (idx < 0)
				return null;

			String name = authString.substring(0, idx);

			return name;

		} catch (RecordStoreException ex2) {
			return null;

		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex3) {
					// ignored
				}
			}
		}
	}

	public static String getAuthSecret() {
		RecordStore store = null;

		try {
			store = MultiME.openRecordStore("hovrauth", false, "m");

			if (store == null)
				return null;

			byte[] recordData = store.getRecord(1);
			String authString = new String(recordData);

			int idx = authString.indexOf(',');
			if (idx < 0)
				return null;

			// Skips the comma and one character after it, so a record "a, b" yields "b".
			String secret = authString.substring(idx + 2, authString.length());

			return secret;

		} catch (RecordStoreException ex) {
			return null;

		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex2) {
					// ignored
				}
			}
		}
	}

	public static String getUserName() {
		RecordStore store = null;

		try {
			store = MultiME.openRecordStore("hovruser", false, "m");

			if (store == null)
				return null;

			byte[] recordData = store.getRecord(1);
			// The whole of record 1 is returned as the name.
			String name = new String(recordData);

			return name;

		} catch (RecordStoreException ex) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex2) {
					// ignored
				}
			}
		}
	}

	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("m");
	}

	public static void staticSuperCleaningRoutine() {
		return;
	}
}
