package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import multime.Emulator;
import unnamed.GameThread;
import unnamed.MenuCanvas;
import unnamed.LevelScreen;
import unnamed.MonkeyGameScreen;
import unnamed.MonkeyMenuScreen;
import unnamed.PurchaseManager;

/**
 * The game's jobs, started from the launcher's list with the device's keys; the start-up runs
 * first, the later tests go on from its main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonkeyAppTest {

    static Object screen() throws Exception {
        return Emulator.field(MonkeyGameScreen.getInstance(), "currentScreen");
    }

    /** Waits until the menu screen is in the given mode (or the race runs, for -1). */
    static void waitForMode(int mode) throws Exception {
        for (int n = 0; n < 600; n++) {
            Object s = screen();
            if ((mode == -1 ? s instanceof LevelScreen : s instanceof MonkeyMenuScreen
                    && ((Byte) Emulator.field(s, "mode")).byteValue() == mode) && ((GameThread) s).finished
                    // keys pressed while images load are dropped, so wait for the loading's end
                    && (mode == 1 || mode == -1 || ((GameThread) s).frameCounter >= 100)) {
                return;
            }
            Thread.sleep(100);
        }
        Object s = screen();
        throw new AssertionError("not in mode " + mode + ": " + s + (s instanceof MonkeyMenuScreen ? " " + Emulator.field(s, "mode") : ""));
    }

    static void press(int key, int mode) throws Exception {
        Emulator.press(key);
        waitForMode(mode);
    }

    /** Picks a main menu entry by its string id. */
    static void choose(int code, int mode) throws Exception {
        waitForMode(4);
        short[] codes = (short[]) Emulator.field(screen(), "menuCodes");
        while (codes[((Byte) Emulator.field(screen(), "cursorIndex")).byteValue()] != code) {
            Emulator.press(Emulator.DOWN);
        }
        press(Emulator.SELECT, mode);
    }

    /** Holds the throttle through a race until the results show. */
    static void race() throws Exception {
        waitForMode(-1);
        MonkeyGameScreen.getInstance().KEYPRESSED(20);
        waitForMode(25);
        MonkeyGameScreen.getInstance().KEYRELEASED(20);
    }

    @Test
    public void test1StartUpMainMenuAndQuickRace() throws Exception {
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
        race();
        assertEquals(4, game.waypoints.length);
        int track = game.selectedIndex;
        assertTrue(game.getBestA(track) > 0 && game.getBestC(track) > 100);
        assertEquals(game.getBestA(track), game.waypoints[game.lastResult]);
        assertEquals(0, game.frameCount);
        press(Emulator.SELECT, 26);
        press(Emulator.SELECT, 31);
        // race again, and give it up: no result, no records, straight back to the menu
        int best = game.getBestA(track);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, -1);
        press(Emulator.SOFT1, 25);
        assertNull(game.waypoints);
        assertEquals(3, game.lastResult);
        assertEquals(best, game.getBestA(track));
        press(Emulator.SELECT, 4);
    }

    @Test
    public void test2CareerBuyTuneAndChampionshipRace() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        // new career: the first car is bought with the starting money
        choose(33, 19);
        assertEquals(14000, game.score);
        Emulator.press(Emulator.RIGHT);
        press(Emulator.SELECT, 20);
        press(Emulator.SOFT2, 11);
        assertEquals(14000 - game.getLevelCost(1), game.score);
        assertEquals(1, game.equippedCount);
        assertEquals(1, game.activeItem);
        // tuning: the first engine level
        press(Emulator.SELECT, 12);
        press(Emulator.SELECT, 13);
        int money = game.score;
        press(Emulator.SELECT, 14);
        press(Emulator.SOFT2, 13);
        assertEquals(money - game.stageTimes[0][0], game.score);
        assertEquals(1, game.getItemLevel(1, 0));
        press(Emulator.SOFT1, 12);
        press(Emulator.SOFT1, 11);
        // events: the first race of the first championship
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, 15);
        press(Emulator.SELECT, 16);
        money = game.score;
        press(Emulator.SELECT, -1);
        race();
        assertTrue(game.challengeMode);
        assertEquals(1, game.playCount);
        assertEquals(game.lastResult < 3, game.isGoalCompleted((byte) 0, (byte) 0));
        assertEquals(money + game.frameCount + game.bonusPoints, game.score);
        // records, then the championship's races again (a win leads there at once)
        press(Emulator.SELECT, 26);
        if (!game.perfectRun) {
            press(Emulator.SELECT, 31);
        }
        press(Emulator.SELECT, 16);
        press(Emulator.SOFT1, 15);
        press(Emulator.SOFT1, 11);
        press(Emulator.SOFT1, 4);
    }

    @Test
    public void test3OptionsSavedResetAndLanguage() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        int track = game.selectedIndex;
        choose(34, 7);
        boolean sound = game.soundEnabled;
        Emulator.press(Emulator.RIGHT);
        assertEquals(!sound, game.soundEnabled);
        RecordStore store = RecordStore.openRecordStore("monkey.gamesett", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(184, saved.readInt());
        assertEquals(!sound, saved.readBoolean());
        // reset data, after its confirmation, clears the career and every record
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, 36);
        press(Emulator.SOFT2, 4);
        assertEquals(14000, game.score);
        assertEquals(0, game.equippedCount);
        assertEquals(0, game.getBestA(track) + game.getBestB(track) + game.getBestC(track));
        // the main menu is a fresh start's again: no career to continue
        assertArrayEquals(new short[] {31, 33, 34, 36, 37}, (short[]) Emulator.field(screen(), "menuCodes"));
        // the language list of the options
        choose(34, 7);
        for (int row = 0; row < 4; row++) {
            Emulator.press(Emulator.DOWN);
        }
        press(Emulator.SELECT, 8);
        Emulator.press(Emulator.DOWN);
        press(Emulator.SELECT, 7);
        assertEquals(2, game.localeIndex);
        press(Emulator.SOFT1, 4);
    }

    @Test
    public void test4AboutHelpExitAndStartAgain() throws Exception {
        MonkeyGameScreen first = MonkeyGameScreen.getInstance();
        // the game's timer thread, to see it end with the game
        final Thread[] ticks = new Thread[1];
        ((Timer) Emulator.field(first, "gameTimer")).schedule(new TimerTask() {
            public void run() {
                ticks[0] = Thread.currentThread();
            }
        }, 0);
        choose(36, 10);
        press(Emulator.SOFT1, 4);
        choose(37, 9);
        press(Emulator.SOFT1, 4);
        press(Emulator.SOFT1, 35);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor(List.class);
        ticks[0].join(5000);
        assertFalse(ticks[0].isAlive());
        Emulator.start("game.MonkeyApp");
        Emulator.waitFor(MonkeyGameScreen.class);
        assertNotSame(first, MonkeyGameScreen.getInstance());
        // the language chosen before is kept: the start-up asks for sound at once
        waitForMode(1);
        assertEquals(2, MonkeyGameScreen.getInstance().localeIndex);
        press(Emulator.SOFT2, 4);
        assertTrue(MonkeyGameScreen.getInstance().soundEnabled);
    }

    @Test
    public void test5GarageMoneyRules() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        game.resetProgress();
        game.buyItem((byte) 0);
        assertEquals(14000 - game.getLevelCost(0), game.score);
        game.buyUpgrade(0, 1, (byte) 2);
        int upgrade = game.stageTimes[1][1];
        assertEquals(14000 - game.getLevelCost(0) - upgrade, game.score);
        // selling pays half of the car and its upgrades, and the car goes back on sale
        int value = (game.getLevelCost(0) + upgrade) / 2;
        assertEquals(value, game.computeLevelCost(0));
        game.sellItem((byte) 0);
        assertEquals(14000 - game.getLevelCost(0) - upgrade + value, game.score);
        assertEquals(0, game.equippedCount);
        assertEquals(0, game.getItemLevel(0, 1));
        assertEquals(-1, game.activeItem);
        // a purchase never leaves the money below zero
        game.score = 100;
        game.buyItem((byte) 5);
        assertEquals(0, game.score);
    }

    @Test
    public void test6CareerUnlocksAndRecords() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        game.resetProgress();
        game.currentLevel = 0;
        assertEquals(3, game.countAvailable());
        for (byte goal = 0; goal < 3; goal++) {
            game.setChallenge(true, (byte) 0, goal);
            game.setResult(goal == 2 ? 2 : 0);
            assertEquals(goal == 2, game.levelCleared);
        }
        assertEquals(1, game.unlockedTier);
        assertEquals(6, game.countAvailable());
        game.setChallenge(true, (byte) 1, (byte) 0);
        game.setResult(3);
        assertEquals(false, game.isGoalCompleted((byte) 1, (byte) 0));
        assertEquals(4, game.playCount);
        assertEquals(3, game.completedCount);
        // records: times keep the lowest, top speed the highest
        game.selectedIndex = 4;
        game.submitBestA(10 << 16);
        game.submitBestA(12 << 16);
        game.submitBestC(150);
        game.submitBestC(140);
        assertEquals(10 << 16, game.getBestA(4));
        assertEquals(150, game.getBestC(4));
        // saved and loaded back
        game.saveProgress();
        game.resetProgress();
        game.loadProgress();
        assertEquals(10 << 16, game.getBestA(4));
        assertEquals(1, game.unlockedTier);
        assertTrue(game.isGoalCompleted((byte) 0, (byte) 2));
        // a reset takes the unlocked tiers back
        game.resetProgress();
        assertEquals(3, game.countAvailable());
    }

    @Test
    public void test7CatalogueProperties() throws Exception {
        // without MG_Impl the catalogue stays off and the main menu has no entry for it
        assertEquals(false, MonkeyApp.instance.enabled);
        waitForMode(4);
        for (short code : (short[]) Emulator.field(screen(), "menuCodes")) {
            assertTrue(code != 1);
        }
        Method parse = PurchaseManager.class.getDeclaredMethod("parseProductList", new Class[] {String.class});
        parse.setAccessible(true);
        assertArrayEquals(new String[] {"TET", "LOG"}, (Object[]) parse.invoke(MonkeyApp.instance, new Object[] {" TET, XXX ,LOG"}));
        assertArrayEquals(new String[] {"BEJ"}, (Object[]) parse.invoke(MonkeyApp.instance, new Object[] {"BEJ"}));
        assertNull(parse.invoke(MonkeyApp.instance, new Object[] {""}));
    }

    @Test
    public void test9LanguageFromTheDevice() throws Exception {
        MonkeyGameScreen game = MonkeyGameScreen.getInstance();
        System.setProperty("microedition.locale", "de-DE");
        game.applyLocale((byte) -1);
        assertEquals(3, game.localeIndex);
        // an unknown device language leaves the choice open, so the list comes at the next start
        System.setProperty("microedition.locale", "pt");
        game.applyLocale((byte) -1);
        assertEquals(-1, game.localeIndex);
        game.setLocale((byte) 2);
        assertEquals(2, game.localeIndex);
    }

    @Test
    public void test8MoreGamesOpensTheCatalogueAndReturns() throws Exception {
        // the settings loadConfig takes from MG_Impl=wap and MG_PRODUCTS=TET,LOG
        PurchaseManager store = MonkeyApp.instance;
        store.implType = 2;
        store.products = new String[] {"TET", "LOG"};
        store.buyUris = new String[] {"http://127.0.0.1/buy", null};
        store.catUris = new String[] {null, "http://127.0.0.1/cat"};
        PurchaseManager.productEnabled = new boolean[] {true, true};
        PurchaseManager.productCount = 2;
        store.enabled = true;
        MonkeyGameScreen.unlocked = true;
        // the main menu's entries are rebuilt on leaving the new career's car list
        choose(33, 19);
        press(Emulator.SOFT1, 4);
        choose(1, 4);
        MenuCanvas catalogue = (MenuCanvas) Emulator.waitFor(MenuCanvas.class);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Byte) Emulator.field(catalogue, "selectedGame")).byteValue());
        Emulator.press(Emulator.SOFT1);
        Emulator.waitFor(MonkeyGameScreen.class);
        waitForMode(4);
    }
}
