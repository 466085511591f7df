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
        int raced = League.opponents[League.targetSlot].index;
        League.raceState.lap = 3;
        for (int n = 0; n < 200 && League.opponents[League.targetSlot].index == raced; n++) {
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
        assertEquals(null, League.opponents);

        startGame();
        assertNotSame(first, Emulator.current());
        assertEquals(12, League.opponents.length);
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
        assertEquals(3, League.flags);
        assertTrue(League.raceState.crashed);
        driveOff(false);
        // Alone on the track: no rival drives, and accelerating moves the player along it.
        Car player = (Car) Emulator.field(Emulator.current(), "playerCar");
        Emulator.waitIn(RACER + "runRace");
        int start = player.trackIndex;
        Emulator.hold(Emulator.UP, 3000);
        assertTrue(player.speed > 0);
        assertTrue(player.trackIndex != start);
        assertEquals(390, League.raceState.trackIndex);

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
        assertEquals("A HUMAN", new String(League.opponents[11].cells).trim());
        assertEquals(11, League.currentSlot);
        assertEquals(10, League.targetSlot);
        int before = League.opponents[10].flags;
        for (int n = 0; n < 800 && League.raceState.trackIndex == 390; n++) {
            Thread.sleep(50);
        }
        assertTrue("the rival drives along the track", League.raceState.trackIndex != 390);

        rivalFinishes();
        Emulator.waitIn(RACER + "drawRaceResults");
        assertEquals(before + 2, League.opponents[League.targetSlot].flags);
        assertEquals(1, League.opponents[League.currentSlot].index);
        assertEquals(3, League.opponents[League.targetSlot].index);
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "playGame");

        // What was saved after the race comes back.
        byte[] saved = League.opponents[League.targetSlot].cells.clone();
        int slot = League.targetSlot;
        League.loadGame();
        assertArrayEquals(saved, League.opponents[slot].cells);
        assertEquals(before + 2, League.opponents[slot].flags);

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
        League.swapOpponents(League.currentSlot, (byte) 0);
        League.targetSlot = 1;
        League.flags = 23;
        League.opponents[0].flags = 10;
        driveOff(true);

        rivalFinishes();
        Emulator.waitIn(RACER + "drawRaceResults");
        Thread.sleep(300);
        Emulator.press(Emulator.SELECT);
        Emulator.waitIn(RACER + "drawDivisionTable");
        assertEquals(24, League.flags);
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
        League.opponents[3].flags = (byte) first;
        League.opponents[4].flags = (byte) player;
        League.opponents[5].flags = (byte) third;
        League.currentSlot = 4;
        League.targetSlot = 5;
    }

    @Test
    public void leagueRules() throws Exception {
        startGame();
        byte[] player = League.opponents[4].cells;

        // Sorting puts the best first and keeps the player and target slots on their entries.
        division(2, 4, 6);
        byte[] target = League.opponents[5].cells;
        League.sortGroup();
        assertEquals(6, League.opponents[3].flags);
        assertEquals(4, League.opponents[4].flags);
        assertEquals(2, League.opponents[5].flags);
        assertArrayEquals(target, League.opponents[League.targetSlot].cells);
        // A tie goes to the player.
        division(4, 4, 0);
        League.sortGroup();
        assertEquals(3, League.currentSlot);
        assertArrayEquals(player, League.opponents[3].cells);

        // Top of division 2 goes up to the bottom of division 1; its races move two tracks up.
        League.currentSlot = 3;
        League.flags = 22;
        League.rebalanceGroups();
        assertEquals(2, League.currentSlot);
        assertEquals(4, League.flags);
        assertEquals(1, League.targetSlot);
        // The bottom of a division goes down.
        League.currentSlot = 5;
        League.flags = 18;
        League.rebalanceGroups();
        assertEquals(6, League.currentSlot);
        assertEquals(4, League.flags);
        assertEquals(0, League.opponents[6].flags);

        // Two races a round: every second call picks the next rival, the fourth ends the season.
        League.flags = 6;
        League.currentSlot = 4;
        League.targetSlot = 5;
        assertFalse(League.advancePhase());
        assertFalse(League.advancePhase());
        assertEquals(3, League.targetSlot);
        assertFalse(League.advancePhase());
        assertTrue(League.advancePhase());
        exitGame();
    }

    @Test
    public void anEmptySavedLeagueFallsBackToTheStartAndCanBeSavedAgain() throws Exception {
        startGame();
        MultiME.deleteRecordStore("Racer", "TalnoVio.i");
        MultiME.openRecordStore("Racer", true, "TalnoVio.i").closeRecordStore();
        League.loadGame();
        assertEquals(24, League.flags);
        assertEquals("  HUMAN   ", new String(League.opponents[11].cells));

        League.opponents[11].cells = "RACER ONE ".getBytes();
        assertTrue(League.saveGame());
        League.opponents[11].cells = new byte[10];
        League.loadGame();
        assertEquals("RACER ONE ", new String(League.opponents[11].cells));
        RecordStore store = MultiME.openRecordStore("Racer", false, "TalnoVio.i");
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        exitGame();
    }
}
