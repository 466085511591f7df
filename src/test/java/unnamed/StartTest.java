package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import multime.Emulator;

/**
 * The game unnamed.Start, started from the launcher's list with the device's keys. The left soft
 * key selects, the right one goes back.
 */
public class StartTest {

    static final int SELECT = Emulator.SOFT1, BACK = Emulator.SOFT2;

    @After
    public void backToTheLauncher() {
        Emulator.endGame();
    }

    static int state(Object screen) throws Exception {
        return ((Integer) Emulator.field(screen, "state")).intValue();
    }

    /** Waits up to 30 s for the screen's state. */
    static void waitState(Object screen, int state) throws Exception {
        for (int n = 0; n < 300 && state(screen) != state; n++) {
            Thread.sleep(100);
        }
        assertEquals(state, state(screen));
    }

    /** Starts the game, answers the sound prompt (Yes, or No after DOWN) and waits for the main menu. */
    static MenuScreen start(boolean sound) throws Exception {
        Emulator.boot();
        Emulator.start("unnamed.Start");
        MenuScreen menu = (MenuScreen) Emulator.waitFor(MenuScreen.class);
        waitState(menu, 5);
        if (!sound) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(SELECT);
        waitState(menu, 20);
        return menu;
    }

    /** Main menu item n (0 Race, 2 Best times, 3 Options, 4 Instructions, 5 About, 6 Exit). */
    static void choose(MenuScreen menu, int n) throws Exception {
        while (((Integer) Emulator.field(menu, "selectedIndex")).intValue() != n) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(SELECT);
    }

    static void exit(MenuScreen menu) throws Exception {
        choose(menu, 6);
        Emulator.press(SELECT);
        Emulator.waitFor(List.class);
    }

    /** From the main menu: Race, and the race menu. */
    static RaceScreen raceMenu(MenuScreen menu) throws Exception {
        choose(menu, 0);
        RaceScreen race = (RaceScreen) Emulator.waitFor(RaceScreen.class);
        waitState(race, 80);
        return race;
    }

    /** In the race menu: the first driver and track, then the kind (0 time trial, 1 race, 2 master challenge). */
    static void pick(int kind) throws Exception {
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        for (int n = 0; n < kind; n++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(SELECT);
    }

    /**
     * Puts the car just before the finish line, as if driven there at speed, and waits up to 30 s
     * for the result. rowPos moves too, or the road would test every row skipped for a crash; the
     * game thread moves the car as well, so a jump it overwrote is made again.
     */
    static RaceState finish(RaceScreen race) throws Exception {
        RaceState driver = (RaceState) Emulator.field(race, "driver");
        RoadRenderer2 road = (RoadRenderer2) Emulator.field(race, "raceTrack");
        int end = 40 * (road.trackData.segmentCount - 3) << 8;
        for (int n = 0; n < 300 && state(race) != 55; n++) {
            if (driver.trackPos < end) {
                driver.rowPos = driver.trackPos = end;
                driver.boost = 40000;
            }
            Thread.sleep(100);
        }
        assertEquals(55, state(race));
        return driver;
    }

    /** Reset on the best times, and Yes: the best times stay shown. */
    static void confirmReset(MenuScreen menu) throws Exception {
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        assertEquals(21, state(menu));
        assertSame(menu, Emulator.current());
    }

    /** Instructions (4) or About (5): its lines hold the whole text, less the line marks. */
    static void showsWhole(MenuScreen menu, int n, String text) throws Exception {
        choose(menu, n);
        assertEquals(26 + n, state(menu));
        String[] lines = (String[]) Emulator.field(menu, "wrappedLines");
        assertTrue(lines.length > 5);
        assertEquals(((String) Emulator.field(menu, text)).replace("\u00a4", ""), String.join("", lines));
        Emulator.press(BACK);
    }

    static BoxRenderer saved(MenuScreen menu) {
        return new BoxRenderer(menu, null, 3, 176, 204, false);
    }

    @Test
    public void splashSoundPromptTitleSongAndExitWithConfirm() throws Exception {
        MenuScreen menu = start(true);
        assertEquals(1, MenuScreen.settings[0]);
        assertNotNull(((Object[]) Emulator.field(menu.soundPlayer, "players"))[0]);
        choose(menu, 6);
        assertEquals(26, state(menu));
        // Back on the confirm answers No.
        Emulator.press(BACK);
        assertEquals(20, state(menu));
        assertSame(menu, Emulator.current());
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        Emulator.waitFor(List.class);

        menu = start(false);
        assertEquals(0, MenuScreen.settings[0]);
        assertNull(((Object[]) Emulator.field(menu.soundPlayer, "players"))[0]);
        exit(menu);
    }

    @Test
    public void aWonTimeTrialIsTheRecordAndOpensTheRaceWhichRidersWin() throws Exception {
        MenuScreen menu = start(false);
        RaceScreen race = raceMenu(menu);
        BoxRenderer box = (BoxRenderer) Emulator.field(race, "highScores");
        // Each page keeps its own choice: Chase leaves the track at Bonn, Back from Sydney keeps
        // Chase; then Bonn and the race.
        Emulator.press(Emulator.DOWN);
        Emulator.press(SELECT);
        assertEquals(0, box.selectedIndex);
        Emulator.press(Emulator.UP);
        Emulator.press(BACK);
        assertEquals(1, box.carIndex);
        Emulator.press(SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(SELECT);
        // The race against riders is closed until the time trial is won.
        assertEquals(80, race.state);
        Emulator.press(Emulator.UP);
        Emulator.press(SELECT);
        waitState(race, 50);
        RaceState driver = (RaceState) Emulator.field(race, "driver");
        Emulator.hold(56, 500);
        for (int n = 0; n < 100 && driver.boost == 0; n++) {
            Thread.sleep(50);
        }
        assertTrue(driver.boost > 0);
        finish(race);
        int time = ((Integer) Emulator.field(race, "finishMillis")).intValue();
        assertTrue(time < ((Integer) Emulator.field(race, "qualifyTime")).intValue());
        Emulator.press(SELECT);
        waitState(race, 80);
        BoxRenderer saved = saved(menu);
        assertEquals(time, saved.times[0]);
        assertEquals("Chase", saved.names[0]);
        assertTrue(saved.unlockFlags[0]);

        // Now the race: the riders are put past the finish, so the player is not first.
        pick(1);
        waitState(race, 50);
        RoadRenderer2 road = (RoadRenderer2) Emulator.field(race, "raceTrack");
        int[][] riders = (int[][]) Emulator.field(road, "riderData");
        for (int i = 0; i < riders.length; i++) {
            riders[i][1] = road.trackData.segmentCount + 5 << 16;
        }
        RaceScreen.raceStartTime -= 120000;
        finish(race);
        assertTrue(road.ridersLeft > 0);
        Emulator.press(SELECT);
        waitState(race, 80);
        saved = saved(menu);
        assertFalse(saved.unlockFlags[1]);
        assertEquals(time, saved.times[0]);
        Emulator.press(BACK);
        waitState(menu, 20);
        exit(menu);
    }

    @Test
    public void bestTimesResetOptionsSavedInstructionsAndAbout() throws Exception {
        MenuScreen menu = start(false);
        BoxRenderer record = saved(menu);
        record.times[3] = 61230;
        record.save();
        choose(menu, 2);
        assertEquals(21, state(menu));
        assertEquals("1.01:23", ((RaceScreen) menu.gameScreen).getBestTimeTable()[3][1]);
        confirmReset(menu);
        assertEquals(599990, saved(menu).times[3]);
        Emulator.press(BACK);

        choose(menu, 3);
        Emulator.press(SELECT);
        Emulator.press(BACK);
        DataInputStream rO = new DataInputStream(new ByteArrayInputStream(menu.readRecord("rO")));
        assertEquals(1, rO.readInt());
        rO.readInt();
        rO.readInt();
        assertEquals(10, rO.readInt());

        showsWhole(menu, 4, "instructionsText");
        showsWhole(menu, 5, "aboutText");
        assertTrue(((String) Emulator.field(menu, "aboutText")).startsWith("MultiME Version 1.0.0 "));
        assertEquals(20, state(menu));
        exit(menu);

        // The saved sound setting is read on the next start, before the prompt asks again.
        Emulator.start("unnamed.Start");
        menu = (MenuScreen) Emulator.waitFor(MenuScreen.class);
        waitState(menu, 4);
        assertEquals(1, MenuScreen.settings[0]);
        assertEquals(10, MenuScreen.settings[3]);
        waitState(menu, 5);
        Emulator.press(SELECT);
        waitState(menu, 20);
        exit(menu);
    }

    @Test
    public void pauseMenuOptionsRestartExitToTheMainMenuAndExitGame() throws Exception {
        MenuScreen menu = start(false);
        RaceScreen race = raceMenu(menu);
        pick(0);
        waitState(race, 50);
        Emulator.press(SELECT);
        assertSame(menu, Emulator.current());
        assertEquals(24, state(menu));
        assertNotNull(Emulator.field(menu, "background"));
        choose(menu, 1);
        assertEquals(22, state(menu));
        Emulator.press(BACK);
        assertEquals(24, state(menu));

        choose(menu, 0);
        Emulator.press(SELECT);
        assertSame(race, Emulator.current());
        waitState(race, 50);

        Emulator.press(BACK);
        choose(menu, 2);
        Emulator.press(SELECT);
        waitState(menu, 20);
        assertNull(Emulator.field(race, "driver"));
        // Leaving the time trial wins nothing.
        assertFalse(saved(menu).unlockFlags[0]);
        assertSame(menu, Emulator.current());
        // Resetting the best times afterwards stays in the menu.
        choose(menu, 2);
        confirmReset(menu);
        Emulator.press(BACK);

        raceMenu(menu);
        pick(0);
        waitState(race, 50);
        Emulator.press(SELECT);
        choose(menu, 3);
        Emulator.press(SELECT);
        Emulator.waitFor(List.class);
    }
}
