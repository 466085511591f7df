/*
 * Runs a street racing game across five cities on one MIDP canvas. It covers the title and menus,
 * car and track choice, the tuning shop, the race and the results. A screen change starts in
 * transitionTo, which blocks input and starts a striped fade-out. When the timer sees that fade
 * end, it calls showScreen, which parks the canvas on a holding screen and gives the work to a
 * short-lived thread. That thread calls enterScreen to load the next screen's images and text and
 * start its fade-in. Nearly all game state is in static fields used by the event thread, the timer
 * thread and that worker thread. Cash, stats, upgrades and career progress are copied out of a
 * SaveData profile when the title screen or the hub opens, and written back with profile.save
 * after paid races, championship steps, shop visits and new careers.
 */
package unnamed;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * One canvas serves every screen. screenId picks what paint draws and which key handler runs, and
 * a shared 83 ms timer task drives animation, fades and race timing. All drawing goes to a static
 * 176x204 offscreen image that paint copies to the display.
 */
public final class MainCanvas extends Canvas implements Runnable, PublicKeys
{
    /**
     * The owning MIDlet. It supplies the gid and uid app properties, the display used to leave the
     * loading canvas, the loading canvas the timer repaints on screen 31, and destroyApp for the
     * exit screen.
     */
    public MainMidlet midlet;
    /**
     * Rebuilt from the app properties here and again on screen 11. Its saved fields are copied
     * into the career statics on screens 11 and 101, and the save calls in this class pass several
     * of its own fields back unchanged.
     */
    public SaveData profile;
    /**
     * Created once in the constructor. Its only task is the game tick.
     */
    public Timer timer;
    /**
     * How many text lines a scrolling window shows: 8 on About, 7 on the other help screens and 4
     * on track select. Each page step moves the text by one line less than this.
     */
    public byte visibleLines;
    /**
     * Sub-state of the current screen, where 0 is the normal state. On the main menu 1 is the
     * Continue/New Game choice, on car select it is the colour choice, and in the shop it is
     * purchase confirmation. In a race 1 is the pause menu and 2 is the Resume overlay.
     */
    public byte menuMode;
    /**
     * Cursor for whatever list the screen shows, so its range depends on the screen: 0..7 on the
     * main menu, 0..2 for cars, 0..4 for tracks, 1..6 in the shop, and 0..3 in the hub and the
     * pause menu.
     */
    public byte selectedIndex;
    /**
     * Text for the help, About and track-select windows. An entry that is exactly the empty string
     * makes the entry after it a heading when drawn.
     */
    public String[] helpLines;
    /**
     * Rebuilt with pauseMenuItems on every entry to screen 12. Item 2 of both arrays is the sound
     * label, which names the action the item would take.
     */
    public String[] mainMenuItems;
    public String[] pauseMenuItems;
    /**
     * The hub's four choices. They are created on the first visit to screen 101 and then kept.
     */
    public String[] garageItems;
    /**
     * Indexed by track-select position 0..4, which is stageNumber minus 1. The order matches the
     * Map.d frames and the ScrollingBG1..5 images loaded for track select.
     */
    public String[] cityNames;
    /**
     * When true, the timer neither advances tick, runs screen logic nor repaints, though fades
     * still advance. hideNotify, the pause menu and showScreen set and clear it.
     */
    public boolean paused;
    /**
     * Current screen code: 11 title, 12 main menu, 20 exit splash, 30 holding, 31 race loading, 32
     * connecting, 41 instructions, 42 About, 50 high scores, 60 help with Next, 70 results, 90
     * race, 91 car select, 92 track select, 93 shop, 97 hall of fame, 101 hub. Code 96 is only a
     * request to showScreen, which turns into 32 and then 97.
     */
    public int screenId;
    /**
     * Both subscription strings stay null if the SaveData lookups throw. String concatenation then
     * writes them as the text "null" into the main-menu platform request.
     */
    public String subscriptionId;
    public String subscriptionHash;
    /**
     * Shared across threads. uploadScore runs on the worker thread for screen 96, and cancel is
     * called from the key handler while screen 32 is up.
     */
    public ScoreUploader httpClient;
    /**
     * Result of the last upload. Row 0 is the status row. In rows 1..10, column 0 is drawn after
     * the rank and column 1 on the line below it.
     */
    public String[][] hallOfFameEntries;
    /**
     * Set by the upload thread. While true, the hall of fame shows hofErrorMessage instead of
     * entries, and the next key press returns to high scores.
     */
    public boolean hofError;
    public String hofErrorMessage;
    /**
     * Hall of fame page: 1 for entries 1..5, 2 for entries 6..10. enterScreen resets it to 1.
     */
    public int hofPage;
    /**
     * City scroll position on the main menu. It is folded back into 0..175 after every move.
     */
    public int bgScrollX;
    /**
     * Working x for the tile loop in drawMainMenu. It carries nothing between paints.
     */
    public int bgTileX;
    /**
     * Main menu slide counters. A left/up press zeroes leftSlideTicks, a right/down press zeroes
     * rightSlideTicks, and the timer counts each back up to 8.
     */
    public int leftSlideTicks;
    public int rightSlideTicks;
    /**
     * Holds tick % 3. It drives the shifting arrows on track select and in the shop, and the
     * shop's three-colour cycle behind the icon.
     */
    public int swayOffset;
    /**
     * 0 for a fade-in. Otherwise it is the screen to show once a fade-out ends.
     */
    public int fadeType;
    /**
     * Area the stripes cover. Only startFade sets it, always to the full 176x204 buffer.
     */
    public int fadeWidth;
    public int fadeHeight;
    public int fadeTarget;
    /**
     * Stripe phase 0..7, advanced once per timer tick by advanceFade.
     */
    public int fadeStep;
    /**
     * How many completions remain before advanceFade reports the end. startFade sets it to 1.
     */
    public int fadeRepeats;
    /**
     * True once a fade-in has run out, after which drawFade draws nothing.
     */
    public boolean fadeDone;
    /**
     * Thread started on entering screen 32, with this canvas as its Runnable.
     */
    public Thread loadThread;
    public int pendingCount;

    /**
     * 1-based stage of the current or next race, 1..5 once a track is chosen. It indexes
     * trackCompleted directly, and cityBackgrounds after subtracting 1.
     */
    public static byte stageNumber = 0;
    /**
     * Shared frame counter. Each screen entry and each fade-in end sets it to 0. In a race, 0..30
     * is the countdown, and on every screen its low digits drive blinking and animation.
     */
    public static int tick = 0;
    /**
     * scrollOffset is the text window's pixel offset, 0 or negative. scrollLimit is the offset
     * that screen 60's timer scroll moves toward.
     */
    public static int scrollOffset = 0,  scrollLimit = 0;
    /**
     * Graphics of the offscreen image. Every draw method in this class writes through it.
     */
    public static Graphics offscreenGraphics = null;
    public static Image offscreenImage = null;
    /**
     * Road artwork shared by most menu screens. Screen 11 loads it, later screens reload it only
     * if it is missing, and releaseImages never clears it.
     */
    public static Image roadImage = null;
    /**
     * Four 7x7 arrow frames cut from LRUD.d. They are loaded on screen 11 and kept.
     */
    public static Image[] arrowImages = null;
    /**
     * Holds the four rivals of one race. loadRaceAssets replaces it for each race.
     */
    public static ItemSorter spriteScene = null;
    /**
     * One preview per car type. Car select builds them, a colour change rebuilds one of them, and
     * every screen change clears them.
     */
    public static Image[] carPreviews = null;
    /**
     * The two alternating frames of the race loading screen, created on the first race request.
     */
    public static Image[] loadingFrames = null;
    public static Image[] mapImages = null;
    public static Image[] upgradeStageImages = null;
    /**
     * Upgrade icons by shop slot. Slot 0 stays null because it holds the palette.
     */
    public static Image[] upgradeImages = null;
    /**
     * City images for stages 1..5 at index 0..4. Index 3 also serves the main menu and the hub,
     * and index 4 serves car select and the shop.
     */
    public static Image[] cityBackgrounds = null;
    public static Image blurImage = null;
    public static Image meterImage = null;
    /**
     * carSliding runs the car-select slide-in. inputEnabled gates every key press. canBuyUpgrade
     * is only a temporary inside one shop paint.
     */
    public static boolean carSliding = false,  rightHeld = false,  inputEnabled = true,  canBuyUpgrade = false;
    /**
     * colorIndex is the swatch 0..4 on car select. gameMode is 100 for Quick Race and 101 for the
     * underground career. racePosition is the live place, 1..5.
     */
    public static int slideFrame = 0,  colorIndex = 0,  gameMode = 0,  racePosition = 0;
    /**
     * nitroLevel runs 0..153 and is also the bar width. nitroRechargeRate is 1..3. finalPosition
     * freezes racePosition at the finish.
     */
    public static int nitroLevel = 0,  nitroRechargeRate = 0,  cash = 0,  finalPosition = 0;
    /**
     * The player's car and road. It also holds the per-row arrays that resetRace clears and the
     * steering flags that the race keys set.
     */
    public static RoadRenderer playerCar = null;
    /**
     * paletteData and spriteData are scratch buffers that each loader overwrites. loadingPalette
     * is the palette shared by the loading, arrow, map and shop sprites.
     */
    public static byte[] paletteData = null,  spriteData = null,  loadingPalette;
    /**
     * Four rivals, re-created in loadRaceAssets for each race.
     */
    public static CarSprite[] rivalCars = null;
    public static int[][] carStats = null,  upgradePrices = null,  menuSparkPositions = null,  undergroundSparkPositions = null;
    /**
     * statLevels holds acceleration, top speed and handling. It starts from the car's row in
     * carStats, and shop purchases raise it.
     */
    public static short[] statLevels = null,  upgradeLevels = null;
    /**
     * Slide-in offsets for the bottom panel and the title bar, set to 150 and 30 on screen entry.
     * arrowTimer counts down the 5-tick arrow highlight after a key press.
     */
    public static int panelOffset = 0,  headerOffset = 0,  arrowTimer = 0;
    /**
     * Menu artwork. releaseImages frees the cover, title, big car and meter images on each screen
     * change; the rest stay loaded.
     */
    public static Image panelImage = null,  topBarImage = null,  titleImage = null,  coverImage = null,  carBigImage = null,  wheelFrontImage = null,  wheelBackImage = null,  logoImage = null;
    public static Image[] steeringImages = null,  boosterImages = null;
    /**
     * arrowDirection picks steering image 0..2. statAnimStep grows from 0 to 12 to animate the
     * car-select stat bars.
     */
    public static byte arrowDirection = 0,  statAnimStep = 0;
    /**
     * finishDelay is the finish-sequence counter described in the timer. raceTicks counts race
     * seconds. The hour/minute/second split and prizeCash are filled in when the results are
     * computed.
     */
    public static int finishDelay = 0,  raceTicks = 0,  raceHours = 0,  raceMinutes = 0,  raceSeconds = 0,  prizeCash = 0;
    /**
     * carPalette is the chosen colour 0..4. carVariant is 18, 16 or 20 for car types 0, 1 and 2.
     * raceType is 102 for Free Run and 103 for Race. totalTime sums championship race seconds.
     * loadTicks counts the ticks of a colour rebuild.
     */
    public static int carPalette = 0,  carVariant = 0,  raceType = 0,  totalTime = 0,  loadTicks = 0;
    /**
     * Chosen car 0..2. Adding 1 gives the number in file names Car1..Car3.
     */
    public static byte carType = 0;
    public static Random random = null;
    /**
     * allStagesCompleted shows the championship prompt in the hub. isVisible is set by showNotify
     * and cleared by hideNotify, and the timer does nothing while it is false.
     */
    public static boolean nitroEnabled = false,  allStagesCompleted = false,  isVisible = false,  loaded = false;
    /**
     * playerCarInitialized limits playerCar.loadImages to one call per canvas. carChanging marks a
     * pending colour rebuild. allLevelsCompleted marks the end of a championship until the results
     * screen is dismissed.
     */
    public static boolean playerCarInitialized = false,  carChanging = false,  allLevelsCompleted = false,  raceFinished = false;
    /**
     * Text pieces for the results screen. They are all set together when a race's results are
     * computed.
     */
    public static String hoursText = null,  minutesText = null,  secondsText = null,  positionSuffix = null;
    public static short[] trackCompleted = null;
    /**
     * Championship races not won. Each one lowers the final score by 10.
     */
    public static short bonusPoints = 0;
    /**
     * Intro loop for menus, background loop for races, and a one-shot confirm sound. Their enabled
     * flags are toggled together, and the code reads introMusic.enabled as the sound setting.
     */
    public static SoundPlayer3 introMusic = null,  backgroundMusic = null,  soundEffect = null;
    /**
     * Incremented on every screen entry that starts a fade-in.
     */
    public static int transitionCount = 0;
    /**
     * Reports this class to MultiME under the name "p" when it loads. staticClinitSuperClone makes
     * the same call.
     */
    static 
    {
        MultiME.classLoaded("p");
    }

    /**
     * Builds the canvas and the shared static tables. The timer starts firing at once, but each
     * tick returns immediately until showNotify sets isVisible. Statics such as the sound players
     * and the player car are replaced on every construction.
     */
    public MainCanvas(MainMidlet parent)
    {
        midlet = null;
        profile = null;
        timer = null;
        visibleLines = 7;
        menuMode = 0;
        selectedIndex = 0;
        paused = false;
        screenId = 0;
        bgScrollX = 0;
        leftSlideTicks = 0;
        rightSlideTicks = 0;
        swayOffset = 0;
        fadeType = 0;
        fadeWidth = 0;
        fadeHeight = 0;
        fadeTarget = 0;
        fadeStep = 0;
        fadeRepeats = 0;
        fadeDone = false;
        hofError = false;
        hofErrorMessage = "";
        hofPage = 1;
        pendingCount = 1;
        loadThread = null;
        midlet = parent;
        // The offscreen buffer is static, so only the first instance creates it. Every drawing
        // coordinate assumes 176x204.
        if (offscreenGraphics == null)
        {
            offscreenImage = Image.createImage(176, 204);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        String gid = "";
        String uid = null;
        try
        {
            // The casts assume the parent is a FakeMIDlet. A failed cast or a failed property
            // lookup lands in the catch below.
            gid = ((FakeMIDlet) parent).getAppProperty("gid");
            uid = ((FakeMIDlet) parent).getAppProperty("uid");
            profile = new SaveData(gid, uid);
        }
        catch (Exception e)
        {
            // If reading the app properties fails, the profile is built with an empty uid and
            // whatever gid was read.
            profile = new SaveData(gid, "");
        }
        // If these lookups fail, the subscription fields stay null.
        try
        {
            subscriptionId = SaveData.getAuthName();
            subscriptionHash = SaveData.getAuthSecret();
            SaveData.getUserName();
        }
        catch (Exception ex)
        {
        }
        httpClient = new ScoreUploader(parent);
        if (timer == null)
        {
            // Timer.schedule with a period is fixed-delay. A tick that runs long, such as one that
            // rebuilds a car preview, therefore pushes every later tick back rather than being
            // caught up.
            timer = new Timer();
            // Game tick, every 83 ms
            timer.schedule(new s()
            {

                public final void run()
                {
                    // The task keeps firing while the canvas is hidden but returns here, so
                    // slides, fades and tick all freeze until showNotify.
                    if (!isVisible)
                    {
                        return;
                    }
                    // The bottom panel slides up 4 px per tick from 150, and the title bar slides
                    // 3 px per tick from 30 (10 ticks to 0). Drawing compares panelOffset against
                    // thresholds such as 110 and 102.
                    if (panelOffset != 0)
                    {
                        panelOffset -= 4;
                    }
                    if (headerOffset != 0)
                    {
                        headerOffset -= 3;
                    }
                    if (arrowTimer != 0)
                    {
                        arrowTimer--;
                    }
                    // arrowDirection indexes steeringImages: 0 when idle, 1 after left/up, 2 after
                    // right/down. It falls back to 0 five ticks after the last press.
                    if (arrowTimer == 0)
                    {
                        arrowDirection = 0;
                    }
                    // The slide counters run from 0 to 8. drawMainMenu scrolls the city 4 px per
                    // paint while either counter is below 8.
                    if (leftSlideTicks < 8)
                    {
                        leftSlideTicks++;
                    }
                    if (rightSlideTicks < 8)
                    {
                        rightSlideTicks++;
                    }
                    // Nothing advances while paused or in the screen 30 holding state.
                    if (!paused && screenId != 30)
                    {
                        // tick wraps to 31, not 0, so a long race never falls back under the
                        // 30-tick countdown threshold. Values above 30 keep the race clock, the
                        // sprite updates and the race logic in drawRace running.
                        if (++tick == 9999)
                        {
                            tick = 31;
                        }
                        // Every 100 ticks is about 8.3 s.
                        if (tick % 100 == 0)
                        {
                            System.gc();
                        }
                        // Race-only work: position, nitro and the clock. The race step itself
                        // happens in drawRace during the repaint at the end of this tick.
                        if (screenId == 90)
                        {
                            // finishDelay is 0 while racing, 1..30 while the "Finish" banner
                            // counts paints, and -1 once results are computed. Position keeps
                            // updating at -1, but the frozen finalPosition is what gets shown.
                            if (finishDelay <= 0)
                            {
                                racePosition = 1;
                                // Position is 1 plus the number of rivals ahead of the player, so
                                // 1..5 with four rivals; the HUD shows it as "n / 5".
                                for (int i = 0; i <= 3; i++)
                                {
                                    if (playerCar.distance < rivalCars[i].distance)
                                    {
                                        racePosition++;
                                    }
                                }
                                // Nitro gains one point every 8 - nitroRechargeRate ticks, up to
                                // 153. That is also the bar width in pixels, drawn from x = 10.
                                if (nitroLevel < 153 && tick % (8 - nitroRechargeRate) == 0)
                                {
                                    // Example: at rate 1 a point comes every 7 ticks, so an empty
                                    // bar fills in 1071 ticks, about 89 s. At rate 3 a point comes
                                    // every 5 ticks, so it fills in 765 ticks, about 64 s.
                                    nitroLevel++;
                                }
                                // 12 ticks of 83 ms is about 996 ms, so raceTicks counts roughly
                                // seconds. It stops once finishDelay leaves 0.
                                if (tick > 30 && tick % 12 == 0 && finishDelay == 0)
                                {
                                    raceTicks++;
                                }
                            }
                            // Rivals stay put during the countdown.
                            if (tick > 30)
                            {
                                spriteScene.sortItems();
                            }
                        }
                        else if (screenId != 11 && screenId != 50 && screenId != 12)
                        {
                            // While the race loads, the midlet's separate loading canvas is
                            // repainted each tick, as long as it is still set.
                            if (screenId == 31)
                            {
                                if (midlet.loadingScreen != null)
                                {
                                    ((Canvas) midlet.loadingScreen).repaint();
                                }
                            }
                            else if (screenId == 60 && scrollOffset > scrollLimit)
                            {
                                // Screen 60 moves its text up 2 px per tick while the offset is
                                // above scrollLimit.
                                scrollOffset -= 2;
                            }
                            else if (screenId == 91)
                            {
                                // A colour change from car select is rebuilt here on the timer
                                // thread, one tick after the key press, while "Loading" is shown
                                // and input is off. The loadTicks test already passes on that
                                // first tick.
                                if (carChanging && ++loadTicks >= 1)
                                {
                                    // Same car-type-to-variant mapping as loadRaceAssets and the
                                    // shop.
                                    if (carType == 0)
                                    {
                                        carVariant = 18;
                                    }
                                    else if (carType == 1)
                                    {
                                        carVariant = 16;
                                    }
                                    else
                                    {
                                        carVariant = 20;
                                    }
                                    // Example: carType 2 with colorIndex 3 loads /Car3Big.d with
                                    // /Car3Pal4.p, and the result replaces only that car's
                                    // preview.
                                    carPreviews[carType] = ResourceLoader2.createSpriteImage(120, 60, carVariant, ResourceLoader2.loadBytes("/Car" + (carType + 1) + "Big.d"), ResourceLoader2.loadBytes("/Car" + (carType + 1) + "Pal" + (colorIndex + 1) + ".p"), 0, 0, 0, 0);
                                    // Clearing carChanging lets drawCarSelect show the new preview
                                    // instead of "Loading", and only now does input come back.
                                    carChanging = false;
                                    inputEnabled = true;
                                }
                            }
                            else if (screenId == 20 && tick++ > 60)
                            {
                                // tick is incremented here a second time on top of the ++tick
                                // above, so on this screen it climbs by two per tick. destroyApp
                                // is first called about 31 ticks (some 2.6 s) after tick was last
                                // zeroed, which is at the end of the fade-in. It is called again
                                // on each later tick while the screen stays 20.
                                try
                                {
                                    midlet.destroyApp(false);
                                }
                                catch (MIDletStateChangeException e)
                                {
                                }
                            }
                        }
                    }
                    // The end of a fade-in re-enables input and restarts tick. The end of a
                    // fade-out enters its target screen. Screen 31 is excluded because the loader
                    // thread, not the fade, decides what follows the loading screen.
                    if (advanceFade() == 1)
                    {
                        if (fadeType == 0)
                        {
                            tick = 0;
                            inputEnabled = true;
                        }
                        else if (screenId != 31)
                        {
                            showScreen(fadeType);
                        }
                    }
                    // While paused the timer draws nothing, so the pause overlay has to be painted
                    // by the key handler.
                    if (!paused)
                    {
                        // serviceRepaints waits for the paint to finish. Each tick's paint
                        // therefore completes before the next tick begins, and drawRace's
                        // per-paint race step stays tied to the 83 ms tick.
                        repaint();
                        serviceRepaints();
                    }
                }

            }
            , 0L, 83L);
        }
        // Full-screen mode lets the canvas use the area that the platform would otherwise keep for
        // a title and soft-key labels.
        setFullScreenMode(true);
        // The sound players are static and recreated with each canvas. All three start at half
        // volume.
        introMusic = new SoundPlayer3("/Introduction.mid", "audio/midi");
        introMusic.setVolume(50);
        backgroundMusic = new SoundPlayer3("/Bground2.mid", "audio/midi");
        backgroundMusic.setVolume(50);
        soundEffect = new SoundPlayer3("/Enter.wav", "audio/x-wav");
        soundEffect.setVolume(50);
        // Loaded once here because the loading, arrow, map and shop sprites are all built from
        // this palette.
        loadingPalette = ResourceLoader2.loadBytes("/Loading.p");
        // The image arrays are allocated here because releaseImages and the screen loaders index
        // them without null checks.
        carPreviews = new Image[3];
        cityBackgrounds = new Image[5];
        // A fresh player car also means its images have to be loaded again, so
        // playerCarInitialized is cleared at the end of the constructor.
        playerCar = new RoadRenderer();
        // Index i is stage i + 1, in the same order as ScrollingBG1..5.
        cityNames = (new String[]
                {
                    "Las Vegas", "San Francisco", "Los Angeles", "Miami", "New York"
                });
        // Base stats per car in acceleration, top speed, handling order. They are copied into
        // statLevels when a car is picked, and each point draws 7 px of stat bar.
        carStats = (new int[][]
                {
                    {
                        2, 2, 1
                    }, new int[]
                    {
                        1, 3, 1
                    }, new int[]
                    {
                        2, 1, 2
                    }
                });
        // One row per upgrade slot, one column per current level. For example, slot 2 at level 1
        // costs 1400.
        upgradePrices = (new int[][]
                {
                    {
                        500, 500
                    }, new int[]
                    {
                        1000, 2000
                    }, new int[]
                    {
                        700, 1400
                    }, new int[]
                    {
                        1000, 2000
                    }, new int[]
                    {
                        800, 1600
                    }, new int[]
                    {
                        900, 1800
                    }, new int[]
                    {
                        900, 1800
                    }
                });
        // Zero until a car is chosen or a profile is loaded, so the stat bars have no width before
        // then.
        statLevels = (new short[]
                {
                    0, 0, 0
                });
        // upgradeLevels[0] holds the chosen paint palette, not an upgrade level. Slots 1..6 hold
        // levels 0..2, which index the price table by slot and level.
        upgradeLevels = (new short[]
                {
                    2, 0, 0, 0, 0, 0, 0
                });
        // Pixel positions of seven lights over the main menu city. drawMainMenu shifts their x
        // with the city scroll and wraps it at 176.
        menuSparkPositions = (new int[][]
                {
                    {
                        5, 101
                    }, new int[]
                    {
                        38, 98
                    }, new int[]
                    {
                        66, 100
                    }, new int[]
                    {
                        89, 98
                    }, new int[]
                    {
                        116, 82
                    }, new int[]
                    {
                        141, 86
                    }, new int[]
                    {
                        160, 96
                    }
                });
        // The same seven lights for the hub. The x values match the menu's, and each y is 40 less
        // because the hub draws its city at y 30 instead of 70. These positions never move.
        undergroundSparkPositions = (new int[][]
                {
                    {
                        5, 61
                    }, new int[]
                    {
                        38, 58
                    }, new int[]
                    {
                        66, 60
                    }, new int[]
                    {
                        89, 58
                    }, new int[]
                    {
                        116, 42
                    }, new int[]
                    {
                        141, 46
                    }, new int[]
                    {
                        160, 56
                    }
                });
        // trackCompleted[0] is the career state: -1 means no career, 0 a career in progress, and
        // above 0 it counts championship races. Entries 1..5 are per-track win flags (1 = won).
        trackCompleted = (new short[]
                {
                    -1, 0, 0, 0, 0, 0
                });
        mapImages = new Image[5];
        upgradeImages = new Image[7];
        upgradeStageImages = new Image[2];
        random = new Random();
        // The images for the new playerCar are loaded on the next race.
        playerCarInitialized = false;
    }

    /**
     * Called by the platform after repaint. The current screen is drawn into the offscreen image
     * first and then copied in one drawImage, so the display only receives finished frames.
     */
    public final void paint(Graphics g)
    {
        // Draw methods change the clip (track select narrows it to a preview window), so each
        // frame starts from the full buffer.
        offscreenGraphics.setClip(0, 0, 176, 204);
        if (screenId == 90)
        {
            drawRace();
        }
        else if (screenId == 11 || screenId == 12)
        {
            drawMainMenu();
        }
        else if (screenId == 31 || screenId == 32)
        {
            drawLoadingScreen();
        }
        else if (screenId == 42 || screenId == 41 || screenId == 60)
        {
            drawHelpScreen();
        }
        else if (screenId == 50)
        {
            drawHighScores();
        }
        else if (screenId == 97)
        {
            drawHallOfFame();
        }
        else if (screenId == 91)
        {
            drawCarSelect();
        }
        else if (screenId == 92)
        {
            drawTrackSelect();
        }
        else if (screenId == 101)
        {
            drawUndergroundScreen();
        }
        else if (screenId == 93)
        {
            drawUpgradeScreen();
        }
        else if (screenId == 70)
        {
            drawFinishScreen();
        }
        else if (screenId == 20)
        {
            drawSplashScreen();
        }
        // The loading screen draws without a fade overlay.
        if (screenId != 31)
        {
            drawFade(offscreenGraphics);
        }
        // The clip is reset again so the frame border covers the whole buffer, whatever clip the
        // screen ended with.
        offscreenGraphics.setClip(0, 0, 176, 204);
        offscreenGraphics.setColor(0, 0, 0);
        // A 1 px black frame is drawn over every screen last.
        offscreenGraphics.drawRect(0, 0, 175, 203);
        // In MIDP, anchor 0 is treated as TOP|LEFT, so the buffer lands at the canvas origin.
        g.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Stops all three players. Every playLooped call in this class comes after a call to this, so
     * starting one sound ends the others.
     */
    private static void stopAllSound()
    {
        introMusic.stopPlayback();
        soundEffect.stopPlayback();
        backgroundMusic.stopPlayback();
    }

    /**
     * Called when the canvas becomes visible. Outside a race, clearing paused lets the timer
     * resume drawing at once.
     */
    public final void showNotify()
    {
        isVisible = true;
        // On the race screen paused stays true. The player resumes through the "Pause/Resume"
        // overlay that hideNotify set up, and only the music restarts here.
        if (screenId != 90)
        {
            paused = false;
        }
        else if (introMusic.enabled)
        {
            stopAllSound();
            backgroundMusic.playLooped(100);
        }
        repaint();
    }

    /**
     * Called when the canvas is hidden, for example behind a system screen. Pausing here stops
     * tick and the race step while the game is out of sight.
     */
    public final void hideNotify()
    {
        isVisible = false;
        paused = true;
        if (screenId == 90)
        {
            // menuMode 2 draws "Pause" and "Resume"; a select key then resumes the race.
            menuMode = 2;
            backgroundMusic.stopPlayback();
        }
        repaint();
    }

    /**
     * The press is passed to MultiME with this canvas. The per-screen key logic is in
     * __keyPressed.
     */
    public void keyPressed(int keyCode)
    {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Releases are passed to MultiME the same way. The race's release handling is in
     * __keyReleased.
     */
    public void keyReleased(int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);
    }

    /**
     * Puts the rivals, the player and all race counters back at the start line. loadRaceAssets
     * calls it at the end, and Restart in the pause menu calls it alone. It needs rivalCars filled
     * and statLevels and upgradeLevels set.
     */
    private void resetRace()
    {
        menuMode = 0;
        for (int i = 0; i <= 3; i++)
        {
            if (i != 0 && i != 2)
            {
                // Rivals 0 and 2 start at x 74 and rivals 1 and 3 at x 90, two columns side by
                // side.
                rivalCars[i].posX = 90;
            }
            else
            {
                rivalCars[i].posX = 74;
            }
            rivalCars[i].posY = 100;
            // (7 - i) << 28: rival 0 gets 7 << 28 = 1879048192, the largest multiple of 1 << 28
            // that still fits in an int.
            rivalCars[i].targetSpeed = 7 - i << 28;
            rivalCars[i].laneWidth = 10;
            rivalCars[i].reset();
            // Shifts bind looser than +, so this is (stageNumber + 32 - i) << 20. Stage 1, rival 0
            // gives 33 << 20 = 34603008.
            rivalCars[i].maxSpeed = stageNumber + (32 - i) << 13 << 7;
        }

        // Distances are 16.16 fixed point. The rivals start 2200, 1900, 1400 and 850 units ahead,
        // e.g. 144179200 >> 16 = 2200.
        rivalCars[0].distance = 144179200L;
        rivalCars[1].distance = 124518400L;
        rivalCars[2].distance = 91750400L;
        rivalCars[3].distance = 55705600L;
        // Track setup for the chosen stage runs before the stat-derived values below are applied.
        playerCar.initTrack(stageNumber);
        // (3 + level) << 28 overflows an int from level 5 (8 << 28 = 2^31). The value is therefore
        // held at 7 << 28, the same as level 4.
        if (statLevels[0] > 4)
        {
            playerCar.boostAccel = 1879048192;
        }
        else
        {
            playerCar.boostAccel = 3 + statLevels[0] << 28;
        }
        // Again (50 + level) << 20 because of precedence; level 2 gives 52 << 20.
        RoadRenderer.speedBase = 50 + statLevels[1] << 13 << 7;
        // The handling level is passed to the player car unchanged.
        playerCar.steerScale = statLevels[2];
        // The upgrade screen never raises a level past 2, so the rate is 1..3 and the recharge
        // divisor 8 - rate in the timer is 7..5. A rate of 8 would make that modulus divide by
        // zero.
        nitroRechargeRate = upgradeLevels[5] + 1;
        nitroLevel = 0;
        nitroEnabled = false;
        finishDelay = 0;
        selectedIndex = 0;
        playerCar.finished = false;
        System.gc();
        // paused is cleared and tick zeroed so the timer runs the 3-2-1 countdown from the start.
        // Restart from the pause menu depends on this.
        paused = false;
        tick = 0;
        raceTicks = 0;
        allLevelsCompleted = false;
        raceFinished = false;
        for (int i = 0; i <= 119; i++)
        {
            // Per-row state for the 120 road rows is cleared so nothing carries over from the
            // previous race or a restart.
            playerCar.lastRow[i] = 0;
            playerCar.rowPenalty[i] = 0;
        }

        // Menu music stops and the race loop starts, whether the race is new or restarted.
        stopAllSound();
        backgroundMusic.playLooped(100);
    }

    /**
     * Builds everything a race needs. It creates a fresh sprite scene, renders the player's five
     * sprite frames for carType and carPalette, creates the four rivals, loads the player car
     * images on the first race only, and finally resets the race. It runs inside enterScreen(90)
     * on the worker thread.
     */
    private void loadRaceAssets()
    {
        spriteScene = new ItemSorter();
        try
        {
            CarSprite.loadImages();
            // The frame array is allocated once and refilled each race, so a change of car or
            // colour shows in the next race.
            if (RoadRenderer.playerSprites == null)
            {
                RoadRenderer.playerSprites = new Image[5];
            }
            int i = 0;
            // File names are 1-based. For example, carType 1 with carPalette 2 loads /Car2Near.d
            // and /Car2Pal3.p.
            spriteData = ResourceLoader2.loadBytes("/Car" + (carType + 1) + "Near.d");
            paletteData = ResourceLoader2.loadBytes("/Car" + (carType + 1) + "Pal" + (carPalette + 1) + ".p");
            if (carType == 0)
            {
                carVariant = 18;
            }
            else if (carType == 1)
            {
                carVariant = 16;
            }
            else
            {
                carVariant = 20;
            }
            // Frames 0..2 come from the same car data and palette, and slots 3 and 4 are two more
            // variants of frames 1 and 2. The car type selects the same 18/16/20 value used for
            // the previews.
            for (i = 0; i <= 2; i++)
            {
                RoadRenderer.playerSprites[i] = ResourceLoader2.createSpriteImage(61, 35, carVariant, spriteData, paletteData, 0, 0, i, 0);
            }

            RoadRenderer.playerSprites[3] = ResourceLoader2.createSpriteImage(61, 35, carVariant, spriteData, paletteData, 0, 4, 1, 0);
            RoadRenderer.playerSprites[4] = ResourceLoader2.createSpriteImage(61, 35, carVariant, spriteData, paletteData, 0, 4, 2, 0);
        }
        catch (Exception ex)
        {
        }
        // The array survives between races; only its elements are replaced below.
        if (rivalCars == null)
        {
            rivalCars = new CarSprite[4];
        }
        // Rivals are rebuilt and added to a fresh sprite scene for every race.
        for (int i = 0; i <= 3; i++)
        {
            rivalCars[i] = new CarSprite(20, 139, 176, 204, 10);
            spriteScene.insertSorted(rivalCars[i]);
        }

        // Player car images load only for the first race, using that race's stageNumber.
        if (!playerCarInitialized)
        {
            playerCar.loadImages(stageNumber);
            playerCarInitialized = true;
        }
        // resetRace reads the rivals created above, so it has to run last.
        resetRace();
    }

    /**
     * The parameter hides the screenId field. The screen being entered therefore picks the text
     * before the field is switched. For track select the text depends on selectedIndex, so callers
     * set selectedIndex first.
     */
    private void loadTextForScreen(int screenId)
    {
        if (screenId == 42)
        {
            // The leading empty entry makes "Developed by:" draw as a heading.
            helpLines = (new String[]
                    {
                        "", "Developed by:", "Bright Apps", "www.brightapps.example"
                    });
        }
        else if (screenId == 41)
        {
            // The "" at index 17 makes "Key Config" a heading. The " " at index 12 is not empty,
            // so the line after it stays plain text.
            helpLines = (new String[]
                    {
                        "The tracks are hot and", "ready for speed. Start", "your engines and gear up", "for the most exciting ride", "ever in the history of", "underground racing! With", "five challenging tracks", "and two game modes, now is", "the time to claim the", "title of speed demon in", "the underground racing", "scene.", " ", "The tracks are laid out", "and ready for groove. Its", "up to you, to make your", "move.", "", "Key Config", "Down/7/8/9: Brake", "Left/4: Turn left", "Right/6: Turn right", "Fire/5: On/Off nitro"
                    });
        }
        else if (screenId == 92)
        {
            // selectedIndex 0..4 picks the city text; any other value leaves helpLines unchanged.
            if (selectedIndex == 0)
            {
                helpLines = (new String[]
                        {
                            "Las Vegas", "Enjoy the sights, sounds", "and the sleek lit roads of", "Vegas! Rev up your engines", "for this fast paced track", "in the heart of the one", "and only Sin City! Viva", "Las Vegas!"
                        });
            }
            else if (selectedIndex == 1)
            {
                helpLines = (new String[]
                        {
                            "San Francisco", "Rise like a phoenix from", "the ashes in this track", "set along the rolling", "hills and eclectic", "architectural mix of San", "Francisco! Test your", "wheels on this challenging", "ride down the hilly and", "picturesque terrain in", "California!"
                        });
            }
            else if (selectedIndex == 2)
            {
                helpLines = (new String[]
                        {
                            "Los Angeles", "Cruise the balmy roads in", "the cosmopolitan Los", "Angeles with high-velocity", "energy typical of its", "vibrant lifestyle! Realize", "your dream as top dog in", "the famous City of Angels!"
                        });
            }
            else if (selectedIndex == 3)
            {
                helpLines = (new String[]
                        {
                            "Miami", "Roll along the bayside", "roads in the cultural", "melting pot of Miami!", "Party along the beaches", "where everyday is like the", "Mardi Gras! Gas it up and", "tear down party tracks of", "Florida!"
                        });
            }
            else if (selectedIndex == 4)
            {
                helpLines = (new String[]
                        {
                            "New York", "Rock on hard on the", "cosmopolitan roads of the", "Big Apple! Lights!", "Cameras! Sound! Action!", "Let loose and test your", "skill in this vast city of", "opportunity!"
                        });
            }
        }
    }

    /**
     * Starts a screen change. The canvas is parked on screen 30, or 31 for a race, on the calling
     * thread, and a new thread waits briefly and then calls enterScreen. For 96 it shows the
     * connecting screen at once and does the score upload on that thread.
     */
    public final void showScreen(final int screenId)
    {
        // paused is raised while screenId moves to the holding value, then lowered so that the
        // timer keeps running fades and the loading screen.
        paused = true;
        // Screen 30 is a holding state while the worker thread loads. The timer neither advances
        // tick nor runs screen logic for it, and paint has no branch for it, so the last frame
        // stays in the offscreen buffer until enterScreen sets the real screen.
        this.screenId = 30;
        paused = false;
        if (screenId == 90)
        {
            // The loading frames survive screen changes, so they are built on the first race
            // request only.
            if (loadingFrames == null)
            {
                loadingFrames = new Image[2];
                try
                {
                    spriteData = ResourceLoader2.loadBytes("/Loading.d");
                    loadingFrames[0] = ResourceLoader2.createSpriteImage(32, 32, 256, spriteData, loadingPalette, 0, 0, 0, 0);
                    loadingFrames[1] = ResourceLoader2.createSpriteImage(32, 32, 256, spriteData, loadingPalette, 0, 0, 1, 0);
                }
                catch (Exception ex)
                {
                }
            }
            // The offsets are started here so the title bar and panel slide in on the loading
            // screen. enterScreen(90) does not reset them, so the race opens with them already in
            // place.
            panelOffset = 150;
            headerOffset = 30;
            // Setting 31 on the calling thread shows the loading screen at once while the thread
            // below loads the race.
            this.screenId = 31;
        }
        else if (screenId == 96)
        {
            // The connecting screen is entered on the calling thread, before the upload thread
            // starts.
            enterScreen(32);
        }
        // The target screen is entered on this worker thread rather than the timer thread, so
        // loading images and the score upload never hold up the tick.
        new v()
        {

            // The thread's own copy of the target screen. The upload branch switches it to 97.
            public int screenCode;

            {
                // Instance initializer. It copies the final parameter into the field that run can
                // change.
                screenCode = screenId;
            }

            // Runs on the new thread. It waits or uploads, waits again, then enters the target
            // screen.
            public final void run()
            {
                try
                {
                    if (screenCode == 96)
                    {
                        try
                        {
                            // The score sent is stats[1], the value the high scores screen labels
                            // "Last Score".
                            hallOfFameEntries = httpClient.uploadScore(profile.stats[1]);
                            // Row 0 of the result is a status row. "true" means rows 1..10 hold
                            // entries; anything else puts the error text in column 1.
                            if (hallOfFameEntries[0][0].equals("true"))
                            {
                                hofError = false;
                            }
                            else
                            {
                                hofError = true;
                                hofErrorMessage = hallOfFameEntries[0][1];
                            }
                        }
                        catch (Exception e)
                        {
                            hofError = true;
                            hofErrorMessage = "Connection error...";
                        }
                        // The hall of fame screen (97) follows whether or not the upload
                        // succeeded; hofError decides what it draws.
                        screenCode = 97;
                    }
                    else
                    {
                        // Screens other than 96 wait 50 ms here and another 50 ms below before
                        // they are entered.
                        Thread.currentThread();
                        Thread.sleep(50L);
                    }
                }
                catch (Exception e)
                {
                }
                try
                {
                    // The race gets an extra second on the loading screen so the header and bottom
                    // panel have time to slide in.
                    if (screenCode == 90)
                    {
                        Thread.currentThread();
                        Thread.sleep(1000L);
                    }
                    Thread.currentThread();
                    Thread.sleep(50L);
                }
                catch (Exception e)
                {
                }
                // enterScreen runs on this thread. Until it sets screenId, the timer keeps
                // treating the screen as 30 or 31.
                enterScreen(screenCode);
            }
        }.start();
    }

    private void transitionTo(int nextScreen)
    {
        // Input stays off from here until the next screen's fade-in ends. When this fade-out
        // finishes, the timer calls showScreen(nextScreen); enterScreen then starts the fade-in,
        // and the timer re-enables input when that fade-in completes.
        inputEnabled = false;
        startFade(nextScreen, 2);
    }

    /**
     * This runs on every screen change, so only images the next screen reloads stay in memory. The
     * road, bars, panel, steering, blur, arrow and booster images are not cleared here and persist
     * across screens.
     */
    private static void releaseImages()
    {
        // Nulling the references lets the images be collected. The arrays must already exist,
        // which the constructor ensures; after staticSuperCleaningRoutine this throws until a new
        // canvas is built.
        if (coverImage != null)
        {
            coverImage = null;
        }
        if (titleImage != null)
        {
            titleImage = null;
        }
        if (carBigImage != null)
        {
            carBigImage = null;
        }
        if (meterImage != null)
        {
            meterImage = null;
        }
        for (int i = 0; i <= 4; i++)
        {
            if (cityBackgrounds[i] != null)
            {
                cityBackgrounds[i] = null;
            }
        }

        for (int i = 0; i <= 2; i++)
        {
            if (carPreviews[i] != null)
            {
                carPreviews[i] = null;
            }
        }

        for (int i = 0; i <= 6; i++)
        {
            if (upgradeImages[i] != null)
            {
                upgradeImages[i] = null;
            }
        }

        for (int i = 0; i <= 1; i++)
        {
            if (upgradeStageImages[i] != null)
            {
                upgradeStageImages[i] = null;
            }
        }

        for (int i = 0; i <= 4; i++)
        {
            if (mapImages[i] != null)
            {
                mapImages[i] = null;
            }
        }

    }

    /**
     * Loads what the next screen draws, sets that screen's counters and starts its fade-in, and
     * only then switches screenId. It usually runs on showScreen's thread; for 32 it runs on the
     * caller's thread.
     */
    public final void enterScreen(int nextScreen)
    {
        // The previous screen's images are dropped before the new ones load, so two screens'
        // images are not held at once.
        releaseImages();
        if (nextScreen == 90)
        {
            try
            {
                // The blur image is for the pause panel, the meter for the HUD, and the city image
                // for the chosen stage.
                if (blurImage == null)
                {
                    blurImage = MultiME.createImage("/Blur.i", "p");
                }
                if (meterImage == null)
                {
                    meterImage = MultiME.createImage("/Meter.i", "p");
                }
                // stageNumber must be 1..5 here.
                if (cityBackgrounds[stageNumber - 1] == null)
                {
                    cityBackgrounds[stageNumber - 1] = MultiME.createImage("/ScrollingBG" + stageNumber + ".i", "p");
                }
            }
            catch (Exception ex)
            {
            }
            // This also resets the race, so the countdown starts from tick 0 when the screen
            // switches.
            loadRaceAssets();
        }
        else if (nextScreen == 11)
        {
            // Screen 11 is the first screen after the midlet's loading canvas. It loads the
            // profile and the shared interface images and hands the display to this canvas.
            try
            {
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch (Exception e)
            {
            }
            String gid = "";
            String uid = null;
            try
            {
                gid = ((FakeMIDlet) midlet).getAppProperty("gid");
                uid = ((FakeMIDlet) midlet).getAppProperty("uid");
                profile = new SaveData(gid, uid);
            }
            catch (Exception e)
            {
                profile = new SaveData(gid, "");
            }
            // carUnlocks[0] of -1 means no saved career; the statics then keep their current
            // values.
            if (profile.carUnlocks[0] != -1)
            {
                // These reads mirror the argument order of the profile.save calls in this class.
                // cash pairs with timeBest, totalTime with points, bonusPoints with level, carType
                // with mode, trackCompleted with carUnlocks, statLevels with rewards, and
                // upgradeLevels with levelFlags.
                cash = profile.timeBest;
                totalTime = profile.points;
                bonusPoints = profile.level;
                carType = profile.mode;
                carPalette = profile.levelFlags[0];
                for (int i = 0; i <= 5; i++)
                {
                    trackCompleted[i] = profile.carUnlocks[i];
                }

                for (int i = 0; i <= 2; i++)
                {
                    statLevels[i] = profile.rewards[i];
                }

                for (int i = 0; i <= 6; i++)
                {
                    upgradeLevels[i] = profile.levelFlags[i];
                }

            }
            try
            {
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch (Exception e)
            {
            }
            try
            {
                // These images load on every entry to 11. roadImage and coverImage are replaced
                // even if they are already set.
                roadImage = MultiME.createImage("/Road.i", "p");
                coverImage = MultiME.createImage("/Cover.i", "p");
                arrowImages = new Image[4];
                int i = 0;
                byte[] sprite = ResourceLoader2.loadBytes("/LRUD.d");
                // The four slots take frames 1, 3, 0 and 2 of the LRUD strip, in that order.
                arrowImages[0] = ResourceLoader2.createSpriteImage(7, 7, 256, sprite, loadingPalette, 0, 1, 0, 0);
                arrowImages[1] = ResourceLoader2.createSpriteImage(7, 7, 256, sprite, loadingPalette, 0, 3, 0, 0);
                arrowImages[2] = ResourceLoader2.createSpriteImage(7, 7, 256, sprite, loadingPalette, 0, 0, 0, 0);
                arrowImages[3] = ResourceLoader2.createSpriteImage(7, 7, 256, sprite, loadingPalette, 0, 2, 0, 0);
                // Steering images 0 and 1 are frames 0 and 1, and image 2 is another variant of
                // frame 1. arrowDirection 0..2 picks among them.
                steeringImages = new Image[3];
                panelImage = MultiME.createImage("/Panel.i", "p");
                byte[] palette = ResourceLoader2.loadBytes("/Steering.p");
                sprite = ResourceLoader2.loadBytes("/Steering.d");
                for (i = 0; i < 2; i++)
                {
                    steeringImages[i] = ResourceLoader2.createSpriteImage(86, 50, 8, sprite, palette, 7, 0, i, 0);
                }

                steeringImages[2] = ResourceLoader2.createSpriteImage(86, 50, 8, sprite, palette, 7, 4, 1, 0);
                topBarImage = MultiME.createImage("/CarTop.i", "p");
                titleImage = MultiME.createImage("/Title.i", "p");
                // The booster images are loaded once per canvas; releaseImages never clears them.
                if (boosterImages == null)
                {
                    boosterImages = new Image[2];
                    boosterImages[0] = MultiME.createImage("/BoosterCenter.i", "p");
                    boosterImages[1] = MultiME.createImage("/BoosterLeft.i", "p");
                }
                wheelFrontImage = MultiME.createImage("/WheelF.i", "p");
                wheelBackImage = MultiME.createImage("/WheelB.i", "p");
                logoImage = MultiME.createImage("/Ozura.i", "p");
            }
            catch (Exception e)
            {
                // A missing image stops the rest of this block, so later images in the list are
                // not loaded. The error is printed and the screen still opens.
                MultiME.out.println("Image not found\n" + e);
            }
            try
            {
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch (Exception e)
            {
            }
            // The intro loop starts as the title screen appears.
            stopAllSound();
            introMusic.playLooped(1);
            // On the title screen tick drives the "Press Any Key" blink: 5 ticks on and 5 off,
            // about 0.83 s per cycle.
            tick = 0;
            // Leaves the loading display, which assumes midlet.loadingScreen is still set at this
            // point.
            midlet.display.setCurrent(midlet.gameCanvas);
            midlet.loadingScreen.logoImage = null;
            midlet.loadingScreen = null;
        }
        else if (nextScreen == 12)
        {
            // On first entry the intro is already playing from screen 11; the music restarts only
            // when returning to the menu.
            if (mainMenuItems != null)
            {
                stopAllSound();
                introMusic.playLooped(1);
            }
            // The lists are rebuilt on every entry, so the sound labels are set again from
            // introMusic.enabled just below.
            mainMenuItems = (new String[]
                    {
                        "Quick Race", "Go Underground", "Sound Off", "High Scores", "Help", "About", "Mobile Space", "Exit"
                    });
            pauseMenuItems = (new String[]
                    {
                        "Restart", "Main Menu", "Sound Off", "Exit"
                    });
            // Labels name the action, so with sound disabled the item reads "Sound On".
            if (!introMusic.enabled)
            {
                mainMenuItems[2] = "Sound On";
                pauseMenuItems[2] = "Sound On";
            }
            try
            {
                // roadImage survives screen changes, but releaseImages drops the title and menu
                // city images, so they are reloaded when missing.
                if (roadImage == null)
                {
                    roadImage = MultiME.createImage("/Road.i", "p");
                }
                if (titleImage == null)
                {
                    titleImage = MultiME.createImage("/Title.i", "p");
                }
                if (cityBackgrounds[3] == null)
                {
                    cityBackgrounds[3] = MultiME.createImage("/ScrollingBG4.i", "p");
                }
            }
            catch (Exception e)
            {
                MultiME.out.println("Image not found\n" + e);
            }
            // Restarting the offsets slides the bottom panel in. The menu item text appears only
            // once the panel passes 102.
            tick = 0;
            panelOffset = 150;
            headerOffset = 30;
        }
        else if (nextScreen == 42 || nextScreen == 41 || nextScreen == 60 || nextScreen == 50 || nextScreen == 97)
        {
            // Every list and text screen opens on page 1 of the hall of fame.
            hofPage = 1;
            // The high scores screen has no text to load.
            if (nextScreen != 50)
            {
                loadTextForScreen(nextScreen);
            }
            // Each text screen opens scrolled to the top.
            scrollOffset = 0;
            if (nextScreen == 42)
            {
                visibleLines = 8;
            }
            else
            {
                visibleLines = 7;
            }
            try
            {
                if (roadImage == null)
                {
                    roadImage = MultiME.createImage("/Road.i", "p");
                }
            }
            catch (Exception ex)
            {
            }
            tick = 0;
            panelOffset = 150;
            headerOffset = 30;
        }
        else if (nextScreen == 101)
        {
            int i = 0;
            // The hub cursor starts on Free Run.
            selectedIndex = 0;
            if (garageItems == null)
            {
                garageItems = (new String[]
                        {
                            "Free Run", "Race", "Garage", "Exit"
                        });
            }
            try
            {
                if (roadImage == null)
                {
                    roadImage = MultiME.createImage("/Road.i", "p");
                }
                // The hub takes the car and palette from the saved profile, not from carType and
                // carPalette.
                if (profile.mode == 0)
                {
                    carVariant = 18;
                }
                else if (profile.mode == 1)
                {
                    carVariant = 16;
                }
                else
                {
                    carVariant = 20;
                }
                // Example: mode 1 with levelFlags[0] = 2 loads /Car2Big.d and /Car2Pal3.p with
                // variant 16.
                carBigImage = ResourceLoader2.createSpriteImage(120, 60, carVariant, ResourceLoader2.loadBytes("/Car" + (profile.mode + 1) + "Big.d"), ResourceLoader2.loadBytes("/Car" + (profile.mode + 1) + "Pal" + (profile.levelFlags[0] + 1) + ".p"), 0, 0, 0, 0);
                if (cityBackgrounds[3] == null)
                {
                    cityBackgrounds[3] = MultiME.createImage("/ScrollingBG4.i", "p");
                }
            }
            catch (Exception ex)
            {
            }
            // Car, palette, stats and upgrade levels are copied from the saved profile each time
            // the hub opens.
            carType = profile.mode;
            carPalette = profile.levelFlags[0];
            for (i = 0; i <= 2; i++)
            {
                statLevels[i] = profile.rewards[i];
            }

            for (i = 0; i <= 6; i++)
            {
                upgradeLevels[i] = profile.levelFlags[i];
            }

            allStagesCompleted = false;
            // The championship prompt appears only during a career in progress with all five
            // tracks won. Any track flag still 0 leaves it off.
            if (trackCompleted[0] == 0)
            {
                for (i = 1; i <= 5; i++)
                {
                    if (trackCompleted[i] == 0)
                    {
                        allStagesCompleted = false;
                        break;
                    }
                    allStagesCompleted = true;
                }

            }
            // Slide-ins restart on each hub visit.
            panelOffset = 150;
            headerOffset = 30;
            tick = 0;
        }
        else if (nextScreen == 91)
        {
            // Car select opens on car 0 in the car-choice mode.
            selectedIndex = 0;
            menuMode = 0;
            try
            {
                if (blurImage == null)
                {
                    blurImage = MultiME.createImage("/Blur.i", "p");
                }
                if (cityBackgrounds[4] == null)
                {
                    cityBackgrounds[4] = MultiME.createImage("/ScrollingBG5.i", "p");
                }
                // Each preview is built with its car's first palette. Picking a colour later
                // rebuilds only the chosen car's entry.
                if (carPreviews[0] == null)
                {
                    carPreviews[0] = ResourceLoader2.createSpriteImage(120, 60, 18, ResourceLoader2.loadBytes("/Car1Big.d"), ResourceLoader2.loadBytes("/Car1Pal1.p"), 0, 0, 0, 0);
                }
                if (carPreviews[1] == null)
                {
                    carPreviews[1] = ResourceLoader2.createSpriteImage(120, 60, 16, ResourceLoader2.loadBytes("/Car2Big.d"), ResourceLoader2.loadBytes("/Car2Pal1.p"), 0, 0, 0, 0);
                }
                if (carPreviews[2] == null)
                {
                    carPreviews[2] = ResourceLoader2.createSpriteImage(120, 60, 20, ResourceLoader2.loadBytes("/Car3Big.d"), ResourceLoader2.loadBytes("/Car3Pal1.p"), 0, 0, 0, 0);
                }
            }
            catch (Exception ex)
            {
            }
            tick = 0;
            panelOffset = 150;
            headerOffset = 30;
            // The stat bars grow again from zero on each entry.
            statAnimStep = 0;
        }
        else if (nextScreen == 92)
        {
            // Track select opens at the top of the city text with a 4-line window.
            menuMode = 0;
            scrollOffset = 0;
            visibleLines = 4;
            try
            {
                // Map frames 0..4 are cut from one Map.d strip in stage order.
                spriteData = ResourceLoader2.loadBytes("/Map.d");
                for (int i = 0; i <= 4; i++)
                {
                    if (mapImages[i] == null)
                    {
                        mapImages[i] = ResourceLoader2.createSpriteImage(68, 53, 256, spriteData, loadingPalette, 0, 0, i, 0);
                    }
                }

                // All five city images are loaded because left/right browses through every stage.
                for (int i = 0; i <= 4; i++)
                {
                    if (cityBackgrounds[i] == null)
                    {
                        cityBackgrounds[i] = MultiME.createImage("/ScrollingBG" + (i + 1) + ".i", "p");
                    }
                }

            }
            catch (Exception ex)
            {
            }

            // In a championship the saved race counter picks the track. handleTrackSelectKey then
            // blocks left/right.
            if (trackCompleted[0] > 0)
            {
                // Example: a saved counter of 3 selects stage 3 and selectedIndex 2, Los Angeles.
                // The counter is read from the saved profile, not from trackCompleted[0].
                stageNumber = (byte) profile.carUnlocks[0];
                selectedIndex = (byte)(stageNumber - 1);
            }
            else
            {
                selectedIndex = 0;
            }
            // The text is loaded after selectedIndex is fixed, since loadTextForScreen reads it.
            loadTextForScreen(nextScreen);
            panelOffset = 150;
            headerOffset = 30;
            tick = 0;
        }
        else if (nextScreen == 93)
        {
            // The shop opens on slot 1, because slot 0 is the palette and has no icon.
            selectedIndex = 1;
            menuMode = 0;
            try
            {
                spriteData = ResourceLoader2.loadBytes("/Upgrades.d");
                for (int i = 0; i <= 6; i++)
                {
                    // Slot 0 is the palette and has no image. Upgrade selection runs over slots
                    // 1..6 only.
                    if (i != 0 && upgradeImages[i] == null)
                    {
                        upgradeImages[i] = ResourceLoader2.createSpriteImage(32, 32, 256, spriteData, loadingPalette, 0, 0, i, 0);
                    }
                }

                // Two stage badges, drawn in confirm mode for upgrade levels 0 and 1.
                spriteData = ResourceLoader2.loadBytes("/UpgradeStage.d");
                for (int i = 0; i <= 1; i++)
                {
                    if (upgradeStageImages[i] == null)
                    {
                        upgradeStageImages[i] = ResourceLoader2.createSpriteImage(32, 32, 256, spriteData, loadingPalette, 0, 0, i, 0);
                    }
                }

                if (cityBackgrounds[4] == null)
                {
                    cityBackgrounds[4] = MultiME.createImage("/ScrollingBG5.i", "p");
                }
                if (carType == 0)
                {
                    carVariant = 18;
                }
                else if (carType == 1)
                {
                    carVariant = 16;
                }
                else
                {
                    carVariant = 20;
                }
                carBigImage = ResourceLoader2.createSpriteImage(120, 60, carVariant, ResourceLoader2.loadBytes("/Car" + (profile.mode + 1) + "Big.d"), ResourceLoader2.loadBytes("/Car" + (profile.mode + 1) + "Pal" + (profile.levelFlags[0] + 1) + ".p"), 0, 0, 0, 0);
            }
            catch (Exception ex)
            {
            }

            // statAnimStep is reset here, though the shop's bars are drawn at full width.
            tick = 0;
            statAnimStep = 0;
        }
        else if (nextScreen == 70)
        {
            try
            {
                if (coverImage == null)
                {
                    coverImage = MultiME.createImage("/Cover.i", "p");
                }
            }
            catch (Exception ex)
            {
            }
            
            // The results screen slides in its title bar and panel like the menus.
            panelOffset = 150;
            headerOffset = 30;
        }
        else if (nextScreen == 20)
        {
            // Screen 20 needs tick at 0 because the timer closes the app once tick passes 60 here.
            tick = 0;
            panelOffset = 150;
            headerOffset = 30;
        }
        else if (nextScreen == 32)
        {
            // A new thread is started for the connecting screen with this canvas as its Runnable.
            loadThread = null;
            loadThread = new Thread(this);
            loadThread.start();
        }
        // Screen 11 is entered without a fade-in.
        if (nextScreen != 11)
        {
            // Every screen but 11 fades in from the striped black.
            transitionCount++;
            startFade(0, fadeTarget);
        }
        // screenId switches only after loading, so the timer treats the screen as the holding
        // state until now.
        this.screenId = nextScreen;
        // Called from the worker thread, serviceRepaints draws the first frame of the new screen
        // before this method returns.
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Runs from paint on each race tick. It draws the road, runs the finish sequence, advances the
     * player one step, places the rivals, then draws the sprites, the HUD and any pause overlay.
     * Results are computed here once the "Finish" banner has shown for 30 paints, about 2.5 s.
     */
    private void drawRace()
    {
        // The buffer is cleared to white before the road is drawn over it.
        offscreenGraphics.setColor(16777215);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        playerCar.render(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, 176, 204);
        // Once playerCar.finished is set, a 2 px white line is drawn at row finishFrame each
        // paint.
        if (playerCar.finished)
        {
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, playerCar.finishFrame, 176, 2);
            // The finishing position is captured at the moment the finish line passes row 174.
            if (playerCar.finishFrame > 174 && finishDelay <= 0)
            {
                finishDelay = 1;
                finalPosition = racePosition;
            }
        }
        // tick 0..29 shows the 3-2-1 countdown, about 0.83 s per digit. Results and the player
        // step need tick above 30.
        if (tick > 30)
        {
            if (finishDelay > 0)
            {
                TextPainter.draw("Finish", 88, 72, 2, 1);
                finishDelay++;
                // finishDelay counts the banner's paints from 1. At 31 the results are computed
                // and the counter becomes -1, so this block runs only once.
                if (finishDelay > 30)
                {
                    finishDelay = -1;
                    raceFinished = true;
                    playerCar.finished = false;
                    // raceTicks is read as seconds. For example, 3725 gives 01:02:05.
                    raceSeconds = raceTicks % 60;
                    raceMinutes = raceTicks / 60 % 60;
                    raceHours = raceTicks / 60 / 60;
                    if (raceSeconds < 10)
                    {
                        secondsText = "0" + raceSeconds;
                    }
                    else
                    {
                        secondsText = "" + raceSeconds;
                    }
                    if (raceMinutes < 10)
                    {
                        minutesText = "0" + raceMinutes;
                    }
                    else
                    {
                        minutesText = "" + raceMinutes;
                    }
                    if (raceHours < 10)
                    {
                        hoursText = "0" + raceHours;
                    }
                    else
                    {
                        hoursText = "" + raceHours;
                    }
                    // Places 4 and 5 both take "th".
                    if (finalPosition == 1)
                    {
                        positionSuffix = "st";
                    }
                    else if (finalPosition == 2)
                    {
                        positionSuffix = "nd";
                    }
                    else if (finalPosition == 3)
                    {
                        positionSuffix = "rd";
                    }
                    else
                    {
                        positionSuffix = "th";
                    }
                    if (gameMode == 101 && raceType == 103)
                    {
                        if (finalPosition == 1)
                        {
                            // A first win on a track pays 500 * stage + 300; a repeat win pays 300
                            // + 100 * stage. Stage 3 gives 1800 or 600. Any other place pays 150.
                            // Only Race mode (103) in a career (101) pays and saves.
                            if (trackCompleted[stageNumber] == 1)
                            {
                                prizeCash = 300 + stageNumber * 100;
                            }
                            else
                            {
                                prizeCash = 500 * stageNumber + 300;
                            }
                            cash += prizeCash;
                            trackCompleted[stageNumber] = 1;
                            // During a championship, wins add the race time to totalTime and
                            // advance the race counter; losses add a bonus point instead.
                            if (trackCompleted[0] > 0)
                            {
                                totalTime += raceTicks;
                                trackCompleted[0]++;
                            }
                        }
                        else
                        {
                            prizeCash = 150;
                            cash += prizeCash;
                            if (trackCompleted[0] > 0)
                            {
                                bonusPoints++;
                            }
                        }
                        // The race's win flag, cash, totalTime and bonusPoints are saved. Car,
                        // stats and upgrades go back as the profile already holds them.
                        profile.save(profile.stats[1], cash, totalTime, profile.mode, trackCompleted, profile.rewards, profile.levelFlags, bonusPoints, profile.difficulty, profile.playerName, profile.hostName);
                    }
                    else
                    {
                        prizeCash = 0;
                    }
                    // The counter starts at 1, so it passes 5 after five championship wins. The
                    // career then resets to -1 with all track flags cleared. The final score is
                    // 5000 - 2 * totalTime - 10 * bonusPoints: totalTime 600 and 2 points give
                    // 3780, and a slow championship scores below zero.
                    if (trackCompleted[0] > 5)
                    {
                        trackCompleted[0] = -1;
                        for (int i = 1; i <= 5; i++)
                        {
                            trackCompleted[i] = 0;
                        }
                        // The final score goes in as the first argument, and the difficulty
                        // argument is 0 here.
                        profile.save(5000 - totalTime * 2 - bonusPoints * 10, cash, totalTime, profile.mode, trackCompleted, profile.rewards, profile.levelFlags, bonusPoints, 0, profile.playerName, profile.hostName);
                        allLevelsCompleted = true;
                    }
                    backgroundMusic.stopPlayback();
                    // The fade-out to the results screen starts from inside paint, and the timer
                    // advances it on the following ticks.
                    transitionTo(70);
                }
            }
            if (menuMode == 0)
            {
                // The player advances one 83 ms step per paint, so the race only moves while the
                // timer repaints. Pausing stops repaints and freezes it, and a nonzero menuMode
                // skips the step.
                playerCar.update(83);
            }
        }
        else if (tick < 10)
        {
            TextPainter.draw("3", 88, 72, 2, 1);
        }
        else if (tick < 20)
        {
            TextPainter.draw("2", 88, 72, 2, 1);
        }
        else if (tick < 30)
        {
            TextPainter.draw("1", 88, 72, 2, 1);
        }
        for (int i = 0; i <= 3; i++)
        {
            if (playerCar.distance < rivalCars[i].distance)
            {
                // The gap is (rival - player) >> 16 units, and a rival 1400 or more units ahead
                // keeps its last laneY. From 800 to 1400 the rival sits at row 134 - gap / 64, and
                // only once the player has moved past 15 units. From 100 to 800 it sits at 131 -
                // gap / 64. Within 100 it sits at 134 - gap / 8. For example, gap 1000 gives 134 -
                // 15 = 119, and gap 50 gives 128.
                if (rivalCars[i].distance - playerCar.distance >> 16 < 1400L)
                {
                    if (rivalCars[i].distance - playerCar.distance >> 16 < 1400L && rivalCars[i].distance - playerCar.distance >> 16 > 800L)
                    {
                        if (playerCar.distance >> 16 > 15L)
                        {
                            rivalCars[i].posY = 134 - (int)(rivalCars[i].distance - playerCar.distance >> 22);
                        }
                    }
                    else if (rivalCars[i].distance - playerCar.distance >> 16 <= 800L && rivalCars[i].distance - playerCar.distance >> 16 > 100L)
                    {
                        rivalCars[i].posY = 131 - (int)(rivalCars[i].distance - playerCar.distance >> 22);
                    }
                    else
                    {
                        rivalCars[i].posY = 134 - (int)(rivalCars[i].distance - playerCar.distance >> 19);
                    }
                }
            }
            else if (playerCar.distance >= rivalCars[i].distance)
            {
                // A rival at or behind the player is placed below row 134 by gap / 8 rows.
                rivalCars[i].posY = 134 + Math.abs((int)(rivalCars[i].distance - playerCar.distance >> 19));
            }
        }

        offscreenGraphics.setClip(0, 0, 176, 204);
        // The player car is drawn between the sprite scene's two passes.
        spriteScene.paintVisible(offscreenGraphics);
        playerCar.renderPlayer(offscreenGraphics);
        spriteScene.paintRemaining(offscreenGraphics);
        offscreenGraphics.setClip(0, 0, 176, 204);
        // Position HUD at the top right: the label, the current place in the larger size, then "/
        // 5".
        TextPainter.draw("Pos", 129, 10, 1, 2);
        TextPainter.draw("" + racePosition, 151, 10, 2, 2);
        TextPainter.draw("/ 5", 153, 10, 1, 0);
        offscreenGraphics.setColor(255, 255, 255);
        // A white strip covers the bottom 30 px behind the meter artwork.
        offscreenGraphics.fillRect(0, 174, 176, 30);
        offscreenGraphics.setColor(255, 0, 0);
        // The red nitro bar is nitroLevel pixels wide; 153 ends at x = 163.
        offscreenGraphics.fillRect(10, 178, nitroLevel, 13);
        // The meter image is drawn over the nitro bar.
        offscreenGraphics.drawImage(meterImage, 0, 174, 0);
        // The speed readout is speed >> 18.
        TextPainter.draw("" + (playerCar.speed >> 18), 132, 192, 2, 0);
        // The pause panel is 25 blur tiles of 20 px each, a 100x100 block at 38,52 with a blue
        // outline.
        if (menuMode == 1)
        {
            drawTitleBar("Pause");
            for (int i = 0; i <= 4; i++)
            {
                for (int i1 = 0; i1 <= 4; i1++)
                {
                    offscreenGraphics.drawImage(blurImage, 38 + i * 20, 52 + i1 * 20, 0);
                }

            }

            offscreenGraphics.setColor(108, 182, 252);
            offscreenGraphics.drawRect(38, 52, 100, 100);
            for (int i = 0; i <= 3; i++)
            {
                // The selected item is drawn 2 px higher and in the larger size.
                if (selectedIndex == i)
                {
                    TextPainter.draw(pauseMenuItems[i], 88, 82 + i * 15 - 2, 2, 1);
                }
                else
                {
                    TextPainter.draw(pauseMenuItems[i], 88, 82 + i * 15, 1, 1);
                }
            }

            // The bottom panel and its labels appear over the HUD only while the pause menu is
            // open.
            drawBottomPanel();
            TextPainter.draw("Select", 3, 193, 1, 0);
            TextPainter.draw("Cancel ", 173, 193, 1, 2);
        }
        else if (menuMode == 2)
        {
            // The Resume overlay has no panel. Only the text and a left label are drawn.
            TextPainter.draw("Pause", 88, 102, 2, 1);
            TextPainter.draw("Resume", 3, 194, 1, 0);
        }
    }

    /**
     * Draws the dark header band and the bar image below it. The header band grows as headerOffset
     * falls, and the title text rides with the bar.
     */
    private static void drawTitleBar(String title)
    {
        if (headerOffset < 30)
        {
            offscreenGraphics.setColor(3, 3, 3);
            // While headerOffset is above 12 this height is zero or negative, and MIDP fillRect
            // then draws nothing.
            offscreenGraphics.fillRect(0, 0, 176, 12 - headerOffset);
            // The bar drops in from above: headerOffset 15 puts it at y = -3, and 0 puts it at
            // rest at y = 12.
            offscreenGraphics.drawImage(topBarImage, 0, -headerOffset + 12, 20);
            // Callers pass the literal "" to suppress the title. The identity comparison holds
            // because identical Java string literals are interned.
            if (title != "")
            {
                // The title y is 7 - headerOffset: -8 at offset 15, and 7 at rest.
                TextPainter.draw(title, 88, -(headerOffset - 7), 2, 1);
            }
        }
        else
        {
            // At offset 30 or more the bar is drawn in its resting position.
            offscreenGraphics.setColor(3, 3, 3);
            offscreenGraphics.fillRect(0, 0, 176, 12);
            offscreenGraphics.drawImage(topBarImage, 0, 12, 20);
        }
    }

    /**
     * Draws the panel and the current steering image. Anchor 20 is TOP|LEFT and anchor 17 is
     * TOP|HCENTER, so the steering image is centred on x 88.
     */
    private static void drawBottomPanel()
    {
        if (panelOffset > 110)
        {
            // While panelOffset is above 110 the panel rises from below: 130 puts it at y = 184,
            // and 110 at its rest position y = 164.
            offscreenGraphics.drawImage(panelImage, 0, 204 - (150 - panelOffset), 20);
            offscreenGraphics.drawImage(steeringImages[arrowDirection], 88, 204 - (150 - panelOffset), 17);
        }
        else
        {
            // At rest the steering image sits 10 px above the panel top.
            offscreenGraphics.drawImage(panelImage, 0, 164, 20);
            offscreenGraphics.drawImage(steeringImages[arrowDirection], 88, 154, 17);
        }
    }

    /**
     * Screen 11 draws the title, cover and blinking prompt. Screen 12 draws the scrolling city,
     * the lights, the fixed header and the selected menu item.
     */
    private void drawMainMenu()
    {
        if (screenId == 11)
        {
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.fillRect(0, 0, 176, 74);
            offscreenGraphics.drawImage(coverImage, 88, 204, 33);
            offscreenGraphics.drawImage(titleImage, 88, 5, 17);
            if (tick % 10 < 5)
            {
                TextPainter.draw("Press Any Key", 88, 179, 1, 1);
            }
            // The logo is centred under the prompt.
            offscreenGraphics.drawImage(logoImage, 88, 192, 17);
        }
        else
        {
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.fillRect(0, 0, 176, 204);
            // A purple band runs at y 60..69, just above the city image.
            offscreenGraphics.setColor(75, 52, 113);
            offscreenGraphics.fillRect(0, 60, 176, 10);
            // The road and menu text are hidden while the city slides.
            if (leftSlideTicks >= 8 && rightSlideTicks >= 8)
            {
                offscreenGraphics.drawImage(roadImage, 88, 119, 17);
            }
            else
            {
                offscreenGraphics.setColor(0, 0, 0);
                offscreenGraphics.fillRect(0, 70, 176, 134);
            }
            if (leftSlideTicks < 8)
            {
                // A left/up press moves the city and its lights 4 px to the right per paint;
                // right/down moves them left.
                bgScrollX += 4;
                for (int i = 0; i <= 6; i++)
                {
                    menuSparkPositions[i][0] += 4;
                }

            }
            if (rightSlideTicks < 8)
            {
                bgScrollX -= 4;
                for (int i = 0; i <= 6; i++)
                {
                    menuSparkPositions[i][0] -= 4;
                }

            }
            // bgScrollX is kept in 0..175 so tiles starting at bgScrollX - 176 always cover the
            // full width.
            while (bgScrollX < 0)
            {
                bgScrollX += 176;
            }
            while (bgScrollX >= 176)
            {
                bgScrollX -= 176;
            }
            // The lights move 4 px at a time, so a single add or subtract of 176 keeps them on
            // screen.
            for (int i = 0; i <= 6; i++)
            {
                if (menuSparkPositions[i][0] < 0)
                {
                    menuSparkPositions[i][0] += 176;
                }
                else if (menuSparkPositions[i][0] > 176)
                {
                    menuSparkPositions[i][0] -= 176;
                }
            }

            // Example: bgScrollX 40 draws tiles at -136 and 40, which together cover x 0..175.
            bgTileX = bgScrollX - 176;
            while (bgTileX < 176)
            {
                offscreenGraphics.drawImage(cityBackgrounds[3], bgTileX, 70, 0);
                bgTileX += 176;
            }

            offscreenGraphics.setColor(223, 227, 116);
            for (int i = 0; i <= 6; i++)
            {
                // Sparks blink in three groups on 50, 16 and 30 tick cycles. Sparks 0 and 4, for
                // example, are lit for ticks 16..39 of every 50.
                if (tick % 50 > 15 && tick % 50 < 40 && (i == 0 || i == 4))
                {
                    offscreenGraphics.fillRect(menuSparkPositions[i][0], menuSparkPositions[i][1], 1, 1);
                }
                else if (tick % 16 > 5 && tick % 16 < 13 && (i == 1 || i == 3 || i == 6))
                {
                    offscreenGraphics.fillRect(menuSparkPositions[i][0], menuSparkPositions[i][1], 1, 1);
                }
                else if (tick % 30 > 8 && tick % 30 < 25 && (i == 2 || i == 5))
                {
                    offscreenGraphics.fillRect(menuSparkPositions[i][0], menuSparkPositions[i][1], 1, 1);
                }
            }

            // On the menu the header is drawn at rest, without the slide.
            offscreenGraphics.setColor(3, 3, 3);
            offscreenGraphics.fillRect(0, 40, 176, 12);
            offscreenGraphics.drawImage(topBarImage, 0, 52, 20);
            offscreenGraphics.drawImage(titleImage, 88, 5, 17);
            // Starting from 150 at 4 px per tick, the panel passes 102 after 12 ticks, about 1 s,
            // and the item text appears.
            if (panelOffset <= 102 && leftSlideTicks >= 8 && rightSlideTicks >= 8)
            {
                // In menuMode 1 the Continue/New Game choice replaces the menu item.
                TextPainter.draw(menuMode == 0 ? mainMenuItems[selectedIndex] : selectedIndex == 0 ? "Continue" : "New Game", 88, 134, 3, 1);
            }
            drawBottomPanel();
        }
    }

    /**
     * Shows the two profile scores. The left label starts the upload (on key release), and back
     * returns to the menu.
     */
    private void drawHighScores()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        offscreenGraphics.drawImage(roadImage, 0, 119, 0);
        drawTitleBar("High Scores");
        TextPainter.draw("Highest Score:", 12, 65, 1, 0);
        TextPainter.draw(String.valueOf(profile.stats[0]), 17, 80, 2, 0);
        TextPainter.draw("Last Score:", 12, 100, 1, 0);
        // && binds tighter than ||. The last score is therefore drawn steadily when difficulty is
        // 1 or the score is 0, and blinks 5 ticks on and 5 off only when difficulty is 0 and the
        // score is nonzero.
        if (tick % 10 < 5 && profile.stats[1] != 0 && profile.difficulty == 0 || profile.difficulty == 1 || profile.stats[1] == 0)
        {
            TextPainter.draw(String.valueOf(profile.stats[1]), 17, 115, 2, 0);
        }
        drawBottomPanel();
        TextPainter.draw("Update", 3, 193, 1, 0);
        TextPainter.draw("Back", 173, 193, 1, 2);
    }

    /**
     * Shows either the upload error, wrapped, or one page of five entries with an arrow toward the
     * other page.
     */
    private void drawHallOfFame()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        offscreenGraphics.drawImage(roadImage, 0, 119, 0);
        drawTitleBar("Hall of Fame");
        if (hofError)
        {
            TextPainter.draw("Error Message", 88, 57, 3, 1);
            drawWrappedText(hofErrorMessage, offscreenGraphics);
        }
        else
        {
            // Both pages run through all ten indices, and the page test picks which five draw.
            for (int i = 0; i < 10; i++)
            {
                try
                {
                    // Page 1 shows entries 1..5 and page 2 shows 6..10, 32 px apart. A missing row
                    // throws, and the catch skips only that entry.
                    if (i < 5 && hofPage == 1)
                    {
                        TextPainter.draw((i + 1) + ". " + hallOfFameEntries[i + 1][0], 10, 32 + i * 32, 3, 0);
                        TextPainter.draw(hallOfFameEntries[i + 1][1], 40, 32 + (i * 32 + 12 + 4), 3, 0);
                        // The arrow is drawn once per entry at the same spot. On page 1 it is
                        // image 1, on page 2 image 0.
                        offscreenGraphics.drawImage(arrowImages[1], 88, 193, 17);
                    }
                    else if (i >= 5 && i < 10 && hofPage == 2)
                    {
                        TextPainter.draw((i + 1) + ". " + hallOfFameEntries[i + 1][0], 10, 32 + (i - 5) * 32, 3, 0);
                        TextPainter.draw(hallOfFameEntries[i + 1][1], 40, 32 + ((i - 5) * 32 + 12 + 4), 3, 0);
                        offscreenGraphics.drawImage(arrowImages[0], 88, 193, 17);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            TextPainter.draw("Back", 173, 193, 1, 2);
        }
    }

    // Breaks the text at spaces into lines of at most 24 characters
    private static void drawWrappedText(String text, Graphics offscreenGraphics)
    {
        // Lines start at y 92 and are centred on x 88. Any exception stops the drawing quietly.
        int textLength = text.length();
        int y = 92;
        try
        {
            int i = 0;
            while (i < textLength)
            {
                // Only text longer than 24 characters from i needs a break.
                if (i + 24 < textLength)
                {
                    // If no space falls between i and i + 24, the line is cut at 24 characters.
                    // Lines are 15 px apart from y = 92.
                    int lastSpace = text.lastIndexOf(' ', i + 24);
                    // lastIndexOf searches back from i + 24, so the line excludes the space and is
                    // at most 24 characters. Example: for 30 characters with a space at 20, the
                    // first line is 0..19 and the next starts at 21. A space exactly at i gives an
                    // empty line and moves on.
                    if (lastSpace < i)
                    {
                        TextPainter.draw(text.substring(i, i + 24), 88, y, 1, 1);
                        i += 24;
                    }
                    else
                    {
                        TextPainter.draw(text.substring(i, lastSpace), 88, y, 1, 1);
                        i = lastSpace + 1;
                    }
                }
                else
                {
                    // The remainder fits, so it is drawn whole and the loop ends.
                    TextPainter.draw(text.substring(i), 88, y, 1, 1);
                    i = textLength;
                }
                y += 15;
            }
            // The clip is restored for the rest of the frame.
            offscreenGraphics.setClip(0, 0, 176, 204);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws a text window over the road for About, Instructions and screen 60, with up and down
     * arrows when more text lies above or below.
     */
    private void drawHelpScreen()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        offscreenGraphics.drawImage(roadImage, 0, 119, 0);
        if (screenId == 42)
        {
            drawTitleBar("About");
        }
        else
        {
            drawTitleBar("Instruction");
        }
        int endLine;
        // scrollOffset is 0 or negative, in steps of (visibleLines - 1) * 12. The first line shown
        // is -scrollOffset / 12, so -72 with 7 visible lines shows lines 6..12.
        if ((endLine = -scrollOffset / 12 + visibleLines) > helpLines.length)
        {
            endLine = helpLines.length;
        }
        // Only lines inside the window are drawn. Each line's y is 50 + 12 * index + scrollOffset,
        // so scrolled-off lines above start from the window top.
        for (int i = -scrollOffset / 12; i < endLine; i++)
        {
            // A line after an empty one is a heading. It is drawn 5 px further left and 3 px
            // higher, in the other text size.
            if (i != 0 && helpLines[i - 1].equals(""))
            {
                // On About the sizes are the other way round: headings small, plain lines large.
                TextPainter.draw(helpLines[i], 12, 48 + 12 * i + scrollOffset - 1, screenId != 42 ? 2 : 1, 0);
            }
            else
            {
                TextPainter.draw(helpLines[i], 17, 50 + 12 * i + scrollOffset, screenId != 42 ? 1 : 2, 0);
            }
        }

        // The up arrow shows whenever the text is scrolled down at all.
        if (scrollOffset < 0)
        {
            offscreenGraphics.drawImage(arrowImages[2], 80, 144, 20);
        }
        // The down arrow shows while lines remain below the window.
        if (visibleLines - 1 - scrollOffset / 12 < helpLines.length - 1)
        {
            offscreenGraphics.drawImage(arrowImages[3], 91, 144, 20);
        }
        drawBottomPanel();
        // Only screen 60 offers Next, which leads into the race.
        if (screenId == 60)
        {
            TextPainter.draw("Next", 3, 193, 1, 0);
        }
        TextPainter.draw("Back", 173, 193, 1, 2);
    }

    /**
     * Screen 31 is the race loading screen with the sliding header and panel. Screen 32 is the
     * connecting screen for the score upload.
     */
    private void drawLoadingScreen()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        if (screenId == 31)
        {
            drawTitleBar("");
            offscreenGraphics.setColor(128, 0, 255);
            offscreenGraphics.fillRect(0, 65, 176, 3);
            offscreenGraphics.fillRect(0, 115, 176, 3);
            // "Loading" appears only after the title bar has settled, 10 ticks after showScreen
            // started it.
            if (headerOffset <= 0)
            {
                TextPainter.draw("Loading", 68, 82, 2, 1);
                // The two loading frames alternate every tick.
                offscreenGraphics.drawImage(loadingFrames[tick % 2], 116, 72, 0);
            }
            drawBottomPanel();
        }
        // The connecting screen has no panel, only the message and Cancel.
        if (screenId == 32)
        {
            TextPainter.draw("Connecting...", 88, 82, 3, 1);
            TextPainter.draw("Cancel", 173, 193, 1, 2);
        }
    }

    /**
     * Draws the car preview, its three stat bars and, in colour mode, the five swatches for the
     * chosen car.
     */
    private void drawCarSelect()
    {
        offscreenGraphics.setColor(89, 96, 54);
        offscreenGraphics.fillRect(0, 0, 176, 60);
        offscreenGraphics.setColor(77, 77, 77);
        offscreenGraphics.fillRect(0, 60, 176, 144);
        drawTitleBar("Select your ride");
        offscreenGraphics.drawImage(roadImage, 0, 50, 0);
        offscreenGraphics.drawImage(cityBackgrounds[4], 0, 40, 0);
        if (carSliding)
        {
            // The slide-in advances per paint, 7 px per frame for 4 frames, then the car is
            // centred.
            if (++slideFrame < 5)
            {
                // With anchor 20 the car's left edge sits at 7, 14, 21 and 28 on frames 1..4, then
                // jumps to centred.
                offscreenGraphics.drawImage(carPreviews[selectedIndex], slideFrame * 7, 60, 20);
            }
            else
            {
                offscreenGraphics.drawImage(carPreviews[selectedIndex], 88, 60, 17);
                carSliding = false;
            }
        }
        else if (carChanging)
        {
            // While the timer rebuilds a preview, "Loading" replaces the car.
            TextPainter.draw("Loading", 88, 94, 2, 1);
        }
        else
        {
            offscreenGraphics.drawImage(carPreviews[selectedIndex], 88, 60, 17);
        }
        offscreenGraphics.setColor(0, 0, 0);
        // Three 8 px rows hold the stat labels, and a second box covers their bar area.
        for (int i = 0; i <= 2; i++)
        {
            offscreenGraphics.drawRect(25, 125 + i * 8, 120, 8);
        }

        offscreenGraphics.drawRect(90, 125, 55, 24);
        TextPainter.draw("Acceleration", 26, 126, 1, 0);
        TextPainter.draw("Top Speed", 26, 134, 1, 0);
        TextPainter.draw("Handling", 26, 142, 1, 0);
        offscreenGraphics.setColor(0, 255, 128);
        // The step rises inside the loop, so one paint draws the three bars at consecutive steps.
        // The first paint uses 0, 1 and 2, and full width is reached on the fourth paint.
        for (int i = 0; i <= 2; i++)
        {
            // Bar width grows with statAnimStep 0..12, which advances up to three times per paint.
            // For example, stat 3 at step 6 gives 3 * 7 * 6 / 12 = 10 px.
            offscreenGraphics.fillRect(88, 126 + i * 8, carStats[selectedIndex][i] * 7 * statAnimStep / 12, 7);
            if (statAnimStep < 12)
            {
                statAnimStep++;
            }
        }

        if (menuMode == 1)
        {
            offscreenGraphics.setColor(255, 255, 255);
            // The highlight sits behind swatch colorIndex, with swatches 14 px apart. The five
            // swatches per car line up with palette files Pal1..Pal5.
            offscreenGraphics.fillRect(161, 93 + colorIndex * 14, 12, 12);
            // Each car has its own five swatches from y 94 to 150, 14 px apart.
            if (carType == 0)
            {
                offscreenGraphics.setColor(255, 9, 9);
                offscreenGraphics.fillRect(162, 94, 10, 10);
                offscreenGraphics.setColor(255, 3, 188);
                offscreenGraphics.fillRect(162, 108, 10, 10);
                offscreenGraphics.setColor(2, 5, 179);
                offscreenGraphics.fillRect(162, 122, 10, 10);
                offscreenGraphics.setColor(171, 188, 187);
                offscreenGraphics.fillRect(162, 136, 10, 10);
                offscreenGraphics.setColor(10, 178, 0);
                offscreenGraphics.fillRect(162, 150, 10, 10);
            }
            else if (carType == 1)
            {
                offscreenGraphics.setColor(242, 70, 28);
                offscreenGraphics.fillRect(162, 94, 10, 10);
                offscreenGraphics.setColor(3, 242, 121);
                offscreenGraphics.fillRect(162, 108, 10, 10);
                offscreenGraphics.setColor(63, 6, 252);
                offscreenGraphics.fillRect(162, 122, 10, 10);
                offscreenGraphics.setColor(139, 2, 204);
                offscreenGraphics.fillRect(162, 136, 10, 10);
                offscreenGraphics.setColor(255, 169, 0);
                offscreenGraphics.fillRect(162, 150, 10, 10);
            }
            else
            {
                offscreenGraphics.setColor(56, 135, 47);
                offscreenGraphics.fillRect(162, 94, 10, 10);
                offscreenGraphics.setColor(227, 91, 179);
                offscreenGraphics.fillRect(162, 108, 10, 10);
                offscreenGraphics.setColor(146, 59, 227);
                offscreenGraphics.fillRect(162, 122, 10, 10);
                offscreenGraphics.setColor(208, 43, 43);
                offscreenGraphics.fillRect(162, 136, 10, 10);
                offscreenGraphics.setColor(60, 62, 228);
                offscreenGraphics.fillRect(162, 150, 10, 10);
            }
        }
        drawBottomPanel();
        TextPainter.draw("Select", 3, 193, 1, 0);
        TextPainter.draw("Back", 173, 193, 1, 2);
    }

    /**
     * Shows the chosen city's map, a clipped view of its city image, its name and its scrolling
     * description. The side arrows are hidden during a championship.
     */
    private void drawTrackSelect()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        // The "Championship" title appears only for a career Race with a championship under way.
        if (gameMode == 101 && raceType == 103 && trackCompleted[0] > 0)
        {
            drawTitleBar("Championship");
        }
        else
        {
            drawTitleBar("Select your race");
        }
        // Three nested fills form the frames behind the map and the city window.
        offscreenGraphics.setColor(128, 128, 255);
        offscreenGraphics.fillRect(16, 33, 74, 59);
        offscreenGraphics.fillRect(89, 44, 68, 57);
        offscreenGraphics.setColor(128, 0, 255);
        offscreenGraphics.fillRect(17, 34, 72, 57);
        offscreenGraphics.fillRect(88, 45, 68, 46);
        offscreenGraphics.setColor(128, 255, 255);
        offscreenGraphics.fillRect(18, 35, 70, 55);
        if (gameMode != 101 || raceType != 103 || trackCompleted[0] <= 0)
        {
            // The side arrows move outward by 0..2 px on a three-tick cycle.
            swayOffset = tick % 3;
            offscreenGraphics.drawImage(arrowImages[2], 6 - swayOffset, 62, 0);
            offscreenGraphics.drawImage(arrowImages[3], 160 + swayOffset, 62, 0);
        }
        offscreenGraphics.drawImage(mapImages[selectedIndex], 19, 36, 0);
        // The clip limits the city image to a 66x44 window. It is drawn from x 76, so its part
        // from x 89 onward shows.
        offscreenGraphics.setClip(89, 46, 66, 44);
        offscreenGraphics.drawImage(cityBackgrounds[selectedIndex], 76, 46, 0);
        offscreenGraphics.setClip(0, 0, 176, 204);
        TextPainter.draw(cityNames[selectedIndex], 92, 92, 1, 0);
        // During a career without a championship, a track already won blinks "Completed", 6 ticks
        // on and 6 off.
        if (trackCompleted[0] == 0 && gameMode == 101 && raceType == 103 && trackCompleted[selectedIndex + 1] == 1 && tick % 12 < 6)
        {
            TextPainter.draw("Completed", 88, 55, 2, 1);
        }
        // Same window logic as the help screen, starting at y 105 with 4 visible lines.
        int endLine;
        if ((endLine = -scrollOffset / 12 + visibleLines) > helpLines.length)
        {
            endLine = helpLines.length;
        }
        for (int i = -scrollOffset / 12; i < endLine; i++)
        {
            if (i != 0 && helpLines[i - 1].equals(""))
            {
                TextPainter.draw(helpLines[i], 16, 105 + 12 * i + scrollOffset - 1, 1, 0);
            }
            else
            {
                TextPainter.draw(helpLines[i], 16, 105 + 12 * i + scrollOffset, 1, 0);
            }
        }

        // Here image 0 marks more text above and image 1 more text below, drawn on the right edge.
        if (scrollOffset < 0)
        {
            offscreenGraphics.drawImage(arrowImages[0], 153, 118, 20);
        }
        if (visibleLines - 1 - scrollOffset / 12 < helpLines.length - 1)
        {
            offscreenGraphics.drawImage(arrowImages[1], 153, 129, 20);
        }
        drawBottomPanel();
        TextPainter.draw("Select", 8, 193, 1, 0);
        TextPainter.draw("Back", 168, 193, 1, 2);
    }

    /**
     * Draws the shop: the selected upgrade icon with its neighbours, the car, the stat bars, cash
     * and, where a level is still open, the price and a red preview of the stat point it adds.
     */
    private void drawUpgradeScreen()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 128);
        offscreenGraphics.setColor(77, 77, 77);
        offscreenGraphics.fillRect(0, 128, 176, 76);
        drawTitleBar("Tune your ride");
        offscreenGraphics.drawImage(roadImage, 0, 94, 0);
        offscreenGraphics.drawImage(cityBackgrounds[4], 0, 85, 0);
        offscreenGraphics.setColor(0, 0, 255);
        offscreenGraphics.fillRect(0, 25, 176, 7);
        offscreenGraphics.fillRect(0, 68, 176, 7);
        offscreenGraphics.setColor(138, 138, 244);
        offscreenGraphics.fillRect(0, 27, 176, 3);
        offscreenGraphics.fillRect(0, 70, 176, 3);
        offscreenGraphics.setColor(165, 181, 218);
        offscreenGraphics.fillRect(0, 32, 176, 35);
        offscreenGraphics.setColor(89, 96, 54);
        offscreenGraphics.fillRect(0, 75, 176, 10);
        // The panel behind the icon cycles through three colours, one per tick.
        swayOffset = tick % 3;
        if (swayOffset == 0)
        {
            offscreenGraphics.setColor(176, 181, 206);
        }
        else if (swayOffset == 1)
        {
            offscreenGraphics.setColor(149, 159, 134);
        }
        else
        {
            offscreenGraphics.setColor(130, 133, 253);
        }
        offscreenGraphics.fillRect(71, 36, 34, 27);
        // The side arrows show only while browsing, not while confirming.
        if (menuMode == 0)
        {
            offscreenGraphics.drawImage(arrowImages[2], 5 + swayOffset, 46, 0);
            offscreenGraphics.drawImage(arrowImages[3], 164 - swayOffset, 46, 0);
        }
        offscreenGraphics.drawImage(carBigImage, 88, 100, 17);
        offscreenGraphics.setColor(0, 0, 0);
        for (int i = 0; i <= 2; i++)
        {
            offscreenGraphics.drawRect(5, 163 + i * 8, 100, 8);
        }

        offscreenGraphics.drawRect(70, 163, 35, 24);
        TextPainter.draw("Acceleration", 6, 164, 1, 0);
        TextPainter.draw("Top Speed", 6, 172, 1, 0);
        TextPainter.draw("Handling", 6, 180, 1, 0);
        offscreenGraphics.setColor(0, 255, 128);
        // Bars are drawn at full width, 7 px per stat point, without the car-select animation.
        for (int i = 0; i <= 2; i++)
        {
            offscreenGraphics.fillRect(67, 164 + i * 8, statLevels[i] * 7, 7);
        }

        TextPainter.draw("Cash", 120, 180, 1, 0);
        TextPainter.draw("" + cash, 170, 180, 1, 2);
        if (menuMode == 0)
        {
            // Neighbouring icons wrap within slots 1..6.
            offscreenGraphics.drawImage(upgradeImages[selectedIndex - 1 < 1 ? 6 : selectedIndex - 1], 30, 34, 0);
            offscreenGraphics.drawImage(upgradeImages[selectedIndex + 1 > 6 ? 1 : selectedIndex + 1], 114, 34, 0);
            // The centre icon bobs 1 px up for 4 ticks out of every 8.
            offscreenGraphics.drawImage(upgradeImages[selectedIndex], 88, 34 - (tick % 8 < 4 ? 0 : 1), 17);
            if (selectedIndex == 0)
            {
                TextPainter.draw("Price", 120, 168, 1, 0);
                TextPainter.draw("" + upgradePrices[selectedIndex][0], 170, 168, 1, 2);
            }
            // A price shows only for levels 0 and 1. Level 2 has no entry in the price row.
            if (upgradeLevels[selectedIndex] == 0 || upgradeLevels[selectedIndex] == 1)
            {
                TextPainter.draw("Price", 120, 168, 1, 0);
                TextPainter.draw("" + upgradePrices[selectedIndex][upgradeLevels[selectedIndex]], 170, 168, 1, 2);
                int i = 0;
                offscreenGraphics.setColor(255, 0, 0);
                // Same slot-to-stat mapping as the purchase in handleUpgradeKey. Example: slot 2
                // raises top speed, so with top speed 3 the red cell sits at x 67 + 21 = 88 on the
                // middle row.
                if (selectedIndex == 1 || selectedIndex == 4)
                {
                    i = 2;
                }
                else if (selectedIndex == 2 || selectedIndex == 5)
                {
                    i = 1;
                }
                else if (selectedIndex == 3 || selectedIndex == 6)
                {
                    i = 0;
                }
                if (upgradeLevels[selectedIndex] < 2)
                {
                    // The red cell previews the stat point a purchase would add.
                    offscreenGraphics.fillRect(67 + statLevels[i] * 7, 164 + i * 8, 7, 7);
                }
            }
        }
        else if (menuMode == 1)
        {
            // Confirm mode swaps the icon for the badge of the current level, or "MAX" at level 2.
            if (upgradeLevels[selectedIndex] == 0)
            {
                offscreenGraphics.drawImage(upgradeStageImages[0], 88, 34, 17);
                // canBuyUpgrade is set and cleared within this one paint.
                canBuyUpgrade = true;
            }
            else if (upgradeLevels[selectedIndex] == 1)
            {
                canBuyUpgrade = true;
                offscreenGraphics.drawImage(upgradeStageImages[1], 88, 34, 17);
            }
            else
            {
                canBuyUpgrade = false;
                TextPainter.draw("MAX", 88, 42, 2, 1);
            }
            if (canBuyUpgrade)
            {
                canBuyUpgrade = false;
                TextPainter.draw("Price", 120, 168, 1, 0);
                TextPainter.draw("" + upgradePrices[selectedIndex][upgradeLevels[selectedIndex]], 170, 168, 1, 2);
                int i = 0;
                offscreenGraphics.setColor(255, 0, 0);
                if (selectedIndex == 1 || selectedIndex == 4)
                {
                    i = 2;
                }
                else if (selectedIndex == 2 || selectedIndex == 5)
                {
                    i = 1;
                }
                else if (selectedIndex == 3 || selectedIndex == 6)
                {
                    i = 0;
                }
                if (upgradeLevels[selectedIndex] < 2)
                {
                    offscreenGraphics.fillRect(67 + statLevels[i] * 7, 164 + i * 8, 7, 7);
                }
            }
        }
        // The left label reads Confirm in confirm mode.
        if (menuMode == 0)
        {
            TextPainter.draw("Select", 8, 193, 1, 0);
        }
        else
        {
            TextPainter.draw("Confirm", 8, 193, 1, 0);
        }
        TextPainter.draw("Back", 168, 193, 1, 2);
    }

    /**
     * Draws the career hub: the fixed city with blinking lights, the saved car, the current choice
     * and, when offered, the championship prompt in place of the normal labels.
     */
    private void drawUndergroundScreen()
    {
        offscreenGraphics.setColor(84, 84, 78);
        offscreenGraphics.fillRect(0, 164, 176, 40);
        offscreenGraphics.drawImage(roadImage, 88, 79, 17);
        drawTitleBar("Go Underground");
        offscreenGraphics.drawImage(cityBackgrounds[3], 0, 30, 0);
        offscreenGraphics.setColor(223, 227, 116);
        // The lights blink on the same cycles as on the main menu, at the fixed hub positions.
        for (int i = 0; i <= 6; i++)
        {
            if (tick % 50 > 15 && tick % 50 < 40 && (i == 0 || i == 4))
            {
                offscreenGraphics.fillRect(undergroundSparkPositions[i][0], undergroundSparkPositions[i][1], 1, 1);
            }
            else if (tick % 16 > 5 && tick % 16 < 13 && (i == 1 || i == 3 || i == 6))
            {
                offscreenGraphics.fillRect(undergroundSparkPositions[i][0], undergroundSparkPositions[i][1], 1, 1);
            }
            else if (tick % 30 > 8 && tick % 30 < 25 && (i == 2 || i == 5))
            {
                offscreenGraphics.fillRect(undergroundSparkPositions[i][0], undergroundSparkPositions[i][1], 1, 1);
            }
        }

        offscreenGraphics.drawImage(carBigImage, 88, 70, 17);
        // Only the current choice is shown. Up/down and left/right step through the four.
        TextPainter.draw(garageItems[selectedIndex], 88, 134, 3, 1);
        drawBottomPanel();
        // The prompt covers the middle of the screen, and its Yes/No labels replace Select/Back.
        if (allStagesCompleted)
        {
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.fillRect(28, 52, 120, 100);
            TextPainter.draw("Congratulations", 88, 72, 1, 1);
            TextPainter.draw("You have completed", 88, 87, 1, 1);
            TextPainter.draw("All five stages", 88, 97, 1, 1);
            TextPainter.draw("Do you want to", 88, 112, 1, 1);
            TextPainter.draw("activate Championship", 88, 122, 1, 1);
            TextPainter.draw("Mode?", 88, 132, 1, 1);
            TextPainter.draw("Yes", 8, 193, 1, 0);
            TextPainter.draw("No", 168, 193, 1, 2);
        }
        else
        {
            TextPainter.draw("Select", 8, 193, 1, 0);
            TextPainter.draw("Back", 168, 193, 1, 2);
        }
    }

    /**
     * Shows the place, time and any prize computed in drawRace. After a championship it also
     * blinks the completion message.
     */
    private static void drawFinishScreen()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        drawTitleBar("");
        offscreenGraphics.drawImage(coverImage, 0, 32, 0);
        // The message blinks 3 ticks on and 3 off, about 0.5 s per cycle.
        if (allLevelsCompleted && tick % 6 < 3)
        {
            TextPainter.draw("Congratulations", 88, 50, 2, 1);
            TextPainter.draw("All Level Completed", 88, 62, 2, 1);
        }
        // Example: finalPosition 2 reads "Finish 2nd", and a race of 3725 s reads 01:02:05 on the
        // next line.
        TextPainter.draw("Finish " + finalPosition + positionSuffix, 88, 116, 2, 1);
        TextPainter.draw(hoursText + ":" + minutesText + ":" + secondsText, 88, 128, 2, 1);
        // The cash line appears only when the race paid, which happens only in a career Race.
        if (prizeCash != 0)
        {
            TextPainter.draw("Cash : " + prizeCash, 88, 140, 2, 1);
        }
        drawBottomPanel();
        TextPainter.draw("Continue", 5, 193, 1, 0);
    }

    /**
     * The exit screen. The timer closes the app once tick passes 60 here.
     */
    private static void drawSplashScreen()
    {
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 176, 204);
        drawTitleBar("");
        // The intro is stopped on every paint while this screen shows.
        introMusic.stopPlayback();
        TextPainter.draw("Underground", 88, 62, 3, 1);
        TextPainter.draw("Racer", 88, 82, 3, 1);
        TextPainter.draw("Powered by", 88, 112, 2, 1);
        TextPainter.draw("Bright Apps", 88, 127, 1, 1);
        TextPainter.draw("www.brightapps.example", 88, 137, 1, 1);
        drawBottomPanel();
    }

    /**
     * Key handling for the title and the main menu. Game actions 1, 2, 5, 6 and 8 are Canvas UP,
     * LEFT, RIGHT, DOWN and FIRE, and key codes 50, 52, 53, 54 and 56 are the digits 2, 4, 5, 6
     * and 8.
     */
    private void handleMainMenuKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (screenId == 11)
        {
            // Any key leaves the title screen.
            selectedIndex = 0;
            showScreen(12);
        }
        else if ((keyCode == -22 || keyCode == 22) && menuMode == 1)
        {
            menuMode = 0;
        }
        else if (gameAction == 8 || keyCode == 53 || keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21)
        {
            if (menuMode == 0)
            {
                if (selectedIndex == 0)
                {
                    // Quick Race goes straight to car select with gameMode 100, which pays
                    // nothing.
                    gameMode = 100;
                    selectedIndex = 0;
                    transitionTo(91);
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 0;
                    gameMode = 101;
                    // -1 means there is no career, so the game goes straight to car select;
                    // otherwise it offers Continue or New Game.
                    if (trackCompleted[0] == -1)
                    {
                        stageNumber = 1;
                        transitionTo(91);
                    }
                    else
                    {
                        menuMode = 1;
                    }
                }
                else if (selectedIndex == 2)
                {
                    try
                    {
                        // The label is set before the toggle. Turning sound off shows "Sound On",
                        // and turning it on shows "Sound Off".
                        if (introMusic.enabled)
                        {
                            introMusic.stopPlayback();
                            mainMenuItems[2] = "Sound On";
                            pauseMenuItems[2] = "Sound On";
                        }
                        else
                        {
                            mainMenuItems[2] = "Sound Off";
                            pauseMenuItems[2] = "Sound Off";
                            stopAllSound();
                            introMusic.playLooped(1);
                        }
                        // All three players flip together. Everything is then stopped, and the
                        // intro restarts only if sound is now on.
                        introMusic.toggle();
                        backgroundMusic.toggle();
                        soundEffect.toggle();
                        stopAllSound();
                        if (introMusic.enabled)
                        {
                            introMusic.playLooped(1);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    repaint();
                }
                else if (selectedIndex == 3)
                {
                    transitionTo(50);
                }
                else if (selectedIndex == 4)
                {
                    transitionTo(41);
                }
                else if (selectedIndex == 5)
                {
                    transitionTo(42);
                }
                else if (selectedIndex == 6)
                {
                    // Item 6 asks the platform to open a link carrying the two subscription
                    // fields. Any failure is ignored.
                    try
                    {
                        ((FakeMIDlet) midlet).platformRequest("http://portal.example/Phone/index.asp?sub_id=" + subscriptionId + "&hash=" + subscriptionHash);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    // The last item exits through screen 20, which closes the app.
                    transitionTo(20);
                }
            }
            else if (selectedIndex == 0)
            {
                // In menuMode 1, option 0 continues the career in the hub and option 1 starts a
                // new one from car select at stage 1.
                transitionTo(101);
            }
            else
            {
                stageNumber = 1;
                transitionTo(91);
            }
        }
        else if (gameAction == 2 || keyCode == 52 || gameAction == 1 || keyCode == 50)
        {
            // Left/up (Canvas.LEFT/UP, keys 4 and 2) move back and wrap; right/down move forward.
            if (menuMode == 0)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    // Wrapping from 0 goes to the last item, Exit.
                    selectedIndex = (byte)(mainMenuItems.length - 1);
                }
            }
            else
            {
                // With only two options, any direction flips between them.
                selectedIndex = selectedIndex == 0 ? (byte) 1 : (byte) 0;
            }
            // The steering image shows the left pose for 5 ticks.
            arrowDirection = 1;
            arrowTimer = 5;
            // Zeroing the counter starts a city slide, during which the item text is hidden.
            leftSlideTicks = 0;
            repaint();
        }
        else if (gameAction == 5 || keyCode == 54 || gameAction == 6 || keyCode == 56)
        {
            if (menuMode == 0)
            {
                selectedIndex++;
                if (selectedIndex > mainMenuItems.length - 1)
                {
                    selectedIndex = 0;
                }
            }
            else
            {
                selectedIndex = selectedIndex == 0 ? (byte) 1 : (byte) 0;
            }
            arrowDirection = 2;
            arrowTimer = 5;
            rightSlideTicks = 0;
            repaint();
        }
    }

    /**
     * Hall of fame keys. After an error, any key returns to high scores; otherwise -22/22 goes
     * back and up/down choose the page.
     */
    private void handleHallOfFameKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (hofError)
        {
            hofError = false;
            showScreen(50);
        }
        else if (keyCode == -22 || keyCode == 22)
        {
            showScreen(50);
        }
        else if (gameAction == 1 || keyCode == 50)
        {
            hofPage = 1;
        }
        else if (gameAction == 6 || keyCode == 56)
        {
            hofPage = 2;
        }
    }

    /**
     * Keys for the three text screens: -22/22 back to the menu, -21/-23 into the race from screen
     * 60, and up/down (and left/right) page through the text.
     */
    private void handleHelpKey(int keyCode)
    {
        if (keyCode == -22 || keyCode == 22)
        {
            transitionTo(12);
        }
        else if ((keyCode == -21 || keyCode == -23) && screenId == 60)
        {
            // Screen 60 leads straight into the race.
            transitionTo(90);
        }
        else
        {
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == 6 || keyCode == 56 || gameAction == 5 || keyCode == 54)
            {
                // Scrolls one page less one line, so the last visible line stays on screen.
                if (visibleLines - scrollOffset / 12 < helpLines.length)
                {
                    arrowDirection = 2;
                    arrowTimer = 5;
                    scrollOffset -= (visibleLines - 1) * 12;
                }
            }
            else if ((gameAction == 1 || keyCode == 50 || gameAction == 2 || keyCode == 52) && scrollOffset < 0)
            {
                arrowDirection = 1;
                arrowTimer = 5;
                scrollOffset += (visibleLines - 1) * 12;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Car select keys. In mode 0 left/right browse the three cars and select moves to the colour
     * choice. In mode 1 up/down change the colour and select confirms the car.
     */
    private void handleCarSelectKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (menuMode == 0)
        {
            if (keyCode == -22 || keyCode == 22)
            {
                selectedIndex = 0;
                transitionTo(12);
            }
            // Select fixes the car and opens the colour choice.
            if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53)
            {
                // The browsed car becomes the chosen car type, and colour choice starts at swatch
                // 0.
                carType = selectedIndex;
                colorIndex = 0;
                menuMode = 1;
            }
            else if (gameAction == 5 || keyCode == 54)
            {
                // Right moves the selection down and left moves it up, wrapping over cars 0..2.
                statAnimStep = 0;
                arrowDirection = 2;
                arrowTimer = 5;
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 2;
                }
                carSliding = true;
                slideFrame = 0;
                repaint();
            }
            else if (gameAction == 2 || keyCode == 52)
            {
                statAnimStep = 0;
                arrowDirection = 1;
                arrowTimer = 5;
                selectedIndex++;
                if (selectedIndex > 2)
                {
                    selectedIndex = 0;
                }
                carSliding = true;
                slideFrame = 0;
                repaint();
            }
        }
        else if (menuMode == 1)
        {
            if (keyCode == -22 || keyCode == 22)
            {
                menuMode = 0;
            }
            if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53)
            {
                // The swatch becomes the palette used for the race and the saved car.
                carPalette = colorIndex;
                for (int i = 0; i <= 2; i++)
                {
                    // Picking a car resets statLevels to its base stats.
                    statLevels[i] = Short.parseShort(("") + carStats[selectedIndex][i]);
                }
                stopAllSound();
                soundEffect.playLooped(1);
                // Quick Race goes to track select without saving anything.
                if (gameMode == 100)
                {
                    transitionTo(92);
                }
                else
                {
                    // A new career starts with 1000 cash and all track flags cleared, with [0] = 0
                    // marking a career in progress. Upgrade slot 0 takes the palette, and
                    // everything is saved before the hub opens.
                    cash = 1000;
                    totalTime = 0;
                    trackCompleted = (new short[]
                            {
                                0, 0, 0, 0, 0, 0
                            });
                    upgradeLevels = (new short[]
                            {
                                (short) carPalette, 0, 0, 0, 0, 0, 0
                            });
                    bonusPoints = 0;
                    profile.save(profile.stats[1], cash, totalTime, carType, trackCompleted, statLevels, upgradeLevels, bonusPoints, profile.difficulty, profile.playerName, profile.hostName);
                    transitionTo(101);
                }
            }
            // Up/down cycle colours 0..4. The preview is rebuilt by the timer while input is off.
            if (gameAction == 1 || keyCode == 50)
            {
                colorIndex--;
                if (colorIndex < 0)
                {
                    colorIndex = 4;
                }
                // Input stays off until the timer has rebuilt the preview, so colour presses
                // cannot pile up.
                inputEnabled = false;
                carChanging = true;
                loadTicks = 0;
                repaint();
            }
            else if (gameAction == 6 || keyCode == 56)
            {
                colorIndex++;
                if (colorIndex > 4)
                {
                    colorIndex = 0;
                }
                inputEnabled = false;
                carChanging = true;
                loadTicks = 0;
                repaint();
            }
        }
    }

    /**
     * Track select keys. -22/22 goes back to car select or the hub, select starts the race on this
     * track, left/right browse tracks, and up/down scroll the text.
     */
    private void handleTrackSelectKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (keyCode == -22 || keyCode == 22)
        {
            if (gameMode == 100)
            {
                transitionTo(91);
            }
            else
            {
                transitionTo(101);
            }
        }
        else if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53)
        {
            // stageNumber is 1-based.
            stageNumber = (byte)(selectedIndex + 1);
            stopAllSound();
            soundEffect.playLooped(1);
            transitionTo(90);
        }
        else if ((gameAction != 2 && keyCode != 52 || trackCompleted[0] > 0 && raceType == 103 && gameMode == 101) && (gameAction != 5 && keyCode != 54 || trackCompleted[0] > 0 && raceType == 103 && gameMode == 101))
        {
            if (gameAction == 1 || keyCode == 50)
            {
                // Same page step as the help screens, one line less than the 4-line window.
                if (scrollOffset < 0)
                {
                    scrollOffset += (visibleLines - 1) * 12;
                    repaint();
                }
            }
            else if ((gameAction == 6 || keyCode == 56) && visibleLines - scrollOffset / 12 < helpLines.length)
            {
                scrollOffset -= (visibleLines - 1) * 12;
                repaint();
            }
        }
        else if (gameAction == 2 || keyCode == 52)
        {
            arrowDirection = 1;
            arrowTimer = 5;
            // A new track resets the scroll and loads its text for the new selectedIndex.
            selectedIndex--;
            if (selectedIndex < 0)
            {
                selectedIndex = 4;
            }
            scrollOffset = 0;
            loadTextForScreen(92);
            repaint();
        }
        else if (gameAction == 5 || keyCode == 54)
        {
            arrowDirection = 2;
            arrowTimer = 5;
            selectedIndex++;
            if (selectedIndex > 4)
            {
                selectedIndex = 0;
            }
            scrollOffset = 0;
            loadTextForScreen(92);
            repaint();
        }
    }

    /**
     * Shop keys. In browse mode, select opens confirmation and -22/22 saves and leaves. In confirm
     * mode, select buys and -22/22 goes back to browsing.
     */
    private void handleUpgradeKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (keyCode == -22 || keyCode == 22)
        {
            if (menuMode == 0)
            {
                // Backing out of the shop saves cash, stats and upgrade levels.
                profile.save(profile.stats[1], cash, profile.points, profile.mode, profile.carUnlocks, statLevels, upgradeLevels, profile.level, profile.difficulty, profile.playerName, profile.hostName);
                transitionTo(101);
            }
            else
            {
                menuMode = 0;
                repaint();
            }
        }
        else if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53)
        {
            if (menuMode == 0)
            {
                // Select in browse mode only opens confirmation; the purchase needs a second
                // select.
                menuMode = 1;
            }
            else if (menuMode == 1)
            {
                // Slot 0 is the palette and can never be bought, and level 2 is the maximum.
                if (selectedIndex != 0 && upgradeLevels[selectedIndex] < 2 && cash >= upgradePrices[selectedIndex][upgradeLevels[selectedIndex]])
                {
                    int i = 0;
                    // Slots 1 and 4 raise handling, 2 and 5 top speed, 3 and 6 acceleration
                    // (statLevels order: acceleration, top speed, handling). Slot 5's level also
                    // sets the nitro recharge rate.
                    if (selectedIndex == 1 || selectedIndex == 4)
                    {
                        i = 2;
                    }
                    else if (selectedIndex == 2 || selectedIndex == 5)
                    {
                        i = 1;
                    }
                    else if (selectedIndex == 3 || selectedIndex == 6)
                    {
                        i = 0;
                    }
                    // Example: slot 3 at level 0 costs 1000. With 1200 cash, acceleration rises by
                    // one, cash drops to 200 and slot 3 moves to level 1.
                    statLevels[i]++;
                    // The price is read before upgradeLevels is incremented. Reversing the two
                    // lines would charge the next tier's price, and at level 2 would index past
                    // the row.
                    cash -= upgradePrices[selectedIndex][upgradeLevels[selectedIndex]];
                    upgradeLevels[selectedIndex]++;
                    stopAllSound();
                    soundEffect.playLooped(1);
                }
            }
            repaint();
        }
        else if (gameAction == 2 || keyCode == 52)
        {
            if (menuMode == 0)
            {
                statAnimStep = 0;
                arrowDirection = 1;
                arrowTimer = 5;
                selectedIndex--;
                // Browsing wraps within slots 1..6, skipping the palette slot.
                if (selectedIndex < 1)
                {
                    selectedIndex = 6;
                }
            }
            repaint();
        }
        else if (gameAction == 5 || keyCode == 54)
        {
            if (menuMode == 0)
            {
                statAnimStep = 0;
                arrowDirection = 2;
                arrowTimer = 5;
                selectedIndex++;
                if (selectedIndex > 6)
                {
                    selectedIndex = 1;
                }
            }
            repaint();
        }
    }

    /**
     * Hub keys. While the championship prompt shows, only its Yes and No codes act. Otherwise
     * select opens Free Run, Race or the shop or goes back to the menu, and the direction keys
     * move through the four choices.
     */
    private void handleUndergroundKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (allStagesCompleted)
        {
            if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21)
            {
                // Accepting the prompt starts the championship at race 1 and saves it.
                trackCompleted[0] = 1;
                profile.save(profile.stats[1], profile.timeBest, profile.points, profile.mode, trackCompleted, profile.rewards, profile.levelFlags, profile.level, profile.difficulty, profile.playerName, profile.hostName);
                // The championship always runs as Race mode, so its wins pay and save.
                raceType = 103;
                transitionTo(92);
            }
            else if (keyCode == -22 || keyCode == 22)
            {
                // Declining only hides the prompt; it appears again the next time the hub is
                // entered.
                allStagesCompleted = false;
            }
        }
        else if (keyCode == -22 || keyCode == 22)
        {
            // Leaving the hub resets its cursor and mode.
            selectedIndex = 0;
            menuMode = 0;
            transitionTo(12);
        }
        else if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53)
        {
            if (selectedIndex == 0)
            {
                // Free Run (102) neither pays nor saves; Race (103) does both.
                raceType = 102;
                transitionTo(92);
            }
            else if (selectedIndex == 1)
            {
                raceType = 103;
                transitionTo(92);
            }
            else if (selectedIndex == 2)
            {
                transitionTo(93);
            }
            else
            {
                selectedIndex = 0;
                menuMode = 0;
                transitionTo(12);
            }
        }
        else if (gameAction == 2 || keyCode == 52 || gameAction == 1 || keyCode == 50)
        {
            arrowDirection = 1;
            arrowTimer = 5;
            selectedIndex--;
            if (selectedIndex < 0)
            {
                selectedIndex = (byte)(garageItems.length - 1);
            }
            repaint();
        }
        else if (gameAction == 5 || keyCode == 54 || gameAction == 6 || keyCode == 56)
        {
            arrowDirection = 2;
            arrowTimer = 5;
            selectedIndex++;
            if (selectedIndex > garageItems.length - 1)
            {
                selectedIndex = 0;
            }
            repaint();
        }
    }

    /**
     * Results keys. Only the -21/21 and -23/23 codes continue, and FIRE does nothing here.
     */
    private void handleFinishKey(int keyCode)
    {
        getGameAction(keyCode);
        if (keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21)
        {
            // After the final championship race, the high scores screen comes next.
            if (allLevelsCompleted)
            {
                allLevelsCompleted = false;
                transitionTo(50);
            }
            else if (gameMode == 101)
            {
                // A career goes back to the hub, and a Quick Race to the main menu.
                transitionTo(101);
            }
            else if (gameMode == 100)
            {
                transitionTo(12);
            }
        }
    }

    /**
     * In-race keys. With menuMode 0 the keys steer, brake and toggle nitro; select opens the pause
     * menu. In the pause menu up/down move and select acts; -22/22 closes the pause menu or the
     * Resume overlay.
     */
    private void handlePauseKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // A select key while racing opens the pause menu instead of doing anything in the race.
        if ((keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21) && menuMode == 0)
        {
            // Opening the pause menu stops the timer's drawing, so the handler repaints itself.
            menuMode = 1;
            paused = true;
            repaint();
            serviceRepaints();
        }
        else if ((keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21) && menuMode == 2)
        {
            menuMode = 0;
            paused = false;
            repaint();
            serviceRepaints();
        }
        else if (keyCode == -22 || keyCode == 22)
        {
            if (menuMode > 0)
            {
                paused = false;
                menuMode = 0;
                repaint();
                serviceRepaints();
            }
        }
        else if (menuMode > 0)
        {
            // Up/down wrap over the four pause items.
            if (gameAction == 1 || keyCode == 50)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = (byte)(pauseMenuItems.length - 1);
                }
                repaint();
            }
            else if (gameAction == 6 || keyCode == 56)
            {
                selectedIndex++;
                if (selectedIndex > pauseMenuItems.length - 1)
                {
                    selectedIndex = 0;
                }
                repaint();
            }
            else if ((keyCode == -23 || keyCode == 23 || keyCode == -21 || keyCode == 21 || gameAction == 8 || keyCode == 53) && menuMode == 1)
            {
                if (selectedIndex == 0)
                {
                    paused = false;
                    menuMode = 0;
                    selectedIndex = 0;
                    // Restart keeps the loaded assets and only resets the race state.
                    resetRace();
                }
                else if (selectedIndex == 1)
                {
                    // paused stays true here, so the fade-out is not drawn. advanceFade still
                    // runs, and showScreen clears paused about 7 ticks later.
                    menuMode = 0;
                    selectedIndex = 0;
                    backgroundMusic.stopPlayback();
                    transitionTo(12);
                }
                else if (selectedIndex == 2)
                {
                    try
                    {
                        // Same toggle as on the main menu, but the race loop is what stops or
                        // restarts.
                        if (introMusic.enabled)
                        {
                            backgroundMusic.stopPlayback();
                            mainMenuItems[2] = "Sound On";
                            pauseMenuItems[2] = "Sound On";
                        }
                        else
                        {
                            mainMenuItems[2] = "Sound Off";
                            pauseMenuItems[2] = "Sound Off";
                            stopAllSound();
                            backgroundMusic.playLooped(100);
                        }
                        introMusic.toggle();
                        backgroundMusic.toggle();
                        soundEffect.toggle();
                        stopAllSound();
                        if (introMusic.enabled)
                        {
                            backgroundMusic.playLooped(100);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (selectedIndex == 3)
                {
                    // paused is cleared so the fade-out to the exit screen is drawn.
                    paused = false;
                    transitionTo(20);
                }
                repaint();
            }
        }
        else if (menuMode == 0)
        {
            // The steering flags are set on press, and handleRaceKeyReleased clears them.
            if (gameAction == 2 || keyCode == 52)
            {
                playerCar.steerLeft = true;
            }
            else if (gameAction == 5 || keyCode == 54)
            {
                playerCar.steerRight = true;
            }
            else if (gameAction == 6 || keyCode == 56 || keyCode == 55 || keyCode == 57)
            {
                // Down, 8, 7 and 9 set rightHeld.
                rightHeld = true;
            }
            else if (gameAction == 8 || keyCode == 53)
            {
                // Nitro toggles only with more than 5 points; below that it is forced off.
                if (nitroLevel > 5)
                {
                    nitroEnabled = !nitroEnabled;
                }
                else
                {
                    nitroEnabled = false;
                }
            }
        }
    }

    /**
     * Clears the steering flags and rightHeld when their keys are released.
     */
    private void handleRaceKeyReleased(int keyCode)
    {
        int gameAction;
        // Releasing either left or right clears both steering flags.
        if ((gameAction = getGameAction(keyCode)) != 2 && keyCode != 52 && gameAction != 5 && keyCode != 54)
        {
            if (gameAction == 6 || keyCode == 56 || keyCode == 55 || keyCode == 57)
            {
                rightHeld = false;
            }
        }
        else
        {
            playerCar.steerLeft = false;
            playerCar.steerRight = false;
        }
    }

    // A non-zero type is the screen shown once the fade has run
    private void startFade(int type, int step)
    {
        // Sets up a new fade, replacing any fade still running. A fade-in uses type 0, and a
        // fade-out passes its target screen.
        fadeWidth = 176;
        fadeHeight = 204;
        fadeType = type;
        fadeTarget = step;
        fadeStep = 0;
        fadeDone = false;
        fadeRepeats = 1;
    }

    private void drawFade(Graphics g)
    {
        if (!fadeDone)
        {
            g.setColor(0, 0, 0);
            // Black bars repeat every 8 rows. In a fade-in the bar height 8 - fadeStep shrinks; in
            // a fade-out fadeStep + 1 grows. For example, fade-in step 3 covers rows y+4..y+8.
            for (int y = 0; y < fadeHeight; y += 8)
            {
                if (fadeType == 0)
                {
                    g.fillRect(0, y + (fadeStep + 1), fadeWidth, 8 - fadeStep);
                }
                else
                {
                    g.fillRect(0, y + (8 - fadeStep), fadeWidth, fadeStep + 1);
                }
            }

        }
    }

    // Returns 1 when the fade has just finished
    public final int advanceFade()
    {
        // Advances one stripe step per timer tick and reports 1 on the call that ends the fade.
        if (!fadeDone && fadeRepeats != 0)
        {
            if (++fadeStep >= 8)
            {
                fadeStep = 0;
            }
            if (fadeStep == 7)
            {
                // startFade sets fadeRepeats to 1, so the fade ends on the 7th call (fadeStep
                // 1..7), about 580 ms at 83 ms per tick. Only a fade-in (type 0) sets fadeDone. A
                // fade-out leaves fadeDone false with fadeRepeats now 0, so drawFade keeps
                // painting its last, almost fully black step until enterScreen starts the next
                // fade-in.
                if (fadeRepeats > 0 && --fadeRepeats == 0)
                {
                    if (fadeType == 0)
                    {
                        fadeDone = true;
                    }
                    return 1;
                }
                fadeStep = 0;
                fadeDone = false;
            }
        }
        return 0;
    }

    /**
     * Runnable body for loadThread. It is empty, so that thread ends as soon as it starts.
     */
    public final void run()
    {
    }

    /**
     * Repeats the static initializer's MultiME call and restores the two statics that
     * staticSuperCleaningRoutine leaves in a state unfit for a new run.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("p");
        inputEnabled = true;
        transitionCount = 0;
    }

    /**
     * Per-screen dispatch of key presses. Nothing acts while inputEnabled is false.
     */
    public void __keyPressed(int keyCode)
    {
        // All keys are ignored during fades and colour rebuilds.
        if (inputEnabled)
        {
            if (screenId == 90)
            {
                handlePauseKey(keyCode);
            }
            else if (screenId == 11 || screenId == 12)
            {
                handleMainMenuKey(keyCode);
            }
            else if (screenId == 50)
            {
                if (keyCode == -22 || keyCode == 22)
                {
                    transitionTo(12);
                }
            }
            else if (screenId == 97)
            {
                handleHallOfFameKey(keyCode);
            }
            else if (screenId == 42 || screenId == 41 || screenId == 60)
            {
                handleHelpKey(keyCode);
            }
            else if (screenId == 91)
            {
                handleCarSelectKey(keyCode);
            }
            else if (screenId == 92)
            {
                handleTrackSelectKey(keyCode);
            }
            else if (screenId == 93)
            {
                handleUpgradeKey(keyCode);
            }
            else if (screenId == 101)
            {
                handleUndergroundKey(keyCode);
            }
            else if (screenId == 70)
            {
                handleFinishKey(keyCode);
            }
            else if (screenId == 32 && (keyCode == -22 || keyCode == 22))
            {
                // -22/22 cancels the score upload while "Connecting..." is shown.
                httpClient.cancel();
            }
        }
    }

    /**
     * Repeats are passed to MultiME like presses.
     */
    public void keyRepeated(int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Held keys repeat no action on any screen.
     */
    public void __keyRepeated(int keyCode)
    {
    }

    /**
     * Releases are not gated by inputEnabled. In a race they end steering and braking, and on high
     * scores a release of the -21/21 or -23/23 codes starts the upload.
     */
    public void __keyReleased(int keyCode)
    {
        if (screenId == 90)
        {
            handleRaceKeyReleased(keyCode);
        }
        else if (screenId == 50 && (keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23))
        {
            // Upload requests go through showScreen(96), which shows the connecting screen at once
            // and ends on the hall of fame.
            showScreen(96);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Resets every static so a later instance rebuilds its assets. It leaves inputEnabled false,
     * and staticClinitSuperClone sets it back to true.
     */
    public static void staticSuperCleaningRoutine()
    {
        // Each value goes back to its declared default, except inputEnabled, which is left false.
        stageNumber = 0;
        tick = 0;
        scrollOffset = 0;
        scrollLimit = 0;
        // With the buffer nulled, the next constructor's null check creates it again.
        offscreenGraphics = null;
        offscreenImage = null;
        roadImage = null;
        arrowImages = null;
        spriteScene = null;
        carPreviews = null;
        loadingFrames = null;
        mapImages = null;
        upgradeStageImages = null;
        upgradeImages = null;
        cityBackgrounds = null;
        blurImage = null;
        meterImage = null;
        carSliding = false;
        rightHeld = false;
        inputEnabled = false;
        canBuyUpgrade = false;
        slideFrame = 0;
        colorIndex = 0;
        gameMode = 0;
        racePosition = 0;
        nitroLevel = 0;
        nitroRechargeRate = 0;
        cash = 0;
        finalPosition = 0;
        // playerCar and the sound players are nulled, so nothing may paint or play until a new
        // canvas is constructed.
        playerCar = null;
        paletteData = null;
        spriteData = null;
        loadingPalette = null;
        rivalCars = null;
        carStats = null;
        upgradePrices = null;
        menuSparkPositions = null;
        undergroundSparkPositions = null;
        statLevels = null;
        upgradeLevels = null;
        panelOffset = 0;
        headerOffset = 0;
        arrowTimer = 0;
        panelImage = null;
        topBarImage = null;
        titleImage = null;
        coverImage = null;
        carBigImage = null;
        wheelFrontImage = null;
        wheelBackImage = null;
        logoImage = null;
        steeringImages = null;
        boosterImages = null;
        arrowDirection = 0;
        statAnimStep = 0;
        finishDelay = 0;
        raceTicks = 0;
        raceHours = 0;
        raceMinutes = 0;
        raceSeconds = 0;
        prizeCash = 0;
        carPalette = 0;
        carVariant = 0;
        raceType = 0;
        totalTime = 0;
        loadTicks = 0;
        carType = 0;
        random = null;
        nitroEnabled = false;
        allStagesCompleted = false;
        isVisible = false;
        loaded = false;
        playerCarInitialized = false;
        carChanging = false;
        allLevelsCompleted = false;
        raceFinished = false;
        hoursText = null;
        minutesText = null;
        secondsText = null;
        positionSuffix = null;
        trackCompleted = null;
        bonusPoints = 0;
        introMusic = null;
        backgroundMusic = null;
        soundEffect = null;
        transitionCount = 0;
    }

    /** The game tick's task class (the tick itself is in the constructor). */
    public static abstract class s extends TimerTask
    {

        /**
         * Reports this class to MultiME under the name "s" when it loads. staticClinitSuperClone
         * repeats that call.
         */
        static 
        {
            MultiME.classLoaded("s");
        }

        public static void staticClinitSuperClone()
        {
            MultiME.classLoaded("s");
        }

        public static void staticSuperCleaningRoutine()
        {
        }
    }

    /** The thread class that enters a screen (its run is in showScreen). */
    public static class v extends Thread
    {

        /**
         * Reports this class to MultiME under the name "v" when it loads. staticClinitSuperClone
         * repeats that call.
         */
        static 
        {
            MultiME.classLoaded("v");
        }

        public static void staticClinitSuperClone()
        {
            MultiME.classLoaded("v");
        }

        public static void staticSuperCleaningRoutine()
        {
        }
    }
}
