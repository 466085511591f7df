/*
 * Keeps game settings and player profiles in memory and persists them in record stores. Settings
 * sit in one store as 14 one-byte flag records followed by 13 integer records, with record IDs 1
 * to 27 in that order. savedFlags and savedValues mirror what was last read or written, so
 * writeSettings can skip unchanged records unless forceWrite is set. Each profile uses its own
 * store: a name record, then 13 values, then 13 flags. Every loop reports progress to
 * ResourceLoader as a fraction scaled to 256.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class Setup {
   // when set, every settings record is rewritten on the next save
   private static boolean forceWrite = false;
   /**
    * Live settings that the game edits; writeSettings compares them against the saved copies
    * below.
    */
   public static boolean[] settingFlags = new boolean[14];
   public static int[] settingValues = new int[13];
   public static boolean[] savedFlags = new boolean[14];
   public static int[] savedValues = new int[13];
   /**
    * Defaults copied by loadDefaults. Only the first settingValues.length entries of defaultValues
    * are used, because the copy loop is bounded by that array.
    */
   private static boolean[] defaultFlags = new boolean[]{true, true, true, false, false, true, false, true, true, false, false, false, true, true};
   private static int[] defaultValues = new int[]{0, 256, 2, 0, 1, 4, 15, 16, 3, 3, -1, -1, 2, 0};
   /**
    * Index 0 is the settings store and indices 2 to 5 are profiles 0 to 3. Profile methods add 2
    * to the profile number.
    */
   private static String[] storeNames = new String[]{"roSettings", "roHighscore", "roProfile0", "roProfile1", "roProfile2", "roProfile3"};
   public static String[] profileNames = new String[1];
   public static int[][] profileValues = new int[1][13];
   public static boolean[][] profileFlags = new boolean[1][13];
   public static int[] defaultProfileValues = new int[]{0, 0, 11, 3, 13, 0, 0, 0, 0, 0, 0, 0, 0};

   static {
      MultiME.classLoaded("dr");
   }

   /**
    * Returns true only if the name at this index appears among the existing stores. An
    * out-of-range index, or a null list of stores, gives false.
    */
   private static boolean storeExists(int index) {
      if (index >= 0 && index < storeNames.length) {
         String[] names;
         if ((names = MultiME.listRecordStores("dr")) == null) {
            return false;
         }

         for(int n = 0; n < names.length; ++n) {
            if (names[n].equals(storeNames[index])) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Closes a store and swallows any failure, so error paths can clean up without throwing again.
    */
   private static void closeQuietly(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Sets forceWrite because the defaults have never been stored. The next writeSettings then
    * rewrites every record even when the store already has the right count.
    */
   private static void loadDefaults() {
      forceWrite = true;

      for(int n = 0; n < settingFlags.length; ++n) {
         settingFlags[n] = defaultFlags[n];
         savedFlags[n] = defaultFlags[n];
      }

      for(int n = 0; n < settingValues.length; ++n) {
         settingValues[n] = defaultValues[n];
         savedValues[n] = defaultValues[n];
      }

   }

   /**
    * Returns true only when the settings store exists and holds exactly 27 records. A missing
    * store or a wrong count falls through to loadDefaults and returns false. An exception reports
    * the error and returns false without loading defaults.
    */
   public static boolean readSettings() {
      RecordStore store = null;
      try {
         if (storeExists(0)) {
            store = MultiME.openRecordStore(storeNames[0], false, "dr");
            if (store.getNumRecords() == settingFlags.length + settingValues.length) {
               int record = 0;

               for(int n = 0; n < settingFlags.length; ++n) {
                  // Flags are read from the first byte of records 1 to 14; any nonzero byte counts
                  // as true.
                  settingFlags[n] = store.getRecord(record + 1)[0] != 0;
                  savedFlags[n] = settingFlags[n];
                  ++record;
                  // Progress is (records read × 256) / 27, so the first record reports 9 and the
                  // last reports 256.
                  ResourceLoader.finishIfDone((record << 8) / (settingFlags.length + settingValues.length), true);
               }

               for(int n = 0; n < settingValues.length; ++n) {
                  // Values continue from record 15, because record was not reset after the flag
                  // loop.
                  settingValues[n] = TextLayout.bytesToInt(store.getRecord(record + 1));
                  savedValues[n] = settingValues[n];
                  ++record;
                  ResourceLoader.finishIfDone((record << 8) / (settingFlags.length + settingValues.length), true);
               }

               ResourceLoader.countRead();
               store.closeRecordStore();
               return true;
            }

            store.closeRecordStore();
         }

         loadDefaults();
      } catch (Exception e) {
         GameMidlet.showError("Setup.readSettings: " + e.toString());
         closeQuietly(store);
      }

      return false;
   }

   /**
    * Opens or creates the settings store. A store with a different record count is deleted and
    * recreated empty, so the record IDs always follow the fixed layout.
    */
   public static void writeSettings() {
      RecordStore store = null;
      try {
         int numRecords = (store = MultiME.openRecordStore(storeNames[0], true, "dr")).getNumRecords();
         if (numRecords != 0 && numRecords != settingFlags.length + settingValues.length) {
            store.closeRecordStore();
            MultiME.deleteRecordStore(storeNames[0], "dr");
            store = MultiME.openRecordStore(storeNames[0], true, "dr");
            numRecords = 0;
         }

         int record = 0;

         byte[] data;
         for(int n = 0; n < settingFlags.length; ++n) {
            data = new byte[]{(byte)(settingFlags[n] ? 1 : 0)};
            // An existing store is updated in place, and only where the entry changed or
            // forceWrite is set. A fresh store gets addRecord calls in order, which produce IDs 1,
            // 2, 3 and so on to match the record counter.
            if (numRecords != 0) {
               if (forceWrite || settingFlags[n] != savedFlags[n]) {
                  store.setRecord(record + 1, data, 0, data.length);
               }
            } else {
               store.addRecord(data, 0, data.length);
            }

            // The saved copy is updated even when no write happened, so the next save compares
            // against this state.
            savedFlags[n] = settingFlags[n];
            ++record;
            ResourceLoader.finishIfDone((record << 8) / (settingFlags.length + settingValues.length), true);
         }

         for(int n = 0; n < settingValues.length; ++n) {
            data = TextLayout.intToBytes(settingValues[n]);
            if (numRecords != 0) {
               if (forceWrite || settingValues[n] != savedValues[n]) {
                  store.setRecord(record + 1, data, 0, data.length);
               }
            } else {
               store.addRecord(data, 0, data.length);
            }

            savedValues[n] = settingValues[n];
            ++record;
            ResourceLoader.finishIfDone((record << 8) / (settingFlags.length + settingValues.length), true);
         }

         store.closeRecordStore();
         // forceWrite is cleared only after the store closes normally; after an exception it stays
         // set and the next save rewrites everything.
         forceWrite = false;
      } catch (Exception e) {
         GameMidlet.showError("Setup.writeSettings: " + e.toString());
         closeQuietly(store);
      }

      // countRead runs whether or not the write succeeded.
      ResourceLoader.countRead();
   }

   /**
    * Loads one of profiles 0 to 3. A missing store resets the profile to defaults and returns
    * false. A store with the wrong count returns false and leaves the in-memory profile untouched.
    */
   public static boolean readProfile(int profile) {
      if (profile < 0 || profile >= 4) {
         return false;
      } else {
         RecordStore store = null;
         try {
            if (!storeExists(2 + profile)) {
               resetProfile(profile);
               return false;
            }

            store = MultiME.openRecordStore(storeNames[2 + profile], false, "dr");
            // Total is 1 name record + 13 values + 13 flags = 27 records.
            int total = 1 + profileValues[profile].length + profileFlags[profile].length;
            if (store.getNumRecords() != total) {
               store.closeRecordStore();
               return false;
            } else {
               int record = 0;
               byte[] nameData;
               if ((nameData = store.getRecord(1)) != null) {
                  // Decoded with the platform default encoding, the same one getBytes uses in
                  // writeProfile.
                  profileNames[profile] = new String(nameData);
               } else {
                  profileNames[profile] = "rms error";
               }

               ++record;
               // 256 / 27 is 9, the progress after the name record.
               ResourceLoader.finishIfDone(256 / total, true);

               for(int n = 0; n < profileValues[profile].length; ++n) {
                  profileValues[profile][n] = TextLayout.bytesToInt(store.getRecord(record + 1));
                  ++record;
                  ResourceLoader.finishIfDone((record << 8) / total, true);
               }

               for(int n = 0; n < profileFlags[profile].length; ++n) {
                  profileFlags[profile][n] = store.getRecord(record + 1)[0] != 0;
                  ++record;
                  ResourceLoader.finishIfDone((record << 8) / total, true);
               }

               ResourceLoader.countRead();
               store.closeRecordStore();
               return true;
            }
         } catch (Exception e) {
            GameMidlet.showError("Setup.readProfile: " + e.toString());
            closeQuietly(store);
            return false;
         }
      }
   }

   /**
    * Unlike writeSettings, this rewrites every record each time, because profiles keep no saved
    * copy to compare against. The delete-and-recreate on a wrong count keeps the record IDs
    * aligned with the layout.
    */
   public static void writeProfile(int profile) {
      if (profile >= 0 && profile < 4) {
         RecordStore store = null;
         try {
            int numRecords = (store = MultiME.openRecordStore(storeNames[2 + profile], true, "dr")).getNumRecords();
            int total = 1 + profileValues[profile].length + profileFlags[profile].length;
            if (numRecords != 0 && numRecords != total) {
               store.closeRecordStore();
               MultiME.deleteRecordStore(storeNames[2 + profile], "dr");
               store = MultiME.openRecordStore(storeNames[2 + profile], true, "dr");
               numRecords = 0;
            }

            int record = 0;
            // A null name is stored as an empty string, so getBytes never runs on null.
            if (profileNames[profile] == null) {
               profileNames[profile] = "";
            }

            byte[] data = profileNames[profile].getBytes();
            if (numRecords != 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            ++record;
            ResourceLoader.finishIfDone(256 / total, true);

            for(int n = 0; n < profileValues[profile].length; ++n) {
               data = TextLayout.intToBytes(profileValues[profile][n]);
               if (numRecords != 0) {
                  store.setRecord(record + 1, data, 0, data.length);
               } else {
                  store.addRecord(data, 0, data.length);
               }

               ++record;
               ResourceLoader.finishIfDone((record << 8) / total, true);
            }

            for(int n = 0; n < profileFlags[profile].length; ++n) {
               data = new byte[]{(byte)(profileFlags[profile][n] ? 1 : 0)};
               if (numRecords != 0) {
                  store.setRecord(record + 1, data, 0, data.length);
               } else {
                  store.addRecord(data, 0, data.length);
               }

               ++record;
               ResourceLoader.finishIfDone((record << 8) / total, true);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            GameMidlet.showError("Setup.writeProfile: " + e.toString());
            closeQuietly(store);
         }
      }

      // countRead also runs when the profile number is out of range and nothing was written.
      ResourceLoader.countRead();
   }

   /**
    * Restores the default values, clears every flag and sets the name to "_Empty"; profile numbers
    * outside 0 to 3 are ignored.
    */
   public static void resetProfile(int profile) {
      if (profile < 4 && profile >= 0) {
         for(int n = 0; n < profileValues[profile].length; ++n) {
            profileValues[profile][n] = defaultProfileValues[n];
         }

         for(int n = 0; n < profileFlags[profile].length; ++n) {
            profileFlags[profile][n] = false;
         }

         profileNames[profile] = "_Empty";
      }

   }

   /**
    * Rebuilds every static array with the same contents as the field initializers, which discards
    * any loaded settings and profiles. forceWrite is left as it is.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dr");
      settingFlags = new boolean[14];
      settingValues = new int[13];
      savedFlags = new boolean[14];
      savedValues = new int[13];
      defaultFlags = new boolean[]{
         true,
         true,
         true,
         false,
         false,
         true,
         false,
         true,
         true,
         false,
         false,
         false,
         true,
         true
      };
      defaultValues = new int[]{0, 256, 2, 0, 1, 4, 15, 16, 3, 3, -1, -1, 2, 0};
      storeNames = new String[]{"roSettings", "roHighscore", "roProfile0", "roProfile1", "roProfile2", "roProfile3"};
      profileNames = new String[1];
      profileValues = new int[1][13];
      profileFlags = new boolean[1][13];
      defaultProfileValues = new int[]{0, 0, 11, 3, 13, 0, 0, 0, 0, 0, 0, 0, 0};
   }

   /**
    * Clears forceWrite and drops the live, saved, store-name and profile arrays. After this, any
    * read or write would need staticClinitSuperClone first.
    */
   public static void staticSuperCleaningRoutine() {
      forceWrite = false;
      settingFlags = null;
      settingValues = null;
      savedFlags = null;
      savedValues = null;
      storeNames = null;
      profileNames = null;
      profileValues = null;
      profileFlags = null;
   }
}
