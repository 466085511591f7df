package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import multime.Emulator;

/**
 * The game's jobs, started from the launcher's list with the device's keys. The tests run in name
 * order on one run of the game: the first run, a profile, a race left from the pause band and a
 * won race (whose unlock opens the tournament), the tournament, settings, help and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

    static final int SELECT = Emulator.SELECT, BACK = Emulator.SOFT2, UP = Emulator.UP,
            DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;

    static boolean started;

    /** Each test but the first begins at the main menu, where the game is started again if need be. */
    @Before
    public void fromTheMainMenu() throws Exception {
        if (started && !(GameScreen.instance != null && shows(1))) {
            if (GameScreen.instance != null) {
                GameScreen.requestState(GameScreen.STATE_EXITING);
            }
            Emulator.waitFor(List.class);
            Emulator.start("unnamed.GameMidlet");
            Emulator.waitFor(GameScreen.class);
            waitScreen(13);
            go(1, SELECT);
        }
        started = true;
    }

    static int screen() throws Exception {
        return ((Integer) Emulator.field(MenuScreen2.class, "currentScreen")).intValue();
    }

    static int selected() throws Exception {
        return ((Integer) Emulator.field(MenuScreen2.class, "selectedIndex")).intValue();
    }

    /** Whether menu screen n is open and takes keys. */
    static boolean shows(int n) throws Exception {
        return GameScreen.state == GameScreen.STATE_MENU && screen() == n
                && ((Integer) Emulator.field(MenuScreen2.class, "transitionTimer")).intValue() == 384;
    }

    /** Waits until menu screen n is open and takes keys. */
    static void waitScreen(int n) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (shows(n)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + n + ", state " + GameScreen.state + " screen " + screen());
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    /** Presses the keys, then waits for screen n. */
    static void go(int n, int... keys) throws Exception {
        press(keys);
        waitScreen(n);
    }

    /** Polls up to ten seconds until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits for the race's countdown to start and to end. */
    static void waitRace() throws Exception {
        until("countdown", () -> GameScreen.state == GameScreen.STATE_GAME && Stage.showCountdown);
        // the last of the three counts
        Stage.countdown = 1;
        until("race", () -> !Stage.showCountdown);
    }

    /** Puts the player just before the finish of the last lap. */
    static void lastMetres() {
        PlayerState.stage = Stage.difficulty;
        PlayerState.distance = Stage.worldWidth - 2000;
    }

    /** The game's text encoding back to letters (glyph codes 0..25, 26..35 digits, 37 point). */
    static String text(int[] encoded) {
        StringBuffer b = new StringBuffer();
        for (int i = 2; i < encoded.length && encoded[i] != 525056; i++) {
            int code = encoded[i] >> 8 & 0xFF;
            if ((encoded[i] & 0x80000) != 0) {
                b.append(' ');
            } else if (code < 26) {
                b.append((char) ('A' + code));
            } else if (code < 36) {
                b.append((char) ('0' + code - 26));
            } else if (code == 37) {
                b.append('.');
            }
        }
        return b.toString();
    }

    static String shownText() throws Exception {
        return text(((int[][]) Emulator.field(MenuScreen2.class, "textLines"))[0]);
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gamemidlet-dm." + store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_firstRunAsksForTheLanguageThenForSoundAndStartsTheTitleTune() throws Exception {
        Emulator.boot();
        Emulator.start("unnamed.GameMidlet");
        Emulator.waitFor(GameScreen.class);
        waitScreen(35);
        assertTrue(MenuScreen2.demoMode);
        assertEquals("ENGLISH", shownText());
        go(13, SELECT);
        go(1, SELECT);
        assertTrue(Setup.settingFlags[13]);
        assertEquals(0, ((Integer) Emulator.field(AudioManager.class, "currentPlayer")).intValue());
        // the language is kept: settings value 10 is record 14 + 11
        assertEquals(0, TextLayout.bytesToInt(record("roSettings", 25)));
    }

    @Test
    public void b_playNeedsAProfileMadeWithTheKeyboard() throws Exception {
        go(26, SELECT);
        go(23, SELECT);
        go(24, SELECT);
        go(25, DOWN, SELECT);
        press(SELECT, RIGHT, SELECT, UP);
        go(24, SELECT);
        assertEquals("AB", Setup.profileNames[0]);
        // the third pod is locked, the second is taken
        go(10, DOWN, DOWN, SELECT);
        press(RIGHT, RIGHT, SELECT);
        assertEquals(10, ((Integer) Emulator.field(MenuScreen2.class, "requestedScreen")).intValue());
        go(24, LEFT, SELECT);
        go(12, SELECT);
        assertEquals(0, MenuLabels.menuIndex);
        assertEquals("AB", new String(record("roProfile0", 1)));
        // profile value 1 (the pod) is record 3; settings value 11 (the active profile) is 26
        assertEquals(1, TextLayout.bytesToInt(record("roProfile0", 3)));
        assertEquals(0, TextLayout.bytesToInt(record("roSettings", 26)));
        go(1, BACK);
    }

    @Test
    public void c_aRaceSteersFiresAndPausesAndQuittingItShowsTheLastPlace() throws Exception {
        go(12, SELECT);
        go(8, SELECT);
        press(SELECT);
        waitRace();
        assertEquals(1, PlayerState.pilotIndex);
        assertEquals(EnemyPod.config[1][2], PlayerState.health);
        int x = PlayerState.scrollX;
        press(RIGHT);
        assertTrue(PlayerState.scrollX > x);
        // the held item at the start is the homing rocket
        press(SELECT);
        assertEquals(0, PlayerState.pendingWeapon);
        PickupItem[] pool = (PickupItem[]) Emulator.field(Stage.class, "enemyPool");
        boolean rocket = false;
        for (int i = 0; i < pool.length; i++) {
            rocket |= pool[i].subtype == 10;
        }
        assertTrue(rocket);
        GameScreen.instance.hideNotify();
        until("band open", () -> Stage.mode == 2 && Stage.pullOffset == Stage.pullLimit);
        int distance = PlayerState.distance, frame = Stage.frame;
        until("frames with the band open", () -> Stage.frame > frame + 10);
        assertEquals(distance, PlayerState.distance);
        press(SELECT);
        until("racing on", () -> PlayerState.distance > distance);
        press(BACK);
        until("band open", () -> Stage.mode == 2 && Stage.pullOffset == Stage.pullLimit);
        press(DOWN, SELECT);
        waitScreen(41);
        assertEquals("PLACE 4 176", shownText());
        assertFalse(Setup.profileFlags[0][0]);
        go(1, BACK);
    }

    @Test
    public void d_winningTheFirstLevelOpensTheTournamentAndIsSaved() throws Exception {
        go(12, SELECT);
        go(8, SELECT);
        press(SELECT);
        waitRace();
        lastMetres();
        waitScreen(22);
        assertTrue(Setup.profileFlags[0][0]);
        assertTrue(Setup.profileFlags[0][3]);
        assertTrue(Setup.profileFlags[0][9]);
        go(1, SELECT);
        // profile flags follow the name and the 13 values
        assertEquals(1, record("roProfile0", 15)[0]);
    }

    @Test
    public void e_aTournamentRoundGivesPointsByPlaceAndIsSavedAndResumed() throws Exception {
        go(12, SELECT);
        go(14, DOWN, SELECT);
        go(15, SELECT);
        go(18, SELECT);
        press(SELECT);
        waitRace();
        Stage.playerPool[0].lapCount = 9;
        lastMetres();
        waitScreen(17);
        // the player came second: 2 points, the pods 3, 1 and 0 by their places
        assertEquals(2, MenuLabels.labelIds[0]);
        int sum = MenuLabels.labelIds[0] + MenuLabels.labelIds[1] + MenuLabels.labelIds[2] + MenuLabels.labelIds[3];
        assertEquals(0 + 1 + 2 + 3, sum);
        assertEquals(1, MenuLabels.focus);
        go(15, SELECT);
        go(19, BACK);
        go(1, SELECT);
        assertEquals(1, TextLayout.bytesToInt(record("roProfile0", 1 + 6)));
        assertEquals(2, TextLayout.bytesToInt(record("roProfile0", 1 + 9)));
        MenuLabels.labelIds[0] = 0;
        go(28, SELECT);
        assertEquals(1, MenuLabels.focus);
        assertEquals(2, MenuLabels.labelIds[0]);
        // the last round played: the final result, where the leading player opens more
        MenuLabels.focus = 4;
        MenuLabels.labelIds[0] = 20;
        go(15, SELECT);
        go(20, SELECT);
        go(22, SELECT);
        assertTrue(Setup.profileFlags[0][4]);
        assertTrue(Setup.profileFlags[0][10]);
        go(1, SELECT);
        assertEquals(0, TextLayout.bytesToInt(record("roProfile0", 1 + 6)));
    }

    @Test
    public void f_settingsSwitchSoundAndAudioModeOpenTheJukeboxAndShowTheVersion() throws Exception {
        go(2, DOWN, DOWN, DOWN, SELECT);
        go(5, SELECT);
        press(RIGHT);
        assertFalse(Setup.settingFlags[13]);
        assertEquals(-1, ((Integer) Emulator.field(AudioManager.class, "currentPlayer")).intValue());
        press(DOWN, RIGHT);
        assertEquals(0, Setup.settingValues[12]);
        press(LEFT);
        assertEquals(2, Setup.settingValues[12]);
        press(DOWN);
        go(13, SELECT);
        go(34, UP, SELECT);
        go(5, BACK);
        go(2, BACK);
        go(30, DOWN, DOWN, SELECT);
        assertTrue(shownText(), shownText().indexOf("1.0.0") >= 0);
        go(2, BACK);
        go(1, BACK);
        // flag 13 is record 14
        assertEquals(1, record("roSettings", 14)[0]);
    }

    @Test
    public void g_helpShowsItsTextsAndThePickupGallery() throws Exception {
        go(38, DOWN, DOWN, SELECT);
        go(39, SELECT);
        assertEquals("171", shownText());
        go(38, BACK);
        go(40, DOWN, DOWN, DOWN, SELECT);
        assertEquals("HOVER", shownText());
        press(RIGHT);
        assertEquals("GRENADE", shownText());
        go(38, BACK);
        go(1, BACK);
    }

    @Test
    public void h_aDeletedProfileAndTheSettingsAreKeptOverAnExitAndAStartAgain() throws Exception {
        go(23, DOWN, SELECT);
        go(24, SELECT);
        go(27, UP, SELECT);
        go(23, SELECT);
        assertEquals(-1, MenuLabels.menuIndex);
        go(1, BACK);
        go(37, UP, SELECT);
        press(UP, SELECT);
        Emulator.waitFor(List.class);
        assertEquals(null, GameScreen.instance);
        Emulator.start("unnamed.GameMidlet");
        Emulator.waitFor(GameScreen.class);
        waitScreen(13);
        assertFalse(MenuScreen2.demoMode);
        go(1, SELECT);
        assertEquals(-1, MenuLabels.menuIndex);
        assertEquals("_Empty", Setup.profileNames[0]);
    }

    @Test
    public void i_textWrapsLongWordsWithoutLosingLettersAndBlinksOnItsFrames() throws Exception {
        assertEquals("ABCDE FGHIJ KL", text(TextLayout.encodeWrappedText("ABCDEFGHIJKL", 0, 40)));
        // the running game's black placeholder font, drawn on frames 4 to 7 of every 8
        Image image = Image.createImage(10, 10);
        GameScreen.frameCount = 4;
        TextLayout.drawEncodedLine(image.getGraphics(), TextLayout.encodeText("\bA", 0), 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0xFF000000, pixel[0]);
    }
}
