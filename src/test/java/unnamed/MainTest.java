/*
 * Tests the racing game by booting the emulator, starting the game from the launcher, pressing the
 * device's keys, and polling the game's fields until they reach the expected state. The helpers
 * build on one another: startGame leads to startRace, then quietRace. pause must see the game's
 * thread asleep in its own loop before a test changes fields or calls update itself. exitGame goes
 * back through the Options list to the launcher, and the @After method ends any game a failed test
 * left running. Main.instance is static, so each test reads the game it started through it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import multime.Emulator;

/**
 * The game's jobs, started from the launcher's list with the device's keys, then its rules with
 * the game loop paused and its frames run here.
 */
public class MainTest {

    /**
     * A check that waitUntil polls; each test passes one as a lambda over the game's fields.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Checks once before any sleep, then up to 600 more times 50 ms apart, so about 30 s at most.
     * If the condition still fails, the assertion fails with 'what' as its message.
     */
    static void waitUntil(String what, Condition condition) throws InterruptedException {
        boolean holds = condition.holds();
        for (int n = 0; n < 600 && !holds; n++) {
            Thread.sleep(50);
            holds = condition.holds();
        }
        assertTrue(what, holds);
    }

    /** Ends the game and its thread where a failed test left it running, and shows the list. */
    @After
    public void backToTheLauncher() throws InterruptedException {
        // instance is null if the start never got that far, and gameThread is null if the game
        // never started its thread. In either case only endGame runs.
        Main main = Main.instance;
        if (main != null && main.gameThread != null) {
            main.destroyApp(true);
            main.gameThread.join(30000);
        }
        Emulator.endGame();
    }

    /**
     * Boots the emulator every time, then waits first for the game's view and then for the title
     * state 0 once loading is done.
     */
    static Main startGame() throws InterruptedException {
        Emulator.boot();
        Emulator.start("unnamed.Main");
        Emulator.waitFor(FallbackView.class);
        waitUntil("title", () -> Main.instance != null && Main.instance.initialized && Main.instance.state == 0);
        return Main.instance;
    }

    /**
     * Compares the current screen's title and returns that screen once it matches.
     */
    static Displayable waitForTitle(String title) throws InterruptedException {
        waitUntil(title, () -> title.equals(Emulator.current().getTitle()));
        return Emulator.current();
    }

    /** Picks a command in the list that the left soft key opens. */
    static void command(String label) throws InterruptedException {
        // Each DOWN press moves the list's selection one row, so the loop stops on the first row
        // whose label equals the given one.
        Emulator.press(Emulator.SOFT1);
        List list = (List) waitForTitle("Options");
        while (!list.getString(list.getSelectedIndex()).equals(label)) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
    }

    /** The form's command as the device's soft key gives it. */
    static void back(Main main, Displayable form) throws InterruptedException {
        // Calls the game's command handler directly with its back command, then waits until the
        // game's view is shown again.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess()
                .commandAction(main.backCommand, form);
        Emulator.waitFor(FallbackView.class);
    }

    static void exitGame(Main main) throws InterruptedException {
        // Clears paused so the game's thread runs again and handles the commands. In a race, the
        // first Exit returns to the title, and the second Exit leaves for the launcher's "MultiME"
        // list.
        main.paused = false;
        if (main.state != 0) {
            command("Exit");
            waitUntil("title", () -> main.state == 0);
        }
        command("Exit");
        waitForTitle("MultiME");
        waitUntil("the game's thread ends", () -> !main.gameThread.isAlive());
    }

    /**
     * Fire on the title starts a race, which is state 3 with a player set.
     */
    static Main startRace() throws InterruptedException {
        Main main = startGame();
        fire(main);
        waitUntil("race", () -> main.state == 3 && main.player != null);
        return main;
    }

    /** Fire goes on from a state after half a second in it. */
    static void fire(Main main) throws InterruptedException {
        waitUntil("half a second", () -> main.elapsedTime > 500);
        Emulator.press(Emulator.SELECT);
    }

    /**
     * Stops the game's loop: once its thread is seen asleep in the loop itself, outside a frame,
     * it runs no more frames, and the test runs them.
     */
    static void pause(Main main) throws InterruptedException {
        // The check walks past the frames of java.lang.Thread at the top of the stack. It holds
        // only if the top frame is a sleep and the next frame is RacingMidlet.run. Example:
        // sleep0, sleep, RacingMidlet.run gives n = 2. A thread inside a frame has other frames
        // below Thread.
        main.paused = true;
        waitUntil("the game's loop idles", () -> {
            StackTraceElement[] stack = main.gameThread.getStackTrace();
            int n = 0;
            while (n < stack.length && stack[n].getClassName().equals("java.lang.Thread")) {
                n++;
            }
            return n > 0 && n < stack.length && stack[0].getMethodName().startsWith("sleep")
                    && stack[n].getClassName().equals(RacingMidlet.class.getName())
                    && stack[n].getMethodName().equals("run");
        });
        // These are set only after the loop idles, so the game's thread does not use them while
        // they change. Each later update then steps 33 ms.
        main.frameTime = 33;
        main.world = new FlagSet();
    }

    /** A race with no traffic, paused. */
    static Main quietRace() throws InterruptedException {
        Main main = startRace();
        pause(main);
        // With no traffic, no car can pass or hit the player unless a test adds one.
        main.traffic = new Vehicle[0];
        return main;
    }

    /**
     * With one second left and the loop running again, the game's own thread counts the time down
     * and switches to state 2.
     */
    static void timeUp(Main main) throws InterruptedException {
        pause(main);
        main.traffic = new Vehicle[0];
        main.timeLeft = 1;
        main.paused = false;
        // the state's first frame saves the best
        waitUntil("time up", () -> main.state == 2 && main.frameCount > 0);
    }

    /**
     * Runs update on the test's thread, so it is meant for a game stopped by pause.
     */
    static void frames(Main main, int count) {
        for (; count > 0; --count) {
            main.update();
        }
    }

    /**
     * A same-way car uses the rear frames, 2048, and the right lane, at +LANE from the centre
     * curve. An oncoming car uses the front frames, -2048, and the left lane. Example: ahead 4096
     * puts it at the player's trackPos + 4096. Its speed and maxPower are 30720.
     */
    static Vehicle car(Main main, int ahead, boolean sameWay) {
        Vehicle car = Vehicle.createPreview(main.track, sameWay ? main.rearFrames : main.frontFrames,
                sameWay ? 2048 : -2048, sameWay);
        int trackPos = main.player.trackPos + ahead;
        car.reset(main.track.centerCurve.evaluate(trackPos) + (sameWay ? Main.LANE : -Main.LANE),
                main.track.heightCurve.evaluate(trackPos), trackPos);
        car.active = true;
        car.maxPower = car.speed = 30720;
        return car;
    }

    /**
     * The speed of 102400 is more than three times a test car's 30720, so the player catches cars
     * ahead.
     */
    static void drive(Main main, int offset) {
        main.player.offset = offset;
        main.player.level = 5;
        main.player.targetSpeed = main.player.speed = 102400;
    }

    /**
     * Left of the centre curve at the player's own track position.
     */
    static boolean leftLane(Main main) {
        return main.player.posX < main.track.centerCurve.evaluate(main.player.trackPos);
    }

    /**
     * Counts the rows from 'from' up to but not including 'to' that hold at least one pure yellow
     * pixel, with alpha masked off. The break counts each row once.
     */
    static int yellowRows(Image image, int from, int to) {
        int[] row = new int[image.getWidth()];
        int rows = 0;
        for (int y = from; y < to; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xffffff) == 0xffff00) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void loadingAndTheCommandsFromTheTitleAndTheForms() throws Exception {
        Main main = startGame();
        assertEquals(100, main.loadProgress);
        assertEquals(7, main.playerFrames.length);
        assertTrue(main.rearFrames[0].trimWidth > main.rearFrames[9].trimWidth);

        // the rings are drawn in yellow down to the progress only, on a screen drawn anew
        pause(main);
        // The renderer is saved and put back around the static cleaning call, so the game keeps
        // the same one.
        TileRenderer view = RacingMidlet.renderer;
        RacingMidlet.staticSuperCleaningRoutine();
        RacingMidlet.renderer = view;
        // With initialized false the loading screen is painted, here at progress 50, into an
        // off-screen image.
        main.initialized = false;
        main.loadProgress = 50;
        Image image = Image.createImage(main.width, main.height);
        main.paintFrame(image.getGraphics());
        main.initialized = true;
        main.paused = false;
        // A 2-pixel margin on each side of the middle row keeps the border rows out of both
        // counts.
        assertTrue(yellowRows(image, 20, main.height / 2 - 2) > 10);
        assertEquals(0, yellowRows(image, main.height / 2 + 2, main.height - 20));

        command("Instructions");
        back(main, (Form) waitForTitle("Instructions"));
        command("About");
        back(main, (Form) waitForTitle("About"));
        command("New game");
        waitUntil("race", () -> main.state == 3);
        exitGame(main);
    }

    @Test
    public void theRaceIsDrivenWithTheKeys() throws Exception {
        Main main = quietRace();
        main.paused = false;
        // Three UP presses and one DOWN press leave level 2.
        for (int n = 0; n < 3; n++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.DOWN);
        assertEquals(2, main.player.level);
        waitUntil("speed", () -> main.player.speed > 30000);
        // At most ten presses each way, checked after each press.
        for (int n = 0; n < 10 && !leftLane(main); n++) {
            Emulator.press(Emulator.LEFT);
        }
        assertTrue(leftLane(main));
        for (int n = 0; n < 10 && leftLane(main); n++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertFalse(leftLane(main));
        // Waits until the clock drops by a second before pressing fire, which must not end the
        // race.
        int time = main.timeLeft;
        waitUntil("a second", () -> main.timeLeft < time);
        Emulator.press(Emulator.SELECT);
        assertEquals("fire brakes and leaves the race on", 3, main.state);
        exitGame(main);
    }

    @Test
    public void passingCarsAndTheLeftLaneBonus() throws Exception {
        Main main = quietRace();
        // One same-way car is 4096 ahead while the player drives in the left lane. Within 30
        // frames it is passed for PASS_POINTS, and the lane bonus grows.
        main.traffic = new Vehicle[] { car(main, 4096, true) };
        drive(main, -Main.LANE);
        frames(main, 30);
        assertEquals(Main.PASS_POINTS, main.score);
        int bonus = main.laneBonus;
        assertTrue(bonus > 0);

        // A single frame in the right lane adds the bonus to the score and clears it.
        drive(main, Main.LANE);
        frames(main, 1);
        assertEquals(Main.PASS_POINTS + bonus, main.score);
        assertEquals(0, main.laneBonus);

        // too slow on the left
        drive(main, -Main.LANE);
        frames(main, 10);
        assertTrue(main.laneBonus > 0);
        // Level and target speed at zero slow the car, and within 30 frames the bonus is gone.
        main.player.level = main.player.targetSpeed = 0;
        frames(main, 30);
        assertEquals(0, main.laneBonus);

        // a crash with an oncoming car, which passes without points
        int score = main.score;
        // The player drives at -12000, further left, to meet the oncoming car placed 20480 ahead.
        // The loop runs frames one at a time, at most ten, until the hit timer starts.
        drive(main, -12000);
        frames(main, 10);
        assertTrue(main.laneBonus > 0);
        main.traffic = new Vehicle[] { car(main, 20480, false) };
        for (int n = 0; n < 10 && main.player.hitTimer <= 0; n++) {
            frames(main, 1);
        }
        assertTrue(main.player.hitTimer > 0);
        assertTrue(main.player.speed < 80000);
        assertEquals(0, main.laneBonus);
        // stopped, the player builds no bonus to score if the crash threw it to the right lane
        main.player.level = main.player.targetSpeed = main.player.speed = 0;
        frames(main, 30);
        assertEquals(score, main.score);
        exitGame(main);
    }

    @Test
    public void theTimeBonusPassesTheLevelAndTimeUpEndsTheGame() throws Exception {
        Main main = quietRace();
        drive(main, Main.LANE);
        // The car is placed 1000 short of the race's end and the loop runs again. The score holds
        // only the time bonus, since no car was passed.
        main.player.trackPos = main.track.getRaceLength() - 1000;
        Track first = main.track;
        main.paused = false;
        waitUntil("time bonus", () -> main.state == 1);
        assertTrue(main.levelBonus > 0);
        assertEquals(main.timeLeft * Main.SECOND_POINTS, main.levelBonus);
        assertEquals(main.levelBonus, main.score);
        // frameCount > 0 waits for the level-passed state's first frame before bestLevel is read.
        waitUntil("level passed", () -> main.state == 4 && main.frameCount > 0);
        assertEquals(1, main.bestLevel);
        fire(main);
        // The next level is a new Track object, so the check waits until the reference changes.
        waitUntil("next level", () -> main.state == 3 && main.track != first);
        assertEquals(1, main.passedCount);
        assertEquals(55, main.timeLeft);
        assertTrue(main.track.getRaceLength() > first.getRaceLength());

        // Time up, then fire, leads from state 2 back to the title.
        timeUp(main);
        fire(main);
        waitUntil("title", () -> main.state == 0);
        exitGame(main);
    }

    @Test
    public void theBestScoreIsSavedAndLoadedAgain() throws Exception {
        Main main = quietRace();
        // The score beats the stored best by 1234. After time up, highScore takes it, and a fresh
        // start loads the same values.
        main.score = main.highScore + 1234;
        timeUp(main);
        assertEquals(main.score, main.highScore);
        exitGame(main);

        Main again = startGame();
        assertNotSame(main, again);
        assertEquals(main.highScore, again.highScore);
        assertEquals(main.bestLevel, again.bestLevel);
        assertFalse(again.highScore == 0);
        exitGame(again);
    }
}
