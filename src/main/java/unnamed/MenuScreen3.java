/*
 * Runs the title screen and main menu on top of RaceCanvas. A timer drives a splash image and then
 * a title image, and any key opens the menu. Command handling covers the level list for Play and
 * Restart, help, credits, high scores, the sound toggle and name entry after a race. The unlocked
 * level count and the sound flag persist through RaceCanvas.saveData and saveGameData, and high
 * scores persist through a ScoreTable. init must run before any command arrives, because it builds
 * the forms, and setText, setOptionScreen and setTable must run before help or scores are shown.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public class MenuScreen3 extends RaceCanvas {
    private OptionScreen optionScreen;

    private Form infoForm;
    private Form nameForm;
    private Image titleImage;
    private Image splashImage;

    /**
     * Set whenever the splash or title should be drawn, and cleared by paintGame after one draw.
     */
    private boolean showSplash = true;
    private boolean firstFrame = true;

    private TextField nameField;
    private Displayable previousScreen;
    private List levelList;

    private ScoreTable table;
    private int position;

    private int selectedIndex;
    private boolean finished;
    /**
     * Milliseconds since the splash started or the menu was reset; 100000 puts it past every
     * splash threshold.
     */
    private int timer = 0;
    /**
     * 1 after Play, 2 after Restart, 0 otherwise; showLevelList reads it to choose between the
     * level list and an immediate start.
     */
    private int state;
    private int seconds;
    private int frameTicks;
    private String text;

    static {
        MultiME.classLoaded("ei");
    }

    public void setText(String value) {
        text = value;
    }

    public void setOptionScreen(OptionScreen value) {
        optionScreen = value;
    }

    /**
     * Only raises the stored unlocked count, and saves only then: with 3 stored, 5 stores 5 and
     * saves, while 2 does nothing. The byte cast needs values up to 127.
     */
    public void saveLevel(int value) {
        if (RaceCanvas.saveData[0] < value) {
            RaceCanvas.saveData[0] = (byte) value;
            saveGameData();
        }

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showLevelList() {
        // The list is offered only after Play and once more than one level is unlocked; otherwise
        // the first level starts at once.
        if (state == 1 && RaceCanvas.saveData[0] > 1) {
            state = 0;
            levelList = new List(midlet.getString(6), List.IMPLICIT);
            levelList.addCommand(cmdBack);
            levelList.setCommandListener(this);

            // One entry per unlocked level, numbered from 1, so list index i picks level i+1.
            for (int level = 0; level < RaceCanvas.saveData[0]; level++) {
                levelList.append(midlet.getString(9) + " " + (level + 1), null);
            }

            FakeDisplay.getDisplay(midlet).setCurrent(levelList);
        } else {
            finished = true;
            selectedIndex = 0;
            // Sound is switched on for Play and off for Restart.
            midlet.setSoundOn(state == 1);
            state = 0;
        }
    }    public void init(Object appContext) {

        super.init(appContext);

        try {
            // A missing splash leaves splashImage null, which skips the splash phase in
            // updateFrame and drawSplash.
            splashImage = MultiME.createImage("/splash.png", "ei");
        } catch (Exception exc) {
            splashImage = null;
        }

        infoForm = new Form("");
        infoForm.addCommand(cmdBack);
        infoForm.setCommandListener(this);
        nameField = new TextField(
                midlet.getString(8), "", 8, TextField.ANY);
        nameField.setMaxSize(8);
        nameForm = new Form(midlet.getString(7));
        nameForm.addCommand(cmdMainMenu);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
    }    public void startRace() {

        try {
            // A failed load leaves titleImage as it was; while it is null, drawSplash draws
            // nothing.
            titleImage = MultiME.createImage("/title.png", "ei");
        } catch (Exception exc) {
        }
        state = 0;
        finished = false;

        showSplash = true;
        super.startRace();
    }    public void onBeforeMenu() {

        timer = 0;
    }    public void resetFrame() {

        timer = 0;
    }

    public void updateFrame(int millis, int fps) {
        try {
            // Adds a tick each time more than 20 ms have gathered and drops the rest: frames of 15
            // ms give one tick every two frames.
            frameTicks += millis;
            if (frameTicks > 20) {
                frameTicks = 0;
                seconds++;
            }

            // SoundManager.tick runs only on the first update after timer is reset.
            if (timer == 0) {
                SoundManager.tick();
            }
            timer += millis;

            // While a splash image exists, the update only requests a redraw until 4000 ms have
            // passed, then drops the image and restarts timer for the title.
            if (splashImage != null) {
                showSplash = true;
                if (timer < 4000) {
                    return;
                }
                splashImage = null;
                timer = 0;
            }

            if (firstFrame) {
                firstFrame = false;
                SoundManager.playEngine();
            }

            // Outside Play and Restart each frame sleeps 10 ms; the handler below also swallows an
            // interrupted sleep.
            switch (state) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception exc) {
        }
    }

    public void paintGame(Graphics g) {
        if (showSplash) {
            if (FakeDisplay.getDisplay(midlet).isColor()) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xBf0000);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Clearing the flag first gives one splash or title draw per request from updateFrame,
        // startRace or showNotify.
        if (showSplash) {
            showSplash = false;
            drawSplash(g);
        }
    }    private void drawSplash(Graphics g) {
        if (titleImage == null) {
            return;
        }

        // Centres a 176 by 208 area on screen: at a width of 240, offsetX is (240-176)/2 = 32.
        int offsetX = (getWidth() - 176) / 2;
        int offsetY = (getHeight() - 208) / 2;

        // During the splash phase only the background shows before 1000 ms, the image from 1000 to
        // 3000 ms, then a full fill until updateFrame ends the phase.
        if (splashImage != null) {
            if (timer >= 3000) {
                if (FakeDisplay.getDisplay(midlet).isColor()) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(0, 0, getWidth(), getHeight());
            } else if (timer >= 1000) {
                // Centres the image inside the area: a 100-pixel image gets (176-100)/2 = 38, so
                // it is drawn at x 70; anchor 20 is TOP|LEFT.
                int splashWidth = (176 - splashImage.getWidth()) / 2;
                int splashHeight = (208 - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, (offsetX + splashWidth), (offsetY + splashHeight), 20);
            }
        } else {
            int imageWidth = (176 - titleImage.getWidth()) / 2;
            int imageHeight = (208 - titleImage.getHeight()) / 2;
            g.drawImage(titleImage, (offsetX + imageWidth), (offsetY + imageHeight), 20);
        }
    }    public void onKeyPressed(int keyCode, int gameAction) {
        showMenu();
    }

    public void showNotify() {
        super.showNotify();
        // Redraws the splash or title each time the canvas becomes visible again.
        showSplash = true;
    }

    public void stopRace() {
        super.stopRace();
        // Pushes timer past every splash threshold and drops both images, so drawSplash draws
        // nothing afterwards.
        timer = 100000;
        titleImage = null;
        splashImage = null;
    }

    public synchronized void commandAction(Command c, Displayable d) {
        {
            // A true result from previewCommandAction skips everything here; otherwise RaceCanvas
            // sees the command first, then the checks below.
            if (!MultiME.previewCommandAction(this, c, d)) {
                super.commandAction(c, d);
                if (c == cmdAbout) {
                    midlet.quit();
                } else if (d == infoForm
                        && c == cmdBack) {
                    FakeDisplay display = FakeDisplay.getDisplay(midlet);
                    // Returning to this canvas resets timer, so the next update calls
                    // SoundManager.tick again.
                    if (previousScreen == this) {
                        timer = 0;
                    }
                    display.setCurrent(previousScreen);
                    previousScreen = null;
                    // The form is emptied on close so that the next use starts blank.
                    while (infoForm.size() > 0) {
                        infoForm.delete(0);
                    }
                } else if (c == cmdPlay) {
                    state = 1;
                    showLevelList();
                } else if (c == cmdRestart) {
                    state = 2;
                    showLevelList();
                } else if (c == cmdHelp) {
                    infoForm.setTitle(
                            midlet.getString(1));
                    while (infoForm.size() > 0) {
                        infoForm.delete(0);
                    }
                    infoForm.append(text);
                    FakeDisplay display = FakeDisplay.getDisplay(midlet);
                    // The current screen is remembered so that Back on infoForm returns to it.
                    previousScreen = display.getCurrent();
                    display.setCurrent(infoForm);
                } else if (c == cmdScores) {
                    showScores(FakeDisplay.getDisplay(midlet).getCurrent());
                } else if (c == cmdQuit) {
                    while (infoForm.size() > 0) {
                        infoForm.delete(0);
                    }
                    infoForm.setTitle(
                            midlet.getString(11));
                    infoForm.append("FERRARI MONTE CARLO v1.0.5" + "\n\n" + "\u00A92003 Example Games");
                    FakeDisplay display = FakeDisplay.getDisplay(midlet);
                    previousScreen = display.getCurrent();
                    display.setCurrent(infoForm);
                } else if (c == cmdSoundOn
                        || c == cmdSoundOff) {
                    // Flips the flag between 0 and 1 (1 becomes 2, then 0). Music is enabled only
                    // at 1, and both screens refresh their sound commands to match.
                    RaceCanvas.saveData[1]++;
                    RaceCanvas.saveData[1] %= 2;
                    refreshCommands();
                    optionScreen.refreshCommands();
                    SoundManager.setMusicEnabled(RaceCanvas.saveData[1] == 1);
                    saveGameData();
                } else if (c == cmdMainMenu) {
                    if (table != null) {
                        // The position stored by showNameEntry goes in as the row 0 value. A
                        // failed save is ignored, so the table stays updated only in memory.
                        table.insertEntry(0, nameField.getString(), position);
                        try {
                            table.save();
                        } catch (Exception exc) {
                        }
                    }
                    // Passing this makes Back from the scores return to the canvas.
                    showScores(this);
                } else if (d == levelList) {
                    // Back returns to the canvas with index 0 and starts nothing; any other
                    // command takes the highlighted level, turns sound on and sets finished for
                    // canPause.
                    if (c == cmdBack) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = levelList.getSelectedIndex();
                    }
                    FakeDisplay.getDisplay(midlet).setCurrent(this);
                    // The list is unhooked and emptied, and the next Play builds a new one.
                    levelList.removeCommand(cmdBack);
                    levelList.setCommandListener(null);
                    while (levelList.size() > 0) {
                        levelList.delete(0);
                    }
                    levelList = null;

                    if (c != cmdBack) {
                        finished = true;
                        midlet.setSoundOn(true);
                    }
                }
            }
        }

    }    private void showScores(Displayable returnTo) {
        infoForm.setTitle(
                midlet.getString(2));
        while (infoForm.size() > 0) {
            infoForm.delete(0);
        }
        String scores = "";
        if (table != null) {
            // Lists row 0 only, one line per column as "1. name - value"; optionScreen formats the
            // value and must be set before this runs with a table.
            int fastest = 0;

            for (int time = 0; time < table.getCols(); time++) {
                scores += "";
                scores += (time + 1);
                scores += ". ";
                scores += table.getName(fastest, time);
                scores += " - ";
                scores += optionScreen.formatItem(table.getValue(fastest, time));
                scores += "\n";
            }
        }
        infoForm.append(scores);
        previousScreen = returnTo;
        FakeDisplay.getDisplay(midlet).setCurrent(infoForm);
    }

    /**
     * The first argument is unused. The position waits here until the form's command stores it,
     * and timer is pushed past the splash thresholds.
     */
    public void showNameEntry(int ignoredValue, int finishPosition) {
        position = finishPosition;
        nameField.setString("");
        FakeDisplay.getDisplay(midlet).setCurrent(nameForm);

        timer = 100000;
    }

    public void setTable(ScoreTable value) {
        table = value;
    }

    /**
     * True once Play or Restart has led to a start; startRace resets it.
     */
    public boolean canPause() {
        return finished;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ei");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
