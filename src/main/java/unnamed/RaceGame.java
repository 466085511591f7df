/*
 * Runs one race session as a numbered state machine driven by a host canvas: update advances the
 * current state each frame and paint draws it, while startRace and quitRace hand slow loading and
 * teardown to a background thread through run. State 1 loads the track and cars behind a closing
 * curtain, 2 is the upgrade screen, 3 the start countdown, 5 the race, 6 the result box, 7 the
 * post-race text menu and 4 the unload back to the host. The background thread spins on busy,
 * which update clears in states 1 and 4 only after fadeValue has counted down, so the curtain
 * finishes before any work starts. Credits, unlocks, upgrade tables and best times are static and
 * shared across races, and loadWeaponStats and saveWeaponStats copy upgrade values between those
 * tables and the player's car.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RaceGame implements Runnable
{

    // --- Rendering dirty flags ---
    boolean redrawTop;
    /**
     * Same role for the bottom strip (car icon, nitro, cooldown bars, rank, pips).
     */
    boolean redrawBottom;

    // --- Bar meter segment offsets ---
    static int[] barOffsets;

    // --- Label and status ---
    static BitmapFont2 pauseLabel;
    static BitmapFont2 bestLabel;
    static BitmapFont2 statusLabel;

    // --- Game state flags ---
    public static boolean paused;
    /**
     * Set by buildMenu after a win and read in state 7 to decide whether level advances.
     */
    public static boolean levelCleared;
    /**
     * Set when level 8 is won as the newest stage; while it is true state 7 ignores the continue
     * bits and only quitting works.
     */
    public static boolean gameOver;
    /**
     * Makes the final-stage text appear only for the first such win.
     */
    public static boolean endingShown;

    // --- Weapon/upgrade cost tiers ---
    static int[] weaponCosts;
    static int[] armorCosts;
    static int[] capacityCosts;

    // --- Weapon/upgrade level caps per type ---
    static int[] weaponLimits;
    static int[] armorLevels;
    /**
     * Caps on capacityValues, in the same units as cooldown; each purchase adds 1000.
     */
    static int[] capacityLimits;

    static int[] reloadTimes;

    static int[] tierSpeeds;

    // --- Player progression ---
    static int credits;
    static int[] weaponSlots;
    /**
     * Stored nitroCount per car type, copied to and from the player's car.
     */
    static int[] weaponLevels;
    /**
     * Stored bonusPoints per slot, drawn as pips on the HUD.
     */
    static int[] armorValues;
    /**
     * Stored cooldown per slot; the HUD and upgrade screen show it divided by 1000.
     */
    static int[] capacityValues;
    static int weaponCount;
    /**
     * Newest level reached, 0 to 8; buildMenu unlocks items only when the won level equals it.
     */
    static int stage;
    /**
     * Highest unlocked entry of primaryImages; opponents draw random car types from 0 up to it.
     */
    static int primaryIndex;
    /**
     * Highest unlocked entry of secondaryImages; bounds the car indices given to opponents.
     */
    static int secondaryIndex;
    static int selectedWeapon;
    static int selectedSlot;
    /**
     * Level being raced, 0 to 8; indexes bestTimes.
     */
    static int level;
    static int lapsDone;
    static int rank;

    // --- Menu state ---
    static String[] menuItems;
    /**
     * Current screen: 0 idle, 1 loading, 2 upgrade, 3 countdown, 4 unloading, 5 racing, 6 result,
     * 7 post-race menu.
     */
    static int state;

    // --- State flags ---
    volatile boolean busy = true;
    /**
     * Fade timer in milliseconds counting down from 2000; curtain, footer and result box sizes are
     * scaled by it.
     */
    int fadeValue;
    /**
     * Toggles between 0 and 1 on each top redraw to pick one of the two warning frames.
     */
    int blinkPhase = 0;

    // --- Best times per level ---
    public static int[] bestTimes;
    public static int elapsedSeconds;
    public static int elapsedMillis;

    // --- Reference to host canvas ---
    static CarRacingCanvas host;

    // --- Game objects ---
    static RoadRenderer3 arena;
    static RacingCar[] racers;

    // --- HUD images ---
    Image[] secondaryImages;
    Image[] primaryImages;
    static Image gaugeImage;
    static Image centerImage;
    static Image sideImage;
    static Image hudTopImage;
    static Image warningImage;
    static Image ammoPipImage;

    // --- Upgrade menu images ---
    Image selectedItemImage;
    Image menuBackground;

    // --- Overlay messages ---
    static Image overlayImage;
    /**
     * Milliseconds left for overlayImage; paintOverlay animates it in the last 400.
     */
    static int overlayTimer;

    // --- Countdown and timing ---
    static int countdown;
    BitmapFont2 armorLabel;
    BitmapFont2 rankLabel;
    BitmapFont2 lapLabel;
    BitmapFont2 timeLabel;
    /**
     * Values last drawn on the HUD, compared each frame to detect changes; cachedLap holds the
     * shown speed and cachedArmor, cachedAmmo and cachedBonus hold nitroCount, bonusPoints and
     * collisionTimer.
     */
    int cachedSeconds;
    int cachedLap;
    int cachedCapacity;
    int cachedRank;
    int cachedArmor;
    int cachedAmmo;
    int cachedBonus;
    /**
     * Highlighted upgrade row: 0 capacity, 1 weapon, 2 armor, wrapping at both ends.
     */
    int menuIndex;

    static
    {
        staticClinitSuperClone();
    }

    /**
     * Resets pause, menu and redraw state to idle (state 0, so nothing is painted until
     * startRace), borrows the icon arrays held statically by CarRacingCanvas and allocates room
     * for ten cars, which run fills later.
     */
    public RaceGame(CarRacingCanvas canvas)
    {
        armorLabel = new BitmapFont2();
        rankLabel = new BitmapFont2();
        lapLabel = new BitmapFont2();
        timeLabel = new BitmapFont2();
        selectedItemImage = null;
        menuBackground = null;
        new BitmapFont2();
        canvas.clearMenuImages();
        menuIndex = 0;
        paused = false;
        redrawTop = true;
        redrawBottom = true;
        state = 0;
        host = canvas;
        primaryImages = CarRacingCanvas.leftIconImages;
        secondaryImages = CarRacingCanvas.rightIconImages;
        selectedItemImage = null;
        racers = new RacingCar[10];
        overlayImage = null;
        new BitmapFont2("1");
    }

    /**
     * Drops the track, the depth registry and the cars; only gaugeImage and centerImage are
     * cleared, so the other HUD images stay loaded and run reuses them because it loads each one
     * only when null.
     */
    final void releaseResources()
    {
        arena.releaseImages();
        arena = null;
        DepthObject.clearRegistry();
        if(racers != null)
        {
            for(int i = 0; i < racers.length; i++)
                racers[i] = null;

            racers = null;
        }
        gaugeImage = null;
        centerImage = null;
    }

    /**
     * Background half of the loading handshake: in state 1 it builds the track, HUD images and ten
     * cars and moves to the upgrade screen; in state 4 it tears the race down and returns to the
     * host. Both branches first wait for the frame thread to finish the fade.
     */
    public final void run()
    {
        if(state == 1)
        {
            // Spins until update has run the fade down and cleared busy.
            for(; busy; Thread.yield());
            Thread.yield();
            arena = new RoadRenderer3(0, 16, 176, 156, 88, 92, 220);
            // Each image is loaded only when absent, so those kept by releaseResources are reused.
            if(gaugeImage == null)
                gaugeImage = CarRacingCanvas.loadImage(18775, 530, 2);
            if(centerImage == null)
                centerImage = CarRacingCanvas.loadImage(19305, 234, 2);
            if(sideImage == null)
                sideImage = CarRacingCanvas.loadImage(22144, 701, 2);
            if(hudTopImage == null)
                hudTopImage = CarRacingCanvas.loadImage(22845, 611, 2);
            if(warningImage == null)
                warningImage = CarRacingCanvas.loadImage(23456, 170, 2);
            if(ammoPipImage == null)
                ammoPipImage = CarRacingCanvas.loadImage(23626, 98, 2);
            if(menuBackground == null)
                menuBackground = CarRacingCanvas.loadImage(14351, 495, 1);
            // The player car goes in slot 0 and is published as RacingCar.playerCar, which
            // loadWeaponStats, checkFinish and the HUD read.
            RacingCar.playerCar = racers[0] = new RacingCar(arena, selectedSlot, selectedWeapon);
            // Opponents 1 to secondaryIndex take a car index equal to their position, the rest a
            // random index from 0 to secondaryIndex; every opponent's type is random from 0 to
            // primaryIndex. Math.abs of a remainder by n yields 0 to n - 1, e.g. n = 3 gives 0, 1
            // or 2.
            for(int i = 1; i < racers.length; i++)
                if(i <= secondaryIndex)
                    racers[i] = new RacingCar(arena, i, Math.abs(RacingCar.random.nextInt() % (primaryIndex + 1)));
                else
                    racers[i] = new RacingCar(arena, Math.abs(RacingCar.random.nextInt() % (secondaryIndex + 1)), Math.abs(RacingCar.random.nextInt() % (primaryIndex + 1)));

            arena.sprites = racers;
            Thread.yield();
            // Needs playerCar, so it must follow car creation.
            loadWeaponStats();
            // Staggers opponents by a step proportional to their index, e.g. opponent 3 gets 2560
            // * 3 = 7680 shifted left by 16 as its second argument.
            for(int i = 1; i < racers.length; i++)
                racers[i].advance(9830400, 2560 * i << 16);

            // Starts the player as last of ten until checkFinish recomputes the position.
            rank = 10;
            arena.update(1, 0, 0, 0);
            countdown = 5000;
            // Loading ends on the upgrade screen; the countdown runs only once state 3 is entered.
            state = 2;
            CarRacingCanvas.setMessage(StringTable.strings[69], StringTable.strings[1]);
        } else
        if(state == 4)
        {
            // Same wait as loading, so the curtain is closed before resources are released.
            for(; busy; Thread.yield());
            Thread.yield();
            releaseResources();
            state = 0;
            host.loadMenuImages(true);
            // state is already 0 here, so this object paints nothing after control returns to the
            // host.
            host.startGame();
        }
        return;
    }

    /**
     * Starts loading a race; the caller returns at once and the work happens in run.
     */
    public final void startRace()
    {
        state = 1;
        // busy and fadeValue are set before the thread starts so that run waits for the full
        // curtain fade.
        busy = true;
        fadeValue = 2000;
        (new Thread(this)).start();
    }

    /**
     * Same handshake as startRace, leading run into its teardown branch.
     */
    public final void quitRace()
    {
        state = 4;
        busy = true;
        fadeValue = 2000;
        (new Thread(this)).start();
    }

    /**
     * Discards the previous track and cars so run rebuilds them, and sets a time limit that
     * shrinks by 500 per level, e.g. level 4 gives 20000 - 2000 = 18000.
     */
    public final void nextRace()
    {
        arena = null;
        DepthObject.clearRegistry();
        for(int i = 0; i < racers.length; i++)
            racers[i] = null;

        timeLimit = 20000 - level * 500;
        startRace();
    }

    /**
     * Dispatches on state; state 0 and other values draw nothing. States 3, 5 and 6 draw the race
     * view, whose HUD reads RacingCar.playerCar.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 1: // '\001'
            paintLoading(g, true);
            break;

        case 2: // '\002'
            paintUpgradeScreen(g);
            if(paused)
                paintPause(g);
            break;

        case 3: // '\003'
            paintGame(g);
            paintTimerBar(g);
            if(paused)
                paintPause(g);
            break;

        case 4: // '\004'
            paintLoading(g, false);
            break;

        case 5: // '\005'
            paintGame(g);
            if(overlayTimer > 0)
                paintOverlay(g);
            if(paused)
                paintPause(g);
            break;

        case 6: // '\006'
            paintGame(g);
            paintResultScreen(g);
            break;

        case 7: // '\007'
            paintMenu(g);
            break;
        }
    }

    public final void paintGame(Graphics g)
    {
        if(arena != null)
            arena.render(g);
        paintHud(g);
    }

    /**
     * Draws the top and bottom strips separately, each only when its dirty flag is set, and
     * records the drawn values in the cached fields so later frames can skip unchanged strips.
     */
    public final void paintHud(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        int speed = RacingCar.playerCar.speed >> 8;
        int capacity = RacingCar.playerCar.cooldown / 1000;
        // Besides a changed time or speed, an active nitro or no remaining bonusPoints forces the
        // top strip every frame, which keeps the warning blinking.
        if(!redrawTop && (elapsedSeconds != cachedSeconds || speed != cachedLap || RacingCar.playerCar.nitroOn || RacingCar.playerCar.bonusPoints <= 0))
            redrawTop = true;
        if(!redrawBottom && (capacity != cachedCapacity || rank != cachedRank || RacingCar.playerCar.nitroCount != cachedArmor || RacingCar.playerCar.bonusPoints != cachedAmmo || RacingCar.playerCar.collisionTimer != cachedBonus))
            redrawBottom = true;
        if(redrawTop)
        {
            g.drawImage(hudTopImage, 0, 0, 20);
            cachedLap = speed;
            lapLabel.setText((new StringBuffer()).append("").append(speed).toString(), 1);
            lapLabel.draw(g, 170, 2, 24);
            cachedSeconds = elapsedSeconds;
            // Formats mm:ss with zero padding, e.g. 75 seconds shows as 01:15.
            int minutes = elapsedSeconds / 60;
            int seconds = elapsedSeconds % 60;
            timeLabel.setText((minutes < 10 ? (new StringBuffer()).append("0").append(minutes).toString() : (new StringBuffer()).append("").append(minutes).toString()) + ":" + (seconds < 10 ? (new StringBuffer()).append("0").append(seconds).toString() : (new StringBuffer()).append("").append(seconds).toString()), 1);
            timeLabel.draw(g, 37, 2, 24);
            if(RacingCar.playerCar.nitroOn || RacingCar.playerCar.bonusPoints <= 0)
            {
                // the warning image holds two frames side by side
                int i = warningImage.getWidth() >> 1;
                // Left edge that centres one frame on x = 88.
                int i1 = 88 - (i >> 1);
                // The phase freezes while paused, so the warning holds one frame.
                if(!paused)
                    blinkPhase = 1 - blinkPhase;
                g.setClip(i1, 1, i, warningImage.getHeight());
                // With blinkPhase 1 the image is shifted left by one frame width, so the clip
                // shows the second frame.
                g.drawImage(warningImage, i1 - i * blinkPhase, 1, 20);
                g.setClip(0, 0, 176, 204);
            }
            redrawTop = false;
        }
        if(redrawBottom)
        {
            // Anchor 36 is bottom-left and 40 bottom-right, so both icons sit on the screen's
            // bottom edge at y = 204.
            g.drawImage(primaryImages[selectedWeapon], 0, 204, 36);
            g.drawImage(sideImage, 176, 204, 40);
            // A red frame around the car icon marks a running collisionTimer.
            if(RacingCar.playerCar.collisionTimer > 0)
            {
                g.setColor(0xff0000);
                int j = primaryImages[selectedWeapon].getHeight();
                g.drawRect(0, 204 - j, primaryImages[selectedWeapon].getWidth() - 1, j - 1);
            }
            cachedBonus = RacingCar.playerCar.collisionTimer;
            cachedArmor = RacingCar.playerCar.nitroCount;
            // Pads single digits, e.g. a nitroCount of 7 shows as 07.
            armorLabel.setText(RacingCar.playerCar.nitroCount >= 10 ? (new StringBuffer()).append("").append(RacingCar.playerCar.nitroCount).toString() : (new StringBuffer()).append("0").append(RacingCar.playerCar.nitroCount).toString(), 1);
            armorLabel.draw(g, 53, 186, 24);
            cachedCapacity = capacity;
            g.setColor(0x50f0f0);
            int i1 = 74;
            // One bar per 1000 of cooldown, at most 20; e.g. cooldown 3750 gives 3 bars at x 74,
            // 77 and 80, and 20 bars end at x 133.
            int k = cachedCapacity >= 20 ? 20 : cachedCapacity;
            for(int k1 = 0; k1 < k; k1++)
            {
                g.fillRect(i1, 193, 2, 6);
                i1 += 3;
            }

            cachedRank = rank;
            rankLabel.setText((new StringBuffer()).append("").append(rank).toString(), 1);
            rankLabel.draw(g, 172, 186, 24);
            cachedAmmo = RacingCar.playerCar.bonusPoints;
            int l = 75;
            // One pip per bonusPoint, 6 pixels apart starting at x 75; nothing is drawn if the pip
            // image failed to load.
            for(int l1 = 0; l1 < RacingCar.playerCar.bonusPoints; l1++)
            {
                if(ammoPipImage != null)
                    g.drawImage(ammoPipImage, l, 175, 20);
                l += 6;
            }

            redrawBottom = false;
        }
    }

    /**
     * Shows the start countdown by cropping one of three segments out of gaugeImage, centred on x
     * = 88 over a band of eight white stripes.
     */
    public final void paintTimerBar(Graphics g)
    {
        int i = 0;
        // Above 2000 ms segment 0, above 1000 ms segment 1, otherwise segment 2.
        if(countdown > 2000)
            i = 0;
        else
        if(countdown > 1000)
            i = 1;
        else
            i = 2;
        g.setColor(0xffffff);
        for(int j = 0; j < 8; j++)
            g.fillRect(0, 45 + j * 3, 176, 2);

        // Below 2000 ms the segment is hidden whenever the remainder exceeds 800, a 200 ms gap in
        // each second that makes it flash.
        if(countdown < 2000 && countdown % 1000 > 800)
            return;
        // Width of the chosen segment; e.g. segment 1 is 260 - 122 = 138 wide, clipped from x 19
        // and drawn shifted left by 122 so only that slice shows.
        int i1 = barOffsets[i + 1] - barOffsets[i];
        int j1 = gaugeImage.getHeight();
        g.setClip(88 - i1 / 2, 45 + j1 / 2, i1, j1);
        g.drawImage(gaugeImage, 88 - i1 / 2 - barOffsets[i], 45 + j1 / 2, 20);
    }

    /**
     * Grows a dark box from the centre as fadeValue falls and shows the position and score labels
     * only once it is fully open.
     */
    public final void paintResultScreen(Graphics g)
    {
        g.setColor(0xffffff);
        for(int i = 0; i < 8; i++)
            g.fillRect(0, 45 + i * 3, 176, 2);

        int j = centerImage.getWidth();
        int k = centerImage.getHeight();
        g.drawImage(centerImage, 88 - j / 2, 45 + k / 2, 20);
        // Box size scales with the fade: at 2000 it is 0 by 0, at 1000 it is 78 wide and 51 high,
        // at 0 it reaches 156 by 102 centred on (88, 102).
        int l = 102 - ((102 * fadeValue) / 2000);
        int i1 = 156 - ((156 * fadeValue) / 2000);
        g.setColor(0x880101);
        g.fillRect(88 - i1 / 2, 102 - l / 2, i1, l);
        g.setColor(0xffafaf00);
        g.drawRect(88 - i1 / 2, 102 - l / 2, i1, l);
        if(fadeValue == 0)
        {
            if(bestLabel != null)
                bestLabel.draw(g, 88, 92, 17);
            if(statusLabel != null)
                statusLabel.draw(g, 88, 112, 17);
        }
        paintFooter(g);
    }

    /**
     * Two bars close in from the top and bottom edges as fadeValue falls; e.g. 2000 gives a
     * negative height clamped to 0, 500 gives 52, and 0 gives 102 each, meeting in the middle of
     * the 204-pixel screen.
     */
    final void paintCurtain(Graphics g)
    {
        g.setColor(0x880101);
        int i = 102 - (fadeValue / 10);
        if(i < 0)
            i = 0;
        g.fillRect(0, 0, 176, i);
        g.fillRect(0, 204 - i, 176, i);
    }

    /**
     * While the fade runs only the curtain is drawn; once it is closed a full panel shows a fixed
     * StringTable label, plus a label with the one-based level number when flag is true, as it is
     * for loading.
     */
    public final void paintLoading(Graphics g, boolean flag)
    {
        if(fadeValue != 0)
            paintCurtain(g);
        else
        {
            g.setColor(0x880101);
            g.fillRect(0, 0, 176, 204);
            if(flag)
            {
                BitmapFont2 label = new BitmapFont2(new StringBuffer().append(StringTable.strings[51]).append(level + 1).toString(), 0);
                label.draw(g, 88, 51, 17);
                label.clear();
            }
            BitmapFont2 label = new BitmapFont2(StringTable.strings[47], 1);
            label.draw(g, 88, 102, 17);
            label.clear();
        }
        return;
    }

    /**
     * Holds the image still while more than 400 ms remain, then raises it by a quarter of the
     * elapsed part; e.g. 200 ms left lifts its bottom edge from y 102 to 52. Anchor 33 centres it
     * horizontally on its bottom edge.
     */
    final void paintOverlay(Graphics g)
    {
        if(overlayImage != null)
        {
            g.setClip(0, 16, 176, 188);
            int i = overlayTimer > 400 ? 0 : 400 - overlayTimer;
            g.drawImage(overlayImage, 88, 102 - (i >> 2), 33);
            g.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Per-frame logic for the current state; frameDelta is elapsed milliseconds and keyPress a bit
     * mask in which bit 0x20 leads to pausing or quitting and 0x10 to confirming.
     */
    public final void update(int frameDelta, int touchData, int keyPress, int keyRepeat)
    {
        switch(state)
        {
        case 1: // '\001'
            RacingCar.assistEnabled = true;
            // Counts the fade down, then clears busy to release the waiting loader thread;
            // fadeValue may dip below zero for one frame before it is set to 0.
            if(busy)
                if(fadeValue > 0)
                    fadeValue -= frameDelta;
                else
                {
                    fadeValue = 0;
                    busy = false;
                }
            break;

        case 2: // '\002'
            handleUpgradeKeys(keyPress);
            // Bit 0x20 quits before the race starts; bit 0x10 enters the countdown.
            if((keyPress & 0x20) != 0)
            {
                quitRace();
                return;
            }
            if((keyPress & 0x10) != 0)
            {
                // Copies the chosen upgrades onto the player car before the countdown.
                loadWeaponStats();
                state = 3;
            }
            break;

        case 3: // '\003'
            // Kept at zero so the race clock starts only when racing begins.
            elapsedSeconds = 0;
            countdown -= frameDelta;
            if(countdown < 0)
            {
                state = 5;
                RacingCar.assistEnabled = false;
                elapsedSeconds = 0;
                elapsedMillis = 0;
                redrawBottom = true;
                redrawTop = true;
            }
            // Plays the sound once, on the frame the countdown crosses 900 ms.
            if(countdown <= 900 && countdown + frameDelta >= 900)
            {
                SoundPlayer2.play(1);
                return;
            }
            break;

        case 4: // '\004'
            RacingCar.assistEnabled = true;
            if(busy)
                if(fadeValue > 0)
                    fadeValue -= frameDelta;
                else
                {
                    fadeValue = 0;
                    busy = false;
                }
            break;

        case 5: // '\005'
            // While paused only bit 0x10 (resume) and bit 0x20 (quit) are handled and the race
            // does not advance.
            if(paused)
            {
                if((keyPress & 0x10) != 0)
                {
                    paused = false;
                    RacingCar.assistEnabled = false;
                    pauseLabel = null;
                    redrawBottom = true;
                    redrawTop = true;
                    return;
                }
                if((keyPress & 0x20) != 0)
                {
                    paused = false;
                    RacingCar.assistEnabled = false;
                    quitRace();
                    redrawBottom = true;
                    redrawTop = true;
                }
                return;
            }
            // At most one second is carried per frame, and a second is counted only once more than
            // 1000 ms have built up.
            elapsedMillis += frameDelta;
            if(elapsedMillis > 1000)
            {
                elapsedMillis -= 1000;
                elapsedSeconds++;
            }
            arena.update(frameDelta, touchData, keyPress, keyRepeat);
            // checkFinish may move to state 6; the rest of this frame still runs.
            checkFinish();
            if(overlayTimer > 0)
                overlayTimer -= frameDelta;
            if((keyPress & 0x20) != 0)
            {
                paused = true;
                RacingCar.assistEnabled = true;
                // The pause label is built here and dropped again on resume.
                pauseLabel = new BitmapFont2(StringTable.strings[2], 0);
                redrawBottom = true;
                redrawTop = true;
                CarRacingCanvas.setMessage(StringTable.strings[3], StringTable.strings[1]);
            }
            break;

        case 6: // '\006'
            RacingCar.assistEnabled = true;
            // Keys are ignored until the result box has finished opening.
            if(fadeValue > frameDelta)
            {
                fadeValue -= frameDelta;
                return;
            }
            fadeValue = 0;
            if((keyPress & 0x20) != 0)
            {
                // buildMenu runs before saveWeaponStats, so the nitroCount it restores after a
                // level-0 win is what gets stored.
                buildMenu();
                saveWeaponStats();
                state = 7;
                fadeValue = 2000;
                if(levelCleared)
                {
                    if(gameOver)
                    {
                        CarRacingCanvas.setMessage(null, StringTable.strings[1]);
                        return;
                    }
                    CarRacingCanvas.setMessage(StringTable.strings[50], StringTable.strings[1]);
                } else
                {
                    CarRacingCanvas.setMessage(StringTable.strings[49], StringTable.strings[1]);
                }
                return;
            }
            break;

        case 7: // '\007'
            // Keys are ignored until the curtain has finished.
            if(fadeValue > frameDelta)
            {
                fadeValue -= frameDelta;
                return;
            }
            fadeValue = 0;
            // Bits 0x1090 continue unless the game is over; the level rises only after a win, and
            // nextRace starts loading.
            if((keyPress & 0x1090) != 0 && !gameOver)
            {
                if(levelCleared && level <= stage)
                    level++;
                gameOver = false;
                levelCleared = false;
                nextRace();
            }
            if((keyPress & 0x20) != 0)
            {
                quitRace();
                return;
            }
            // Bit 0x100 equips the item just unlocked, matched by identity against the newest
            // primary or secondary icon.
            if((keyPress & 0x100) != 0)
            {
                if(selectedItemImage == primaryImages[primaryIndex])
                {
                    selectedWeapon = primaryIndex;
                    RacingCar.playerCar.carType = selectedWeapon;
                    // A new car type has its own stored nitro level, so it is copied onto the car.
                    loadWeaponStats();
                    selectedItemImage = null;
                    MultiME.out.println((new StringBuffer()).append("weaponID=").append(selectedWeapon).toString());
                } else
                if(selectedItemImage == secondaryImages[secondaryIndex])
                {
                    selectedSlot = secondaryIndex;
                    RacingCar.playerCar.carIndex = selectedSlot;
                    loadWeaponStats();
                    selectedItemImage = null;
                }
                saveWeaponStats();
            }
            break;
        }
        return;
    }

    /**
     * Runs every racing frame: recomputes the player's position and, after two laps, ends the
     * race, scores it and records a best time.
     */
    final void checkFinish()
    {
        // Position is 1 plus the number of cars further along; the player's own entry never
        // counts, since its time is not less than itself.
        rank = 1;
        for(int i = 0; i < racers.length; i++)
            if(((DepthObject)RacingCar.playerCar).time < ((DepthObject)racers[i]).time)
                rank++;

        // whole laps are kept above bit 33 of the track position
        lapsDone = (int)(((DepthObject)RacingCar.playerCar).time / 8589934592L);
        // Two completed laps end the race.
        if(lapsDone > 1)
        {
            fadeValue = 2000;
            state = 6;
            int score = 0;
            // e.g. rank 1 on level 2 scores 300 + 20 = 320, or 520 with a record; rank 5 on level
            // 2 scores 20 + 10 = 30.
            if(rank <= 3)
                score = 100 * (4 - rank) + level * 10;
            else
                score = 20 + level * 5;
            if(rank == 1)
            {
                // A record needs first place and strictly fewer seconds than the stored best.
                if(elapsedSeconds < bestTimes[level])
                {
                    bestTimes[level] = elapsedSeconds;
                    int minutes = elapsedSeconds / 60;
                    int seconds = elapsedSeconds % 60;
                    score += 200;
                    bestLabel.setText(StringTable.strings[76] + " " + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds), 0);
                } else
                {
                    bestLabel.setText(StringTable.strings[48] + " " + rank, 0);
                }
            } else
            {
                bestLabel.setText(StringTable.strings[48] + " " + rank, 0);
            }
            credits += score;
            statusLabel.setText(StringTable.strings[64] + " " + score, 0);
            CarRacingCanvas.setMessage(null, StringTable.strings[50]);
            // Settings are saved after the score has been added to credits.
            CarRacingCanvas.saveSettings();
        }
    }

    /**
     * Once the curtain is done, lists the wrapped menuItems centred on x = 108 beside
     * menuBackground, draws a separator below them and, if an item was just unlocked, shows its
     * icon and caption.
     */
    public final void paintMenu(Graphics g)
    {
        if(fadeValue != 0)
            paintCurtain(g);
        else
        {
            g.setColor(0x880101);
            g.fillRect(0, 0, 176, 204);
            if(menuItems != null)
            {
                int off = 2;
                int menuBottom = 0;
                int labelRightX = 0;
                g.drawImage(menuBackground, 2, 2, 20);
                BitmapFont2 label = null;
                for(int i = 0; i < menuItems.length; i++)
                {
                    label = new BitmapFont2(menuItems[i], 1);
                    label.draw(g, 108, off, 17);
                    off += BitmapFont2.heightForStyle(0);
                    label.clear();
                    label = null;
                }

                // The separator never sits above y 36, even for a short text.
                menuBottom = off > 36 ? off : 36;
                g.setColor(0xffafaf00);
                g.fillRect(0, menuBottom, 176, 1);
                if(selectedItemImage != null)
                {
                    // Centres the icon between separator and footer, e.g. a separator at 36 gives
                    // y = 36 + (168 - 16) / 2 = 112.
                    g.drawImage(selectedItemImage, 88, menuBottom + ((204 - menuBottom) - 16) / 2, 3);
                    if(selectedItemImage == primaryImages[primaryIndex])
                        label = new BitmapFont2(StringTable.strings[63], 1);
                    else
                    if(selectedItemImage == secondaryImages[secondaryIndex])
                        label = new BitmapFont2(StringTable.strings[62], 1);
                    if(label != null)
                        label.draw(g, 88, 184, 33);
                }
            }
            paintFooter(g);
        }
        return;
    }

    /**
     * Settles the finished race: a win marks the level cleared and, on the newest stage, unlocks
     * the next item; the chosen StringTable text is wrapped into menuItems for paintMenu.
     */
    final void buildMenu()
    {
        selectedItemImage = null;
        menuItems = null;
        String text;
        if(rank == 1)
        {
            levelCleared = true;
            SoundPlayer2.play(4);
            // Unlocks happen only when the newest stage is won; replays of earlier levels get
            // other text.
            if(level == stage && stage <= 8)
            {
                switch(level)
                {
                case 0: // '\0'
                    // Level 0 unlocks nothing and restores nitroCount from the stored table.
                    RacingCar.playerCar.nitroCount = weaponLevels[selectedWeapon];
                    break;

                case 1: // '\001'
                    // Odd levels unlock primary items and levels 2, 4 and 6 secondary ones; with
                    // weaponCount 5 the primary caps after levels 1, 3, 5 and 7 are 1, 2, 3 and 4.
                    if(primaryIndex < weaponCount - 4)
                        primaryIndex++;
                    selectedItemImage = primaryImages[primaryIndex];
                    break;

                case 2: // '\002'
                    if(secondaryIndex < 1)
                        secondaryIndex++;
                    selectedItemImage = secondaryImages[secondaryIndex];
                    break;

                case 3: // '\003'
                    if(primaryIndex < weaponCount - 3)
                        primaryIndex++;
                    selectedItemImage = primaryImages[primaryIndex];
                    break;

                case 4: // '\004'
                    if(secondaryIndex < 2)
                        secondaryIndex++;
                    selectedItemImage = secondaryImages[secondaryIndex];
                    break;

                case 5: // '\005'
                    if(primaryIndex < weaponCount - 2)
                        primaryIndex++;
                    selectedItemImage = primaryImages[primaryIndex];
                    break;

                case 6: // '\006'
                    if(secondaryIndex < 3)
                        secondaryIndex++;
                    selectedItemImage = secondaryImages[secondaryIndex];
                    break;

                case 7: // '\007'
                    if(primaryIndex < weaponCount - 1)
                        primaryIndex++;
                    selectedItemImage = primaryImages[primaryIndex];
                    break;

                case 8: // '\b'
                    // Winning level 8 ends progression.
                    gameOver = true;
                    break;
                }
                // When no new icon is shown, the stage text is used only for the first win of
                // level 0 and the first final win; otherwise the text at index 24.
                if(level == 0 || selectedItemImage == null)
                {
                    if(level == 0 && stage == 0)
                        text = StringTable.strings[25 + stage];
                    else
                    if(level == 8 && stage == 8 && gameOver && !endingShown)
                    {
                        text = StringTable.strings[25 + stage];
                        endingShown = true;
                    } else
                    {
                        text = StringTable.strings[24];
                    }
                } else
                {
                    text = StringTable.strings[25 + stage];
                }
                // stage stops at 8, so later wins of level 8 take the replay branch.
                if(stage < 8)
                    stage++;
            } else
            if(stage == 8)
            {
                text = StringTable.strings[46];
            } else
            {
                // Replays pick one of three texts at random, indices 43 to 45.
                int index = Math.abs(RacingCar.random.nextInt() % 3);
                text = StringTable.strings[43 + index];
            }
        } else
        {
            SoundPlayer2.play(5);
            // A loss picks text by position: rank 2 uses index 34 and rank 10 index 42.
            text = StringTable.strings[34 + rank - 2];
        }
        // Wrapped to 136 pixels per line.
        menuItems = CarRacingCanvas.wrapText(text, 136, 1);
    }

    /**
     * Inverse of loadWeaponStats: nitroCount is filed by car type, bonusPoints and cooldown by
     * slot.
     */
    final void saveWeaponStats()
    {
        weaponLevels[selectedWeapon] = RacingCar.playerCar.nitroCount;
        armorValues[selectedSlot] = RacingCar.playerCar.bonusPoints;
        capacityValues[selectedSlot] = RacingCar.playerCar.cooldown;
    }

    /**
     * Copies stored upgrades onto RacingCar.playerCar, which must already exist.
     */
    final void loadWeaponStats()
    {
        RacingCar.playerCar.nitroCount = weaponLevels[selectedWeapon];
        RacingCar.playerCar.bonusPoints = armorValues[selectedSlot];
        RacingCar.playerCar.cooldown = capacityValues[selectedSlot];
    }

    /**
     * Fixed 156 by 102 box centred on screen, with the label and footer on top.
     */
    final void paintPause(Graphics g)
    {
        g.setColor(0x880101);
        g.fillRect(10, 51, 156, 102);
        g.setColor(0xffafaf00);
        g.drawRect(10, 51, 156, 102);
        if(pauseLabel != null)
            pauseLabel.draw(g, 88, 102, 17);
        paintFooter(g);
    }

    /**
     * Footer height scales with the fade: 0 at 2000, 8 at 1000, 16 at 0; messages appear only once
     * it is full.
     */
    final void paintFooter(Graphics g)
    {
        int h = 16 - ((16 * fadeValue) / 2000);
        g.setColor(0x880101);
        g.fillRect(0, 204 - h, 176, h);
        g.setColor(0xffafaf00);
        g.fillRect(0, 204 - h, 176, 1);
        if(fadeValue == 0)
            CarRacingCanvas.drawMessages(g);
    }

    /**
     * Applies one frame's key bits to the upgrade screen: bits 1 or 0x200 move up, 2 or 0x8000
     * down, 8 or 0x2000 buy and 4 or 0x800 sell on the highlighted row.
     */
    final void handleUpgradeKeys(int i)
    {
        // A move that wraps returns at once; a move that does not wrap falls through, so the same
        // bits can also buy or sell.
        if(((i & 1) != 0 || (i & 0x200) != 0) && --menuIndex < 0)
        {
            menuIndex = 2;
            return;
        }
        if(((i & 2) != 0 || (i & 0x8000) != 0) && ++menuIndex > 2)
        {
            menuIndex = 0;
            return;
        }
        if((i & 8) != 0 || (i & 0x2000) != 0)
        {
            switch(menuIndex)
            {
            case 0: // '\0'
                // Buying needs strictly more credits than the price, e.g. slot 0 at 3750 with 41
                // credits pays 40 and reaches 4750; no purchase is made once the value is at or
                // above the cap.
                if(credits > capacityCosts[selectedSlot] && capacityValues[selectedSlot] < capacityLimits[selectedSlot])
                {
                    credits -= capacityCosts[selectedSlot];
                    capacityValues[selectedSlot] += 1000;
                }
                break;

            case 1: // '\001'
                if(credits > weaponCosts[selectedWeapon] && weaponLevels[selectedWeapon] < weaponLimits[selectedWeapon])
                {
                    credits -= weaponCosts[selectedWeapon];
                    weaponLevels[selectedWeapon]++;
                }
                break;

            case 2: // '\002'
                // Armor may rise while below armorLevels, so at most to 10.
                if(credits > armorCosts[selectedSlot] && armorValues[selectedSlot] <= armorLevels[selectedSlot] - 1)
                {
                    credits -= armorCosts[selectedSlot];
                    armorValues[selectedSlot]++;
                }
                break;
            }
            return;
        }
        // Selling refunds the full price and never takes a value below zero.
        if((i & 4) != 0 || (i & 0x800) != 0)
            switch(menuIndex)
            {
            case 0: // '\0'
                if(capacityValues[selectedSlot] >= 1000)
                {
                    credits += capacityCosts[selectedSlot];
                    capacityValues[selectedSlot] -= 1000;
                }
                break;

            case 1: // '\001'
                if(weaponLevels[selectedWeapon] > 0)
                {
                    credits += weaponCosts[selectedWeapon];
                    weaponLevels[selectedWeapon]--;
                }
                break;

            case 2: // '\002'
                if(armorValues[selectedSlot] > 0)
                {
                    credits += armorCosts[selectedSlot];
                    armorValues[selectedSlot]--;
                }
                break;
            }
    }

    /**
     * Draws the current slot icon and credit total on top, then three rows in menuIndex order
     * (capacity, weapon, armor), each with icon, price and current value, and highlights the
     * selected row.
     */
    final void paintUpgradeScreen(Graphics g)
    {
        g.setColor(0x880101);
        g.fillRect(0, 0, 176, 204);
        int iconX = 0;
        int iconY = 0;
        g.drawImage(RoadRenderer3.pickupImages3[2], 174, 2, 24);
        g.drawImage(secondaryImages[selectedSlot], 2, 2, 20);
        int textStartX = 174 - (RoadRenderer3.pickupImages3[2].getWidth() + 2);
        BitmapFont2 creditsLabel = new BitmapFont2();
        creditsLabel.setText((new StringBuffer()).append("").append(credits).toString(), 0);
        creditsLabel.draw(g, textStartX, 2, 24);
        int rowY = 2 + (secondaryImages[selectedSlot].getHeight() + 2);
        g.setColor(0xffafaf00);
        g.fillRect(0, rowY, 176, 1);
        rowY += 16;
        Image icons[] = {
            RoadRenderer3.pickupImages2[0], RoadRenderer3.pickupImages6[0], RoadRenderer3.pickupImages4[0]
        };
        BitmapFont2 values[] = {
            new BitmapFont2((new StringBuffer()).append("").append(capacityValues[selectedSlot] / 1000).toString(), 0), new BitmapFont2((new StringBuffer()).append("").append(weaponLevels[selectedWeapon]).toString(), 0), new BitmapFont2((new StringBuffer()).append("").append(armorValues[selectedSlot]).toString(), 0)
        };
        BitmapFont2 costs[] = {
            new BitmapFont2((new StringBuffer()).append("").append(capacityCosts[selectedSlot]).toString(), 1), new BitmapFont2((new StringBuffer()).append("").append(weaponCosts[selectedWeapon]).toString(), 1), new BitmapFont2((new StringBuffer()).append("").append(armorCosts[selectedSlot]).toString(), 1)
        };
        textStartX = 24 + RoadRenderer3.pickupImages4[0].getWidth() + 2;
        iconX = 0;
        iconY = 0;
        int counterX = 0;
        int lineHeight = icons[0].getHeight();
        int fontHeight = BitmapFont2.heightForStyle(0);
        // Centres the text vertically against the first icon's height.
        int offset = (lineHeight - fontHeight) / 2;
        for(int row = 0; row < icons.length; row++)
        {
            g.drawImage(icons[row], 24, rowY, 17);
            costs[row].draw(g, textStartX, rowY + offset, 17);
            values[row].draw(g, 140, rowY + offset, 17);
            if(row == menuIndex)
                CarRacingCanvas.drawButtonBar(g, rowY + offset, 116, 164);
            rowY += icons[row].getHeight() + 8;
        }

        paintFooter(g);
    }

    /**
     * Sets the starting progression: no credits, nothing unlocked, full armor and capacity at one
     * eighth of each cap.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("eg");
        barOffsets = new int[]
        {
            0, 122, 260, 376
        };
        bestLabel = new BitmapFont2("-", 0);
        statusLabel = new BitmapFont2("-", 0);
        paused = false;
        levelCleared = false;
        gameOver = false;
        endingShown = false;
        weaponCosts = (new int []
        {
            25, 50, 75, 100, 125
        });
        armorCosts = (new int []
        {
            10, 15, 20, 25
        });
        capacityCosts = (new int []
        {
            40, 60, 80, 100
        });
        weaponLimits = (new int []
        {
            20, 18, 16, 12, 10
        });
        armorLevels = (new int []
        {
            10, 10, 10, 10
        });
        capacityLimits = (new int []
        {
            30000, 28000, 26000, 24000
        });
        reloadTimes = (new int []
        {
            10, 8, 8, 6, 4
        });
        tierSpeeds = (new int []
        {
            1, 1, 2, 2, 3
        });
        credits = 0;
        weaponSlots = (new int []
        {
            0, 0, 0, 0, 0
        });
        weaponLevels = (new int []
        {
            0, 0, 0, 0, 0
        });
        // Armor starts full, at 10 per slot.
        armorValues = (new int []
        {
            armorLevels[0], armorLevels[1], armorLevels[2], armorLevels[3]
        });
        // e.g. 30000 >> 3 = 3750 and 24000 >> 3 = 3000.
        capacityValues = (new int []
        {
            capacityLimits[0] >> 3, capacityLimits[1] >> 3, capacityLimits[2] >> 3, capacityLimits[3] >> 3
        });
        // Five car types, which sets the unlock caps in buildMenu.
        weaponCount = weaponSlots.length;
        stage = 0;
        primaryIndex = 0;
        secondaryIndex = 0;
        selectedWeapon = 0;
        selectedSlot = 0;
        level = 0;
        lapsDone = 1;
        rank = 10;
        bestTimes = (new int []
        {
            600, 600, 600, 600, 600, 600, 600, 600, 600
        });
        elapsedSeconds = 0;
        elapsedMillis = 0;
        arena = null;
        overlayImage = null;
        overlayTimer = 0;
        countdown = 0;
        timeLimit = 60000;
    }

    /**
     * Resets all shared state and drops images and progression tables; because those tables are
     * left null, staticClinitSuperClone has to run again before another race.
     */
    public static void staticSuperCleaningRoutine()
    {
        pauseLabel = null;
        bestLabel = null;
        statusLabel = null;
        paused = false;
        levelCleared = false;
        gameOver = false;
        endingShown = false;
        credits = 0;
        weaponSlots = null;
        weaponLevels = null;
        armorValues = null;
        capacityValues = null;
        stage = 0;
        primaryIndex = 0;
        secondaryIndex = 0;
        selectedWeapon = 0;
        selectedSlot = 0;
        level = 0;
        lapsDone = 0;
        rank = 0;
        menuItems = null;
        state = 0;
        bestTimes = null;
        elapsedSeconds = 0;
        elapsedMillis = 0;
        host = null;
        arena = null;
        racers = null;
        gaugeImage = null;
        centerImage = null;
        sideImage = null;
        hudTopImage = null;
        warningImage = null;
        ammoPipImage = null;
        overlayImage = null;
        overlayTimer = 0;
        countdown = 0;
        timeLimit = 0;
    }

    static int timeLimit;

}
