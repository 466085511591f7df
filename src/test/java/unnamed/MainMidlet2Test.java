/*
 * Runs the MainMidlet2 rally game through the emulator with GameMIDletTest's helpers. Each test
 * starts the game from the launcher, works its command list and screens with keys and commands,
 * and checks fields of the race, music and score classes. Before each test the "mainmidlet2"
 * AppData and HallOfFame stores are deleted. Stage clocks and distances are set directly on the
 * race, so a four-stage rally ends in seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameMIDletTest.choose;
import static unnamed.GameMIDletTest.command;
import static unnamed.GameMIDletTest.exit;
import static unnamed.GameMIDletTest.until;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import multime.Emulator;

/**
 * The MainMidlet2 game's jobs, started from the launcher's list with the device's keys; the
 * helpers are GameMIDletTest's.
 */
public class MainMidlet2Test {

    @Before
    public void freshStores() throws Exception {
        GameMIDletTest.deleteStores("mainmidlet2");
    }

    private static MainMenuScreen startGame() throws Exception {
        Emulator.start("unnamed.MainMidlet2");
        return (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class);
    }

    private static RaceScreen2 play() throws Exception {
        // SOFT1 is pressed only when the command list isn't already current, as it is right after
        // the splash.
        if (!(Emulator.current() instanceof List)) {
            Emulator.press(Emulator.SOFT1);
        }
        choose("Play");
        return (RaceScreen2) Emulator.waitFor(RaceScreen2.class);
    }

    /**
     * Returns "title|first item's text", so one string checks both.
     */
    private static String form() throws Exception {
        Form form = (Form) Emulator.waitFor(Form.class);
        return form.getTitle() + "|" + ((StringItem) form.get(0)).getText();
    }

    @Test
    public void theCommandListOpensByItselfAfterTheSplashUntilExitAndAgain() throws Exception {
        startGame();
        // Title music counts as started once MusicPlayer2 holds a player.
        until("title music", () -> Emulator.field(MusicPlayer2.class, "currentPlayer") != null);
        List list = (List) Emulator.waitFor(List.class);
        assertEquals("Play,Sound on,Scores,Help,About,Exit", String.join(",", GameMIDletTest.labels(list)));
        exit();
        // Exit leaves the static options command null, and the second start below still opens the
        // list.
        assertEquals(null, GameScreen4.optionsCommand);

        startGame();
        Emulator.press(Emulator.SOFT2);
        exit();
    }

    @Test
    public void playDrivesWithTheKeysAndTheSoftKeyListContinuesIt() throws Exception {
        startGame();
        RaceScreen2 race = play();
        assertNotNull(Emulator.field(MusicPlayer2.class, "currentPlayer"));
        Emulator.press(Emulator.UP);
        until("the car moves", () -> race.distance > 0);
        Emulator.press(Emulator.RIGHT);
        until("the car steers", () -> race.carX > 0);
        Emulator.press(Emulator.SOFT1);
        assertTrue(choose("Continue").startsWith("Continue,Play,"));
        assertEquals(race, Emulator.waitFor(RaceScreen2.class));
        until("resumed", () -> !race.isPaused());

        // Called directly, as when the canvas is covered; the race pauses until Continue is chosen
        // again.
        race.hideNotify();
        assertTrue(race.isPaused());
        choose("Continue");
        until("resumed", () -> !race.isPaused());
        Emulator.press(Emulator.SOFT1);
        exit();
    }

    /**
     * Sets the stage clock in milliseconds and puts the car 1000 short of STAGE_LENGTH at top
     * speed, then waits for the stage counter to step on. For example, 75 seconds later reads
     * "0:01:15" in the scores.
     */
    private static void finishStage(RaceScreen2 race, int seconds) throws Exception {
        int stage = race.stage;
        race.stageTime = seconds * 1000;
        race.distance = RaceScreen2.STAGE_LENGTH - 1000;
        race.speed = RaceScreen2.MAX_SPEED;
        until("stage finished", () -> race.stage > stage);
    }

    @Test
    public void eachStageTimeGoesToItsRowOfTheScoresAndOnlyBetterTimesStay() throws Exception {
        startGame();
        Emulator.press(Emulator.SOFT1);
        choose("Scores");
        // The fourth row shows only once the third has a time.
        assertEquals("Scores|Stage 1\n9:00:00\n\nStage 2\n9:00:00\n\nStage 3\n9:00:00\n\n", form());
        command(GameScreen4.selectCommand);

        RaceScreen2 race = play();
        finishStage(race, 75);
        assertEquals(115, race.results[0]);
        finishStage(race, 40);
        finishStage(race, 50);
        finishStage(race, 59);
        // The fourth finished stage ends the rally and opens the scores form.
        assertTrue(race.over);
        assertEquals("Scores|Stage 1\n0:01:15\n\nStage 2\n0:00:40\n\nStage 3\n0:00:50\n\nStage 4\n0:00:59\n\n", form());
        command(GameScreen4.selectCommand);

        // A better first stage replaces its time; a stage past its limit ends the rally.
        race = play();
        finishStage(race, 30);
        // A stage clock at STAGE_LIMIT ends the rally during stage 2. Only stage 1's better 30 s
        // replaces its stored time; the other rows keep theirs.
        race.stageTime = RaceScreen2.STAGE_LIMIT;
        until("rally over", () -> Emulator.current() instanceof Form);
        assertEquals("Scores|Stage 1\n0:00:30\n\nStage 2\n0:00:40\n\nStage 3\n0:00:50\n\nStage 4\n0:00:59\n\n", form());
        command(GameScreen4.selectCommand);
        Emulator.waitFor(MainMenuScreen.class);
        // A fresh ScoreTable2 on "HallOfFame" reads the saved table back, so the 30 seconds must
        // have reached the store.
        assertEquals(30, new ScoreTable2("HallOfFame", "aaa", 90000, 4, 1, false).getScore(0, 0));

        // A rally with no stage finished goes back to the title.
        RaceScreen2 unfinished = play();
        unfinished.stageTime = RaceScreen2.STAGE_LIMIT;
        // With no stage finished the race asks to go back instead of showing the scores form.
        until("rally over", () -> unfinished.isBackRequested());
        Emulator.waitFor(MainMenuScreen.class);
        Emulator.press(Emulator.SOFT1);
        exit();
    }

    @Test
    public void helpAndAboutFormsGoBackToTheCommandList() throws Exception {
        startGame();
        Emulator.press(Emulator.SOFT1);
        choose("Help");
        assertTrue(form().startsWith("Help|A rally of four"));
        command(GameScreen4.selectCommand);
        choose("About");
        assertTrue(form().startsWith("About|"));
        command(GameScreen4.selectCommand);
        exit();
    }

    @Test
    public void theSoundSettingIsSavedAndLoadedOnTheNextStart() throws Exception {
        startGame();
        Emulator.press(Emulator.SOFT1);
        choose("Sound on");
        until("sound off", () -> GameScreen4.settingsData[1] == 0);
        assertFalse((Boolean) Emulator.field(MusicPlayer2.class, "soundOn"));
        exit();

        startGame();
        assertEquals(0, GameScreen4.settingsData[1]);
        assertFalse((Boolean) Emulator.field(MusicPlayer2.class, "soundOn"));
        Emulator.press(Emulator.SOFT1);
        // The returned labels show that the restart loaded the setting: the entry reads "Sound
        // off".
        assertTrue(choose("Exit").contains("Sound off"));
        Emulator.waitFor(List.class);
    }
}
