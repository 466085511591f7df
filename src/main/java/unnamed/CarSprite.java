/*
 * Drives an opponent car. loadImages picks a random car and decodes its near, far and farthest
 * sprite images into a static array that every instance shares. Each frame, update advances the
 * car's 16.16 speed and distance. It then picks a sprite band and a screen x from the car's
 * distance gap to MainCanvas.playerCar, snapping to RoadRenderer markers. collide tests the
 * current sprite's hit box against a fixed screen strip. loadImages must run before cars are
 * constructed, and staticSuperCleaningRoutine releases what it loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CarSprite extends DrawItem {

	/**
	 * Eleven slots indexed like spriteIndex: 0 to 4 are near views, 5 to 9 far views and 10 the
	 * farthest. loadImages fills only slots 0, 2, 4, 5, 7, 9 and 10.
	 */
	public static Image[] images;
	public static byte[] paletteData;
	/**
	 * Scratch buffer reused in turn for the near, far and farthest shape data. After loadImages it
	 * holds the farthest data.
	 */
	public static byte[] nearData;
	/**
	 * speed, acceleration, targetSpeed, maxSpeed and startX are 16.16 fixed point, so maxSpeed is
	 * 288 whole units.
	 */
	public int speed = 0;
	public int acceleration = 0;
	public int targetSpeed = 0;
	public int maxSpeed = 288 << 16;
	public int startX;
	/**
	 * Accumulated 16.16 track distance. update shifts its difference from the player car's
	 * distance down by 16 to choose the sprite band.
	 */
	public long distance = 0L;
	public int hitX;
	public int hitWidth;
	public int hitHeight;
	public boolean stopped;
	public boolean hitLeft;
	public boolean hitRight;
	public boolean bumped = false;
	public int spriteWidth;
	public int trackX;
	public static int carIndex;
	public static int carGroup;
	public static int paletteIndex;
	public static int lastCarIndex;

	static {
		MultiME.classLoaded("k");
	}

	public CarSprite() {
		super();
	}

	/**
	 * Only x and y are passed on, and offset, depth and extra are ignored. The sprite uses
	 * whatever static images loadImages last produced.
	 */
	public CarSprite(int x, int y, int offset, int depth, int extra) {
		super(0, x, y, 12);
		setImages(images);
	}

	public static void loadImages() throws IOException {
		// This uses the same encoding as carIndex below (group * 5 + palette). The loop therefore
		// never picks the car currently set in p.
		lastCarIndex = MainCanvas.carType * 5 + MainCanvas.carPalette;

		do {
			// The remainder keeps the sign of nextInt, so abs gives 0 to 14.
			carIndex = Math.abs(MainCanvas.random.nextInt() % 15);
		} while (carIndex == lastCarIndex);

		// Example: carIndex 12 gives group 2 and palette 2, so the code loads /Car3Pal3.p and
		// /Car3Near.d.
		carGroup = carIndex / 5;
		paletteIndex = carIndex % 5;

		paletteData = ResourceLoader2.loadBytes("/Car" + (carGroup + 1) + "Pal" + (paletteIndex + 1) + ".p");
		nearData = ResourceLoader2.loadBytes("/Car" + (carGroup + 1) + "Near.d");

		if (carGroup == 0)
			MainCanvas.carVariant = 18;

		else if (carGroup == 1)
			MainCanvas.carVariant = 16;

		else
			MainCanvas.carVariant = 20;

		images = new Image[11];

		// Only slots 0, 2 and 4 get images. Slot 4 passes 4 and i - 2 = 2 where the other slots
		// pass 0 and i.
		for (int i = 0; i <= 4; i++)
			if (i == 0 || i == 2)
				images[i] = ResourceLoader2.createSpriteImage(61, 35, MainCanvas.carVariant, nearData, paletteData, 0, 0, i, 0);
			else if (i == 4)
				images[i] = ResourceLoader2.createSpriteImage(61, 35, MainCanvas.carVariant, nearData, paletteData, 0, 4, i - 2, 0);

		// Reuses nearData for the far shapes, while paletteData stays the same, so all three sizes
		// share one palette.
		nearData = ResourceLoader2.loadBytes("/Car" + (carGroup + 1) + "Far.d");

		for (int i = 5; i <= 9; i++)
			if (i == 5 || i == 7)
				images[i] = ResourceLoader2.createSpriteImage(35, 20, MainCanvas.carVariant, nearData, paletteData, 0, 0, i - 5, 0);
			else if (i == 9)
				images[i] = ResourceLoader2.createSpriteImage(35, 20, MainCanvas.carVariant, nearData, paletteData, 0, 4, i - 7, 0);

		nearData = ResourceLoader2.loadBytes("/Car" + (carGroup + 1) + "Farthest.d");
		images[10] = ResourceLoader2.createSpriteImage(12, 8, MainCanvas.carVariant, nearData, paletteData, 0, 0, 0, 0);
	}

	public final void reset() {
		this.speed = 0;
		this.acceleration = 0;
		// posX is in whole pixels, so shifting it by 16 stores it as 16.16.
		this.startX = posX << 16;
		this.hidden = false;
	}

	public final int update() {
		// Nothing moves for the first 30 ticks. After tick 60, a new random target among three
		// speeds is drawn on every 12th tick.
		if (MainCanvas.tick > 30) {
			// Once speed passes maxSpeed or the car is stopped, the target turns negative so the
			// car slows.
			if (this.speed <= this.maxSpeed && !this.stopped) {
				if ((MainCanvas.tick % 12) == 0 && MainCanvas.tick > 60) {
					int v3 = Math.abs(MainCanvas.random.nextInt() % 3);

					if (v3 == 0)
						this.targetSpeed = 4096 << 16;
					else if (v3 == 1)
						this.targetSpeed = 8192 << 16;
					else
						this.targetSpeed = 12288 << 16;
				}

			} else
				this.targetSpeed = -8192 << 16;

			// Speed changes only on every fifth tick and is clamped at zero, so braking never
			// drives the car backwards.
			if ((MainCanvas.tick % 5) == 0)
				this.speed += RoadRenderer.fixedMul(this.targetSpeed, 83);

			if (this.speed < 0)
				this.speed = 0;

			// acceleration serves as the per-tick distance step derived from speed, and distance
			// grows by it on every tick after 30.
			this.acceleration = RoadRenderer.fixedMul(this.speed, 83) << 6;
			this.distance += this.acceleration;
		}

		this.hidden = false;

		// Bands by gap to the player in whole units: up to 100 uses near sprites 0 to 4, and above
		// 100 up to 800 uses far sprites 5 to 9. Above 800 and below 1400 uses the farthest sprite
		// 10, and anything else is hidden. A negative gap counts as near.
		if ((this.distance - MainCanvas.playerCar.distance) >> 16 <= 100L) {
			// This runs only on the switch from a far sprite. The near sprite is set beside the
			// track centre, a quarter of the current slice width to the left or right.
			if (this.spriteIndex > 4 && this.spriteIndex < 10) {
				this.spriteIndex -= 5;
				this.spriteWidth = RoadRenderer.trackSlices[15 >> RoadRenderer.sliceShift][RoadRenderer.trackPos >> RoadRenderer.frameShift >> 16].getWidth();
				this.trackX = (RoadRenderer.cameraX + RoadRenderer.xScroll + RoadRenderer.xOffset) >> 16;
				if (this.posX + 21 < this.trackX) {
					this.posX = this.trackX - this.spriteWidth / 4;
				} else {
					this.posX = this.trackX + this.spriteWidth / 4;
				}

				// Keeps the near sprite off the x 66 to 110 strip that collide tests. For example,
				// posX 50 spans to 88 and crosses 66, so it moves to 44, while posX 80 moves to
				// 132.
				if (this.posX < 66 && this.posX + 38 > 66)
					this.posX = 44;

				else if (this.posX < 110 && this.posX > 66)
					this.posX = 132;
			}

		} else if (((this.distance - MainCanvas.playerCar.distance) >> 16 <= 800L)
				   && ((this.distance - MainCanvas.playerCar.distance) >> 16 > 100L)) {

			if (this.spriteIndex < 5) {
				// Moving from near to far adds 5, so views 0, 2 and 4 map to their far images 5, 7
				// and 9.
				this.spriteIndex += 5;

				if (this.posX + 17 < RoadRenderer.farMarkerX)
					this.posX = RoadRenderer.farMarkerX - RoadRenderer.farMarkerWidth / 4 + (Math.abs(MainCanvas.random.nextInt() % 7) - 3);
				else
					this.posX = RoadRenderer.farMarkerX + 4 + (Math.abs(MainCanvas.random.nextInt() % 7) - 3);

				this.startX = this.posX << 16;
				this.bumped = true;

			} else if (this.spriteIndex == 10)
				this.spriteIndex = 5;

		} else if (((this.distance - MainCanvas.playerCar.distance) >> 16 < 1400L) && ((this.distance - MainCanvas.playerCar.distance) >> 16 > 800L)) {
			this.spriteIndex = 10;
			this.posX = RoadRenderer.nearMarkerX - RoadRenderer.nearMarkerWidth / 4;
			this.startX = this.posX << 16;
			this.bumped = true;

		} else {
			this.hidden = true;

			if (((this.distance - MainCanvas.playerCar.distance) >> 16 < 1400L))
				this.posY = 118;
		}

		// Far and farthest sprites are re-snapped to the road markers on every frame. Near sprites
		// return here and keep the posX set above.
		if (this.spriteIndex == 10) {
			this.posX = RoadRenderer.nearMarkerX - RoadRenderer.nearMarkerWidth / 4;

		} else if (this.spriteIndex >= 5 && this.spriteIndex <= 9) {
			if (this.posX + 17 < RoadRenderer.farMarkerX)
				this.posX = RoadRenderer.farMarkerX - RoadRenderer.farMarkerWidth / 4;
			else
				this.posX = RoadRenderer.farMarkerX + 4;

		} else
			return 0;

		this.startX = this.posX << 16;
		return 0;
	}

	/**
	 * Builds a hit box: narrower for indexes 0 to 2, and height 33, 18 or 6 by band. The box is
	 * tested against x 66 to 110 and y 134 to 168. With what == 0 it sets the hit flags and
	 * MainCanvas.loaded; otherwise it nudges the car 3 pixels away.
	 */
	public final void collide(int what) {
		// The box starts as the full sprite, and near views 0, 1 and 2 are narrowed. For example,
		// view 0 at posX 40 gives hitX 51 and width 38.
		this.hitX = this.posX;
		this.hitWidth = this.width;

		if (this.spriteIndex == 0) {
			this.hitX = this.posX + 11;
			this.hitWidth = 38;
		} else if (this.spriteIndex == 1 || this.spriteIndex == 2) {
			this.hitX = this.posX + 4;
			this.hitWidth = 51;
		}

		if (this.spriteIndex >= 0 && this.spriteIndex <= 4)
			this.hitHeight = 33;
		else if (this.spriteIndex >= 5 && this.spriteIndex <= 9)
			this.hitHeight = 18;
		else
			this.hitHeight = 6;

		if (what == 0) {
			// Only near sprites can register a hit. Far and farthest sprites always clear both
			// flags and MainCanvas.loaded.
			if (this.spriteIndex < 5) {
				// Vertical overlap means the box bottom lies strictly between 134 and 168, or the
				// box spans 168. For example, posY 120 with height 33 ends at 153, which is
				// inside.
				if ((this.hitX < 66 && this.hitX + this.hitWidth > 66
						&& (((this.posY + this.hitHeight) > 134 && this.posY + this.hitHeight < 134 + 34)
						|| (this.posY < 168 && this.posY + this.hitHeight > 168)))) {
					this.hitLeft = true;
					this.hitRight = false;
					MainCanvas.loaded = true;

				} else if ((this.hitX < 110 && this.hitX > 66
						&& (((this.posY + this.hitHeight) > 134 && this.posY + this.hitHeight < 134 + 34)
						|| (this.posY < 168 && this.posY + this.hitHeight > 168)))) {
					this.hitRight = true;
					this.hitLeft = false;
					MainCanvas.loaded = true;

				} else {
					this.hitRight = false;
					this.hitLeft = false;
					MainCanvas.loaded = false;
				}

			} else {
				this.hitRight = false;
				this.hitLeft = false;
				MainCanvas.loaded = false;
			}

		} else {
			// These are the same tests as above, applied to any band. A box across x 66 moves left
			// 3 pixels, one starting inside 66 to 110 moves right, and startX follows.
			if ((this.hitX < 66 && this.hitX + this.hitWidth > 66
				 && (((this.posY + this.hitHeight) > 134 && this.posY + this.hitHeight < 134 + 34)
					 || (this.posY < 168 && this.posY + this.hitHeight > 168)))) {
				this.posX -= 3;
				this.startX = this.posX << 16;

			} else if ((this.hitX < 110 && this.hitX > 66
						&& (((this.posY + this.hitHeight) > 134 && this.posY + this.hitHeight < 134 + 34)
							|| (this.posY < 168 && this.posY + this.hitHeight > 168)))) {
				this.posX += 3;
				this.startX = this.posX << 16;
			}
		}
	}

	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("k");
	}

	/**
	 * Drops the decoded images and buffers and zeroes the selection, so loadImages must run again
	 * before new sprites are built.
	 */
	public static void staticSuperCleaningRoutine() {
		images = null;
		paletteData = null;
		nearData = null;
		carIndex = 0;
		carGroup = 0;
		paletteIndex = 0;
		lastCarIndex = 0;
	}
}
