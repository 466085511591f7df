/*
 * Drives a game that switches between a menu screen and a game screen on one worker thread. The
 * constructor loads locale strings and help text, opens the high-score table and builds both
 * screens. startApp starts a fresh worker thread, which calls the active screen's gameLoop until
 * quitting or paused is set. Screen changes go through pendingAction: the loop sets it when a
 * screen reports canPause, setSoundOn sets it directly, and runPendingAction carries it out. state
 * records the active screen, so pause and resume reach the right one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMIDlet extends FakeMIDlet  implements Runnable {
	private FakeDisplay	 	display;
	private MenuScreen3         mainMenu;
	private boolean			firstRun = true;
	private int			state = -1;
	private boolean			quitting = false;
	private boolean			finished = false;
	private boolean			soundOn ;

	private Thread			gameThread;
	private ScoreTable	 	hallOfFame;
	private static String [] strings;

	static {
		MultiME.classLoaded("GameMIDlet");
	}

	public String getString(int idx) {
		return strings[idx];
	}
	public static String getHelpString(int idx) {
		// Help strings follow the first 20 entries, so help index 0 reads strings[20], and
		// getStringCount counts only the entries from 20 on.
		return strings[20 + idx];
	}

	public static int getStringCount() {
		return strings.length - 20;
	}

	public GameMIDlet() {
		try {
			String locale = null;
			try {
				locale = System.getProperty("microedition.locale");
				// Keeps only the language part; for example en-US becomes en, which names the
				// resource /en. A missing property makes this call throw, the empty catch keeps
				// locale null, and /en is used.
				if (locale.length() > 2) {
					locale = locale.substring(0,2);
				}
			} catch(Exception e) {
			}
			String loc;
			if (locale != null) {
				loc = "/" + locale.toLowerCase();
			} else {
				loc = "/en";
			}
			InputStream in = MultiME.getResourceAsStream(this.getClass(), loc, "GameMIDlet");
			if (in==null){
				in = MultiME.getResourceAsStream(this.getClass(), "/en", "GameMIDlet");
			}
			DataInputStream dis = new DataInputStream(in);

			// The first byte gives the entry count, followed by that many UTF strings. The byte is
			// signed, so the table holds at most 127 entries.
			strings = new String[dis.readByte()];

			for (int i = 0; i < strings.length; i++)
				strings[i] = dis.readUTF();

			in.close();
			in = null;

			in = MultiME.getResourceAsStream(this.getClass(), loc + ".hlp", "GameMIDlet");
			if (in==null){
				in = MultiME.getResourceAsStream(this.getClass(), "/en.hlp", "GameMIDlet");
			}
			dis = new DataInputStream(in);

			String help = dis.readUTF();
			in.close();
			in = null;

			try {
				// Any failure here, errors included, leaves hallOfFame null, and the score code
				// below checks for null before using it.
				hallOfFame = new ScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
			}
			catch (Throwable t) {
				hallOfFame = null;
			}

			display = FakeDisplay.getDisplay(this);

			mainMenu = new MenuScreen3();
			mainMenu.setMidlet(this);
			mainMenu.setText(help);
			mainMenu.setTable(hallOfFame);
			mainMenu.init((Object) null);
			mainMenu.setCommandListener(mainMenu);

			ConfigHolder config = new ConfigHolder();

			gameScreen = new GameScreen3();
			gameScreen.setMidlet(this);
			gameScreen.init(config);
			gameScreen.setCommandListener(mainMenu);

			SoundManager.loadAllSounds(this);

			mainMenu.setOptionScreen(gameScreen);
            RaceCanvas.setShowReset(gameScreen.isLevelDone());
			// give the main menu access to the game screen's option dialog
			mainMenu.setOptionScreen(gameScreen.getOptionScreen());

		} catch(Exception e) {
			// Any setup failure ends the MIDlet, and the fields after the failing step stay null.
			e.printStackTrace();
			notifyDestroyed();
		}
	}
	public void startApp() {
		// MIDlet will call this method when first launched
		// and when restarting the game from the menu etc

		try {
			if (gameThread != null) {
				// the previous game thread must have left its loop before a new one starts
				gameThread.join();
			}
			// The new thread's while condition needs these flags cleared; a paused or finished
			// flag left set would make run return at once.
			threadStopped=false;
			paused = false;
			finished = false;

			// firstRun stays true until showGame runs, so until then each startApp restarts the
			// menu.
			if(firstRun) {
				mainMenu.startRace();
				HelperStub.placeholder();
				display.setCurrent(mainMenu);
				pendingAction = -1;
				state = STATE_MENU;
			} else {
				if(state == STATE_MENU) {
					mainMenu.resumeRace();
					// resume menu state when previous activity was in menu mode
				} else {
					gameScreen.resumeRace();
					// otherwise resume game mode
				}
			}

			// A new Thread object is needed each time, since a Java thread cannot be started
			// twice.
			gameThread = new Thread(this);
			gameThread.start();

		} catch (Exception e ){
			e.printStackTrace();
			notifyDestroyed();
		}
 	}

	public void pauseApp() {
		// Only sets the flag; the worker sees it on its next pass, pauses the active screen and
		// ends.
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
		// Set before the join, so the worker stops the active screen, clears both screens and
		// leaves its loop, letting join return.
		quitting = true;
		try {
			if (gameThread != null) {
				// tells the game thread not to call notifyDestroyed itself
				threadStopped = true;
				gameThread.join();
			}

		} catch (Exception ignore) {
		}
	}

	/**
	 * state starts at -1, meaning no screen has been chosen yet.
	 */
	private static final int	STATE_MENU			= 0;
	private static final int	STATE_GAME			= 1;

	/**
	 * pendingAction uses these values, with -1 meaning nothing pending.
	 */
	private static final int	ACTION_MAIN_MENU	= 0;
	private static final int	ACTION_GAME 		= 1;

	private int 			pendingAction = -1;
  private boolean 		threadStopped = false;
    private boolean         paused = false;
	private GameScreen3         gameScreen;

	/**
	 * Records the sound choice and asks the worker to show the game screen on its next pass.
	 */
	public void setSoundOn(boolean flag) {
		soundOn = flag;
		synchronized (this) {
			pendingAction = ACTION_GAME;
		}
	}

	private void switchToMainMenu() {
		if(this.state == STATE_MENU)
			return;

		state = STATE_MENU;
		mainMenu.setOptionScreen(gameScreen.getOptionScreen());

		boolean isHiScore = false;

		// A running race whose level is not done is stopped and checked for a high score. A race
		// that is not finished is paused so it can be resumed, and a finished race is left as it
		// is.
		if(gameScreen.canPause() && !gameScreen.isLevelDone()){
			gameScreen.stopRace();
	        RaceCanvas.setShowReset(false);

	        // check for high score
			if(hallOfFame!=null && hallOfFame.qualifies(0, gameScreen.getLevel())) {
				isHiScore = true;
			}
		} else if(!gameScreen.isRaceFinished()) {
	        gameScreen.pauseRace();   // pause game in contrast to above
			RaceCanvas.setShowReset(gameScreen.isLevelDone());
		} else {
	        RaceCanvas.setShowReset(gameScreen.isLevelDone());
		}
		mainMenu.startRace();
		mainMenu.resetFrame();

		if(isHiScore) {
			mainMenu.showNameEntry(0, gameScreen.getLevel());
		} else {
			display.setCurrent(mainMenu);
		}
	}

	private void runPendingAction() {
		// Taken and cleared before running, including unknown action values.
		int action;
		synchronized (this) {
			action = this.pendingAction;
			pendingAction = -1;
		}
		switch(action) {
			case ACTION_GAME:
				showGame();
			break;
			case ACTION_MAIN_MENU:
				switchToMainMenu();
			break;
			default:
	        break;
		}
	}

	public void quit() {
		quitting = true;
	}

	private void showGame() {

        RaceCanvas.setShowReset(true);
        mainMenu.stopRace();

        state = STATE_GAME;
        // With soundOn set, the race restarts from the menu selection and the stored score.
        // Otherwise a new race starts only when canPause is true, and the current race resumes
        // when it is false.
        if(soundOn) {
	        if(! gameScreen.canPause()) {
                if (!firstRun) {
				    gameScreen.stopRace();
                }
			}
			gameScreen.repaint();
			gameScreen.setSelectedIndex(mainMenu.getSelectedIndex());

            if (hallOfFame!=null){
                // Shows value (0, 0) of the score table, or 0 when no table could be opened.
                gameScreen.setScore(hallOfFame.getValue(0, 0));
            } else {
                gameScreen.setScore(0);
		    }
			gameScreen.startRace();
		    display.setCurrent(gameScreen);
        } else {
            if (gameScreen.canPause()) {
			    gameScreen.setSelectedIndex(mainMenu.getSelectedIndex());
                gameScreen.startRace();
			} else {
			    gameScreen.resumeRace();
			}

			display.setCurrent(gameScreen);
		}
		firstRun = false;
	}

	public void run() {

		boolean lastLevelDoneState = gameScreen.isLevelDone();

		while(!finished && !paused)  {

			boolean pending = false;

			// Normal game processing

			if(state == STATE_MENU) {
				mainMenu.gameLoop();

				// A screen that reports canPause asks to switch to the other screen, unless an
				// action is already pending.
				pending = mainMenu.canPause();
				if(pending && pendingAction == -1)
					pendingAction = ACTION_GAME;

			} else if(state == STATE_GAME) {
				gameScreen.gameLoop();

				pending = gameScreen.canPause();
				if(pending && pendingAction == -1)
					pendingAction = ACTION_MAIN_MENU;
			}

			// Level-done changes are only passed on during passes that run no action, because
			// switchToMainMenu and showGame set the reset flag themselves.
			if(pending || pendingAction != -1) {
				runPendingAction();
			} else {
				// propagate a change of the level-done state
				if(lastLevelDoneState != gameScreen.isLevelDone()) {
				    lastLevelDoneState = gameScreen.isLevelDone();

                    RaceCanvas.setShowReset(lastLevelDoneState);
				}
			}

			if(quitting) {
				if(state==STATE_MENU) {
					mainMenu.stopRace();
				} else {
					gameScreen.stopRace();
				}
				finished = true;
			}

		}

		// finished is set only on the quit path. After clearing both screens, the thread ends the
		// MIDlet itself unless destroyApp is waiting on it.
		if(finished) {

            gameScreen.clearGame();
            mainMenu.clearGame();

			if (!threadStopped)
			    notifyDestroyed();
		}

		// On pause the active screen is paused and the thread ends; the next startApp starts a new
		// one.
		if (paused){
			if (state==STATE_MENU){
				mainMenu.pauseRace();
			}
			else{
			    gameScreen.pauseRace();
			}
		}

	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("GameMIDlet");
	}

	public static void staticSuperCleaningRoutine() {
		strings = null;
	}

}
