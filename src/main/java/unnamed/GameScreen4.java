/*
 * Provides a full-screen game surface with its own soft-key menu and a frame timer, for subclasses
 * that fill in drawFrame, onUpdate and the key hooks. Commands go into a priority-ordered Vector
 * rather than onto the screen. A soft key turns them into rows of an implicit List, and picking a
 * row hands the matching Command to the listener given to setCommandListener. The first initMenus
 * call sets up the shared static commands and the settings record in the "AppData" store. A caller
 * drives runFrame in a loop, and start or resume must come first, because a paused screen only
 * sleeps.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public class GameScreen4 extends com.nokia.mid.ui.k implements CommandListener {

    /**
     * Starts true, so runFrame does no updates until start or resume clears it; while the screen
     * is active, hideNotify and showNotify toggle it.
     */
    private boolean paused = true;
    protected MainMidlet2 midlet;

    /**
     * Decides whether paint calls drawFrame or just clears the screen; start and resume set it and
     * stop clears it.
     */
    public boolean active = false;

    /**
     * Five running sums of frame times, one per window slot; addTime adds each delta to every
     * slot, then reads and empties one slot per call.
     */
    private int[] samples = new int[5];
    /**
     * Smoothed frame time in milliseconds, which runFrame passes to onUpdate as its first
     * argument.
     */
    private int average = 20;
    private int sampleIndex;
    /**
     * Assumed frame time that reset uses to prefill the window; the constructor sets it to 20.
     */
    private int step;
    /**
     * Upper limit on a single delta, so a long stall counts as at most 500 ms.
     */
    private int maxDelta = 500;
    /**
     * Milliseconds summed over all clamped deltas since the last reset, passed to onUpdate as its
     * second argument.
     */
    private int elapsed;

    public static Command optionsCommand;

    public static Command backCommand;

    public static Command helpCommand;

    public static Command exitCommand;

    public static Command selectCommand;

    public static Command aboutCommand;

    public static Command soundOnCommand;

    public static Command soundOffCommand;

    public static Command scoresCommand;

    public static Command startCommand;
    /**
     * Settings bytes shared by all screens and mirrored as record 1 of "AppData"; index 1 is the
     * sound flag, and 1 means on.
     */
    public static byte[] settingsData;

    /**
     * The sound value this instance last put into its own command Vector; updateCommands compares
     * it with settingsData[1] to know when to swap the sound command.
     */
    public byte soundSetting;

    /**
     * Static, so one setShowBackCommand call affects every screen the next time that screen's
     * updateCommands runs.
     */
    public static boolean showBackCommand;

    /**
     * The pop-up menu; its rows are rebuilt from commands in the same order, so a row index is
     * also an index into commands.
     */
    private List menuList;
    /**
     * This screen's commands, kept sorted by ascending priority value by the overridden
     * addCommand; super.addCommand is never called.
     */
    private Vector commands;

    private Command returnCommand;
    private Command closeListCommand;
    /**
     * Receives the command picked from the menu, with this screen as the Displayable; the
     * overridden setCommandListener stores it here.
     */
    private javax.microedition.lcdui.CommandListener commandListener;
    private javax.microedition.lcdui.Image softkeyImage;

    static {
        MultiME.classLoaded("ex");
        // Defaults used when the "AppData" store has no record yet.
        settingsData = new byte[] { 1, 1, 1 };
        showBackCommand = false;
    }

    public void setMidlet(MainMidlet2 midlet) {
        this.midlet =
                midlet;
    }

    /**
     * Repeats the field defaults and sets step to 20, the frame time that reset assumes before any
     * real measurement.
     */
    public GameScreen4() {
        this.samples = new int[5];
        this.average = 20;
        this.maxDelta = 500;
        this.step = 20;
    }

    private long lastTime;

    private int frameCounter = 0;

    /**
     * Builds this screen's menu List and fills its command Vector. setMidlet must be called first,
     * because every label comes from midlet.getString. The settings argument is not read here. Any
     * failure, checked or not, is rethrown unchanged.
     */
    public void initMenus(Object settings) {
        try {
            this.returnCommand = new Command(midlet.getString(5),
                    Command.BACK,
                    2);

            this.closeListCommand = new Command(midlet.getString(19),
                    Command.OK,
                    1);

            this.menuList = new List("RacingFever2",
                    List.IMPLICIT);

            this.menuList.addCommand(returnCommand);

            this.menuList.addCommand(closeListCommand);

            // The List reports to this screen, so commandAction sees both the List's own commands
            // and row selections.
            this.menuList.setCommandListener(this);

            this.commands = new Vector();



            // optionsCommand doubles as the flag that shared setup has run; it is null on the
            // first call and again after staticSuperCleaningRoutine.
            if (optionsCommand == null) {
                // load the settings and create the shared commands once
                RecordStore rs = null;
                try {
                    rs = MultiME.openRecordStore("AppData", true, "ex" );
                    // A new store gets the defaults as its first record; otherwise record 1
                    // replaces the defaults. If any step throws, settingsData keeps its current
                    // value and the store is closed quietly.
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(settingsData, 0, settingsData.length);
                    }
                    else {
                        settingsData = rs.getRecord(1);
                    }

                    rs.closeRecordStore();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    if (rs != null) {
                        try {
                            rs.closeRecordStore();
                        } catch (Exception e) {
                        }
                    }
                }

                MusicPlayer2.setSoundEnabled(settingsData[1] == 1);

                soundSetting = settingsData[1];



                startCommand = new Command(midlet.getString(4),
                        Command.OK,
                        1);


                selectCommand = new Command(midlet.getString(5),
                        Command.BACK,
                        2);



                backCommand = new Command(midlet.getString(0),
                        Command.SCREEN,
                        1);

                optionsCommand = new Command(midlet.getString(10),
                        Command.SCREEN,
                        2);

                scoresCommand = new Command(midlet.getString(2),
                        Command.SCREEN,
                        5);

                helpCommand = new Command(midlet.getString(1),
                        Command.SCREEN,
                        6);

                soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12),
                        Command.SCREEN,
                        3);

                soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13),
                        Command.SCREEN,
                        3);

                aboutCommand = new Command(midlet.getString(11),
                        Command.SCREEN,
                        7);

                exitCommand = new Command(midlet.getString(3),
                        Command.EXIT,
                        8);
            }

            // Because addCommand sorts by priority, the resulting order is options (2), sound (3),
            // scores (5), help (6), about (7), exit (8), even though help is added before scores.
            this.addCommand(optionsCommand);


            this.addCommand(helpCommand);
            this.addCommand(scoresCommand);

            // Exactly one of the two sound commands is listed, matching the stored flag, and
            // soundSetting records which one.
            if (settingsData[1] == 1) {
                this.addCommand(soundOnCommand);
            }
            else {
                this.addCommand(soundOffCommand);
            }

            soundSetting = settingsData[1];

            if (aboutCommand != null) {
                this.addCommand(aboutCommand);
            }
            this.addCommand(exitCommand);



            // Loaded once per instance and reused by every paint.
            if (softkeyImage == null) {
                this.softkeyImage =
                        MultiME.createImage("/softkey.png", "ex");
            }
        } catch (Throwable t) {
            // rethrow never returns; writing throw lets the compiler treat the catch as ending
            // here.
            throw rethrow(t);
        }
    }

    public void drawFrame(javax.microedition.lcdui.Graphics g) {
    }

    public void onKeyPress(int keyCode,
            int gameAction) {
    }

    public void onKeyRelease(int keyCode,
            int gameAction) {
    }

    public void onKeyRepeat(int keyCode,
            int gameAction) {
    }

    /**
     * Begins a fresh run: refreshes commands, unpauses, and restarts the timing window so the
     * first delta is measured from now.
     */
    public void start() {
        this.updateCommands();
        this.active = true;
        this.paused = false;

        this.reset();

        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Prefills the window as if frames of length step had already passed. The nested loops add
     * step to slot j once for each i >= j, so slot j holds step*(5-j). With step 20 the slots
     * become 100, 80, 60, 40, 20, and average starts at 20.
     */
    private void reset() {
        this.elapsed = 0;
        this.sampleIndex = 0;


        for (int i = 0; i < this.samples.length; ++i) {
            this.samples[i] = 0;
        }

        for (int i = this.samples.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                this.samples[j] +=
                        this.step;
            }
        }

        this.average = this.step;
    }

    /**
     * Each slot collects every delta from the call that empties it until it is read five calls
     * later, so the value read is the sum of the last five deltas, and dividing by 5 gives their
     * integer mean. With steady 20 ms frames a slot holds 5×20 = 100 when read, giving 20.
     */
    private void addTime(int delta) {
        if (delta > this.maxDelta) {
            delta = this.maxDelta;
        }

        this.elapsed +=
                delta;

        for (int i = 0; i <
                this.samples.length; ++i) {
            this.samples[i] +=
                    delta;
        }

        int newAverage = this.samples[this.sampleIndex] / this.samples.length;
        this.samples[this.sampleIndex] = 0;

        // Pre-increment then modulo cycles the index through 0, 1, 2, 3, 4, 0.
        this.sampleIndex = ++this.sampleIndex % this.samples.length;

        this.average = newAverage;
    }

    /**
     * Sets only paused; active stays true, so showNotify knows to resume.
     */
    public void pause() {
        if (!paused) {
            paused =
                    true;
        }
    }

    /**
     * Restarts lastTime so the time spent paused is not fed to addTime as one frame; unlike start,
     * it keeps the timing window.
     */
    public void resume() {
        this.paused = false;
        this.active =
                true;

        this.updateCommands();

        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Clears active, so paint clears the screen and showNotify no longer resumes; paused is false,
     * so runFrame keeps calling onUpdate.
     */
    public void stop() {
        this.active = false;
        this.paused = false;
    }

    public void onExit() {
    }

    /**
     * Writes the shared settingsData over record 1 without creating the store, so it relies on
     * initMenus having created "AppData". Failures are printed and the store is closed.
     */
    public void saveSettings() {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore("AppData", false, "ex" );
            rs.setRecord(1, settingsData, 0, settingsData.length);
            rs.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public void onUpdate(int delta,
            int time) {
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * When the screen is not active, it is filled black on colour displays and white otherwise.
     */
    public void paint(Graphics g) {
        if (active) {
            drawFrame(g);
        } else {
            // clear screen
            if (FakeDisplay.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }



        // The clip is reset to the full screen so a clip left by drawFrame cannot hide the
        // soft-key image, whose bottom-left corner sits at x 2 and y height-1.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.softkeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM
                | Graphics.LEFT);
    }

    /**
     * Codes -6 and -7 open the menu instead of reaching onKeyPress; any code other than -5 goes
     * through with its game action.
     */
    public void KEYPRESSED(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            showMenu();
        } else if (keyCode == -5) {
            // the centre key acts as key 5 with FIRE
            GameScreen4.this.onKeyPress(Canvas.KEY_NUM5,
                    Canvas.FIRE);
        } else {
            GameScreen4.this.onKeyPress(keyCode,
                    getGameAction(keyCode));
        }
    }

    public void KEYRELEASED(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            // soft keys only act on press
        } else if (keyCode == -5) {
            GameScreen4.this.onKeyRelease(Canvas.KEY_NUM5,
                    Canvas.FIRE);
        } else {
            GameScreen4.this.onKeyRelease(keyCode,
                    getGameAction(keyCode));
        }
    }

    public void KEYREPEATED(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            // soft keys only act on press
        } else if (keyCode == -5) {
            GameScreen4.this.onKeyRepeat(Canvas.KEY_NUM5,
                    Canvas.FIRE);
        } else {
            GameScreen4.this.onKeyRepeat(keyCode,
                    getGameAction(keyCode));
        }
    }

    /**
     * Pauses only a screen that is active and running; a stopped screen is not active, so
     * showNotify leaves it stopped.
     */
    public void hideNotify() {
        if (active && !isPaused()) {
            pause();
        }
    }

    public void showNotify() {
        if (active && isPaused()) {
            resume();
        }
    }

    /**
     * One tick of the caller's loop. It measures the time since the last tick, feeds it to the
     * smoothing window, calls onUpdate with the smoothed delta and total elapsed time, and
     * repaints synchronously when this screen is on display. A paused or hidden screen sleeps 100
     * ms instead. Exceptions, including interruption, are printed and end the tick.
     */
    public void runFrame() {
        try {
            if (!isPaused()) {
                long currentTime = System.currentTimeMillis();
                // The long difference is cast to int before addTime clamps it to maxDelta.
                addTime((int) (currentTime - this.lastTime));
                lastTime = currentTime;

                this.onUpdate(this.average,
                        this.elapsed);

                if (FakeDisplay.getDisplay(midlet).getCurrent() == this) {
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    Thread.sleep(100);
                }
            } else {
                Thread.sleep(100);
            }

            // On the 251st tick the closing sleep grows from 1 ms to 50 ms, and the count starts
            // again.
            if (++this.frameCounter > 250) {
                Thread.sleep(50);
                frameCounter = 0;
            } else {
                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings this screen's Vector in line with shared state. It swaps the sound command when
     * settingsData[1] has changed since this screen last looked, and it removes backCommand,
     * re-adding it when showBackCommand is set. Back has priority 1, so when shown it heads the
     * menu.
     */
    public void updateCommands() {
        if (this.soundSetting
                != settingsData[1]) {
            if (this.soundSetting
                    == 1) {
                this.replaceCommand(GameScreen4.soundOnCommand,
                        GameScreen4.soundOffCommand);
            } else {
                this.replaceCommand(GameScreen4.soundOffCommand,
                        GameScreen4.soundOnCommand);
            }

            soundSetting = settingsData[1];
        }


        this.removeCommand(backCommand);

        if (showBackCommand) {
            this.addCommand(backCommand);
        }
    }

    public static void setShowBackCommand(boolean value) {
        showBackCommand = value;
    }

    /**
     * Inserts before the first command with a strictly higher priority value, so equal priorities
     * keep their insertion order, and ignores a command already present. Example: with options 2
     * and help 6 present, scores 5 goes between them.
     */
    public void addCommand(javax.microedition.lcdui.Command command) {
        if (this.commands.contains(command)) {
            return;
        }

        int pos = -1;

        for (int i = 0; i <
                this.commands.size(); ++i) {
            if (((Command) this.commands.elementAt(
                    i)).getPriority()
                    > command.getPriority()) {
                pos = i;
                break;
            }
        }

        if (pos == -1) {
            this.commands.addElement(command);
        } else {
            this.commands.insertElementAt(command,
                    pos);
        }
    }

    /**
     * Matches by identity and keeps the position. If the menu rows are already built, the row at
     * that index is relabelled as well, which relies on rows matching Vector order. Nothing
     * happens when command is absent.
     */
    public void replaceCommand(javax.microedition.lcdui.Command command,
            javax.microedition.lcdui.Command newCommand) {
        int pos = -1;

        for (int i = 0; i <
                this.commands.size(); ++i) {
            if (this.commands.elementAt(
                    i) == command) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            this.commands.setElementAt(newCommand,
                    pos);

            if (this.menuList.size()
                    > 0) {
                this.menuList.set(pos,
                        newCommand.getLabel(),
                        null);
            }
        }
    }

    public void removeCommand(javax.microedition.lcdui.Command command) {
        this.commands.removeElement(command);
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener =
                commandListener;
    }

    /**
     * Does nothing if the menu is already showing; otherwise it refreshes commands, rebuilds every
     * row from the Vector in order, and shows the List.
     */
    public void showMenu() {
        FakeDisplay display = FakeDisplay.getDisplay(midlet);

        if (display.getCurrent() == GameScreen4.this.menuList) {
            return;
        }

        this.updateCommands();


        if (this.menuList.size() > 0) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }

        for (int i = 0; i < this.commands.size(); ++i) {
            this.menuList.append(((Command) this.commands.elementAt(
                    i)).getLabel(),
                    null);
        }


        display.setCurrent(this.menuList);
    }

    public void onMenuClose() {
    }

    /**
     * MultiME.previewCommandAction gets first refusal, and when it returns true nothing else runs.
     * Otherwise a row selection on the List, or closeListCommand, forwards the command at the
     * selected row's index with this screen as source. returnCommand instead calls onMenuClose,
     * shows this screen and empties the rows. Every other command is ignored.
     */
    public void commandAction(javax.microedition.lcdui.Command c,
            javax.microedition.lcdui.Displayable d) {
        if (!MultiME.previewCommandAction(this, c, d)) {
        if (d != this.menuList || c != List.SELECT_COMMAND) {
            if (c != this.returnCommand && c != this.closeListCommand) {
                return;
            }

            if (c == this.returnCommand) {
                this.onMenuClose();

                FakeDisplay display = FakeDisplay.getDisplay(midlet);
                display.setCurrent(GameScreen4.this);

                while (this.menuList.size() > 0) {
                    this.menuList.delete(0);
                }

                return;
            }
        }

        commandListener.commandAction((Command) GameScreen4.this.commands.elementAt(
                this.menuList.getSelectedIndex()),
                this);
    }
    }

    /**
     * Resets the shared settings and back flag to the same defaults the static initializer sets.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ex");
        settingsData = new byte[] { 1, 1, 1 };
        showBackCommand = false;
    }

    /**
     * Nulls every shared command, so the next initMenus rebuilds them and reloads settings;
     * settingsData is nulled as well.
     */
    public static void staticSuperCleaningRoutine() {
        optionsCommand = null;
        backCommand = null;
        helpCommand = null;
        exitCommand = null;
        selectCommand = null;
        aboutCommand = null;
        soundOnCommand = null;
        soundOffCommand = null;
        scoresCommand = null;
        startCommand = null;
        settingsData = null;
        showBackCommand = false;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original Throwable is thrown as it is.
        throw (T) thrown;
    }
}
