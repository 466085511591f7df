/*
 * Holds static menu state in four-slot arrays and builds the label strings of a profile menu.
 * buildLabels puts the selected profile name first and three language strings after it. The static
 * block and staticClinitSuperClone allocate the arrays, and staticSuperCleaningRoutine zeroes the
 * scalars and nulls the arrays.
 */
package unnamed;

import multime.MultiME;

public final class MenuLabels
{
    public static int menuIndex = 0;
    public static boolean pressed = false;
    public static int[] values;
    public static int count = 0;
    public static int[] limits;
    public static boolean dirty = false;
    public static int scroll = 0;
    public static int focus = 0;
    public static int[] labelIds;
    public static int[] cursorPos;
    public static int[] hover;
    public static int[] widths;
    public static String[] labels;

    /**
     * Needs labels allocated and menuIndex valid for Setup.profileNames. Each difficulty owns a
     * block of three string ids; for example, difficulty 2 gives ids 76, 77 and 78.
     */
    public static void buildLabels(int difficulty) {
        labels[0] = Setup.profileNames[menuIndex];
        for (int i = 0; i < 3; i++) {
            labels[i + 1] =
                LanguageStrings.getString(70 + (difficulty * 3) + i);
        }
    }

    static
    {
        MultiME.classLoaded("df");

        values = new int[4];
        int[] order = new int[]
        { 3, 2, 1, 0 };
        limits = new int[]
        { 4, 4, 4, 4 };
        labelIds = new int[4];
        cursorPos = new int[4];
        hover = new int[4];
        widths = new int[4];
        labels = new String[4];
    }


    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("df");
        values = new int[4];
        int[] order = new int[]{3, 2, 1, 0};
        limits = new int[]{4, 4, 4, 4};
        labelIds = new int[4];
        cursorPos = new int[4];
        hover = new int[4];
        widths = new int[4];
        labels = new String[4];
    }




    /**
     * After this, buildLabels cannot run until staticClinitSuperClone allocates labels again.
     */
    public static void staticSuperCleaningRoutine()
    {
        menuIndex = 0;
        pressed = false;
        values = null;
        count = 0;
        dirty = false;
        scroll = 0;
        focus = 0;
        labelIds = null;
        cursorPos = null;
        hover = null;
        widths = null;
        labels = null;
    }


}
