/*
 * Loads one tile image and fills the view with copies from a given row up to the top, shifted
 * sideways by a scroll offset. The constructor's first argument is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class TiledBackground {
	private int viewWidth;
	private int viewHeight;
	private Image tile = MenuScreen.loadImage( "c1");
	private int tileWidth = tile.getWidth();
	private int tileHeight = tile.getHeight();

	public TiledBackground(final int n, final int viewWidth, final int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public void release() {

	}

	public void draw(final Graphics graphics, final int n, int n2) {
		// Anchor 36 is BOTTOM|LEFT, so each row sits above n2. Rows are drawn upward until n2
		// becomes negative.
		while (n2 >= 0) {
			// Starting one tile left of the offset covers the left edge. For example, with a tile
			// width of 16 and n = 40, the first x is -8.
			for (int i = -this.tileWidth + n % this.tileWidth; i <= this.viewWidth + this.tileWidth; i += this.tileWidth) {
				graphics.drawImage(this.tile, i, n2, 36);
			}
			n2 -= this.tileHeight;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("be");
	}

	public static void staticSuperCleaningRoutine() {

	}

	static {
		MultiME.classLoaded("be");
	}
}
