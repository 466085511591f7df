/*
 * Holds one sampled point of the track and paints the roadside object attached to it. interpolate
 * fills this point from two neighbours by distance: it blends height, speed and angle and copies
 * the rest. draw reads the object code from tile.startTime, sizes shapes from scale and
 * Scale.shift, and uses baseY, leftX and rightX as screen anchors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TrackPoint {

	public int distance;

	public int index;

	public int height;

	public int speed;

	public int angle;

	public int leftX;

	public int rightX;

	public int baseY;

	public int scale;

	public int centerX;

	public int weight;

	public int leftLane;

	public int rightLane;

	public ListNode tile;


	static {
		MultiME.classLoaded("da");
	}


	public int interpolate(TrackPoint p0, TrackPoint p1, int distance) {
		this.distance = distance;

		// t is the 12-bit fraction of the way from p0 to p1, and is 0 when both have the same
		// distance, which avoids dividing by zero. It is not clamped, so distances outside the
		// pair extrapolate. For example, with p0 at 100, p1 at 200 and distance 150, t = 2048, and
		// heights 10 and 30 give 20.
		int t = (p1.distance == p0.distance) ? 0
				: ((distance - p0.distance << 12) / (p1.distance - p0.distance));

		height = (p0.height * (4096 - t) + p1.height * t) >> 12;
		speed = (p0.speed * (4096 - t) + p1.speed * t) >> 12;
		angle = (p0.angle * (4096 - t) + p1.angle * t) >> 12;

		// These are not blended: the tile comes from p1, and the centre and lanes come from p0.
		tile = p1.tile;
		centerX = p0.centerX;

		leftLane = p0.leftLane;
		rightLane = p0.rightLane;

		return t;
	}


	public final void draw(Graphics g, SpriteFrame[][] sprites) {
		final int state = tile.startTime;

		// The high byte picks the object kind and the low byte its shape; kinds other than 0x100,
		// 0x200 and 0x300 draw nothing.
		switch (state & 0xff00) {
			case 0x100:
			case 0x200:
				// Skips the object when scale is below 8192 or above 136533.
				if ((scale - 8192 < 0) || (scale - 8192 > 128341)) {
					return;
				}

				final int i = tile.screenX;
				final int j = baseY;

				// Shapes are drawn only when the sprite row for this shape has exactly one entry.
				if (sprites[state & 0xff].length == 1) {
					// w2 is the base size and shrinks as scale grows. The others are fractions of
					// it: w3 a half, w4 a quarter, w8 an eighth, w5 three eighths, w34 five
					// eighths, w three quarters and w54 seven eighths. For w2 = 64 they are 32,
					// 16, 8, 24, 40, 48 and 56.
					int w2 = (1024 << Scale.shift + 3) / scale;
					int w3 = w2 >> 1;
					int w4 = w3 >> 1;
					int w8 = w4 >> 1;
					int w5 = w4 + w8;
					int w34 = w3 + w8;
					int w = w3 + w4;
					int w54 = w3 + w5;

					switch (state & 0xff) {
						case 7:
							g.setColor(0x2222ff);
							g.fillRect(i - w5, j - w2 - w54, w, w54);

							g.setColor(0xffffff);
							g.fillRect(i - w4, j - w2 - w, w3, w34);

							g.setColor(0x636363);
							g.fillRect(i - w8, j - w2, w4, w2);
							break;

						case 8:
							g.setColor(0x636363);
							g.fillRect(i - w8, j - w2, w4, w2);

							// Renderer state bit 0x8 chooses three-point tiles drawn through
							// drawTile instead of rectangles for the upper part; both branches
							// return.
							if ((RacingMidlet.renderer.getState() & 0x8) == 0) {
								g.setColor(0xff0000);
								g.fillRect(i - w5, j - w2 - w54, w, w54);
								g.setColor(0xffffff);
								g.fillRect(i - w4, j - w2 - w, w3, w34);
								return;
							} else {
								RacingMidlet.renderer.drawTile(
										g,
										i, j - w2 - w54,
										i - w3, j - w2,
										i + w3, j - w2,
										0xff0000);

								RacingMidlet.renderer.drawTile(
										g,
										i, j - w2 - w34,
										i - w4, j - w2 - w8,
										i + w4, j - w2 - w8,
										0xffffff);
								return;
							}

						case 9:
							g.setColor(0x636363);
							g.fillRect(i - w8, j - w2, w4, w2);

							g.setColor(0xd5d5d5);
							g.fillRect(i - w8, j - w2, w4, w8);
							break;

						case 13:
							g.setColor(0x636363);
							g.fillRect(i - w4, j - 3 * w2, w4, 3 * w2);
							g.fillRect(i - w4, j - 3 * w2, w54, w8);
							g.fillRect(i + w5, j - 3 * w2, w5, w5);

							g.setColor(0xfcff00);
							g.fillRect(i + w5, j - 2 * w2 - w, w5, w8);
							break;

						case 11: {
							g.setColor(0x5d5e5f);
							g.fillRect(i - w2 - w3, j - 5 * w2, 3 * w2, w2 * 5);

							g.setColor(0xffc525);

							// five rows of cells in three columns, some left out per row
							int left = i - w2 - w3;
							int rowY = j + w3 - 5 * w2;
							int rowStep = w2 * 3 >> 2;
							int col0 = w3;
							int col1 = 3 * w2 - w3 >> 1;
							int col2 = 2 * w2;

							// Rows run top to bottom starting from row 4, each rowStep lower.
							// Column 0 is lit in rows 1 and 2, column 1 in rows 0, 1 and 4, and
							// column 2 in rows 0, 2 and 3.
							for (int row = 4; row >= 0; row--) {
								if (row != 0 && row < 3) {
									g.fillRect(left + col0, rowY, w3, w3);
								}
								if (row != 2 && row != 3) {
									g.fillRect(left + col1, rowY, w3, w3);
								}
								if (row != 1 && row != 4) {
									g.fillRect(left + col2, rowY, w3, w3);
								}
								rowY += rowStep;
							}
							break;
						}

						case 12:
							g.setColor(0x853708);
							g.fillRect(i - w34, j - 3 * w2 - w4, w2 + w8, w4);

							g.fillRect(i - w34, j - 3 * w2 - w4, w8, w5);

							g.fillRect(i + w5, j - 3 * w2 - w4, w8, w5);

							g.fillRect(i - w4, j - 3 * w2 - w4, w5, 3 * w2 + w4);
							break;

						case 14:
							g.setColor(0x111111);
							// Spans from leftX to rightX instead of centring on the tile's screen
							// x.
							g.fillRect(leftX - w5, j - w2 - w54, w5, w2 + w54);

							g.fillRect(rightX, j - w2 - w54, w5, w2 + w54);

							g.fillRect(leftX - w8, j - w2 - w54, rightX - leftX + w4, w5);
							break;

						case 15:
							g.setColor(0xe40c0c);
							g.fillRect(i - w2 - w3, j - w2 - w5, 3 * w2, w2);

							g.fillRect(i - w2 - w3, j - w3, w4, w3);

							g.fillRect(i + w2 + w5, j - w2 - w5, w4, w2 + w5);

							g.setColor(0xffc525);
							g.fillRect(i - w2 - w4, j - w2 - w8, 2 * w2 + w34, w3);
							break;

					}
				}
				return;

			case 0x300:
				g.setColor(0xa65f00);

				// j2 is the post width, kept at least one pixel when scale is large; the post
				// height k2 is about seven times j2.
				int j2 = (2048 << Scale.shift) / scale;

				if (j2 <= 0) {
					j2 = 1;
				}

				int k2 = (14336 << Scale.shift) / scale;

				final int x0 = leftX - j2;
				final int x1 = rightX;

				g.fillRect(x0, baseY - k2, j2, k2);
				g.fillRect(x1, baseY - k2, j2, k2);

				// The crossbar spans exactly the gap between the posts, rightX - leftX wide, and
				// is one and a half post widths tall.
				g.fillRect(x0 + j2, baseY - k2, x1 - x0 - j2, j2 * 3 >> 1);
				return;
		}
	}


	public static int widthTable[] = {
			6144, 13312, 11264, 10240, 0, 0, 0, 6144,
			7168, 2048, 102400, 102400, 9216, 8192, 102400, 25600,
	};

	public static int heightTable[] = {
			6144, 6144, 7168, 7168, 0, 0, 0, 15360,
			15360, 8192, 0 - 1024, 7168, 26624, 24576, 15360, 11264,
	};


	// Repeats the static initialisation.
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("da");
		widthTable = new int[] {
				6144, 13312, 11264, 10240, 0, 0, 0, 6144,
				7168, 2048, 102400, 102400, 9216, 8192, 102400, 25600,
		};
		heightTable = new int[] {
				6144, 6144, 7168, 7168, 0, 0, 0, 15360,
				15360, 8192, 0 - 1024, 7168, 26624, 24576, 15360, 11264,
		};
	}


	public static void staticSuperCleaningRoutine() {
	}
}
