/*
 * Wraps a pop-up ChoiceGroup with no visible label so that each entry carries a string value
 * beside its shown text, and keeps the given label as the name returned by getName.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ValueChoiceGroup extends ChoiceGroup implements Element {

    /**
     * Parallel to the entries by index; only the two append methods add to it.
     */
    private final Vector values = new Vector();

    private final String name;

    static {
        MultiME.classLoaded("g");
    }

    public ValueChoiceGroup(String label) {
        super(null, POPUP);
        this.name = label;

    }

    public final int append(String label, Image image) {
        return appendWithValue(label, image, label);
    }

    public final int appendWithValue(String label, Image image, String value) {
        this.values.addElement(value);
        return super.append(label, image);
    }

    /**
     * Looks up the value stored at the selected entry's index, or returns "" when nothing is
     * selected.
     */
    public final String getValue() {
        int idx = super.getSelectedIndex();

        if (idx == -1) {
            return "";
        }

        return this.values.elementAt(idx).toString();
    }

    public final String getName() {
        return name;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
