/*
 * Immutable pairing of a name string with a value string, exposed through Element; both fields are
 * set once in the constructor and only read afterwards.
 */
package unnamed;

import multime.MultiME;

public final class NameValuePair implements Element {
   private final String name;
   private final String value;

   static {
      MultiME.classLoaded("e");
   }

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public final String getName() {
      return this.name;
   }

   public final String getValue() {
      return this.value;
   }

   public static void staticClinitSuperClone() {
      multime.MultiME.classLoaded("e");
   }
   
   public static void staticSuperCleaningRoutine() {}

}
