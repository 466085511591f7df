/*
 * Runs the game's single full-screen canvas and the shared state behind it. The constructor loads
 * item, level, stage, tier, string, font and image data from numbered resources in an order where
 * later steps read earlier results, then restores settings and progress from the "gamesett" and
 * "gamedata" record stores. Key events are queued as signed bit values and folded into the static
 * keyFlags mask on each tick of a 10 ms timer; the current GameThread screen then gets the input,
 * and paint hands drawing to it. Progress methods keep the score, tiers, equipped items, upgrades
 * and best records consistent, and saveProgress writes them back. Text helpers wrap strings into
 * shared line buffers and draw lists, panels, scrolling labels and soft-key bars for the screens;
 * create must run before getInstance, and setChallenge before setWaypoints and setResult, which
 * read the flags and indices it stores.
 */
package unnamed;

import com.telrivia.fullscreen.game.GAMECANVAS;

import game.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * The implemented interfaces supply the lookup arrays (KeyCodes.keyCodesA,
 * ConstantTables.keyCodes, ExtraKeyCodeTables.keyCodeSetA, KeyCodeTables.keyCodesPrimary and
 * others). The loaders use them to turn the small indices stored in resource files into actual
 * values.
 */
public final class MonkeyGameScreen extends GAMECANVAS implements KeyCodes, KeyCodeTables, ConstantTables, ExtraKeyCodeTables {
    /**
     * Becomes true at the end of the constructor when MonkeyApp.instance.enabled is set; both
     * static reset routines put it back to false.
     */
    public static boolean unlocked;
    /**
     * Counts the idMaskTable pairs before the -1 marker, computed once in the constructor. It is
     * unrelated to getLevelCount(), which is the length of the level table read from resource 1.
     */
    public final short levelCount;
    // pairs of (image id, load mask), terminated by -1
    public static long[] idMaskTable;
    /**
     * Shared zero-length placeholder, used for the three labels until loadStrings replaces them
     * and for the empty page-label slots.
     */
    public static byte[] emptyBytes;
    public static byte[] labelPlay;
    public static byte[] labelQuit;
    public static byte[] labelTitle;
    /**
     * Three parts drawn side by side under each panel page: the current page digits, a separator
     * from string 100, and the total page digits. Slots 0 and 2 are rewritten whenever the page or
     * the page count changes.
     */
    private byte[][] pageLabels;
    /**
     * Zero-based page shown by drawPanel; pageCount is lineCount divided by itemsPerPage, rounded
     * up.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Lines per panel page, also the line count handed to drawWrappedLines; the constructor sets
     * it to 8.
     */
    private int itemsPerPage;
    /**
     * Resource ids of the string tables, indexed by the locale number that applyLocale picks;
     * entry 0 is also the fallback table.
     */
    private static short[] localeCodes;
    /**
     * Normalisation bounds filled by computeBounds and read by computeReward, computeTimeBonus,
     * computeLockBonus and computeMultiplier. Each of those subtracts its minimum from the value
     * and multiplies the result by the matching scale.
     */
    private static int minTargetA;
    private static int scaleA;
    private static int minTargetB;
    private static int scaleB;
    private static int minTargetC;
    private static int scaleC;
    private static int offsetD;
    private static int scaleD;
    /**
     * Layout used by drawMenuBar; innerWidth is derived as menuWidth minus both borders, 130 - 2 *
     * 3 = 124.
     */
    public static int menuWidth;
    public static int rowHeight;
    public static int padding;
    public static int borderWidth;
    public static int cellPadding;
    public static int cellSpacing;
    public static int innerWidth;
    public static int scrollBarWidth;
    /**
     * Bitmask of keys currently held, shared by all screens. Digit keys use 1 << digit, '#' uses
     * 1024 and '*' uses 2048, game actions use 4096 to 65536, and three special keys use 131072,
     * 262144 and 524288.
     */
    public static int keyFlags;
    /**
     * Extra input value passed to the screen along with keyFlags. It is 3 while the 524288 key is
     * down, the current left or right choice while that key is down, and 0 otherwise.
     */
    public static int keyFlagsExtra;
    /**
     * Holds up to 8 key events since the last tick: a positive entry is a press of that bit and a
     * negative entry is a release. Events that arrive while the queue is full are dropped.
     */
    private int[] keyQueue;
    private int keyQueueSize;
    /**
     * Codes for the right and left soft-key actions. mapLevelIcon turns each code into a label
     * string id, and the code itself is copied into keyFlagsExtra when the matching key goes down.
     */
    public int rightChoice;
    public int leftChoice;
    private MonkeyApp app;
    private boolean gameRunning;
    /**
     * Screen that receives input, update and paint calls; only switchScreen replaces it, and it
     * releases the old screen first.
     */
    private GameThread currentScreen;
    private Random random;
    /**
     * Set by pauseGame and cleared by resumeGame or resetGame; showNotify resumes only while it is
     * true.
     */
    public boolean paused;
    public boolean ready;
    /**
     * Stage tables loaded by loadTiles and indexed by upgrade stat 0 to 3.
     * stageTimes[stat][level-1] is the price of an upgrade level, and stageLimits[stat][level-1]
     * is the factor that level applies.
     */
    public short[] stageTypeA;
    public short[] stageTypeB;
    public short[][] stageSpawns;
    public short[] stageTypeC;
    public int[][] stageTimes;
    public int[][] stageLimits;
    public boolean soundEnabled;
    public boolean vibrateEnabled;
    public boolean hintsEnabled;
    public byte musicLevel;
    /**
     * -1 means no explicit choice, so applyLocale resolves the language from the app and device
     * properties on every start.
     */
    public byte localeIndex;
    public boolean freshStart;
    /**
     * Item chosen by the player; sellItem resets it to the first equipped slot, which is -1 when
     * nothing is equipped.
     */
    public byte activeItem;
    /**
     * Spendable balance: purchases lower it, while sales and points raise it. totalScore only
     * grows, through addScore.
     */
    public int score;
    public int totalScore;
    /**
     * unlockedTier is the tier after the last one whose goals were all completed. maxUnlockedTier
     * keeps the highest such value and decides which items countAvailable and findAvailable offer.
     */
    public byte unlockedTier;
    public byte maxUnlockedTier;
    /**
     * One flag per goal per tier, sized from the tier table in resetProgress; setResult marks
     * goals and checks whether a whole tier is done.
     */
    private boolean[][] completedGoals;
    /**
     * Equipped items packed at the front, with -1 in every unused slot after them; the length
     * equals getLevelCount().
     */
    private byte[] equippedItems;
    public byte equippedCount;
    /**
     * Items that are not equipped, packed at the front in the order kept by buying and selling,
     * followed by -1 entries.
     */
    private byte[] inventoryOrder;
    /**
     * Upgrade level of each item for each of 4 stats; 0 means not upgraded, and level n uses index
     * n-1 of the stage tables.
     */
    private byte[][] itemLevels;
    /**
     * Plays counted per level in challenge mode; mostUsed is the level with the highest count and
     * is updated as counts rise.
     */
    private int[] usageCounts;
    public byte mostUsed;
    /**
     * Score rank from 0 to 5, raised by addScore as score passes the thresholds below. Only
     * resetProgress or a loaded record lowers it.
     */
    private byte tier;
    /**
     * Per-item records: bestA and bestB keep the smallest value submitted and bestC the largest; 0
     * means no record yet.
     */
    private int[] bestA;
    private int[] bestB;
    private int[] bestC;
    public int perfectCount;
    public int completedCount;
    public int playCount;
    public boolean hasBonus;
    public int extraLives;
    /**
     * Report whether the last submit call of each kind set a new record; setWaypoints(null) clears
     * them for a new run.
     */
    public boolean bestAChanged = false;
    public boolean bestBChanged = false;
    public boolean bestCChanged = false;
    /**
     * True after setResult when the result completed the last open goal of its tier.
     */
    public boolean levelCleared;
    /**
     * Score thresholds for tiers 1 to 5, checked from the highest down in addScore.
     */
    private int scoreTier1 = 20000;
    private int scoreTier2 = 50000;
    private int scoreTier3 = 75000;
    private int scoreTier4 = 125000;
    private int scoreTier5 = 150000;
    public int frameCount = 0;
    /**
     * The player's race time (16.16 seconds) divided by 8, set by the race.
     */
    public int totalTime;
    /**
     * Points added by the latest challenge finish in setWaypoints; 0 outside challenge mode.
     */
    public int bonusPoints = 0;
    public byte pendingLevel;
    public byte currentLevel;
    /**
     * Positions copied from the last Waypoint array after equal values were spread apart; null
     * between runs.
     */
    public int[] waypoints = null;
    /**
     * Result code of the last run: 0 is a perfect run, values below 3 complete the goal, and 0, 1
     * and 2 earn decreasing challenge bonuses.
     */
    public int lastResult = 0;
    /**
     * Per-level tables from resource 1, all indexed by level number; the tile arrays hold one
     * entry per tile of that level.
     */
    private short[] levelTypes;
    private int[] levelCosts;
    private byte[] levelSpeeds;
    private int[] levelTargets;
    private int[] levelRewards;
    private int[] levelBonuses;
    private int[] levelLockCosts;
    private byte[] levelTileCounts;
    private int[][] levelTileCodes;
    private int[][] levelTileValues;
    private int[][] levelTileDeltas;
    /**
     * Working copies for one run. setChallenge fills them from the current level and, in challenge
     * mode, scales them by upgrade factors, leaving the level tables unchanged.
     */
    public int targetScore;
    public int rewardBase;
    public int rewardBonus;
    public int lockCost;
    public int[] tileCodes;
    public int[] tileValues;
    public int[] tileDeltas;
    /**
     * Run multiplier; setChallenge starts it at the neutral value 65536 before applying any
     * upgrade factor.
     */
    public int multiplier;
    public boolean challengeMode;
    /**
     * Tier and goal of the running challenge, set only by setChallenge in challenge mode and read
     * by setWaypoints and setResult.
     */
    public byte levelIndex;
    private byte stageIndex;
    /**
     * perfectRun is set when the last result was 0; newRun is true from setWaypoints(null) until
     * the next setResult.
     */
    public boolean perfectRun;
    public boolean newRun;
    public byte tierCount;
    /**
     * Tier tables from resource 3; tierSlotLevels holds the item numbers that findGroupOf searches
     * to decide which tier an item belongs to.
     */
    private short[] tierTypes;
    private short[] tierCostsA;
    private short[] tierCostsB;
    private byte[] tierSizes;
    private byte[][] tierSlotIds;
    private short[][] tierSlotTypes;
    private byte[][] tierSlotLevels;
    private short[][] tierSlotValues;
    /**
     * Bytes of all strings of the current locale plus one trailing 0, and an (offset, length) pair
     * per text id.
     */
    private byte[] stringData;
    private int[] stringOffsets;
    /**
     * Number of wrapped lines currently held in lineBuffers.
     */
    public int lineCount;
    /**
     * Wrapped text lines, up to 130 lines of 55 bytes each; each line written by wrapText ends
     * with a -1 byte after its last character.
     */
    private byte[][] lineBuffers;
    private BitmapFont fontSmall;
    private BitmapFont fontMedium;
    private BitmapFont fontLarge;
    /**
     * Loader for numbered resources, shared by the fonts, sprites, sound and table loaders.
     */
    public PngImageLoader resources = null;
    public MapRenderer sprites = null;
    public SoundPlayer sound;
    /**
     * Last 8 elapsed-time samples, used for a moving average. Starting every entry at 70 keeps the
     * first averages near that value instead of near 0.
     */
    private int[] recentSamples = {70, 70, 70, 70, 70, 70, 70, 70};
    private int sampleIndex = 0;
    /**
     * Per-item values read from resource 271 through the KeyCodes lookups; itemSpeeds holds the
     * raw byte.
     */
    public short[] itemCosts;
    private short[] itemPowers;
    private short[] itemSpeeds;
    /**
     * Item whose best records submitBestA, submitBestB and submitBestC update.
     */
    public int selectedIndex;
    private int itemCount;
    /**
     * Deferred collection request, served at the end of the next processKeys.
     */
    private boolean gcRequested;
    private static MonkeyGameScreen instance;
    private Timer gameTimer = null;
    /**
     * Cleared at the end of every paint; other code reads and sets it through isPainting and
     * setPainting.
     */
    private boolean painting = false;
    /**
     * State for the two scrolling-text slots: the text id or part array shown, its width, the time
     * since it started, and its current pixel offset.
     */
    private int[] scrollIds = new int[2];
    private int[] scrollWidths = new int[2];
    private long[] scrollTimers = new long[2];
    private int[] scrollOffsets = new int[2];
    private byte[][][] scrollFrames = new byte[2][][];
    /**
     * First visible row of drawScrollList, kept between calls so that the window moves only when
     * the selection leaves it.
     */
    private int scrollPosition = 0;
    /**
     * Set by exitGame so that showNotify and hideNotify no longer pause or resume the game.
     */
    public boolean exiting = false;

    static {
        MultiME.classLoaded("bo");
        unlocked = false;
        // Some image ids appear under more than one mask, so they are loaded or released with
        // either group.
        idMaskTable = new long[]{254L, 4611686018427387904L, 158L, 2305843009213693952L, 142L, 2305843009213693952L, 143L,
                2305843009213693952L, 144L, 2305843009213693952L, 145L, 2305843009213693952L, 146L,
                2305843009213693952L, 147L, 2305843009213693952L, 148L, 2305843009213693952L, 149L,
                2305843009213693952L, 150L, 2305843009213693952L, 151L, 2305843009213693952L, 152L,
                2305843009213693952L, 153L, 2305843009213693952L, 154L, 2305843009213693952L, 155L,
                2305843009213693952L, 156L, 2305843009213693952L, 157L, 2305843009213693952L, 159L,
                2305843009213693952L, 160L, 2305843009213693952L, 161L, 2305843009213693952L, 162L,
                2305843009213693952L, 131L, 2305843009213693952L, 257L, 2305843009213693952L, 256L,
                2305843009213693952L, 255L, 2305843009213693952L, 238L, 2305843009213693952L, 29L, 576460752303423488L,
                28L, 64L, 27L, 128L, 26L, 256L, 41L, 1024L, 42L, 1024L, 43L, 1024L, 44L, 1024L, 45L, 1024L, 46L, 1024L,
                47L, 1024L, 48L, 1024L, 54L, 2048L, 55L, 2048L, 56L, 2048L, 57L, 2048L, 58L, 2048L, 59L, 2048L, 60L,
                2048L, 61L, 2048L, 67L, 8192L, 68L, 8192L, 69L, 8192L, 70L, 8192L, 71L, 8192L, 72L, 8192L, 73L, 8192L,
                74L, 8192L, 107L, 16384L, 108L, 16384L, 109L, 16384L, 110L, 16384L, 111L, 16384L, 112L, 16384L, 113L,
                16384L, 114L, 16384L, 81L, 4096L, 82L, 4096L, 83L, 4096L, 84L, 4096L, 85L, 4096L, 86L, 4096L, 87L,
                4096L, 88L, 4096L, 94L, 32768L, 95L, 32768L, 96L, 32768L, 97L, 32768L, 98L, 32768L, 99L, 32768L, 100L,
                32768L, 101L, 32768L, 174L, 576460752303423488L, 175L, 576460752303423488L, 176L, 576460752303423488L,
                177L, 576460752303423488L, 178L, 576460752303423488L, 179L, 576460752303423488L, 180L,
                576460752303423488L, 181L, 576460752303423488L, 182L, 576460752303423488L, 183L, 576460752303423488L,
                184L, 576460752303423488L, 185L, 576460752303423488L, 186L, 576460752303423488L, 187L,
                576460752303423488L, 188L, 576460752303423488L, 189L, 576460752303423488L, 190L, 256L, 191L, 256L, 192L,
                256L, 193L, 256L, 194L, 256L, 195L, 256L, 196L, 256L, 197L, 256L, 198L, 256L, 199L, 256L, 200L, 256L,
                201L, 256L, 202L, 256L, 203L, 256L, 204L, 256L, 205L, 256L, 214L, 128L, 215L, 128L, 216L, 128L, 217L,
                128L, 218L, 128L, 219L, 128L, 220L, 128L, 221L, 128L, 206L, 128L, 207L, 128L, 208L, 128L, 209L, 128L,
                210L, 128L, 211L, 128L, 212L, 128L, 213L, 128L, 222L, 64L, 223L, 64L, 224L, 64L, 225L, 64L, 226L, 64L,
                227L, 64L, 228L, 64L, 229L, 64L, 230L, 64L, 231L, 64L, 232L, 64L, 233L, 64L, 234L, 64L, 235L, 64L, 236L,
                64L, 237L, 64L, 62L, 2L, 63L, 2L, 64L, 2L, 65L, 2L, 54L, 2L, 66L, 2L, 75L, 8L, 76L, 8L, 77L, 8L, 78L,
                8L, 67L, 8L, 79L, 8L, 89L, 4L, 90L, 4L, 91L, 4L, 92L, 4L, 81L, 4L, 93L, 4L, 102L, 32L, 103L, 32L, 104L,
                32L, 105L, 32L, 94L, 32L, 106L, 32L, 49L, 1L, 50L, 1L, 51L, 1L, 52L, 1L, 41L, 1L, 53L, 1L, 115L, 16L,
                116L, 16L, 117L, 16L, 118L, 16L, 107L, 16L, 119L, 16L, 259L, 576460752303423488L, 258L,
                576460752303423488L, 164L, 512L, 166L, 512L, 168L, 512L, 170L, 512L, 165L, 512L, 167L, 512L, 169L, 512L,
                171L, 512L, 172L, 512L, 173L, 512L, 80L, 512L, 137L, 576460752303423488L, 134L, 576460752303423488L,
                138L, 576460752303423488L, 250L, 576460752303423488L, 122L, 576460752303423488L, 124L,
                576460752303423488L, 120L, 576460752303423488L, 132L, 576460752303423488L, 125L, 576460752303423488L,
                123L, 576460752303423488L, 121L, 576460752303423488L, 126L, 512L, 24L, 64L, 23L, 64L, 129L, 512L, 128L,
                576460752303423488L, 130L, 512L, 127L, 512L, 139L, 512L, 251L, 576460752303423488L, 133L,
                576460752303423488L, 135L, 576460752303423488L, 136L, 576460752303423488L, 37L, 576460752303423488L,
                140L, 512L, 39L, 32L, 38L, 27L, 40L, 4L, 18L, 256L, 17L, 256L, 21L, 128L, 245L, 576460752303423488L,
                22L, 128L, 248L, 576460752303423488L, 247L, 576460752303423488L, 249L, 576460752303423488L, 246L,
                576460752303423488L, 141L, 576460752303423488L, 163L, 2305843009213693952L, 0L, 0L, -1L};
        emptyBytes = new byte[0];
        labelPlay = emptyBytes;
        labelQuit = emptyBytes;
        labelTitle = emptyBytes;
        localeCodes = new short[]{6, 8, 9, 5, 7};
        menuWidth = 130;
        rowHeight = 14;
        padding = 3;
        borderWidth = 3;
        cellPadding = 4;
        cellSpacing = 4;
        innerWidth = menuWidth - borderWidth * 2;
        scrollBarWidth = 10;
        keyFlags = 0;
        keyFlagsExtra = 0;
        instance = null;
    }

    public final void setMusicLevel(int level) {
        this.musicLevel = (byte) level;
    }

    /**
     * Keeps the stored setting and the SoundPlayer in step; the setting reaches storage only when
     * saveSettings runs.
     */
    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        this.sound.setEnabled(enabled);
    }

    public final int getBestA(int item) {
        return this.bestA[item];
    }

    public final int getBestB(int item) {
        return this.bestB[item];
    }

    public final int getBestC(int item) {
        return this.bestC[item];
    }

    /**
     * Scans bestC of every item from the end; when all entries are 0 (no records) the result is 0.
     */
    public final int getMaxBestC() {
        int[] values = this.bestC;
        int max = 0;
        for (int index = this.bestC.length - 1; index >= 0; index--) {
            if (values[index] > max) {
                max = values[index];
            }
        }
        return max;
    }

    /**
     * Stores value as the selected item's new record when no record exists (0) or value is
     * strictly smaller. For example, with a previous record of 5000, a value of 4800 is stored and
     * sets bestAChanged, while 5000 keeps the old record.
     */
    public final void submitBestA(int value) {
        int previous;
        if ((previous = this.bestA[this.selectedIndex]) != 0 && value >= previous) {
            this.bestAChanged = false;
            return;
        }
        this.bestA[this.selectedIndex] = value;
        this.bestAChanged = true;
    }

    /**
     * Same rule as submitBestA, applied to bestB: a smaller value wins and 0 counts as no record.
     */
    public final void submitBestB(int value) {
        int previous;
        if ((previous = this.bestB[this.selectedIndex]) != 0 && value >= previous) {
            this.bestBChanged = false;
            return;
        }
        this.bestB[this.selectedIndex] = value;
        this.bestBChanged = true;
    }

    /**
     * The reverse of the other two: only a larger value replaces the record. A previous record of
     * 300 and a value of 300 leave it unchanged and clear bestCChanged.
     */
    public final void submitBestC(int value) {
        int previous;
        if ((previous = this.bestC[this.selectedIndex]) != 0 && value <= previous) {
            this.bestCChanged = false;
            return;
        }
        this.bestC[this.selectedIndex] = value;
        this.bestCChanged = true;
    }

    /**
     * All three arrays are allocated with length itemCount, so one loop clears them together.
     */
    public final void clearBests() {
        for (int index = 0; index < this.bestA.length; index++) {
            this.bestA[index] = 0;
            this.bestB[index] = 0;
            this.bestC[index] = 0;
        }
    }

    /**
     * Adds to both the spendable and the lifetime score, then raises tier at most once per call,
     * checking the highest threshold first. Score 80000 from tier 0 jumps straight to tier 3, and
     * a tier lower than the current one is never set.
     */
    public final void addScore(int points) {
        this.totalScore += points;
        this.score += points;
        if (this.score >= this.scoreTier5 && this.tier < 5) {
            this.tier = 5;
            return;
        }
        if (this.score >= this.scoreTier4 && this.tier < 4) {
            this.tier = 4;
            return;
        }
        if (this.score >= this.scoreTier3 && this.tier < 3) {
            this.tier = 3;
            return;
        }
        if (this.score >= this.scoreTier2 && this.tier < 2) {
            this.tier = 2;
            return;
        }
        if (this.score >= this.scoreTier1 && this.tier < 1) {
            this.tier = 1;
        }
    }

    /**
     * level is 1-based, so level 2 of stat 1 costs stageTimes[1][1]; unlike buyItem, the score is
     * not floored at 0 here.
     */
    public final void buyUpgrade(int item, int stat, byte level) {
        this.score -= this.stageTimes[stat][level - 1];
        this.itemLevels[item][stat] = level;
    }

    /**
     * Charges the level's base cost, floors the score at 0, then moves the item from the inventory
     * into the first free equipped slot.
     */
    public final void buyItem(byte item) {
        this.score -= this.getLevelCost(item);
        if (this.score < 0) {
            this.score = 0;
        }
        this.addEquipped(item);
        this.removeFromInventory(item);
    }

    /**
     * Scans every slot, including -1 slots, so isEquipped(-1) is true while any slot is empty.
     */
    public final boolean isEquipped(byte item) {
        for (int index = 0; index < this.equippedItems.length; index++) {
            if (this.equippedItems[index] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refunds computeLevelCost (half of the base cost plus the bought upgrades) and unequips the
     * item. It then wipes the item's upgrades, returns it to the end of the inventory and selects
     * the first equipped item, which is -1 if none remain.
     */
    public final void sellItem(byte item) {
        int value = this.computeLevelCost(item);
        this.score += value;
        this.removeEquipped(item);
        this.clearItemLevels(item);
        this.addToInventory(item);
        this.activeItem = this.getEquipped((byte) 0);
    }

    public final byte getEquipped(byte index) {
        return this.equippedItems[index];
    }

    public final byte getInventoryItem(byte index) {
        return this.inventoryOrder[index];
    }

    /**
     * Because equipped items are packed at the front, the first -1 index equals the number of
     * equipped items; a full array returns its length.
     */
    private byte findFreeSlot() {
        for (byte index = 0; index < this.equippedItems.length; index++) {
            if (this.equippedItems[index] == -1) {
                return index;
            }
        }
        return (byte) this.equippedItems.length;
    }

    /**
     * Appends after the packed equipped items and counts the new entry.
     */
    private void addEquipped(byte item) {
        int index;
        for (index = 0; index < this.equippedItems.length && this.equippedItems[index] != -1; index++) {
        }
        this.equippedItems[index] = item;
        this.equippedCount++;
    }

    /**
     * Appends at the first -1 entry, after the packed inventory items.
     */
    private void addToInventory(byte item) {
        int index;
        for (index = 0; this.inventoryOrder[index] != -1 && index < this.inventoryOrder.length; index++) {
        }
        this.inventoryOrder[index] = item;
    }

    /**
     * Finds the last slot holding item, shifts the later slots left by one to keep the list
     * packed, and puts -1 in the final slot. An item that is not equipped changes nothing.
     */
    private void removeEquipped(byte item) {
        int found = -1;
        for (int index = 0; index < this.getLevelCount(); index++) {
            if (this.equippedItems[index] == item) {
                found = index;
            }
        }
        if (found >= 0) {
            for (int index = found; index < this.equippedItems.length - 1; index++) {
                this.equippedItems[index] = this.equippedItems[index + 1];
            }
            this.equippedItems[this.equippedItems.length - 1] = -1;
            this.equippedCount--;
        }
    }

    /**
     * Same packed removal for the inventory, without a count to update.
     */
    private void removeFromInventory(byte item) {
        int found = -1;
        for (int index = 0; index < this.getLevelCount(); index++) {
            if (this.inventoryOrder[index] == item) {
                found = index;
            }
        }
        if (found >= 0) {
            for (int index = found; index < this.inventoryOrder.length - 1; index++) {
                this.inventoryOrder[index] = this.inventoryOrder[index + 1];
            }
            this.inventoryOrder[this.inventoryOrder.length - 1] = -1;
        }
    }

    public final boolean isGoalCompleted(byte tierIndex, byte goal) {
        return this.completedGoals[tierIndex][goal];
    }

    public final void setGoalCompleted(byte tierIndex, byte goal) {
        this.completedGoals[tierIndex][goal] = true;
    }

    public final byte getItemLevel(int item, int stat) {
        return this.itemLevels[item][stat];
    }

    /**
     * Resets all 4 stat levels of the item to 0, so its sale value and its modifiers fall back to
     * the base values.
     */
    private void clearItemLevels(int item) {
        byte[] levels = this.itemLevels[item];
        for (int index = 0; index < levels.length; index++) {
            levels[index] = 0;
        }
    }

    /**
     * Null marks the start of a new run: every per-run flag is cleared and newRun is set.
     * Otherwise the point values are copied into waypoints and, in challenge mode, a finish bonus
     * is added.
     */
    public final void setWaypoints(Waypoint[] points) {
        if (points == null) {
            this.waypoints = null;
            this.bestAChanged = false;
            this.bestBChanged = false;
            this.bestCChanged = false;
            this.levelCleared = false;
            this.perfectRun = false;
            this.newRun = true;
            return;
        }
        // spread out points that share the same value
        for (int index = points.length - 1; index > 0; index--) {
            // Walking from the end lets each adjusted value use the already adjusted next one. For
            // values 0, 100, 100, 300, the second 100 moves halfway to 300, giving 0, 100, 200,
            // 300.
            if (points[index].value == points[index - 1].value) {
                // The last point has no successor, so it is pushed up by a fixed 4096 instead;
                // these adjustments change the caller's Waypoint objects.
                if (index == points.length - 1) {
                    points[index].value += 4096;
                } else {
                    int gap = points[index + 1].value - points[index].value;
                    points[index].value += gap >> 1;
                }
            }
        }
        this.waypoints = new int[points.length];
        for (int index = 0; index < this.waypoints.length; index++) {
            this.waypoints[index] = points[index].value;
        }
        if (this.challengeMode) {
            // The goal's slot value is shifted up 16 bits so that FixedMath.multiply can apply a
            // factor; the product is shifted back down to whole points afterwards.
            int base = this.getTierSlotValue(this.levelIndex, this.stageIndex) << 16;
            int bonus = 0;
            // Results 0, 1 and 2 use the factors 39322, 19661 and 6554, each smaller than the
            // last; any other result gives no bonus.
            if (this.lastResult == 0) {
                bonus = FixedMath.multiply(base, 39322);
            } else if (this.lastResult == 1) {
                bonus = FixedMath.multiply(base, 19661);
            } else if (this.lastResult == 2) {
                bonus = FixedMath.multiply(base, 6554);
            }
            this.bonusPoints = bonus >> 16;
            // The bonus goes through addScore, so it can also raise tier.
            if (this.bonusPoints > 0) {
                this.addScore(this.bonusPoints);
                return;
            }
        } else {
            this.bonusPoints = 0;
        }
    }

    public final short getItemCost(int item) {
        return this.itemCosts[item];
    }

    public final int getItemPower(int item) {
        return this.itemPowers[item];
    }

    public final int getItemSpeed(int item) {
        return this.itemSpeeds[item];
    }

    public final short getItemPrice(int item) {
        return this.getItemCost(item);
    }

    /**
     * Records the result and, only in challenge mode, updates the play statistics and goal
     * progress. A result below 3 counts as completed and 0 as perfect. When this completes the
     * last unmarked goal of the tier, unlockedTier becomes the next tier index and levelCleared is
     * true. Repeating an already completed goal, or failing, leaves levelCleared false.
     */
    public final void setResult(int result) {
        this.perfectRun = result < 1;
        this.newRun = false;
        this.lastResult = result;
        if (this.challengeMode) {
            this.playCount++;
            // usageCounts and mostUsed are indexed by currentLevel; mostUsed changes only when a
            // level's count becomes strictly larger than the leader's.
            this.usageCounts[this.currentLevel]++;
            if (this.usageCounts[this.currentLevel] > this.usageCounts[this.mostUsed]) {
                this.mostUsed = this.currentLevel;
            }
            if (result < 3) {
                this.completedCount++;
                if (result == 0) {
                    this.perfectCount++;
                }
                if (!this.isGoalCompleted(this.levelIndex, this.stageIndex)) {
                    this.setGoalCompleted(this.levelIndex, this.stageIndex);
                    // allDone is checked over every goal of the tier, so goals finished in earlier
                    // runs count too; goals [true, false, true] become all done when goal 1 is
                    // finished now.
                    boolean allDone = true;
                    for (int goal = 0; goal < this.completedGoals[this.levelIndex].length; goal++) {
                        allDone = allDone && this.completedGoals[this.levelIndex][goal];
                    }
                    if (allDone) {
                        this.unlockedTier = (byte) (this.levelIndex + 1);
                        if (this.unlockedTier > this.maxUnlockedTier) {
                            this.maxUnlockedTier = this.unlockedTier;
                        }
                    }
                    this.levelCleared = allDone;
                    return;
                }
                this.levelCleared = false;
                return;
            }
            this.levelCleared = false;
            return;
        }
        this.levelCleared = false;
    }

    /**
     * Builds the single instance; getInstance returns null until this has run.
     */
    public static final void create(MonkeyApp app) {
        instance = new MonkeyGameScreen(app);
    }

    public static final MonkeyGameScreen getInstance() {
        return instance;
    }

    /**
     * The load steps are ordered by what they read. loadItemTable sets itemCount for the best
     * arrays, and loadLevels and loadTiles must come before computeBounds. loadTierTable sizes
     * completedGoals, and resetProgress allocates the arrays that loadProgress fills. loadSettings
     * supplies the locale that applyLocale uses, and loadStrings needs the strings applyLocale has
     * just read.
     */
    private MonkeyGameScreen(MonkeyApp app) {
        super(false);
        this.app = app;
        this.gameRunning = false;
        this.keyQueue = new int[8];
        this.keyQueueSize = 0;
        this.gcRequested = false;
        this.resources = new PngImageLoader("/");
        this.sprites = new MapRenderer();
        this.sound = new SoundPlayer(this.resources);
        // Sound starts disabled; the soundEnabled value loaded later reaches the player only
        // through setSoundEnabled.
        this.sound.setEnabled(false);
        this.random = new Random();
        this.lineBuffers = new byte[130][55];
        this.itemsPerPage = 8;
        this.sprites.loadRegions(this.resources);
        this.sprites.loadFrameData(this.resources);
        this.sprites.loadPalette(this.resources);
        short count;
        // Stops at the first even index holding -1, so the terminator is not counted, while the
        // (0, 0) pair before it is.
        for (count = 0; idMaskTable[count << 1] != -1L; count++) {
        }
        this.levelCount = count;
        this.fontSmall = BitmapFont.loadFont(this.resources, 13, 1);
        this.fontMedium = BitmapFont.loadFont(this.resources, 11, 1);
        this.fontLarge = BitmapFont.loadFont(this.resources, 15, 1);
        this.loadItemTable();
        this.loadLevels();
        this.loadTiles();
        this.computeBounds();
        this.loadTierTable();
        this.loadSettings();
        this.resetProgress();
        this.loadProgress();
        this.applyLocale(this.localeIndex);
        this.loadStrings();
        this.loadAllAssets();
        if (MonkeyApp.instance.enabled) {
            unlocked = true;
        }
    }

    /**
     * The three labels and the page separator are cached as bytes, so they must be rebuilt after
     * each locale change, as setLocale does.
     */
    private void loadStrings() {
        labelPlay = this.getString(97).getBytes();
        labelQuit = this.getString(98).getBytes();
        labelTitle = this.getString(136).getBytes();
        this.pageLabels = new byte[][]{emptyBytes, this.getString(100).getBytes(), emptyBytes};
    }

    /**
     * Used by the language list: the chosen locale's strings and labels are loaded at once.
     */
    public final void setLocale(byte locale) {
        this.applyLocale(locale);
        this.loadStrings();
    }

    /**
     * Options' reset data: progress, best records included, is cleared and saved.
     */
    public final void resetSaveData() {
        this.resetProgress();
        this.saveProgress();
    }

    public final int getHalfWidth() {
        return this.getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return this.getHeight() >> 1;
    }

    /**
     * Returns to screen 0 and clears paused; the method is synchronized like paint, so the switch
     * does not overlap a paint call.
     */
    public final synchronized void resetGame() {
        this.openScreen(0);
        this.paused = false;
    }

    /**
     * gameRunning is cleared first. Then this waits in 20 ms steps until the current screen
     * reports finished; any exception from wait ends the waiting. Settings and progress are saved
     * before images and sounds are released. The game's timer is cancelled, so the tick that
     * called this runs no more.
     */
    public final void shutdown() {
        this.gameRunning = false;
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
        }
        if (this.currentScreen != null) {
            boolean waiting = !this.currentScreen.finished;
            while (waiting) {
                try {
                    this.wait(20L);
                    waiting = !this.currentScreen.finished;
                } catch (Exception e) {
                    waiting = false;
                }
            }
            this.currentScreen.release();
        }
        this.saveSettings();
        this.saveProgress();
        // Every image id in LookupTables.lookupValues is released before the forced collection,
        // and all sounds after it.
        for (int index = LookupTables.lookupValues.length - 1; index >= 0; index--) {
            this.sprites.releaseImage(this.resources, LookupTables.lookupValues[index]);
        }
        this.requestGc(true);
        this.sound.releaseAll();
    }

    /**
     * Defaults used when no settings record exists or its version differs; localeIndex -1 leaves
     * the language to automatic detection.
     */
    private void setDefaultSettings() {
        this.soundEnabled = false;
        this.vibrateEnabled = true;
        this.hintsEnabled = true;
        this.musicLevel = 0;
        this.localeIndex = -1;
    }

    /**
     * Puts all progress back to a new game with a balance of 14000. Arrays are allocated only the
     * first time and reused afterwards, so their sizes come from itemCount, tierCount, the tier
     * sizes and getLevelCount() at that first call. Every item starts unequipped, with the
     * inventory in item order 0, 1, 2 and so on.
     */
    public final void resetProgress() {
        this.freshStart = false;
        this.activeItem = 0;
        this.score = 14000;
        this.totalScore = 0;
        this.tier = 0;
        this.unlockedTier = 0;
        this.maxUnlockedTier = 0;
        if (this.bestA == null) {
            this.bestA = new int[this.itemCount];
        }
        if (this.bestB == null) {
            this.bestB = new int[this.itemCount];
        }
        if (this.bestC == null) {
            this.bestC = new int[this.itemCount];
        }
        this.perfectCount = 0;
        this.playCount = 0;
        this.completedCount = 0;
        this.clearBests();
        if (this.completedGoals == null) {
            this.completedGoals = new boolean[this.tierCount][];
        }
        for (byte tierIndex = 0; tierIndex < this.completedGoals.length; tierIndex++) {
            if (this.completedGoals[tierIndex] == null) {
                this.completedGoals[tierIndex] = new boolean[this.getTierSize(tierIndex)];
            }
            for (byte goal = 0; goal < this.getTierSize(tierIndex); goal++) {
                this.completedGoals[tierIndex][goal] = false;
            }
        }
        if (this.equippedItems == null) {
            this.equippedItems = new byte[this.getLevelCount()];
        }
        if (this.inventoryOrder == null) {
            this.inventoryOrder = new byte[this.getLevelCount()];
        }
        // equippedItems and inventoryOrder have the same length, so one loop fills both.
        for (byte index = 0; index < this.equippedItems.length; index++) {
            this.equippedItems[index] = -1;
            this.inventoryOrder[index] = index;
        }
        this.equippedCount = 0;
        if (this.itemLevels == null) {
            this.itemLevels = new byte[this.getLevelCount()][4];
        }
        for (int item = 0; item < this.getLevelCount(); item++) {
            for (int stat = 0; stat < 4; stat++) {
                this.itemLevels[item][stat] = 0;
            }
        }
        if (this.usageCounts == null) {
            this.usageCounts = new int[this.getLevelCount()];
        }
        for (int index = 0; index < this.usageCounts.length; index++) {
            this.usageCounts[index] = 0;
        }
        this.mostUsed = 0;
        this.hasBonus = false;
    }

    /**
     * Reads the first record of "gamesett". An unknown version resets the defaults and saves them
     * at once, while a missing store only sets the defaults. Any other read error leaves the
     * fields read before it in place.
     */
    private void loadSettings() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;

        try {
            store = MultiME.openRecordStore("gamesett", false, "bo");
            byte[] record = store.getRecord(1);
            stream = new ByteArrayInputStream(record);
            input = new DataInputStream(stream);
            // 184 marks the current record layout
            if (input.readInt() == 184) {
                this.soundEnabled = input.readBoolean();
                this.vibrateEnabled = input.readBoolean();
                this.hintsEnabled = input.readBoolean();
                this.musicLevel = input.readByte();
                this.localeIndex = input.readByte();
            } else {
                this.setDefaultSettings();
                this.saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            this.setDefaultSettings();
        } catch (Exception e) {
        }

        // input and stream are still null when opening failed; the resulting exception is
        // swallowed like the close errors.
        try {
            input.close();
        } catch (Exception e) {
        }

        try {
            stream.close();
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the progress record in exactly the order saveProgress writes it, so the two methods
     * must change together. A missing store resets progress without saving, and a different
     * version resets and saves. A read error stops part way, with the earlier fields already
     * replaced. resetProgress must have run first, since the loops fill the arrays it allocates.
     */
    public final void loadProgress() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;

        try {
            store = MultiME.openRecordStore("gamedata", false, "bo");
            byte[] record = store.getRecord(1);
            stream = new ByteArrayInputStream(record);
            input = new DataInputStream(stream);
            if (input.readInt() == 184) {
                this.freshStart = input.readBoolean();
                this.activeItem = input.readByte();
                this.score = input.readInt();
                this.totalScore = input.readInt();
                this.tier = input.readByte();
                this.unlockedTier = input.readByte();
                this.maxUnlockedTier = input.readByte();

                for (int index = 0; index < this.itemCount; index++) {
                    this.bestA[index] = input.readInt();
                }

                for (int index = 0; index < this.itemCount; index++) {
                    this.bestB[index] = input.readInt();
                }

                for (int index = 0; index < this.itemCount; index++) {
                    this.bestC[index] = input.readInt();
                }

                this.perfectCount = input.readInt();
                this.playCount = input.readInt();
                this.completedCount = input.readInt();

                for (byte tierIndex = 0; tierIndex < this.completedGoals.length; tierIndex++) {
                    for (byte goal = 0; goal < this.completedGoals[tierIndex].length; goal++) {
                        this.completedGoals[tierIndex][goal] = input.readBoolean();
                    }
                }

                for (byte item = 0; item < this.getLevelCount(); item++) {
                    this.equippedItems[item] = input.readByte();
                }

                // Equipped items are saved packed, so the first -1 gives their count.
                this.equippedCount = this.findFreeSlot();
                // rebuild the inventory from the items that are not equipped
                byte freeIndex = 0;
                for (byte item = 0; item < this.getLevelCount(); item++) {
                    if (!this.isEquipped(item)) {
                        this.inventoryOrder[freeIndex++] = item;
                    }
                }

                // Pads the remaining inventory slots with -1; freeIndex, not item, chooses the
                // slot written.
                for (byte item = freeIndex; item < this.getLevelCount(); item++) {
                    this.inventoryOrder[freeIndex++] = -1;
                }

                if (this.itemLevels == null) {
                    this.itemLevels = new byte[this.getLevelCount()][4];
                }

                for (int item = 0; item < this.itemLevels.length; item++) {
                    for (int stat = 0; stat < 4; stat++) {
                        this.itemLevels[item][stat] = input.readByte();
                    }
                }

                if (this.usageCounts == null) {
                    this.usageCounts = new int[this.getLevelCount()];
                }

                for (int index = 0; index < this.usageCounts.length; index++) {
                    this.usageCounts[index] = input.readInt();
                }

                this.mostUsed = input.readByte();
                this.hasBonus = input.readBoolean();
            } else {
                this.resetProgress();
                this.saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            this.resetProgress();
        } catch (Exception e) {
        }

        try {
            input.close();
        } catch (Exception e) {
        }

        try {
            stream.close();
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the version and five settings into record 1 of "gamesett", creating the store and the
     * record on the first save. Returns false if any step threw, including the closes.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);

        try {
            output.writeInt(184);
            output.writeBoolean(this.soundEnabled);
            output.writeBoolean(this.vibrateEnabled);
            output.writeBoolean(this.hintsEnabled);
            output.writeByte(this.musicLevel);
            output.writeByte(this.localeIndex);
            byte[] data = stream.toByteArray();
            store = MultiME.openRecordStore("gamesett", true, "bo");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            output.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Serialises progress in the order loadProgress expects, behind the same version 184; every
     * array is written at its full current length. Returns true only when the writing and every
     * close succeeded.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);

        try {
            output.writeInt(184);
            output.writeBoolean(this.freshStart);
            output.writeByte(this.activeItem);
            output.writeInt(this.score);
            output.writeInt(this.totalScore);
            output.writeByte(this.tier);
            output.writeByte(this.unlockedTier);
            output.writeByte(this.maxUnlockedTier);

            for (int index = 0; index < this.itemCount; index++) {
                output.writeInt(this.bestA[index]);
            }

            for (int index = 0; index < this.itemCount; index++) {
                output.writeInt(this.bestB[index]);
            }

            for (int index = 0; index < this.itemCount; index++) {
                output.writeInt(this.bestC[index]);
            }

            output.writeInt(this.perfectCount);
            output.writeInt(this.playCount);
            output.writeInt(this.completedCount);

            for (byte tierIndex = 0; tierIndex < this.completedGoals.length; tierIndex++) {
                for (byte goal = 0; goal < this.completedGoals[tierIndex].length; goal++) {
                    output.writeBoolean(this.completedGoals[tierIndex][goal]);
                }
            }

            for (byte item = 0; item < this.getLevelCount(); item++) {
                output.writeByte(this.equippedItems[item]);
            }

            for (int item = 0; item < this.getLevelCount(); item++) {
                for (int stat = 0; stat < 4; stat++) {
                    output.writeByte(this.itemLevels[item][stat]);
                }
            }

            for (int index = 0; index < this.usageCounts.length; index++) {
                output.writeInt(this.usageCounts[index]);
            }

            output.writeByte(this.mostUsed);
            output.writeBoolean(this.hasBonus);
            byte[] data = stream.toByteArray();
            store = MultiME.openRecordStore("gamedata", true, "bo");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            output.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Platform callback for when the canvas becomes visible: a paused game resumes and gets a
     * fresh timer, unless exitGame has already run.
     */
    public final void showNotify() {
        if (!this.exiting) {
            try {
                if (this.paused) {
                    this.resumeGame();
                    this.startTimer();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Platform callback for when the canvas is hidden: pauses the game unless exiting is set,
     * ignoring any error.
     */
    public final void hideNotify() {
        if (!this.exiting) {
            try {
                MultiME.out.println("in hideNotify");
                this.pauseGame();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets gameRunning and replaces any earlier timer, so only one task ticks at a time; the new
     * task runs at once and then every 10 ms.
     */
    public final void startTimer() {
        this.gameRunning = true;
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
            this.gameTimer = null;
            System.gc();
        }

        this.gameTimer = new Timer();
        this.gameTimer.schedule(new MonkeyGameScreen$1(this), 0L, 10L);
    }

    /**
     * One input step per tick. It resumes sound with a non-negative elapsed time, applies queued
     * releases and then presses to keyFlags, and lets the current screen handle the result. The
     * bits of keys released in this batch are cleared only after that, so a key pressed and
     * released within one tick is still seen for one frame.
     */
    public final void processKeys(int elapsed) {
        if (this.sound != null) {
            this.sound.resume(elapsed > 0 ? elapsed : 0);
        }

        // apply releases first, then presses
        for (int index = this.keyQueueSize - 1; index >= 0; index--) {
            if (this.keyQueue[index] < 0) {
                keyFlags &= ~-this.keyQueue[index];
                // Releasing any of the three special keys drops the extra value, whichever of them
                // set it.
                if (-this.keyQueue[index] == 131072 || -this.keyQueue[index] == 262144 || -this.keyQueue[index] == 524288) {
                    keyFlagsExtra = 0;
                }
            }
        }

        for (int index = this.keyQueueSize - 1; index >= 0; index--) {
            if (this.keyQueue[index] > 0) {
                keyFlags |= this.keyQueue[index];
                // The 524288 key always sends 3, while the other two send whatever choice code is
                // current when they are pressed.
                if (this.keyQueue[index] == 524288) {
                    keyFlagsExtra = 3;
                } else if (this.keyQueue[index] == 262144) {
                    keyFlagsExtra = this.rightChoice;
                } else if (this.keyQueue[index] == 131072) {
                    keyFlagsExtra = this.leftChoice;
                }
            }
        }

        this.updateInputState(elapsed);
        int released = 0;

        // Each queue entry is zeroed as it is read, and keyQueueSize is reset afterwards, leaving
        // the queue empty for the next tick.
        for (int bit = 1; bit <= 18; bit++) {
            for (int index = 0; index < this.keyQueueSize; index++) {
                if (this.keyQueue[index] < 0) {
                    released |= -this.keyQueue[index];
                } else if (released == 1 << bit && this.keyQueue[index] > 0) {
                    released &= ~this.keyQueue[index];
                }

                this.keyQueue[index] = 0;
            }
        }

        this.keyQueueSize = 0;
        this.clearKeyFlags(released);
        // Serves a deferred requestGc(false) here, after the frame's input work.
        if (this.gcRequested) {
            System.gc();
            this.gcRequested = false;
        }
    }

    /**
     * Stops the playing sound and clears the running flag; paint draws nothing while gameRunning
     * is false.
     */
    public final void suspendGame() {
        this.sound.stopCurrent();
        this.gameRunning = false;
    }

    /**
     * Waits one second, then drops all key state so no key stays held across the pause, then marks
     * the game paused.
     */
    public final void pauseGame() {
        try {
            MultiME.out.println("in pauseGame");

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            this.clearPendingFlags();
            this.clearAllKeyFlags();
            this.paused = true;
        } catch (Exception e) {
        }
    }

    /**
     * Gives a ready screen an update call first, then discards held keys and queued events so that
     * input from before the pause is not replayed.
     */
    public final void resumeGame() {
        if (this.currentScreen != null && this.currentScreen.finished) {
            this.currentScreen.update();
        }

        this.clearPendingFlags();
        this.clearAllKeyFlags();
        this.keyQueueSize = 0;
        this.paused = false;
    }

    /**
     * Masking off the sign bit keeps the remainder non-negative; randomInRange(3, 5) takes the
     * value mod 3 and returns 3, 4 or 5. max must be at least min.
     */
    public final int randomInRange(int min, int max) {
        return min + (this.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    public final void setRandomSeed(long seed) {
        this.random.setSeed(seed);
    }

    /**
     * Goes through the app's display and ignores any failure from the device.
     */
    public final void vibrate(int duration) {
        if (this.vibrateEnabled) {
            try {
                FakeDisplay.getDisplay(this.app).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Caps elapsed at 250 ms so that one long stall does not become one huge step, then feeds it
     * into the 8-sample average. A ready screen receives the key state first and then the averaged
     * time through handleKey.
     */
    private final void updateInputState(int elapsed) {
        if (elapsed > 250) {
            elapsed = 250;
        }

        int average = this.recordSample(elapsed);
        if (this.currentScreen != null && this.currentScreen.finished) {
            this.currentScreen.handlePointer(keyFlags, keyFlagsExtra);
            this.currentScreen.handleKey(average);
        }
    }

    /**
     * Draws only while the game runs and the screen's finished flag is set; painting is cleared in
     * every case.
     */
    public final synchronized void paint(Graphics graphics) {
        if (this.currentScreen != null && this.gameRunning && this.currentScreen.finished) {
            this.currentScreen.render(graphics);
        }

        this.painting = false;
    }

    /**
     * Platform key-press callback that queues the press as a positive bit. Raw codes are checked
     * first: '0' to '9' (48 to 57) give 1 << digit, 35 ('#') gives 1024 and 42 ('*') gives 2048.
     * -8, -7/22 and 3/21 give the three special bits. Any other code goes through getGameAction,
     * where actions 1, 2, 5, 6 and 8 give 8192, 32768, 65536, 16384 and 4096 and all other actions
     * are ignored.
     */
    public final void KEYPRESSED(int keyCode) {
        try {
            // A full queue drops the event, so a press or release can be lost when more than 8
            // arrive within one tick.
            if (this.keyQueueSize < this.keyQueue.length) {
                switch(keyCode) {
                case -8:
                    this.keyQueue[this.keyQueueSize++] = 524288;
                    return;
                case -7:
                case 22:
                    this.keyQueue[this.keyQueueSize++] = 262144;
                    return;
                case 3:
                case 21:
                    this.keyQueue[this.keyQueueSize++] = 131072;
                    return;
                case 35:
                    this.keyQueue[this.keyQueueSize++] = 1024;
                    return;
                case 42:
                    this.keyQueue[this.keyQueueSize++] = 2048;
                    return;
                case 48:
                    this.keyQueue[this.keyQueueSize++] = 1;
                    return;
                case 49:
                    this.keyQueue[this.keyQueueSize++] = 2;
                    return;
                case 50:
                    this.keyQueue[this.keyQueueSize++] = 4;
                    return;
                case 51:
                    this.keyQueue[this.keyQueueSize++] = 8;
                    return;
                case 52:
                    this.keyQueue[this.keyQueueSize++] = 16;
                    return;
                case 53:
                    this.keyQueue[this.keyQueueSize++] = 32;
                    return;
                case 54:
                    this.keyQueue[this.keyQueueSize++] = 64;
                    return;
                case 55:
                    this.keyQueue[this.keyQueueSize++] = 128;
                    return;
                case 56:
                    this.keyQueue[this.keyQueueSize++] = 256;
                    return;
                case 57:
                    this.keyQueue[this.keyQueueSize++] = 512;
                    return;
                }

                switch(this.getGameAction(keyCode)) {
                case 1:
                    this.keyQueue[this.keyQueueSize++] = 8192;
                    return;
                case 2:
                    this.keyQueue[this.keyQueueSize++] = 32768;
                    return;
                case 3:
                case 4:
                case 7:
                default:
                    return;
                case 5:
                    this.keyQueue[this.keyQueueSize++] = 65536;
                    return;
                case 6:
                    this.keyQueue[this.keyQueueSize++] = 16384;
                    return;
                case 8:
                    this.keyQueue[this.keyQueueSize++] = 4096;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of KEYPRESSED with the same mapping, queuing each bit negated to mark a release.
     */
    public final void KEYRELEASED(int keyCode) {
        try {
            if (this.keyQueueSize < this.keyQueue.length) {
                switch(keyCode) {
                case -8:
                    this.keyQueue[this.keyQueueSize++] = -524288;
                    return;
                case -7:
                case 22:
                    this.keyQueue[this.keyQueueSize++] = -262144;
                    return;
                case 3:
                case 21:
                    this.keyQueue[this.keyQueueSize++] = -131072;
                    return;
                case 35:
                    this.keyQueue[this.keyQueueSize++] = -1024;
                    return;
                case 42:
                    this.keyQueue[this.keyQueueSize++] = -2048;
                    return;
                case 48:
                    this.keyQueue[this.keyQueueSize++] = -1;
                    return;
                case 49:
                    this.keyQueue[this.keyQueueSize++] = -2;
                    return;
                case 50:
                    this.keyQueue[this.keyQueueSize++] = -4;
                    return;
                case 51:
                    this.keyQueue[this.keyQueueSize++] = -8;
                    return;
                case 52:
                    this.keyQueue[this.keyQueueSize++] = -16;
                    return;
                case 53:
                    this.keyQueue[this.keyQueueSize++] = -32;
                    return;
                case 54:
                    this.keyQueue[this.keyQueueSize++] = -64;
                    return;
                case 55:
                    this.keyQueue[this.keyQueueSize++] = -128;
                    return;
                case 56:
                    this.keyQueue[this.keyQueueSize++] = -256;
                    return;
                case 57:
                    this.keyQueue[this.keyQueueSize++] = -512;
                    return;
                }

                switch(this.getGameAction(keyCode)) {
                case 1:
                    this.keyQueue[this.keyQueueSize++] = -8192;
                    return;
                case 2:
                    this.keyQueue[this.keyQueueSize++] = -32768;
                    return;
                case 3:
                case 4:
                case 7:
                default:
                    return;
                case 5:
                    this.keyQueue[this.keyQueueSize++] = -65536;
                    return;
                case 6:
                    this.keyQueue[this.keyQueueSize++] = -16384;
                    return;
                case 8:
                    this.keyQueue[this.keyQueueSize++] = -4096;
                }
            }
        } catch (Exception e) {
        }
    }

    public final void clearKeyFlags(int mask) {
        keyFlags &= ~mask;
    }

    public final void clearAllKeyFlags() {
        keyFlags = 0;
    }

    /**
     * Clears the extra value and the 524288 key bit, so a held special key does not act on the
     * next screen.
     */
    public final void clearPendingFlags() {
        keyFlagsExtra = 0;
        this.clearKeyFlags(524288);
    }

    public final void setChoices(int left, int right) {
        if (right != this.rightChoice) {
            this.rightChoice = right;
        }

        if (left != this.leftChoice) {
            this.leftChoice = left;
        }
    }

    /**
     * Maps a choice code to the string id drawn on its soft-key button; 0 and unknown codes give
     * -1, which hides that button.
     */
    private int mapLevelIcon(int choice) {
        switch(choice) {
        case 0:
            return -1;
        case 1:
            return 9;
        case 2:
            return 10;
        case 3:
            return 11;
        case 4:
            return 17;
        case 5:
            return 18;
        case 6:
            return 19;
        case 7:
            return 20;
        case 8:
            return 21;
        case 9:
            return 22;
        case 10:
            return 23;
        case 11:
            return 24;
        case 12:
            return 25;
        default:
            return -1;
        }
    }

    /**
     * Draws byte parts in one row separated by font.spacing. For a centred (1) or right (8)
     * anchor, the total width is measured first, the start x is moved and the anchor is switched
     * to left (4), so every part is drawn left-aligned. For example, widths 10 and 20 with spacing
     * 2 total 32, so a centre at x=100 starts at 84.
     */
    public final void drawTextLines(Graphics graphics, byte[][] parts, BitmapFont font, int x, int y, int anchor) {
        int spacing = font.spacing;
        int drawX = x;
        if ((anchor & 1) != 0 || (anchor & 8) != 0) {
            // Starting at -spacing counts only the gaps between parts, not one after the last
            // part.
            int totalWidth = -spacing;

            for (int index = 0; index < parts.length; index++) {
                byte[] part = parts[index];
                totalWidth += font.measureText(part, 0, part.length) + spacing;
            }

            if ((anchor & 1) != 0) {
                drawX -= totalWidth >> 1;
                anchor = anchor & -2 | 4;
            } else if ((anchor & 8) != 0) {
                drawX -= totalWidth;
                anchor = anchor & -9 | 4;
            }
        }

        for (int index = 0; index < parts.length; index++) {
            byte[] part = parts[index];
            font.drawString(graphics, part, 0, part.length, drawX, y, anchor);
            drawX += font.measureText(part, 0, part.length) + spacing;
        }
    }

    public final void drawTextLine(Graphics graphics, byte[] text, BitmapFont font, int x, int y, int anchor) {
        font.drawString(graphics, text, 0, text.length, x, y, anchor);
    }

    /**
     * Draws the text id straight from stringData without building a String.
     */
    public final void drawLabel(Graphics graphics, int textId, BitmapFont font, int x, int y, int anchor) {
        font.drawString(graphics, this.stringData, this.getStringOffset(textId), this.getStringLength(textId), x, y, anchor);
    }

    /**
     * Draws all lineCount lines downward from y at lineSpacing steps. A bottom (32) or vertically
     * centred (2) anchor moves y to where the first line must start and switches to top (16). With
     * cellHeight 10, spacing 12 and 3 lines, a bottom anchor moves y up by 10 + 24 = 34.
     */
    public final void drawLines(Graphics graphics, BitmapFont font, int lineSpacing, int x, int y, int anchor) {
        if (this.lineCount > 0) {
            if ((anchor & 32) != 0) {
                y -= font.cellHeight + lineSpacing * (this.lineCount - 1);
                anchor = anchor & -33 | 16;
            } else if ((anchor & 2) != 0) {
                y -= font.cellHeight + lineSpacing * (this.lineCount - 1) >> 1;
                anchor = anchor & -3 | 16;
            }

            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int cellHeight = font.cellHeight;

            for (int line = 0; line < this.lineCount; line++) {
                // Lines wholly outside the clip are skipped, and the loop stops once it is past
                // the clip's bottom.
                if (y + cellHeight > clipY && y - cellHeight < clipY + clipHeight) {
                    font.drawString(graphics, this.lineBuffers[line], 0, 55, x, y, anchor);
                }

                if (y - cellHeight > clipY + clipHeight) {
                    break;
                }

                y += lineSpacing;
            }
        }
    }

    /**
     * Same as drawLines for a window of count lines starting at firstLine, cut off at lineCount;
     * the anchor adjustment uses count even when fewer lines remain.
     */
    public final void drawWrappedLines(Graphics graphics, BitmapFont font, int lineSpacing, int x, int y, int anchor, int firstLine, int count) {
        if (this.lineCount > 0) {
            if ((anchor & 32) != 0) {
                y -= font.cellHeight + lineSpacing * (count - 1);
                anchor = anchor & -33 | 16;
            } else if ((anchor & 2) != 0) {
                y -= font.cellHeight + lineSpacing * (count - 1) >> 1;
                anchor = anchor & -3 | 16;
            }

            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int cellHeight = font.cellHeight;
            int endLine;
            if ((endLine = firstLine + count) > this.lineCount) {
                endLine = this.lineCount;
            }

            for (int line = firstLine; line < endLine; line++) {
                if (y + cellHeight > clipY && y - cellHeight < clipY + clipHeight) {
                    font.drawString(graphics, this.lineBuffers[line], 0, 55, x, y, anchor);
                }

                if (y - cellHeight > clipY + clipHeight) {
                    break;
                }

                y += lineSpacing;
            }
        }
    }

    /**
     * Replaces the contents of lineBuffers with the wrapped text and returns its line count.
     */
    public final int layoutText(int textId, BitmapFont font, int maxWidth) {
        this.lineCount = this.wrapText(this.stringData, this.getStringOffset(textId), this.getStringLength(textId), font, maxWidth, 0);
        return this.lineCount;
    }

    /**
     * Adds the wrapped lines after the current ones, so several texts can form one paged block.
     */
    public final int appendText(int textId, BitmapFont font, int maxWidth) {
        this.lineCount += this.wrapText(this.stringData, this.getStringOffset(textId), this.getStringLength(textId), font, maxWidth, this.lineCount);
        return this.lineCount;
    }

    public final int appendBytes(byte[] text, BitmapFont font, int maxWidth) {
        this.lineCount += this.wrapText(text, 0, text.length, font, maxWidth, this.lineCount);
        return this.lineCount;
    }

    /**
     * Splits text into lines no wider than maxWidth and copies them into lineBuffers from
     * firstLine on. A line ends at byte 0x7f or '\n' (not copied), after byte 0x16 (copied), at
     * the last byte, or at the first overflowing byte when no break fits. The last pass always
     * writes an empty line, hence lines - 1: "AB" 0x7f "CD" gives "AB", "CD" and an empty line,
     * and returns 2.
     */
    public final int wrapText(byte[] text, int offset, int length, BitmapFont font, int maxWidth, int firstLine) {
        int lines = 0;
        int start = offset;
        int breakWidth = 0;
        int breakIndex = 0;
        boolean more;

        do {
            int index = start;
            while (index < offset + length) {
                int width;
                if ((width = font.measureText(text, start, index - start)) <= maxWidth) {
                    char c;
                    // 0x7f forces a line break, 0x16 is a breakable character kept on the line
                    if ((c = (char) text[index]) == '\u007f' || c == '\n' || c == '\u0016' || index == offset + length - 1) {
                        breakWidth = width;
                        breakIndex = index;
                        if ((char) text[index] == '\u0016' || index == offset + length - 1) {
                            breakWidth += font.glyphWidth(text[index]);
                            breakIndex++;
                        }
                        if ((char) text[index] == '\u007f') {
                            break;
                        }
                    }
                    index++;
                    continue;
                }
                // No break point fitted before the overflow, so the line is cut mid-word at the
                // overflowing byte.
                if (breakWidth == 0) {
                    breakWidth = width;
                    breakIndex = index;
                }
                break;
            }

            // With no break found, the rest of the text ends the output.
            if (breakWidth == 0 && (breakIndex >= offset + length - 1 || (char) text[breakIndex] != '\u007f')) {
                breakIndex = offset + length;
                more = false;
            } else {
                more = true;
            }

            int column = 0;
            int source = start;
            while (source < breakIndex) {
                this.lineBuffers[firstLine + lines][column++] = text[source++];
            }

            this.lineBuffers[firstLine + lines++][column] = -1;
            start = breakIndex + 1;
            // When the break came after 0x16, at the last byte or at a mid-word cut, breakIndex
            // already points past the line's content. The +1 is therefore undone and that byte
            // starts the next line.
            if (breakIndex > offset && breakIndex < text.length && (char) text[breakIndex] != '\u007f' && (char) text[breakIndex] != '\n') {
                start--;
            }

            breakWidth = 0;
            breakIndex = start;
        } while (more);

        return lines - 1;
    }

    /**
     * Turns a 16.16 time into glyph parts: whole minutes, a separator, and the seconds text from
     * FixedMath.formatFixedShort; under one minute, only the seconds part is returned. For 125 <<
     * 16, minutes is 2 and the seconds part is formatted from 5 << 16.
     */
    public static final byte[][] formatTime(int time) {
        int minutes = (time >> 16) / 60;
        byte[] seconds = toGlyphIndices(FixedMath.formatFixedShort(time - (minutes * 60 << 16)));
        byte[][] parts;
        if (minutes > 0) {
            parts = new byte[3][];
            parts[0] = digitsOf(minutes);
            // The separator depends on the length of the seconds text: under 5 glyphs uses
            // labelQuit, otherwise labelPlay.
            if (seconds.length < 5) {
                parts[1] = labelQuit;
            } else {
                parts[1] = labelPlay;
            }

            parts[2] = seconds;
        } else {
            parts = new byte[][]{seconds};
        }

        return parts;
    }

    /**
     * Returns digit values 0 to 9 rather than characters; these match the glyph indices
     * toGlyphIndices gives for '0' to '9'.
     */
    public static final byte[] digitsOf(int value) {
        String text = String.valueOf(value);
        byte[] digits = new byte[text.length()];

        for (int index = digits.length - 1; index >= 0; index--) {
            digits[index] = (byte) (text.charAt(index) - 48);
        }

        return digits;
    }

    /**
     * Rewrites the buffer right-aligned with value and returns the index of the leftmost digit
     * written if any digit changed, otherwise -1, so a caller can skip redrawing. [0,1,2] with
     * value 13 writes 3 and 1 and returns 1, while value 12 returns -1. Positions left of the
     * written digits keep their old values.
     */
    public static final int writeDigits(int value, byte[] digits) {
        boolean changed = false;
        int index = digits.length - 1;

        do {
            byte digit = (byte) (value % 10);
            value /= 10;
            if (digits[index] != digit) {
                changed = true;
            }

            digits[index--] = digit;
        } while (value > 0);

        if (changed) {
            return index + 1;
        }
        return -1;
    }

    /**
     * Maps each character to its glyph index in the bitmap fonts; any character not listed falls
     * back to 0, the glyph for '0'.
     */
    public static final byte[] toGlyphIndices(String text) {
        byte[] glyphs = new byte[text.length()];

        for (int index = glyphs.length - 1; index >= 0; index--) {
            int glyph;
            switch(text.charAt(index)) {
            case ' ':
                glyph = 10;
                break;
            case '!':
                glyph = 11;
                break;
            case '#':
                glyph = 12;
                break;
            case '$':
                glyph = 13;
                break;
            case '%':
                glyph = 14;
                break;
            case '&':
                glyph = 15;
                break;
            case '\'':
                glyph = 16;
                break;
            case '(':
                glyph = 17;
                break;
            case ')':
                glyph = 18;
                break;
            case '*':
                glyph = 19;
                break;
            case '+':
                glyph = 20;
                break;
            case ',':
                glyph = 21;
                break;
            case '-':
                glyph = 22;
                break;
            case '.':
                glyph = 23;
                break;
            case '/':
                glyph = 24;
                break;
            case '0':
                glyph = 0;
                break;
            case '1':
                glyph = 1;
                break;
            case '2':
                glyph = 2;
                break;
            case '3':
                glyph = 3;
                break;
            case '4':
                glyph = 4;
                break;
            case '5':
                glyph = 5;
                break;
            case '6':
                glyph = 6;
                break;
            case '7':
                glyph = 7;
                break;
            case '8':
                glyph = 8;
                break;
            case '9':
                glyph = 9;
                break;
            case ':':
                glyph = 25;
                break;
            case ';':
                glyph = 26;
                break;
            case '<':
                glyph = 27;
                break;
            case '=':
                glyph = 28;
                break;
            case '>':
                glyph = 29;
                break;
            case '?':
                glyph = 30;
                break;
            case '@':
                glyph = 31;
                break;
            case 'A':
                glyph = 32;
                break;
            case 'B':
                glyph = 33;
                break;
            case 'C':
                glyph = 34;
                break;
            case 'D':
                glyph = 35;
                break;
            case 'E':
                glyph = 36;
                break;
            case 'F':
                glyph = 37;
                break;
            case 'G':
                glyph = 38;
                break;
            case 'H':
                glyph = 39;
                break;
            case 'I':
                glyph = 40;
                break;
            case 'J':
                glyph = 41;
                break;
            case 'K':
                glyph = 42;
                break;
            case 'L':
                glyph = 43;
                break;
            case 'M':
                glyph = 44;
                break;
            case 'N':
                glyph = 45;
                break;
            case 'O':
                glyph = 46;
                break;
            case 'P':
                glyph = 47;
                break;
            case 'Q':
                glyph = 48;
                break;
            case 'R':
                glyph = 49;
                break;
            case 'S':
                glyph = 50;
                break;
            case 'T':
                glyph = 51;
                break;
            case 'U':
                glyph = 52;
                break;
            case 'V':
                glyph = 53;
                break;
            case 'W':
                glyph = 54;
                break;
            case 'X':
                glyph = 55;
                break;
            case 'Y':
                glyph = 56;
                break;
            case 'Z':
                glyph = 57;
                break;
            case 'a':
                glyph = 82;
                break;
            case 'b':
                glyph = 83;
                break;
            case 'c':
                glyph = 84;
                break;
            case 'd':
                glyph = 85;
                break;
            case 'e':
                glyph = 86;
                break;
            case 'f':
                glyph = 87;
                break;
            case 'g':
                glyph = 88;
                break;
            case 'h':
                glyph = 89;
                break;
            case 'i':
                glyph = 90;
                break;
            case 'j':
                glyph = 91;
                break;
            case 'k':
                glyph = 92;
                break;
            case 'l':
                glyph = 93;
                break;
            case 'm':
                glyph = 94;
                break;
            case 'n':
                glyph = 95;
                break;
            case 'o':
                glyph = 96;
                break;
            case 'p':
                glyph = 97;
                break;
            case 'q':
                glyph = 98;
                break;
            case 'r':
                glyph = 99;
                break;
            case 's':
                glyph = 100;
                break;
            case 't':
                glyph = 101;
                break;
            case 'u':
                glyph = 102;
                break;
            case 'v':
                glyph = 103;
                break;
            case 'w':
                glyph = 104;
                break;
            case 'x':
                glyph = 105;
                break;
            case 'y':
                glyph = 106;
                break;
            case 'z':
                glyph = 107;
                break;
            case '|':
                glyph = 127;
                break;
            case '\u00a1':
                glyph = 80;
                break;
            case '\u00bf':
                glyph = 81;
                break;
            case '\u00c0':
                glyph = 58;
                break;
            case '\u00c1':
                glyph = 59;
                break;
            case '\u00c4':
                glyph = 60;
                break;
            case '\u00c6':
                glyph = 61;
                break;
            case '\u00c7':
                glyph = 62;
                break;
            case '\u00c8':
                glyph = 63;
                break;
            case '\u00c9':
                glyph = 64;
                break;
            case '\u00ca':
                glyph = 65;
                break;
            case '\u00cc':
                glyph = 66;
                break;
            case '\u00cd':
                glyph = 67;
                break;
            case '\u00ce':
                glyph = 68;
                break;
            case '\u00d1':
                glyph = 69;
                break;
            case '\u00d2':
                glyph = 70;
                break;
            case '\u00d3':
                glyph = 71;
                break;
            case '\u00d4':
                glyph = 72;
                break;
            case '\u00d6':
                glyph = 73;
                break;
            case '\u00d9':
                glyph = 74;
                break;
            case '\u00da':
                glyph = 75;
                break;
            case '\u00db':
                glyph = 76;
                break;
            case '\u00dc':
                glyph = 77;
                break;
            case '\u00df':
                glyph = 78;
                break;
            case '\u00e0':
                glyph = 108;
                break;
            case '\u00e1':
                glyph = 109;
                break;
            case '\u00e4':
                glyph = 110;
                break;
            case '\u00e6':
                glyph = 111;
                break;
            case '\u00e7':
                glyph = 112;
                break;
            case '\u00e8':
                glyph = 113;
                break;
            case '\u00e9':
                glyph = 114;
                break;
            case '\u00ea':
                glyph = 115;
                break;
            case '\u00ec':
                glyph = 116;
                break;
            case '\u00ed':
                glyph = 117;
                break;
            case '\u00ee':
                glyph = 118;
                break;
            case '\u00f1':
                glyph = 119;
                break;
            case '\u00f2':
                glyph = 120;
                break;
            case '\u00f3':
                glyph = 121;
                break;
            case '\u00f6':
                glyph = 122;
                break;
            case '\u00f9':
                glyph = 123;
                break;
            case '\u00fa':
                glyph = 124;
                break;
            case '\u00fc':
                glyph = 125;
                break;
            case '\u0152':
                glyph = 79;
                break;
            case '\u0153':
                glyph = 126;
                break;
            default:
                glyph = 0;
            }

            glyphs[index] = (byte) glyph;
        }

        return glyphs;
    }

    /**
     * Size 1, 2 or 3 selects the font loaded from resource 13, 11 or 15; any other size gives
     * null.
     */
    public final BitmapFont getFont(int size) {
        switch(size) {
        case 1:
            return this.fontSmall;
        case 2:
            return this.fontMedium;
        case 3:
            return this.fontLarge;
        default:
            return null;
        }
    }

    /**
     * Builds a String from the locale's bytes using the platform default encoding.
     */
    public final String getString(int textId) {
        return new String(this.stringData, this.getStringOffset(textId), this.getStringLength(textId));
    }

    /**
     * stringOffsets stores an (offset, length) pair per id, so id 5 uses entries 10 and 11.
     */
    public final int getStringOffset(int textId) {
        return this.stringOffsets[textId << 1];
    }

    public final int getStringLength(int textId) {
        return this.stringOffsets[(textId << 1) + 1];
    }

    public final int measureString(int textId, BitmapFont font) {
        return font.measureText(this.stringData, this.getStringOffset(textId), this.getStringLength(textId));
    }

    /**
     * Resolves -1 to a locale number before loading; an explicit number is used directly.
     */
    public final void applyLocale(byte locale) {
        if (locale == -1) {
            String code = null;
            try {
                code = this.app.getAppProperty("Force-Locale").toLowerCase();
            } catch (NullPointerException e) {
            }

            if (code == null || code.length() == 0) {
                code = "auto";
            }

            // Force-Locale is kept when it starts with de, en, es, fr, it or menu. Otherwise
            // (missing, empty, "auto..." or unknown) the device's microedition.locale is used, or,
            // when the device reports none, the text after "auto-", so "auto-fr" becomes "fr".
            if (code.startsWith("auto") || !code.startsWith("de") && !code.startsWith("en") && !code.startsWith("es")
                    && !code.startsWith("fr") && !code.startsWith("it") && !code.startsWith("menu")) {
                String deviceLocale = System.getProperty("microedition.locale");
                if (deviceLocale != null && deviceLocale.length() != 0) {
                    code = deviceLocale.toLowerCase();
                } else if (code.startsWith("auto-")) {
                    code = code.substring(5);
                } else {
                    code = null;
                }
            }

            // The prefixes de, en, es, fr and it give 3, 0, 4, 1 and 2; a "menu" value matches
            // none of them and leaves the locale at -1. A device locale "fr-FR" selects 1 and
            // resource 8.
            if (code != null && code.length() != 0) {
                if (code.startsWith("de")) {
                    locale = 3;
                } else if (code.startsWith("en")) {
                    locale = 0;
                } else if (code.startsWith("es")) {
                    locale = 4;
                } else if (code.startsWith("fr")) {
                    locale = 1;
                } else if (code.startsWith("it")) {
                    locale = 2;
                }
            }
        }

        // A number outside localeCodes, including an unresolved -1, loads table 0 and keeps
        // localeIndex at -1, so detection runs again on the next start.
        if (locale >= 0 && locale < localeCodes.length) {
            this.readStrings(this.resources.openResource(localeCodes[locale]));
            this.localeIndex = locale;
            return;
        }
        this.readStrings(this.resources.openResource(localeCodes[0]));
        this.localeIndex = -1;
    }

    /**
     * Table layout: an unused short, the string count, the byte size, then count pairs of signed
     * shorts (offset, length), then size bytes. A 0 byte is appended after the bytes. A read error
     * prints a message and keeps whatever arrays were already replaced.
     */
    private void readStrings(InputStream stream) {
        try {
            DataInputStream input = new DataInputStream(stream);
            input.readUnsignedShort();
            int count = input.readUnsignedShort();
            int size = input.readUnsignedShort();
            this.stringOffsets = new int[count << 1];

            for (int index = 0; index < count << 1; index += 2) {
                this.stringOffsets[index] = input.readShort();
                this.stringOffsets[index + 1] = input.readShort();
            }

            this.stringData = new byte[size + 1];

            for (int index = 0; index < size; index++) {
                this.stringData[index] = input.readByte();
            }

            this.stringData[size] = 0;
            input.close();
        } catch (IOException e) {
            System.err.println("Error loading strings");
        }
    }

    /**
     * Forgets both slots, so the next draw restarts scrolling from 0.
     */
    public final void resetScrollSlots() {
        for (int slot = 0; slot < this.scrollIds.length; slot++) {
            this.scrollIds[slot] = -1;
            this.scrollFrames[slot] = (byte[][]) null;
        }
    }

    /**
     * Restarts the slot for a new text id: timer and offset go to 0, and the width is measured
     * once here rather than on every frame.
     */
    private void startScroll(int slot, BitmapFont font, int textId) {
        if (slot < this.scrollIds.length) {
            this.scrollTimers[slot] = 0L;
            this.scrollIds[slot] = textId;
            this.scrollFrames[slot] = (byte[][]) null;
            if (this.scrollIds[slot] != -1) {
                this.scrollWidths[slot] = this.measureString(textId, font);
                this.scrollOffsets[slot] = 0;
            }
        }
    }

    /**
     * Same for a part array, identified by reference; its width includes one spacing per part.
     */
    private void startScrollArray(int slot, BitmapFont font, byte[][] parts) {
        if (slot < this.scrollIds.length) {
            this.scrollTimers[slot] = 0L;
            this.scrollIds[slot] = -1;
            this.scrollFrames[slot] = parts;
            if (this.scrollFrames[slot] != null) {
                int spacing = font.spacing;
                int totalWidth = 0;

                for (int index = 0; index < parts.length; index++) {
                    byte[] part = parts[index];
                    totalWidth += font.measureText(part, 0, part.length) + spacing;
                }

                this.scrollWidths[slot] = totalWidth;
                this.scrollOffsets[slot] = 0;
            }
        }
    }

    public final void updateScrolls(long elapsed) {
        for (int slot = 0; slot < this.scrollIds.length; slot++) {
            if (this.scrollIds[slot] != -1 || this.scrollFrames[slot] != null) {
                this.scrollTimers[slot] += elapsed;
                // scrolling starts after 1.5 s at 20 pixels per 1024 ms
                if (this.scrollTimers[slot] > 1500L) {
                    long scrolled = this.scrollTimers[slot] - 1500L;
                    this.scrollOffsets[slot] = (int) (scrolled * 20L >> 10);
                    // The text plus a 20-pixel gap forms one cycle. With width 100 the cycle of
                    // 120 is reached 6144 ms after the delay, and then the offset and the timer
                    // are both moved back by one cycle, so scrolling continues without a jump.
                    int cycle = this.scrollWidths[slot] + 20;
                    if (this.scrollOffsets[slot] >= cycle) {
                        this.scrollOffsets[slot] -= cycle;
                        this.scrollTimers[slot] -= (long) ((cycle << 10) / 20);
                    }
                }
            }
        }
    }

    /**
     * Draws a label in a slot, restarting the slot when the id changes. Text that fits is drawn
     * normally. Wider text is clipped to the box, whose left edge follows the anchor, and drawn
     * twice, the second copy one width plus 20 pixels behind, so its start appears as the first
     * copy scrolls out.
     */
    public final void drawScrollingText(int slot, Graphics graphics, int textId, BitmapFont font, int x, int y, int width, int anchor) {
        if (slot < this.scrollIds.length) {
            if (this.scrollIds[slot] != textId) {
                this.startScroll(slot, font, textId);
            }

            if (this.scrollWidths[slot] <= width) {
                this.drawLabel(graphics, textId, font, x, y, anchor);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = x;
                if ((anchor & 1) != 0) {
                    left = x - (width >> 1);
                } else if ((anchor & 8) != 0) {
                    left = x - width;
                }

                // setClip replaces the clip rather than narrowing it, so the saved clip is
                // restored right after the two draws.
                graphics.setClip(left, clipY, width, clipHeight);
                this.drawLabel(graphics, this.scrollIds[slot], font, x - this.scrollOffsets[slot], y, anchor);
                this.drawLabel(graphics, this.scrollIds[slot], font, x - this.scrollOffsets[slot] + this.scrollWidths[slot] + 20, y, anchor);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Same for part arrays; a new array object restarts the slot even when its content is equal.
     */
    public final void drawScrollingLines(int slot, Graphics graphics, byte[][] parts, BitmapFont font, int x, int y, int width, int anchor) {
        if (slot < this.scrollIds.length) {
            if (this.scrollFrames[slot] != parts) {
                this.startScrollArray(slot, font, parts);
            }

            if (this.scrollWidths[slot] <= width) {
                this.drawTextLines(graphics, parts, font, x, y, anchor);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int left = x;
                if ((anchor & 1) != 0) {
                    left = x - (width >> 1);
                } else if ((anchor & 8) != 0) {
                    left = x - width;
                }

                graphics.setClip(left, clipY, width, clipHeight);
                this.drawTextLines(graphics, this.scrollFrames[slot], font, x - this.scrollOffsets[slot], y, anchor);
                this.drawTextLines(graphics, this.scrollFrames[slot], font, x - this.scrollOffsets[slot] + this.scrollWidths[slot] + 20, y, anchor);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    public final void openScreen(int screen) {
        this.switchScreen(screen, (byte) -1);
    }

    /**
     * Releases the old screen, then sleeps a second with a collection before creating and starting
     * the new one: 0 is MonkeyMenuScreen and 1 is LevelScreen. slot becomes the screen's
     * activeSlot (openScreen passes -1), and key state is cleared so keys held on the old screen
     * do not act on the new one.
     */
    public final void switchScreen(int screen, byte slot) {
        if (this.currentScreen != null) {
            this.currentScreen.release();
        }

        this.currentScreen = null;
        sleep(1000);
        switch(screen) {
        case 0:
            this.currentScreen = new MonkeyMenuScreen();
            this.currentScreen.start();
            break;
        case 1:
            this.currentScreen = new LevelScreen();
            this.currentScreen.start();
            break;
        default:
            break;
        }

        this.currentScreen.activeSlot = slot;
        this.clearAllKeyFlags();
        this.clearPendingFlags();
        this.repaint();
    }

    /**
     * Reopens screen 1 only while the current screen is a LevelScreen; otherwise it does nothing.
     */
    public final void goToMainMenu() {
        if (this.currentScreen instanceof LevelScreen) {
            this.openScreen(1);
        }
    }

    /**
     * true collects now and cancels any deferred request; false defers the collection to the next
     * processKeys.
     */
    public final void requestGc(boolean now) {
        if (now) {
            System.gc();
            this.gcRequested = false;
            return;
        }
        this.gcRequested = true;
    }

    /**
     * Loads every image whose mask shares a bit with the mask of the first idMaskTable entry.
     */
    public final void loadAllAssets() {
        this.loadAssets(4611686018427387904L);
    }

    /**
     * Draws soft-key buttons in the bottom corners from frames 219 (left cap), 220 (fill) and 221
     * (right cap). A button is as wide as the wider label, at least 35, plus 4, so a 40-pixel
     * label gives 44. Labels are centred, bottom-anchored (33), one pixel above the bottom; a
     * choice mapping to -1 draws no button.
     */
    public final void drawHud(Graphics graphics) {
        MapRenderer renderer = this.sprites;
        int leftIcon = this.mapLevelIcon(this.leftChoice);
        int rightIcon = this.mapLevelIcon(this.rightChoice);
        int width = this.getWidth();
        int height = this.getHeight();
        int textY = height - 1;
        int capWidth = renderer.measureWidth(219, 0);
        int fillWidth = renderer.measureWidth(220, 0);
        BitmapFont font = this.getFont(1);
        int maxTextWidth = Math.max(Math.max(leftIcon != -1 ? this.measureString(leftIcon, font) : 0, rightIcon != -1 ? this.measureString(rightIcon, font) : 0), 35);
        int buttonWidth = maxTextWidth + 4;
        int leftCenter = buttonWidth >> 1;
        int rightCenter = width - leftCenter - 1;
        int rightCapX = width - capWidth;
        if (leftIcon != -1) {
            renderer.drawFrame(graphics, 219, 0, 0, height);
            renderer.drawFrame(graphics, 220, 0, capWidth, height);
            // The fill frame is drawn once after the left cap and once ending where the right cap
            // begins.
            renderer.drawFrame(graphics, 220, 0, buttonWidth - capWidth - fillWidth, height);
            renderer.drawFrame(graphics, 221, 0, buttonWidth - capWidth, height);
            this.drawLabel(graphics, leftIcon, font, leftCenter, textY, 33);
        }

        if (rightIcon != -1) {
            renderer.drawFrame(graphics, 219, 0, width - buttonWidth, height);
            renderer.drawFrame(graphics, 220, 0, width - buttonWidth + capWidth, height);
            renderer.drawFrame(graphics, 220, 0, rightCapX - fillWidth, height);
            renderer.drawFrame(graphics, 221, 0, rightCapX, height);
            this.drawLabel(graphics, rightIcon, font, rightCenter, textY, 33);
        }
    }

    public final void drawOverlay(Graphics graphics) {
        this.drawStatusBar(graphics);
    }

    /**
     * Flat variant of the soft-key bar. Palette colour 0 boxes are 13 pixels high and max(label
     * widths, 37) + 6 wide. Labels sit 3 pixels from each edge, anchored left-bottom (36) and
     * right-bottom (40).
     */
    public final void drawStatusBar(Graphics graphics) {
        int leftIcon = this.mapLevelIcon(this.leftChoice);
        int rightIcon = this.mapLevelIcon(this.rightChoice);
        int textY = this.getHeight() - 3;
        int barY = this.getHeight() - 13;
        BitmapFont font = this.getFont(1);
        int barWidth = Math.max(Math.max(leftIcon != -1 ? this.measureString(leftIcon, font) : 0, rightIcon != -1 ? this.measureString(rightIcon, font) : 0), 37) + 6;
        this.sprites.setPaletteColor(graphics, 0);
        if (leftIcon != -1) {
            graphics.fillRect(0, barY, barWidth, 13);
            this.drawLabel(graphics, leftIcon, font, 3, textY, 36);
        }

        if (rightIcon != -1) {
            graphics.fillRect(this.getWidth() - barWidth, barY, barWidth, 13);
            this.drawLabel(graphics, rightIcon, font, this.getWidth() - 3, textY, 40);
        }
    }

    public final void drawHeader(Graphics graphics, int progress) {
        this.drawHeader(graphics, progress, this.getHeight() - 19);
    }

    /**
     * Draws a palette-0 band 16 pixels high around y with title string 48, and 2-pixel lines above
     * and below it split at the progress point. 41/4096 is close to 1/100, so progress acts as a
     * percentage: width 240 and progress 50 give 240 * 50 * 41 >> 12 = 120 filled pixels.
     */
    public final void drawHeader(Graphics graphics, int progress, int y) {
        int width = this.getWidth();
        int filled = width * progress * 41 >> 12;
        int top = y - 8;
        this.sprites.setPaletteColor(graphics, 0);
        graphics.fillRect(0, top, width, 16);
        this.drawLabel(graphics, 48, this.getFont(3), width >> 1, y, 3);
        this.sprites.setPaletteColor(graphics, 30);
        graphics.fillRect(0, top - 2, filled, 2);
        graphics.fillRect(0, top + 16, filled, 2);
        this.sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(filled, top - 2, width - filled, 2);
        graphics.fillRect(filled, top + 16, width - filled, 2);
    }

    /**
     * Stores the sample in a ring of 8 and returns the mean by a shift; a first sample of 10 gives
     * (7 * 70 + 10) >> 3 = 62.
     */
    private int recordSample(int sample) {
        this.recentSamples[this.sampleIndex] = sample;
        if (++this.sampleIndex > 7) {
            this.sampleIndex = 0;
        }

        int sum = this.recentSamples[0] + this.recentSamples[1] + this.recentSamples[2] + this.recentSamples[3]
                + this.recentSamples[4] + this.recentSamples[5] + this.recentSamples[6] + this.recentSamples[7];
        return sum >> 3;
    }

    /**
     * Draws a list with the static menu layout: padding becomes the frame height, cellPadding the
     * x indent and cellSpacing the y indent.
     */
    public final void drawMenuBar(Graphics graphics, int x, int y, short[] items, byte selected) {
        this.drawList(graphics, x, y, items, selected, menuWidth, rowHeight, borderWidth, padding, cellPadding, cellSpacing, scrollBarWidth, false);
    }

    /**
     * Draws a framed box centred horizontally (shifted by x) with one row per item, using palette
     * colours 13 for the frame, 14 for the body and 15 for the highlight. The selected row gets an
     * outline, a filled marker markerWidth wide at its right, and text scrolling in slot 0. The
     * other rows are clipped to highlightWidth - 10, and wide extends the highlight by one border
     * width.
     */
    public final void drawList(Graphics graphics, int x, int y, short[] items, byte selected, int width, int itemHeight,
            int border, int frameHeight, int indentX, int indentY, int markerWidth, boolean wide) {
        int inner = width - (border << 1);
        int highlightWidth = inner - 1;
        int highlightInset = indentX;
        if (wide) {
            highlightWidth += border;
        }

        BitmapFont font = this.getFont(1);
        // Shifting left and then right by 1 cancels out, so this is itemHeight - 1; with rowHeight
        // 14 the highlight is 13 pixels high.
        int highlightHeight = (itemHeight + 1 << 1 >> 1) - 2;
        // Offset that centres the font's cell inside the highlight box.
        int highlightOffset = (highlightHeight >> 1) - (font.cellHeight >> 1) + 1;
        int left = x + (this.getHalfWidth() - (width >> 1));
        int bodyHeight = items.length * itemHeight + indentY;
        this.sprites.setPaletteColor(graphics, 13);
        graphics.fillRect(left, y, width, frameHeight);
        int bodyTop = y + frameHeight;
        graphics.fillRect(left, bodyTop + bodyHeight, width, frameHeight);
        graphics.fillRect(left, bodyTop, border, bodyHeight);
        int innerLeft = left + border;
        graphics.fillRect(innerLeft + inner, bodyTop, border, bodyHeight);
        this.sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(innerLeft, bodyTop, inner, bodyHeight);
        int textX = innerLeft + indentX;
        int textY = bodyTop + indentY;
        int scrollWidth = highlightWidth - markerWidth - 6;
        int labelWidth = highlightWidth - 10;

        for (int row = 0; row < items.length; row++) {
            if (row == selected) {
                this.sprites.setPaletteColor(graphics, 15);
                graphics.drawRect(textX - highlightInset, textY - highlightOffset, highlightWidth, highlightHeight);
                graphics.fillRect(textX + highlightWidth - markerWidth - highlightInset, textY - highlightOffset, markerWidth, highlightHeight);
                this.drawScrollingText(0, graphics, items[row], font, textX, textY, scrollWidth, 20);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(textX, clipY, labelWidth, clipHeight);
                this.drawLabel(graphics, items[row], font, textX, textY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            textY += itemHeight;
        }
    }

    /**
     * Like drawList, but shows at most visibleRows items from a window that follows selected.
     * Arrow sprites 177 above and 176 below appear when rows are hidden on that side.
     */
    public final void drawScrollList(Graphics graphics, int x, int y, short[] items, int visibleRows, int selected, int width,
            int itemHeight, int border, int frameHeight, int indentX, int indentY, int markerWidth, boolean wide) {
        int inner = width - (border << 1);
        int highlightWidth = inner - 1;
        int highlightInset = indentX;
        if (wide) {
            highlightWidth += border;
        }

        BitmapFont font = this.getFont(1);
        int highlightHeight = (itemHeight + 1 << 1 >> 1) - 2;
        int highlightOffset = (highlightHeight >> 1) - (font.cellHeight >> 1) + 1;
        int left = x + (this.getHalfWidth() - (width >> 1));
        // keep the selected row inside the visible window
        int first;
        // A selection at or above the window top becomes the top row, and one below the window
        // becomes the bottom row. With 4 visible rows, top 0 and selection 5, the top becomes 2
        // and rows 2 to 5 are shown.
        if ((first = this.scrollPosition) >= selected) {
            first = selected;
        } else if (selected >= visibleRows + first) {
            first = selected - visibleRows + 1;
        }

        int shown;
        if ((shown = items.length) > visibleRows) {
            shown = visibleRows;
        }

        int bodyHeight = shown * itemHeight + indentY;
        this.sprites.setPaletteColor(graphics, 13);
        graphics.fillRect(left, y, width, frameHeight);
        if (first > 0) {
            this.sprites.drawSlot(graphics, 177, this.getHalfWidth(), y);
        }

        int bodyTop = y + frameHeight;
        graphics.fillRect(left, bodyTop + bodyHeight, width, frameHeight);
        if (first + shown < items.length) {
            this.sprites.drawSlot(graphics, 176, this.getHalfWidth(), bodyTop + bodyHeight + frameHeight);
        }

        graphics.fillRect(left, bodyTop, border, bodyHeight);
        int innerLeft = left + border;
        graphics.fillRect(innerLeft + inner, bodyTop, border, bodyHeight);
        this.sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(innerLeft, bodyTop, inner, bodyHeight);
        int textX = innerLeft + indentX;
        int textY = bodyTop + indentY;
        int scrollWidth = highlightWidth - markerWidth - 6;
        int labelWidth = highlightWidth - 10;

        for (int row = first; row < items.length && row - first < visibleRows; row++) {
            if (row == selected) {
                this.sprites.setPaletteColor(graphics, 15);
                graphics.drawRect(textX - highlightInset, textY - highlightOffset, highlightWidth, highlightHeight);
                graphics.fillRect(textX + highlightWidth - markerWidth - highlightInset, textY - highlightOffset, markerWidth, highlightHeight);
                this.drawScrollingText(0, graphics, items[row], font, textX, textY, scrollWidth, 20);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(textX, clipY, labelWidth, clipHeight);
                this.drawLabel(graphics, items[row], font, textX, textY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            textY += itemHeight;
        }

        this.scrollPosition = first;
    }

    /**
     * Width for wrapped panel text: the panel is 58089/65536 of the screen, minus 10 for the
     * borders and 12 for the text margins. A 240-pixel screen gives 212, then 202, then 190.
     */
    public final int getListWidth() {
        int panelWidth = this.getWidth() * 58089 >> 16;
        this.getWidth();
        int bodyWidth = panelWidth - 10;
        return bodyWidth - 12;
    }

    /**
     * Draws a centred panel 58089/65536 of the screen wide and 41123/65536 high (200 pixels on a
     * 320-pixel screen). A 16-pixel title bar, 5-pixel sides and an 8-pixel bottom in palette 0
     * surround a palette-14 body. The title id goes top-left, and the page counter with string 99
     * bottom-right, with arrows 240 and 239 when earlier or later pages exist. The current page's
     * lines are drawn at 10-pixel spacing.
     */
    public final void drawPanel(Graphics graphics, int title) {
        MapRenderer renderer = this.sprites;
        int panelHeight = this.getHeight() * 41123 >> 16;
        int panelWidth = this.getWidth() * 58089 >> 16;
        int top = this.getHeight() - panelHeight >> 1;
        int bodyTop = top + 16;
        int bodyHeight = panelHeight - 16 - 8;
        int left = this.getWidth() - panelWidth >> 1;
        int bodyLeft = left + 5;
        int bodyWidth = panelWidth - 10;
        int titleX = bodyLeft + 2;
        int titleY = top + 8;
        int pagerX = bodyLeft + bodyWidth - 26;
        int pageLabelX = pagerX - 26;
        int pagerY = bodyTop + bodyHeight - 9;
        int textX = bodyLeft + 6;
        int textY = bodyTop + 6;
        renderer.setPaletteColor(graphics, 0);
        graphics.fillRect(left, top, panelWidth, 16);
        graphics.fillRect(left, bodyTop, 5, bodyHeight);
        graphics.fillRect(bodyLeft + bodyWidth, bodyTop, 5, bodyHeight);
        graphics.fillRect(left, bodyTop + bodyHeight, panelWidth, 8);
        renderer.setPaletteColor(graphics, 14);
        graphics.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
        this.drawLabel(graphics, title, this.getFont(3), titleX, titleY, 6);
        this.drawTextLines(graphics, this.pageLabels, this.getFont(3), pagerX, pagerY, 3);
        this.drawLabel(graphics, 99, this.getFont(3), pageLabelX, pagerY, 10);
        if (this.pageIndex > 0) {
            renderer.drawFrame(graphics, 240, 0, pagerX - 16, pagerY);
        }

        if (this.pageIndex < this.pageCount - 1) {
            renderer.drawFrame(graphics, 239, 0, pagerX + 16, pagerY);
        }

        this.drawWrappedLines(graphics, this.getFont(1), 10, textX, textY, 20, this.pageIndex * this.itemsPerPage, this.itemsPerPage);
    }

    /**
     * Wraps text 42 to the list width and counts pages rounding up, so 19 lines at 8 per page give
     * 3 pages; the counter labels then show page 1.
     */
    public final void resetPage() {
        this.layoutText(42, this.getFont(1), this.getListWidth());
        this.pageIndex = 0;
        this.pageCount = this.lineCount / this.itemsPerPage;
        if (this.lineCount % this.itemsPerPage != 0) {
            this.pageCount++;
        }

        this.pageLabels[0] = digitsOf(this.pageIndex + 1);
        this.pageLabels[2] = digitsOf(this.pageCount);
    }

    /**
     * Builds one paged block from text 38, then a line made of string 39 followed by the
     * MIDlet-Version property as glyph indices, then texts 40 and 41, all wrapped to the list
     * width. Pages are counted as in resetPage.
     */
    public final void refreshPage() {
        int width = this.getListWidth();
        this.layoutText(38, this.getFont(1), width);
        byte[] version = toGlyphIndices(this.app.getAppProperty("MIDlet-Version"));
        byte[] prefix = this.getString(39).getBytes();
        byte[] line = new byte[version.length + prefix.length];
        System.arraycopy(prefix, 0, line, 0, prefix.length);
        System.arraycopy(version, 0, line, prefix.length, version.length);
        this.appendBytes(line, this.getFont(1), width);
        this.appendText(40, this.getFont(1), width);
        this.appendText(41, this.getFont(1), width);
        this.pageIndex = 0;
        this.pageCount = this.lineCount / this.itemsPerPage;
        if (this.lineCount % this.itemsPerPage != 0) {
            this.pageCount++;
        }

        this.pageLabels[0] = digitsOf(this.pageIndex + 1);
        this.pageLabels[2] = digitsOf(this.pageCount);
    }

    /**
     * Left (32768) or key '4' (16) goes back a page, and right (65536) or key '6' (64) goes
     * forward, each only when another page exists that way. The used bits are cleared so one press
     * moves one page, and sound 3 plays; the second argument is not read.
     */
    public final void handlePageNav(int keys, int unused) {
        if ((keys & 32784) != 0 && this.pageIndex > 0) {
            this.clearKeyFlags(32784);
            this.pageIndex--;
            this.sound.play(3);
            this.pageLabels[0] = digitsOf(this.pageIndex + 1);
            return;
        }
        if ((keys & 65600) != 0 && this.pageIndex < this.pageCount - 1) {
            this.clearKeyFlags(65600);
            this.pageIndex++;
            this.sound.play(3);
            this.pageLabels[0] = digitsOf(this.pageIndex + 1);
        }
    }

    /**
     * Resource 271 starts with the item count, followed by three bytes per item: indices into
     * KeyCodes.keyCodesA and keyCodesB, and a raw speed. An I/O error leaves the arrays partly
     * filled.
     */
    private void loadItemTable() {
        try {
            InputStream stream = this.resources.openResource(271);
            DataInputStream input = new DataInputStream(stream);
            this.itemCount = input.readByte();
            this.itemCosts = new short[this.itemCount];
            this.itemPowers = new short[this.itemCount];
            this.itemSpeeds = new short[this.itemCount];

            for (int item = 0; item < this.itemCount; item++) {
                this.itemCosts[item] = KeyCodes.keyCodesA[input.readByte()];
                this.itemPowers[item] = KeyCodes.keyCodesB[input.readByte()];
                this.itemSpeeds[item] = (short) input.readByte();
            }
            input.close();
        } catch (IOException e) {
        }
    }

    /**
     * An item is available when no tier lists it or its tier is at most maxUnlockedTier.
     */
    public final byte countAvailable() {
        byte count = 0;

        for (byte item = 0; item < this.itemCount; item++) {
            byte group;
            if ((group = this.findGroupOf(item)) == -1 || this.maxUnlockedTier >= group) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the item at the given position among available items, counting in item order; if
     * that position is never reached, it returns the number of available items instead.
     */
    public final byte findAvailable(int position) {
        byte count = 0;

        for (byte item = 0; item < this.itemCount; item++) {
            byte group;
            if ((group = this.findGroupOf(item)) == -1 || this.maxUnlockedTier >= group) {
                if (count++ == position) {
                    return item;
                }
            }
        }

        return count;
    }

    /**
     * Returns the first tier whose tierSlotLevels contains the item, or -1 if none does.
     */
    private byte findGroupOf(byte item) {
        for (int tierIndex = 0; tierIndex < this.tierCount; tierIndex++) {
            for (int slot = 0; slot < this.tierSlotLevels[tierIndex].length; slot++) {
                if (this.tierSlotLevels[tierIndex][slot] == item) {
                    return (byte) tierIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Collects garbage, sleeps (20 ms when millis is 0 or less) and yields; interruptions are
     * ignored.
     */
    public static final void sleep(int millis) {
        if (millis <= 0) {
            millis = 20;
        }

        System.gc();

        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

        Thread.yield();
    }

    /**
     * Resource 1 is opened twice: once for the level count to allocate every table, and again to
     * parse from the start. Each level record holds a type index into ConstantTables.keyCodes, two
     * ignored bytes, the cost, a speed byte, four ints (target, reward, bonus, lock cost), a tile
     * count, and three ints per tile.
     */
    public final void loadLevels() {
        DataInputStream data = null;
        try {
            InputStream stream = this.resources.openResource(1);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            input.close();
            System.gc();
            this.levelTypes = new short[count];
            this.levelCosts = new int[count];
            this.levelSpeeds = new byte[count];
            this.levelTargets = new int[count];
            this.levelRewards = new int[count];
            this.levelBonuses = new int[count];
            this.levelLockCosts = new int[count];
            this.levelTileCounts = new byte[count];
            this.levelTileCodes = new int[count][];
            this.levelTileDeltas = new int[count][];
            this.levelTileValues = new int[count][];
            InputStream dataStream = this.resources.openResource(1);
            data = new DataInputStream(dataStream);
            byte levels = data.readByte();

            for (int level = 0; level < levels; level++) {
                this.levelTypes[level] = ConstantTables.keyCodes[data.readByte()];
                data.readByte();
                data.readByte();
                this.levelCosts[level] = data.readInt();
                this.levelSpeeds[level] = data.readByte();
                this.levelTargets[level] = data.readInt();
                this.levelRewards[level] = data.readInt();
                this.levelBonuses[level] = data.readInt();
                this.levelLockCosts[level] = data.readInt();
                this.levelTileCounts[level] = data.readByte();
                this.levelTileCodes[level] = new int[this.levelTileCounts[level]];
                this.levelTileDeltas[level] = new int[this.levelTileCounts[level]];
                this.levelTileValues[level] = new int[this.levelTileCounts[level]];

                for (int tile = 0; tile < this.levelTileCounts[level]; tile++) {
                    this.levelTileCodes[level][tile] = data.readInt();
                    this.levelTileDeltas[level][tile] = data.readInt();
                    this.levelTileValues[level][tile] = data.readInt();
                    // the stored delta is replaced by a value derived from the previous tile
                    if (tile == 0) {
                        this.levelTileDeltas[level][tile] = 0;
                    } else {
                        this.levelTileDeltas[level][tile] = FixedMath.multiply(this.levelTileValues[level][tile - 1], 54613);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * For each level, takes the last tile's value, the first tile's code and the target, keeping
     * the largest and smallest of each. Maxima are scaled by the highest upgrade factor
     * (stageLimits[stat][3]) and minima by 58982, and each scale is FixedMath.divide(65536, max -
     * min). scaleD covers the range from -32768 to 4 << 16.
     */
    private void computeBounds() {
        int levels = this.getLevelCount();
        int maxValue = 0;
        int maxCode = 0;
        int maxTarget = 0;
        minTargetA = Integer.MAX_VALUE;
        minTargetB = Integer.MAX_VALUE;
        minTargetC = Integer.MAX_VALUE;

        for (int level = 0; level < levels; level++) {
            // Every level needs at least one tile here, since both the first and the last tile are
            // read.
            maxValue = Math.max(maxValue, this.levelTileValues[level][this.levelTileCounts[level] - 1]);
            minTargetA = Math.min(minTargetA, this.levelTileValues[level][this.levelTileCounts[level] - 1]);
            maxCode = Math.max(maxCode, this.levelTileCodes[level][0]);
            minTargetB = Math.min(minTargetB, this.levelTileCodes[level][0]);
            maxTarget = Math.max(maxTarget, this.levelTargets[level]);
            minTargetC = Math.min(minTargetC, this.levelTargets[level]);
        }

        int scaledValue = FixedMath.multiply(maxValue, this.stageLimits[0][3]);
        int scaledCode = FixedMath.multiply(maxCode, this.stageLimits[1][3]);
        int scaledTarget = FixedMath.multiply(maxTarget, this.stageLimits[2][3]);
        minTargetA = FixedMath.multiply(minTargetA, 58982);
        minTargetB = FixedMath.multiply(minTargetB, 58982);
        minTargetC = FixedMath.multiply(minTargetC, 58982);
        scaleA = FixedMath.divide(65536, scaledValue - minTargetA);
        scaleB = FixedMath.divide(65536, scaledCode - minTargetB);
        scaleC = FixedMath.divide(65536, scaledTarget - minTargetC);
        offsetD = -32768;
        scaleD = FixedMath.divide(65536, 262144 - offsetD);
    }

    /**
     * Resource 10 is read twice, like loadLevels. Each stage holds three type indices and a spawn
     * count, and each spawn holds a type index, a time and a limit. Fields are assigned only after
     * the whole parse succeeds, so a failed parse leaves the earlier arrays in place.
     */
    public final void loadTiles() {
        try {
            InputStream stream = this.resources.openResource(10);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            input.close();
            System.gc();
            short[] typesA = new short[count];
            short[] typesB = new short[count];
            short[] typesC = new short[count];
            short[][] spawns = new short[count][];
            int[][] times = new int[count][];
            int[][] limits = new int[count][];
            InputStream dataStream = this.resources.openResource(10);
            DataInputStream data = new DataInputStream(dataStream);
            byte stages = data.readByte();

            for (int stage = 0; stage < stages; stage++) {
                typesA[stage] = ExtraKeyCodeTables.keyCodeSetA[data.readByte()];
                typesB[stage] = ExtraKeyCodeTables.keyCodeSetA[data.readByte()];
                typesC[stage] = ExtraKeyCodeTables.keyCodeSetB[data.readByte()];
                byte spawnCount = data.readByte();
                spawns[stage] = new short[spawnCount];
                times[stage] = new int[spawnCount];
                limits[stage] = new int[spawnCount];

                for (int spawn = 0; spawn < spawnCount; spawn++) {
                    spawns[stage][spawn] = ExtraKeyCodeTables.keyCodeSetA[data.readByte()];
                    times[stage][spawn] = data.readInt();
                    limits[stage][spawn] = data.readInt();
                }
            }
            data.close();

            this.stageTypeA = typesA;
            this.stageTypeB = typesB;
            this.stageTypeC = typesC;
            this.stageSpawns = spawns;
            this.stageTimes = times;
            this.stageLimits = limits;
        } catch (Exception e) {
        }
    }

    /**
     * Walks idMaskTable and loads each image whose mask shares a bit with mask, retrying every 25
     * ms, with a collection, until the renderer reports success; an image that keeps failing keeps
     * this method looping.
     */
    public final void loadAssets(long mask) {
        PngImageLoader loader = this.resources;
        MapRenderer renderer = this.sprites;

        for (int index = 0; idMaskTable[index << 1] != -1L; index++) {
            if ((idMaskTable[(index << 1) + 1] & mask) != 0L) {
                while (!renderer.loadImage(loader, (int) idMaskTable[index << 1])) {
                    sleep(25);
                }
            }
        }

        sleep(25);
    }

    /**
     * Releases every image whose mask matches; an id also listed under another group is released
     * as well.
     */
    public final void unloadAssets(long mask) {
        PngImageLoader loader = this.resources;
        MapRenderer renderer = this.sprites;

        for (int index = 0; idMaskTable[index << 1] != -1L; index++) {
            if ((idMaskTable[(index << 1) + 1] & mask) != 0L) {
                renderer.releaseImage(loader, (int) idMaskTable[index << 1]);
            }
        }

        sleep(25);
    }

    public final int getLevelCount() {
        return this.levelTypes.length;
    }

    public final short getLevelType(int level) {
        return this.levelTypes[level];
    }

    public final int getLevelCost(int level) {
        return this.levelCosts[level];
    }

    /**
     * Base cost plus the price of each stat's current upgrade level, halved for a sale. A cost of
     * 1000 with stat 0 at level 2 priced at 400 gives (1000 + 400) * 50 / 100 = 700. Only the
     * current level's price is added, not the prices of the levels below it.
     */
    public final int computeLevelCost(int item) {
        int value = this.levelCosts[item];

        for (int stat = 0; stat < 4; stat++) {
            byte level;
            if ((level = this.itemLevels[item][stat]) > 0) {
                value += this.stageTimes[stat][level - 1];
            }
        }

        return value * 50 / 100;
    }

    /**
     * This and the other no-argument getters below read their table at currentLevel.
     */
    public final int getTargetScore() {
        return this.getTargetScoreAt(this.currentLevel);
    }

    public final int getTargetScoreAt(int level) {
        return this.levelTargets[level];
    }

    public final int getRewardBase() {
        return this.getRewardBaseAt(this.currentLevel);
    }

    public final int getRewardBaseAt(int level) {
        return this.levelRewards[level];
    }

    public final int getRewardBonus() {
        return this.getRewardBonusAt(this.currentLevel);
    }

    public final int getRewardBonusAt(int level) {
        return this.levelBonuses[level];
    }

    public final int getLockCost() {
        return this.getLockCostAt(this.currentLevel);
    }

    public final int getLockCostAt(int level) {
        return this.levelLockCosts[level];
    }

    public final byte getTileCount() {
        return this.getTileCountAt(this.currentLevel);
    }

    public final byte getTileCountAt(int level) {
        return this.levelTileCounts[level];
    }

    public final int getTileCode(int level, byte tile) {
        return this.levelTileCodes[level][tile];
    }

    public final int[] copyTileCodes() {
        return this.copyTileCodesAt(this.currentLevel);
    }

    /**
     * Returns copies, so setChallenge can scale tiles for one run without changing the level
     * tables.
     */
    public final int[] copyTileCodesAt(int level) {
        int[] copy = new int[this.levelTileCodes[level].length];
        System.arraycopy(this.levelTileCodes[level], 0, copy, 0, copy.length);
        return copy;
    }

    public final int[] copyTileDeltas() {
        return this.copyTileDeltasAt(this.currentLevel);
    }

    public final int[] copyTileDeltasAt(int level) {
        int[] copy = new int[this.levelTileDeltas[level].length];
        System.arraycopy(this.levelTileDeltas[level], 0, copy, 0, copy.length);
        return copy;
    }

    public final int[] copyTileValues() {
        return this.copyTileValuesAt(this.currentLevel);
    }

    public final int[] copyTileValuesAt(int level) {
        int[] copy = new int[this.levelTileValues[level].length];
        System.arraycopy(this.levelTileValues[level], 0, copy, 0, copy.length);
        return copy;
    }

    public final int getTileValue(int level, byte tile) {
        return this.levelTileValues[level][tile];
    }

    /**
     * Resource 3 is read twice, like loadLevels. Each tier holds a type index, two cost indices
     * and a slot count. Each slot holds an id byte, a type index, a level index and a short value,
     * with the indices going through the KeyCodeTables arrays.
     */
    private void loadTierTable() {
        try {
            InputStream stream = this.resources.openResource(3);
            DataInputStream input = new DataInputStream(stream);
            this.tierCount = input.readByte();
            input.close();
            System.gc();
            this.tierTypes = new short[this.tierCount];
            this.tierCostsA = new short[this.tierCount];
            this.tierCostsB = new short[this.tierCount];
            this.tierSizes = new byte[this.tierCount];
            this.tierSlotIds = new byte[this.tierCount][];
            this.tierSlotTypes = new short[this.tierCount][];
            this.tierSlotLevels = new byte[this.tierCount][];
            this.tierSlotValues = new short[this.tierCount][];
            InputStream dataStream = this.resources.openResource(3);
            DataInputStream data = new DataInputStream(dataStream);
            data.readByte();

            for (int tierIndex = 0; tierIndex < this.tierCount; tierIndex++) {
                this.tierTypes[tierIndex] = KeyCodeTables.keyCodesPrimary[data.readByte()];
                this.tierCostsA[tierIndex] = KeyCodeTables.keyCodesSecondary[data.readByte()];
                this.tierCostsB[tierIndex] = KeyCodeTables.keyCodesSecondary[data.readByte()];
                byte size = data.readByte();
                this.tierSizes[tierIndex] = size;
                this.tierSlotIds[tierIndex] = new byte[size];
                this.tierSlotTypes[tierIndex] = new short[size];
                this.tierSlotLevels[tierIndex] = new byte[size];
                this.tierSlotValues[tierIndex] = new short[size];

                for (int slot = 0; slot < size; slot++) {
                    this.tierSlotIds[tierIndex][slot] = data.readByte();
                    this.tierSlotTypes[tierIndex][slot] = KeyCodeTables.keyCodesPrimary[data.readByte()];
                    this.tierSlotLevels[tierIndex][slot] = (byte) KeyCodeTables.keyCodesTertiary[data.readByte()];
                    this.tierSlotValues[tierIndex][slot] = data.readShort();
                }
            }
            data.close();
        } catch (Exception e) {
        }
    }

    public final short getTierType(byte tierIndex) {
        return this.tierTypes[tierIndex];
    }

    public final short getTierCostA(byte tierIndex) {
        return this.tierCostsA[tierIndex];
    }

    public final short getTierCostB(byte tierIndex) {
        return this.tierCostsB[tierIndex];
    }

    public final byte getTierSize(byte tierIndex) {
        return this.tierSizes[tierIndex];
    }

    /**
     * Returns the slot's entry from tierSlotTypes.
     */
    public final short getTierSlotId(byte tierIndex, byte slot) {
        return this.tierSlotTypes[tierIndex][slot];
    }

    public final byte getTierSlotLevel(byte tierIndex, byte slot) {
        return this.tierSlotLevels[tierIndex][slot];
    }

    public final short getTierSlotValue(byte tierIndex, byte slot) {
        return this.tierSlotValues[tierIndex][slot];
    }

    /**
     * Copies the current level's values into the run fields, with multiplier 65536. In challenge
     * mode they are scaled by the item's upgrades: the target by stat 2, capped at 65536, tile
     * codes by stat 1, tile values by stat 0 and the multiplier by stat 3. The tier and goal are
     * recorded for setWaypoints and setResult, so currentLevel must already be set.
     */
    public final void setChallenge(boolean challenge, byte tierIndex, byte goal) {
        this.challengeMode = challenge;
        this.targetScore = this.getTargetScore();
        this.rewardBase = this.getRewardBase();
        this.rewardBonus = this.getRewardBonus();
        this.lockCost = this.getLockCost();
        this.tileCodes = this.copyTileCodes();
        this.tileDeltas = this.copyTileDeltas();
        this.tileValues = this.copyTileValues();
        this.multiplier = 65536;
        if (challenge) {
            this.targetScore = FixedMath.multiply(this.targetScore, this.modifierFor(2));
            if (this.targetScore > 65536) {
                this.targetScore = 65536;
            }

            int codeModifier = this.modifierFor(1);
            int valueModifier = this.modifierFor(0);
            byte tiles = this.getTileCount();

            for (int tile = 0; tile < tiles; tile++) {
                this.tileCodes[tile] = FixedMath.multiply(this.tileCodes[tile], codeModifier);
                this.tileValues[tile] = FixedMath.multiply(this.tileValues[tile], valueModifier);
            }

            this.multiplier = FixedMath.multiply(this.multiplier, this.modifierFor(3));
            this.levelIndex = tierIndex;
            this.stageIndex = goal;
        }
    }

    /**
     * Factor for one stat of the current level's item: 65536 when not upgraded, otherwise
     * stageLimits[stat][level-1].
     */
    public final int modifierFor(int stat) {
        byte level;
        if ((level = this.itemLevels[this.currentLevel][stat]) > 0) {
            return this.stageLimits[stat][level - 1];
        }
        return 65536;
    }

    /**
     * Normalised preview for an upgrade: the last tile value is scaled by the upgrade factor,
     * offset by minTargetA and multiplied by scaleA. The tile index comes from the current level's
     * tile count, not from the given level's.
     */
    public final int computeReward(int level, int upgrade) {
        int value = this.getTileValue(level, (byte) (this.getTileCount() - 1));
        if (upgrade > 0) {
            value = FixedMath.multiply(value, this.stageLimits[0][upgrade - 1]);
        }

        return FixedMath.multiply(value - minTargetA, scaleA);
    }

    /**
     * Same preview for the first tile code, using stat 1 factors with minTargetB and scaleB.
     */
    public final int computeTimeBonus(int level, int upgrade) {
        int value = this.getTileCode(level, (byte) 0);
        if (upgrade > 0) {
            value = FixedMath.multiply(value, this.stageLimits[1][upgrade - 1]);
        }

        return FixedMath.multiply(value - minTargetB, scaleB);
    }

    /**
     * Same preview for the level target, using stat 2 factors with minTargetC and scaleC.
     */
    public final int computeLockBonus(int level, int upgrade) {
        int value = this.getTargetScoreAt(level);
        if (upgrade > 0) {
            value = FixedMath.multiply(value, this.stageLimits[2][upgrade - 1]);
        }

        return FixedMath.multiply(value - minTargetC, scaleC);
    }

    /**
     * Upgrade n gives the value n << 16. After adding 32768 and scaling by scaleD, level 4 reaches
     * the top of the range computeBounds set, and level 0 sits a ninth of the way up.
     */
    public final int computeMultiplier(int level, int upgrade) {
        int value = 0;
        if (upgrade > 0) {
            value = 0 + (upgrade << 16);
        }

        return FixedMath.multiply(value - offsetD, scaleD);
    }

    /**
     * Types 0 to 2 select the first three previews; every other type returns the multiplier
     * preview.
     */
    public final int computeByType(int level, int type, int upgrade) {
        switch(type) {
        case 0:
            return this.computeReward(level, upgrade);
        case 1:
            return this.computeTimeBonus(level, upgrade);
        case 2:
            return this.computeLockBonus(level, upgrade);
        default:
            return this.computeMultiplier(level, upgrade);
        }
    }

    /**
     * Sets exiting first so the notify callbacks stop pausing and resuming, then pauses and shows
     * MonkeyApp's screen.
     */
    public final void exitGame() {
        this.exiting = true;
        if (MonkeyApp.instance != null) {
            this.pauseGame();
            MonkeyApp.instance.show();
        }
    }

    /**
     * Copies the held state reported by getKeyStates, where bits 4 and 0x20 are left and right,
     * into the same 32768 and 65536 bits that queued game actions use, whatever the queue holds.
     */
    public final void pollKeyStates() {
        int keyStates;
        if (((keyStates = this.getKeyStates()) & 4) == 0) {
            keyFlags &= ~0x8000;
        } else {
            keyFlags |= 0x8000;
        }
        if ((keyStates & 0x20) == 0) {
            keyFlags &= ~0x10000;
            return;
        }
        keyFlags |= 0x10000;
    }

    public static final boolean isGameRunning(MonkeyGameScreen screen) {
        return screen.gameRunning;
    }

    public static final MonkeyApp getApp(MonkeyGameScreen screen) {
        return screen.app;
    }

    public static final boolean isPaused(MonkeyGameScreen screen) {
        return screen.paused;
    }

    public static final boolean isPainting(MonkeyGameScreen screen) {
        return screen.painting;
    }

    /**
     * Returns the value just stored, so the call can be used inside an expression.
     */
    public static final boolean setPainting(MonkeyGameScreen screen, boolean painting) {
        screen.painting = painting;
        return painting;
    }

    /**
     * Reassigns the statics to the values the static initializer gives, so the class can be set up
     * again after staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bo");
        unlocked = false;
        idMaskTable = new long[]{254L, 4611686018427387904L, 158L, 2305843009213693952L, 142L, 2305843009213693952L, 143L,
                2305843009213693952L, 144L, 2305843009213693952L, 145L, 2305843009213693952L, 146L,
                2305843009213693952L, 147L, 2305843009213693952L, 148L, 2305843009213693952L, 149L,
                2305843009213693952L, 150L, 2305843009213693952L, 151L, 2305843009213693952L, 152L,
                2305843009213693952L, 153L, 2305843009213693952L, 154L, 2305843009213693952L, 155L,
                2305843009213693952L, 156L, 2305843009213693952L, 157L, 2305843009213693952L, 159L,
                2305843009213693952L, 160L, 2305843009213693952L, 161L, 2305843009213693952L, 162L,
                2305843009213693952L, 131L, 2305843009213693952L, 257L, 2305843009213693952L, 256L,
                2305843009213693952L, 255L, 2305843009213693952L, 238L, 2305843009213693952L, 29L, 576460752303423488L,
                28L, 64L, 27L, 128L, 26L, 256L, 41L, 1024L, 42L, 1024L, 43L, 1024L, 44L, 1024L, 45L, 1024L, 46L, 1024L,
                47L, 1024L, 48L, 1024L, 54L, 2048L, 55L, 2048L, 56L, 2048L, 57L, 2048L, 58L, 2048L, 59L, 2048L, 60L,
                2048L, 61L, 2048L, 67L, 8192L, 68L, 8192L, 69L, 8192L, 70L, 8192L, 71L, 8192L, 72L, 8192L, 73L, 8192L,
                74L, 8192L, 107L, 16384L, 108L, 16384L, 109L, 16384L, 110L, 16384L, 111L, 16384L, 112L, 16384L, 113L,
                16384L, 114L, 16384L, 81L, 4096L, 82L, 4096L, 83L, 4096L, 84L, 4096L, 85L, 4096L, 86L, 4096L, 87L,
                4096L, 88L, 4096L, 94L, 32768L, 95L, 32768L, 96L, 32768L, 97L, 32768L, 98L, 32768L, 99L, 32768L, 100L,
                32768L, 101L, 32768L, 174L, 576460752303423488L, 175L, 576460752303423488L, 176L, 576460752303423488L,
                177L, 576460752303423488L, 178L, 576460752303423488L, 179L, 576460752303423488L, 180L,
                576460752303423488L, 181L, 576460752303423488L, 182L, 576460752303423488L, 183L, 576460752303423488L,
                184L, 576460752303423488L, 185L, 576460752303423488L, 186L, 576460752303423488L, 187L,
                576460752303423488L, 188L, 576460752303423488L, 189L, 576460752303423488L, 190L, 256L, 191L, 256L, 192L,
                256L, 193L, 256L, 194L, 256L, 195L, 256L, 196L, 256L, 197L, 256L, 198L, 256L, 199L, 256L, 200L, 256L,
                201L, 256L, 202L, 256L, 203L, 256L, 204L, 256L, 205L, 256L, 214L, 128L, 215L, 128L, 216L, 128L, 217L,
                128L, 218L, 128L, 219L, 128L, 220L, 128L, 221L, 128L, 206L, 128L, 207L, 128L, 208L, 128L, 209L, 128L,
                210L, 128L, 211L, 128L, 212L, 128L, 213L, 128L, 222L, 64L, 223L, 64L, 224L, 64L, 225L, 64L, 226L, 64L,
                227L, 64L, 228L, 64L, 229L, 64L, 230L, 64L, 231L, 64L, 232L, 64L, 233L, 64L, 234L, 64L, 235L, 64L, 236L,
                64L, 237L, 64L, 62L, 2L, 63L, 2L, 64L, 2L, 65L, 2L, 54L, 2L, 66L, 2L, 75L, 8L, 76L, 8L, 77L, 8L, 78L,
                8L, 67L, 8L, 79L, 8L, 89L, 4L, 90L, 4L, 91L, 4L, 92L, 4L, 81L, 4L, 93L, 4L, 102L, 32L, 103L, 32L, 104L,
                32L, 105L, 32L, 94L, 32L, 106L, 32L, 49L, 1L, 50L, 1L, 51L, 1L, 52L, 1L, 41L, 1L, 53L, 1L, 115L, 16L,
                116L, 16L, 117L, 16L, 118L, 16L, 107L, 16L, 119L, 16L, 259L, 576460752303423488L, 258L,
                576460752303423488L, 164L, 512L, 166L, 512L, 168L, 512L, 170L, 512L, 165L, 512L, 167L, 512L, 169L, 512L,
                171L, 512L, 172L, 512L, 173L, 512L, 80L, 512L, 137L, 576460752303423488L, 134L, 576460752303423488L,
                138L, 576460752303423488L, 250L, 576460752303423488L, 122L, 576460752303423488L, 124L,
                576460752303423488L, 120L, 576460752303423488L, 132L, 576460752303423488L, 125L, 576460752303423488L,
                123L, 576460752303423488L, 121L, 576460752303423488L, 126L, 512L, 24L, 64L, 23L, 64L, 129L, 512L, 128L,
                576460752303423488L, 130L, 512L, 127L, 512L, 139L, 512L, 251L, 576460752303423488L, 133L,
                576460752303423488L, 135L, 576460752303423488L, 136L, 576460752303423488L, 37L, 576460752303423488L,
                140L, 512L, 39L, 32L, 38L, 27L, 40L, 4L, 18L, 256L, 17L, 256L, 21L, 128L, 245L, 576460752303423488L,
                22L, 128L, 248L, 576460752303423488L, 247L, 576460752303423488L, 249L, 576460752303423488L, 246L,
                576460752303423488L, 141L, 576460752303423488L, 163L, 2305843009213693952L, 0L, 0L, -1L};
        emptyBytes = new byte[0];
        labelPlay = emptyBytes;
        labelQuit = emptyBytes;
        labelTitle = emptyBytes;
        localeCodes = new short[]{6, 8, 9, 5, 7};
        menuWidth = 130;
        rowHeight = 14;
        padding = 3;
        borderWidth = 3;
        cellPadding = 4;
        cellSpacing = 4;
        innerWidth = menuWidth - borderWidth * 2;
        scrollBarWidth = 10;
        keyFlags = 0;
        keyFlagsExtra = 0;
        instance = null;
    }

    /**
     * Zeroes or nulls most statics; idMaskTable, emptyBytes and localeCodes keep their values.
     */
    public static void staticSuperCleaningRoutine() {
        unlocked = false;
        labelPlay = null;
        labelQuit = null;
        labelTitle = null;
        minTargetA = 0;
        scaleA = 0;
        minTargetB = 0;
        scaleB = 0;
        minTargetC = 0;
        scaleC = 0;
        offsetD = 0;
        scaleD = 0;
        menuWidth = 0;
        rowHeight = 0;
        padding = 0;
        borderWidth = 0;
        cellPadding = 0;
        cellSpacing = 0;
        innerWidth = 0;
        scrollBarWidth = 0;
        keyFlags = 0;
        keyFlagsExtra = 0;
        instance = null;
    }
}
