package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One item of the race's draw list (DrawList, ItemSorter): a set of images, the one it shows
 * (spriteIndex) and the screen position of its top left corner. ItemSorter orders the items by
 * end, which is posY + extent.
 */
public class DrawItem {
	public Image[] images;
	public int spriteIndex;
	public int posX;
	public int posY;
	/** The width of the image drawn last. */
	public int width;
	public int sortKey;
	public int extent;
	public int end;
	public int laneWidth;
	public boolean hidden;

	static {
		MultiME.classLoaded("DrawItem");
	}

	public DrawItem() {
	}

	public DrawItem(int spriteIndex, int posX, int posY, int sortKey) {
		this.spriteIndex = spriteIndex;
		this.posX = posX;
		this.posY = posY;
		this.sortKey = sortKey;
	}

	public final void setImages(Image[] images) {
		this.images = images;
	}

	/**
	 * Moves the item on by one tick; an answer with bit 0 set takes it off the list.
	 */
	public int update() {
		return 0;
	}

	/**
	 * Hidden items and empty image slots draw nothing.
	 */
	public void draw(Graphics g) {
		if (this.hidden || this.images[this.spriteIndex] == null)
			return;

		this.width = this.images[this.spriteIndex].getWidth();
		g.drawImage(this.images[this.spriteIndex], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("DrawItem");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
