/*
 * Plays the racing game with the emulator's keys, and reads and sets the canvas's and the race's
 * fields directly to check each screen. The tests run in name order because b and c start from the
 * main menu that the test before them left. Only the first test boots the emulator and starts the
 * game. Every wait polls a Condition every 50 ms.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import multime.Emulator;

/**
 * The game's jobs, started from the launcher's list and played with the device's keys. Each test
 * leaves the game at its main menu for the next one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GMidletTest {

    /**
     * A check polled by until(); it may throw, since it reads fields by reflection.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static int canvasInt(String name) throws Exception {
        // Emulator.field looks the field up by name on CarRacingCanvas, and its Integer value is
        // unboxed.
        return ((Integer) Emulator.field(CarRacingCanvas.class, name)).intValue();
    }

    static void until(String what, Condition c) throws Exception {
        // 600 polls 50 ms apart give each wait up to 30 seconds.
        for (int n = 0; n < 600; n++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the canvas shows the screen with its transition over, taking keys. */
    static void screen(final int state) throws Exception {
        until("screen " + state, new Condition() {
            public boolean holds() throws Exception {
                // stateStep above zero with both timers at zero means the screen's transition is
                // over and keys are taken.
                return canvasInt("screenState") == state && canvasInt("stateStep") > 0
                        && canvasInt("fadeTimer") == 0 && canvasInt("delayTimer") == 0;
            }
        });
    }

    static RaceGame race() throws Exception {
        // The running race is held in the gameView field of GMidlet.loop, and it may be null
        // between screens.
        return (RaceGame) Emulator.field(GMidlet.loop, "gameView");
    }

    /** Waits until the race shows the given state with its curtain or box open. */
    static void raceState(final int state) throws Exception {
        until("race state " + state, new Condition() {
            public boolean holds() throws Exception {
                // race() is checked for null before fadeValue is read, because the state can
                // change before the view exists.
                return RaceGame.state == state && race() != null && race().fadeValue == 0;
            }
        });
    }

    static void menuItem(int index) throws Exception {
        // Moves DOWN one step at a time until the highlighted index equals the one wanted.
        while (CarRacingCanvas.selectedIndex != index) {
            Emulator.press(Emulator.DOWN);
        }
    }

    /** Starts the game from the launcher and passes the title. */
    static void startToMenu() throws Exception {
        Emulator.boot();
        Emulator.start("unnamed.GMidlet");
        Emulator.waitFor(CarRacingCanvas.class);
        until("title", new Condition() {
            public boolean holds() throws Exception {
                return canvasInt("screenState") == 1;
            }
        });
        // A key before the prompt is shown does nothing.
        Emulator.press(Emulator.SELECT);
        assertEquals(1, canvasInt("screenState"));
        assertEquals(0, canvasInt("delayTimer"));
        until("prompt", new Condition() {
            public boolean holds() throws Exception {
                // The prompt appears once loadTimer passes 3000, and only then does SELECT leave
                // the title.
                return canvasInt("loadTimer") > 3000;
            }
        });
        Emulator.press(Emulator.SELECT);
        screen(2);
    }

    @Test
    public void a_titleMenuSoundAndAboutExitSaveTheSettings() throws Exception {
        startToMenu();
        assertEquals(StringTable.strings[8], CarRacingCanvas.menuItems[0].toString());
        Object[] players = (Object[]) Emulator.field(SoundPlayer2.instance, "players");
        // All six sound players exist once the menu shows.
        for (int i = 0; i < 6; i++) {
            assertNotNull(players[i]);
        }
        assertFalse(SoundPlayer2.isHeld());
        // Item 2 toggles the sound, and the held flag records the change.
        menuItem(2);
        Emulator.press(Emulator.SELECT);
        assertTrue(SoundPlayer2.isHeld());
        // These values are set just before exiting, so the check after the restart shows that
        // exiting saved them.
        RaceGame.credits = 321;
        RaceGame.bestTimes[3] = 77;
        RaceGame.stage = 2;
        // SOFT1 on the menu leads to screen 9, SOFT1 there goes back to the menu, and SOFT2 there
        // ends the game.
        Emulator.press(Emulator.SOFT1);
        screen(9);
        Emulator.press(Emulator.SOFT1);
        screen(2);
        Emulator.press(Emulator.SOFT1);
        screen(9);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(List.class);
        // After the game ends, bestTimes is null, so the values seen after the restart were read
        // back from storage.
        assertEquals(null, RaceGame.bestTimes);

        startToMenu();
        assertTrue(SoundPlayer2.isHeld());
        assertEquals(321, RaceGame.credits);
        assertEquals(77, RaceGame.bestTimes[3]);
        // Entry 2 was never set, so it keeps 600, which the best-times screen later shows as
        // 10:00.
        assertEquals(600, RaceGame.bestTimes[2]);
        assertEquals(2, RaceGame.stage);
    }

    @Test
    public void b_instructionsCreditsAndBestTimes() throws Exception {
        menuItem(1);
        Emulator.press(Emulator.SELECT);
        screen(5);
        String[] text = CarRacingCanvas.instructionsText;
        assertTrue(text.length > 8);
        int icons = 0;
        for (int i = 0; i < text.length; i++) {
            // A line that starts with '#' counts as an icon line, and exactly seven are expected.
            icons += text[i].charAt(0) == '#' ? 1 : 0;
        }
        assertEquals(7, icons);
        Emulator.press(Emulator.DOWN);
        // One DOWN scrolls by 8, a second DOWN stays at 8, and one UP returns to 0.
        assertEquals(8, CarRacingCanvas.scrollOffset);
        Emulator.press(Emulator.DOWN);
        assertEquals(8, CarRacingCanvas.scrollOffset);
        Emulator.press(Emulator.UP);
        assertEquals(0, CarRacingCanvas.scrollOffset);
        Emulator.press(Emulator.SOFT1);
        screen(2);

        menuItem(4);
        Emulator.press(Emulator.SELECT);
        screen(6);
        assertTrue(CarRacingCanvas.creditsText[1].endsWith(" 1.0.0"));
        Emulator.press(Emulator.SOFT1);
        screen(2);

        RaceGame.bestTimes[1] = 125;
        menuItem(3);
        Emulator.press(Emulator.SELECT);
        screen(8);
        // Seconds are shown as mm:ss: 125 becomes 02:05 and 77 becomes 01:17, and the position
        // labels count from 1, so index 8 shows "9".
        assertEquals("02:05", CarRacingCanvas.lapTimes[1]);
        assertEquals("01:17", CarRacingCanvas.lapTimes[3]);
        assertEquals("10:00", CarRacingCanvas.lapTimes[8]);
        assertEquals("9", CarRacingCanvas.lapNumbers[8]);
        Emulator.press(Emulator.SOFT1);
        screen(2);
    }

    @Test
    public void c_lockedChoicesStopTheStartThenARaceWithShopFinishAndUnlock() throws Exception {
        RaceGame.stage = 1;
        RaceGame.credits = 0;
        menuItem(0);
        Emulator.press(Emulator.SELECT);
        screen(3);
        // weapon, car and level: one step right is past what is unlocked
        for (int option = 0; option < 3; option++) {
            assertEquals(option, CarRacingCanvas.selectedOption);
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.RIGHT);
            // Two steps right passes what is unlocked, and SOFT2 is then refused: delayTimer stays
            // 0 and no race starts.
            assertTrue(GMidlet.loop.hasInvalidOptions());
            Emulator.press(Emulator.SOFT2);
            assertEquals(0, canvasInt("delayTimer"));
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.DOWN);
        }
        // The level is set directly, since the menu would not allow it at stage 1.
        RaceGame.level = 1;
        Emulator.press(Emulator.SOFT2);
        raceState(2);

        // the shop: buying needs more credits than the price, selling refunds it
        Emulator.press(Emulator.RIGHT);
        // With 0 credits RIGHT changes nothing; with 100 it costs 40 (down to 60) and adds 1000
        // capacity, and LEFT refunds the 40.
        assertEquals(3750, RaceGame.capacityValues[0]);
        RaceGame.credits = 100;
        Emulator.press(Emulator.RIGHT);
        assertEquals(60, RaceGame.credits);
        assertEquals(4750, RaceGame.capacityValues[0]);
        Emulator.press(Emulator.LEFT);
        assertEquals(100, RaceGame.credits);
        assertEquals(3750, RaceGame.capacityValues[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // A weapon level costs 25, taking 100 down to 75; the armor step then leaves credits and
        // armor as they were.
        assertEquals(75, RaceGame.credits);
        assertEquals(1, RaceGame.weaponLevels[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(75, RaceGame.credits);
        assertEquals(10, RaceGame.armorValues[0]);

        Emulator.press(Emulator.SOFT2);
        until("race", new Condition() {
            public boolean holds() throws Exception {
                return RaceGame.state == 5;
            }
        });
        RacingCar player = RacingCar.playerCar;
        // The player starts with one nitro; UP starts a drift, DOWN ends it, and SELECT spends the
        // nitro.
        assertEquals(1, player.nitroCount);
        Emulator.press(Emulator.UP);
        assertTrue(player.drifting);
        Emulator.press(Emulator.DOWN);
        assertFalse(player.drifting);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, player.nitroCount);
        Emulator.press(Emulator.SOFT1);
        assertTrue(RaceGame.paused);
        // While paused, the player's time stays the same across 300 ms.
        long time = player.time;
        Thread.sleep(300);
        assertEquals(time, player.time);
        Emulator.press(Emulator.SOFT2);
        assertFalse(RaceGame.paused);

        // AI: far behind with boost left it boosts; just behind the player with ammo it shoots
        final RacingCar booster = RaceGame.racers[8];
        final RacingCar shooter = RaceGame.racers[9];
        booster.cooldown = 3000;
        // The times here are scaled by 1 << 16, so the booster is set 4000 such units behind the
        // player and the shooter 1000.
        booster.time = player.time - (4000L << 16);
        shooter.tag = 0;
        shooter.nitroCount = 1;
        shooter.time = player.time - (1000L << 16);
        final int armor = player.bonusPoints;
        until("AI boost and shot", new Condition() {
            public boolean holds() throws Exception {
                return booster.drifting && shooter.nitroCount == 0 && RacingCar.playerCar.bonusPoints < armor;
            }
        });

        // one car ahead at the line: second place, no best time
        RaceGame.racers[4].time = 1L << 35;
        // Racer 4's 1 << 35 is twice the player's 1 << 34, plus one, so one car is ahead at the
        // line.
        player.time = (1L << 34) + 1;
        int credits = RaceGame.credits;
        raceState(6);
        assertEquals(2, RaceGame.rank);
        // Second place pays 200 plus 10, and bestTimes[1] keeps its 125.
        assertEquals(credits + 200 + 10, RaceGame.credits);
        assertEquals(125, RaceGame.bestTimes[1]);
        Emulator.press(Emulator.SOFT1);
        raceState(7);
        assertEquals(StringTable.strings[34], RaceGame.menuItems[0]);
        Emulator.press(Emulator.SOFT2);
        raceState(2);
        assertEquals(1, RaceGame.level);

        Emulator.press(Emulator.SOFT2);
        until("race", new Condition() {
            public boolean holds() throws Exception {
                return RaceGame.state == 5;
            }
        });
        // elapsedSeconds 61 becomes the best time, and a win pays 300 plus 10 plus 200.
        RaceGame.elapsedSeconds = 61;
        credits = RaceGame.credits;
        RacingCar.playerCar.time = 1L << 35;
        raceState(6);
        assertEquals(1, RaceGame.rank);
        assertEquals(RaceGame.elapsedSeconds, RaceGame.bestTimes[1]);
        assertEquals(credits + 300 + 10 + 200, RaceGame.credits);
        Emulator.press(Emulator.SOFT1);
        raceState(7);
        // The win unlocks stage 2 and raises primaryIndex to 1.
        assertEquals(2, RaceGame.stage);
        assertEquals(1, RaceGame.primaryIndex);
        assertEquals(StringTable.strings[26], RaceGame.menuItems[0]);
        // the new weapon keeps its own stored level, not the old one's ammo
        int level = RaceGame.weaponLevels[1];
        RacingCar.playerCar.nitroCount = level + 3;
        // Key '1' picks weapon 1, and the nitro count is reset to that weapon's stored level.
        Emulator.press('1');
        assertEquals(1, RaceGame.selectedWeapon);
        assertEquals(level, RaceGame.weaponLevels[1]);
        assertEquals(level, RacingCar.playerCar.nitroCount);
        Emulator.press(Emulator.SOFT2);
        raceState(2);
        assertEquals(2, RaceGame.level);
        Emulator.press(Emulator.SOFT1);
        screen(2);
        // Going back to the menu clears arena.
        assertEquals(null, RaceGame.arena);
    }
}
