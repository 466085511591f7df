/*
 * Supplies fixed game settings: two images loaded through MultiME, constant values for lives,
 * speeds, levels and canvas size, and placeholder texts. Every getter except the two image loaders
 * returns a literal, so callers get the same value on each call. The image loaders pass any load
 * failure on unchanged through sneakyThrow, so callers receive the original exception even though
 * these methods declare none.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public class GameConfig {
	static {
		MultiME.classLoaded("er");
	}

	public Image getTitleImage() {
		try {
			return MultiME.createImage("/title.png", "er");
		} catch (Throwable e) {
			// sneakyThrow throws by itself, so this throw is never reached; it only gives the
			// compiler a way to end the method.
			throw sneakyThrow(e);
		}
	}

	public Image getHofHeaderImage() {
		try {
			return MultiME.createImage("/hofheader.png", "er");
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public Image getLogoImage() throws Exception {
		return null;
	}

	public int getSpeedCount() {
		return 3;
	}

	public int getStartLevel() {
		return 0;
	}

	public int getBonus() {
		return 0;
	}

	public int getMinLevel() {
		return 0;
	}

	public String getPlaceholderName() {
		return "---";
	}

	public int getMinValue() {
		return 0;
	}

	public int getLives() {
		return 5;
	}

	public boolean isSoundAvailable() {
		return true;
	}

	public int getCanvasWidth() {
		return 101;
	}

	public int getCanvasHeight() {
		return 80;
	}

	public String getHelpText(String name) {
		return "Insert game help here.";
	}

	public String getGameName() {
		return "Game Name vX.X\n\n©2002 Example Studios";
	}

	public int getDefaultMode() {
		return 1;
	}

	public Image getHelpImage() throws Exception {
		return null;
	}

	public int getMinSpeed() {
		return 0;
	}

	public int getInitialScore() {
		return 0;
	}

	public int getBonusLevel() {
		return 0;
	}

	public int getStartOffset() {
		return 0;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("er");
	}

	public static void staticSuperCleaningRoutine() {
	}

	// rethrows the original exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
