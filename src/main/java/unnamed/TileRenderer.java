/*
 * Rendering back end: a state word, screen link, image creation and loading, a one-color
 * three-point tile, and an offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface TileRenderer {

	public int getState();

	public void setScreen(RacingMidlet screen);

	public Image createImage(int width, int height, int color);

	public Image loadImage(String path);

	public void drawTile(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color);

	public void setOffset(int width, int height);

}
