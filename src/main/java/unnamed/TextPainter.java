package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Writes the game's text in white on the offscreen image of the canvas (MainCanvas). size: 1 small, 2
 * medium, 3 large; align: 0 starts the text at x, 1 centres it on x, 2 ends it at x; y is the top
 * of the text.
 */
public final class TextPainter {

	static {
		MultiME.classLoaded("TextPainter");
	}

	public static void draw(String text, int x, int y, int size, int align) {
		Graphics g = MainCanvas.offscreenGraphics;
		int color = g.getColor();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, size == 1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
				size == 1 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
		g.setColor(color);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("TextPainter");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
