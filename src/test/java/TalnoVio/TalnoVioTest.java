package TalnoVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.Emulator;

/**
 * The game's jobs, started from the launcher's list with the device's keys.
 */
public class TalnoVioTest {

    @Test
    public void exitFromTheMenuReturnsToTheLauncherAndTheGameStartsAgain() throws Exception {
        Emulator.boot();
        Emulator.start("TalnoVio.Main");
        MenuCanvas first = (MenuCanvas) Emulator.waitFor(MenuCanvas.class);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(List.class);
        assertEquals(null, i.opponents);

        Emulator.start("TalnoVio.Main");
        assertNotSame(first, Emulator.waitFor(MenuCanvas.class));
        assertEquals(12, i.opponents.length);
        assertTrue(i.sineTable.length > 0);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(List.class);
    }
}
