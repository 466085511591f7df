package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuScreen2
{
    /**
     * When true, requestScreen replaces every requested id with 35, the language list.
     * handleSelect on screen 35 clears it again.
     */
    public static boolean demoMode;
    /**
     * Marks that the next transition should write the settings, with settingValues[11] set to the
     * active profile index. updateTransition combines it with settingsDirty or levelDirty and
     * clears it afterwards.
     */
    private static boolean resetFlag;
    /**
     * When set, the next transition writes the settings and all four profiles and skips the other
     * pending work, which stays queued for a later transition.
     */
    private static boolean saveAllRequested;
    /**
     * Read by enterMenu to raise the loader mode by one. enterMenu clears it after the load
     * starts.
     */
    public static boolean resetRequested;
    /**
     * Makes the next transition run an empty beginLoad/endLoad pair. It is cleared afterwards.
     */
    private static boolean flushRequested;
    /**
     * Asks for the active profile (MenuLabels.menuIndex) to be written at the next transition, or
     * at once in enterMenu. enterMenu drops the request when no profile is active.
     */
    public static boolean saveRequested;
    /**
     * Asks for the profile in currentSaveSlot to be written at the next transition.
     */
    private static boolean levelDirty;
    /**
     * Set when the language choice changes. The next transition reloads the strings for
     * settingValues[10] and re-encodes the menu labels.
     */
    private static boolean settingsDirty;
    /**
     * Audio set to load and play at the next transition. -1 means none, and enterMenu resets it to
     * -1.
     */
    private static int pendingTrack;
    /**
     * Renderers for menu.pak sprites 1 to 29, stored at index sprite number minus one. unloadMenu
     * nulls the array and loadMenuTextures refills it on demand.
     */
    public static TextRenderer[] menuSprites;
    /**
     * Full length in pixels of the stat bars on screen 10, a quarter of the screen width. It is
     * set in enterMenu.
     */
    private static int gaugeScale;
    /**
     * Encoded header line of the current screen. Null means the screen has no header, and the
     * layout and drawing code skip it.
     */
    private static int[] headerText;
    /**
     * Encoded rows of the current screen, one per list entry, or a single wrapped block for text
     * screens. Rebuilt on every layout.
     */
    private static int[][] textLines;
    /**
     * Start of each entry along the list direction: the x offset for horizontal lists and the y
     * offset for vertical ones. It always has the same length as textLines.
     */
    private static int[] lineOffsets;
    /**
     * Index of the highlighted entry in textLines. updateTransition resets it to 0 before each
     * layout, and some layout cases then preset it.
     */
    private static int selectedIndex;
    /**
     * Horizontal scroll position of the one-line lists. update() eases it toward the centre of the
     * selected entry.
     */
    private static int scrollOffset;
    /**
     * How far the panel is open, from 0 to 256, during the second phase of the transition.
     */
    private static int fadeLevel;
    /**
     * Slide-in amount of the frame side pieces, from 0 to 256, during the first phase of the
     * transition.
     */
    private static int fadeAlpha;
    /**
     * Transition clock from 0, fully closed, to 384, fully open. It moves 25 per frame, and input
     * is read only at 384.
     */
    private static int transitionTimer;
    private static int topBarHeight;
    private static int topBarWidth;
    private static int bottomBarHeight;
    private static int panelX;
    /**
     * Number of side tiles drawn on each side of the panel to reach the screen edge.
     */
    private static int tileCount;
    /**
     * Encoded label and value lines for the level info block. The *Left arrays hold the fixed
     * captions from loadMenuData, and the selected* arrays hold the values for the highlighted
     * level.
     */
    private static int[] titleLeft;
    private static int[] selectedNameGfx;
    private static int[] valueLeft;
    private static int[] selectedValueGfx;
    private static int[] helpLeft;
    private static int[] selectedHelpGfx;
    /**
     * Encoded captions for the three stat bars on screen 10.
     */
    private static int[] moneyIconGfx;
    private static int[] statBarGfxA;
    private static int[] statBarGfxB;
    /**
     * Set when a request with bit 0x8000 is reached. From then on update() only hands a new state
     * to GameScreen and render() fills the screen white.
     */
    private static boolean exiting;
    /**
     * Either flag being true blocks all menu input in update(). debugMode also makes render() draw
     * a slot readout in place of the corner icons.
     */
    private static boolean debugMode;
    private static boolean pauseFlag;
    /**
     * Screen on display. It differs from requestedScreen only while a transition is running.
     */
    private static int currentScreen;
    private static int requestedScreen;
    /**
     * Screen that confirming the unlock screen 22 returns to.
     */
    private static int unlockFlagA;
    /**
     * Bit mask read by layoutCurrentScreen case 22. Each set bit turns on one profile flag and
     * adds one paragraph of text.
     */
    private static int unlockFlagB;
    /**
     * Frame counter behind the pulsing highlight colour.
     */
    private static int animCounter;
    /**
     * Colour of the selection bar, recomputed each frame between grey and white.
     */
    private static int highlightColor;
    /**
     * Number of tiles drawn across the screen above and below the selection bar, and the step and
     * height used to place them.
     */
    private static int tileRepeatX;
    private static int tileOffsetY;
    private static int tileStepX;
    /**
     * Slot whose stats are shown on screen 10. It follows selectedIndex only after the stats have
     * faded out.
     */
    private static int selectedTrack;
    /**
     * Level whose details were last encoded. Screen 20 also uses it to pick the level group of the
     * finished tournament.
     */
    private static int selectedLevelIndex;
    /**
     * Level index remembered between visits to the level list, so screen 8 reopens on it.
     */
    private static int levelIndex;
    /**
     * Fade amount of the screen 10 stats, from 0 to 256, moved 20 per frame.
     */
    private static int sliderValue;
    /**
     * On screen 13, unusedCount is the screen to go to after "yes" and unusedTotal the one after
     * "no". When unusedFlag is set, the choice also restarts sound 0 if sound is on.
     */
    public static boolean unusedFlag;
    public static int unusedCount;
    public static int unusedTotal;
    /**
     * Vertical centre of the screen. The panel opens around it.
     */
    private static int centerY;
    /**
     * Current panel height in pixels, grown from 0 to the menuLayout height plus 16 as fadeLevel
     * rises.
     */
    private static int panelHeight;
    /**
     * Top of the panel content area, so that a menuLayout height is centred on the screen.
     */
    private static int contentTop;
    /**
     * Height of the current content in pixels, including the header when the header scrolls with
     * the content.
     */
    private static int contentHeight;
    /**
     * Visible height and top of the list or text area. Drawing clips to it, and scrolling is
     * measured against it.
     */
    private static int viewHeight;
    private static int viewTop;
    /**
     * Vertical text scroll in pixels, reset to 0 on each layout.
     */
    private static int scrollPixel;
    /**
     * Tab stops assigned to TextLayout.breakPoints before the ranking tables are encoded: three
     * columns with tabStopsA, two with tabStopsB.
     */
    private static int[] tabStopsA;
    private static int[] tabStopsB;
    /**
     * Parallel string keys for the ten entries of screen 40. creditHeaderKeys gives the title and
     * creditBodyKeys the body, both indexed by creditIndex.
     */
    private static int[] creditHeaderKeys;
    private static int[] creditBodyKeys;
    /**
     * Encoded title and wrapped body of the screen 40 entry on display.
     */
    private static int[] titleLines;
    private static int[] bodyLines;
    private static int creditIndex;
    private static TextRenderer creditSprite;
    /**
     * Twelve pickup and overlay sprites from three pak files. Entries 0 to 9 go with the screen 40
     * entries, and 10 and 11 are alternate frames for entries 7 and 8.
     */
    private static TextRenderer[] creditSprites;
    /**
     * Language string keys for the entries of the key-based screens. mainMenuKeys is screen 1,
     * submenuKeysA screen 12, submenuKeysB screen 14 and yesNoKeys every yes/no screen.
     */
    private static int[] mainMenuKeys;
    private static int[] submenuKeysA;
    private static int[] submenuKeysB;
    private static int[] yesNoKeys;
    /**
     * Parallel to submenuKeysA. -1 keeps an entry always enabled, and any other value is an index
     * into the active profile's flags that must be true.
     */
    private static int[] requiredFlagIdx;
    /**
     * Parallel to submenuKeysB. Each entry is the profile flag that enables one level group on
     * screen 14.
     */
    private static int[] menuFlagIdx;
    private static int[] optionKeys;
    private static int[] pickupKeys;
    private static int[] levelKeys;
    private static int[] difficultyKeys;
    private static int[] bonusKeys;
    /**
     * Parallel to bonusKeys on screen 34. -1 means always enabled, and other values are profile
     * flag indexes.
     */
    private static int[] unlockFlagIdx;
    /**
     * Option table of the adjustable screen, bound in layoutCurrentScreen case 5. Per entry it
     * holds a label key, a flag or setting index, the current value, a kind, a maximum, a minimum
     * and a step. Kind 0 is an on/off flag, kinds 1 to 4 step a number, and kind 5 is a link gated
     * by a profile flag.
     */
    private static int[] itemLabelsA;
    private static int[] itemFlagIdx;
    private static int[] itemValues;
    private static int[] itemKinds;
    private static int[] itemMax;
    private static int[] itemMin;
    private static int[] itemStep;
    /**
     * Backing store for the option values of screen 5, sized to match pickupKeys.
     */
    private static int[] itemScratch;
    /**
     * Columns of the screen 5 option table. keyListA holds the flag or setting indexes, keyListB
     * the kinds, keyListC the maxima, keyListD the minima and keyListE the steps.
     */
    private static int[] keyListA;
    private static int[] keyListB;
    private static int[] keyListC;
    private static int[] keyListD;
    private static int[] keyListE;
    /**
     * One row per screen id: [0] is the content height in pixels and [1] a flag word. The code
     * tests these bits: 1 for a horizontal one-line list, 2 for a header fixed above a scrolling
     * list, 4 to keep the previous view rectangle, 0x10 for a vertical list with a selection bar,
     * 0x20 to centre content that fits, 0xF000 for the right corner icon and 0xF0000 for the left
     * one.
     */
    private static int[][] menuLayout;
    private static int[] slotIndices;
    /**
     * Enabled state of the four slots on screen 10. Entries 2 and 3 are refreshed from profile
     * flags 7 and 8 each time that screen is laid out.
     */
    private static boolean[] slotEnabled;
    /**
     * Set to 1 or 2 by the two entries of screen 12. checkUnlocks grants its unlocks only in mode
     * 1.
     */
    public static int playMode;
    /**
     * Screen that the profile pages go back to. 12 marks the play flow, which needs a profile in
     * use and shows a notice otherwise.
     */
    private static int backTarget;
    /**
     * Profile slot being viewed or edited on screens 23 to 29 and on screen 10.
     */
    private static int currentSaveSlot;
    /**
     * Characters of the name keyboard, with one extra trailing entry for the confirm key.
     */
    private static char[] fontChars;
    private static int[] titleGfx;
    private static String[] charLabels;
    /**
     * Name being typed on screen 25, at most 8 characters.
     */
    private static String nameBuffer;
    /**
     * Title, body and return screen of the message screen 26, set by the three-argument
     * requestScreen.
     */
    private static String messageTitle;
    private static String messageBody;
    private static int messageReturn;
    private static int[] noIconGfx;
    private static int[] offIconGfx;
    /**
     * Title and body for help screen 39, chosen on screen 38.
     */
    private static String helpTitle;
    private static String helpBody;

    /**
     * Fills the constant tables once. staticClinitSuperClone repeats the same assignments.
     */
    static
    {
        MultiME.classLoaded("dn");
        menuSprites = new TextRenderer[29];
        tabStopsA = new int[] {0, 20, 100};
        tabStopsB = new int[] {0, 100};
        creditHeaderKeys = new int[] {128, 128, 128, 128, 128, 134, 134, 140, 140, 140};
        creditBodyKeys = new int[] {132, 130, 131, 129, 133, 135, 136, 138, 137, 139};
        creditIndex = 0;
        creditSprites = new TextRenderer[12];
        mainMenuKeys = new int[] {13, 14, 18, 16, 17};
        submenuKeysA = new int[] {24, 25};
        submenuKeysB = new int[] {31, 32, 33, 34};
        yesNoKeys = new int[] {2, 3};
        requiredFlagIdx = new int[] {-1, 0};
        menuFlagIdx = new int[] {3, 4, 5, 6};
        optionKeys = new int[] {165, 166, 167, 168, 170};
        pickupKeys = new int[] {54, 100, 56};
        levelKeys = new int[] {20, 21, 22};
        difficultyKeys = new int[] {88, 89, 90, 91};
        bonusKeys = new int[] {159, 160, 161, 162, 163};
        unlockFlagIdx = new int[] {-1, 9, 10, 11, 12};
        itemLabelsA = null;
        itemFlagIdx = null;
        itemValues = null;
        itemKinds = null;
        itemMax = null;
        itemMin = null;
        itemStep = null;
        // Sized from pickupKeys because it becomes itemValues for screen 5, whose labels are
        // pickupKeys.
        itemScratch = new int[pickupKeys.length];
        keyListA = new int[] {13, 12, 9};
        int[] flagsA = {0, 0, 0, 0, 0, 0, -1};
        keyListB = new int[] {0, 4, 5};
        int[] flagsB = {1, 1, 0};
        int[] flagsC = {1, 1, 1, 1, 1, 1, 0};
        keyListC = new int[] {1, 2, 0};
        keyListD = new int[] {1, 0, 0};
        keyListE = new int[] {1, 1, 0};
        // Indexed by currentScreen, so every screen id in use needs a row. Ids with bit 0x8000 set
        // never become currentScreen, so they need none.
        menuLayout = new int[][] {{0, 0}, {120, 82164}, {100, 73778}, {100, 73778}, {100, 73778}, {100, 73778}, {100, 73778},
                {100, 8226}, {100, 73731}, {100, 65570}, {100, 73739}, {100, 73739}, {100, 73778}, {100, 65584},
                {100, 73778}, {100, 81954}, {100, 73778}, {100, 65570}, {100, 73730}, {100, 65584}, {100, 73762},
                {100, 65584}, {100, 65570}, {100, 73778}, {100, 73778}, {100, 73731}, {100, 65570}, {100, 73776},
                {100, 65584}, {100, 65586}, {100, 8226}, {100, 73778}, {120, 73778}, {100, 73731}, {100, 73778},
                {120, 65586}, {100, 73776}, {100, 73776}, {100, 73778}, {110, 8226}, {140, 8195}, {100, 8226}, {0, 0},
                {0, 0}, {0, 0}};
        slotIndices = new int[] {0, 1, 2, 3};
        slotEnabled = new boolean[] {true, true, false, false};
    }

    /**
     * Initializes layout-related fields for this screen.
     */
    public static void resetLayout()
    {
        // Puts the panel centre at mid-screen. Setting both screen ids to 0 with the timer at 0
        // leaves no transition running.
        centerY = GameScreen.screenHeight >> 1;
        currentScreen = 0;
        requestedScreen = 0;
        transitionTimer = 0;
    }

    /**
     * Enters the menu and prepares menu resources.
     */
    public static void enterMenu()
    {
        // Must come before the size reads below, since they all use menuSprites entries.
        loadMenuTextures();
        currentScreen = 0;
        pendingTrack = -1;
        // Marks the screen hidden while loading. The catch below does not rethrow, so the reset at
        // the end of the method runs even after a failure.
        GameScreen.hidden = true;
        try
        {
            // Loader mode starts at 2 and gains one for each pending task. A reset plus a save
            // with an active profile gives 4.
            int loadMode = 2;
            if (resetRequested)
                loadMode++;
            // A save without an active profile (menuIndex -1) is dropped here, so writeProfile is
            // never called with -1.
            if (saveRequested && MenuLabels.menuIndex != -1)
                loadMode++;
            else
                saveRequested = false;

            ResourceLoader.beginLoad(loadMode, true, false, null);
            // Parsed only when strings are loaded. Before a language is chosen, getString would
            // have nothing to return.
            if (LanguageStrings.isLoaded())
                ResourceLoader.parseData(LanguageStrings.getString(0));
            if (resetRequested)
                resetRequested = false;
            if (saveRequested)
            {
                saveRequested = false;
                Setup.writeProfile(MenuLabels.menuIndex);
            }
            // Quarter of the screen width. For a 176-pixel screen, 176*64 = 11264 and 11264 >> 8 =
            // 44.
            gaugeScale = GameScreen.screenWidth * 64 >> 8;
            exiting = false;
            fadeLevel = 0;
            topBarHeight = menuSprites[13].getHeight();
            topBarWidth = menuSprites[13].getWidth();
            bottomBarHeight = menuSprites[10].getHeight();
            // Enough tiles to cover the width plus 10 pixels. With width 176 and a 16-pixel tile,
            // 1 + 186/16 = 12.
            tileRepeatX = 1 + (GameScreen.screenWidth + 10) / menuSprites[2].getWidth();
            tileStepX = menuSprites[2].getWidth();
            tileOffsetY = menuSprites[2].getHeight();
            // The subtraction binds tighter than the shift, so this is (width - sprite width) / 2,
            // which centres sprite 23. For width 176 and sprite width 120 it gives 28.
            panelX = GameScreen.screenWidth - menuSprites[23].getWidth() >> 1;
            // Counts the tiles needed from the panel edge to the screen edge. With panelX 28 and a
            // 16-pixel tile, 1 + 38/16 = 3.
            tileCount = 1 + (panelX + 10) / menuSprites[24].getWidth();

            // Audio set 0 is loaded if needed, but it plays only when this is not the first run
            // and setting flag 13 is on.
            if (!AudioManager.isSetLoaded(0))
                AudioManager.loadSet(0);
            if (!GameScreen.firstRun && Setup.settingFlags[13])
                AudioManager.playSound(0, true);

            // Without loaded strings the encoded captions stay null, and the info and stat drawing
            // skips them.
            if (LanguageStrings.isLoaded())
                loadMenuData();
        }
        catch (Exception ex)
        {
            // Any failure is logged and shown through GameMidlet.showError. The method then
            // carries on and clears hidden.
            MultiME.out.println((new StringBuffer()).append("menu exception: ").append(ex.toString()).toString());
            ex.printStackTrace();
            GameMidlet.showError(ex.toString());
        }
        GameScreen.hidden = false;
    }

    /**
     * Loads menu-related textures from the pak files.
     */
    private static void loadMenuTextures()
    {
        // Rebuilds both arrays after unloadMenu has nulled them, so the entries below can be
        // filled.
        if (menuSprites == null)
        {
            creditSprites = new TextRenderer[12];
            menuSprites = new TextRenderer[29];
        }
        // menuSprites[0] is the loaded marker for both arrays, because creditSprites are filled in
        // the same block.
        if (menuSprites[0] == null)
        {
            MultiME.out.println("loading menu texture geil!!");
            try
            {
                // Progress counts four steps, one per pak file, and is cleared when loading ends.
                GameScreen.progressEnabled = true;
                GameScreen.progressTotal = 4;
                GameScreen.progressDone = 0;

                // Each pak is loaded, wrapped into renderers and cleared before the next one, so
                // only one pak is held at a time.
                GameMidlet.pakLoader.load("/Pickups.pak", true);
                creditSprites[0] = new TextRenderer(GameMidlet.pakLoader.getSprite(1));
                creditSprites[1] = new TextRenderer(GameMidlet.pakLoader.getSprite(2));
                creditSprites[2] = new TextRenderer(GameMidlet.pakLoader.getSprite(3));
                creditSprites[3] = new TextRenderer(GameMidlet.pakLoader.getSprite(5));
                creditSprites[4] = new TextRenderer(GameMidlet.pakLoader.getSprite(4));
                GameMidlet.pakLoader.clear();
                GameScreen.progressDone = 1;
                GameMidlet.pakLoader.load("/Weapons.pak", true);
                creditSprites[5] = new TextRenderer(GameMidlet.pakLoader.getSprite(1));
                creditSprites[6] = new TextRenderer(GameMidlet.pakLoader.getSprite(7));
                GameMidlet.pakLoader.clear();
                GameScreen.progressDone = 2;
                GameMidlet.pakLoader.load("/overlay.pak", true);
                creditSprites[7] = new TextRenderer(GameMidlet.pakLoader.getSprite(16));
                creditSprites[8] = new TextRenderer(GameMidlet.pakLoader.getSprite(12));
                creditSprites[9] = new TextRenderer(GameMidlet.pakLoader.getSprite(5));
                creditSprites[10] = new TextRenderer(GameMidlet.pakLoader.getSprite(15));
                creditSprites[11] = new TextRenderer(GameMidlet.pakLoader.getSprite(11));
                GameMidlet.pakLoader.clear();
                GameScreen.progressDone = 3;

                // Sprite number i+1 of menu.pak goes to menuSprites[i].
                GameMidlet.pakLoader.load("/menu.pak", true);
                menuSprites[0] = new TextRenderer(GameMidlet.pakLoader.getSprite(1));
                menuSprites[1] = new TextRenderer(GameMidlet.pakLoader.getSprite(2));
                menuSprites[2] = new TextRenderer(GameMidlet.pakLoader.getSprite(3));
                menuSprites[3] = new TextRenderer(GameMidlet.pakLoader.getSprite(4));
                menuSprites[4] = new TextRenderer(GameMidlet.pakLoader.getSprite(5));
                menuSprites[5] = new TextRenderer(GameMidlet.pakLoader.getSprite(6));
                menuSprites[6] = new TextRenderer(GameMidlet.pakLoader.getSprite(7));
                menuSprites[7] = new TextRenderer(GameMidlet.pakLoader.getSprite(8));
                menuSprites[8] = new TextRenderer(GameMidlet.pakLoader.getSprite(9));
                menuSprites[9] = new TextRenderer(GameMidlet.pakLoader.getSprite(10));
                menuSprites[10] = new TextRenderer(GameMidlet.pakLoader.getSprite(11));
                menuSprites[11] = new TextRenderer(GameMidlet.pakLoader.getSprite(12));
                menuSprites[12] = new TextRenderer(GameMidlet.pakLoader.getSprite(13));
                menuSprites[13] = new TextRenderer(GameMidlet.pakLoader.getSprite(14));
                menuSprites[14] = new TextRenderer(GameMidlet.pakLoader.getSprite(15));
                menuSprites[15] = new TextRenderer(GameMidlet.pakLoader.getSprite(16));
                menuSprites[16] = new TextRenderer(GameMidlet.pakLoader.getSprite(17));
                menuSprites[17] = new TextRenderer(GameMidlet.pakLoader.getSprite(18));
                menuSprites[18] = new TextRenderer(GameMidlet.pakLoader.getSprite(19));
                menuSprites[19] = new TextRenderer(GameMidlet.pakLoader.getSprite(20));
                menuSprites[20] = new TextRenderer(GameMidlet.pakLoader.getSprite(21));
                menuSprites[21] = new TextRenderer(GameMidlet.pakLoader.getSprite(22));
                menuSprites[22] = new TextRenderer(GameMidlet.pakLoader.getSprite(23));
                menuSprites[23] = new TextRenderer(GameMidlet.pakLoader.getSprite(24));
                menuSprites[24] = new TextRenderer(GameMidlet.pakLoader.getSprite(25));
                menuSprites[25] = new TextRenderer(GameMidlet.pakLoader.getSprite(26));
                menuSprites[26] = new TextRenderer(GameMidlet.pakLoader.getSprite(27));
                menuSprites[27] = new TextRenderer(GameMidlet.pakLoader.getSprite(28));
                menuSprites[28] = new TextRenderer(GameMidlet.pakLoader.getSprite(29));
                GameMidlet.pakLoader.clear();
                GameScreen.progressDone = 4;

                GameScreen.progressEnabled = false;
                GameScreen.progressTotal = 0;
                GameScreen.progressDone = 0;
                return;
            }
            catch (Exception ex)
            {
                // On failure the exception is printed and the method returns. Entries filled
                // before the failure are kept.
                MultiME.out.println("Fejl ved load af textures til menuen!!!\n");
                ex.printStackTrace();
                return;
            }
        }
        MultiME.out.println("sprites var loaded!");
    }

    /**
     * Loads menu-specific string resources into runtime layouts.
     */
    private static void loadMenuData()
    {
        try
        {
            // Font 2 is used for captions here and for disabled entries elsewhere. Font 0 is the
            // normal font.
            titleLeft = TextLayout.encodeText(LanguageStrings.getString(27), 2);
            valueLeft = TextLayout.encodeText(LanguageStrings.getString(28), 2);
            helpLeft = TextLayout.encodeText(LanguageStrings.getString(29), 2);
            moneyIconGfx = TextLayout.encodeText(LanguageStrings.getString(105), 0);
            statBarGfxA = TextLayout.encodeText(LanguageStrings.getString(106), 0);
            statBarGfxB = TextLayout.encodeText(LanguageStrings.getString(107), 0);

            // Builds the keyboard: string 83 gives one key per character, with one extra slot at
            // the end.
            String str = LanguageStrings.getString(83);
            char[] chars = str.toCharArray();

            // the keyboard gets one extra entry at the end for the confirm key
            fontChars = new char[chars.length + 1];
            // The last slot holds (char) 255 as the confirm entry. It is never turned into a label
            // below.
            fontChars[fontChars.length - 1] = (char) 255;

            titleGfx = TextLayout.encodeText(LanguageStrings.getString(85), 0);

            for (int i = 0; i < chars.length; i++)
            {
                fontChars[i] = chars[i];
            }

            // One label per key. For a key string "ABC" the labels are "A", "B", "C" and then
            // string 84 for the confirm key.
            charLabels = new String[fontChars.length];
            for (int i = 0; i < fontChars.length - 1; i++)
            {
                charLabels[i] = new String(fontChars, i, 1);
            }
            charLabels[fontChars.length - 1] = LanguageStrings.getString(84);

            noIconGfx = TextLayout.encodeText(LanguageStrings.getString(11), 2);
            offIconGfx = TextLayout.encodeText(LanguageStrings.getString(1), 0);
        }
        catch (Exception ex)
        {
            // Captions encoded before a failure keep their new values, and the rest keep the
            // previous ones.
            GameMidlet.showError(ex.toString());
        }
    }

    /**
     * Frees the audio set, the help texts and both sprite arrays. The next enterMenu reloads the
     * sprites through loadMenuTextures.
     */
    public static void unloadMenu()
    {
        AudioManager.unloadSet();
        helpTitle = null;
        helpBody = null;

        menuSprites = null;
        creditSprites = null;

        System.gc();
    }

    /**
     * Requests a screen transition by target screen id.
     */
    public static void requestScreen(int targetScreen)
    {
        // In demo mode every request is turned into the language list.
        if (demoMode)
        {
            targetScreen = 35;
        }

        // A request for the screen already shown or already pending is ignored. This keeps
        // repeated key presses from restarting a transition.
        if (targetScreen != currentScreen && targetScreen != requestedScreen)
        {
            switch (targetScreen)
            {
                case 12:
                    // a saved tournament is pending: restore it and ask whether to continue
                    if (Setup.profileValues[MenuLabels.menuIndex][5] != 0 && currentScreen != 28)
                    {
                        // Restores the round, focus and four scores stored in profile values 6 to
                        // 11, the same slots that screen 19 writes. It reads profileValues with
                        // MenuLabels.menuIndex, so a profile must be active whenever 12 is
                        // requested.
                        MenuLabels.dirty = true;
                        MenuLabels.scroll = Setup.profileValues[MenuLabels.menuIndex][6];
                        MenuLabels.focus = Setup.profileValues[MenuLabels.menuIndex][7];

                        MenuLabels.labelIds[0] = Setup.profileValues[MenuLabels.menuIndex][8];
                        MenuLabels.labelIds[1] = Setup.profileValues[MenuLabels.menuIndex][9];
                        MenuLabels.labelIds[2] = Setup.profileValues[MenuLabels.menuIndex][10];
                        MenuLabels.labelIds[3] = Setup.profileValues[MenuLabels.menuIndex][11];

                        // Skipped when coming from 28, so choosing "no" on the resume question
                        // reaches the real screen 12.
                        targetScreen = 28;
                    }
                    break;
                default:
                    break;
            }
            requestedScreen = targetScreen;
        }
    }

    /**
     * Requests a message screen with the given texts.
     *
     * @param titleText dialog title
     * @param bodyText dialog body
     * @param targetScreen screen to show when the message is confirmed
     */
    private static void requestScreen(String titleText, String bodyText, int targetScreen)
    {
        // The texts are stored even when the request is then ignored because 26 is already current
        // or pending.
        messageTitle = titleText;
        messageBody = bodyText;
        messageReturn = targetScreen;
        requestScreen(26);
    }

    /**
     * Requests the unlock screen.
     *
     * @param param screen to return to afterwards
     * @param param2 bit mask of unlocked features
     */
    private static void requestUnlock(int param, int param2)
    {
        // Writes requestedScreen directly, so the demo redirect and the screen 12 restore in
        // requestScreen do not apply.
        MultiME.out.println("setMenuUnlock");
        // Only the first unlock request is kept while one is pending. A second call in the same
        // flow keeps the first mask.
        if (22 != currentScreen && 22 != requestedScreen)
        {
            MultiME.out.println("setMenuUnlock: -> request! unlock!");
            requestedScreen = 22;
            unlockFlagA = param;
            unlockFlagB = param2;
        }
    }

    /**
     * Evaluates level/feature unlocks and routes to an appropriate screen.
     */
    public static void checkUnlocks()
    {
        if (MenuLabels.dirty)
        {
            // A tournament still in progress goes to the round results instead of the unlock
            // checks.
            requestScreen(17);
            return;
        }

        boolean flag = false;

        if (playMode == 1)
        {
            // With mode 1 and a pressed finish, the mask 521 has bits 1, 8 and 0x200. Screen 22
            // turns these into profile flags 0, 3 and 9.
            if (GameScreen.patternGroups[selectedLevelIndex] == 0 && !Setup.profileFlags[MenuLabels.menuIndex][0] && MenuLabels.pressed)
            {
                requestUnlock(1, 521);
                flag = true;
            }
            // The mask 4224 has bits 0x80 and 0x1000, which become profile flags 7 and 12. If the
            // branch above already requested screen 22, this call is ignored.
            if (GameScreen.patternGroups[selectedLevelIndex] >= 2 && !Setup.profileFlags[MenuLabels.menuIndex][7] && MenuLabels.pressed)
            {
                requestUnlock(1, 4224);
                flag = true;
            }
        }
        // Needs pressed to be false, so it cannot coincide with the unlock branches above, which
        // need it true.
        if (selectedLevelIndex == 0 && !Setup.profileFlags[MenuLabels.menuIndex][0] && !MenuLabels.pressed)
        {
            requestScreen(41);
            flag = true;
        }

        if (!flag)
        {
            requestScreen(1);
        }
    }

    /**
     * Builds the current screen layout (lines, slots, and scrolling state).
     */
    private static void layoutCurrentScreen()
    {
        // Centres the screen's content height vertically. For a 176-pixel screen and a row height
        // of 100: 88 - 50 = 38.
        contentTop = (GameScreen.screenHeight >> 1) - (menuLayout[currentScreen][0] >> 1);
        scrollPixel = 0;
        switch (currentScreen)
        {
            case 1:
                headerText = null;
                // Bit 1 of the flag word chooses the horizontal one-line layout. The same test is
                // repeated for every screen below.
                setKeyLayout(mainMenuKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 2:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(16), 1, GameScreen.screenWidth);
                setKeyLayout(levelKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 5:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(20), 1, GameScreen.screenWidth);
                // Binds the option table to the screen 5 columns. syncOptions must then copy the
                // settings into the values before updateItems encodes lines that show them.
                itemLabelsA = pickupKeys;
                itemFlagIdx = keyListA;
                itemValues = itemScratch;
                itemKinds = keyListB;
                itemMax = keyListC;
                itemMin = keyListD;
                itemStep = keyListE;
                syncOptions(true);
                updateItems(itemLabelsA, false, -1);
                break;
            case 8:
                // Reopens on the last viewed level. selectedLevelIndex -1 differs from any index,
                // so the first update re-encodes the preview.
                selectedIndex = levelIndex;
                selectedLevelIndex = -1;
                selectedNameGfx = TextLayout.encodeText(GameScreen.patternNames[levelIndex], 0);
                // String 31 plus the level's group names the group, strings 31 to 34 for groups 0
                // to 3. The third line is the delay formatted by formatFixed with 3, followed by
                // string 30.
                selectedValueGfx = TextLayout.encodeText(LanguageStrings.getString(31 + GameScreen.patternGroups[levelIndex]), 0);
                selectedHelpGfx = TextLayout.encodeText(TextLayout.formatFixed(GameScreen.patternDelays[levelIndex], 3) + LanguageStrings.getString(30), 0);
                headerText = TextLayout.encodeText(LanguageStrings.getString(26), 1);
                setLevelLayout((menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 10:
                // Slots 2 and 3 are enabled from flags 7 and 8 of the profile being edited. The
                // selection starts on the stored slot, and sliderValue 0 makes the stats fade in.
                slotEnabled[2] = Setup.profileFlags[currentSaveSlot][7];
                slotEnabled[3] = Setup.profileFlags[currentSaveSlot][8];
                selectedTrack = Setup.profileValues[currentSaveSlot][1];
                selectedIndex = selectedTrack;
                sliderValue = 0;
                headerText = TextLayout.encodeText(LanguageStrings.getString(35), 1);
                setSlotLayout(GameScreen.groupIds, (menuLayout[currentScreen][1] & 1) == 1, slotIndices, slotEnabled);
                break;
            case 12:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(23), 1, GameScreen.screenWidth);
                // Entries are greyed according to requiredFlagIdx and the active profile's flags.
                setSlotLayout(submenuKeysA, (menuLayout[currentScreen][1] & 1) == 1, requiredFlagIdx, Setup.profileFlags[MenuLabels.menuIndex]);
                break;
            case 13:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(19), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                // Preselects "no" (index 1) when flag 13 is off.
                if (!Setup.settingFlags[13])
                    selectedIndex = 1;
                break;
            case 14:
                // Clears all four scores before a new tournament starts.
                for (int i = 0; i < MenuLabels.labelIds.length; i++)
                {
                    MenuLabels.labelIds[i] = 0;
                }
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(43), 1, GameScreen.screenWidth);
                setSlotLayout(submenuKeysB, (menuLayout[currentScreen][1] & 1) == 1, menuFlagIdx, Setup.profileFlags[MenuLabels.menuIndex]);
                break;
            case 15:
            {
                // Rebuilds the names for the current category before they are placed in the table.
                refreshFlags();
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(43), 1, GameScreen.screenWidth);

                String prefix = "";
                String txt;
                // Once rounds have been played, the text shows progress as focus "/" limit
                // followed by string 45. Before that, only string 47 appears.
                if (MenuLabels.focus > 0)
                {
                    txt = (new StringBuffer())
                        .append(prefix)
                        .append(LanguageStrings.getString(44))
                        .append(" ").append(LanguageStrings.getString(31 + MenuLabels.scroll))
                        .append("\n").append(LanguageStrings.getString(48)).append(MenuLabels.focus).append("/").append(MenuLabels.limits[MenuLabels.scroll])
                        .append("\n\n").append(LanguageStrings.getString(45))
                        .append("\n")
                        .toString();
                }
                else
                {
                    txt = (new StringBuffer())
                        .append(prefix)
                        .append(LanguageStrings.getString(44))
                        .append(" ").append(LanguageStrings.getString(31 + MenuLabels.scroll))
                        .append("\n\n").append(LanguageStrings.getString(47))
                        .append("\n")
                        .toString();
                }

                for (int i = 0; i < MenuLabels.labelIds.length; i++)
                {
                    // cursorPos gets a copy of the totals and hover the player numbers, so sorting
                    // keeps the stored totals in their order.
                    MenuLabels.hover[i] = i;
                    MenuLabels.cursorPos[i] = MenuLabels.labelIds[i];
                }

                // sort scores descending, keeping the player order alongside
                for (int i = 0; i < MenuLabels.cursorPos.length; i++)
                {
                    // Exchange sort on the copy: every later entry that is larger is swapped into
                    // position i, and its player number moves with it.
                    for (int k = i + 1; k < MenuLabels.cursorPos.length; k++)
                    {
                        if (MenuLabels.cursorPos[i] < MenuLabels.cursorPos[k])
                        {
                            int t = MenuLabels.cursorPos[i];
                            MenuLabels.cursorPos[i] = MenuLabels.cursorPos[k];
                            MenuLabels.cursorPos[k] = t;

                            int h = MenuLabels.hover[i];
                            MenuLabels.hover[i] = MenuLabels.hover[k];
                            MenuLabels.hover[k] = h;
                        }
                    }
                }

                // equal scores share a rank
                int lastCP = 1;
                // Rank starts at 1 and becomes position+1 only when the score changes. Sorted
                // scores 5, 5, 3, 1 give ranks 1, 1, 3, 4.
                int l = MenuLabels.cursorPos[0];

                for (int i = 0; i < MenuLabels.cursorPos.length; i++)
                {
                    if (l != MenuLabels.cursorPos[i])
                    {
                        lastCP = 1 + i;
                    }
                    l = MenuLabels.cursorPos[i];

                    // Ranks are shown only after a round has been played. Before that the table
                    // has two columns and uses tabStopsB. breakPoints must be set before
                    // setTextLayout encodes the text.
                    if (MenuLabels.focus != 0)
                    {
                        TextLayout.breakPoints = tabStopsA;
                        txt = (new StringBuffer())
                            .append(txt)
                            .append("\n")
                            .append(lastCP).append(". \t")
                            .append(MenuLabels.labels[MenuLabels.hover[i]]).append("\t")
                            .append(MenuLabels.cursorPos[i]).toString();
                    }
                    else
                    {
                        TextLayout.breakPoints = tabStopsB;
                        txt = (new StringBuffer())
                            .append(txt)
                            .append("\n").append(MenuLabels.labels[MenuLabels.hover[i]]).append("\t")
                            .append(MenuLabels.cursorPos[i]).toString();
                    }
                }

                setTextLayout(txt);
                break;
            }
            case 17:
            {
                // Round results: the labels are rebuilt, this round's points are ranked and the
                // points are added to the running totals.
                refreshFlags();
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(43), 1, GameScreen.screenWidth);

                String title = (new StringBuffer())
                    .append(LanguageStrings.getString(44))
                    .append(" ").append(LanguageStrings.getString(31 + MenuLabels.scroll))
                    .toString();
                String txt2 = (new StringBuffer())
                    .append(title)
                    .append("\n\n")
                    .append(LanguageStrings.getString(46))
                    .append("\n")
                    .toString();

                for (int i = 0; i < MenuLabels.labelIds.length; i++)
                {
                    MenuLabels.hover[i] = i;
                    // Shows this round's points from widths and adds them into labelIds. Each
                    // layout of this screen adds the round's points again.
                    MenuLabels.cursorPos[i] = MenuLabels.widths[i];
                    MenuLabels.labelIds[i] += MenuLabels.widths[i];
                }

                for (int i = 0; i < MenuLabels.cursorPos.length; i++)
                {
                    for (int k = i + 1; k < MenuLabels.cursorPos.length; k++)
                    {
                        if (MenuLabels.cursorPos[i] < MenuLabels.cursorPos[k])
                        {
                            int t = MenuLabels.cursorPos[i];
                            MenuLabels.cursorPos[i] = MenuLabels.cursorPos[k];
                            MenuLabels.cursorPos[k] = t;

                            int h = MenuLabels.hover[i];
                            MenuLabels.hover[i] = MenuLabels.hover[k];
                            MenuLabels.hover[k] = h;
                        }
                    }
                }

                // Positions are numbered 1, 2, 3, 4 without shared ranks, unlike the standings
                // table.
                int r = 0;
                for (int i = 0; i < MenuLabels.cursorPos.length; i++)
                {
                    r++;
                    txt2 = (new StringBuffer())
                        .append(txt2)
                        .append("\n")
                        .append(r).append(". \t")
                        .append(MenuLabels.labels[MenuLabels.hover[i]]).append("\t")
                        .append(MenuLabels.cursorPos[i]).toString();
                }

                TextLayout.breakPoints = tabStopsA;
                setTextLayout(txt2);
                break;
            }
            case 18:
                // Details for the level chosen in the tournament. clearLayout leaves no list rows,
                // so only the info block is drawn.
                selectedLevelIndex = GameScreen.gameParam;
                selectedNameGfx = TextLayout.encodeText(GameScreen.patternNames[GameScreen.gameParam], 0);
                selectedValueGfx = TextLayout.encodeText(LanguageStrings.getString(31 + GameScreen.patternGroups[GameScreen.gameParam]), 0);
                selectedHelpGfx = TextLayout.encodeText(TextLayout.formatFixed(GameScreen.patternDelays[GameScreen.gameParam], 3) + LanguageStrings.getString(30), 0);
                headerText = TextLayout.encodeText(LanguageStrings.getString(49), 1);
                clearLayout();
                break;
            case 19:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(50), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 20:
            {
                refreshFlags();
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(43), 1, GameScreen.screenWidth);

                // Final result: the first line is the player in hover[0], using the order and
                // scores left by the last layout of 15 or 17.
                String txto = (new StringBuffer())
                    .append(LanguageStrings.getString(51))
                    .append("\n\n").append(MenuLabels.labels[MenuLabels.hover[0]])
                    .append("\n")
                    .append(LanguageStrings.getString(52)).append(MenuLabels.cursorPos[0])
                    .toString();

                // if the player did not win, also show the player's own result
                if (MenuLabels.hover[0] != 0)
                {
                    // Searches positions 1 to 3 for player 0 and adds that score below the
                    // winner's.
                    for (int i = 1; i < 4; i++)
                    {
                        if (MenuLabels.hover[i] == 0)
                        {
                            txto = (new StringBuffer())
                                .append(txto)
                                .append("\n\n").append(Setup.profileNames[MenuLabels.menuIndex])
                                .append("\n")
                                .append(LanguageStrings.getString(52)).append(MenuLabels.cursorPos[i])
                                .toString();
                        }
                    }
                }
                setTextLayout(txto);
                break;
            }
            case 22:
            {
                // For each bit of unlockFlagB, one profile flag is set and one paragraph added,
                // with separate placing a blank line between paragraphs. Bit 1 sets flag 0, 8 sets
                // 3, 0x10 sets 4, 0x20 sets 5, 0x40 sets 6, 0x80 sets 7, and 0x200, 0x400, 0x800
                // and 0x1000 set 9, 10, 11 and 12.
                boolean separate = false;
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(36), 1, GameScreen.screenWidth);
                String txt = "";
                if ((unlockFlagB & 1) != 0)
                {
                    Setup.profileFlags[MenuLabels.menuIndex][0] = true;
                    separate = true;
                    txt = txt + LanguageStrings.getString(37);
                }
                if ((unlockFlagB & 8) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    // Flags 3 to 6 are the ones setLevelLayout and handleSelect test for level
                    // groups 0 to 3. The flags are set when the screen is laid out and saved when
                    // it is confirmed.
                    Setup.profileFlags[MenuLabels.menuIndex][3] = true;
                    txt = txt + LanguageStrings.getString(38) + " " + LanguageStrings.getString(31);
                }
                if ((unlockFlagB & 0x10) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][4] = true;
                    txt = txt + LanguageStrings.getString(38) + " " + LanguageStrings.getString(32);
                }
                if ((unlockFlagB & 0x20) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][5] = true;
                    txt = txt + LanguageStrings.getString(38) + " " + LanguageStrings.getString(33);
                }
                if ((unlockFlagB & 0x40) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][6] = true;
                    txt = txt + LanguageStrings.getString(38) + " " + LanguageStrings.getString(34);
                }
                if ((unlockFlagB & 0x80) != 0)
                {
                    Setup.profileFlags[MenuLabels.menuIndex][7] = true;
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    txt = txt + LanguageStrings.getString(40) + " " + LanguageStrings.getString(61);
                }
                if ((unlockFlagB & 0x200) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][9] = true;
                    txt = txt + LanguageStrings.getString(39) + " " + LanguageStrings.getString(41);
                }
                if ((unlockFlagB & 0x400) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][10] = true;
                    txt = txt + LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
                }
                if ((unlockFlagB & 0x800) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    else
                        separate = true;
                    Setup.profileFlags[MenuLabels.menuIndex][11] = true;
                    txt = txt + LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
                }
                if ((unlockFlagB & 0x1000) != 0)
                {
                    if (separate)
                        txt = txt + "\n\n";
                    Setup.profileFlags[MenuLabels.menuIndex][12] = true;
                    txt = txt + LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
                }
                setTextLayout(txt);
                break;
            }
            case 23:
            {
                // Profile list: slots named "_Empty" show string 82, and the active profile is
                // marked with a "/ " prefix.
                String[] items = new String[1];
                for (int i = 0; i < Setup.profileNames.length; i++)
                {
                    String nme = Setup.profileNames[i];
                    if (nme.equals("_Empty"))
                    {
                        nme = LanguageStrings.getString(82);
                    }
                    if (i != MenuLabels.menuIndex)
                        items[i] = nme;
                    else
                        items[i] = "/ " + nme;
                }
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(14), 1, GameScreen.screenWidth);
                setItemLayout(items, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            }
            case 24:
            {
                // A single enable value, true when the slot is in use. enablers maps entry 1 to
                // -1, which is always enabled, and the other entries to that value, so an unused
                // slot greys every entry except entry 1.
                boolean[] disabledFlags = {Setup.profileValues[currentSaveSlot][0] != 0};
                int[] enablers = {0, -1, 0, 0, 0};
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(14), 1, GameScreen.screenWidth);
                setSlotLayout(difficultyKeys, (menuLayout[currentScreen][1] & 1) == 1, enablers, disabledFlags);
                break;
            }
            case 25:
                // Name entry starts from the stored name when the slot is in use, and from empty
                // otherwise.
                if (Setup.profileValues[currentSaveSlot][0] != 0)
                    nameBuffer = Setup.profileNames[currentSaveSlot];
                else
                    nameBuffer = "";
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(14), 1, GameScreen.screenWidth);
                setItemLayout(charLabels, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 26:
                headerText = TextLayout.encodeWrappedText(messageTitle, 1, GameScreen.screenWidth);
                setTextLayout(messageBody);
                break;
            case 27:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(86), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 28:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(53), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 29:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(87), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 30:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(96), 1, GameScreen.screenWidth);
                // Body is string 94, then GameMidlet.version, then string 95.
                setTextLayout(LanguageStrings.getString(94) + GameMidlet.version + LanguageStrings.getString(95));
                break;
            case 32:
            case 35:
            {
                // Lists every language by name. The header is encoded only once strings are
                // loaded, because screen 35 can appear before any language exists.
                String[] langs = new String[LanguageStrings.getLanguageCount()];
                for (int i = 0; i < langs.length; i++)
                {
                    langs[i] = LanguageStrings.getLanguageName(i);
                }
                if (LanguageStrings.isLoaded())
                {
                    headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(66), 1, GameScreen.screenWidth);
                }
                else
                {
                    headerText = null;
                }
                setItemLayout(langs, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            }
            case 34:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(153), 1, GameScreen.screenWidth);
                setSlotLayout(bonusKeys, (menuLayout[currentScreen][1] & 1) == 1, unlockFlagIdx, Setup.profileFlags[MenuLabels.menuIndex]);
                break;
            case 37:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(164), 0, GameScreen.screenWidth);
                setKeyLayout(yesNoKeys, (menuLayout[currentScreen][1] & 1) == 1);
                // Preselects "no" on this yes/no question.
                selectedIndex = 1;
                break;
            case 38:
                headerText = TextLayout.encodeWrappedText(LanguageStrings.getString(18), 1, GameScreen.screenWidth);
                setKeyLayout(optionKeys, (menuLayout[currentScreen][1] & 1) == 1);
                break;
            case 39:
                headerText = TextLayout.encodeWrappedText(helpTitle, 1, GameScreen.screenWidth);
                setTextLayout(helpBody);
                break;
            case 40:
            {
                headerText = null;
                // Opens on the first of the ten entries. The body is wrapped twice: setTextLayout
                // sizes contentHeight, and bodyLines is what gets drawn, with side margins of
                // width/12. For width 176 that is 176 - 14*2 = 148.
                titleLines = TextLayout.encodeText(LanguageStrings.getString(creditHeaderKeys[0]), 1);
                String bodyTxt;
                setTextLayout(bodyTxt = LanguageStrings.getString(creditBodyKeys[0]));
                bodyLines = TextLayout.encodeWrappedText(bodyTxt, 0, GameScreen.screenWidth - GameScreen.screenWidth / 12 * 2);
                creditSprite = creditSprites[0];
                selectedIndex = 0;
                break;
            }
            case 41:
                // A single space gives the screen a non-null header, so the header height still
                // enters the layout.
                headerText = TextLayout.encodeWrappedText(" ", 1, GameScreen.screenWidth);
                setTextLayout(LanguageStrings.getString(175) + " " + PlayerState.speedLevel + " " + LanguageStrings.getString(176));
                break;
            default:
                break;
        }

        // A horizontal list counts as one 9-pixel row. Otherwise the line heights are added with 4
        // pixels between lines, so three 9-pixel lines give 27 + 2*4 = 35.
        contentHeight = 0;
        if ((menuLayout[currentScreen][1] & 1) != 0)
        {
            contentHeight += 9;
        }
        else if (textLines != null)
        {
            for (int i = 0; i < textLines.length; i++)
                contentHeight += TextLayout.getEncodedHeight(textLines[i]);

            contentHeight += (textLines.length - 1) * 4;
        }

        // Bit 2: the header is fixed at the top of the panel and the view covers the rest of the
        // row height, below the header plus 12 pixels.
        if ((menuLayout[currentScreen][1] & 2) != 0)
        {
            // header stays at the top of the panel, the list scrolls below it
            viewHeight = menuLayout[currentScreen][0] - (TextLayout.getEncodedHeightPadded(headerText) + 12);
            int anyTop = contentTop + TextLayout.getEncodedHeightPadded(headerText) + 12;

            // Content is centred only when it fits and bit 0x20 is set. It is never placed above
            // the header area.
            if (contentHeight > viewHeight || (menuLayout[currentScreen][1] & 0x20) == 0)
            {
                viewTop = anyTop;
            }
            else
            {
                // With contentTop 38, row height 100 and content 35: 38 + (65 >> 1) = 70.
                viewTop = contentTop + (menuLayout[currentScreen][0] - contentHeight >> 1);
                if (viewTop < anyTop)
                {
                    viewTop = anyTop;
                }
            }
        }
        else if ((menuLayout[currentScreen][1] & 4) != 0)
        {
            // Bit 4 keeps viewHeight and viewTop from the previous screen and only re-centres
            // content that fits.
            if (contentHeight <= viewHeight && (menuLayout[currentScreen][1] & 0x20) != 0)
                viewTop = contentTop + (menuLayout[currentScreen][0] - contentHeight >> 1);
        }
        else
        {
            // Here the header scrolls with the text, so its height and gap count in contentHeight
            // and the whole row height is the view.
            contentHeight += TextLayout.getEncodedHeight(headerText) + 12;
            viewHeight = menuLayout[currentScreen][0];

            if (contentHeight <= viewHeight && (menuLayout[currentScreen][1] & 0x20) != 0)
                viewTop = contentTop + (menuLayout[currentScreen][0] - contentHeight >> 1);
            else
                viewTop = contentTop + TextLayout.getEncodedHeight(headerText) + 12;
        }
    }

    /**
     * Handles selection/confirm action for the current screen.
     */
    private static void handleSelect()
    {
        // Every input handler opens with this block. A set GameScreen.hideRequested is cleared, and with
        // setting flag 13 on, sound 0 is started again.
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 1:
                switch (selectedIndex)
                {
                    // Play: the tournament state is cleared first. With setting flag 9 off, a
                    // profile in use is required. Without one, a notice is shown and then the
                    // profile list, with backTarget 12 so the flow comes back to play.
                    case 0:
                        MenuLabels.focus = 0;
                        MenuLabels.dirty = false;
                        if (!Setup.settingFlags[9])
                        {
                            if (MenuLabels.menuIndex != -1 && Setup.profileValues[MenuLabels.menuIndex][0] != 0)
                            {
                                requestScreen(12);
                                return;
                            }
                            backTarget = 12;
                            requestScreen(LanguageStrings.getString(92), LanguageStrings.getString(93), 23);
                            return;
                        }
                        // With setting flag 9 on, the level list opens directly.
                        requestScreen(8);
                        return;
                    case 1:
                        // Profile manager, returning to the main menu.
                        backTarget = 1;
                        requestScreen(23);
                        return;
                    case 2:
                        requestScreen(38);
                        return;
                    case 3:
                        requestScreen(2);
                        return;
                    case 4:
                        requestScreen(37);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (selectedIndex)
                {
                    case 0:
                        requestScreen(5);
                        break;
                    case 1:
                        requestScreen(32);
                        break;
                    case 2:
                        requestScreen(30);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // Kind 5 entries are links. Only entry 2 leads anywhere, to bonus screen 34, and
                // only while its profile flag is set. Other entries act like the right key.
                if (itemKinds[selectedIndex] == 5)
                {
                    switch (selectedIndex)
                    {
                        case 2:
                            if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][itemFlagIdx[selectedIndex]])
                            {
                                if (Setup.settingFlags[13])
                                {
                                    requestScreen(34);
                                    break;
                                }
                                // ask about music first, then continue to the bonus screen
                                unusedCount = 34;
                                // unusedTotal is the screen that "no" on screen 13 returns to.
                                unusedTotal = currentScreen;
                                requestScreen(13);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                handleRight();
                return;
            case 8:
            {
                // A level may start if it is level 0 or its group's profile flag (3 to 6) is set.
                // setLevelLayout and drawMenuContent apply the same rule and must stay in step.
                boolean okToLoad = false;
                switch (GameScreen.patternGroups[selectedIndex])
                {
                    case 0:
                        if (selectedIndex == 0 || (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][3]))
                            okToLoad = true;
                        break;
                    case 1:
                        if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][4])
                            okToLoad = true;
                        break;
                    case 2:
                        if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][5])
                            okToLoad = true;
                        break;
                    case 3:
                        if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][6])
                            okToLoad = true;
                        break;
                    default:
                        break;
                }
                if (okToLoad)
                {
                    GameScreen.gameParam = selectedIndex;
                    // 32809 has bit 0x8000 set, so the transition stops the menu. update() then
                    // requests game state 2 because of this exact id.
                    requestScreen(32809);
                    return;
                }
                break;
            }
            case 9:
                requestScreen(1);
                return;
            case 10:
                // Greyed slots ignore select. A chosen slot is stored in profile value 1 before
                // returning to the profile page.
                if (slotEnabled[selectedIndex])
                {
                    Setup.profileValues[currentSaveSlot][1] = selectedIndex;
                    requestScreen(24);
                    return;
                }
                break;
            case 12:
            {
                boolean available = true;
                // Entry 0 (-1) is always available, and entry 1 needs profile flag 0.
                if (requiredFlagIdx[selectedIndex] != -1)
                    available = Setup.profileFlags[MenuLabels.menuIndex][requiredFlagIdx[selectedIndex]];
                if (available)
                {
                    switch (selectedIndex)
                    {
                        case 0:
                            // Mode 1 plays single levels from the list. Mode 2 marks a tournament
                            // as running and opens its category list.
                            playMode = 1;
                            requestScreen(8);
                            break;
                        case 1:
                            playMode = 2;
                            MenuLabels.focus = 0;
                            MenuLabels.dirty = true;
                            requestScreen(14);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 13:
                // Sets flag 13 from the answer, then continues to the screen stored for that
                // answer.
                switch (selectedIndex)
                {
                    case 0:
                        Setup.settingFlags[13] = true;
                        requestScreen(unusedCount);
                        break;
                    case 1:
                        Setup.settingFlags[13] = false;
                        requestScreen(unusedTotal);
                        break;
                    default:
                        break;
                }
                // When unusedFlag is set and the answer turned sound on, sound 0 starts at once.
                if (unusedFlag)
                {
                    unusedFlag = false;
                    if (Setup.settingFlags[13])
                    {
                        AudioManager.playSound(0, true);
                        return;
                    }
                }
                break;
            case 14:
            {
                boolean available = true;
                // Categories are gated by flags 3 to 6 through menuFlagIdx.
                if (menuFlagIdx[selectedIndex] != -1)
                    available = Setup.profileFlags[MenuLabels.menuIndex][menuFlagIdx[selectedIndex]];
                if (available)
                {
                    MenuLabels.scroll = selectedIndex;
                    requestScreen(15);
                    return;
                }
                break;
            }
            case 15:
                // While rounds remain, the code finds the level for this round: the focus-th
                // level, counting from 0, among those whose group equals scroll, in list order.
                // With groups {0,1,0,0}, scroll 0 and focus 1, it picks index 2.
                if (MenuLabels.focus != MenuLabels.limits[MenuLabels.scroll])
                {
                    int idx = 0;
                    for (int i = 0; i < GameScreen.patternGroups.length; i++)
                    {
                        if (GameScreen.patternGroups[i] == MenuLabels.scroll)
                        {
                            MultiME.out.println("found level: " + idx);
                            if (idx == MenuLabels.focus)
                            {
                                GameScreen.gameParam = i;
                                requestScreen(18);
                            }
                            idx++;
                        }
                    }
                    break;
                }
                // After the last round the tournament ends: the saved resume marker is cleared,
                // the profile is saved and the final result is shown.
                MenuLabels.dirty = false;
                Setup.profileValues[MenuLabels.menuIndex][5] = 0;
                saveRequested = true;
                requestScreen(20);
                return;
            case 17:
                // Saves after each round's results, then shows the standings.
                saveRequested = true;
                requestScreen(15);
                return;
            case 18:
                requestScreen(32809);
                return;
            case 19:
                switch (selectedIndex)
                {
                    case 0:
                        // Leaving a running tournament stores it in profile values 5 to 11 so
                        // requestScreen can offer to resume it. Otherwise the resume marker is
                        // cleared.
                        if (MenuLabels.dirty)
                        {
                            Setup.profileValues[MenuLabels.menuIndex][5] = 1;
                            Setup.profileValues[MenuLabels.menuIndex][6] = MenuLabels.scroll;
                            Setup.profileValues[MenuLabels.menuIndex][7] = MenuLabels.focus;
                            Setup.profileValues[MenuLabels.menuIndex][8] = MenuLabels.labelIds[0];
                            Setup.profileValues[MenuLabels.menuIndex][9] = MenuLabels.labelIds[1];
                            Setup.profileValues[MenuLabels.menuIndex][10] = MenuLabels.labelIds[2];
                            Setup.profileValues[MenuLabels.menuIndex][11] = MenuLabels.labelIds[3];
                        }
                        else
                        {
                            Setup.profileValues[MenuLabels.menuIndex][5] = 0;
                        }
                        saveRequested = true;
                        requestScreen(1);
                        break;
                    case 1:
                        requestScreen(15);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
            {
                boolean flag = false;
                // hover[0] == 0 means player 0 won. For groups 0, 1 and 2 the matching unlock mask
                // is granted if its profile flag is still clear. The mask 2080 has bits 0x20 and
                // 0x800, which become flags 5 and 11.
                if (GameScreen.patternGroups[selectedLevelIndex] == 0 && !Setup.profileFlags[MenuLabels.menuIndex][1] && MenuLabels.hover[0] == 0)
                {
                    requestUnlock(1, 1042);
                    flag = true;
                }
                if (GameScreen.patternGroups[selectedLevelIndex] == 1 && !Setup.profileFlags[MenuLabels.menuIndex][5] && MenuLabels.hover[0] == 0)
                {
                    requestUnlock(1, 2080);
                    flag = true;
                }
                if (GameScreen.patternGroups[selectedLevelIndex] == 2 && !Setup.profileFlags[MenuLabels.menuIndex][6] && MenuLabels.hover[0] == 0)
                {
                    requestUnlock(1, 68);
                    flag = true;
                }
                if (!flag)
                {
                    requestScreen(1);
                    return;
                }
                break;
            }
            case 22:
                // The flags set when screen 22 was laid out are saved on confirm.
                saveRequested = true;
                requestScreen(unlockFlagA);
                break;
            case 23:
                currentSaveSlot = selectedIndex;
                requestScreen(24);
                return;
            case 24:
                switch (selectedIndex)
                {
                    case 0:
                        // Selecting a slot in use makes it the active profile. resetFlag together
                        // with levelDirty makes the next transition write the settings with the
                        // new index, and that slot.
                        if (Setup.profileValues[currentSaveSlot][0] != 0)
                        {
                            levelDirty = true;
                            MenuLabels.menuIndex = currentSaveSlot;
                            if (backTarget == 12)
                            {
                                resetFlag = true;
                                requestScreen(backTarget);
                                break;
                            }
                            resetFlag = true;
                            requestScreen(1);
                        }
                        break;
                    case 1:
                        requestScreen(25);
                        break;
                    case 2:
                        // Slot choice goes straight to screen 10 unless the profile holds a saved
                        // tournament, in which case screen 29 asks first.
                        if (Setup.profileValues[currentSaveSlot][0] != 0)
                        {
                            if (Setup.profileValues[currentSaveSlot][5] == 0)
                            {
                                requestScreen(10);
                                break;
                            }
                            requestScreen(29);
                        }
                        break;
                    case 3:
                        if (Setup.profileValues[currentSaveSlot][0] != 0)
                        {
                            requestScreen(27);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 25:
                // The last key confirms. An empty name marks the slot unused and stays on this
                // screen. A non-empty one marks it used and returns to the profile page.
                if (selectedIndex == charLabels.length - 1)
                {
                    Setup.profileNames[currentSaveSlot] = nameBuffer;
                    if (Setup.profileNames[currentSaveSlot].length() > 0)
                    {
                        Setup.profileValues[currentSaveSlot][0] = 1;
                        requestScreen(24);
                        return;
                    }
                    Setup.profileValues[currentSaveSlot][0] = 0;
                    return;
                }
                // Letters are appended only while the name is shorter than 8, so names hold at
                // most 8 characters.
                if (nameBuffer.length() < 8)
                {
                    nameBuffer = nameBuffer + charLabels[selectedIndex];
                    return;
                }
                break;
            case 26:
                requestScreen(messageReturn);
                return;
            case 27:
                switch (selectedIndex)
                {
                    case 0:
                        // Deleting the active profile also clears the active index to -1.
                        levelDirty = true;
                        Setup.resetProfile(currentSaveSlot);
                        if (MenuLabels.menuIndex == currentSaveSlot)
                            MenuLabels.menuIndex = -1;
                        requestScreen(23);
                        break;
                    case 1:
                        requestScreen(24);
                        break;
                    default:
                        break;
                }
                return;
            case 28:
                switch (selectedIndex)
                {
                    case 0:
                        // "Yes" resumes with the values requestScreen already restored. "No"
                        // discards the saved tournament, and because currentScreen is 28,
                        // requestScreen(12) no longer redirects.
                        requestScreen(15);
                        break;
                    case 1:
                        MenuLabels.dirty = false;
                        Setup.profileValues[MenuLabels.menuIndex][5] = 0;
                        saveRequested = true;
                        requestScreen(12);
                        break;
                    default:
                        break;
                }
                return;
            case 29:
                switch (selectedIndex)
                {
                    case 0:
                        // Changing the slot drops a saved tournament. It also clears the running
                        // one if the slot is the active profile.
                        Setup.profileValues[currentSaveSlot][5] = 0;
                        if (currentSaveSlot == MenuLabels.menuIndex)
                            MenuLabels.dirty = false;
                        levelDirty = true;
                        requestScreen(10);
                        break;
                    case 1:
                        requestScreen(24);
                        break;
                    default:
                        break;
                }
                return;
            case 32:
                // The language is marked dirty only when the choice changed, and the reload
                // happens at the next transition.
                if (selectedIndex != Setup.settingValues[10])
                {
                    Setup.settingValues[10] = selectedIndex;
                    settingsDirty = true;
                }
                requestScreen(2);
                return;
            case 33:
                GameScreen.gameParam = selectedIndex;
                requestScreen(32809);
                return;
            case 34:
            {
                boolean available = true;
                if (unlockFlagIdx[selectedIndex] != -1)
                    available = Setup.profileFlags[MenuLabels.menuIndex][unlockFlagIdx[selectedIndex]];
                if (available)
                {
                    MenuLabels.scroll = selectedIndex;
                    String note;
                    // Entry 4 uses note 157 and the others note 156. The message title is string
                    // 159 plus the entry index.
                    if (selectedIndex != 4)
                        note = LanguageStrings.getString(156);
                    else
                        note = LanguageStrings.getString(157);
                    // The entry's audio set is queued, so the transition into the message loads
                    // and plays it. Confirming the message returns to 34.
                    pendingTrack = selectedIndex;
                    requestScreen(LanguageStrings.getString(159 + selectedIndex),
                            (new StringBuffer()).append(LanguageStrings.getString(155)).append("\n").append(note).append("\n\n")
                            .append(LanguageStrings.getString(158)).toString(), 34);
                    return;
                }
                break;
            }
            case 35:
                if (selectedIndex != Setup.settingValues[10])
                {
                    Setup.settingValues[10] = selectedIndex;
                    settingsDirty = true;
                }
                // Leaves demo mode before asking about sound. resetFlag and settingsDirty make
                // that transition write the settings and load the language.
                demoMode = false;
                resetFlag = true;
                requestScreen(13);
                return;
            case 37:
                switch (selectedIndex)
                {
                    case 0:
                        // 32808 has bit 0x8000 set, so the menu stops. Because it is not 32809,
                        // update() requests game state 6.
                        requestScreen(32808);
                        break;
                    case 1:
                        requestScreen(1);
                        break;
                    default:
                        break;
                }
                return;
            case 38:
                switch (selectedIndex)
                {
                    case 0:
                        helpTitle = LanguageStrings.getString(165);
                        helpBody = LanguageStrings.getString(171);
                        requestScreen(39);
                        break;
                    case 1:
                        helpTitle = LanguageStrings.getString(166);
                        helpBody = LanguageStrings.getString(172);
                        requestScreen(39);
                        break;
                    case 2:
                        helpTitle = LanguageStrings.getString(167);
                        helpBody = LanguageStrings.getString(173);
                        requestScreen(39);
                        break;
                    case 3:
                        requestScreen(40);
                        break;
                    case 4:
                        helpTitle = LanguageStrings.getString(170);
                        helpBody = LanguageStrings.getString(174);
                        requestScreen(39);
                        break;
                    default:
                        break;
                }
                return;
            case 41:
                return;
            default:
                break;
        }
    }

    /**
     * Handles back/cancel navigation for the current screen.
     */
    private static void handleBack()
    {
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 1:
                // Back on the main menu does not leave. It moves the selection to the last entry.
                selectedIndex = lineOffsets.length - 1;
                return;
            case 2:
                resetFlag = true;
                requestScreen(1);
                return;
            case 3:
            case 5:
                resetFlag = true;
                requestScreen(2);
                return;
            case 8:
                // Goes to the play menu when setting flag 9 is off, otherwise to the main menu,
                // the same screens that select on screen 1 entry 0 leads to.
                if (!Setup.settingFlags[9])
                {
                    requestScreen(12);
                    return;
                }
                requestScreen(1);
                return;
            case 10:
                requestScreen(24);
                return;
            case 13:
            case 28:
                // Back is ignored on these questions, so an answer must be chosen.
                return;
            case 14:
                requestScreen(12);
                return;
            case 15:
                // During a tournament, back asks whether to leave. After the last round it ends
                // the tournament like select does.
                if (MenuLabels.focus != MenuLabels.limits[MenuLabels.scroll])
                {
                    requestScreen(19);
                    return;
                }
                MenuLabels.dirty = false;
                Setup.profileValues[MenuLabels.menuIndex][5] = 0;
                saveRequested = true;
                requestScreen(20);
                return;
            case 17:
                return;
            case 18:
                requestScreen(15);
                return;
            case 19:
                return;
            case 22:
                return;
            case 23:
                // In the play flow without a profile in use, back shows the notice again and
                // returns to the list.
                if (backTarget == 12 && (MenuLabels.menuIndex == -1 || Setup.profileValues[MenuLabels.menuIndex][0] == 0))
                {
                    requestScreen(LanguageStrings.getString(92), LanguageStrings.getString(93), 23);
                    return;
                }
                resetFlag = true;
                requestScreen(backTarget);
                return;
            case 24:
                // Viewing a slot in use queues its profile for writing on the way out.
                if (Setup.profileValues[currentSaveSlot][0] != 0)
                {
                    levelDirty = true;
                }
                if (backTarget == 12)
                {
                    if (MenuLabels.menuIndex != -1 && Setup.profileValues[MenuLabels.menuIndex][0] != 0)
                    {
                        resetFlag = true;
                        requestScreen(backTarget);
                        return;
                    }
                    requestScreen(LanguageStrings.getString(92), LanguageStrings.getString(93), 23);
                    return;
                }
                requestScreen(23);
                return;
            case 25:
                if (nameBuffer.length() > 0)
                {
                    nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
                    // the confirm key cannot stay selected once the name is empty
                    if (selectedIndex >= lineOffsets.length - 1 && nameBuffer.length() == 0)
                    {
                        selectedIndex = lineOffsets.length - 2;
                        return;
                    }
                }
                break;
            case 26:
                return;
            case 27:
            case 29:
                requestScreen(24);
                return;
            case 30:
                requestScreen(2);
                return;
            case 31:
                requestScreen(2);
                return;
            case 32:
                requestScreen(2);
                return;
            case 33:
                requestScreen(12);
                return;
            case 34:
                requestScreen(5);
                return;
            case 35:
                return;
            case 38:
                requestScreen(1);
                return;
            case 39:
                requestScreen(38);
                return;
            case 40:
                requestScreen(38);
                return;
            case 41:
                requestScreen(1);
                return;
            default:
                // Any screen without its own case returns to the main menu.
                requestScreen(1);
                break;
        }
    }

    /**
     * Handles left navigation input.
     */
    private static void handleLeft()
    {
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 3:
            case 5:
                // Kinds 1 to 4 step down and wrap to the maximum. For an entry with min 0, max 2
                // and step 1, 0 - 1 = -1 < 0 gives 2.
                if (itemKinds[selectedIndex] != 5 && itemKinds[selectedIndex] != 0)
                {
                    itemValues[selectedIndex] -= itemStep[selectedIndex];
                    if (itemValues[selectedIndex] < itemMin[selectedIndex])
                        itemValues[selectedIndex] = itemMax[selectedIndex];
                    // The value is written back to the settings at once, and only the changed line
                    // is re-encoded.
                    syncOptions(false);
                    updateItems(itemLabelsA, false, selectedIndex);
                    return;
                }
                if (itemKinds[selectedIndex] == 0)
                {
                    // Kind 0 flips between 0 and 1.
                    itemValues[selectedIndex] ^= 1;
                    syncOptions(false);
                    updateItems(itemLabelsA, false, selectedIndex);
                    return;
                }
                break;
            case 40:
                MultiME.out.println("til venstre MENU_INSTRUCTIONS_PICKUP");
                break;
            default:
                break;
        }
    }

    /**
     * Handles right navigation input.
     */
    private static void handleRight()
    {
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 3:
            case 5:
                if (itemKinds[selectedIndex] != 5 && itemKinds[selectedIndex] != 0)
                {
                    // Stepping up wraps to the minimum. With max 2 and step 1, 2 + 1 = 3 > 2 gives
                    // 0.
                    itemValues[selectedIndex] += itemStep[selectedIndex];
                    if (itemValues[selectedIndex] > itemMax[selectedIndex])
                        itemValues[selectedIndex] = itemMin[selectedIndex];
                    syncOptions(false);
                    updateItems(itemLabelsA, false, selectedIndex);
                    return;
                }
                if (itemKinds[selectedIndex] == 0)
                {
                    itemValues[selectedIndex] ^= 1;
                    syncOptions(false);
                    updateItems(itemLabelsA, false, selectedIndex);
                    return;
                }
                break;
            case 40:
                MultiME.out.println("til h\u00f8jre MENU_INSTRUCTIONS_PICKUP");
                break;
            default:
                break;
        }
    }

    /**
     * On the name screen with a non-empty name, up jumps to the confirm key. Screen 10 ignores the
     * key.
     */
    private static void handleUp()
    {
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 10:
                return;
            case 25:
                if (nameBuffer.length() > 0)
                    selectedIndex = charLabels.length - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Same as handleUp: on the name screen with a non-empty name, down jumps to the confirm key.
     */
    private static void handleDown()
    {
        if (GameScreen.hideRequested)
        {
            GameScreen.hideRequested = false;
            MultiME.out.println(Setup.settingFlags[13]);
            if (Setup.settingFlags[13])
                AudioManager.playSound(0, true);
        }

        switch (currentScreen)
        {
            case 10:
                return;
            case 25:
                if (nameBuffer.length() > 0)
                    selectedIndex = charLabels.length - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Clears layout buffers related to text/items.
     */
    private static void clearLayout()
    {
        // itemKinds is cleared so non-option screens draw no value arrows. The rows are nulled
        // before the array is dropped.
        itemKinds = null;
        if (textLines != null)
        {
            for (int i = 0; i < textLines.length; i++)
            {
                textLines[i] = null;
            }
            textLines = null;
        }
    }

    /**
     * One wrapped block, 10 pixels narrower than the screen, with offset 0. The text screens
     * scroll it through scrollPixel.
     */
    private static void setTextLayout(String str)
    {
        clearLayout();
        textLines = new int[1][];
        lineOffsets = new int[1];
        lineOffsets[0] = 0;
        textLines[0] = TextLayout.encodeWrappedText(str, 0, GameScreen.screenWidth - 10);
    }

    /**
     * Horizontal lists advance by text width plus 20 pixels, vertical ones by padded height plus
     * 4. Widths 30 and 40 give offsets 0 and 50.
     */
    private static void setItemLayout(String[] items, boolean useStringWidth)
    {
        clearLayout();
        textLines = new int[items.length][];
        lineOffsets = new int[items.length];
        int lineY = 0;
        for (int i = 0; i < items.length; i++)
        {
            textLines[i] = TextLayout.encodeText(items[i], 0);
            lineOffsets[i] = lineY;
            if (useStringWidth)
                lineY += 20 + TextLayout.getEncodedWidth(textLines[i]);
            else
                lineY += 4 + TextLayout.getEncodedHeightPadded(textLines[i]);
        }
    }

    /**
     * One row per level name. Locked levels are encoded in font 2 using the same group-flag rule
     * as handleSelect case 8.
     */
    private static void setLevelLayout(boolean useStringWidth)
    {
        clearLayout();

        String[] items = GameScreen.patternNames;
        int[] levelFlags = GameScreen.patternGroups;

        textLines = new int[items.length][];
        lineOffsets = new int[items.length];

        int lineY = 0;
        for (int i = 0; i < items.length; i++)
        {
            boolean flag = false;

            switch (levelFlags[i])
            {
                case 0:
                    if (i == 0 || (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][3]))
                        flag = true;
                    break;
                case 1:
                    if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][4])
                        flag = true;
                    break;
                case 2:
                    if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][5])
                        flag = true;
                    break;
                case 3:
                    if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][6])
                        flag = true;
                    break;
                default:
                    break;
            }

            // locked levels use the disabled font
            if (flag)
                textLines[i] = TextLayout.encodeText(items[i], 0);
            else
                textLines[i] = TextLayout.encodeText(items[i], 2);

            lineOffsets[i] = lineY;
            if (useStringWidth)
                lineY += 20 + TextLayout.getEncodedWidth(textLines[i]);
            else
                lineY += 4 + TextLayout.getEncodedHeightPadded(textLines[i]);
        }
    }

    /**
     * One row per string key, all in font 0, with the same spacing rule as setItemLayout.
     */
    private static void setKeyLayout(int[] keys, boolean useStringWidth)
    {
        clearLayout();
        textLines = new int[keys.length][];
        lineOffsets = new int[keys.length];
        int lineY = 0;
        for (int i = 0; i < keys.length; i++)
        {
            textLines[i] = TextLayout.encodeText(LanguageStrings.getString(keys[i]), 0);
            lineOffsets[i] = lineY;
            if (useStringWidth)
                lineY += 20 + TextLayout.getEncodedWidth(textLines[i]);
            else
                lineY += 4 + TextLayout.getEncodedHeightPadded(textLines[i]);
        }
    }

    /**
     * Lays out a list of string keys, greying out entries that are not enabled.
     *
     * @param argKeys keys
     * @param argUseStringWidth use string width layout
     * @param argEnableFlags index into argEnableValues per entry; -1 means always enabled
     * @param argEnableValues enabled states, or null to enable all entries
     */
    private static void setSlotLayout(int[] argKeys, boolean argUseStringWidth, int[] argEnableFlags, boolean[] argEnableValues)
    {
        clearLayout();
        textLines = new int[argKeys.length][];
        lineOffsets = new int[argKeys.length];
        int lineY = 0;
        for (int i = 0; i < argKeys.length; i++)
        {
            boolean enabled = true;
            // A null argEnableValues or a -1 index leaves the entry enabled. Other indexes pick an
            // enabled state from argEnableValues.
            if (argEnableValues != null && argEnableFlags[i] != -1)
                enabled = argEnableValues[argEnableFlags[i]];

            textLines[i] = TextLayout.encodeText(LanguageStrings.getString(argKeys[i]), enabled ? 0 : 2);

            lineOffsets[i] = lineY;
            if (argUseStringWidth)
                lineY += 20 + TextLayout.getEncodedWidth(textLines[i]);
            else
                lineY += 4 + TextLayout.getEncodedHeightPadded(textLines[i]);
        }
    }

    /**
     * Builds the option lines, or rebuilds only the line at index (index -1 rebuilds all).
     */
    private static void updateItems(int[] keys, boolean useStringWidth, int index)
    {
        int lineY = 0;
        int from;
        int to;
        // Index -1 rebuilds every line and its offset. Any other index replaces only that line and
        // keeps lineOffsets, so a change of line width does not move a vertical list.
        if (index == -1)
        {
            if (textLines != null)
            {
                for (int i = 0; i < textLines.length; i++)
                {
                    textLines[i] = null;
                }
                textLines = null;
            }

            textLines = new int[keys.length][];
            lineOffsets = new int[keys.length];
            from = 0;
            to = keys.length;
        }
        else
        {
            from = index;
            to = index + 1;

            // An index beyond the current rows returns without change.
            if (from > textLines.length - 1)
                return;
            if (to > textLines.length)
                return;
            if (textLines != null)
            {
                for (int i = from; i < to; i++)
                    textLines[i] = null;
            }
        }

        for (int i = from; i < to; i++)
        {
            String str = LanguageStrings.getString(keys[i]);

            int font = 0;
            // Kind 0 appends string 57 or 58 by value, kind 1 the number itself, and kind 4 string
            // 97, 98 or 99 for values 0, 1 and others.
            switch (itemKinds[i])
            {
                case 0:
                    if (itemValues[i] != 0)
                    {
                        str = str + " " + LanguageStrings.getString(57);
                        break;
                    }
                    str = str + " " + LanguageStrings.getString(58);
                    break;
                case 1:
                    str = str + " " + itemValues[i];
                    break;
                case 4:
                    if (itemValues[i] == 0)
                    {
                        str = str + " " + LanguageStrings.getString(97);
                        break;
                    }
                    if (itemValues[i] == 1)
                    {
                        str = str + " " + LanguageStrings.getString(98);
                        break;
                    }
                    str = str + " " + LanguageStrings.getString(99);
                    break;
                case 5:
                    // A link stays in font 0 only while an active profile has its flag set.
                    // Otherwise it uses font 2.
                    if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][itemFlagIdx[i]])
                        break;
                    font = 2;
                    break;
                default:
                    break;
            }

            textLines[i] = TextLayout.encodeText(str, font);
            // lineY still advances for a single-line rebuild, but offsets are written only when
            // everything is rebuilt.
            if (index == -1)
                lineOffsets[i] = lineY;
            if (useStringWidth)
                lineY += 20 + TextLayout.getEncodedWidth(textLines[i]);
            else
                lineY += 4 + TextLayout.getEncodedHeightPadded(textLines[i]);
        }
    }

    /**
     * Updates screen state each frame (transition, input, highlight).
     */
    public static void update()
    {
        if (!exiting)
        {
            // A pending GameScreen exit request is cleared, and the menu tune restarts if sound is
            // on.
            if (GameScreen.exitRequested)
            {
                GameScreen.exitRequested = false;
                if (Setup.settingFlags[13])
                {
                    MultiME.out.println("play tune!");
                    AudioManager.playSound(0, true);
                }
            }
            // The transition runs first, so the input test below sees this frame's timer.
            updateTransition();
            // Input is read only when the panel is fully open and neither blocking flag is set.
            if (transitionTimer == 384 && !debugMode && !pauseFlag)
            {
                // Pending bits 0x200 and 0x100 select, 0x400 goes back, 4 and 0x20 move left and
                // right, and 2 and 0x40 move up and down.
                if ((TextLayout.getLastKeyPending() & 0x200) != 0 || (TextLayout.getLastKeyPending() & 0x100) != 0)
                {
                    handleSelect();
                }

                // When back is pressed, the direction keys are skipped for this frame.
                if ((TextLayout.getLastKeyPending() & 0x400) != 0)
                {
                    handleBack();
                }
                else if ((menuLayout[currentScreen][1] & 1) == 1)
                {
                    // horizontal list: left/right moves the selection
                    if ((TextLayout.getLastKeyPending() & 4) != 0)
                    {
                        // On screen 40 the selection wraps over the ten entries, not lineOffsets,
                        // which has a single text block there.
                        MultiME.out.println(selectedIndex);
                        selectedIndex--;

                        if (currentScreen == 40)
                        {
                            if (selectedIndex < 0)
                                selectedIndex = creditBodyKeys.length - 1;
                        }
                        else if (currentScreen != 25)
                        {
                            // On the name screen with an empty name, the confirm key is skipped.
                            // With 26 letters plus confirm, left from 0 lands on 25.
                            if (selectedIndex < 0)
                                selectedIndex = lineOffsets.length - 1;
                        }
                        else if (nameBuffer.length() > 0)
                        {
                            if (selectedIndex < 0)
                                selectedIndex = lineOffsets.length - 1;
                        }
                        else if (selectedIndex < 0)
                            selectedIndex = lineOffsets.length - 2;
                    }
                    if ((TextLayout.getLastKeyPending() & 0x20) != 0)
                    {
                        MultiME.out.println(selectedIndex);
                        selectedIndex++;

                        if (currentScreen == 40)
                        {
                            if (selectedIndex >= creditBodyKeys.length)
                                selectedIndex = 0;
                        }
                        else if (currentScreen != 25)
                        {
                            if (selectedIndex >= lineOffsets.length)
                                selectedIndex = 0;
                        }
                        else if (nameBuffer.length() > 0)
                        {
                            if (selectedIndex >= lineOffsets.length)
                                selectedIndex = 0;
                        }
                        else if (selectedIndex >= lineOffsets.length - 1)
                            selectedIndex = 0;
                    }

                    // Up and down read the held-key state, not the pending presses.
                    if ((TextLayout.getLastKeyState() & 2) != 0)
                    {
                        handleUp();
                    }

                    if ((TextLayout.getLastKeyState() & 0x40) != 0)
                    {
                        handleDown();
                    }

                    // Moves scrollOffset 160/256 of the way to the selected entry's centre each
                    // frame. From 0 toward 100 it goes to 62, then to 85.
                    if (currentScreen != 40)
                        scrollOffset += (lineOffsets[selectedIndex] + (TextLayout.getEncodedWidth(textLines[selectedIndex]) >> 1) - scrollOffset) * 160 >> 8;
                }
                else if ((menuLayout[currentScreen][1] & 0x10) != 0)
                {
                    // vertical list with adjustable values
                    if ((TextLayout.getLastKeyPending() & 4) != 0)
                    {
                        handleLeft();
                    }

                    if ((TextLayout.getLastKeyPending() & 0x20) != 0)
                    {
                        handleRight();
                    }

                    // Up and down wrap around the list, and each also does the same sound restart
                    // as the handlers.
                    if ((TextLayout.getLastKeyPending() & 2) != 0)
                    {
                        if (GameScreen.hideRequested)
                        {
                            GameScreen.hideRequested = false;
                            MultiME.out.println(Setup.settingFlags[13]);
                            if (Setup.settingFlags[13])
                                AudioManager.playSound(0, true);
                        }

                        selectedIndex--;
                        if (selectedIndex < 0)
                            selectedIndex = lineOffsets.length - 1;
                    }

                    if ((TextLayout.getLastKeyPending() & 0x40) != 0)
                    {
                        if (GameScreen.hideRequested)
                        {
                            GameScreen.hideRequested = false;
                            MultiME.out.println(Setup.settingFlags[13]);
                            if (Setup.settingFlags[13])
                                AudioManager.playSound(0, true);
                        }

                        selectedIndex++;
                        if (selectedIndex >= lineOffsets.length)
                            selectedIndex = 0;
                    }
                }
                else if (contentHeight > viewHeight)
                {
                    // plain text that does not fit: scroll it
                    int maxScroll = contentHeight - viewHeight + 9;

                    // Held keys scroll 3 pixels per frame.
                    if ((TextLayout.getLastKeyState() & 2) != 0)
                    {
                        scrollPixel -= 3;
                    }

                    if ((TextLayout.getLastKeyState() & 0x40) != 0)
                    {
                        scrollPixel += 3;
                    }

                    // Clamped to 0 and to contentHeight - viewHeight + 9. For 150 against 88 the
                    // maximum is 71.
                    if (scrollPixel < 0)
                        scrollPixel = 0;
                    if (scrollPixel > maxScroll)
                        scrollPixel = maxScroll;
                }
            }
            animCounter++;
            // Gives a triangle wave over 32 frames: a count of 20 gives 32 - 20 = 12. Shifted left
            // by 4 it becomes a blend weight from 0 to 256, grey to white.
            int pulse = animCounter & 31;
            if (pulse > 15)
                pulse = 32 - pulse;
            highlightColor = TextLayout.blendColor(0x404040, 0xFFFFFF, pulse << 4);
            updateSelectionPreview();
            return;
        }

        // While exiting, the state request is repeated every frame: 32809 asks for state 2 and any
        // other id for state 6.
        if (requestedScreen == 32809)
        {
            GameScreen.requestState(2);
            return;
        }
        GameScreen.requestState(6);
    }

    /**
     * Updates preview/value display state based on selection.
     */
    private static void updateSelectionPreview()
    {
        switch (currentScreen)
        {
            case 8:
                // The three level info lines are re-encoded only when the selection changes.
                if (selectedIndex != selectedLevelIndex)
                {
                    selectedLevelIndex = selectedIndex;
                    levelIndex = selectedIndex;

                    selectedNameGfx = TextLayout.encodeText(GameScreen.patternNames[levelIndex], 0);
                    selectedValueGfx = TextLayout.encodeText(LanguageStrings.getString(31 + GameScreen.patternGroups[levelIndex]), 0);
                    selectedHelpGfx = TextLayout.encodeText(TextLayout.formatFixed(GameScreen.patternDelays[levelIndex], 3) + LanguageStrings.getString(30), 0);
                    return;
                }
                break;
            case 10:
                // fade the stats out before switching to the new selection, then fade in
                if (selectedIndex != selectedTrack)
                {
                    // Steps of 20 take 13 frames to fade from 256 to 0, and only then does the
                    // shown slot follow the selection.
                    sliderValue -= 20;
                    if (sliderValue < 0)
                    {
                        sliderValue = 0;
                        selectedTrack = selectedIndex;
                        return;
                    }
                    break;
                }
                sliderValue += 20;
                if (sliderValue > 256)
                {
                    sliderValue = 256;
                    return;
                }
                break;
            case 40:
                // A new entry replaces the title, body and sprite. The body is wrapped here to
                // width - 15.
                if (selectedIndex != creditIndex)
                {
                    creditIndex = selectedIndex;
                    titleLines = TextLayout.encodeText(LanguageStrings.getString(creditHeaderKeys[creditIndex]), 1);

                    String bdy2;
                    setTextLayout(bdy2 = LanguageStrings.getString(creditBodyKeys[creditIndex]));
                    bodyLines = TextLayout.encodeWrappedText(bdy2, 0, GameScreen.screenWidth - 15);
                    creditSprite = creditSprites[creditIndex];
                }
                break;
            default:
                break;
        }
    }

    private static void drawMenuContent(Graphics g)
    {
        // nextY tracks where the list starts after the header has been accounted for.
        int nextY = viewTop;
        if (headerText != null)
        {
            int textX = GameScreen.screenWidth - TextLayout.getEncodedWidth(headerText) >> 1;
            int headerY;
            // A header that scrolls with the text moves the list below it. A fixed header sits at
            // contentTop + 2 and only the list moves by scrollPixel.
            if ((menuLayout[currentScreen][1] & 2) == 0)
            {
                headerY = nextY;
                nextY += 12 + TextLayout.getEncodedHeightPadded(headerText) - scrollPixel;
            }
            else
            {
                headerY = contentTop + 2;
                nextY -= scrollPixel;
            }
            TextLayout.drawEncodedLine(g, headerText, textX, headerY);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // The selection bar is drawn only when the panel is fully open and bit 0x10 is set. It is
        // clipped to the view plus 6 pixels on each side.
        if (transitionTimer == 384 && (menuLayout[currentScreen][1] & 0x10) != 0)
        {
            g.setClip(0, viewTop - 6, GameScreen.screenWidth, viewHeight + 12);
            // The bar starts one pixel above the selected row. The two tile rows frame it above
            // and below.
            int boxY = nextY + lineOffsets[selectedIndex] - 1;
            int boxX = 0;
            for (int i = 0; i < tileRepeatX; i++)
            {
                menuSprites[2].draw(g, boxX, boxY - tileOffsetY, 1, false);
                menuSprites[1].draw(g, boxX, boxY + TextLayout.getEncodedHeightPadded(textLines[selectedIndex]) + 2, 1, false);
                boxX += tileStepX;
            }

            g.setColor(highlightColor);
            g.fillRect(0, boxY, GameScreen.screenWidth, TextLayout.getEncodedHeightPadded(textLines[selectedIndex]) + 2);

            // arrows for values that can be changed with left/right
            if (itemKinds != null && itemKinds[selectedIndex] >= 1 && itemKinds[selectedIndex] <= 4)
            {
                // ART alternates between 0 and 1 every four frames, so the arrows bob by one
                // pixel.
                int ART = (GameScreen.frameCount & 4) >> 2;
                menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), boxY + 1, 1, false);
                menuSprites[6].draw(g, ART, boxY + 1, 1, false);
            }
        }

        if (!exiting)
        {
            switch (currentScreen)
            {
                case 1:
                case 2:
                case 3:
                case 5:
                case 9:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                case 37:
                case 38:
                case 39:
                case 41:
                    // Each row is centred and drawn only within the view band from viewTop to
                    // viewTop + viewHeight.
                    if (textLines != null && lineOffsets != null)
                    {
                        for (int i = 0; i < textLines.length; i++)
                        {
                            TextLayout.drawEncodedRange(g, textLines[i], GameScreen.screenWidth - TextLayout.getEncodedWidth(textLines[i]) >> 1,
                                    nextY + lineOffsets[i], viewTop, viewTop + viewHeight);
                        }
                    }
                    break;
                case 8:
                case 18:
                {
                    // Same unlock rule as handleSelect case 8, applied to selectedIndex.
                    boolean unlocked = false;
                    switch (GameScreen.patternGroups[selectedIndex])
                    {
                        case 0:
                            if (selectedIndex == 0 || (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][3]))
                                unlocked = true;
                            break;
                        case 1:
                            if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][4])
                                unlocked = true;
                            break;
                        case 2:
                            if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][5])
                                unlocked = true;
                            break;
                        case 3:
                            if (MenuLabels.menuIndex != -1 && Setup.profileFlags[MenuLabels.menuIndex][6])
                                unlocked = true;
                            break;
                        default:
                            break;
                    }
                    if (unlocked)
                    {
                        // Three caption and value pairs: each caption takes 10 pixels and each
                        // value 11, with values indented by 7.
                        int infoY = viewTop - 2;
                        int infoX = GameScreen.screenWidth / 4;
                        if (selectedNameGfx != null && titleLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, titleLeft, infoX, infoY);
                            infoY += 10;
                            TextLayout.drawEncodedLine(g, selectedNameGfx, infoX + 7, infoY);
                            infoY += 11;
                        }
                        if (selectedValueGfx != null && valueLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, valueLeft, infoX, infoY);
                            infoY += 10;
                            if (unlocked)
                                TextLayout.drawEncodedLine(g, selectedValueGfx, infoX + 7, infoY);
                            else
                                TextLayout.drawEncodedLine(g, offIconGfx, infoX + 7, infoY);
                            infoY += 11;
                        }
                        if (selectedHelpGfx != null && helpLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, helpLeft, infoX, infoY);
                            infoY += 10;
                            if (unlocked)
                                TextLayout.drawEncodedLine(g, selectedHelpGfx, infoX + 7, infoY);
                            else
                                TextLayout.drawEncodedLine(g, offIconGfx, infoX + 7, infoY);
                        }
                        // Screen 18 shows the details without the level strip.
                        if (currentScreen == 18)
                            break;
                        if (textLines != null && lineOffsets != null)
                        {
                            // The level strip sits 11 pixels above the bottom of the view. Each
                            // name is placed at its offset minus scrollOffset plus half the width,
                            // so the selected name is centred, and clipped short of the arrow
                            // sprites.
                            int rowY = viewTop + viewHeight - 11;
                            for (int i = 0; i < textLines.length; i++)
                            {
                                TextLayout.drawEncodedClipped(g, textLines[i], lineOffsets[i] - scrollOffset + (GameScreen.screenWidth >> 1), rowY, menuSprites[7].getWidth() + 2);
                            }
                            int ART = (GameScreen.frameCount & 4) >> 2;
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), rowY, 1, false);
                            menuSprites[6].draw(g, ART, rowY, 1, false);
                        }
                    }
                    else
                    {
                        // locked level: blink the placeholder instead of the details
                        int infoY = viewTop - 2;
                        // For a locked level the captions stay, and the placeholder in place of
                        // each value blinks with frame bit 4.
                        int infoX = GameScreen.screenWidth / 4;
                        if (selectedNameGfx != null && titleLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, titleLeft, infoX, infoY);
                            infoY += 10;
                            if ((GameScreen.frameCount & 4) == 0)
                                TextLayout.drawEncodedLine(g, noIconGfx, infoX + 7, infoY);
                            infoY += 11;
                        }
                        if (selectedValueGfx != null && valueLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, valueLeft, infoX, infoY);
                            infoY += 10;
                            if ((GameScreen.frameCount & 4) == 0)
                            {
                                if (unlocked)
                                    TextLayout.drawEncodedLine(g, noIconGfx, infoX + 7, infoY);
                                else
                                    TextLayout.drawEncodedLine(g, noIconGfx, infoX + 7, infoY);
                            }
                            infoY += 11;
                        }
                        if (selectedHelpGfx != null && helpLeft != null)
                        {
                            TextLayout.drawEncodedLine(g, helpLeft, infoX, infoY);
                            infoY += 10;
                            if ((GameScreen.frameCount & 4) == 0)
                            {
                                if (unlocked)
                                    TextLayout.drawEncodedLine(g, noIconGfx, infoX + 7, infoY);
                                else
                                    TextLayout.drawEncodedLine(g, noIconGfx, infoX + 7, infoY);
                            }
                        }
                    }
                    // The strip is drawn here for both branches, screen 8 only.
                    if (currentScreen == 18 || textLines == null || lineOffsets == null)
                        break;
                    int rowY = viewTop + viewHeight - 11;
                    for (int i = 0; i < textLines.length; i++)
                    {
                        TextLayout.drawEncodedClipped(g, textLines[i], lineOffsets[i] - scrollOffset + (GameScreen.screenWidth >> 1), rowY, menuSprites[7].getWidth() + 2);
                    }
                    int ART = (GameScreen.frameCount & 4) >> 2;
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), rowY, 1, false);
                    menuSprites[6].draw(g, ART, rowY, 1, false);
                    break;
                }
                case 10:
                {
                    if (moneyIconGfx != null)
                    {
                        // Colour blends from orange to white as sliderValue rises, and the bars
                        // grow through applyCurve of the same value.
                        g.setColor(TextLayout.blendColor(0xFF4800, 0xFFFFFF, sliderValue));
                        int curve = TextLayout.applyCurve(sliderValue);
                        // Places the block so a 55-pixel stack is centred vertically.
                        int bodyY = GameScreen.screenHeight - 55 >> 1;
                        TextLayout.drawEncodedLine(g, moneyIconGfx, 4, bodyY);
                        bodyY += 10;
                        if (slotEnabled[selectedTrack])
                        {
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            // Bar length is the slot's stat times the curved scale. With
                            // gaugeScale 44 and curve 256 the scale is 44, and a stat of 128 gives
                            // 128 * 44 >> 8 = 22 pixels.
                            g.fillRect(8, bodyY, GameScreen.gridWidths[selectedTrack] * (gaugeScale * curve >> 8) >> 8, 6);
                        }
                        bodyY += 9;
                        TextLayout.drawEncodedLine(g, statBarGfxA, 4, bodyY);
                        bodyY += 10;
                        if (slotEnabled[selectedTrack])
                        {
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            g.fillRect(8, bodyY, GameScreen.gridHeights[selectedTrack] * (gaugeScale * curve >> 8) >> 8, 6);
                        }
                        bodyY += 9;
                        TextLayout.drawEncodedLine(g, statBarGfxB, 4, bodyY);
                        bodyY += 10;
                        if (slotEnabled[selectedTrack])
                        {
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            g.fillRect(8, bodyY, GameScreen.gridSizes[selectedTrack] * (gaugeScale * curve >> 8) >> 8, 6);
                            // Sprite 26 plus the slot is centred in the right two thirds of the
                            // screen.
                            menuSprites[26 + selectedTrack].draw(g, GameScreen.screenWidth / 3 + (GameScreen.screenWidth * 2 / 3 - menuSprites[27].getWidth() >> 1),
                                    GameScreen.screenHeight - menuSprites[27].getHeight() >> 1, 1, false);
                        }
                    }
                    if (textLines != null && lineOffsets != null)
                    {
                        int rowY = viewTop + viewHeight - 11;
                        for (int i = 0; i < textLines.length; i++)
                        {
                            TextLayout.drawEncodedClipped(g, textLines[i], lineOffsets[i] - scrollOffset + (GameScreen.screenWidth >> 1), rowY, menuSprites[7].getWidth() + 2);
                        }
                        int ART = (GameScreen.frameCount & 4) >> 2;
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), rowY, 1, false);
                        menuSprites[6].draw(g, ART, rowY, 1, false);
                    }
                    // A disabled slot blinks the placeholder in the right half of the screen.
                    if (!slotEnabled[selectedTrack] && (GameScreen.frameCount & 4) != 0)
                    {
                        TextLayout.drawEncodedLine(g, noIconGfx,
                                (GameScreen.screenWidth >> 1) + ((GameScreen.screenWidth >> 1) - TextLayout.getEncodedWidth(noIconGfx) >> 1) - 10,
                                GameScreen.screenHeight - TextLayout.getEncodedHeightPadded(noIconGfx) >> 1);
                    }
                    break;
                }
                case 25:
                {
                    // draw the selected key in the highlight font
                    textLines[selectedIndex][1] = 2;
                    // Element 1 of the encoded row is set to 2 only for this draw and reset to 0
                    // below, so the stored layout stays in font 0.
                    if (textLines != null && lineOffsets != null)
                    {
                        int rowY = viewTop + viewHeight - 11;
                        for (int i = 0; i < textLines.length; i++)
                        {
                            TextLayout.drawEncodedClipped(g, textLines[i], lineOffsets[i] - scrollOffset + (GameScreen.screenWidth >> 1), rowY, menuSprites[7].getWidth() + 2);
                        }
                        int ART = (GameScreen.frameCount & 4) >> 2;
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), rowY, 1, false);
                        menuSprites[6].draw(g, ART, rowY, 1, false);
                    }
                    textLines[selectedIndex][1] = 0;

                    // Title and typed name sit just above the vertical middle of the view.
                    int textY = contentTop + ((viewHeight >> 1) - 9 + 1);
                    if (titleGfx != null)
                    {
                        TextLayout.drawEncodedLine(g, titleGfx, GameScreen.screenWidth - TextLayout.getEncodedWidth(titleGfx) >> 1, textY);
                        textY += 11;
                    }
                    int[] nameGfx;
                    // The name is encoded again each frame, so typed characters show at once.
                    if (nameBuffer != null && (nameGfx = TextLayout.encodeText(nameBuffer, 0)) != null)
                    {
                        TextLayout.drawEncodedLine(g, nameGfx, GameScreen.screenWidth - TextLayout.getEncodedWidth(nameGfx) >> 1, textY);
                    }
                    break;
                }
                case 40:
                {
                    int textX = GameScreen.screenWidth - TextLayout.getEncodedWidth(titleLines) >> 1;
                    int textY = contentTop - 2;
                    TextLayout.drawEncodedLine(g, titleLines, textX, textY);
                    int bodY;
                    if (creditSprites[creditIndex] != null)
                    {
                        int dy = (GameScreen.screenHeight - creditSprites[creditIndex].getHeight() >> 1) - 20;
                        // Entries below 7 draw their own sprite. Entries 7 and 8 switch to sprite
                        // 10 or 11 for two frames of every four.
                        if (selectedIndex < 7)
                        {
                            creditSprites[creditIndex].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                        }
                        else
                        {
                            // some pickups alternate between two frames
                            int phase = GameScreen.frameCount % 4;
                            if (selectedIndex == 7)
                            {
                                if (phase < 2)
                                    creditSprites[creditIndex].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                                else
                                    creditSprites[10].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                            }
                            if (selectedIndex == 8)
                            {
                                if (phase < 2)
                                    creditSprites[creditIndex].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                                else
                                    creditSprites[11].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                            }
                            if (selectedIndex == 9)
                            {
                                creditSprites[creditIndex].draw(g, GameScreen.screenWidth - creditSprite.getWidth() >> 1, dy, 1, false);
                            }
                        }
                        // Body text starts 3 pixels below the sprite, or at y 85 when there is no
                        // sprite.
                        bodY = dy + creditSprite.getHeight() + 3;
                    }
                    else
                    {
                        bodY = 85;
                    }
                    int bodX = GameScreen.screenWidth / 15;
                    TextLayout.drawEncodedLine(g, bodyLines, bodX, bodY);
                    int ART = (GameScreen.frameCount & 4) >> 2;
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // Left and right arrows at mid-height signal that the entries can be paged.
                    menuSprites[7].draw(g, GameScreen.screenWidth - (menuSprites[7].getWidth() + ART), GameScreen.screenHeight >> 1, 1, false);
                    menuSprites[6].draw(g, ART, GameScreen.screenHeight >> 1, 1, false);
                    break;
                }
                default:
                    break;
            }

            // scroll bar for text that does not fit
            if (contentHeight > viewHeight && (menuLayout[currentScreen][1] & 0x10) == 0)
            {
                // Thumb size is the visible share of the track. With viewHeight 88 and
                // contentHeight 150: 86*88/150 = 50, travel 36, and scrollPixel 71 gives position
                // 36.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                int trackHeight = viewHeight;
                int scrollHeight = (trackHeight - 2) * viewHeight / contentHeight;
                int travel = trackHeight - 2 - scrollHeight;
                int scrollPos = travel * scrollPixel / (contentHeight - viewHeight + 9);
                g.setColor(0);
                g.fillRect(GameScreen.screenWidth - 4, viewTop, 3, trackHeight);
                g.setColor(0xFF5810);
                // Shortens the thumb so it ends inside the track.
                if (scrollPos + 1 + scrollHeight >= trackHeight)
                    scrollHeight -= 1 + (scrollPos + 1 + scrollHeight - trackHeight);
                g.fillRect(GameScreen.screenWidth - 3, viewTop + scrollPos + 1, 1, scrollHeight);
            }
        }
    }

    /**
     * Renders the current screen and overlays.
     */
    public static void render(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        if (!exiting)
        {
            // The panel band spans panelHeight around centerY and grows as fadeLevel rises.
            int backgroundY0 = centerY - (panelHeight >> 1);
            int backgroundY1 = centerY + (panelHeight >> 1);
            // INTRO grows from 0 to 7 pixels with fadeLevel and pushes the frame bars outward. ART
            // grows from 0 to 10 with fadeAlpha and offsets the side pieces in opposite
            // directions.
            int INTRO = 7 * fadeLevel >> 8;
            int header = centerY - (panelHeight >> 1) - INTRO + 3;
            int bodyY = centerY + (panelHeight >> 1) + INTRO - 3;
            int ART = fadeAlpha * 10 >> 8;

            g.setColor(0xFF4800);
            g.fillRect(0, backgroundY0, GameScreen.screenWidth, backgroundY1 - backgroundY0);

            int ART2 = menuSprites[24].getWidth();
            int bgImgY = backgroundY0 - topBarHeight;
            int ACO = backgroundY1 - menuSprites[10].getHeight() + bottomBarHeight;
            int ACO2 = 0;

            // shadows behind the panel
            for (int i = 0; i < tileCount; i++)
            {
                // Each pass moves one tile width further from the panel, left and right, until
                // tileCount tiles reach the screen edges.
                menuSprites[21].draw(g, panelX - ART2 - ACO2 - ART, bgImgY + 7, 1, false);
                menuSprites[22].draw(g, panelX + topBarWidth + ACO2 - ART, bgImgY + 7, 1, false);

                menuSprites[18].draw(g, panelX - ART2 - ACO2 + ART, ACO - 7, 1, false);
                menuSprites[19].draw(g, panelX + topBarWidth + ACO2 + ART, ACO - 7, 1, false);

                ACO2 += ART2;
            }

            menuSprites[20].draw(g, panelX - ART, bgImgY + 7, 1, false);
            menuSprites[17].draw(g, panelX + ART, ACO - 7, 1, false);

            // Content is drawn before the frame and cover, so text running past the panel is
            // painted over.
            drawMenuContent(g);

            // cover everything outside the panel
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The area above and below the panel frame is filled with near-white.
            g.setColor(0xFAFAFA);
            g.fillRect(0, 0, GameScreen.screenWidth, backgroundY0 - menuSprites[13].getHeight());
            g.fillRect(0, backgroundY1 + menuSprites[10].getHeight(), GameScreen.screenWidth, GameScreen.screenHeight - backgroundY0 - menuSprites[10].getHeight());

            // Black lines of INTRO thickness widen as the panel opens.
            g.setColor(0);
            g.fillRect(0, backgroundY0 - menuSprites[13].getHeight() - INTRO, GameScreen.screenWidth, INTRO);
            g.fillRect(0, backgroundY1 + menuSprites[10].getHeight(), GameScreen.screenWidth, INTRO);

            int frameTopY = backgroundY0 - menuSprites[13].getHeight();
            int frameBottomY = backgroundY1;
            int frameOffset = 0;
            for (int i = 0; i < tileCount; i++)
            {
                menuSprites[14].draw(g, panelX - ART2 - frameOffset - ART, frameTopY, 1, false);
                menuSprites[15].draw(g, panelX + topBarWidth + frameOffset - ART, frameTopY, 1, false);

                menuSprites[11].draw(g, panelX - ART2 - frameOffset + ART, frameBottomY, 1, false);
                menuSprites[12].draw(g, panelX + topBarWidth + frameOffset + ART, frameBottomY, 1, false);

                frameOffset += ART2;
            }

            // Centre pieces of the top and bottom frame, over the side tiles.
            menuSprites[13].draw(g, panelX, frameTopY + 7, 1, false);
            menuSprites[10].draw(g, panelX + ART, frameBottomY, 1, false);

            // The caps sit INTRO pixels outside the frame and use the same outward tiling.
            int capTopY = header - menuSprites[0].getHeight();
            int capBottomY = bodyY;
            int capOffset = 0;
            for (int i = 0; i < tileCount; i++)
            {
                menuSprites[24].draw(g, panelX - ART2 - capOffset - ART, capTopY, 1, false);
                menuSprites[25].draw(g, panelX + topBarWidth + capOffset - ART, capTopY, 1, false);

                menuSprites[9].draw(g, panelX - ART2 - capOffset + ART, capBottomY, 1, false);
                menuSprites[25].draw(g, panelX + topBarWidth + capOffset + ART, capBottomY, 1, false);

                capOffset += ART2;
            }
            menuSprites[23].draw(g, panelX - ART, capTopY, 1, false);
            menuSprites[8].draw(g, panelX + ART, capBottomY, 1, false);

            // The debug strip draws TextLayout.slots as one string with a blinking dot and returns
            // before the corner icons.
            if (debugMode)
            {
                g.setColor(0);
                g.fillRect(0, GameScreen.screenHeight - 11 - 2, GameScreen.screenWidth, 11);
                String debug = "//";
                for (int i = 0; i < TextLayout.frameCount; i++)
                {
                    debug = debug + "" + TextLayout.slots[i];
                }
                if ((GameScreen.frameCount & 4) != 0)
                {
                    debug = debug + ".";
                }
                TextLayout.drawText(g, debug, 2, 2, GameScreen.screenHeight - 12);
                return;
            }

            // navigation icons in the lower corners
            int nav = menuLayout[currentScreen][1] & 0xF0000;
            // Each icon field must equal exactly 0x1, 0x2 or 0x4 in its nibble, which picks sprite
            // 5, 3 or 4. Any other value draws nothing.
            int ART3 = menuLayout[currentScreen][1] & 0xF000;
            // Icons rise from the bottom edge as the panel opens, to their height plus 2 at
            // fadeLevel 256.
            int ACO3 = fadeLevel * (2 + menuSprites[5].getHeight()) >> 8;

            if (nav != 0)
            {
                int imgToRender = 0;
                switch (nav)
                {
                    case 0x10000:
                        imgToRender = 5;
                        break;
                    case 0x20000:
                        imgToRender = 3;
                        break;
                    case 0x40000:
                        imgToRender = 4;
                        break;
                    default:
                        break;
                }
                if (imgToRender != 0)
                    menuSprites[imgToRender].draw(g, 3, GameScreen.screenHeight - ACO3, 1, false);
            }
            if (ART3 != 0)
            {
                int imgToRender = 0;
                switch (ART3)
                {
                    case 0x1000:
                        imgToRender = 5;
                        break;
                    case 0x2000:
                        imgToRender = 3;
                        break;
                    case 0x4000:
                        imgToRender = 4;
                        break;
                    default:
                        break;
                }
                if (imgToRender != 0)
                    menuSprites[imgToRender].draw(g, GameScreen.screenWidth - (3 + menuSprites[imgToRender].getWidth()), GameScreen.screenHeight - ACO3, 1, false);
            }
        }
        else
        {
            // After exit the screen is filled white until GameScreen changes state.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Runs the screen transition and performs pending saves and loads while the panel is closed.
     */
    private static void updateTransition()
    {
        // A pending request first closes the panel. From 384, steps of 25 reach 0 after 16 frames,
        // and the switch happens on the next frame.
        if (currentScreen != requestedScreen)
        {
            if (transitionTimer == 0)
            {
                // 0x8000 marks a request to leave the menu
                if ((requestedScreen & 0x8000) == 0)
                {
                    // A full save takes the whole slot. The other pending flags stay set and run
                    // at a later transition.
                    if (saveAllRequested)
                    {
                        saveAllRequested = false;
                        ResourceLoader.beginLoad(6, true, false, null);
                        Setup.writeSettings();
                        for (int i = 0; i < 4; i++)
                        {
                            Setup.writeProfile(i);
                        }
                        ResourceLoader.endLoad();
                    }
                    else
                    {
                        if (pendingTrack != -1)
                        {
                            // The set is loaded only if it is not already loaded, and load errors
                            // are ignored. The sound is played either way.
                            if (!AudioManager.isSetLoaded(pendingTrack))
                            {
                                ResourceLoader.beginLoad(1, true, false, null);
                                try
                                {
                                    AudioManager.unloadSet();
                                    AudioManager.loadSet(pendingTrack);
                                }
                                catch (Exception ex)
                                {
                                }
                                ResourceLoader.endLoad();
                            }
                            AudioManager.playSound(pendingTrack, true);
                            pendingTrack = -1;
                        }
                        // When both are set, the settings are written before the new language
                        // loads, and both flags clear so the branches below skip them.
                        if (settingsDirty && resetFlag)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            Setup.settingValues[11] = MenuLabels.menuIndex;
                            Setup.writeSettings();
                            LanguageStrings.loadLanguage(Setup.settingValues[10]);
                            loadMenuData();
                            ResourceLoader.endLoad();
                            resetFlag = false;
                            settingsDirty = false;
                        }
                        if (settingsDirty)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            LanguageStrings.loadLanguage(Setup.settingValues[10]);
                            loadMenuData();
                            ResourceLoader.endLoad();
                            settingsDirty = false;
                        }
                        // Writes the settings and the edited slot together, then clears both
                        // flags.
                        if (resetFlag && levelDirty)
                        {
                            ResourceLoader.beginLoad(2, true, false, null);
                            Setup.settingValues[11] = MenuLabels.menuIndex;
                            Setup.writeSettings();
                            Setup.writeProfile(currentSaveSlot);
                            ResourceLoader.endLoad();
                            resetFlag = false;
                            levelDirty = false;
                        }
                        if (resetFlag)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            Setup.settingValues[11] = MenuLabels.menuIndex;
                            Setup.writeSettings();
                            ResourceLoader.endLoad();
                            resetFlag = false;
                        }
                        if (saveRequested)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            Setup.writeProfile(MenuLabels.menuIndex);
                            ResourceLoader.endLoad();
                            saveRequested = false;
                        }
                        if (levelDirty)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            Setup.writeProfile(currentSaveSlot);
                            ResourceLoader.endLoad();
                            levelDirty = false;
                        }
                        if (flushRequested)
                        {
                            ResourceLoader.beginLoad(1, true, false, null);
                            ResourceLoader.endLoad();
                            flushRequested = false;
                        }
                    }
                    // Selection is reset before the layout, so layout cases such as 8, 10, 13 and
                    // 37 can preset it.
                    selectedIndex = 0;
                    currentScreen = requestedScreen;
                    layoutCurrentScreen();
                }
                else
                {
                    // currentScreen keeps its old id, and update() stops drawing the menu and
                    // requests a game state.
                    exiting = true;
                }
            }
            else
            {
                transitionTimer -= 25;
                if (transitionTimer < 0)
                    transitionTimer = 0;
            }
        }
        else if (transitionTimer != 384)
        {
            // Opening mirrors closing: 16 frames of 25 each, clamped at 384.
            if (transitionTimer < 384)
                transitionTimer += 25;
            if (transitionTimer > 384)
                transitionTimer = 384;
        }

        // Timer 0 to 128 slides in the side pieces with fadeAlpha = applyCurve(timer*2). Timer 128
        // to 384 opens the panel with fadeLevel = applyCurve(timer - 128).
        if (transitionTimer > 128)
        {
            fadeAlpha = 256;
            fadeLevel = TextLayout.applyCurve(transitionTimer - 128);
        }
        else
        {
            fadeLevel = 0;
            fadeAlpha = TextLayout.applyCurve(transitionTimer << 1);
        }
        // The panel height follows fadeLevel over the row height plus 16. At fadeLevel 128 with
        // row height 100: 128 * 116 >> 8 = 58.
        panelHeight = fadeLevel * (menuLayout[currentScreen][0] + 16) >> 8;
    }

    /**
     * Rebuilds the label list for the current category.
     */
    private static void refreshFlags()
    {
        // Uses MenuLabels.scroll as the category, so scroll must be set before the standings
        // screens are laid out.
        MenuLabels.buildLabels(MenuLabels.scroll);
    }

    /**
     * Copies settings into the option values (true) or the option values back into the settings (false).
     */
    private static void syncOptions(boolean updateItems)
    {
        int setting;
        if (updateItems)
        {
            // Loads values from settings: kind 0 from settingFlags and other kinds from
            // settingValues. Entries with flag index -1 or kind -1 keep their value.
            for (setting = 0; setting < itemValues.length; setting++)
            {
                if (itemKinds[setting] == -1)
                    continue;
                switch (itemKinds[setting])
                {
                    case 0:
                        if (itemFlagIdx[setting] != -1)
                            if (Setup.settingFlags[itemFlagIdx[setting]])
                                itemValues[setting] = 1;
                            else
                                itemValues[setting] = 0;
                        break;
                    default:
                        if (itemFlagIdx[setting] != -1)
                            itemValues[setting] = Setup.settingValues[itemFlagIdx[setting]];
                        break;
                }
            }
        }
        else
        {
            for (setting = 0; setting < itemValues.length; setting++)
            {
                // Kind 5 is skipped when writing back, because its index refers to profile flags,
                // not settings.
                if (itemKinds[setting] == -1 || itemKinds[setting] == 5)
                    continue;
                switch (itemKinds[setting])
                {
                    case 0:
                        boolean flag = Setup.settingFlags[itemFlagIdx[setting]];
                        if (itemValues[setting] != 0)
                            Setup.settingFlags[itemFlagIdx[setting]] = true;
                        else
                            Setup.settingFlags[itemFlagIdx[setting]] = false;
                        // Only a real change of flag 13 starts or stops playback, so other writes
                        // leave the music alone.
                        if (Setup.settingFlags[itemFlagIdx[setting]] != flag)
                        {
                            switch (itemFlagIdx[setting])
                            {
                                case 13:
                                    if (Setup.settingFlags[itemFlagIdx[setting]])
                                    {
                                        MultiME.out.println("start player");
                                        AudioManager.playSound(0, true);
                                        break;
                                    }
                                    MultiME.out.println("stop player");
                                    AudioManager.stopCurrent();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        // Kinds 1 to 4 store their number directly in the setting index.
                        Setup.settingValues[itemFlagIdx[setting]] = itemValues[setting];
                        break;
                }
            }
        }
    }

    /**
     * Assigns the same values as the static initializer. After staticSuperCleaningRoutine it
     * rebuilds the constant tables and the arrays that routine nulled.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("dn");
        menuSprites = new TextRenderer[29];
        tabStopsA = new int[] {0, 20, 100};
        tabStopsB = new int[] {0, 100};
        creditHeaderKeys = new int[] {128, 128, 128, 128, 128, 134, 134, 140, 140, 140};
        creditBodyKeys = new int[] {132, 130, 131, 129, 133, 135, 136, 138, 137, 139};
        creditIndex = 0;
        creditSprites = new TextRenderer[12];
        mainMenuKeys = new int[] {13, 14, 18, 16, 17};
        submenuKeysA = new int[] {24, 25};
        submenuKeysB = new int[] {31, 32, 33, 34};
        yesNoKeys = new int[] {2, 3};
        requiredFlagIdx = new int[] {-1, 0};
        menuFlagIdx = new int[] {3, 4, 5, 6};
        optionKeys = new int[] {165, 166, 167, 168, 170};
        pickupKeys = new int[] {54, 100, 56};
        levelKeys = new int[] {20, 21, 22};
        difficultyKeys = new int[] {88, 89, 90, 91};
        bonusKeys = new int[] {159, 160, 161, 162, 163};
        unlockFlagIdx = new int[] {-1, 9, 10, 11, 12};
        itemLabelsA = null;
        itemFlagIdx = null;
        itemValues = null;
        itemKinds = null;
        itemMax = null;
        itemMin = null;
        itemStep = null;
        itemScratch = new int[pickupKeys.length];
        keyListA = new int[] {13, 12, 9};
        int[] flagsA = {0, 0, 0, 0, 0, 0, -1};
        keyListB = new int[] {0, 4, 5};
        int[] flagsB = {1, 1, 0};
        int[] flagsC = {1, 1, 1, 1, 1, 1, 0};
        keyListC = new int[] {1, 2, 0};
        keyListD = new int[] {1, 0, 0};
        keyListE = new int[] {1, 1, 0};
        menuLayout = new int[][] {{0, 0}, {120, 82164}, {100, 73778}, {100, 73778}, {100, 73778}, {100, 73778}, {100, 73778},
                {100, 8226}, {100, 73731}, {100, 65570}, {100, 73739}, {100, 73739}, {100, 73778}, {100, 65584},
                {100, 73778}, {100, 81954}, {100, 73778}, {100, 65570}, {100, 73730}, {100, 65584}, {100, 73762},
                {100, 65584}, {100, 65570}, {100, 73778}, {100, 73778}, {100, 73731}, {100, 65570}, {100, 73776},
                {100, 65584}, {100, 65586}, {100, 8226}, {100, 73778}, {120, 73778}, {100, 73731}, {100, 73778},
                {120, 65586}, {100, 73776}, {100, 73776}, {100, 73778}, {110, 8226}, {140, 8195}, {100, 8226}, {0, 0},
                {0, 0}, {0, 0}};
        slotIndices = new int[] {0, 1, 2, 3};
        slotEnabled = new boolean[] {true, true, false, false};
    }

    /**
     * Resets the changeable state to defaults and nulls the arrays, including slotEnabled and
     * creditSprites. pendingTrack becomes 0 here, and enterMenu sets it back to -1. With
     * menuSprites null, the next loadMenuTextures recreates both sprite arrays.
     */
    public static void staticSuperCleaningRoutine()
    {
        demoMode = false;
        resetFlag = false;
        saveAllRequested = false;
        resetRequested = false;
        flushRequested = false;
        saveRequested = false;
        levelDirty = false;
        settingsDirty = false;
        pendingTrack = 0;
        menuSprites = null;
        gaugeScale = 0;
        headerText = null;
        textLines = null;
        lineOffsets = null;
        selectedIndex = 0;
        scrollOffset = 0;
        fadeLevel = 0;
        fadeAlpha = 0;
        transitionTimer = 0;
        topBarHeight = 0;
        topBarWidth = 0;
        bottomBarHeight = 0;
        panelX = 0;
        tileCount = 0;
        titleLeft = null;
        selectedNameGfx = null;
        valueLeft = null;
        selectedValueGfx = null;
        helpLeft = null;
        selectedHelpGfx = null;
        moneyIconGfx = null;
        statBarGfxA = null;
        statBarGfxB = null;
        exiting = false;
        debugMode = false;
        pauseFlag = false;
        currentScreen = 0;
        requestedScreen = 0;
        unlockFlagA = 0;
        unlockFlagB = 0;
        animCounter = 0;
        highlightColor = 0;
        tileRepeatX = 0;
        tileOffsetY = 0;
        tileStepX = 0;
        selectedTrack = 0;
        selectedLevelIndex = 0;
        levelIndex = 0;
        sliderValue = 0;
        unusedFlag = false;
        unusedCount = 0;
        unusedTotal = 0;
        centerY = 0;
        panelHeight = 0;
        contentTop = 0;
        contentHeight = 0;
        viewHeight = 0;
        viewTop = 0;
        scrollPixel = 0;
        titleLines = null;
        bodyLines = null;
        creditIndex = 0;
        creditSprite = null;
        creditSprites = null;
        itemLabelsA = null;
        itemFlagIdx = null;
        itemValues = null;
        itemKinds = null;
        itemMax = null;
        itemMin = null;
        itemStep = null;
        slotEnabled = null;
        playMode = 0;
        backTarget = 0;
        currentSaveSlot = 0;
        fontChars = null;
        titleGfx = null;
        charLabels = null;
        nameBuffer = null;
        messageTitle = null;
        messageBody = null;
        messageReturn = 0;
        noIconGfx = null;
        offIconGfx = null;
        helpTitle = null;
        helpBody = null;
    }
}
