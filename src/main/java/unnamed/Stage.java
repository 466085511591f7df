/*
 * Runs one racing stage. startStage reads a track file into per-segment X/Y tables, loads a
 * backdrop and HUD text, and fills fixed actor pools. update then advances, each frame, either the
 * countdown, the race or the pull-down pause panel, depending on mode and showCountdown. render
 * projects the track into an 80-row strip through depthTable and scaleTable, then draws the
 * backdrop, actors and HUD over it. Nearly all state is static and shared with PlayerState,
 * GameScreen, MenuLabels and the actor classes; drawTerrain's per-frame slope deltas are what
 * scrollLevel hands to PlayerState.steer, and drawHud draws sprites that only loadOverlay assigns.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * All members except the constructor, update, render, spawnScenery and bannerY are static, so a
 * stage's state lives in the class itself and only per-frame updating and drawing go through an
 * instance.
 */
public final class Stage {
    static {
        // Registers the class with MultiME under the key "dv", the same key loadStageData passes
        // when opening the stage file; staticClinitSuperClone repeats the call.
        MultiME.classLoaded("dv");
    }

    /**
     * Shared random source for spawnCloud's placement and for setMessage's choice of text.
     */
    static Random Stage_rng = new Random();

    /**
     * Largest half-height in pixels of the pause panel; startStage replaces the screen-height
     * ninth with 24.
     */
    static int pullLimit = GameScreen.screenHeight / 9;
    /**
     * Gray level for the pause panel, stepped by 29 each mode-2 frame between 0 and 255; while
     * fadeUp is true the level is falling.
     */
    static int fadeLevel = 0;
    static boolean fadeUp = false;
    static boolean musicOn = false;

    /**
     * Extra random actors added by update's timed spawn, capped at 25; startStage does not reset
     * it, only the two static reset methods do.
     */
    public static int spawnCount = 0;

    /**
     * Text pre-encoded by TextLayout.encodeWrappedText for the pause panel and the HUD, built in
     * startStage; only scoreRightImage and messageImage are rebuilt during play.
     */
    static int[] titleImage;
    static int[] subtitleImage;
    static int[] hintImage;
    static int[] pauseImage;
    static int[] leftHudImage;
    static int[] rightHudImage;
    static int[] scoreLeftImage;
    static int[] scoreRightImage;
    static int[] messageImage;

    /**
     * Current half-height of the pause panel: it grows by one per frame toward pullLimit while
     * pendingLaunch is set, then shrinks back to 0 after a choice, at which point the choice takes
     * effect.
     */
    static int pullOffset = 0;
    static boolean pendingLaunch = false;
    /**
     * Pause-panel row, 0 or 1: 0 resumes, and 1 leaves the race through
     * GameScreen.requestState(1).
     */
    static int menuSelection = 0;
    /**
     * Phase read by update and render: 1 is normal play and 2 is the pause panel.
     */
    public static int mode = 1;

    public static boolean stageEnded = false;
    public static int stageIndex = 0;
    public static boolean wasPaused = false;
    /**
     * While true, update runs the 3-2-1 countdown branch instead of the mode-1 race branch, and
     * drawHud blinks messageImage.
     */
    public static boolean showCountdown = true;
    static int tickCounter = 0;
    /**
     * Digit shown in messageImage; update decrements it once every 42 calls.
     */
    static int countdown = 3;
    /**
     * Frames a setMessage text stays visible; messageAge counts toward it while messageActive is
     * set.
     */
    static int messageDuration = 90;
    static int messageAge = 0;
    static boolean messageActive = false;

    public static SpriteLoader reader = new SpriteLoader();
    public static byte difficulty;
    /**
     * Set by startStage so that the first update call spawns the scenery actors once per stage.
     */
    public static boolean needsInit = true;
    /**
     * Set to 40 by startStage and lowered by one on each fully drawn frame, never below 0.
     */
    public static short flashTimer;
    /**
     * Off-screen 80-row image that drawTerrain paints the road strip into; render copies it to the
     * bottom 80 rows of the screen.
     */
    public static Image frameBuffer;
    /**
     * Toggles on each render call. When it is true, the terrain rows are painted and the whole
     * scene is drawn, so the scene is redrawn on every other call.
     */
    private static boolean dirtyFrame = true;
    /**
     * Row used in skyColors, bandColors and groundColors; plus one, it also numbers the backdrop
     * file.
     */
    static int paletteIndex = 0;

    /**
     * Vertical position of the backdrop strip; 0 means not yet placed, so the first drawn frame
     * snaps it to the target instead of easing.
     */
    int bannerY = 0;

    /**
     * Per-palette colours. Each palette has one sky colour; bands and ground have three entries
     * picked by drawTerrain's colorIndex, where 2 marks a row whose stripe parity differs from the
     * row above.
     */
    public static int[] skyColors = new int[]{9030652, 4294275, 5575172, 6941398};
    public static int[][] bandColors = new int[][]{{15186557, 15846036, 15186557}, {16757879, 16763029, 16757879},
            {12990753, 16342834, 12990753}, {12288052, 14198110, 12288052}};
    public static int[][] groundColors = new int[][]{{14457188, 14457188, 14457188}, {12478522, 12478522, 12478522},
            {4731436, 4731436, 4731436}, {6780693, 6780693, 6780693}};

    /**
     * Player's lateral scroll scaled by about 4/3 in update; drawTerrain uses it to shift the road
     * band sideways.
     */
    public static int scrollX;
    /**
     * Track distance of the camera, copied from PlayerState.distance on each race frame.
     */
    public static int cameraX;
    /**
     * Backdrop horizontal offset, four times the current track slope, so curves slide the
     * backdrop.
     */
    public static int parallax = 0;
    public static int offsetY = 0;
    /**
     * Topmost strip row the road reached this frame (80 when none); render clips the backdrop to
     * it.
     */
    public static int horizonY = 100;
    /**
     * Per strip row: the step the row came from shifted left by 10, that step's distance ratio,
     * and its depth. drawTerrain fills them from near to far and interpolates gaps.
     */
    public static int[] columnTop;
    public static int[] columnRatio;
    public static int[] columnHeight;
    /**
     * Terrain X at the sample point ahead of the camera; drawTerrain subtracts it from each row's
     * X so curves are drawn relative to it.
     */
    public static int baseX;
    /**
     * Change in terrain X over the 32 track units after that sample point.
     */
    public static int slope;
    /**
     * Per-unit height change over the 8 units after that sample point.
     */
    public static int heightSample;
    /**
     * Terrain height at the sample point plus PlayerState.startY; each row's rise is measured from
     * it.
     */
    public static int originY;
    /**
     * Number of track segments in the stage file; each covers 32 units of 1024 fixed-point steps.
     */
    public static short segmentCount;
    /**
     * Track length in fixed-point units; for 100 segments it is 100 * 32 << 10 = 3,276,800.
     */
    public static int worldWidth;
    /**
     * Start X and Y of each segment from the stage file, plus the per-unit step toward the next
     * segment's start.
     */
    private static int[] segmentX;
    private static short[] segmentDX;
    private static int[] segmentY;
    private static short[] segmentDY;
    /**
     * HUD sprites from /overlay.pak, set once by loadOverlay and drawn by drawHud.
     */
    static TextRenderer bannerHome;
    static TextRenderer bannerAway;
    static TextRenderer fireOn;
    static TextRenderer fireOff;
    static TextRenderer powerFour;
    static TextRenderer powerFive;
    static TextRenderer jumpOn;
    static TextRenderer jumpOff;
    static TextRenderer powerThree;
    static TextRenderer powerTwo;
    static TextRenderer hudFrame;
    static TextRenderer powerOne;
    /**
     * Actors that are updated and drawn, packed at indexes 0..actorCount-1 and sorted each race
     * frame; entries are borrowed from the three pools below.
     */
    public static Car[] actors;
    /**
     * Reusable actor pools; an entry counts as free when its active flag is false, which
     * removeActor clears.
     */
    private static PickupItem[] enemyPool;
    public static EnemyPod[] playerPool;
    private static Pillar[] turretPool;
    public static int actorCount;
    private static int itemCount;
    /**
     * Item table read from the stage file, one entry per item spread over four parallel arrays.
     */
    private static byte[] itemType;
    private static byte[] itemLane;
    private static byte[] itemFlag;
    private static short[] itemValue;
    /**
     * Capacity of columnX and columnLayer. startStage sizes both arrays from it, and
     * staticClinitSuperClone restores it to 32 after the cleaning routine zeroes it.
     */
    private static int columnCount = 32;
    /**
     * Points where drawTerrain found terrain hidden behind nearer ground: the distance ahead and
     * the row where it went out of sight; the first visibleCount entries are valid.
     */
    public static int[] columnX;
    public static byte[] columnLayer;
    public static int visibleCount;
    private static short spawnRate;
    /**
     * Previous slope and height samples and their change since the last drawTerrain call;
     * scrollLevel passes the changes to PlayerState.steer.
     */
    private static int prevU = 0;
    private static int deltaU = 0;
    private static int prevV = 0;
    private static int deltaV = 0;
    /**
     * Count of update calls; it drives the timed spawn and the HUD blink phases.
     */
    public static int frame = 0;
    public static TextRenderer backdrop;
    /**
     * Projection tables indexed by step 0..159; the first seven entries are -1, so drawTerrain's
     * depth check skips them.
     */
    public static int[] depthTable;
    public static int[] scaleTable;

    /**
     * Creates the off-screen strip at a fixed size; startStage replaces it with one as wide as the
     * screen.
     */
    public Stage() {
        frameBuffer = Image.createImage(220, 80);
    }

    /**
     * Loads the HUD sprites only while bannerHome is null, and sets the GameScreen progress bar to
     * 9 steps on that first load or to 2 afterward. Every call then loads the PickupItem and
     * EnemyPod sprites with a fresh SpriteLoader and drops the loader afterward. If the pak fails
     * to load, a message and a stack trace are printed, and any sprite field not yet assigned
     * stays null.
     */
    public static void loadOverlay() {
        if (bannerHome == null) {
            GameScreen.progressEnabled = true;
            GameScreen.progressTotal = 9;
            GameScreen.progressDone = 0;
            try {
                MultiME.out.println("/overlay.pak");
                reader.load("/overlay.pak", true);

                // Each sprite is taken by index from the loaded pak; the renderers for sprites 19,
                // 9, 8 and 6 are built but not kept.
                new TextRenderer(reader.getSprite(19));
                bannerHome = new TextRenderer(reader.getSprite(18));
                bannerAway = new TextRenderer(reader.getSprite(17));
                fireOn = new TextRenderer(reader.getSprite(16));
                fireOff = new TextRenderer(reader.getSprite(15));
                powerFour = new TextRenderer(reader.getSprite(14));
                powerFive = new TextRenderer(reader.getSprite(13));
                jumpOn = new TextRenderer(reader.getSprite(12));
                jumpOff = new TextRenderer(reader.getSprite(11));
                powerThree = new TextRenderer(reader.getSprite(10));

                new TextRenderer(reader.getSprite(9));
                new TextRenderer(reader.getSprite(8));
                powerTwo = new TextRenderer(reader.getSprite(7));

                new TextRenderer(reader.getSprite(6));
                hudFrame = new TextRenderer(reader.getSprite(5));
                powerOne = new TextRenderer(reader.getSprite(4));
                // Cleared only after the last getSprite call, since every renderer above reads its
                // sprite from the loader.
                reader.clear();
                ++GameScreen.progressDone;
            } catch (IOException e) {
                MultiME.out.println("fejl ved load af overlay sprites!");
                e.printStackTrace();
            }
        } else {
            GameScreen.progressEnabled = true;
            GameScreen.progressTotal = 2;
            GameScreen.progressDone = 0;
        }

        reader = new SpriteLoader();
        PickupItem.loadSprites();
        EnemyPod.loadSprites();
        reader = null;
    }

    /**
     * Builds a stage from its number: reads /stage<n+1>.stg, loads the backdrop for its palette,
     * makes fresh pools and strip arrays, resets the camera and player, and pre-encodes the HUD
     * and countdown text. If the stage file cannot be read, the exception is swallowed and
     * stageIndex keeps its old value. difficulty is 3 + stageNumber / 4, so stages 0-3 give 3 and
     * stages 4-7 give 4. needsInit makes the next update spawn the scenery.
     */
    public static void startStage(int stageNumber) {
        int i;
        // Caps the pause panel at 24 pixels of half-height for this stage.
        pullLimit = 24;
        reader = new SpriteLoader();

        try {
            loadStageData(stageNumber);
            stageIndex = stageNumber;
        } catch (IOException e) {
        }

        // paletteIndex also indexes the colour tables, so patternGroups values must be 0..3.
        // The backdrop file is one of /back01.pak to /back04.pak.
        paletteIndex = GameScreen.patternGroups[stageIndex];

        // Sprite 1 of that pak becomes the scrolling backdrop; a read failure is ignored.
        try {
            MultiME.out.println("/back0" + (paletteIndex + 1) + ".pak");
            reader.load("/back0" + (paletteIndex + 1) + ".pak", false);
            backdrop = new TextRenderer(reader.getSprite(1));
            reader.clear();
            ++GameScreen.progressDone;
        } catch (IOException e) {
        }

        // Pools are recreated for each stage: 128 actor slots, 64 PickupItems, 3 EnemyPods and 1
        // Pillar, serving the kinds 0, 50 and 8 that spawnActor handles.
        actorCount = 0;
        actors = new Car[128];
        enemyPool = new PickupItem[64];
        playerPool = new EnemyPod[3];
        turretPool = new Pillar[1];

        for (i = 0; i < 128; ++i) {
            actors[i] = null;
        }

        for (i = 0; i < 64; ++i) {
            enemyPool[i] = new PickupItem();
        }

        for (i = 0; i < 3; ++i) {
            playerPool[i] = new EnemyPod();
        }

        turretPool[0] = new Pillar();
        // columnX and columnLayer hold up to columnCount hidden-terrain points; the three row
        // arrays have one entry per strip row index up to 159.
        columnX = new int[columnCount];
        columnLayer = new byte[columnCount];
        columnTop = new int[160];
        columnRatio = new int[160];
        columnHeight = new int[160];
        scrollX = 0;
        cameraX = 0;
        // PlayerState is reset before stage is set to 1. update multiplies stage by worldWidth
        // when comparing distances, and the HUD shows it as stage/difficulty.
        PlayerState.initLevel();
        spawnRate = 2;
        difficulty = (byte) (3 + stageNumber / 4);
        PlayerState.stage = 1;
        flashTimer = 40;
        frameBuffer = Image.createImage(GameScreen.screenWidth, 80);
        titleImage = TextLayout.encodeWrappedText(LanguageStrings.getString(62), 1, GameScreen.screenWidth);
        subtitleImage = TextLayout.encodeWrappedText(LanguageStrings.getString(63), 0, GameScreen.screenWidth);
        hintImage = TextLayout.encodeWrappedText(LanguageStrings.getString(64), 0, GameScreen.screenWidth);
        pauseImage = TextLayout.encodeWrappedText(LanguageStrings.getString(65), 0, GameScreen.screenWidth);
        leftHudImage = TextLayout.encodeWrappedText(LanguageStrings.getString(4), 2, GameScreen.screenWidth);
        rightHudImage = TextLayout.encodeWrappedText(LanguageStrings.getString(5), 2, GameScreen.screenWidth);
        scoreLeftImage = TextLayout.encodeWrappedText("" + PlayerState.stage + "/" + difficulty, 0, GameScreen.screenWidth);
        // Right HUD value is the place out of 4, the player plus three pods; update rebuilds it
        // whenever the place changes.
        scoreRightImage = TextLayout.encodeWrappedText("" + PlayerState.speedLevel + "/" + 4, 0, GameScreen.screenWidth);
        showCountdown = true;
        tickCounter = 0;
        countdown = 3;

        // Starts the countdown display at "3"; update re-encodes it at each tick.
        messageImage = TextLayout.encodeWrappedText("" + countdown, 1, GameScreen.screenWidth);
        reader = null;
        needsInit = true;
        loadSettings();
    }

    /**
     * Drops the stage-sized arrays, text, backdrop and strip image, then asks for garbage
     * collection. playerPool, the HUD sprites and the projection tables are kept, so while
     * bannerHome stays set, loadOverlay skips reloading the HUD sprites.
     */
    public static void unloadStage() {
        titleImage = null;
        subtitleImage = null;
        hintImage = null;
        pauseImage = null;
        leftHudImage = null;
        rightHudImage = null;
        scoreLeftImage = null;
        scoreRightImage = null;
        messageImage = null;
        actors = null;
        enemyPool = null;
        turretPool = null;
        columnX = null;
        columnLayer = null;
        columnTop = null;
        columnRatio = null;
        columnHeight = null;
        backdrop = null;
        frameBuffer = null;
        segmentX = null;
        segmentDX = null;
        segmentY = null;
        segmentDY = null;
        System.gc();
    }

    /**
     * Reads a stage file in this order: the segment count as an int; four ignored bytes; byte
     * pairs, skipped until their second bytes add up to at least the segment count; all segment X
     * ints; all segment Y ints; an item count; then four item arrays stored one after another.
     * Each per-unit step is the difference to the next segment divided by 32, so starts 0 and 640
     * give a step of 20. Throws IOException when the resource is missing.
     */
    private static void loadStageData(int stageNumber) throws IOException {
        // Clearing stageEnded and forcing dirtyFrame here makes the first render after loading
        // draw the full frame.
        stageEnded = false;
        dirtyFrame = true;
        String path = "/stage" + (stageNumber + 1) + ".stg";
        InputStream in;
        if ((in = MultiME.getResourceAsStream(path.getClass(), path, "dv")) == null) {
            throw new IOException(path + " not found");
        } else {
            segmentCount = (short) SpriteLoader.readInt(in);
            worldWidth = segmentCount * 32 << 10;
            SpriteLoader.readUnsignedByte(in);
            SpriteLoader.readUnsignedByte(in);
            SpriteLoader.readUnsignedByte(in);
            SpriteLoader.readUnsignedByte(in);
            segmentX = new int[segmentCount];
            segmentDX = new short[segmentCount];
            segmentY = new int[segmentCount];
            segmentDY = new short[segmentCount];

            int i;
            for (i = 0; i < segmentCount; i += SpriteLoader.readUnsignedByte(in)) {
                SpriteLoader.readUnsignedByte(in);
            }

            for (i = 0; i < segmentCount; ++i) {
                segmentX[i] = SpriteLoader.readInt(in);
            }

            for (i = 0; i < segmentCount; ++i) {
                segmentY[i] = SpriteLoader.readInt(in);
            }

            // Only segmentCount - 1 steps are computed, so the last segment's step stays 0 and
            // terrainX returns its start value across all 32 of its units.
            for (i = 0; i < segmentCount - 1; ++i) {
                segmentDX[i] = (short) ((segmentX[i + 1] - segmentX[i]) / 32);
                segmentDY[i] = (short) ((segmentY[i + 1] - segmentY[i]) / 32);
            }

            itemCount = SpriteLoader.readInt(in);
            itemType = new byte[itemCount];
            itemLane = new byte[itemCount];
            itemFlag = new byte[itemCount];
            itemValue = new short[itemCount];

            for (i = 0; i < itemCount; ++i) {
                itemType[i] = (byte) SpriteLoader.readUnsignedByte(in);
            }

            for (i = 0; i < itemCount; ++i) {
                itemLane[i] = (byte) SpriteLoader.readUnsignedByte(in);
            }

            for (i = 0; i < itemCount; ++i) {
                itemFlag[i] = (byte) SpriteLoader.readUnsignedByte(in);
            }

            for (i = 0; i < itemCount; ++i) {
                itemValue[i] = (short) SpriteLoader.readInt(in);
            }

            in.close();
        }
    }

    /**
     * Spawns the opening actors: the kind-8 Pillar at lateral 0 with scale 0 and position
     * worldWidth, and three kind-50 EnemyPods at laterals 0, 35 and 70 units and positions 60, 100
     * and 140 units (each shifted left by 10). It ends with one random kind-0 actor.
     */
    private void spawnScenery() {
        spawnSky();
        spawnActor(50, 0, 1024, 61440);
        spawnActor(50, 35840, 1024, 102400);
        spawnActor(50, 71680, 1024, 143360);
        spawnCloud();
    }

    private static void spawnSky() {
        spawnActor(8, 0, 0, worldWidth);
    }

    private static void spawnCloud() {
        // Lateral is (nextInt % 70) << 10, between -69 and 69 units, because Java's remainder
        // keeps the dividend's sign. Position is 150000 plus a value below worldWidth - 300000, so
        // it stays at least 150000 from both ends of the track. worldWidth must exceed 300000,
        // which takes at least 10 segments.
        spawnActor(0, (Stage_rng.nextInt() % 70) << 10, 1024, 150000 + Math.abs(Stage_rng.nextInt() % (worldWidth - 300000)));
    }

    /**
     * Adds a kind-0 actor with subtype 10, placed 48 units (49152) ahead of the given position.
     */
    public static void spawnEnemyAt(int lateral, int position, boolean paused) {
        spawnEnemy(0, lateral, 1024, position + 49152, 10, paused);
    }

    /**
     * Adds a kind-0 actor with subtype 11, placed 16 units (16384) behind the given position.
     */
    public static void spawnEnemyRight(int lateral, int position, boolean paused) {
        spawnEnemy(0, lateral, 1024, position - 16384, 11, paused);
    }

    /**
     * Takes the first inactive PickupItem, sets its subtype (10 when asked for 10, otherwise 11)
     * and its paused flag, starts it and appends it to actors. Returns the slot index; when every
     * pool entry is active, it returns the pool length and adds nothing. Kinds other than 0 add
     * nothing and return 0.
     */
    private static int spawnEnemy(int kind, int lateral, int scale, int position, int subtype, boolean paused) {
        int slot = 0;
        switch (kind) {
            case 0:
                while (slot < enemyPool.length && enemyPool[slot].active == true) {
                    ++slot;
                }

                if (slot < enemyPool.length) {
                    if (subtype == 10) {
                        enemyPool[slot].subtype = 10;
                    } else {
                        enemyPool[slot].subtype = 11;
                    }

                    actors[actorCount] = enemyPool[slot];
                    actors[actorCount].paused = paused;
                    actors[actorCount].start(lateral, scale, position);
                    ++actorCount;
                }
            default:
                return slot;
        }
    }

    /**
     * Borrows an actor for a kind: 0 takes the first inactive PickupItem, 8 always takes the
     * single Pillar, and 50 takes the first inactive EnemyPod. The chosen actor is started with
     * the given values and appended to actors, and the slot used is returned.
     */
    private static int spawnActor(int kind, int lateral, int scale, int position) {
        int slot = 0;
        switch (kind) {
            case 0:
                if (slot < enemyPool.length) {
                    while (enemyPool[slot].active) {
                        ++slot;
                    }

                    actors[actorCount] = enemyPool[slot];
                }
                break;
            case 8:
                slot = 0;

                actors[actorCount] = turretPool[slot];
                break;
            case 50:
                while (playerPool[slot].active) {
                    ++slot;
                }

                actors[actorCount] = playerPool[slot];
                break;
        }

        if (slot < enemyPool.length) {
            actors[actorCount].start(lateral, scale, position);
            ++actorCount;
        }

        return slot;
    }

    /**
     * Frees an actor for reuse by clearing its active flag, then moves later entries down one
     * place and nulls the old last slot, so actors stays packed and in order. index must be below
     * actorCount.
     */
    public static void removeActor(int index) {
        actors[index].active = false;

        for (int i = index + 1; i < actorCount; ++i) {
            actors[i - 1] = actors[i];
        }

        actors[actorCount - 1] = null;
        --actorCount;
    }

    /**
     * Passes PlayerState.steer the change in track slope and height since the previous drawTerrain
     * call.
     */
    private static void scrollLevel() {
        PlayerState.steer(deltaU, deltaV);
    }

    /**
     * Advances one frame. Branches are checked in order: a finished stage, the pause panel (mode
     * 2), the countdown, then normal racing (mode 1), so the panel takes priority over the
     * countdown. Any exception inside is printed along with EnemyPod.updateStage instead of being
     * thrown, and frame advances either way.
     */
    public final void update() {
        // Scenery is spawned on the first update after startStage, once per stage.
        if (needsInit) {
            spawnScenery();
            needsInit = false;
        }

        // Restarts the tune when GameScreen raises exitRequested, then clears the request.
        if (GameScreen.exitRequested) {
            playTune();
            GameScreen.exitRequested = false;
        }

        try {
            // After the stage ends, each call fills MenuLabels with places and advances its focus
            // while it is dirty, sets pressed only when the player placed first, and asks
            // GameScreen for state 1.
            if (stageEnded) {
                if (MenuLabels.dirty) {
                    updateHud();
                    ++MenuLabels.focus;
                }

                if (PlayerState.speedLevel == 1) {
                    MenuLabels.pressed = true;
                } else {
                    MenuLabels.pressed = false;
                }

                mode = 1;
                GameScreen.requestState(1);
            } else if (mode == 2) {
                if (fadeUp) {
                    fadeLevel -= 29;
                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        fadeUp = false;
                    }
                } else {
                    fadeLevel += 29;
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        fadeUp = true;
                    }
                }

                // Key bits from TextLayout.getLastKeyPending: 512 or 256 confirms the row, 2 moves
                // up and 64 moves down within rows 0..1. Confirming only clears pendingLaunch so
                // the panel starts closing; the choice is applied once the panel has fully closed.
                if ((TextLayout.getLastKeyPending() & 512) != 0 || (TextLayout.getLastKeyPending() & 256) != 0) {
                    switch (menuSelection) {
                        case 0:
                            // Resume: a pending hide request is cleared and the tune restarts, and
                            // when the pause came from the countdown, the countdown resumes.
                            if (GameScreen.hideRequested) {
                                GameScreen.hideRequested = false;
                                playTune();
                                if (wasPaused) {
                                    showCountdown = true;
                                    wasPaused = false;
                                }
                            }

                            pendingLaunch = false;
                            break;
                        case 1:
                            if (GameScreen.hideRequested) {
                                GameScreen.hideRequested = false;
                            }

                            pendingLaunch = false;
                    }
                } else if ((TextLayout.getLastKeyPending() & 2) != 0) {
                    if (menuSelection > 0) {
                        --menuSelection;
                    }
                } else if ((TextLayout.getLastKeyPending() & 64) != 0) {
                    if (menuSelection < 1) {
                        ++menuSelection;
                    }
                }

                // While opening, the panel grows one pixel per frame up to pullLimit, which takes
                // 24 frames with startStage's limit. While closing, it shrinks one pixel per
                // frame, and at 0 the selected row acts.
                if (pendingLaunch) {
                    pullOffset++;
                    if (pullOffset >= pullLimit) {
                        pullOffset = pullLimit;
                    }
                } else if (pullOffset <= 0) {
                    switch (menuSelection) {
                        case 0:
                            mode = 1;
                            break;
                        // Quit: leaves the race, sets the place to 4 (last of four) and the stage
                        // to -5, then fills MenuLabels.
                        case 1:
                            mode = 1;
                            GameScreen.requestState(1);
                            PlayerState.speedLevel = 4;
                            PlayerState.stage = -5;
                            updateHud();
                            if (MenuLabels.dirty) {
                                ++MenuLabels.focus;
                            }
                    }
                } else {
                    pullOffset--;
                }
            } else if (showCountdown) {
                if (!GameScreen.hideRequested) {
                    if (tickCounter++ > 40) {
                        --countdown;
                        tickCounter = 0;
                        messageImage = TextLayout.encodeWrappedText("" + countdown, 1, GameScreen.screenWidth);
                        if (countdown == 0) {
                            showCountdown = false;
                            messageImage = null;
                        }
                    }
                } else {
                    mode = 2;
                }

                PlayerState.update();

                // Place starts at 1 and counts each type-50 actor whose trackPos plus lapCount
                // times worldWidth exceeds the player's distance + 43000 + stage * worldWidth.
                // Example: with worldWidth 3,276,800, a pod on lap 1 at trackPos 100000 scores
                // 3,376,800 and is ahead of a player on stage 1 at distance 50000 (3,369,800).
                int placeCount = 1;

                // Walks the whole array and skips nulls. Actors with negative extraB are removed;
                // removal moves later actors down, so index steps back to visit the actor that
                // moved into this slot.
                for (int index = 0; index < actors.length; ++index) {
                    if (actors[index] != null) {
                        if (actors[index].extraB < 0) {
                            removeActor(index);
                            --index;
                        } else {
                            actors[index].update();

                            if (actors[index].type == 50) {
                                if (actors[index].trackPos + actors[index].lapCount * worldWidth > PlayerState.distance + 43000 + PlayerState.stage * worldWidth) {
                                    ++placeCount;
                                }
                            }
                        }
                    }
                }

                // The place text is re-encoded only when the place changes.
                if (placeCount != PlayerState.speedLevel) {
                    PlayerState.speedLevel = placeCount;
                    scoreRightImage = TextLayout.encodeWrappedText("" + PlayerState.speedLevel + "/" + 4, 0, GameScreen.screenWidth);
                }

                // Key bit 1024 from getLastKeyState opens the pause panel and records that the
                // countdown was interrupted, so resuming returns to it.
                if ((TextLayout.getLastKeyState() & 1024) != 0) {
                    mode = 2;
                    pendingLaunch = true;
                    wasPaused = true;
                    showCountdown = false;
                }
            } else if (mode == 1) {
                // The && means messageAge counts only while a message is active. A setMessage text
                // hides once messageAge has passed messageDuration; with 70 it hides on the 72nd
                // check.
                if (messageActive && messageAge++ > messageDuration) {
                    messageActive = false;
                }

                // On frames 1, 201, 401 and so on, one more random actor is added, up to 25 in
                // all.
                if (frame % 200 == 1) {
                    if (spawnCount < 25) {
                        ++spawnCount;
                        spawnCloud();
                    }
                }

                // scrollX is the player's scroll plus a third of it, using integer division: 300
                // gives 400.
                scrollX = PlayerState.scrollX + PlayerState.scrollX / 3;
                cameraX = PlayerState.distance;
                int firstUnused = 0;
                int secondUnused = 0;
                // scrollLevel uses the deltas stored by the most recent render's drawTerrain.
                scrollLevel();
                int placeCount = 1;

                for (int index = 0; index < actors.length; ++index) {
                    if (actors[index] != null) {
                        if (actors[index].extraB < 0) {
                            removeActor(index);
                            --index;
                        } else {
                            actors[index].update();
                            if (actors[index].type == 50) {
                                if (actors[index].trackPos + actors[index].lapCount * worldWidth > PlayerState.distance + 43000 + PlayerState.stage * worldWidth) {
                                    placeCount++;
                                }
                            }
                        }
                    }
                }

                if (placeCount != PlayerState.speedLevel) {
                    PlayerState.speedLevel = placeCount;
                    scoreRightImage = TextLayout.encodeWrappedText("" + PlayerState.speedLevel + "/" + 4, 0, GameScreen.screenWidth);
                }

                // keep actors ordered by track position, farthest first
                int sortIndex = actorCount - 1;
                // Gnome sort. On a swap the index steps toward the end to recheck the moved actor;
                // otherwise it steps toward 0. Trace [5, 9, 7]: 9 > 5 swaps to [9, 5, 7], the
                // recheck 7 > 5 swaps to [9, 7, 5], then the index steps down with no more swaps.
                // The list is nearly sorted from the previous frame, so few swaps are needed.
                while (sortIndex > 0) {
                    if (actors[sortIndex].trackPos > actors[sortIndex - 1].trackPos) {
                        Car swapped = actors[sortIndex];
                        actors[sortIndex] = actors[sortIndex - 1];
                        actors[sortIndex - 1] = swapped;
                        if (sortIndex < actorCount - 1) {
                            ++sortIndex;
                        }
                        continue;
                    }
                    sortIndex--;
                }

                // Unlike the countdown branch, the player is updated after the actors here.
                PlayerState.update();
                // Key bit 1024 opens the pause panel. wasPaused stays false, so resuming returns
                // to racing rather than to the countdown.
                if ((TextLayout.getLastKeyState() & 1024) != 0) {
                    mode = 2;
                    pendingLaunch = true;
                }
            }
        } catch (Exception e) {
            MultiME.out.println("der er sket en fejl i stage.update()!!!" + EnemyPod.updateStage);
            e.printStackTrace();
        }

        ++frame;
    }

    /**
     * Writes places for MenuLabels: index 0 is the player and indexes 1 and up are the EnemyPods
     * in pool order. widths hold 4 - place, so first place gives 3 and fourth gives 0.
     */
    private static void updateHud() {
        int count = 0;

        for (int i = 0; i < playerPool.length; ++i) {
            if (playerPool[i] != null && playerPool[i].type == 50) {
                MenuLabels.widths[count + 1] = 4 - playerPool[i].getPlace();
                MenuLabels.values[count + 1] = playerPool[i].getPlace();
                ++count;
            }
        }

        MenuLabels.widths[0] = 4 - PlayerState.speedLevel;
        MenuLabels.values[0] = PlayerState.speedLevel;
    }

    /**
     * Draws a running stage. drawTerrain recomputes the projection on every call, but the strip,
     * backdrop, sky, actors, player and HUD are drawn only on calls where dirtyFrame is true,
     * which alternates. The pause panel is drawn on every call while mode is 2.
     */
    public final void render(Graphics graphics) {
        if (!stageEnded) {
            int width = GameScreen.screenWidth;
            int height = GameScreen.screenHeight;
            // The road strip fills the bottom 80 rows of the screen.
            int terrainTop = height - 80;
            Graphics bufferGraphics = frameBuffer.getGraphics();
            drawTerrain(bufferGraphics);
            if (dirtyFrame) {
                graphics.drawImage(frameBuffer, 0, terrainTop, 0);
                // The shift binds after the addition: ((-scrollX / 5) + parallax) >> 10. The
                // remainder keeps the sign of the dividend.
                int backdropX = -scrollX / 5 + parallax >> 10;
                backdropX %= backdrop.getWidth();
                int skyHeight;
                // The target top puts the backdrop's bottom 3 pixels below the horizon row, moved
                // by offsetY. A target above 65 is pinned to 61, and bannerY is pinned with it.
                if ((skyHeight = (offsetY >> 10) + horizonY + terrainTop - backdrop.getHeight() + 3) > 65) {
                    skyHeight = 61;
                    bannerY = 61;
                }

                if (bannerY == 0) {
                    bannerY = skyHeight;
                }

                // Eases a quarter of the remaining gap per drawn frame: from 40 toward 60 it goes
                // to 45, then to 48. The arithmetic shift on a negative gap rounds toward minus
                // infinity.
                if (bannerY != skyHeight) {
                    bannerY += skyHeight - bannerY >> 2;
                }

                // Leaves the offset in (-width, 0]. With width 100, an offset of 30 becomes -70,
                // and the four copies start at -170, -70, 30 and 130, covering the screen.
                if (backdropX > 0) {
                    backdropX -= backdrop.getWidth();
                }

                // Clipping at the horizon row keeps the backdrop off the road rows just copied
                // from the strip.
                graphics.setClip(0, 0, width, terrainTop + horizonY);
                backdrop.draw(graphics, backdropX - backdrop.getWidth(), bannerY, 1, false);
                backdrop.draw(graphics, backdropX, bannerY, 1, false);
                backdrop.draw(graphics, backdropX + backdrop.getWidth(), bannerY, 1, false);
                backdrop.draw(graphics, backdropX + (backdrop.getWidth() << 1), bannerY, 1, false);
                graphics.setClip(0, 0, width, height);
                int skyColor = skyColors[paletteIndex];
                graphics.setColor(skyColor);
                if (skyHeight > 0) {
                    graphics.fillRect(0, 0, width, skyHeight);
                }

                int index = 0;

                // Actors are drawn in the order update sorted them, highest trackPos first, so
                // actors with lower trackPos are painted on top.
                for (; index < actorCount; ++index) {
                    actors[index].draw(graphics);
                }

                graphics.setClip(0, 0, width, height);
                PlayerState.render(graphics);
                drawHud(graphics);
                if (flashTimer > 0) {
                    --flashTimer;
                }

                dirtyFrame = false;
            } else {
                dirtyFrame = true;
            }

            if (mode == 2) {
                drawPull(graphics);
            }
        }
    }

    /**
     * Draws the pause panel centred vertically: white lines at centre ± pullOffset, a filled
     * interior once the gap exceeds one pixel, and, clipped to that interior, the title, two rows
     * and a highlight bar in the current fade gray. Text positions follow pullOffset, so the
     * contents slide with the panel's top edge. The second row shows hintImage, or pauseImage
     * while MenuLabels.dirty is set.
     */
    private static void drawPull(Graphics graphics) {
        int centerY = GameScreen.screenHeight >> 1;
        int unusedOffset = 0;
        graphics.setColor(16777215);
        graphics.drawLine(0, centerY - pullOffset, GameScreen.screenWidth, centerY - pullOffset);
        graphics.drawLine(0, centerY + pullOffset, GameScreen.screenWidth, centerY + pullOffset);
        if (pullOffset > 1) {
            graphics.setColor(10629682);
            graphics.fillRect(0, centerY - pullOffset + 1, GameScreen.screenWidth, (pullOffset << 1) - 1);
        }

        graphics.setClip(0, centerY - pullOffset + 1, GameScreen.screenWidth, (pullOffset << 1) - 1);
        graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
        TextLayout.drawEncodedLine(graphics, titleImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(titleImage) >> 1, centerY - pullOffset + 2);
        // Row 0 starts the title height plus 5 below the panel top, so a 10-pixel title gives 15.
        // Row 1 follows after row 0's height plus 2, and both highlight bars use row 0's height
        // plus 2.
        int lineY = 2 + (TextLayout.getEncodedHeight(titleImage) + 3);
        if (menuSelection == 0) {
            graphics.fillRect(0, centerY - pullOffset + lineY, GameScreen.screenWidth, TextLayout.getEncodedHeight(subtitleImage) + 2);
        }

        TextLayout.drawEncodedLine(graphics, subtitleImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(subtitleImage) >> 1, centerY - pullOffset + lineY);
        lineY += TextLayout.getEncodedHeight(subtitleImage) + 2;
        if (menuSelection == 1) {
            graphics.fillRect(0, centerY - pullOffset + lineY, GameScreen.screenWidth, TextLayout.getEncodedHeight(subtitleImage) + 2);
        }

        if (!MenuLabels.dirty) {
            TextLayout.drawEncodedLine(graphics, hintImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(hintImage) >> 1, centerY - pullOffset + lineY);
        } else {
            TextLayout.drawEncodedLine(graphics, pauseImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(pauseImage) >> 1, centerY - pullOffset + lineY);
        }
    }

    /**
     * Draws the HUD: rounded white frames at both screen edges holding black bars for velocity and
     * health, the text labels and values, the centred messageImage, the steering banners, and
     * three icon slots.
     */
    private static void drawHud(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(3, 3, 7, 106, 3, 3);
        graphics.setColor(0);
        // Bar height is velocity / 102. The bar's top is at 102 - h and its height is 4 + h, so
        // its bottom stays at 106; velocity 5100 gives 50, a bar from 52 to 106.
        int speedBar = PlayerState.velocity / 102;
        graphics.fillRoundRect(5, 102 - speedBar, 3, 104 - (100 - speedBar), 2, 2);
        graphics.setColor(16777215);
        graphics.fillRoundRect(GameScreen.screenWidth - 10, 3, 7, 106, 3, 3);
        graphics.setColor(0);
        // Health as a percentage of entry 2 of the pilot's EnemyPod.config row: health 30 against
        // 60 gives 50, drawn like the velocity bar.
        int healthBar = PlayerState.health * 100 / EnemyPod.config[PlayerState.pilotIndex][2];
        graphics.fillRoundRect(GameScreen.screenWidth - 10 + 2, 102 - healthBar, 3, 104 - (100 - healthBar), 2, 2);
        graphics.setColor(43520);
        TextLayout.drawEncodedLine(graphics, leftHudImage, GameScreen.screenWidth / 12, GameScreen.screenHeight / 80);
        TextLayout.drawEncodedLine(graphics, rightHudImage, GameScreen.screenWidth * 77 / 100, GameScreen.screenHeight / 80);
        // Values sit one padded label height plus 3 pixels below the labels, which start at a
        // margin of 1/80 of the screen height.
        int scoreY = TextLayout.getEncodedHeightPadded(scoreLeftImage) + 3 + GameScreen.screenHeight / 80;
        TextLayout.drawEncodedLine(graphics, scoreLeftImage, GameScreen.screenWidth / 12, scoreY);
        TextLayout.drawEncodedLine(graphics, scoreRightImage, GameScreen.screenWidth * 77 / 100, scoreY);
        // messageImage holds either the countdown digit, which blinks on 4 of every 7 frames, or a
        // setMessage text, shown steadily while messageActive is set.
        if (messageImage != null) {
            if (showCountdown && frame % 7 > 2) {
                TextLayout.drawEncodedLine(graphics, messageImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(messageImage) >> 1, GameScreen.screenHeight >> 1);
            }

            if (messageActive) {
                TextLayout.drawEncodedLine(graphics, messageImage, GameScreen.screenWidth - TextLayout.getEncodedWidth(messageImage) >> 1, GameScreen.screenHeight >> 1);
            }
        }

        // A banner shows only if PlayerState set one of its flags since the last HUD draw, because
        // all four flags are cleared right after.
        if (PlayerState.steerLeft || PlayerState.tiltLeft) {
            bannerHome.draw(graphics, GameScreen.screenWidth - bannerHome.getWidth() >> 1, GameScreen.screenHeight * 7 / 24, 1, false);
        }

        if (PlayerState.steerRight || PlayerState.tiltRight) {
            bannerAway.draw(graphics, GameScreen.screenWidth - bannerHome.getWidth() >> 1, GameScreen.screenHeight * 7 / 24, 1, false);
        }

        PlayerState.steerLeft = false;
        PlayerState.steerRight = false;
        PlayerState.tiltRight = false;
        PlayerState.tiltLeft = false;
        // Three icon slots in a row, 4 pixels apart. The centred slot shows pendingWeapon 1..5 and
        // nothing for other values; the slot to its left shows the firing icon and the slot to its
        // right the enemyNear icon.
        int iconX = GameScreen.screenWidth - hudFrame.getWidth() >> 1;
        hudFrame.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        switch (PlayerState.pendingWeapon) {
            case 1:
                powerOne.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
                break;
            case 2:
                powerTwo.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
                break;
            case 3:
                powerThree.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
                break;
            case 4:
                powerFour.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
                break;
            case 5:
                powerFive.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        }

        iconX -= hudFrame.getWidth() + 4;
        hudFrame.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        // While firing, fireOn shows when frame % 7 is 4..6, three of every seven frames.
        if (PlayerState.firing) {
            if (frame % 7 > 3) {
                fireOn.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
            } else {
                fireOff.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
            }
        } else {
            fireOff.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        }

        iconX += hudFrame.getWidth() << 1;
        iconX += 8;
        hudFrame.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        // The near indicator blinks on the opposite phase, when frame % 7 is 0..2.
        if (PlayerState.enemyNear) {
            if (frame % 7 < 3) {
                jumpOn.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
            } else {
                jumpOff.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
            }
        } else {
            jumpOff.draw(graphics, iconX, GameScreen.screenHeight * 4 / 24, 1, false);
        }

    }

    /**
     * Projects the track into strip rows. It first samples slope and height ahead of the camera,
     * then walks steps 159 down to 3 in threes, from near to far: each step's depth gives a
     * distance ahead (128 * depth / step), and a screen row comes from depth minus the terrain
     * rise, scaled by scaleTable. Rows between consecutive steps are interpolated, the topmost row
     * becomes horizonY, and a far step landing lower than the one before is recorded in columnX.
     * On dirty frames, every second row from horizonY down is then painted.
     */
    private static void drawTerrain(Graphics graphics) {
        int width = GameScreen.screenWidth;
        int widthFixed = width << 10;
        columnTop[159] = 159;
        int prevRow = -9999;
        // Sample point a fixed distance ahead of the camera; with the static table that is 128 *
        // (24222 / 80) = 128 * 302 = 38656. slopeAt and heightAt use the same point.
        int basePos = 128 * (depthTable[79] / 80) + cameraX;
        // Height change over 8 units (8192) divided by 8 gives a per-unit value; slope is the X
        // change over 32 units (32768).
        heightSample = (terrainY(basePos + 8192) - terrainY(basePos)) / 8;
        // The change since the previous call is kept for scrollLevel, and the current sample
        // becomes the new baseline.
        deltaV = heightSample - prevV;
        prevV = heightSample;
        baseX = terrainX(basePos);
        slope = terrainX(basePos + 32768) - baseX;
        deltaU = slope - prevU;
        prevU = slope;
        parallax = slope * 4;
        originY = terrainY(basePos) + PlayerState.startY;
        // Reset to the bottom of the 80-row strip, then lowered to the topmost row written below.
        horizonY = 80;

        int prevTop = 0;
        int prevRatio = 0;
        int prevDepth = 0;
        visibleCount = 0;
        // clipRow starts at the strip's last row and follows the topmost non-negative row reached,
        // so a farther step that projects below it lies behind nearer terrain.
        int clipRow = 79;

        // project each depth step onto a screen row
        for (int step = 159; step > 0; step -= 3) {
            int depth;
            if ((depth = depthTable[step]) > 0) {
                // ratio scales this step's distance, and offset = 128 * ratio is how far ahead of
                // the camera it lies. The row comes from depth minus the rise there, with
                // heightSample scaled by ratio and by 32 added back, divided by the step's scale.
                int ratio = depth / step;
                int offset = 128 * ratio;
                int rise = terrainY(offset + cameraX) - originY;
                int row = 128 * MathUtil.divide(depth - (rise - MathUtil.multiply(ratio, heightSample) * 32), scaleTable[step]) >> 10;
                // A step is recorded only when it or the previous step lies at or above the
                // current clip row.
                if (row <= clipRow || prevRow <= clipRow) {
                    // A row below the previous one means the ground went out of sight behind
                    // nearer terrain. Its distance and the row where it vanished go into the next
                    // columnX slot; once columnCount - 1 entries are filled, the last slot is
                    // reused.
                    if (row > prevRow && prevRow != -9999) {
                        columnX[visibleCount] = offset;
                        columnLayer[visibleCount] = (byte) prevRow;
                        if (visibleCount < columnCount - 1) {
                            ++visibleCount;
                        }
                    } else if (row >= 0 && row <= clipRow && prevRow >= 0 && prevRow < 160) {
                        columnTop[row] = step << 10;
                        columnRatio[row] = ratio;
                        columnHeight[row] = depth;
                        if (horizonY > row) {
                            horizonY = row;
                        }

                        // fill rows skipped between this step and the previous one
                        if (row == prevRow - 2) {
                            // A 2-row gap gives the middle row the average of both steps.
                            if (row + 1 <= clipRow) {
                                columnTop[row + 1] = (prevTop + columnTop[row]) / 2;
                                columnRatio[row + 1] = (prevRatio + ratio) / 2;
                                columnHeight[row + 1] = (prevDepth + depth) / 2;
                            }
                        } else if (row == prevRow - 3) {
                            // A 3-row gap fills two rows at one and two thirds. Example: step 120
                            // at row 47 after step 123 at row 50 gives columnTop 122880 at row 47
                            // and topStep 1024, so row 48 gets 123904 and row 49 gets 124928.
                            int topStep = (prevTop - columnTop[row]) / 3;
                            int ratioStep = (prevRatio - ratio) / 3;
                            int depthStep = (prevDepth - depth) / 3;
                            if (row + 1 <= clipRow) {
                                columnTop[row + 1] = topStep + columnTop[row];
                                columnRatio[row + 1] = ratioStep + ratio;
                                columnHeight[row + 1] = depthStep + depth;
                            }

                            if (row + 2 <= clipRow) {
                                columnTop[row + 2] = prevTop - topStep;
                                columnRatio[row + 2] = prevRatio - ratioStep;
                                columnHeight[row + 2] = prevDepth - depthStep;
                            }
                        } else if (row <= prevRow - 4 && row > prevRow - 20) {
                            // Gaps of 4 to 19 rows are filled by stepping linearly from this row's
                            // values; larger gaps are left unfilled. Rows past clipRow are
                            // skipped, but the running values still advance.
                            int gap = prevRow - row;
                            int topStep = (prevTop - columnTop[row]) / gap;
                            int ratioStep = (prevRatio - ratio) / gap;
                            int depthStep = (prevDepth - depth) / gap;
                            int top = columnTop[row] + topStep;
                            int rowRatio = columnRatio[row] + ratioStep;
                            int rowDepth = columnHeight[row] + depthStep;

                            for (int k = 1; k < gap; ++k) {
                                int fillRow;
                                if ((fillRow = row + k) <= clipRow) {
                                    columnTop[fillRow] = top;
                                    columnRatio[fillRow] = rowRatio;
                                    columnHeight[fillRow] = rowDepth;
                                }
                                top += topStep;
                                rowRatio += ratioStep;
                                rowDepth += depthStep;
                            }
                        }
                    }
                }

                // clipRow only moves up, and only to a row inside the strip.
                if (row < clipRow && row >= 0) {
                    clipRow = row;
                }

                // The current step becomes the previous one for the next step even when it was not
                // recorded above.
                prevRow = row;
                prevRatio = ratio;
                prevDepth = depth;
                prevTop = step << 10;
            }
        }

        // Stripe parity of the last painted row, starting at 0.
        int lastStripe = 0;
        if (dirtyFrame) {
            // Rows are painted two at a time from the horizon down; a row with no positive stored
            // depth is not painted and keeps what the buffer already held.
            for (int y = horizonY; y < 80; y += 2) {
                if (y >= clipRow) {
                    int top = columnTop[y];
                    int depth;
                    if ((depth = columnHeight[y]) > 0) {
                        int ratio = columnRatio[y];
                        int offset = 128 * ratio;
                        int pos = offset + cameraX;
                        // roadWidth is 163840 divided by the row's distance scale, so farther rows
                        // get a narrower band. curve is the track X there, minus the straight-line
                        // offset predicted from the sample slope, minus baseX.
                        int roadWidth = MathUtil.divide(163840, ratio);
                        int curve = terrainX(pos) - MathUtil.multiply(offset - 32768, slope / 32) - baseX;
                        int center = (widthFixed - roadWidth) / 2;
                        // The shift applies to the whole difference, (center -
                        // divide(multiply(scrollX + curve, top), depth)) >> 10, turning the
                        // fixed-point left edge into pixels.
                        int left = center - MathUtil.divide(MathUtil.multiply(scrollX + curve, top), depth) >> 10;
                        int stripeWidth = roadWidth >> 10;
                        // Parity flips every 40 track units. A row whose parity differs from the
                        // last painted row uses colour index 2, which marks the boundary.
                        int stripe = (pos >> 10) / 40 % 2;
                        int colorIndex = lastStripe == stripe ? stripe : 2;
                        graphics.setColor(groundColors[paletteIndex][colorIndex]);
                        graphics.fillRect(0, y, GameScreen.screenWidth, 2);
                        graphics.setColor(bandColors[paletteIndex][colorIndex]);
                        graphics.fillRect(left, y, stripeWidth, 2);
                        lastStripe = stripe;
                    }
                }
            }
        }

    }

    /**
     * Track X at a fixed-point position, interpolated linearly within its segment: position >> 10
     * gives the unit, its upper bits the segment (32 units each), and its low 5 bits the offset.
     * Example: 70000 >> 10 = 68, which is segment 2 at offset 4, giving segmentX[2] + 4 *
     * segmentDX[2]. Positions past the end wrap to the start, once by the subtraction and again by
     * the modulo.
     */
    public static final int terrainX(int position) {
        int offset = position >> 10;
        int segment = offset >> 5;
        offset &= 31;
        if (segment >= segmentCount) {
            segment -= segmentCount;
        }

        return segmentX[segment % segmentCount] + segmentDX[segment % segmentCount] * offset;
    }

    /**
     * Same interpolation as terrainX, over the Y tables.
     */
    public static final int terrainY(int position) {
        int offset = position >> 10;
        int segment = offset >> 5;
        offset &= 31;
        if (segment >= segmentCount) {
            segment -= segmentCount;
        }

        return segmentY[segment % segmentCount] + segmentDY[segment % segmentCount] * offset;
    }

    /**
     * X change over the 32 units after the sample point, measured from position instead of
     * cameraX, minus reference.
     */
    public static int slopeAt(int reference, int position) {
        int base = terrainX(128 * (depthTable[79] / 80) + position);
        return terrainX(128 * (depthTable[79] / 80) + position + 32768) - base - reference;
    }

    /**
     * Per-unit height change over the 8 units after the sample point for position, minus
     * reference; with position cameraX and reference 0 it equals drawTerrain's heightSample.
     */
    public static int heightAt(int reference, int position) {
        int sample = 128 * (depthTable[79] / 80) + position;
        return (terrainY(sample + 8192) - terrainY(sample)) / 8 - reference;
    }

    /**
     * Shows a randomly chosen text from a kind's string range at the HUD centre and restarts its
     * timer. Kind 0 picks ids 112..115 for 70 frames, 1 picks 116..117 for 70, 2 picks 120..121
     * for 60, 3 picks 108..111 for 80, 4 picks 118..119 for 70, and 5 always shows id 6 in style 1
     * for 300. Any other kind re-shows the previous messageImage for the previous duration.
     */
    static void setMessage(int kind) {
        switch (kind) {
            case 0:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(112 + Math.abs(Stage_rng.nextInt() % 4)), 0, GameScreen.screenWidth);
                messageDuration = 70;
                break;
            case 1:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(116 + Math.abs(Stage_rng.nextInt() % 2)), 0, GameScreen.screenWidth);
                messageDuration = 70;
                break;
            case 2:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(120 + Math.abs(Stage_rng.nextInt() % 2)), 0, GameScreen.screenWidth);
                messageDuration = 60;
                break;
            case 3:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(108 + Math.abs(Stage_rng.nextInt() % 4)), 0, GameScreen.screenWidth);
                messageDuration = 80;
                break;
            case 4:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(118 + Math.abs(Stage_rng.nextInt() % 2)), 0, GameScreen.screenWidth);
                messageDuration = 70;
                break;
            case 5:
                messageImage = TextLayout.encodeWrappedText(LanguageStrings.getString(6), 1, GameScreen.screenWidth);
                messageDuration = 300;
        }

        messageAge = 0;
        messageActive = true;
    }

    /**
     * Sets up audio from Setup.settingValues[12]. Value 2 advances the resource offset by one,
     * loads set 1 + MenuLabels.count and starts it as the tune, leaving musicOn false. Value 1
     * advances the offset by the size of set 5, loads set 5 and sets musicOn, which enables
     * playSound. Any other value leaves both off. Exceptions are printed and otherwise ignored.
     */
    private static void loadSettings() {
        try {
            if (Setup.settingValues[12] == 2) {
                ResourceLoader.advanceOffset(1);
                AudioManager.loadSet(1 + MenuLabels.count);
                musicOn = false;
                playTune();
            } else if (Setup.settingValues[12] == 1) {
                ResourceLoader.advanceOffset(AudioManager.countInSet(5));
                AudioManager.loadSet(5);
                musicOn = true;
            } else {
                musicOn = false;
            }
        } catch (Exception e) {
            MultiME.out.println("loadSet exception: " + e.toString());
            return;
        }
    }

    /**
     * Plays set 1 + MenuLabels.count, the set loadSettings loads for value 2, but only while that
     * value is chosen and settingFlags[13] is set.
     */
    private static void playTune() {
        if (Setup.settingValues[12] == 2 && Setup.settingFlags[13]) {
            MultiME.out.println("play tune!");
            AudioManager.playSound(1 + MenuLabels.count, true);
        }

    }

    /**
     * Maps sound ids 1..9 to AudioManager entries 5..13 (id plus 4), so id 3 plays entry 7. It
     * plays only when loadSettings chose set 5 and settingFlags[13] is set; other ids play
     * nothing.
     */
    public static void playSound(int sound) {
        if (musicOn && Setup.settingFlags[13]) {
            switch (sound) {
                case 1:
                    AudioManager.play(5, false);
                    break;
                case 2:
                    AudioManager.play(6, false);
                    break;
                case 3:
                    AudioManager.play(7, false);
                    break;
                case 4:
                    AudioManager.play(8, false);
                    break;
                case 5:
                    AudioManager.play(9, false);
                    break;
                case 6:
                    AudioManager.play(10, false);
                    break;
                case 7:
                    AudioManager.play(11, false);
                    break;
                case 8:
                    AudioManager.play(12, false);
                    break;
                case 9:
                    AudioManager.play(13, false);
            }

        }
    }

    /**
     * Restores every static that has a declared initializer to that value, including columnCount,
     * and rebuilds the projection tables, so startStage can run again after
     * staticSuperCleaningRoutine. Pools, stage arrays and images are not rebuilt here; startStage
     * and loadOverlay create them.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dv");
        Stage_rng = new Random();
        pullLimit = GameScreen.screenHeight / 9;
        fadeLevel = 0;
        fadeUp = false;
        musicOn = false;
        spawnCount = 0;
        pullOffset = 0;
        pendingLaunch = false;
        menuSelection = 0;
        mode = 1;
        stageEnded = false;
        stageIndex = 0;
        wasPaused = false;
        showCountdown = true;
        tickCounter = 0;
        countdown = 3;
        messageDuration = 90;
        messageAge = 0;
        messageActive = false;
        reader = new SpriteLoader();
        needsInit = true;
        int[] zeroRow = {0, 0, 0};
        int[] zeroColumn = {0, 0, 0};
        dirtyFrame = true;
        paletteIndex = 0;
        skyColors = new int[]{9030652, 4294275, 5575172, 6941398};
        bandColors = new int[][]{{15186557, 15846036, 15186557}, {16757879, 16763029, 16757879},
                {12990753, 16342834, 12990753}, {12288052, 14198110, 12288052}};
        groundColors = new int[][]{{14457188, 14457188, 14457188}, {12478522, 12478522, 12478522},
                {4731436, 4731436, 4731436}, {6780693, 6780693, 6780693}};
        parallax = 0;
        offsetY = 0;
        horizonY = 100;
        columnCount = 32;
        prevU = 0;
        deltaU = 0;
        prevV = 0;
        deltaV = 0;
        frame = 0;
        depthTable = new int[]{-1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798, 42449, 39936, 37983,
                36419, 35137, 34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031, 28723, 28444, 28189,
                27953, 27734, 27531, 27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221, 26114, 26013, 25918,
                25826, 25740, 25658, 25580, 25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061, 25007, 24956, 24907,
                24857, 24811, 24767, 24725, 24684, 24643, 24604, 24567, 24531, 24495, 24461, 24429, 24396, 24366, 24335,
                24305, 24276, 24249, 24222, 24194, 24169, 24145, 24121, 24097, 24074, 24051, 24029, 24007, 23987, 23966,
                23946, 23927, 23908, 23890, 23871, 23853, 23836, 23819, 23802, 23786, 23771, 23754, 23739, 23725, 23710,
                23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603, 23589, 23577, 23565, 23553, 23543, 23531, 23519,
                23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429, 23421, 23410, 23402, 23393, 23383, 23375,
                23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297, 23290, 23283, 23274, 23266, 23259,
                23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201};
        scaleTable = new int[]{-1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404, 470530, 403550, 353298,
                314232, 282952, 257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594, 149332, 141920, 135188,
                129034, 123458, 118358, 113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812, 86126, 83610, 81230,
                78986, 76844, 74838, 72934, 71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524, 59266, 58076, 56920,
                55798, 54710, 53690, 52704, 51718, 50800, 49916, 49066, 48250, 47434, 46652, 45904, 45190, 44476, 43796,
                43150, 42504, 41892, 41280, 40668, 40090, 39546, 39002, 38458, 37948, 37472, 36996, 36520, 36044, 35602,
                35160, 34718, 34310, 33902, 33494, 33120, 32746, 32372, 31998, 31624, 31284, 30944, 30604, 30298, 29992,
                29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646, 27374, 27102, 26864, 26626, 26354, 26116, 25878,
                25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940, 23736, 23532, 23328, 23158, 22988, 22784,
                22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118, 20948, 20778, 20642, 20506, 20370,
                20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874, 18738, 18602};
    }

    /**
     * Zeroes or nulls the class's statics to release memory, but leaves depthTable and scaleTable
     * in place. Afterwards columnCount is 0 and reader and Stage_rng are null, so
     * staticClinitSuperClone must run before the stage is used again.
     */
    public static void staticSuperCleaningRoutine() {
        Stage_rng = null;
        pullLimit = 0;
        fadeLevel = 0;
        fadeUp = false;
        musicOn = false;
        spawnCount = 0;
        titleImage = null;
        subtitleImage = null;
        hintImage = null;
        pauseImage = null;
        leftHudImage = null;
        rightHudImage = null;
        scoreLeftImage = null;
        scoreRightImage = null;
        messageImage = null;
        pullOffset = 0;
        pendingLaunch = false;
        menuSelection = 0;
        mode = 0;
        stageEnded = false;
        stageIndex = 0;
        wasPaused = false;
        showCountdown = false;
        tickCounter = 0;
        countdown = 0;
        messageDuration = 0;
        messageAge = 0;
        messageActive = false;
        reader = null;
        difficulty = 0;
        needsInit = false;
        flashTimer = 0;
        frameBuffer = null;
        dirtyFrame = false;
        paletteIndex = 0;
        scrollX = 0;
        cameraX = 0;
        parallax = 0;
        offsetY = 0;
        horizonY = 0;
        columnTop = null;
        columnRatio = null;
        columnHeight = null;
        baseX = 0;
        slope = 0;
        heightSample = 0;
        originY = 0;
        segmentCount = 0;
        worldWidth = 0;
        segmentX = null;
        segmentDX = null;
        segmentY = null;
        segmentDY = null;
        bannerHome = null;
        bannerAway = null;
        fireOn = null;
        fireOff = null;
        powerFour = null;
        powerFive = null;
        jumpOn = null;
        jumpOff = null;
        powerThree = null;
        powerTwo = null;
        hudFrame = null;
        powerOne = null;
        actors = null;
        enemyPool = null;
        playerPool = null;
        turretPool = null;
        actorCount = 0;
        itemCount = 0;
        itemType = null;
        itemLane = null;
        itemFlag = null;
        itemValue = null;
        columnCount = 0;
        columnX = null;
        columnLayer = null;
        visibleCount = 0;
        spawnRate = 0;
        prevU = 0;
        deltaU = 0;
        prevV = 0;
        deltaV = 0;
        frame = 0;
        backdrop = null;
    }

    static {
        int[] zeroRow = new int[]{0, 0, 0};
        int[] zeroColumn = new int[]{0, 0, 0};

        // Projection tables for drawTerrain: entry i pairs a depth with a scale for step i.
        // Entries 0..6 are -1 and are never projected.
        depthTable
                = new int[]{-1, -1, -1, -1, -1, -1, -1, 185599, 94226, 69479, 57562, 50492, 45798, 42449, 39936, 37983, 36419, 35137,
                        34071, 33169, 32394, 31722, 31134, 30614, 30151, 29738, 29367, 29031, 28723, 28444, 28189, 27953, 27734, 27531,
                        27344, 27171, 27008, 26855, 26712, 26578, 26452, 26333, 26221, 26114, 26013, 25918, 25826, 25740, 25658, 25580,
                        25503, 25432, 25364, 25297, 25235, 25175, 25117, 25061, 25007, 24956, 24907, 24857, 24811, 24767, 24725, 24684,
                        24643, 24604, 24567, 24531, 24495, 24461, 24429, 24396, 24366, 24335, 24305, 24276, 24249, 24222, 24194, 24169,
                        24145, 24121, 24097, 24074, 24051, 24029, 24007, 23987, 23966, 23946, 23927, 23908, 23890, 23871, 23853, 23836,
                        23819, 23802, 23786, 23771, 23754, 23739, 23725, 23710, 23695, 23681, 23667, 23654, 23640, 23627, 23614, 23603,
                        23589, 23577, 23565, 23553, 23543, 23531, 23519, 23509, 23499, 23489, 23478, 23468, 23458, 23448, 23438, 23429,
                        23421, 23410, 23402, 23393, 23383, 23375, 23366, 23358, 23351, 23342, 23334, 23327, 23319, 23310, 23303, 23297,
                        23290, 23283, 23274, 23266, 23259, 23252, 23246, 23239, 23234, 23229, 23222, 23215, 23208, 23201};

        scaleTable
                = new int[]{-1, -1, -1, -1, -1, -1, -1, 3266554, 1439088, 944150, 705810, 564404, 470530, 403550, 353298, 314232, 282952,
                        257316, 235998, 217944, 202440, 189010, 177246, 166842, 157594, 149332, 141920, 135188, 129034, 123458, 118358,
                        113632, 109246, 105200, 101460, 97992, 94728, 91668, 88812, 86126, 83610, 81230, 78986, 76844, 74838, 72934,
                        71098, 69364, 67732, 66168, 64638, 63210, 61850, 60524, 59266, 58076, 56920, 55798, 54710, 53690, 52704, 51718,
                        50800, 49916, 49066, 48250, 47434, 46652, 45904, 45190, 44476, 43796, 43150, 42504, 41892, 41280, 40668, 40090,
                        39546, 39002, 38458, 37948, 37472, 36996, 36520, 36044, 35602, 35160, 34718, 34310, 33902, 33494, 33120, 32746,
                        32372, 31998, 31624, 31284, 30944, 30604, 30298, 29992, 29652, 29346, 29074, 28768, 28462, 28190, 27918, 27646,
                        27374, 27102, 26864, 26626, 26354, 26116, 25878, 25640, 25436, 25198, 24960, 24756, 24552, 24348, 24144, 23940,
                        23736, 23532, 23328, 23158, 22988, 22784, 22614, 22444, 22240, 22070, 21900, 21730, 21594, 21424, 21254, 21118,
                        20948, 20778, 20642, 20506, 20370, 20234, 20064, 19894, 19758, 19622, 19486, 19350, 19248, 19146, 19010, 18874,
                        18738, 18602};
    }
}
