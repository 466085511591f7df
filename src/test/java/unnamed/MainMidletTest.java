/*
 * Runs the MainMidlet game through the emulator, following the numbered screens of its MainCanvas
 * by screenId and sending keys only once MainCanvas.inputEnabled is set. Helpers reach the main
 * menu, move its selection, start a career and shorten races by writing car distances directly.
 * The tests cover a quick race, race keys and pausing, the career shop and prizes saved across
 * runs, upgrades kept over a quick race, the championship end with upload to a local ScoreServer,
 * a cancelled and a refused upload, and the menu's sound, help, about, portal link and exit. There
 * is no per-test reset: the sign-in record is written only when no store exists, and newCareer
 * confirms over an existing career.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import multime.Emulator;
import scoreserver.ScoreServer;

/**
 * The game's jobs, started from the launcher's list with the device's keys. Screens: 11 title,
 * 12 main menu, 91 car select, 92 track select, 90 race, 70 finish, 101 career hub, 93 shop, 50
 * high scores, 32 connecting, 97 hall of fame, 41 help, 42 about, 20 closing screen.
 */
public class MainMidletTest {

    static final int SOFT1 = Emulator.SOFT1, SOFT2 = Emulator.SOFT2, SELECT = Emulator.SELECT,
            UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;

    /**
     * The canvas found by screen(); startToMenu clears it so a new run's canvas is picked up
     * instead of the last one.
     */
    static MainCanvas canvas;

    /** Starts the game from the launcher and waits for the title, then the main menu. */
    static void startToMenu() throws Exception {
        Emulator.boot();
        // The portal sign-in record holds "abc, xyz", 8 bytes. Its parts reappear later as the
        // hall of fame name "abc" and in the portal link's "sub_id=abc&hash=xyz".
        if (RecordStore.listRecordStores() == null) {
            // The portal's sign-in, which the game only reads.
            RecordStore store = RecordStore.openRecordStore("mainmidlet.hovrauth", true);
            store.addRecord("abc, xyz".getBytes(), 0, 8);
            store.closeRecordStore();
        }
        canvas = null;
        Emulator.start("unnamed.MainMidlet");
        // The title is screen 11; DOWN moves on to the main menu, 12.
        screen(11);
        Emulator.press(DOWN);
        screen(12);
    }

    /** Waits up to twenty seconds until the canvas shows the screen and takes keys. */
    static void screen(int id) throws InterruptedException {
        // 400 rounds of 50 ms, about twenty seconds. Each round takes the current screen if it is
        // a MainCanvas, so the assertions after the loop see the newest canvas.
        for (int n = 0; n < 400 && !(canvas != null && canvas.screenId == id && MainCanvas.inputEnabled); n++) {
            if (Emulator.current() instanceof MainCanvas) {
                canvas = (MainCanvas) Emulator.current();
            }
            Thread.sleep(50);
        }
        assertEquals(id, canvas.screenId);
        assertTrue(MainCanvas.inputEnabled);
    }

    /** Moves the main menu's or the hub's selection to item. */
    static void select(int item) throws InterruptedException {
        // The hub has 4 items and the main menu 8, and the key is chosen to go the shorter way
        // round. Example: on the main menu at 0 going to 7, (7 - 0 + 8) % 8 = 7 > 4, so LEFT;
        // going to 2 gives 2, so RIGHT. Keys are pressed until selectedIndex matches, then SELECT.
        int items = canvas.screenId == 101 ? 4 : 8;
        int key = (item - canvas.selectedIndex + items) % items > items / 2 ? LEFT : RIGHT;
        while (canvas.selectedIndex != item) {
            Emulator.press(key);
        }
        Emulator.press(SELECT);
    }

    /** Exits from the main menu through the closing screen back to the launcher's list. */
    static void exit() throws InterruptedException {
        // Item 7 leads to the closing screen, 20, and from there to the launcher's list.
        select(7);
        screen(20);
        Emulator.waitFor(List.class);
    }

    /** Starts a new career (confirmed where one exists) with the first car, up to the hub. */
    static void newCareer() throws Exception {
        startToMenu();
        select(1);
        // menuMode 1 means a career exists and a choice is shown; DOWN then SELECT starts a new
        // career over it.
        if (canvas.menuMode == 1) {
            Emulator.press(DOWN);
            Emulator.press(SELECT);
        }
        screen(91);
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        screen(101);
    }

    /** Shortens a race: the player near the finish line, the rivals behind or far ahead. */
    static void finishRace(boolean win) throws InterruptedException {
        // Rivals and the race stay still until tick passes 30, so the distances are written only
        // once the race runs.
        for (int n = 0; n < 100 && MainCanvas.tick <= 30; n++) {
            Thread.sleep(50);
        }
        for (int i = 0; i <= 3; i++) {
            // Distances are kept shifted left by 16 bits, as the >> 16 checks below show. Winning
            // puts the rivals at 0; losing puts them 40000 ahead, beyond the player's 26900.
            MainCanvas.rivalCars[i].distance = win ? 0 : 40000L << 16;
        }
        MainCanvas.playerCar.speed = RoadRenderer.speedBase;
        MainCanvas.playerCar.distance = 26900L << 16;
        screen(70);
    }

    @Test
    public void quickRaceFromCarAndTrackSelectToTheFinish() throws Exception {
        startToMenu();
        select(0);
        screen(91);
        Emulator.press(RIGHT);
        assertEquals(2, canvas.selectedIndex);
        Emulator.press(SELECT);
        Emulator.press(DOWN);
        screen(91);
        assertEquals(1, MainCanvas.colorIndex);
        assertFalse(MainCanvas.carChanging);
        Emulator.press(SELECT);
        screen(92);
        assertEquals(2, MainCanvas.carType);
        assertEquals(1, MainCanvas.carPalette);
        assertEquals(2, MainCanvas.statLevels[2]);
        Emulator.press(RIGHT);
        assertEquals("San Francisco", canvas.helpLines[0]);
        Emulator.press(DOWN);
        assertEquals(-36, MainCanvas.scrollOffset);
        Emulator.press(SELECT);
        screen(90);
        assertEquals(2, MainCanvas.stageNumber);
        assertTrue(MainCanvas.tick < 30);
        assertEquals(0, MainCanvas.playerCar.distance);
        // A quick race pays no prize, even for first place.
        finishRace(true);
        assertEquals(1, MainCanvas.finalPosition);
        assertEquals("st", MainCanvas.positionSuffix);
        assertEquals(0, MainCanvas.prizeCash);
        Emulator.press(SOFT1);
        screen(12);
        exit();
    }

    @Test
    public void raceKeysPauseMenuAndHiddenCanvas() throws Exception {
        startToMenu();
        select(0);
        screen(91);
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        screen(92);
        Emulator.press(SELECT);
        screen(90);
        // Before tick 30 the rivals don't move, so the first rival's distance is unchanged until
        // the car reaches 100 in the upper bits of speed.
        long rival = MainCanvas.rivalCars[0].distance;
        assertTrue(MainCanvas.tick < 30);
        assertEquals(rival, MainCanvas.rivalCars[0].distance);
        for (int n = 0; n < 200 && MainCanvas.playerCar.speed >> 16 < 100; n++) {
            Thread.sleep(50);
        }
        assertTrue(MainCanvas.rivalCars[0].distance > rival);
        // Five cars race, the player and four rivals, so the player starts last.
        assertEquals(5, MainCanvas.racePosition);
        // The roadside objects ahead are drawn on the road as they come nearer.
        for (int n = 0; n < 200 && MainCanvas.playerCar.distance >> 16 < 400; n++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 4; i++) {
            assertTrue(MainCanvas.playerCar.objectTable[i][7] >= -3);
        }

        // keyPressed and keyReleased are called separately to hold a key; LEFT held for 300 ms
        // sets steerLeft and a negative lateral velocity, and releasing clears steerLeft.
        canvas.keyPressed(LEFT);
        Thread.sleep(300);
        assertTrue(MainCanvas.playerCar.steerLeft);
        assertTrue(MainCanvas.playerCar.lateralVel < 0);
        canvas.keyReleased(LEFT);
        assertFalse(MainCanvas.playerCar.steerLeft);

        int speed = MainCanvas.playerCar.speed;
        // Holding DOWN sets rightHeld and lowers speed; pressing and releasing '7' then leaves
        // rightHeld false.
        canvas.keyPressed(DOWN);
        Thread.sleep(300);
        assertTrue(MainCanvas.rightHeld);
        assertTrue(MainCanvas.playerCar.speed < speed);
        canvas.keyReleased(DOWN);
        canvas.keyPressed('7');
        canvas.keyReleased('7');
        assertFalse(MainCanvas.rightHeld);

        // SELECT turns nitro on only with enough nitroLevel: 3 isn't enough, 100 is. With nitro
        // on, speedLimit becomes speedBase plus 70 << 16.
        MainCanvas.nitroLevel = 3;
        Emulator.press(SELECT);
        assertFalse(MainCanvas.nitroEnabled);
        MainCanvas.nitroLevel = 100;
        Emulator.press(SELECT);
        assertTrue(MainCanvas.nitroEnabled);
        Thread.sleep(300);
        assertEquals(RoadRenderer.speedBase + (70 << 16), RoadRenderer.speedLimit);

        // SOFT1 opens the pause menu (menuMode 1) and tick stops; SELECT on its first entry starts
        // the race again from distance 0 and before tick 30.
        Emulator.press(SOFT1);
        assertEquals(1, canvas.menuMode);
        int tick = MainCanvas.tick;
        Thread.sleep(300);
        assertEquals(tick, MainCanvas.tick);
        Emulator.press(SELECT);
        assertEquals(0, canvas.menuMode);
        assertEquals(0, MainCanvas.playerCar.distance);
        assertTrue(MainCanvas.tick < 30);

        // Showing another Form and then the canvas again brings it back paused in menuMode 2, and
        // SOFT1 resumes.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Emulator.waitFor(Form.class);
        display.setCurrent(canvas);
        Emulator.waitFor(MainCanvas.class);
        assertEquals(2, canvas.menuMode);
        assertTrue(canvas.paused);
        Emulator.press(SOFT1);
        assertEquals(0, canvas.menuMode);
        assertFalse(canvas.paused);

        // SOFT1, DOWN, SELECT picks the pause menu's second entry, back to the main menu.
        Emulator.press(SOFT1);
        Emulator.press(DOWN);
        Emulator.press(SELECT);
        screen(12);
        exit();
    }

    @Test
    public void careerShopRacePrizesAndTheSaveAcrossRuns() throws Exception {
        newCareer();
        // profile.timeBest follows the cash through this test: 1000 at the start, 800 after the
        // shop and the won race, 950 after the 150 prize for fifth.
        assertEquals(1000, MainCanvas.cash);
        assertEquals(1000, canvas.profile.timeBest);
        assertEquals(0, canvas.profile.carUnlocks[0]);

        select(2);
        screen(93);
        // Two SELECTs buy upgrade 1 for all 1000 cash; a third with 0 cash changes nothing.
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        assertEquals(0, MainCanvas.cash);
        assertEquals(1, MainCanvas.upgradeLevels[1]);
        assertEquals(2, MainCanvas.statLevels[2]);
        Emulator.press(SELECT);
        assertEquals(0, MainCanvas.cash);
        assertEquals(1, MainCanvas.upgradeLevels[1]);
        Emulator.press(SOFT2);
        Emulator.press(SOFT2);
        screen(101);
        assertEquals(1, canvas.profile.levelFlags[1]);
        assertEquals(2, canvas.profile.rewards[2]);

        select(1);
        screen(92);
        Emulator.press(SELECT);
        screen(90);
        finishRace(true);
        assertEquals(800, MainCanvas.prizeCash);
        Emulator.press(SOFT1);
        screen(101);
        assertEquals(800, canvas.profile.timeBest);
        assertEquals(1, canvas.profile.carUnlocks[1]);
        select(3);
        screen(12);
        exit();

        startToMenu();
        // The next run loads the saved career: 800 cash and the upgrade.
        assertEquals(800, MainCanvas.cash);
        assertEquals(1, MainCanvas.upgradeLevels[1]);
        select(1);
        // With a career saved, the career entry shows the choice (menuMode 1), and SELECT keeps
        // the existing one.
        assertEquals(1, canvas.menuMode);
        Emulator.press(SELECT);
        screen(101);
        MainCanvas.trackCompleted[0] = canvas.profile.carUnlocks[0] = 1;
        select(1);
        screen(92);
        Emulator.press(SELECT);
        screen(90);
        assertEquals(2, MainCanvas.playerCar.steerScale);
        finishRace(false);
        assertEquals(5, MainCanvas.finalPosition);
        assertEquals(150, MainCanvas.prizeCash);
        assertEquals(950, canvas.profile.timeBest);
        Emulator.press(SOFT1);
        screen(101);
        Emulator.press(SOFT2);
        screen(12);
        exit();

        startToMenu();
        assertEquals(1, MainCanvas.bonusPoints);
        exit();
    }

    @Test
    public void careerUpgradesSurviveAQuickRaceCarPick() throws Exception {
        newCareer();
        select(2);
        screen(93);
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        Emulator.press(SOFT2);
        Emulator.press(SOFT2);
        screen(101);
        // statLevels is cloned because a quick race car pick rewrites the shared array; going back
        // into the career must restore the bought levels.
        short[] career = (short[]) MainCanvas.statLevels.clone();
        select(3);
        screen(12);
        // Quick Race: another car picked, then back to the main menu and the career's hub.
        select(0);
        screen(91);
        Emulator.press(RIGHT);
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        screen(92);
        Emulator.press(SOFT2);
        screen(91);
        Emulator.press(SOFT2);
        screen(12);
        select(1);
        Emulator.press(SELECT);
        screen(101);
        assertArrayEquals(career, MainCanvas.statLevels);
        select(3);
        screen(12);
        exit();
    }

    @Test
    public void championshipEndScoreUploadAndHallOfFame() throws Exception {
        // Port 0 lets ScoreServer take any free port; the two app properties point the game's
        // score and table requests at it.
        ScoreServer server = new ScoreServer(0);
        try {
            String url = "http://127.0.0.1:" + server.getPort();
            Emulator.setAppProperty("mainmidlet-url", url + "/score");
            Emulator.setAppProperty("mainmidlet-url2", url + "/table");
            startToMenu();
            // Every track after the first is marked completed, so the hub reports all stages done
            // and SOFT1 opens the track select with one track to race.
            MainCanvas.trackCompleted = new short[] {0, 1, 1, 1, 1, 1};
            select(1);
            Emulator.press(SELECT);
            screen(101);
            assertTrue(MainCanvas.allStagesCompleted);
            Emulator.press(SOFT1);
            screen(92);
            assertEquals(1, MainCanvas.trackCompleted[0]);
            assertEquals(1, canvas.profile.carUnlocks[0]);
            Emulator.press(RIGHT);
            assertEquals(0, canvas.selectedIndex);
            MainCanvas.trackCompleted[0] = 5;
            MainCanvas.totalTime = 100;
            Emulator.press(SELECT);
            screen(90);
            finishRace(true);
            assertTrue(MainCanvas.allLevelsCompleted);
            assertEquals(-1, MainCanvas.trackCompleted[0]);
            // For example, with 50 race ticks and no bonus points, 5000 - 2 * (100 + 50) - 0 =
            // 4700.
            short score = (short) (5000 - 2 * (100 + MainCanvas.raceTicks) - 10 * MainCanvas.bonusPoints);
            assertEquals(score, canvas.profile.stats[1]);
            Emulator.press(SOFT1);
            screen(50);

            Emulator.press(SOFT1);
            screen(97);
            assertFalse(canvas.hofErrorMessage, canvas.hofError);
            // Row 1 of the fetched table holds the sign-in name "abc" and the uploaded score; DOWN
            // turns to page 2.
            assertEquals("abc", canvas.hallOfFameEntries[1][0]);
            assertEquals("" + score, canvas.hallOfFameEntries[1][1]);
            Emulator.press(DOWN);
            assertEquals(2, canvas.hofPage);
            Emulator.press(SOFT2);
            screen(50);
            Emulator.press(SOFT2);
            screen(12);
            exit();
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadCancelledWhileConnectingAndRefused() throws Exception {
        // A socket bound with a backlog of 1 that never accepts gets no reply, so the upload stays
        // on the connecting screen until SOFT2 cancels it.
        ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            startToMenu();
            canvas.httpClient.url = "http://127.0.0.1:" + silent.getLocalPort() + "/score";
            select(3);
            screen(50);
            Emulator.press(SOFT1);
            screen(32);
            Emulator.press(SOFT2);
            screen(97);
            assertTrue(canvas.hofError);
            assertEquals("Connection Cancel...", canvas.hofErrorMessage);
            Emulator.press(SELECT);
            screen(50);

            int port = silent.getLocalPort();
            // Once the socket is closed the port refuses connections, which gives the connection
            // error message.
            silent.close();
            canvas.httpClient.url = "http://127.0.0.1:" + port + "/score";
            Emulator.press(SOFT1);
            screen(97);
            assertTrue(canvas.hofError);
            assertEquals("Connection error. Please try again", canvas.hofErrorMessage);
            Emulator.press(SELECT);
            screen(50);
            Emulator.press(SOFT2);
            screen(12);
            exit();
        } finally {
            silent.close();
        }
    }

    @Test
    public void soundHelpAboutPortalLinkAndExit() throws Exception {
        final Vector messages = new Vector();
        // Emulator messages are collected because the portal link's request shows up as one, with
        // the sign-in's parts at its end.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        startToMenu();
        MainCanvas first = canvas;
        select(2);
        // select() has already pressed SELECT once, leaving music off and the entry reading "Sound
        // On"; a second SELECT turns it back on.
        assertFalse(MainCanvas.introMusic.enabled);
        assertEquals("Sound On", canvas.mainMenuItems[2]);
        Emulator.press(SELECT);
        assertTrue(MainCanvas.introMusic.enabled);

        select(4);
        screen(41);
        Emulator.press(DOWN);
        // Each DOWN in help scrolls the text by 72, and UP returns it to 0.
        assertEquals(-72, MainCanvas.scrollOffset);
        Emulator.press(UP);
        assertEquals(0, MainCanvas.scrollOffset);
        Emulator.press(SOFT2);
        screen(12);
        select(5);
        screen(42);
        assertEquals("Developed by:", canvas.helpLines[1]);
        Emulator.press(SOFT2);
        screen(12);

        select(6);
        for (int n = 0; n < 100 && messages.isEmpty(); n++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().endsWith("sub_id=abc&hash=xyz]"));
        exit();

        startToMenu();
        // A new run creates a new canvas instead of reusing the first one.
        assertNotSame(first, canvas);
        exit();
    }
}
