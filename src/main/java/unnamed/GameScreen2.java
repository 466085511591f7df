/*
 * A GameCanvas subclass whose only lasting state is levelSizes. The static initializer reports the
 * class to MultiME under "dq" and sets levelSizes to four zeros, and staticClinitSuperClone
 * repeats those steps so the statics can be initialized again.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

import multime.MultiME;

final class GameScreen2 extends GameCanvas
{

	/**
	 * Four zeros after class loading and after each staticClinitSuperClone call.
	 */
	static short[] levelSizes;

	/**
	 * Private, so no code outside this class can create an instance; passing false to GameCanvas
	 * keeps key events delivered to the canvas.
	 */
	private GameScreen2()
	{
		super(false);
	}

	protected final void hideNotify()
	{
		super.hideNotify();
	}

	protected final void showNotify()
	{
		super.showNotify();
	}

	static
	{
		MultiME.classLoaded("dq");
		levelSizes = new short[] { 0, 0, 0, 0 };
		boolean[] flags = { false, true, false, false };
		int[] sizes = { 13, 13, 13, 13 };
		Font[] fonts = { Font.getFont(32, 0, 8), Font.getFont(32, 1, 8),
				Font.getFont(32, 5, 0), Font.getFont(32, 1, 8) };
		Random rnd = new Random();
		int[] offsets = { 0, 5, 3, 6 };
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dq");
		levelSizes = new short[] { 0, 0, 0, 0 };
		boolean[] flags = { false, true, false, false };
		int[] sizes = { 13, 13, 13, 13 };
		Font[] fonts = { Font.getFont(32, 0, 8), Font.getFont(32, 1, 8),
				Font.getFont(32, 5, 0), Font.getFont(32, 1, 8) };
		Random rnd = new Random();
		int[] offsets = { 0, 5, 3, 6 };
	}

	public static void staticSuperCleaningRoutine()
	{

	}
}
