/*
 * Boots the application and runs its main loop. The constructor loads localised strings and help
 * text, creates the high-score table, and builds the menu and race screens. startApp shows the
 * menu and starts a thread running run. Each pass of that loop ticks the current screen with
 * runFrame, then switches between menu and race when the screen asks for it or when
 * setPendingState has queued a request. pauseApp ends the loop by clearing gameThread, and
 * destroyApp sets exitRequested and waits for the thread to stop the screens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet2 extends FakeMIDlet implements Runnable {

    private FakeDisplay display;
    private RaceScreen2 raceScreen;
    private MainMenuScreen menuScreen;

    /**
     * Stays true until showGame first runs; startApp uses it to choose between starting the menu
     * afresh and resuming the current screen.
     */
    private boolean firstStart = true;

    private static final int SCREEN_MENU = 0;
    private static final int SCREEN_GAME = 1;

    /**
     * SCREEN_MENU or SCREEN_GAME once started, and -1 before startApp.
     */
    private int currentScreen = -1;

    private boolean exitRequested = false;
    private boolean finished = false;
    /**
     * True when the next showGame should begin a new race rather than continue the current one.
     */
    private boolean pendingState;
    /**
     * The loop runs only while its thread is this one; pauseApp nulls it so the running loop ends,
     * and startApp then starts a fresh thread.
     */
    private Thread gameThread;
    public ScoreTable2 highScores;

    static {
        MultiME.classLoaded("ez");
    }
    /**
     * Localised strings in file order; null after staticSuperCleaningRoutine until a constructor
     * loads them again.
     */
    private static String[] strings;

    public String getString(int index) {
        return strings[index];
    }

    /**
     * Help entries follow the first 24 strings in the same array, so index 0 reads strings[24].
     */
    public static String getHelpString(int index) {
        return strings[24 + index];
    }

    /**
     * Requested screen switch, or -1 for none; setPendingState and run set it, and handlePending
     * takes and clears it.
     */
    private int pendingAction = -1;
    /**
     * Set by destroyApp so the loop does not call notifyDestroyed for an exit that is already
     * under way.
     */
    private boolean skipNotify = false;
    private boolean paused = false;

    /**
     * Any exception during loading or setup is printed, and the MIDlet ends itself through
     * notifyDestroyed.
     */
    public MainMidlet2() {
        DataInputStream dis = null;

        try {
            String locale = null;
            try {
                // A missing property makes locale.length() throw, and the catch leaves locale
                // null, so the English files are used. A value such as "en-US" is cut to "en".
                locale =
                        System.getProperty("microedition.locale");

                if (locale.length() > 2) {
                    locale =
                            locale.substring(0,
                            2);
                }
            } catch (Exception e) {
            }

            String fileNameAddition;

            if (locale != null) {
                fileNameAddition =
                        "/" + locale.toLowerCase();
            } else {
                fileNameAddition =
                        "/en";
            }


            // load string resource
            InputStream is =
                    MultiME.getResourceAsStream(MainMidlet2.this.getClass(),
                    fileNameAddition, "ez" );

            if (is == null) {
                is =
                        MultiME.getResourceAsStream(MainMidlet2.this.getClass(),
                        "/en", "ez" );
            }

            dis =
                    new DataInputStream(is);

            // The string file starts with one signed byte giving the count, followed by that many
            // readUTF strings.
            int count = dis.readByte();
            strings =
                    new String[count];
            for (int i = 0; i < count; ++i) {
                strings[i] =
                        dis.readUTF();
            }

            is.close();

            // load help
            is =
                    MultiME.getResourceAsStream(MainMidlet2.this.getClass(),
                    fileNameAddition + ".hlp", "ez" );

            if (is == null) {
                is =
                        MultiME.getResourceAsStream(MainMidlet2.this.getClass(),
                        "/en.hlp", "ez" );
            }

            dis =
                    new DataInputStream(is);

            // The help file holds a single readUTF string.
            String helpText = dis.readUTF();

            is.close();

            try {
                // Four rows of one entry each, where a lower score is better, filled by default
                // with "aaa" and 90000. If the table cannot be built, the game runs with
                // highScores null.
                this.highScores =
                        new ScoreTable2("HallOfFame", "aaa", 90000, 4, 1, false);
            } catch (Throwable t) {
                this.highScores =
                        null;
            }

            display =
                    FakeDisplay.getDisplay(this);

            menuScreen =
                    new MainMenuScreen();
            menuScreen.setMidlet(MainMidlet2.this);
            menuScreen.setInfoText(helpText);
            menuScreen.setScores(highScores);
            // setMidlet has to come before initMenus, which reads its labels through getString.
            menuScreen.initMenus(null);
            menuScreen.setCommandListener(menuScreen);

            Placeholder settingsModel = new Placeholder();

            raceScreen =
                    new RaceScreen2();
            raceScreen.setMidlet(MainMidlet2.this);
            raceScreen.initMenus(settingsModel);
            // The menu screen receives the commands picked from both screens' menus.
            raceScreen.setCommandListener(menuScreen);

            MusicPlayer2.init(MainMidlet2.this);

            menuScreen.setNextScreen(raceScreen);

            GameScreen4.setShowBackCommand(raceScreen.isMenuActive());
        } catch (Exception ex) {
            ex.printStackTrace();

            notifyDestroyed();
        }

    }

    /**
     * Clears the pause and exit flags before deciding what to show. Because firstStart only turns
     * false in showGame, every startApp before the first race starts the menu again.
     */
    public void startApp() {
        try {

            this.skipNotify =
                    false;
            this.paused =
                    false;
            finished =
                    false;

            if (firstStart) {
                menuScreen.start();
                EmptyTask.doNothing();
                display.setCurrent(this.menuScreen);

                pendingAction =
                        -1;

                currentScreen =
                        SCREEN_MENU;
            } else {
                if (currentScreen == SCREEN_MENU) {
                    this.menuScreen.resume();
                } else {
                    this.raceScreen.resume();
                }
            }

            // A thread lasts only until pauseApp nulls it, so each resume after a pause starts a
            // new one.
            if (this.gameThread == null) {
                gameThread =
                        new Thread(this);
                gameThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            notifyDestroyed();
        }

    }

    /**
     * Does not wait for the loop; the running thread sees paused or a replaced gameThread, leaves
     * the loop and pauses the current screen itself.
     */
    public void pauseApp() {


        this.paused = true;
        this.gameThread =
                null;
    }

    /**
     * join waits while the loop stops the current screen and calls onExit on both screens; when
     * there is no thread, as after pauseApp, nothing waits.
     */
    public void destroyApp(boolean unconditional) {

        this.exitRequested =
                true;

        try {
            if (this.gameThread != null) {
                this.skipNotify =
                        true;
                this.gameThread.join();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Always queues a switch to the race screen; value only chooses whether showGame begins a new
     * race.
     */
    public void setPendingState(boolean value) {
        this.pendingState =
                value;
        synchronized (this) {
            this.pendingAction =
                    SCREEN_GAME;
        }
    }

    /**
     * Leaves the race stopped, when it asked to go back and its menu is inactive, or paused
     * otherwise. Then it restarts the menu, files pending race results into the table and saves
     * it.
     */
    private void showMenu() {
        if (currentScreen == SCREEN_MENU) {
            return;
        }

        currentScreen =
                SCREEN_MENU;


        if (this.raceScreen.isBackRequested() &&
                !this.raceScreen.isMenuActive()) {
            this.raceScreen.stop();
            GameScreen4.setShowBackCommand(this.raceScreen.isMenuActive());
        } else {
            if (!((GameScreen4) this.raceScreen).isPaused()) {
                this.raceScreen.pause();
                GameScreen4.setShowBackCommand(this.raceScreen.isMenuActive());
            } else {
                GameScreen4.setShowBackCommand(this.raceScreen.isMenuActive());
            }
        }

        this.menuScreen.start();

        this.menuScreen.resetTimer();

        // Moves each pending race result, one a stage in stage order, into its stage's row.
        int row = 0;
        while (this.raceScreen.hasExtraInfo()) {
            if (this.highScores != null) {
                this.highScores.insert(row++, this.raceScreen.getExtraText(),
                        this.raceScreen.getScore());
            }

            // onPause runs whether or not a table exists, and the loop ends only when hasExtraInfo
            // turns false.
            this.raceScreen.onPause();
        }

        try {
            // A null table throws here and the exception is swallowed, as is any save failure.
            this.highScores.save();
        } catch (Exception ex) {
        }


        // When the race reports busy, the menu's onStart runs instead of the menu being put on
        // display here.
        if (this.raceScreen.isBusy()) {
            this.menuScreen.onStart();
        } else {
            display.setCurrent(this.menuScreen);
        }
    }

    private void handlePending() {
        // Taken and cleared before running.
        int action;
        synchronized (this) {
            action = this.pendingAction;
            this.pendingAction = -1;
        }
        switch (action) {
            case SCREEN_GAME:
                showGame();

                break;
            case SCREEN_MENU:
                showMenu();
        }
    }

    public void exitRequested() {
        exitRequested =
                true;
    }

    /**
     * With pendingState set, a new race begins: the previous race is stopped unless it already
     * asked to go back or this is the first start, row 0's best score (or 0 without a table) goes
     * to onDelta, and the race starts. Without it, a race that asked to go back is restarted and
     * any other race is resumed.
     */
    private void showGame() {
        GameScreen4.setShowBackCommand(true);
        this.menuScreen.stop();
        currentScreen = SCREEN_GAME;

        if (pendingState) {
            if (!this.raceScreen.isBackRequested() && !firstStart) {
                this.raceScreen.stop();
            }

            this.raceScreen.repaint();

            if (highScores != null) {
                this.raceScreen.onDelta(this.highScores.getScore(0, 0));
            } else {
                this.raceScreen.onDelta(0);
            }

            this.raceScreen.start();
            display.setCurrent(this.raceScreen);
        } else {
            if (this.raceScreen.isBackRequested()) {
                this.raceScreen.start();
            } else {
                this.raceScreen.resume();
            }

            display.setCurrent(this.raceScreen);
        }

        firstStart = false;
    }

    public void run() {
        boolean menuActive;

        // Caches raceScreen.isMenuActive so the back-command flag is pushed only when that value
        // changes.
        menuActive = this.raceScreen.isMenuActive();

        // Runs until exit or pause, or until this thread is no longer gameThread. Each pass ticks
        // the current screen and then applies at most one screen switch.
        while (!this.finished && !this.paused && Thread.currentThread() == this.gameThread) {
            boolean doAction = false;

            // A ready menu queues the race and a race that wants to go back queues the menu,
            // unless a request is already waiting.
            if (currentScreen == SCREEN_MENU) {
                ((GameScreen4) this.menuScreen).runFrame();

                doAction = menuScreen.isMenuReady();

                if (doAction && pendingAction == -1) {
                    pendingAction = SCREEN_GAME;
                }
            } else if (currentScreen == SCREEN_GAME) {
                ((GameScreen4) raceScreen).runFrame();

                doAction = this.raceScreen.isBackRequested();

                if (doAction && pendingAction == -1) {
                    pendingAction = SCREEN_MENU;
                }
            }

            if (doAction || pendingAction != -1) {
                handlePending();
            } else {
                if (menuActive != this.raceScreen.isMenuActive()) {
                    menuActive = this.raceScreen.isMenuActive();

                    GameScreen4.setShowBackCommand(menuActive);
                }
            }

            // Exit is checked after any switch, so the screen stopped is the one that is current
            // after this pass.
            if (exitRequested) {
                if (currentScreen == SCREEN_MENU) {
                    menuScreen.stop();
                } else {
                    raceScreen.stop();
                }

                finished = true;
            }
        }



        // Only a finished loop calls onExit and notifyDestroyed; a loop that ended because of
        // pauseApp pauses the current screen instead.
        if (finished) {
            raceScreen.onExit();
            ((GameScreen4) menuScreen).onExit();

            if (!this.skipNotify) {
                notifyDestroyed();
            }
        }

        if (this.paused) {
            if (currentScreen == SCREEN_MENU) {
                ((GameScreen4) menuScreen).pause();
            } else {
                this.raceScreen.pause();
            }
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ez");
    }

    /**
     * Nulls the loaded strings, so getString fails until a new instance loads them.
     */
    public static void staticSuperCleaningRoutine() {
        strings = null;

    }
}
