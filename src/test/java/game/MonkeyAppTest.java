package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import multime.Emulator;
import unnamed.GameThread;
import unnamed.LevelScreen;
import unnamed.MonkeyGameScreen;
import unnamed.MonkeyMenuScreen;

/**
 * The game's jobs, started from the launcher's list with the device's keys; the start-up runs
 * first, the later tests go on from its main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonkeyAppTest {

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object screen() throws Exception {
        return field(MonkeyGameScreen.getInstance(), "currentScreen");
    }

    /** Waits until the menu screen is in the given mode (or the race runs, for -1). */
    static void waitForMode(int mode) throws Exception {
        for (int n = 0; n < 600; n++) {
            Object s = screen();
            if (mode == -1 ? s instanceof LevelScreen : s instanceof MonkeyMenuScreen
                    && ((GameThread) s).finished && ((Byte) field(s, "mode")).byteValue() == mode
                    // keys pressed while images load are dropped, so wait for the loading's end
                    && (mode == 1 || ((GameThread) s).frameCounter >= 100)) {
                return;
            }
            Thread.sleep(100);
        }
        Object s = screen();
        throw new AssertionError("not in mode " + mode + ": " + s + (s instanceof MonkeyMenuScreen ? " " + field(s, "mode") : ""));
    }

    static void press(int key, int mode) throws Exception {
        Emulator.press(key);
        waitForMode(mode);
    }

    /** Picks a main menu entry by its string id. */
    static void choose(int code, int mode) throws Exception {
        waitForMode(4);
        short[] codes = (short[]) field(screen(), "menuCodes");
        while (codes[((Byte) field(screen(), "cursorIndex")).byteValue()] != code) {
            Emulator.press(Emulator.DOWN);
        }
        press(Emulator.SELECT, mode);
    }

    /** Holds the throttle through a race until the results show. */
    static void race() throws Exception {
        waitForMode(-1);
        MonkeyGameScreen.getInstance().KEYPRESSED(20);
        waitForMode(25);
        MonkeyGameScreen.getInstance().KEYRELEASED(20);
    }

    @Test
    public void test1StartUpMainMenuAndQuickRace() throws Exception {
        System.getProperties().remove("microedition.locale");
        Emulator.boot();
        Emulator.start("game.MonkeyApp");
        Emulator.waitFor(MonkeyGameScreen.class);
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        // language list, then the sound question, splash, notice, tip and the main menu
        waitForMode(0);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, 1);
        assertEquals(1, game.localeIndex);
        press(Emulator.SOFT1, 4);
        assertEquals(false, game.soundEnabled);
        assertEquals(1, game.musicLevel);
        // quick race: car, track, race
        press(Emulator.SELECT, 5);
        press(Emulator.SELECT, 6);
        press(Emulator.SELECT, -1);
        race();
        assertEquals(4, game.waypoints.length);
        int track = game.selectedIndex;
        assertTrue(game.getBestA(track) > 0 && game.getBestC(track) > 100);
        assertEquals(game.getBestA(track), game.waypoints[game.lastResult]);
        assertEquals(0, game.frameCount);
        press(Emulator.SELECT, 26);
        press(Emulator.SELECT, 31);
        press(Emulator.SELECT, 4);
    }

    @Test
    public void test2CareerBuyTuneAndChampionshipRace() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        // new career: the first car is bought with the starting money
        choose(33, 19);
        assertEquals(14000, game.score);
        Emulator.press(Emulator.RIGHT);
        press(Emulator.SELECT, 20);
        press(Emulator.SOFT2, 11);
        assertEquals(14000 - game.getLevelCost(1), game.score);
        assertEquals(1, game.equippedCount);
        assertEquals(1, game.activeItem);
        // tuning: the first engine level
        press(Emulator.SELECT, 12);
        press(Emulator.SELECT, 13);
        int money = game.score;
        press(Emulator.SELECT, 14);
        press(Emulator.SOFT2, 13);
        assertEquals(money - game.stageTimes[0][0], game.score);
        assertEquals(1, game.getItemLevel(1, 0));
        press(Emulator.SOFT1, 12);
        press(Emulator.SOFT1, 11);
        // events: the first race of the first championship
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, 15);
        press(Emulator.SELECT, 16);
        money = game.score;
        press(Emulator.SELECT, -1);
        race();
        assertTrue(game.challengeMode);
        assertEquals(1, game.playCount);
        assertEquals(game.lastResult < 3, game.isGoalCompleted((byte) 0, (byte) 0));
        assertEquals(money + game.frameCount + game.bonusPoints, game.score);
        // records, then the championship's races again (a win leads there at once)
        press(Emulator.SELECT, 26);
        if (!game.perfectRun) {
            press(Emulator.SELECT, 31);
        }
        press(Emulator.SELECT, 16);
        press(Emulator.SOFT1, 15);
        press(Emulator.SOFT1, 11);
        press(Emulator.SOFT1, 4);
    }
}
