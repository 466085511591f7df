/*
 * GAMECANVAS is a full-screen GameCanvas that handles keys itself instead of through MultiME. It
 * turns negative Moto codes positive before calling the empty KEYPRESSED, KEYRELEASED and
 * KEYREPEATED hooks, and maps Moto codes of either sign, plus the digit keys, to game actions. Its
 * size is fixed at 176 by 204.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

import multime.MultiME;

/**
* This class is the Full Screen Moto Game Canvas class
*/
public abstract class GAMECANVAS extends GameCanvas {
    static {
        MultiME.classLoaded("com.telrivia.fullscreen.game.GAMECANVAS");
    }
    
    public GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		
		setFullScreenMode(true);
	}
    
    // negative Moto key codes to their positive form
	private int translateMotoKeyToVxxxFull(int moto) {
		// Only the seven listed negatives change, so -6 becomes 6; other negatives such as -3 come
		// back unchanged.
		switch (moto) {
		case -22:
			return 22;
		case -21:
			return 21;
		case -20:
			return 20;
		case -6:
			return 6;
		case -5:
			return 5;
		case -2:
			return 2;
		case -1:
			return 1;
		}

		return moto;
	}

	public void KEYPRESSED(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		KEYPRESSED(translateMotoKeyToVxxxFull(keyCode));
	}

	public void KEYRELEASED(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		KEYRELEASED(translateMotoKeyToVxxxFull(keyCode));
	}

	public void KEYREPEATED(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		KEYREPEATED(translateMotoKeyToVxxxFull(keyCode));
	}

	public int getGameAction(int keyCode) {
		// Works on either sign directly: 6 or -6 gives DOWN and 20 gives FIRE, while 21, 22 and
		// their negations give 0.
		switch (keyCode) {
		case -22:
		case 22:
			return 0;
		case -21:
		case 21:
			return 0;
		case -20:
		case 20:
		case GameCanvas.KEY_NUM5:
			return GameCanvas.FIRE;
		case -6:
		case 6:
		case GameCanvas.KEY_NUM8:
			return GameCanvas.DOWN;
		case -5:
		case 5:
		case GameCanvas.KEY_NUM6:
			return GameCanvas.RIGHT;
		case -2:
		case 2:
		case GameCanvas.KEY_NUM4:
			return GameCanvas.LEFT;
		case -1:
		case 1:
		case GameCanvas.KEY_NUM2:
			return GameCanvas.UP;
			
		default:
			try {
				return super.getGameAction(keyCode); // may throw for key codes it doesn't know
			} catch (Exception e) {}
			
		}
		// This line is reached only when GameCanvas throws.
		return 0;
	}

  public int getWidth() { return 176; }
  public int getHeight() { return 204; }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.telrivia.fullscreen.game.GAMECANVAS");
    }

	public static void staticSuperCleaningRoutine() {}
}
