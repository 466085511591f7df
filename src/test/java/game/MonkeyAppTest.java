package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import multime.Emulator;
import unnamed.GameThread;
import unnamed.LevelScreen;
import unnamed.MonkeyGameScreen;
import unnamed.MonkeyMenuScreen;

/**
 * The game's jobs, started from the launcher's list with the device's keys.
 */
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

    @Test
    public void startUpMainMenuAndQuickRace() throws Exception {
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
        game.KEYPRESSED(20);
        waitForMode(25);
        game.KEYRELEASED(20);
        assertEquals(4, game.waypoints.length);
        int track = game.selectedIndex;
        assertTrue(game.getBestA(track) > 0 && game.getBestC(track) > 100);
        assertEquals(game.getBestA(track), game.waypoints[game.lastResult]);
        assertEquals(0, game.frameCount);
        press(Emulator.SELECT, 26);
        press(Emulator.SELECT, 31);
        press(Emulator.SELECT, 4);
    }
}
