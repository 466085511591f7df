/*
 * Holds two constant short tables, of 24 and 4 entries, readable by any class that implements or
 * references this interface.
 */
package unnamed;

public interface ExtraKeyCodeTables {

   short[] keyCodeSetA = new short[]{(short)152, (short)169, (short)153, (short)154, (short)155, (short)156, (short)157, (short)170, (short)158, (short)159, (short)160, (short)161, (short)162, (short)171, (short)163, (short)164, (short)165, (short)166, (short)147, (short)168, (short)148, (short)149, (short)150, (short)151};
   short[] keyCodeSetB = new short[]{(short)258, (short)254, (short)255, (short)256};
}
