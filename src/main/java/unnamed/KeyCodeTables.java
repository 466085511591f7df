/*
 * Holds three constant short tables, of 14, 6 and 11 entries, readable by any class that
 * implements or references this interface.
 */
package unnamed;

public interface KeyCodeTables {

   short[] keyCodesPrimary = new short[]{(short)181, (short)52, (short)53, (short)54, (short)180, (short)49, (short)50, (short)51, (short)182, (short)55, (short)56, (short)57, (short)58, (short)59};
   short[] keyCodesSecondary = new short[]{(short)133, (short)140, (short)134, (short)141, (short)135, (short)142};
   short[] keyCodesTertiary = new short[]{(short)3, (short)5, (short)6, (short)0, (short)1, (short)2, (short)4, (short)7, (short)8, (short)9, (short)10};
}
