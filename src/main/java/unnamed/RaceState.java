package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The player's car in a race. Positions are in 1/256 world units: trackPos along the track (the
 * camera, 25 units behind the car), cameraX the negated lateral position. boost is the speed, in
 * the riders' units. The race ends when the car has stopped after the finish line, two segments
 * before the end of the track.
 */
public class RaceState {
	public static boolean raceOver;

	public boolean racing;
	// Collisions are armed; a crash disarms them until the car is put back on the road.
	public boolean triggered;
	public int cameraX, prevCameraX;
	public int trackPos, rowPos;
	public int boost;
	public int shake;
	public int difficulty;
	// When a rider last touched the car
	public long time;
	private int frameTime;
	private int steering;
	private boolean accelerating, braking;
	private Image car;

	static {
		MultiME.classLoaded("ba");
	}

	/**
	 * difficulty 1 to 3 is the driver; it sets the riders' pace and the car's top speed.
	 */
	public RaceState(final int difficulty) {
		this.difficulty = difficulty;
		car = MenuScreen.loadImage("bikes");
		reset();
	}

	public void release() {
		car = null;
	}

	public void reset() {
		raceOver = false;
		racing = true;
		triggered = true;
		cameraX = prevCameraX = 0;
		trackPos = rowPos = 0;
		boost = 0;
		shake = 0;
		time = 0L;
		steering = 0;
		accelerating = braking = false;
	}

	public void brake() {
		braking = true;
	}

	public void accelerate() {
		accelerating = true;
	}

	/**
	 * 1 steers left, 2 right, 0 not at all; a negative value steers the other way.
	 */
	public void steer(final int direction) {
		steering = direction;
	}

	/**
	 * Speed for one frame of frameTime units (3072 a second). After the finish, and while a crash
	 * runs, the car brakes by itself.
	 */
	public void tick(final int frameTime) {
		this.frameTime = frameTime;
		if (shake > 0) {
			shake -= frameTime << 2;
		}
		if (!racing || !triggered || braking) {
			boost -= 3000 * frameTime >> 8;
		} else if (accelerating) {
			boost += 1000 * frameTime >> 8;
		} else {
			boost -= 250 * frameTime >> 8;
		}
		final int topSpeed = 30000 + 18000 * difficulty;
		if (boost > topSpeed) {
			boost = topSpeed;
		}
		if (boost < 0) {
			boost = 0;
		}
		if (!racing && boost == 0) {
			raceOver = true;
		}
		accelerating = braking = false;
	}

	/**
	 * Moves the car for the frame: forward by its speed, sideways by the steering and outward in a
	 * bend, then lets the road test it. Returns 1 once the car has passed the finish line.
	 */
	public int advance(final RoadRenderer2 road) {
		rowPos = trackPos;
		prevCameraX = cameraX;
		trackPos += boost * frameTime >> 12;
		if (boost > 0 && racing) {
			final int step = 192 * frameTime >> 8;
			if (steering == 1 || steering == -2) {
				cameraX += step;
			} else if (steering == 2 || steering == -1) {
				cameraX -= step;
			}
		}
		cameraX += ((road.cumulativeShift * boost) >> 8) * frameTime >> 14;
		steering = 0;
		road.updateCamera(this);
		if ((trackPos >> 8) >= 40 * (road.trackData.segmentCount - 2)) {
			racing = false;
			return 1;
		}
		return 0;
	}

	/**
	 * The race clock (ms) and the speed, over the road.
	 */
	public void draw(final Graphics graphics, final int width, final int height, final int ms) {
		MenuScreen.drawShadowText(graphics, RaceScreen.formatTime(ms), width - 2, 2, Graphics.TOP | Graphics.RIGHT, 0xffffff);
		MenuScreen.drawShadowText(graphics, (boost >> 8) + " km/h", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xffa700);
	}

	/**
	 * The player's car: the driver's 48x32 row of "bikes" at the bottom centre, shaken after a
	 * knock.
	 */
	public void drawBackground(final Graphics graphics, final int width, final int height) {
		int x = (width >> 1) - 24;
		if (shake > 0) {
			x += RaceScreen.nextRandom() % ((shake >> 8) + 1) - (shake >> 9);
		}
		RoadRenderer2.drawImageClipped(car, 0, (difficulty - 1) * 32, 48, 32, graphics, x, height - 37);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ba");
		raceOver = false;
	}

	public static void staticSuperCleaningRoutine() {
		raceOver = false;
	}
}
