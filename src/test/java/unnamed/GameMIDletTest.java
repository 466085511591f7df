/*
 * Drives the GameMIDlet racing game through the emulator the way a user would. Each test starts
 * the game from the launcher, moves through its screens with key presses and soft-key commands,
 * and checks the game's fields and record stores. The static helpers (deleteStores, command,
 * choose, labels, until, exit) are shared with MainMidlet2Test. Every test begins with the game's
 * two stores deleted and ends with exit, which waits for the launcher list, so the next start
 * begins from the same place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import multime.Emulator;

/**
 * The GameMIDlet game's jobs, started from the launcher's list with the device's keys.
 */
public class GameMIDletTest {

    /**
     * Runs before each test so nothing an earlier test saved is loaded by the next one.
     */
    @Before
    public void freshStores() throws Exception {
        deleteStores("gamemidlet");
    }

    /** Both games keep "AppData" and "HallOfFame". */
    static void deleteStores(String folder) throws Exception {
        // Booted first so that the record store calls below run inside the emulator's storage.
        Emulator.boot();
        String[] names = {"AppData", "HallOfFame"};
        for (int n = 0; n < names.length; n++) {
            // Store names are "<folder>.<name>", e.g. "gamemidlet.HallOfFame". Deleting a store
            // that doesn't exist throws, and that is swallowed so a run with nothing saved still
            // passes.
            try {
                RecordStore.deleteRecordStore(folder + "." + names[n]);
            } catch (Exception absent) {
            }
        }
    }

    /** Gives the shown screen's command as its soft key does. */
    static void command(Command c) throws Exception {
        // Hands the command to the current screen's listener through MIDletBridge's display
        // access, the route a soft key takes; the 150 ms sleep lets the game's thread react before
        // the caller waits for the next screen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, Emulator.current());
        Thread.sleep(150);
    }

    private static MenuScreen3 startGame() throws Exception {
        Emulator.start("unnamed.GameMIDlet");
        return (MenuScreen3) Emulator.waitFor(MenuScreen3.class);
    }

    /** Waits for a list of the game holding the label, picks it with the keys, gives its labels. */
    static String choose(String label) throws Exception {
        // Each of up to 200 rounds takes the current list, moves the selection one step toward the
        // label and selects once it is there. Example: with the selection on 0 and the label at 2,
        // it presses DOWN, then DOWN again in the next round, then SELECT in the third.
        for (int n = 0; n < 200; n++) {
            List list = (List) Emulator.waitFor(List.class);
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(label) && list.getSelectedIndex() != i) {
                    Emulator.press(list.getSelectedIndex() < i ? Emulator.DOWN : Emulator.UP);
                } else if (list.getString(i).equals(label)) {
                    // The labels are read before SELECT because selecting may replace the list;
                    // callers compare them, as with "Continue,Play,..." during a race.
                    String labels = String.join(",", labels(list));
                    Emulator.press(Emulator.SELECT);
                    return labels;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list with " + label);
    }

    static String[] labels(List list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /**
     * SOFT1 opens the command list from the title screen. The loop then waits for lightsTimer to
     * reach zero, so later keys and field changes land in a running race rather than during the
     * start lights.
     */
    private static GameScreen3 play() throws Exception {
        Emulator.press(Emulator.SOFT1);
        choose("Play");
        GameScreen3 game = (GameScreen3) Emulator.waitFor(GameScreen3.class);
        while (game.lightsTimer > 0) {
            Thread.sleep(50);
        }
        return game;
    }

    /**
     * Up to 200 checks 50 ms apart, about ten seconds, then fails with the given text.
     */
    static void until(String what, Condition condition) throws Exception {
        for (int n = 0; n < 200; n++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    /**
     * Its own interface rather than BooleanSupplier so that conditions can call Emulator.field,
     * which throws checked exceptions.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static void exit() throws Exception {
        choose("Exit");
        // "MultiME" is the launcher list's title, so this wait ends only once the game has closed.
        until("launcher list", () -> "MultiME".equals(Emulator.current().getTitle()));
    }

    @Test
    public void titleWithTuneAndAnyKeyOpensTheCommandListUntilExitAndAgain() throws Exception {
        MenuScreen3 menu = startGame();
        until("title tune", () -> (Boolean) Emulator.field(SoundManager.class, "musicPlaying"));
        Emulator.press(Emulator.SELECT);
        List list = (List) Emulator.waitFor(List.class);
        assertEquals("Play,Sound on,Hall of fame,Help,About,Exit", String.join(",", labels(list)));
        exit();
        // After exit the static Play command is null, and the restart below still reaches the
        // list, this time through SOFT2.
        assertEquals(null, RaceCanvas.cmdPlay);

        startGame();
        Emulator.press(Emulator.SOFT2);
        exit();
    }

    @Test
    public void playRacesWithTheKeysAndTheSoftKeyListContinuesIt() throws Exception {
        startGame();
        GameScreen3 game = play();
        Emulator.press(Emulator.UP);
        until("the car moves", () -> game.position > 0);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, game.lane);

        Emulator.press(Emulator.SOFT1);
        assertTrue(choose("Continue").startsWith("Continue,Play,"));
        // The same GameScreen3 object comes back, so Continue resumes the race instead of starting
        // a new one.
        assertEquals(game, Emulator.waitFor(GameScreen3.class));
        assertFalse(game.isPaused());
        exitFromTheRace();
    }

    private static void exitFromTheRace() throws Exception {
        Emulator.press(Emulator.SOFT1);
        exit();
    }

    @Test
    public void hidingTheRacePausesItAndOpensTheCommandList() throws Exception {
        startGame();
        GameScreen3 game = play();
        // Called directly, as the system does when another screen covers the canvas; the race
        // pauses until Continue is chosen.
        game.hideNotify();
        assertTrue(game.isPaused());
        choose("Continue");
        Emulator.waitFor(GameScreen3.class);
        until("resumed", () -> !game.isPaused());
        exitFromTheRace();
    }

    @Test
    public void aFinishedLevelUnlocksTheNextWhichTheLevelListOffers() throws Exception {
        startGame();
        GameScreen3 game = play();
        int time = game.timeLeft;
        // The car is put 1000 short of the end of the last lap at top speed, so it finishes within
        // a few frames. The game then moves to level 1 (counted from 0), resets the lap and adds
        // time.
        game.lap = GameScreen3.LAPS - 1;
        game.position = GameScreen3.LAP_LENGTH - 1000;
        game.speed = GameScreen3.MAX_SPEED;
        until("next level", () -> game.level == 1);
        assertEquals(0, game.lap);
        assertTrue(game.timeLeft > time);
        // The value 2 is kept in RaceCanvas.saveData and as the first byte of record 1 in
        // "gamemidlet.AppData", matching the two entries the level list then offers.
        assertEquals(2, RaceCanvas.saveData[0]);
        RecordStore store = RecordStore.openRecordStore("gamemidlet.AppData", false);
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();

        Emulator.press(Emulator.SOFT1);
        choose("Play");
        assertEquals("Level 1,Level 2", choose("Level 2"));
        until("level 2 started", () -> game.level == 1 && game.score == 0 && game.lap == 0);
        exitFromTheRace();
    }

    @Test
    public void aCollisionStopsTheCarAndMetresDrivenScore() throws Exception {
        startGame();
        GameScreen3 game = play();
        game.trafficCount = 1;
        game.trafficLane[0] = game.lane;
        // One car sits in the player's lane, 100000 plus a car length ahead; at top speed the
        // player reaches it, and the collision sets speed to 0.
        game.trafficAhead[0] = 100000 + GameScreen3.CAR_LENGTH;
        game.speed = GameScreen3.MAX_SPEED;
        until("collision", () -> game.speed == 0);
        // 100 m gained at 40 m/s over the traffic: 200 m driven.
        assertTrue("" + game.score, game.score >= 195 && game.score <= 250);
        exitFromTheRace();
    }

    @Test
    public void theHallOfFameAsksQualifyingScoresForANameAndKeepsTheBestFirst() throws Exception {
        startGame();
        endWith(play(), 300);
        enterName("BOB");
        command(RaceCanvas.cmdBack);
        Emulator.waitFor(MenuScreen3.class);
        endWith(play(), 500);
        enterName("ACE");
        Form scores = (Form) Emulator.waitFor(Form.class);
        String text = ((StringItem) scores.get(0)).getText();
        assertTrue(text, text.startsWith("1. ACE - 000500\n2. BOB - 000300\n3. aaa - 000000\n"));
        command(RaceCanvas.cmdBack);
        Emulator.waitFor(MenuScreen3.class);

        // A score that beats no one goes straight back to the title.
        endWith(play(), 0);
        // A score of 0 qualifies for no row, so no name form appears.
        Emulator.waitFor(MenuScreen3.class);
        Emulator.press(Emulator.SOFT1);
        assertTrue(choose("Hall of fame").startsWith("Play,"));
        Emulator.waitFor(Form.class);
        command(RaceCanvas.cmdBack);
        exit();
    }

    /**
     * Sets the score directly and leaves one unit of time, so the game ends on its next clock tick
     * with that score.
     */
    private static void endWith(GameScreen3 game, int score) throws Exception {
        game.score = score;
        game.timeLeft = 1;
        until("game over", () -> game.over);
    }

    /**
     * The form's first item is the name field. cmdMainMenu submits it, and the wait ends when the
     * form gives way to the scores screen.
     */
    private static void enterName(String name) throws Exception {
        Form form = (Form) Emulator.waitFor(Form.class);
        assertEquals("New high score", form.getTitle());
        ((TextField) form.get(0)).setString(name);
        command(RaceCanvas.cmdMainMenu);
        until("scores", () -> Emulator.current() != form);
    }

    @Test
    public void helpAndAboutFormsGoBackToTheCommandList() throws Exception {
        startGame();
        Emulator.press(Emulator.SOFT1);
        choose("Help");
        Form help = (Form) Emulator.waitFor(Form.class);
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Drive three laps"));
        command(RaceCanvas.cmdBack);
        choose("About");
        Form about = (Form) Emulator.waitFor(Form.class);
        assertEquals("About", about.getTitle());
        command(RaceCanvas.cmdBack);
        exit();
        assertEquals(0, about.size());
    }

    @Test
    public void theSoundSettingIsSavedAndLoadedOnTheNextStart() throws Exception {
        startGame();
        Emulator.press(Emulator.SOFT1);
        // Choosing "Sound on" switches sound off: saveData[1] becomes 0, musicOn goes false, and
        // the entry then reads "Sound off".
        choose("Sound on");
        until("sound off", () -> RaceCanvas.saveData[1] == 0);
        assertFalse((Boolean) Emulator.field(SoundManager.class, "musicOn"));
        List list = (List) Emulator.waitFor(List.class);
        assertTrue(String.join(",", labels(list)).contains("Sound off"));
        exit();

        startGame();
        assertEquals(0, RaceCanvas.saveData[1]);
        assertFalse((Boolean) Emulator.field(SoundManager.class, "musicOn"));
        Emulator.press(Emulator.SOFT1);
        exit();
    }
}
