/*
 * Title screen that shows an optional splash image, then the title image, starts the title music
 * and opens the menu, and it also answers the menu's commands. onUpdate advances a millisecond
 * timer: the splash lasts 4000 ms, then the timer restarts and the menu opens once the timer
 * reaches 5000 ms. drawFrame paints only when needsRedraw is set. Help, about and score text share
 * one Form, whose select command returns to the screen saved in previousScreen. The options and
 * back commands go to the midlet through applyPendingAction, which also sets menuReady.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;

public class MainMenuScreen extends GameScreen4 {

	static {
		MultiME.classLoaded("es");
	}

	private boolean needsRedraw = true;
	private Image titleImage;
	public ScoreTable2 scores;

	private Form infoForm;

	private AutoPauseScreen linkedScreen;

	private String infoText;

	private boolean firstFrame = true;
	private boolean menuReady;

	private Displayable previousScreen;

	/**
	 * 1 after an options command, 2 after back, 0 otherwise; onUpdate skips its 10 ms sleep while
	 * it is 1 or 2.
	 */
	private int pendingAction;
	/**
	 * Milliseconds since the splash ended or the timer was last reset; setting it to 100000 keeps
	 * it past the 5000 ms menu trigger.
	 */
	private int splashTimer = 0;
	private Image splashImage;
	private int frameCount;
	private int tickCounter;

	public void setInfoText(String nfotext) {
		this.infoText = nfotext;
	}

	public void setNextScreen(AutoPauseScreen nextscr) {
		this.linkedScreen = nextscr;
	}

	/**
	 * Tells the midlet whether options (1) was chosen, marks the menu ready for isMenuReady and
	 * clears the action.
	 */
	private void applyPendingAction() {
		super.midlet.setPendingState(pendingAction == 1);
		menuReady = true;
		pendingAction = 0;
	}

	public void onMenuClose() {
		splashTimer = 0;
	}

	public synchronized void commandAction(Command cmd, Displayable screen) {
		// A true result from previewCommandAction consumes the command.
		if (MultiME.previewCommandAction(this, cmd, screen)) {
			return;
		}
		super.commandAction(cmd, screen);
		if (cmd == GameScreen4.exitCommand) {
			super.midlet.exitRequested();
			return;
		} else if ((screen == infoForm) && (cmd == GameScreen4.selectCommand)) {
			FakeDisplay currentDisplay = FakeDisplay.getDisplay(super.midlet);
			// Going back to this screen restarts the countdown that opens the menu at 5000 ms.
			if (previousScreen == this) {
				splashTimer = 0;
			}
			currentDisplay.setCurrent(previousScreen);
			previousScreen = null;
			// The form is shared by help, about and scores, so it is emptied before its next use.
			while (infoForm.size() > 0) {
				infoForm.delete(0);
			}
			return;
		} else {
			if (cmd == GameScreen4.optionsCommand) {
				pendingAction = 1;
				applyPendingAction();
			} else if (cmd == GameScreen4.backCommand) {
				pendingAction = 2;
				applyPendingAction();
			} else if (cmd == GameScreen4.helpCommand) {
				infoForm.setTitle(super.midlet.getString(1));
				infoForm.append(infoText);

				FakeDisplay currentDisplay = FakeDisplay.getDisplay(super.midlet);
				previousScreen = currentDisplay.getCurrent();
				currentDisplay.setCurrent(infoForm);
			} else if (cmd == GameScreen4.scoresCommand) {
				FakeDisplay currentDisplay = FakeDisplay.getDisplay(super.midlet);
				showInfoForm(currentDisplay.getCurrent());
			} else if (cmd == GameScreen4.aboutCommand) {
				infoForm.setTitle(super.midlet.getString(11));
				infoForm.append("RacingFever2 v1.0.5\nCopyright 2003 Example Studios\nwww.studio.example");

				FakeDisplay currentDisplay = FakeDisplay.getDisplay(super.midlet);
				previousScreen = currentDisplay.getCurrent();
				currentDisplay.setCurrent(infoForm);
			} else if ((cmd == GameScreen4.soundOnCommand) || (cmd == GameScreen4.soundOffCommand)) {
				// Adding one and taking the remainder by 2 flips the flag: 1 becomes 0 and 0
				// becomes 1.
				settingsData[1]++;
				settingsData[1] %= 2;
				// Both screens swap their sound command before the new setting is applied and
				// saved.
				updateCommands();
				linkedScreen.updateCommands();

				MusicPlayer2.setSoundEnabled(settingsData[1] == 1);

				saveSettings();
				return;
			}
		}
	}

	/**
	 * Builds one text block, with a header from getHelpString(20 + row) followed by one line per
	 * column, and shows it in the shared form; previous is where the select command returns.
	 */
	private void showInfoForm(Displayable previous) {
		infoForm.setTitle(super.midlet.getString(2));
		String scorestring = "";
		if (scores != null) {
			int lastrow = 0;
			int rowcount = scores.getRows();
			// When the score at row 2, column 0 equals 90000, only three rows are listed, whatever
			// getRows reports.
			if (scores.getScore(2, 0) == 90000) {
				rowcount = 3;
			}
			for (int i = 0; i < rowcount; i++) {
				scorestring += super.midlet.getHelpString(20 + i);
				scorestring += "\n";
				for (int j = 0; j < scores.getCols(); j++) {
					int hours;
					int minutes;
					int seconds;
					int seconds2 = scores.getScore(i, j);

					// Scores pack hours, minutes and seconds as decimal digits: 10503 splits into
					// 1 hour and 503, then 5 minutes and 3 seconds, shown as 1:05:03. Minutes and
					// seconds are padded to two digits, hours are not.
					hours = seconds2 / 10000;
					seconds2 -= 10000 * hours;
					minutes = seconds2 / 100;
					seconds2 -= 100 * minutes;
					seconds = seconds2;
					String minutesstr = "";
					String secondsstr = "";
					if (minutes < 10) {
						minutesstr = new String(":0" + minutes);
					} else {
						minutesstr = new String(":" + minutes);
					}
					if (seconds < 10) {
						secondsstr = new String(":0" + seconds);
					} else {
						secondsstr = new String(":" + seconds);
					}
					scorestring += hours;
					scorestring += minutesstr;
					scorestring += secondsstr;
					scorestring += "\n";
				}
				scorestring += "\n";
			}
		}
		infoForm.append(scorestring);
		previousScreen = previous;
		FakeDisplay.getDisplay(super.midlet).setCurrent(infoForm);
	}

	public void initMenus(Object data) {
		super.initMenus(data);
		try {
			// Without a splash image, onUpdate and drawSplash go straight to the title phase.
			splashImage = MultiME.createImage("/splash.png", "es");
		} catch (Exception x) {
			splashImage = null;
		}
		infoForm = new Form("");
		// The form's select command comes back to this screen's commandAction, which returns to
		// previousScreen.
		infoForm.addCommand(GameScreen4.selectCommand);
		infoForm.setCommandListener(this);
	}

	public void setScores(ScoreTable2 s) {
		scores = s;
	}

	public void start() {
		try {
			// A missing title image is ignored here, and drawSplash then draws nothing.
			if (titleImage == null) {
				titleImage = MultiME.createImage("/title.png", "es");
			}
		} catch (Exception x) {
		}
		// Clears any earlier options or back choice, so isMenuReady stays false until a new one is
		// made.
		pendingAction = 0;
		menuReady = false;
		needsRedraw = true;
		super.start();
	}

	public void resetTimer() {
		splashTimer = 0;
	}

	public void onUpdate(int delta, int frameTime) {
		try {
			// frameCount rises by one each time more than 20 ms of delta has built up.
			tickCounter += delta;
			if (tickCounter > 20) {
				tickCounter = 0;
				frameCount++;
			}
			splashTimer += delta;
			if (splashImage != null) {
				// The splash phase repaints on every update and ends after 4000 ms, restarting the
				// timer for the title phase.
				needsRedraw = true;
				if (splashTimer < 4000) {
					return;
				}
				splashImage = null;
				splashTimer = 0;
			}
			// The timer already includes delta, so this fires on the update where it lands between
			// 5000 - delta and 5000: with delta 50, a timer of 4980 opens the menu and the next
			// one, 5030, does not.
			if ((splashTimer + delta >= 5000) && (splashTimer <= 5000)) {
				showMenu();
			}
			if (firstFrame) {
				firstFrame = false;
				MusicPlayer2.playTitleMusic();
			}
			// Sleeps 10 ms per update unless an options or back choice is pending.
			switch (pendingAction) {
				case 1:
				case 2: {
					break;
				}
				default: {
					Thread.sleep(10);
				}
			}
		} catch (Exception x) {
		}
	}

	/**
	 * Clears to black on colour displays and white on others, then clears needsRedraw, so nothing
	 * is repainted until showNotify, start or the splash phase sets it again.
	 */
	public void drawFrame(Graphics g) {
		if (needsRedraw) {
			if (FakeDisplay.getDisplay(super.midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (needsRedraw) {
			needsRedraw = false;
			drawSplash(g);
		}
	}

	private void drawSplash(Graphics g2) {
		if (titleImage == null) {
			return;
		}
		// Centres a 176 by 208 area on the canvas; on a canvas 240 wide, xpos is 32.
		int xpos = (getWidth() - 176) / 2;
		int ypos = (getHeight() - 208) / 2;
		if (splashImage != null) {
			// During the splash phase nothing is drawn for the first 1000 ms, the image shows
			// until 3000 ms, and then the screen stays blank until onUpdate ends the phase at 4000
			// ms.
			if (splashTimer >= 3000) {
				if (FakeDisplay.getDisplay(super.midlet).isColor()) {
					g2.setColor(0, 0, 0);
				} else {
					g2.setColor(255, 255, 255);
				}
				g2.fillRect(0, 0, getWidth(), getHeight());
			} else if (splashTimer >= 1000) {
				int splashX = (176 - splashImage.getWidth()) / 2;
				int splashY = (208 - splashImage.getHeight()) / 2;
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates give the image's
				// top-left corner.
				g2.drawImage(splashImage, xpos + splashX, ypos + splashY, 20);
			}
		} else {
			int textX = xpos + (176 - titleImage.getWidth()) / 2;
			int textY = ypos + (208 - titleImage.getHeight()) / 2;
			g2.drawImage(titleImage, textX, textY, 20);
		}
	}

	public void onKeyPress(int keyCode, int gameAction) {
		showMenu();
	}

	public void showNotify() {
		super.showNotify();
		needsRedraw = true;
	}

	public void stop() {
		super.stop();
		MusicPlayer2.stopMusic();
		// Keeps the menu timer past its trigger and drops the splash, so a later update goes
		// straight to the title.
		splashTimer = 100000;
		splashImage = null;
	}

	public void onStart() {
		showInfoForm(this);
		splashTimer = 100000;
	}

	public boolean isMenuReady() {
		return menuReady;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("es");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
