/*
 * A text field with an empty label that keeps a fixed name beside its text and returns them
 * through getName and getValue.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class NamedTextField extends TextField implements Element {
  private final String name;

  static {
    MultiME.classLoaded("a");
  }

  public NamedTextField(String name, String initialValue, int maxSize, int constraints) {
    super("", initialValue, maxSize, constraints);
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final String getValue() {
    return super.getString();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("a");
  }

  public static void staticSuperCleaningRoutine() {}
}
