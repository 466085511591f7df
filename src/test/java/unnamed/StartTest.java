package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.Emulator;

/**
 * The game unnamed.Start, started from the launcher's list with the device's keys.
 */
public class StartTest {

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int state(MenuScreen menu) throws Exception {
        return ((Integer) get(menu, "state")).intValue();
    }

    /** Waits up to 30 s for the menu's state. */
    static void waitState(MenuScreen menu, int state) throws Exception {
        for (int n = 0; n < 300 && state(menu) != state; n++) {
            Thread.sleep(100);
        }
        assertEquals(state, state(menu));
    }

    static void waitRace(RaceScreen race, int state) throws Exception {
        for (int n = 0; n < 300 && race.state != state; n++) {
            Thread.sleep(100);
        }
        assertEquals(state, race.state);
    }

    /** Starts the game and answers the sound prompt; returns the main menu. */
    static MenuScreen start(int soundKey) throws Exception {
        Emulator.boot();
        Emulator.start("unnamed.Start");
        MenuScreen menu = (MenuScreen) Emulator.waitFor(MenuScreen.class);
        waitState(menu, 5);
        if (soundKey == Emulator.DOWN) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT1);
        waitState(menu, 20);
        return menu;
    }

    static void exit(MenuScreen menu) throws Exception {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
        Emulator.waitFor(List.class);
    }

    @Test
    public void splashSoundPromptMainMenuAndExitWithConfirm() throws Exception {
        MenuScreen menu = start(Emulator.SOFT1);
        assertEquals(1, MenuScreen.settings[0]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT1);
        assertEquals(26, state(menu));
        // Back on the confirm answers No.
        Emulator.press(Emulator.SOFT2);
        assertEquals(20, state(menu));
        assertTrue(Emulator.current() == menu);
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
        Emulator.waitFor(List.class);
    }

    @Test
    public void aTimeTrialIsRacedAndWon() throws Exception {
        MenuScreen menu = start(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
        RaceScreen race = (RaceScreen) Emulator.waitFor(RaceScreen.class);
        waitRace(race, 80);
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
        waitRace(race, 50);
        RaceState driver = (RaceState) get(race, "driver");
        Emulator.press(56);
        System.out.println("pos " + driver.trackPos + " boost " + driver.boost);
        RoadRenderer2 road = (RoadRenderer2) get(race, "raceTrack");
        driver.trackPos = 40 * (road.trackData.segmentCount - 3) << 8;
        driver.boost = 40000;
        waitRace(race, 55);
        Emulator.press(Emulator.SOFT1);
        waitRace(race, 80);
        BoxRenderer saved = new BoxRenderer(menu, null, 3, 176, 204, false);
        System.out.println(saved.times[0] + " " + saved.names[0] + " " + saved.unlockFlags[0]);
        Emulator.press(Emulator.SOFT2);
        waitState(menu, 20);
        exit(menu);
    }
}
