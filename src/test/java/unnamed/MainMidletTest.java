package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import multime.Emulator;

public class MainMidletTest {

    static p canvas;

    /** Waits up to twenty seconds until the canvas shows the screen and takes keys. */
    static void screen(int id) throws InterruptedException {
        for (int n = 0; n < 400 && !(canvas != null && canvas.screenId == id && p.inputEnabled); n++) {
            if (canvas == null && Emulator.current() instanceof p) {
                canvas = (p) Emulator.current();
            }
            Thread.sleep(50);
        }
        assertEquals(id, canvas.screenId);
        assertTrue(p.inputEnabled);
    }

    @Test
    public void quickRace() throws Exception {
        Emulator.boot();
        Emulator.start("unnamed.MainMidlet");
        screen(11);
        Emulator.press(Emulator.DOWN);
        screen(12);
        Emulator.press(Emulator.SELECT);
        screen(91);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        screen(92);
        Emulator.press(Emulator.SELECT);
        screen(90);
        Thread.sleep(5000);
        System.out.println("speed " + p.playerCar.speed + " dist " + (p.playerCar.distance >> 16) + " pos " + p.racePosition);
        p.playerCar.distance = 26900L << 16;
        screen(70);
        System.out.println("pos " + p.finalPosition + " time " + p.raceTicks);
    }
}
