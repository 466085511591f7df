/*
 * Builds and draws a pseudo-3D race track for a MIDP canvas. The track is a looping road of 1024
 * segments, each with curve increments and a pickup slot, and each frame 16 boundaries ahead of
 * the camera are projected to screen space. The constructor seeds the curve tables and scatters
 * pickups for RaceGame.level, loads the tiles and pickup images, and sets the clip and projection
 * origin. update moves the cars, applies pickups and collisions, and rebuilds the projected
 * boundary arrays; render reads those arrays and paints sky, backdrop, ground and road strips,
 * then barriers, gantries and pickups far to near, interleaved with DepthObject drawing by depth.
 * Almost all state is static and shared, allocated by staticClinitSuperClone and released by
 * staticSuperCleaningRoutine, so only one track exists at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

final class RoadRenderer3 {
	/**
	 * World units per road segment. Positions carry 16 fraction bits, so one segment is 128 << 16
	 * = 8388608, the literal used in update and interpX.
	 */
	private static final int SEG_LENGTH = 128;

	/**
	 * Segments in the looping road; heightsA, heightsB and itemFlags are all indexed modulo this,
	 * so a full lap is 1024 * 128 units.
	 */
	private static final int ROAD_LENGTH = 1024;

	/**
	 * Boundaries projected per frame. Every per-frame array has this length, index 0 is nearest
	 * and index 15 farthest.
	 */
	private static final int SEGMENTS = 16;

	static int accentColor;

	/**
	 * Indexed by RaceGame.level modulo its length, so level 7 of 6 entries picks entry 1.
	 */
	static int[] accentPalette;

	/**
	 * accentColor with its top byte masked to 0xAF; used for the accent bands over barriers.
	 */
	static int accentShade;

	public static int clipHeight;

	public static int clipWidth;

	public static int clipX;

	public static int clipY;

	/**
	 * Per-segment horizontal curve increments. update sums them into a running angle that drives
	 * sin, so a run of nonzero values bends the road; sampleHeight reads the same table.
	 */
	private static byte[] heightsA;

	/**
	 * Per-segment increments for the vertical angle, summed the same way as heightsA and fed to
	 * sin with HALF_PI.
	 */
	private static byte[] heightsB;

	private static Image hillTile;

	/**
	 * One byte per road segment: the low nibble is pickup type 1..7 (0 means empty) and bit 0x10,
	 * 0x20 or 0x40 marks the left, right or middle lane.
	 */
	private static byte[] itemFlags;

	/**
	 * Edge and highlight colours per boundary depth, fading toward black at index 14 and 15.
	 */
	private static int lineColors[];

	static String labelText;

	/**
	 * Seven pickup counts per level, read at level * 7 + type; 70 entries cover levels 0..9.
	 */
	static byte[] itemCounts;
	/**
	 * Screen x of the road's left edge at each boundary.
	 */
	private static int leftXs[];

	/**
	 * Screen pixel that the camera's line of sight projects to.
	 */
	private static int originX;
	private static int originY;

	public static Image[] pickupImages3;
	public static Image[] pickupImages1;
	public static Image[] pickupImages4;
	public static Image[] pickupImages7;
	public static Image[] pickupImages2;

	public static Image[] pickupImages6;
	public static Image[] pickupImages5;

	/**
	 * Screen x of the right edge, mirrored from leftXs about the centre x.
	 */
	private static int[] rightXs;

	/**
	 * Screen x of the road centre and screen y of the road surface at each boundary.
	 */
	private static int[] screenXs;
	private static int[] screenYs;
	/**
	 * Road segment index at each boundary, wrapping at ROAD_LENGTH; selects curve values, pickups
	 * and decoration patterns.
	 */
	private static int[] segmentIndex;
	/**
	 * Screen pixels per world unit at each boundary's depth, with 16 fraction bits; shifting a
	 * product right by 16 gives pixels.
	 */
	private static int[] segmentScales;
	/**
	 * Camera-relative boundary positions with 16 fraction bits; Z grows by one segment per index.
	 */
	private static int[] segmentX;
	private static int[] segmentY;
	private static int[] segmentZ;
	private static int cameraX, cameraY, cameraZ;
	/**
	 * scroll << 16. Added to cameraZ it is both the projection scale and the distance from the
	 * camera to the first projected boundary.
	 */
	private static int scrollOffset;

	/**
	 * tailY and tailZ locate a point just beyond boundary 15; drawGround projects it to get the
	 * horizon line.
	 */
	private static int tailY;

	private static int tailZ;

	static {
		staticClinitSuperClone();
	}

	/**
	 * Prepares the track for RaceGame.level. The curve tables and pickups are rebuilt on every
	 * construction, while images are loaded only into empty slots. staticClinitSuperClone must
	 * have run, because this dereferences the shared arrays.
	 */
	RoadRenderer3(int clipX, int clipY, int clipWidth, int clipHeight, int originX, int originY, int scroll) {
		RoadRenderer3.accentColor = RoadRenderer3.accentPalette[RaceGame.level % RoadRenderer3.accentPalette.length];
		// Math.abs of a remainder by 10 gives 0..9, so the label is one of the ten strings from
		// index 52.
		RoadRenderer3.labelText = StringTable.strings[52 + Math.abs(RacingCar.random.nextInt() % 10)];
		RoadRenderer3.accentShade = RoadRenderer3.accentColor & 0xAFFFFFFF;
		final byte ad[][] = {
				{ 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 }, { 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 },
				{ 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 }, { 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 },
				{ 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 }, { 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 },
				{ 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 }, { 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 },
				{ 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 }, { 0, -1, -2, -1, 0, 0, 1, 2, 1, 0 } };
		final byte ad1[][] = {
				{ 0, -1, 0, -1, 0, 0, 1, 0, 1, 0 }, { 0, -1, 0, -1, 0, 0, 1, 0, 1, 0 },
				{ 0, -1, 0, -1, 0, 0, 1, 0, 1, 0 }, { 0, -1, 0, -1, 0, 0, 1, 0, 1, 0 },
				{ 0, -1, 0, -1, 0, 0, 1, 0, 1, 0 } };
		// ad has 10 rows and ad1 has 5, so level must lie in 0..9; levels 8 and 9 both use ad1 row
		// 4.
		final byte abyte0[] = ad[RaceGame.level];
		final byte abyte1[] = ad1[RaceGame.level / 2];
		int i = 0;
		int j = 0;
		// The pattern cursor advances after writing when k % 20 == 0, so entry 0 takes pattern[0],
		// entries 1..20 take pattern[1], 21..40 take pattern[2], and the 10-value cycle repeats
		// every 200 segments. heightsB steps every 10 entries the same way.
		for (int k = 0; k < RoadRenderer3.heightsA.length; k++) {
			RoadRenderer3.heightsA[k] = abyte0[i];
			RoadRenderer3.heightsB[k] = abyte1[j];
			if (k % 20 == 0) {
				i++;
				if (i >= abyte0.length)
					i = 0;
			}
			if (k % 10 == 0) {
				j++;
				if (j >= abyte1.length)
					j = 0;
			}
		}

		for (int l = 0; l < RoadRenderer3.itemFlags.length; l++)
			RoadRenderer3.itemFlags[l] = 0;

		// For each type 0..6, scatter itemCounts[level * 7 + type] pickups; the stored type is
		// type + 1 so that 0 can mean empty.
		for (byte byte0 = 0; byte0 < 7; byte0++) {
			final byte byte1 = RoadRenderer3.itemCounts[RaceGame.level * 7 + byte0];
			for (int l1 = 0; l1 < byte1; l1++) {
				// The start segment falls in 0..1003; Math.abs keeps the remainder non-negative
				// for the random int.
				int j2 = (16 + Math.abs(RacingCar.random.nextInt())) % (RoadRenderer3.ROAD_LENGTH - 20);
				// Linear probe forward, wrapping at ROAD_LENGTH, so a duplicate draw lands in the
				// next free segment.
				while (RoadRenderer3.itemFlags[j2] != 0)
					j2 = ++j2 % RoadRenderer3.ROAD_LENGTH;
				RoadRenderer3.itemFlags[j2] = (byte) (byte0 + 1);
				// The lane comes from the final segment index: remainder 1 is left, 2 is right and
				// 0 is middle.
				switch (j2 % 3) {
				case 1:
					RoadRenderer3.itemFlags[j2] |= 0x10;
					break;

				case 2:
					RoadRenderer3.itemFlags[j2] |= 0x20;
					break;

				default:
					RoadRenderer3.itemFlags[j2] |= 0x40;
					break;
				}
			}

		}

		// Tiles reload when none are loaded or when the level crosses the 5 boundary; altPalette
		// records which set is present.
		if (RoadRenderer3.hillTile == null || (RaceGame.level >= 5) != RoadRenderer3.altPalette) {
			RoadRenderer3.hillTile = null;
			if (RaceGame.level >= 5) {
				RoadRenderer3.altPalette = true;
				RoadRenderer3.hillTile = CarRacingCanvas.loadImage(8127, 5039, 1);
				RoadRenderer3.groundTile = CarRacingCanvas.loadImage(13842, 509, 1);
			} else {
				RoadRenderer3.altPalette = false;
				RoadRenderer3.hillTile = CarRacingCanvas.loadImage(0, 8127, 1);
				RoadRenderer3.groundTile = CarRacingCanvas.loadImage(13166, 676, 1);
			}
			// The hill backdrop offset restarts with the new tile, whose width may differ.
			scrollPos = 0;
		}
		// Slots 0 and 1 of each pickup set are filled here; slot 2, used for the farthest
		// segments, is filled by loadRemainingImages.
		if (RoadRenderer3.pickupImages1[1] == null)
			RoadRenderer3.pickupImages1[1] = CarRacingCanvas.loadImage(19539, 155, 2);
		if (RoadRenderer3.pickupImages1[0] == null)
			RoadRenderer3.pickupImages1[0] = CarRacingCanvas.loadImage(19694, 166, 2);
		if (RoadRenderer3.pickupImages2[1] == null)
			RoadRenderer3.pickupImages2[1] = CarRacingCanvas.loadImage(19860, 149, 2);
		if (RoadRenderer3.pickupImages2[0] == null)
			RoadRenderer3.pickupImages2[0] = CarRacingCanvas.loadImage(20009, 178, 2);
		if (RoadRenderer3.pickupImages3[1] == null)
			RoadRenderer3.pickupImages3[1] = CarRacingCanvas.loadImage(20187, 231, 2);
		if (RoadRenderer3.pickupImages3[0] == null)
			RoadRenderer3.pickupImages3[0] = CarRacingCanvas.loadImage(20418, 280, 2);
		if (RoadRenderer3.pickupImages4[1] == null)
			RoadRenderer3.pickupImages4[1] = CarRacingCanvas.loadImage(20698, 201, 2);
		if (RoadRenderer3.pickupImages4[0] == null)
			RoadRenderer3.pickupImages4[0] = CarRacingCanvas.loadImage(20899, 349, 2);
		if (RoadRenderer3.pickupImages5[1] == null)
			RoadRenderer3.pickupImages5[1] = CarRacingCanvas.loadImage(21248, 134, 2);
		if (RoadRenderer3.pickupImages5[0] == null)
			RoadRenderer3.pickupImages5[0] = CarRacingCanvas.loadImage(21382, 146, 2);
		if (RoadRenderer3.pickupImages6[1] == null)
			RoadRenderer3.pickupImages6[1] = CarRacingCanvas.loadImage(21528, 143, 2);
		if (RoadRenderer3.pickupImages6[0] == null)
			RoadRenderer3.pickupImages6[0] = CarRacingCanvas.loadImage(21671, 152, 2);
		if (RoadRenderer3.pickupImages7[1] == null)
			RoadRenderer3.pickupImages7[1] = CarRacingCanvas.loadImage(21823, 156, 2);
		if (RoadRenderer3.pickupImages7[0] == null)
			RoadRenderer3.pickupImages7[0] = CarRacingCanvas.loadImage(21979, 165, 2);
		setClip(clipX, clipY, clipWidth, clipHeight);
		setOrigin(originX, originY, scroll);
		// Camera height is set once here; update changes only cameraX.
		RoadRenderer3.cameraY = -3932160;
	}

	/**
	 * Fills slot 2 of each pickup set. Until it runs, drawTrack finds null there and skips pickups
	 * on boundaries 10..14.
	 */
	static final void loadRemainingImages() {
		if (RoadRenderer3.pickupImages1[2] == null)
			RoadRenderer3.pickupImages1[2] = CarRacingCanvas.loadImage(18602, 137, 0);
		if (RoadRenderer3.pickupImages2[2] == null)
			RoadRenderer3.pickupImages2[2] = CarRacingCanvas.loadImage(18739, 137, 0);
		if (RoadRenderer3.pickupImages3[2] == null)
			RoadRenderer3.pickupImages3[2] = CarRacingCanvas.loadImage(18876, 190, 0);
		if (RoadRenderer3.pickupImages4[2] == null)
			RoadRenderer3.pickupImages4[2] = CarRacingCanvas.loadImage(19066, 161, 0);
		if (RoadRenderer3.pickupImages5[2] == null)
			RoadRenderer3.pickupImages5[2] = CarRacingCanvas.loadImage(19227, 124, 0);
		if (RoadRenderer3.pickupImages6[2] == null)
			RoadRenderer3.pickupImages6[2] = CarRacingCanvas.loadImage(19351, 132, 0);
		if (RoadRenderer3.pickupImages7[2] == null)
			RoadRenderer3.pickupImages7[2] = CarRacingCanvas.loadImage(19483, 138, 0);
	}

	final void setOrigin(int originX, int originY, int scroll) {
		RoadRenderer3.originX = originX;
		RoadRenderer3.originY = originY;
		// Shifted into 16.16 so it can be added to cameraZ in the projection.
		RoadRenderer3.scrollOffset = scroll << 16;
	}

	final void setClip(int x, int y, int w, int h) {
		RoadRenderer3.clipX = x;
		RoadRenderer3.clipY = y;
		RoadRenderer3.clipWidth = w;
		RoadRenderer3.clipHeight = h;
	}

	/*
	 * Projekcja 3D
	 */
	static final int toScreenX(int x, int z) {
		// Perspective projection: the camera-relative x is divided by depth z, scaled by
		// scrollOffset + cameraZ, then shifted right 16 bits to pixels and offset by originX.
		// Doubling z halves the distance from originX.
		final int f = FixedMath3.divide(x - RoadRenderer3.cameraX, z);
		return RoadRenderer3.originX
		+ (FixedMath3.multiply(f, RoadRenderer3.scrollOffset + RoadRenderer3.cameraZ) >> 16);
	}

	/**
	 * Same projection as toScreenX, applied to height against cameraY and originY.
	 */
	static final int toScreenY(int y, int z) {
		final int f = FixedMath3.divide(y - RoadRenderer3.cameraY, z);
		return RoadRenderer3.originY
		+ (FixedMath3.multiply(f, RoadRenderer3.scrollOffset + RoadRenderer3.cameraZ) >> 16);
	}

	final int sampleHeight(long position) {
		// Drops the 16 fraction bits, then divides by SEG_LENGTH to get a segment; position 300 <<
		// 16 maps to segment 2.
		final int index = (int) (position >> 16) / 128;
		return RoadRenderer3.heightsA[index % 1024] * FixedMath3.PI;
	}

	/**
	 * Tests each unordered pair once (i < j) and keeps going after a hit, so every pair's collide
	 * runs each frame.
	 */
	final boolean checkCollisions(int delta) {
		boolean collisiondetected = false;
		for (int i = 0; i < sprites.length - 1; i++)
			for (int j = i + 1; j < sprites.length; j++)
				if (sprites[i].collide(sprites[j], delta))
					collisiondetected = true;

		return collisiondetected;
	}

	/**
	 * The order matters: cars move and pickups and collisions resolve before the camera follows
	 * the player, so the projected road matches the positions drawn this frame.
	 */
	public final void update(int delta, int unused, int throttle, int unused2) {
		RacingCar.playerCar.move(delta, unused, throttle, unused2);
		for (int i = 0; i < sprites.length; i++)
			sprites[i].update(delta);
		for (int i = 0; i < sprites.length; i++)
			applyPickup(sprites[i]);
		checkCollisions(delta);
		// The camera follows half of the player's lateral position, so the road shifts only partly
		// when the car steers.
		RoadRenderer3.cameraX = RacingCar.playerCar.tag >> 1;
		// The camera sits 512 units (512 << 16) behind the player's track position.
		final long startPosition = ((DepthObject) RacingCar.playerCar).time - 33554432L;
		final long endPosition = startPosition + RoadRenderer3.scrollOffset + RoadRenderer3.cameraZ;
		// The first boundary past the near plane. Example: endPosition at 300 units gives 300 /
		// 128 = 2, so nextSegment is 3 with its boundary at 384, and fractionalPart is 84 << 16.
		final int nextSegment = (int) ((endPosition >> 16) / SEG_LENGTH + 1L);
		final int fractionalPart = (int) (((long) (nextSegment * SEG_LENGTH) << 16) - endPosition);
		int index = segmentIndex[0] = nextSegment % RoadRenderer3.ROAD_LENGTH;
		int curveX = RoadRenderer3.heightsA[index];
		int curveY = RoadRenderer3.heightsB[index];
		// Equals scrollOffset + cameraZ + fractionalPart, the depth of the first boundary.
		segmentZ[0] = (int) (endPosition - startPosition + fractionalPart);
		// The first boundary is offset along the current curve direction by only the partial
		// distance to it, so the road moves smoothly between segments.
		segmentX[0] = FixedMath3.multiply(fractionalPart, FixedMath3.sin(curveX * FixedMath3.PI));
		segmentY[0] = FixedMath3.multiply(fractionalPart, FixedMath3.sin(curveY * FixedMath3.HALF_PI));
		int z = segmentZ[0];
		// The road surface is drawn 100 units (6553600) below each boundary's Y offset.
		screenYs[0] = RoadRenderer3.toScreenY(segmentY[0] + 6553600, z);
		screenXs[0] = RoadRenderer3.toScreenX(segmentX[0], z);
		// The left edge lies 300 units (19660800) left of centre.
		leftXs[0] = RoadRenderer3.toScreenX(segmentX[0] - 19660800, z);
		// Projection is linear in x at a fixed depth, so the right edge is the left edge mirrored
		// about the centre, which saves a third projection.
		rightXs[0] = screenXs[0] + screenXs[0] - leftXs[0];
		// Centre-to-left pixel distance per 300 units; a 60-pixel half-width gives 0.2 pixels per
		// unit.
		segmentScales[0] = FixedMath3.divide(screenXs[0] - leftXs[0] << 16, 19660800);
		// each segment is offset by the curvature accumulated so far
		for (int j1 = 1; j1 < SEGMENTS; j1++) {
			// Consecutive boundaries step one road segment and one full segment in depth.
			index = segmentIndex[j1] = (index + 1) % RoadRenderer3.ROAD_LENGTH;
			curveX += RoadRenderer3.heightsA[index];
			curveY += RoadRenderer3.heightsB[index];
			segmentX[j1] = segmentX[j1 - 1] + FixedMath3.multiply(8388608, FixedMath3.sin(curveX * FixedMath3.PI));
			segmentY[j1] = segmentY[j1 - 1] + FixedMath3.multiply(8388608, FixedMath3.sin(curveY * FixedMath3.HALF_PI));
			segmentZ[j1] = segmentZ[j1 - 1] + 8388608;
			z = segmentZ[j1];
			screenYs[j1] = RoadRenderer3.toScreenY(segmentY[j1] + 6553600, z);
			screenXs[j1] = RoadRenderer3.toScreenX(segmentX[j1], z);
			leftXs[j1] = RoadRenderer3.toScreenX(segmentX[j1] - 19660800, z);
			rightXs[j1] = screenXs[j1] + screenXs[j1] - leftXs[j1];
			segmentScales[j1] = FixedMath3.divide(screenXs[j1] - leftXs[j1] << 16, 19660800);
		}

		// One more step beyond boundary 15 gives the tail point and the curvature just past the
		// visible road.
		final int tailIndex = (index + 1) % RoadRenderer3.ROAD_LENGTH;
		final int tailCurveX = curveX + RoadRenderer3.heightsA[tailIndex];
		final int tailCurveY = curveY + RoadRenderer3.heightsB[tailIndex];
		final int remaining = 8388608 - fractionalPart;
		RoadRenderer3.tailY = segmentY[15] + FixedMath3.multiply(remaining, FixedMath3.sin(tailCurveY * FixedMath3.HALF_PI));
		RoadRenderer3.tailZ = segmentZ[15] + remaining;
		// The backdrop drifts sideways in proportion to speed, frame time and the curvature ahead,
		// so it slides while the road bends.
		scrollPos -= RacingCar.playerCar.speed * tailCurveX * delta >> 10;
		// Lets render draw; before the first update the projected arrays hold no frame.
		ready = true;
		DepthObject.sortByDepth();
	}

	/**
	 * Linear interpolation of segmentX by distance i in units along the projected boundaries,
	 * clamped to the first and last boundary. Example: i = 320 gives t = 2 and a fraction of 64 /
	 * 128, halfway between segmentX[2] and segmentX[3].
	 */
	final int interpX(int i) {
		int t;
		if ((t = i / 128) < 0)
			return segmentX[0];
		if (t >= 15)
			return segmentX[15];
		// The offset inside the segment as a 16.16 fraction of SEG_LENGTH.
		final int f = FixedMath3.divide(i % 128 << 16, 8388608);
		return segmentX[t] + FixedMath3.multiply(segmentX[t + 1] - segmentX[t], f);
	}

	/**
	 * Same interpolation as interpX over segmentY.
	 */
	final int interpY(int i) {
		int t;
		if ((t = i / 128) < 0)
			return segmentY[0];
		if (t >= 15)
			return segmentY[15];
		final int f = FixedMath3.divide(i % 128 << 16, 8388608);
		return segmentY[t] + FixedMath3.multiply(segmentY[t + 1] - segmentY[t], f);
	}

	public final void render(Graphics graphics) {
		if (!ready)
			return;
		// Ground comes first so barriers, pickups and depth objects paint over it.
		drawGround(graphics);
		drawTrack(graphics);
	}

	public final void drawGround(Graphics g) {
		g.setClip(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
		// i is the horizon: the projected road surface of the tail point.
		final int i = RoadRenderer3.toScreenY(RoadRenderer3.tailY + 6553600, RoadRenderer3.tailZ);int j;
		// Sky fills only the band above the hill tile, whose bottom sits on the horizon.
		if ((j = i - RoadRenderer3.clipY - RoadRenderer3.hillTile.getHeight()) > 0) {
			g.setColor(3762927);
			g.fillRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, j);
		}
		// The two empty loops bring scrollPos >> 16 into (-width, 0]. With 250 and a width of 100,
		// the first gives -50 and the second leaves it, so tiles land at -50, 50 and 150 across
		// the 176-pixel span.
		for (j = scrollPos >> 16; j > 0; j -= RoadRenderer3.hillTile.getWidth()) {
		}
		for (; j < -RoadRenderer3.hillTile.getWidth(); j += RoadRenderer3.hillTile.getWidth()) {
		}
		for (; j < 176; j += RoadRenderer3.hillTile.getWidth())
			g.drawImage(RoadRenderer3.hillTile, j, i, 36);

		g.setColor(RoadRenderer3.fillColor);
		// Covers from the horizon down to the farthest boundary, which the strips below do not
		// reach.
		g.fillRect(RoadRenderer3.clipX, i, RoadRenderer3.clipWidth, RoadRenderer3.screenYs[15] - i);
		for (j = 0; j < 176; j += RoadRenderer3.groundTile.getWidth())
			g.drawImage(RoadRenderer3.groundTile, j, RoadRenderer3.screenYs[15], 20);

		// Painted far to near, filling each road strip and the ground left and right of it so
		// nearer strips overdraw farther ones.
		for (j = 14; j >= 0; j--) {
			// k is the farther boundary of strip j.
			final int k = j + 1;
			// Quad corners in order: far left, far right, near right, near left.
			final int ai[] = { RoadRenderer3.leftXs[k], RoadRenderer3.rightXs[k], RoadRenderer3.rightXs[j], RoadRenderer3.leftXs[j] };
			final int ai1[] = { RoadRenderer3.screenYs[k], RoadRenderer3.screenYs[k], RoadRenderer3.screenYs[j],
					RoadRenderer3.screenYs[j] };
			// MIDP has no polygon fill, so the strip's quad is drawn as two triangles.
			g.setColor(RoadRenderer3.fillColor);
			g.fillTriangle(ai[0], ai1[0], ai[1], ai1[1], ai[2], ai1[2]);
			g.fillTriangle(ai[0], ai1[0], ai[2], ai1[2], ai[3], ai1[3]);
			int l;
			// Fills the ground left of the strip, from the clip edge to the smaller of its two
			// left x values.
			if ((l = RoadRenderer3.leftXs[k] < RoadRenderer3.leftXs[j] ? RoadRenderer3.leftXs[k]
			                                                                                  : RoadRenderer3.leftXs[j]) > RoadRenderer3.clipX) {
				g.setColor(RoadRenderer3.fillColor);
				g.fillRect(RoadRenderer3.clipX, RoadRenderer3.screenYs[k], l - RoadRenderer3.clipX,
						RoadRenderer3.screenYs[j] - RoadRenderer3.screenYs[k]);
			}
			// Fills the ground right of the strip from the larger right x to the clip's right
			// edge.
			if ((l = RoadRenderer3.rightXs[j + 1] > RoadRenderer3.rightXs[j] ? RoadRenderer3.rightXs[j + 1]
			                                                                                           : RoadRenderer3.rightXs[j]) > 0) {
				g.setColor(RoadRenderer3.fillColor);
				g.fillRect(l, RoadRenderer3.screenYs[k], RoadRenderer3.clipWidth - (l - RoadRenderer3.clipX),
						RoadRenderer3.screenYs[j] - RoadRenderer3.screenYs[k]);
			}
			// A centre line on segments with odd road index gives dashes that scroll with the
			// track.
			if (RoadRenderer3.segmentIndex[j] % 2 != 0) {
				g.setColor(RoadRenderer3.fillColors[j]);
				g.drawLine(RoadRenderer3.screenXs[k], RoadRenderer3.screenYs[k], RoadRenderer3.screenXs[j],
						RoadRenderer3.screenYs[j]);
			}
			// The strip that starts at road index 0 is filled solid in its depth colour, marking
			// where the loop wraps.
			if (RoadRenderer3.segmentIndex[j] == 0) {
				g.setColor(RoadRenderer3.fillColors[j]);
				g.fillRect(RoadRenderer3.leftXs[j], RoadRenderer3.screenYs[k], RoadRenderer3.rightXs[j]
				                                                                                    - RoadRenderer3.leftXs[j], RoadRenderer3.screenYs[j] - RoadRenderer3.screenYs[k]);
			}
		}
	}

	/**
	 * Paints barriers, posts, gantries and pickups from boundary 14 down to 0. Depth objects are
	 * released between strips so nearer track overdraws farther objects and the reverse.
	 */
	final void drawTrack(Graphics graphics) {
		final int farBarrierHeight = 50 * RoadRenderer3.segmentScales[15] >> 16;
		final int farPillarHeight = 260 * RoadRenderer3.segmentScales[15] >> 16;
		// Objects deeper than the last boundary are drawn before any track decoration.
		DepthObject.drawAboveDepth(graphics, RoadRenderer3.segmentZ[15]);
		// Level % 3 of 0, 1 or 2 gives an accent period of 100, 90 or 80 segments, with runs of 5,
		// 4 or 3. At level 4, for example, indices 0..3, 90..93 and so on get the accent.
		final int accentPeriod = 100 - RaceGame.level % 3 * 10;
		final int accentRun = 5 - RaceGame.level % 3;
		int prevBarrierTop = RoadRenderer3.screenYs[15] - farBarrierHeight;
		int farPillarTop = RoadRenderer3.screenYs[15] - farPillarHeight;
		for (int i = SEGMENTS - 2; i >= 0; i--) {
			final int j = i + 1;
			// On the ten nearest boundaries, every fourth road segment takes the edge colour
			// masked to its top 16 bits, the red channel in MIDP's 0xRRGGBB layout.
			final int barrierColor = i < 10 && RoadRenderer3.segmentIndex[i] % 4 == 0 ? RoadRenderer3.lineColors[i]
			                                                                                          & 0xFFFF0000 : RoadRenderer3.fillColors[i];
			final int quadYs[] = new int[4];
			// Barriers are 50 units tall, scaled to pixels by the boundary's scale.
			final int barrierTop = RoadRenderer3.screenYs[i] - (50 * RoadRenderer3.segmentScales[i] >> 16);

			// Barrier quad: near bottom, near top, far top (carried from the farther iteration),
			// far bottom.
			quadYs[0] = RoadRenderer3.screenYs[i];
			quadYs[1] = barrierTop;
			quadYs[2] = prevBarrierTop;
			quadYs[3] = RoadRenderer3.screenYs[j];
			// Posts are 20 units wide, pillars 260 units tall and banners 100 units wide, each
			// scaled to this depth.
			final int postWidth = RoadRenderer3.segmentScales[i] * 20 >> 16;
			final int pillarHeight = 260 * RoadRenderer3.segmentScales[i] >> 16;
			final int pillarTop = RoadRenderer3.screenYs[i] - pillarHeight;
			final int bannerWidth = 100 * RoadRenderer3.segmentScales[i] >> 16;
			final int accentYs[] = new int[4];

			// The accent band spans from the barrier top up to two post widths below the pillar
			// top, at both ends.
			accentYs[0] = barrierTop;
			accentYs[1] = pillarTop + 2 * postWidth;
			accentYs[2] = farPillarTop + 2 * postWidth;
			accentYs[3] = prevBarrierTop;
			final boolean secondLine = RoadRenderer3.segmentIndex[i] % accentPeriod < accentRun;
			final boolean pillar = RoadRenderer3.segmentIndex[i] % 20 == 0 && !secondLine;
			// Expands to (index % 4 == 0 or in an accent run) and not a pillar, so wall posts and
			// pillars never share a segment.
			final boolean wall = !(RoadRenderer3.segmentIndex[i] % 4 != 0 && !secondLine || pillar);
			// The left side is skipped only when both its ends lie left of x = 0.
			if (RoadRenderer3.leftXs[i] >= 0 || RoadRenderer3.leftXs[j] >= 0) {
				if (wall) {
					graphics.setColor(RoadRenderer3.fillColors[i]);
					// The post sits just outside the road edge, with a thin banner inward and a
					// light strip on its inner half.
					graphics.fillRect(RoadRenderer3.leftXs[i] - postWidth, pillarTop, postWidth, pillarHeight);
					graphics.fillRect(RoadRenderer3.leftXs[i], pillarTop, bannerWidth, postWidth >> 2);
					graphics.setColor(0xFFFCFCB4);
					graphics.fillRect(RoadRenderer3.leftXs[i] + (bannerWidth >> 1), pillarTop + (postWidth >> 2), bannerWidth >> 1, postWidth >> 2);
				} else if (pillar) {
					graphics.setColor(RoadRenderer3.fillColors[i]);
					// Pillar posts extend 4 post widths higher, up to the gantry drawn later.
					graphics.fillRect(RoadRenderer3.leftXs[i] - postWidth, pillarTop - (postWidth << 2), postWidth, pillarHeight + (postWidth << 2));
					graphics.setColor(RoadRenderer3.lineColors[i]);
					graphics.fillRect(RoadRenderer3.leftXs[i], pillarTop - (postWidth << 2), bannerWidth, postWidth >> 2);
				}
				// Both corners at each end share one x, so the quad is a vertical slab along the
				// road edge.
				final int quadXs[] = new int[4];

				quadXs[0] = RoadRenderer3.leftXs[i];
				quadXs[1] = RoadRenderer3.leftXs[i];
				quadXs[2] = RoadRenderer3.leftXs[j];
				quadXs[3] = RoadRenderer3.leftXs[j];
				graphics.setColor(barrierColor);
				graphics.fillTriangle(quadXs[0], quadYs[0], quadXs[1], quadYs[1], quadXs[2], quadYs[2]);
				graphics.fillTriangle(quadXs[0], quadYs[0], quadXs[2], quadYs[2], quadXs[3], quadYs[3]);
				if (secondLine) {
					graphics.setColor(RoadRenderer3.accentShade);
					graphics.fillTriangle(quadXs[0], accentYs[0], quadXs[1], accentYs[1], quadXs[2], accentYs[2]);
					graphics.fillTriangle(quadXs[0], accentYs[0], quadXs[2], accentYs[2], quadXs[3], accentYs[3]);
				}
				graphics.setColor(RoadRenderer3.lineColors[i]);
				graphics.drawLine(RoadRenderer3.leftXs[i], barrierTop, RoadRenderer3.leftXs[j], prevBarrierTop);
			}
			// The right side mirrors the left and is skipped only when both ends lie past
			// clipWidth.
			if (RoadRenderer3.rightXs[i] <= RoadRenderer3.clipWidth || RoadRenderer3.rightXs[j] <= RoadRenderer3.clipWidth) {
				if (wall) {
					graphics.setColor(RoadRenderer3.fillColors[i]);
					graphics.fillRect(RoadRenderer3.rightXs[i], pillarTop, postWidth, pillarHeight);
					graphics.fillRect(RoadRenderer3.rightXs[i] - bannerWidth, pillarTop, bannerWidth, postWidth >> 2);
					graphics.setColor(0xFFFCFCB4);
					graphics.fillRect(RoadRenderer3.rightXs[i] - bannerWidth, pillarTop + (postWidth >> 2), bannerWidth >> 1, postWidth >> 2);
				} else if (pillar) {
					graphics.setColor(RoadRenderer3.fillColors[i]);
					graphics.fillRect(RoadRenderer3.rightXs[i], pillarTop - (postWidth << 2), postWidth, pillarHeight + (postWidth << 2));
					graphics.setColor(RoadRenderer3.lineColors[i]);
					graphics.fillRect(RoadRenderer3.rightXs[i] - bannerWidth, pillarTop - (postWidth << 2), bannerWidth, postWidth >> 2);
				}
				final int quadXs[] = new int[4];

				quadXs[0] = RoadRenderer3.rightXs[i];
				quadXs[1] = RoadRenderer3.rightXs[i];
				quadXs[2] = RoadRenderer3.rightXs[j];
				quadXs[3] = RoadRenderer3.rightXs[j];
				graphics.setColor(barrierColor);
				graphics.fillTriangle(quadXs[0], quadYs[0], quadXs[1], quadYs[1], quadXs[2], quadYs[2]);
				graphics.fillTriangle(quadXs[0], quadYs[0], quadXs[2], quadYs[2], quadXs[3], quadYs[3]);
				if (secondLine) {
					graphics.setColor(RoadRenderer3.accentShade);
					graphics.fillTriangle(quadXs[0], accentYs[0], quadXs[1], accentYs[1], quadXs[2], accentYs[2]);
					graphics.fillTriangle(quadXs[0], accentYs[0], quadXs[2], accentYs[2], quadXs[3], accentYs[3]);
				}
				graphics.setColor(RoadRenderer3.lineColors[i]);
				graphics.drawLine(RoadRenderer3.rightXs[i], barrierTop, RoadRenderer3.rightXs[j], prevBarrierTop);
			}
			byte pickupType;
			if ((pickupType = RoadRenderer3.itemFlags[RoadRenderer3.segmentIndex[i]]) != 0) {
				int x = RoadRenderer3.screenXs[i];
				// Left and right lane pickups sit halfway between the centre and the matching
				// edge; middle-lane ones stay at the centre.
				if ((pickupType & 0x10) != 0)
					x = RoadRenderer3.screenXs[i] + RoadRenderer3.leftXs[i] >> 1;
				else if ((pickupType & 0x20) != 0)
					x = RoadRenderer3.screenXs[i] + RoadRenderer3.rightXs[i] >> 1;
				// Boundaries 0..4 use slot 0, 5..9 slot 1 and 10..14 slot 2.
				int sizeIndex = i / 5;
				Image pickupImage = null;
				switch (pickupType & 0xf) {
				case 1:
					pickupImage = RoadRenderer3.pickupImages1[sizeIndex];
					break;

				case 2:
					pickupImage = RoadRenderer3.pickupImages2[sizeIndex];
					break;

				case 3:
					pickupImage = RoadRenderer3.pickupImages3[sizeIndex];
					break;

				case 4:
					pickupImage = RoadRenderer3.pickupImages4[sizeIndex];
					break;

				case 5:
					pickupImage = RoadRenderer3.pickupImages5[sizeIndex];
					break;

				case 6:
					pickupImage = RoadRenderer3.pickupImages6[sizeIndex];
					break;

				case 7:
					pickupImage = RoadRenderer3.pickupImages7[sizeIndex];
					break;

				default:
					break;
				}
				// A null slot or an unknown type draws nothing.
				if (pickupImage != null) {
					graphics.setColor(0x202020);
					final int shadowWidth = pickupImage.getWidth();
					// A 2-pixel dark bar on the road surface acts as a shadow; anchor 33 (BOTTOM |
					// HCENTER) stands the image on it.
					graphics.fillRect(x - (shadowWidth >> 1), RoadRenderer3.screenYs[i], shadowWidth, 2);
					graphics.drawImage(pickupImage, x, RoadRenderer3.screenYs[i] - 2 - sizeIndex, 33);
				}
			}
			// The gantry banner spans between the two pillars at the top of the extended posts, in
			// the depth colour ANDed with the level's accent.
			if (pillar) {
				graphics.setColor(RoadRenderer3.fillColors[i] & RoadRenderer3.accentColor);
				graphics.fillRect(RoadRenderer3.leftXs[i] + bannerWidth, pillarTop - (postWidth << 2), RoadRenderer3.rightXs[i]
				                                                                                           - RoadRenderer3.leftXs[i] - (bannerWidth << 1), postWidth << 2);
				graphics.setColor(RoadRenderer3.lineColors[i]);
				graphics.drawRect(RoadRenderer3.leftXs[i] + bannerWidth, pillarTop - (postWidth << 2), RoadRenderer3.rightXs[i]
				                                                                                            - RoadRenderer3.leftXs[i] - (bannerWidth << 1), postWidth << 2);
				// Only the three nearest gantries print the label, vertically centred in the
				// 4-post-width banner; farther ones get two bars in its place.
				if (i <= 2) {
					graphics.setFont(CarRacingCanvas.menuFont);
					graphics.drawString(RoadRenderer3.labelText, RoadRenderer3.leftXs[i] + RoadRenderer3.rightXs[i] >> 1, pillarTop
							- (postWidth << 1) - (CarRacingCanvas.fontHeight >> 1), 17);
				} else {
					final int firstSegment = RoadRenderer3.leftXs[i] + bannerWidth + postWidth;
					final int y = pillarTop - (postWidth << 1);
					// The space between the banners and posts, split into two bars with a gap of
					// one sixteenth of it.
					final int totalW = RoadRenderer3.rightXs[i] - RoadRenderer3.leftXs[i] - (bannerWidth << 1)
					- (postWidth << 1);
					final int h = postWidth - (postWidth >> 2);
					graphics.fillRect(firstSegment, y, totalW >> 1, h);
					graphics.fillRect(firstSegment + (totalW >> 1) + (totalW >> 4), y, (totalW >> 1) - (totalW >> 4),
							h);
				}
			}
			// Carries this boundary's tops to the next, nearer strip as its far edge.
			prevBarrierTop = barrierTop;
			farPillarTop = pillarTop;
			// Objects up to the midpoint depth of this strip are drawn now, so they sit between
			// farther and nearer strips.
			DepthObject.drawRemainingAbove(graphics,
					RoadRenderer3.segmentZ[i] + RoadRenderer3.segmentZ[j] >> 1);
		}
		// Whatever is nearer than the midpoint of the last strip is drawn on top.
		DepthObject.drawRemaining(graphics);
	}

	/**
	 * drawGround reads both tiles, so construct again before rendering; hillTile being null makes
	 * the constructor reload them.
	 */
	final void releaseImages() {
		RoadRenderer3.hillTile = null;
		RoadRenderer3.groundTile = null;
	}

	/**
	 * Finds the car's road segment, takes a pickup when the car's lane matches, applies its
	 * effect, and places the same pickup byte again elsewhere, so the number of pickups on the
	 * road stays the same.
	 */
	final void applyPickup(RacingCar car) {
		// The modulus is ROAD_LENGTH * SEG_LENGTH << 16, one lap, so the result is a segment in
		// 0..1023.
		int l = (int) (((((DepthObject) car).time + car.bodyHeight)
				% 8589934592L >> 16)
				/ SEG_LENGTH);
		byte pickup;
		// An empty segment falls back to the one before it, giving a car one segment of grace
		// after passing a pickup; segment 0 has no fallback.
		if ((pickup = RoadRenderer3.itemFlags[l]) == 0) {
			if (l > 0)
				pickup = RoadRenderer3.itemFlags[--l];
			if (pickup == 0)
				return;
		}
		// Lanes split at ±75 whole units of lateral position.
		final int carPos = car.tag >> 16;
		// lane bits: 0x10 left, 0x20 right, 0x40 middle
		if ((pickup & 0x10) != 0 && carPos < -75 || (pickup & 0x20) != 0 && carPos > 75
				|| (pickup & 0x40) != 0 && -75 <= carPos && carPos <= 75) {
			// The slot is cleared before the effect, so a second car on the same frame finds it
			// empty.
			RoadRenderer3.itemFlags[l] = 0;
			switch (pickup & 0xf) {
			// Type 1 advances the car 512 units along the track.
			case 1:
				setHintImage(car, RoadRenderer3.pickupImages1[0]);
				((DepthObject) car).time += 33554432L;
				break;

			case 2:
				// Types 2 and 5 add 3000 or 9000 to cooldown, capped by the car's limit, and reset
				// respawnTimer.
				setHintImage(car, RoadRenderer3.pickupImages2[0]);
				car.cooldown += 3000;
				if (car.cooldown > RaceGame.capacityLimits[car.carIndex])
					car.cooldown = RaceGame.capacityLimits[car.carIndex];
				car.respawnTimer = RaceGame.timeLimit;
				break;

			case 3:
				// Only the player's credits grow, by 10..19.
				setHintImage(car, RoadRenderer3.pickupImages3[0]);
				if (car == RacingCar.playerCar)
					RaceGame.credits += 10 + Math.abs(RacingCar.random.nextInt() % 10);
				break;

			case 4:
				setHintImage(car, RoadRenderer3.pickupImages4[0]);
				car.bonusPoints = RaceGame.armorLevels[car.carIndex];
				break;

			case 5:
				setHintImage(car, RoadRenderer3.pickupImages5[0]);
				car.cooldown += 9000;
				if (car.cooldown > RaceGame.capacityLimits[car.carIndex])
					car.cooldown = RaceGame.capacityLimits[car.carIndex];
				car.respawnTimer = RaceGame.timeLimit;
				break;

			case 6:
				// nitroCount grows by the car type's reload value, capped by the type's limit.
				setHintImage(car, RoadRenderer3.pickupImages6[0]);
				car.nitroCount += RaceGame.reloadTimes[car.carType];
				if (car.nitroCount > RaceGame.weaponLimits[car.carType])
					car.nitroCount = RaceGame.weaponLimits[car.carType];
				car.respawnTimer = RaceGame.timeLimit;
				break;

			case 7:
				// Type 7 sends the car back 512 units and stops it.
				setHintImage(car, RoadRenderer3.pickupImages7[0]);
				((DepthObject) car).time -= 33554432L;
				car.speed = 0;
				break;

			default:
				break;
			}
			if (RacingCar.playerCar == car)
				SoundPlayer2.play(2);
			// New spot: 32 segments back when past segment 64, otherwise mirrored from the lap's
			// end. Segment 100 goes to 68, and segment 10 goes to 1013.
			l = l > 64 ? l - RoadRenderer3.ROAD_LENGTH / 32
			: RoadRenderer3.itemFlags.length - 1 - l;
			// Probes forward with wraparound to the first free segment; the lane bits stay those
			// of the taken pickup.
			while (RoadRenderer3.itemFlags[l] != 0)
				if (++l >= RoadRenderer3.itemFlags.length)
					l = 0;
			RoadRenderer3.itemFlags[l] = pickup;
		}
	}

	/**
	 * Only the player gets the overlay, shown with a timer of 800.
	 */
	final void setHintImage(RacingCar car, Image image) {
		if (car == RacingCar.playerCar) {
			RaceGame.overlayImage = image;
			RaceGame.overlayTimer = 800;
		}
	}

	/**
	 * Allocates the shared arrays and fills the constant tables; it must run before the
	 * constructor and again after staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ee");

		heightsA = new byte[RoadRenderer3.ROAD_LENGTH];
		heightsB = new byte[RoadRenderer3.ROAD_LENGTH];
		itemFlags = new byte[RoadRenderer3.ROAD_LENGTH];
		segmentIndex = new int[SEGMENTS];
		segmentX = new int[SEGMENTS];
		segmentY = new int[SEGMENTS];
		segmentZ = new int[SEGMENTS];
		screenXs = new int[SEGMENTS];
		screenYs = new int[SEGMENTS];
		leftXs = new int[SEGMENTS];
		rightXs = new int[SEGMENTS];
		segmentScales = new int[SEGMENTS];
		RoadRenderer3.pickupImages2 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages3 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages6 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages4 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages1 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages5 = new Image[] { null, null, null };
		RoadRenderer3.pickupImages7 = new Image[] { null, null, null };
		// Seven counts per level in type order; level 1's row 0, 18, 15, 5, 0, 10, 0 places 48
		// pickups.
		itemCounts = new byte[] { 0, 20, 15, 0, 0, 0, 0, 0, 18, 15, 5, 0, 10, 0, 0, 15, 15, 4, 0, 10, 0, 5, 15, 15, 3,
				0, 10, 5, 4, 15, 15, 2, 1, 10, 6, 3, 12, 14, 2, 2, 9, 7, 2, 12, 13, 2, 2, 8, 8, 2, 12, 12, 2, 2, 7, 9,
				3, 10, 10, 2, 1, 6, 10, 5, 10, 10, 2, 2, 5, 11 };
		RoadRenderer3.fillColor = 0xFF000000;
		// Sixteen depth colours from light at the nearest boundary to opaque black (0xFF000000) at
		// the far end.
		RoadRenderer3.fillColors = new int[] { -5594966, -5723992, -5987164, -6118750, -6250336, -7303024,
				-8355712, -9408400, -10461088, -11513776, -12566464, -13619152, -14671840, -15724528,
				-16777216, -16777216, };
		RoadRenderer3.lineColors = new int[] { -1381654, -3620664, -4934476, -5066062, -6250336, -7303024,
				-8355712, -9408400, -10461088, -11513776, -12566464, -13619152, -14671840, -15724528,
				-16777216, -16777216, };
		RoadRenderer3.accentPalette = new int[] { 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00, 0xFF00FFFF,
				0xFFFFAE00, };
		// Starting tail point; each update overwrites it.
		RoadRenderer3.tailY = 6553600;
		RoadRenderer3.tailZ = 150994944;
	}

	/**
	 * Drops every shared array and image and zeroes the scalars. With hillTile null and altPalette
	 * false, the next constructor reloads the tiles.
	 */
	public static void staticSuperCleaningRoutine() {
		RoadRenderer3.heightsA = null;
		RoadRenderer3.heightsB = null;
		RoadRenderer3.itemFlags = null;
		RoadRenderer3.segmentIndex = null;
		RoadRenderer3.segmentX = null;
		RoadRenderer3.segmentY = null;
		RoadRenderer3.segmentZ = null;
		RoadRenderer3.screenXs = null;
		RoadRenderer3.screenYs = null;
		RoadRenderer3.leftXs = null;
		RoadRenderer3.rightXs = null;
		RoadRenderer3.segmentScales = null;
		RoadRenderer3.originX = 0;
		RoadRenderer3.originY = 0;
		RoadRenderer3.scrollOffset = 0;
		RoadRenderer3.cameraX = RoadRenderer3.cameraY = RoadRenderer3.cameraZ = 0;
		RoadRenderer3.hillTile = null;
		RoadRenderer3.groundTile = null;
		RoadRenderer3.pickupImages2 = null;
		RoadRenderer3.pickupImages3 = null;
		RoadRenderer3.pickupImages6 = null;
		RoadRenderer3.pickupImages4 = null;
		RoadRenderer3.pickupImages1 = null;
		RoadRenderer3.pickupImages5 = null;
		RoadRenderer3.pickupImages7 = null;
		RoadRenderer3.fillColor = 0;
		RoadRenderer3.fillColors = null;
		RoadRenderer3.lineColors = null;
		RoadRenderer3.labelText = null;
		RoadRenderer3.accentColor = 0;
		RoadRenderer3.accentShade = 0;
		RoadRenderer3.clipX = RoadRenderer3.clipY = RoadRenderer3.clipWidth = RoadRenderer3.clipHeight = 0;
		RoadRenderer3.tailY = 0;
		RoadRenderer3.tailZ = 0;
		RoadRenderer3.altPalette = false;
	}

	/**
	 * Horizontal backdrop offset with 16 fraction bits, moved by update and wrapped to the tile
	 * width when drawn.
	 */
	int scrollPos;

	/**
	 * Stays false until the first update, so render skips frames without geometry.
	 */
	boolean ready = false;

	/**
	 * Cars updated, checked for pickups and collided each frame; it must be set before update
	 * runs.
	 */
	RacingCar sprites[];

	/**
	 * True when the level 5+ tile set is loaded.
	 */
	static boolean altPalette;

	private static Image groundTile;
	/**
	 * Ground and strip fill colour.
	 */
	private static int fillColor;
	/**
	 * Barrier, post and marking colours, indexed by boundary depth.
	 */
	private static int[] fillColors;

}
