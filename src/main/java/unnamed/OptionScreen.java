/*
 * Provides a RaceCanvas with one item whose label is its index as a decimal string, and whose
 * select and change handlers do nothing. Hiding it while running and unpaused returns to the menu.
 */
package unnamed;

import multime.MultiME;

public class OptionScreen extends RaceCanvas {
    public void onSelect(int selectedIndex) {
    }

    public String formatItem(int index) {
        return index + "";
    }

    public int getCount() {
        return 1;
    }

    public void onChange(int direction) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void hideNotify() {
        // The state is read before super.hideNotify, so the check sees the screen as it was when
        // hidden.
        boolean inMenu = running && !isPaused();
        super.hideNotify();
        if (inMenu) {
            showMenu();
        }
    }
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("eo");
    }
    public static void staticSuperCleaningRoutine() {
    }
    static {
        MultiME.classLoaded("eo");
    }
}
