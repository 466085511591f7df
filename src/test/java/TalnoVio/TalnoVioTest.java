package TalnoVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import multime.Emulator;
import multime.MultiME;

/**
 * The game's jobs, started from the launcher's list with the device's keys, then the league rules
 * they rest on.
 */
public class TalnoVioTest {

    private static final String RACER = "TalnoVio.RacerCanvas.";

    private static void startGame() throws InterruptedException {
        Emulator.boot();
        Emulator.start("TalnoVio.Main");
        Emulator.waitFor(MenuCanvas.class);
        Emulator.waitIn("TalnoVio.MenuCanvas.runMenu");
    }

    /** From the root menu: UP wraps to Exit. */
    private static void exitGame() throws InterruptedException {
        Emulator.waitIn("TalnoVio.MenuCanvas.runMenu");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(List.class);
    }

    private static void select(int downs) throws InterruptedException {
        for (int n = 0; n < downs; n++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
    }

    /** From the race title (or, in practice, the start view) to the race under way. */
    private static void driveOff(boolean title) throws InterruptedException {
        if (title) {
            Emulator.waitIn(RACER + "playGame");
            Thread.sleep(300);
            Emulator.press(Emulator.SELECT);
        }
        Emulator.waitIn(RACER + "chooseStartAngle");
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "runIntro");
    }

    /** Ends the race as the rival's win, then waits for it to be told. */
    private static void rivalFinishes() throws InterruptedException {
        int raced = i.opponents[i.targetSlot].index;
        i.raceState.lap = 3;
        for (int n = 0; n < 200 && i.opponents[i.targetSlot].index == raced; n++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
    }

    @After
    public void backToTheLauncher() {
        Emulator.endGame();
    }

    @Test
    public void exitFromTheMenuReturnsToTheLauncherAndTheGameStartsAgain() throws Exception {
        startGame();
        Object first = Emulator.current();
        exitGame();
        assertEquals(null, i.opponents);

        startGame();
        assertNotSame(first, Emulator.current());
        assertEquals(12, i.opponents.length);
        exitGame();
    }

    @Test
    public void theExitCommandEndsTheGameAsTheMenusExitDoes() throws Exception {
        startGame();
        Thread game = Emulator.gameThread();
        // The left soft key's command.
        Emulator.press(Emulator.SOFT1);
        Emulator.waitFor(List.class);
        game.join(5000);
        assertFalse(game.isAlive());
    }

    @Test
    public void gameRulesAndGameSupportAreShownOverTheMenu() throws Exception {
        startGame();
        select(2);
        Alert rules = (Alert) Emulator.waitFor(Alert.class);
        assertEquals("GAME RULES", rules.getTitle());
        assertTrue(rules.getString().startsWith("The aim of the game"));
        // The alert's Done command is on the right soft key.
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(MenuCanvas.class);
        select(3);
        assertEquals("GAME SUPPORT", ((Alert) Emulator.waitFor(Alert.class)).getTitle());
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(MenuCanvas.class);
        exitGame();
    }

    @Test
    public void practiceRacesOnTheChosenTrackAndTheMenuCommandLeavesIt() throws Exception {
        startGame();
        select(1);
        // Division 2, its second track, Roller coaster.
        select(1);
        select(1);
        Emulator.waitFor(RacerCanvas.class);
        assertEquals(3, i.flags);
        assertTrue(i.raceState.crashed);
        driveOff(false);
        // Alone on the track: no rival drives, and accelerating moves the player along it.
        Car player = (Car) Emulator.field(Emulator.current(), "playerCar");
        Emulator.waitIn(RACER + "runRace");
        int start = player.trackIndex;
        Emulator.hold(Emulator.UP, 3000);
        assertTrue(player.speed > 0);
        assertTrue(player.trackIndex != start);
        assertEquals(390, i.raceState.trackIndex);

        Emulator.press(Emulator.SOFT1);
        Emulator.waitFor(MenuCanvas.class);
        exitGame();
    }

    @Test
    public void aSeasonRaceIsScoredAndTheLeagueSaved() throws Exception {
        startGame();
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "enterPlayerName");
        // The name's first cell: 'H' of "  HUMAN" is at cell 2; cell 0 is blank, so UP gives 'A'.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        driveOff(true);
        assertEquals("A HUMAN", new String(i.opponents[11].cells).trim());
        assertEquals(11, i.currentSlot);
        assertEquals(10, i.targetSlot);
        int before = i.opponents[10].flags;
        for (int n = 0; n < 800 && i.raceState.trackIndex == 390; n++) {
            Thread.sleep(50);
        }
        assertTrue("the rival drives along the track", i.raceState.trackIndex != 390);

        rivalFinishes();
        Emulator.waitIn(RACER + "drawRaceResults");
        assertEquals(before + 2, i.opponents[i.targetSlot].flags);
        assertEquals(1, i.opponents[i.currentSlot].index);
        assertEquals(3, i.opponents[i.targetSlot].index);
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "playGame");

        // What was saved after the race comes back.
        byte[] saved = i.opponents[i.targetSlot].cells.clone();
        int slot = i.targetSlot;
        i.loadGame();
        assertArrayEquals(saved, i.opponents[slot].cells);
        assertEquals(before + 2, i.opponents[slot].flags);

        // The Menu command leaves at the next frame of the race.
        Emulator.press(Emulator.SOFT1);
        driveOff(true);
        Emulator.waitFor(MenuCanvas.class);
        exitGame();
    }

    @Test
    public void winningTheLastRaceOfTheFirstDivisionShowsTheChampion() throws Exception {
        startGame();
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "enterPlayerName");
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "playGame");
        // The last race of a season in which the player leads the first division.
        i.swapOpponents(i.currentSlot, (byte) 0);
        i.targetSlot = 1;
        i.flags = 23;
        i.opponents[0].flags = 10;
        driveOff(true);

        rivalFinishes();
        Emulator.waitIn(RACER + "drawRaceResults");
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "drawDivisionTable");
        assertEquals(24, i.flags);
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "showChampion");
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(MenuCanvas.class);
        exitGame();
    }

    /** Six entries of the player's division with the given scores; the player at slot 4. */
    private static void division(int first, int player, int third) {
        i.opponents[3].flags = (byte) first;
        i.opponents[4].flags = (byte) player;
        i.opponents[5].flags = (byte) third;
        i.currentSlot = 4;
        i.targetSlot = 5;
    }

    @Test
    public void leagueRules() throws Exception {
        startGame();
        byte[] player = i.opponents[4].cells;

        // Sorting puts the best first and keeps the player and target slots on their entries.
        division(2, 4, 6);
        byte[] target = i.opponents[5].cells;
        i.sortGroup();
        assertEquals(6, i.opponents[3].flags);
        assertEquals(4, i.opponents[4].flags);
        assertEquals(2, i.opponents[5].flags);
        assertArrayEquals(target, i.opponents[i.targetSlot].cells);
        // A tie goes to the player.
        division(4, 4, 0);
        i.sortGroup();
        assertEquals(3, i.currentSlot);
        assertArrayEquals(player, i.opponents[3].cells);

        // Top of division 2 goes up to the bottom of division 1; its races move two tracks up.
        i.currentSlot = 3;
        i.flags = 22;
        i.rebalanceGroups();
        assertEquals(2, i.currentSlot);
        assertEquals(4, i.flags);
        assertEquals(1, i.targetSlot);
        // The bottom of a division goes down.
        i.currentSlot = 5;
        i.flags = 18;
        i.rebalanceGroups();
        assertEquals(6, i.currentSlot);
        assertEquals(4, i.flags);
        assertEquals(0, i.opponents[6].flags);

        // Two races a round: every second call picks the next rival, the fourth ends the season.
        i.flags = 6;
        i.currentSlot = 4;
        i.targetSlot = 5;
        assertFalse(i.advancePhase());
        assertFalse(i.advancePhase());
        assertEquals(3, i.targetSlot);
        assertFalse(i.advancePhase());
        assertTrue(i.advancePhase());
        exitGame();
    }

    @Test
    public void anEmptySavedLeagueFallsBackToTheStartAndCanBeSavedAgain() throws Exception {
        startGame();
        MultiME.deleteRecordStore("Racer", "TalnoVio.i");
        MultiME.openRecordStore("Racer", true, "TalnoVio.i").closeRecordStore();
        i.loadGame();
        assertEquals(24, i.flags);
        assertEquals("  HUMAN   ", new String(i.opponents[11].cells));

        i.opponents[11].cells = "RACER ONE ".getBytes();
        assertTrue(i.saveGame());
        i.opponents[11].cells = new byte[10];
        i.loadGame();
        assertEquals("RACER ONE ", new String(i.opponents[11].cells));
        RecordStore store = MultiME.openRecordStore("Racer", false, "TalnoVio.i");
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        exitGame();
    }
}
