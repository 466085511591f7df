/*
 * Loads 30 text lines from a /moregames/<name>.txt resource into the static entries array, which
 * all instances share.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

import multime.MultiME;

public final class MoreGamesList {

   public static String[] entries;

   static {
      MultiME.classLoaded("by");
      entries = new String[30];
   }

   public final boolean loadEntries(String name) {
      char[] buffer = new char[1024];
      String path = new StringBuffer().append("/moregames/").append(name).append(".txt").toString();

      try {
         InputStream input;
         if((input = MultiME.getResourceAsStream(this.getClass(), path, "by")) == null) {
            return false;
         } else {
            InputStreamReader reader = new InputStreamReader(input);
            // A single read of at most 1024 chars; buffer slots it does not fill stay '\0'.
            reader.read(buffer, 0, 1024);
            reader.close();
            int start = 0;
            int position = 0;

            for(int entry = 0; entry < 30; ++entry) {
               // Scans to the next '\r' or to the buffer end.
               for(; position < buffer.length && buffer[position] != '\r'; ++position) {
                  ;
               }

               entries[entry] = new String(buffer, start, position - start);
               // skip the "\r\n" line break
               ++position;
               ++position;
               start = position;
            }

            return true;
         }
      } catch (Exception e) {
         // Any exception, including one from slicing beyond the buffer end after the text runs
         // out, returns false; entries written before it keep their values.
         return false;
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("by");
      // Replaces entries with a fresh empty array.
      entries = new String[30];
   }

   public static void staticSuperCleaningRoutine() {
   }

}
