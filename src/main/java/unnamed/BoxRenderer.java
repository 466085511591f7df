package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * The race menu (driver, track, then the kind of race) and the saved results: the best time and
 * its holder per track, and which stages are won, in record store "rT".
 *
 * Each track has three stages: a time trial against the qualifying time, a race against four
 * riders (automatic) and the master challenge (mirrored) against the master time. The tour runs
 * time trial then race, track by track (stages 0 to 11), then the master challenges (12 to 17);
 * a stage opens when the one before it is won.
 */
public class BoxRenderer {
	public int[] times = new int[6];
	public String[] names = new String[6];
	public int carIndex;
	public int selectedIndex;
	public boolean automatic;
	public boolean mirrored;
	// Won stages, at track * 3 + (automatic ? 1 : 0) + (mirrored ? 2 : 0)
	public boolean[] unlockFlags = new boolean[19];

	private MenuScreen game;
	private int width;
	private int height;
	// 0 driver, 1 track, 2 kind of race
	private int page;
	private int kindIndex;
	private String[] trackNames = new String[6];
	private Image background;
	private Image header;
	private int qualifyTime;

	private static final String[] DRIVERS = { "Spike", "Chase", "Miko" };
	private static final String[] KINDS = { "Time trial", "Race", "Master challenge" };
	private static final int NO_TIME = 599990;

	static {
		MultiME.classLoaded("bb");
	}

	/**
	 * Reads the saved results; with menu set it also loads the menu's images and track names.
	 * mode is the caller's menu kind and changes nothing here.
	 */
	public BoxRenderer(final MenuScreen game, final FakeDisplay display, final int mode, final int width, final int height, final boolean menu) {
		this.game = game;
		this.width = width;
		this.height = height;
		clearScores(false);
		try {
			final DataInputStream data = new DataInputStream(new ByteArrayInputStream(game.readRecord("rT")));
			for (int i = 0; i < times.length; ++i) {
				times[i] = data.readInt();
				names[i] = data.readUTF();
			}
			for (int i = 0; i < unlockFlags.length; ++i) {
				unlockFlags[i] = data.readBoolean();
			}
		} catch (Exception ex) {
		}
		if (menu) {
			background = MenuScreen.loadImage("l");
			loadPage();
		}
	}

	/**
	 * Marks the stage as won and saves.
	 */
	public void recordResult(final int track, final boolean automatic, final boolean mirrored) {
		unlockFlags[track * 3 + (automatic ? 1 : 0) + (mirrored ? 2 : 0)] = true;
		save();
	}

	/**
	 * A new record is kept under the name of the race's driver.
	 */
	public String getEnteredName(final int driver) {
		return DRIVERS[driver];
	}

	public void save() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(bytes);
			for (int i = 0; i < times.length; ++i) {
				data.writeInt(times[i]);
				data.writeUTF(names[i]);
			}
			for (int i = 0; i < unlockFlags.length; ++i) {
				data.writeBoolean(unlockFlags[i]);
			}
			game.writeRecord("rT", bytes.toByteArray());
		} catch (Exception ex) {
		}
	}

	/**
	 * Best times back to none; saved when asked. The won stages stay.
	 */
	public void clearScores(final boolean save) {
		for (int i = 0; i < times.length; ++i) {
			times[i] = NO_TIME;
			names[i] = "---";
		}
		if (save) {
			save();
		}
	}

	/**
	 * The overall stage number (0-17) with -1; with a driver's index, the number of the track's
	 * name in /d.b (six names a driver).
	 */
	public int getTrackNumber(final int driver) {
		if (driver < 0) {
			return mirrored ? 12 + selectedIndex : selectedIndex * 2 + (automatic ? 1 : 0);
		}
		return driver * 6 + selectedIndex;
	}

	private boolean isOpen(final int stage) {
		if (stage == 0) {
			return true;
		}
		final int before = stage - 1;
		return unlockFlags[before < 12 ? (before >> 1) * 3 + (before & 1) : (before - 12) * 3 + 2];
	}

	/**
	 * Milliseconds to beat, 0 for a race against riders: the time to drive the track at 85% (time
	 * trial) or 95% (master challenge) of the driver's top speed, plus 3 s for the start.
	 */
	public int getQualifyTime() {
		if (automatic) {
			return 0;
		}
		final TrackData track = new TrackData(MultiME.getResourceAsStream(getClass(), "/d.b", "bb"), selectedIndex);
		// RaceState's top speed in world units a second is topSpeed * 3 / 1024.
		final int distance = 40 * (track.segmentCount - 2);
		final int speed = (30000 + 18000 * (carIndex + 1)) * 3 / 1024;
		return (int) ((long) distance * 1000 * 100 / (speed * (mirrored ? 95 : 85))) + 3000;
	}

	/**
	 * 1 starts the race, -1 leaves the menu, 0 only redraws. Select (left soft key or fire) goes
	 * on, the right soft key goes back, up and down choose.
	 */
	public int handleKey(final int keyCode) {
		final int action = game.getGameAction(keyCode);
		final int count = page == 0 ? DRIVERS.length : page == 1 ? trackNames.length : KINDS.length;
		int index = page == 0 ? carIndex : page == 1 ? selectedIndex : kindIndex;
		final int shown = page;
		if (keyCode == 22) {
			if (page == 0) {
				return -1;
			}
			--page;
		} else if (keyCode == 21 || action == 8) {
			if (page < 2) {
				++page;
			} else if (isOpen(getTrackNumber(-1))) {
				return 1;
			}
		} else if (action == 1) {
			index = (index + count - 1) % count;
		} else if (action == 6) {
			index = (index + 1) % count;
		}
		if (shown == 0) {
			carIndex = index;
		} else if (shown == 1) {
			selectedIndex = index;
		} else {
			kindIndex = index;
			automatic = index == 1;
			mirrored = index == 2;
		}
		loadPage();
		return 0;
	}

	private void loadPage() {
		header = MenuScreen.loadImage("h" + (carIndex + 1));
		try {
			final DataInputStream data = new DataInputStream(MultiME.getResourceAsStream(getClass(), "/d.b", "bb"));
			data.skip(4318L);
			for (int i = 0; i < carIndex * 6; ++i) {
				data.readUTF();
			}
			for (int i = 0; i < trackNames.length; ++i) {
				trackNames[i] = data.readUTF();
			}
			data.close();
		} catch (Exception ex) {
		}
		if (page == 2) {
			qualifyTime = getQualifyTime();
		}
	}

	public void drawScreen(final Graphics graphics) {
		final int line = MenuScreen.font.getHeight() - 2;
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0xee0000);
		graphics.fillRect(0, 0, width, height);
		if (background != null) {
			graphics.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (header != null) {
			graphics.drawImage(header, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setFont(MenuScreen.font);
		String[] items = DRIVERS;
		int index = carIndex;
		String title = "Driver:";
		String info = "";
		if (page == 1) {
			items = trackNames;
			index = selectedIndex;
			title = "Track:";
			info = "Record: " + RaceScreen.formatTime(times[selectedIndex]) + " " + names[selectedIndex];
		} else if (page == 2) {
			items = new String[KINDS.length];
			for (int i = 0; i < items.length; ++i) {
				items[i] = isOpen(i == 2 ? 12 + selectedIndex : selectedIndex * 2 + i) ? KINDS[i] : KINDS[i] + " (closed)";
			}
			index = kindIndex;
			title = trackNames[selectedIndex] + ":";
			if (qualifyTime > 0) {
				info = "Qualifying time: " + RaceScreen.formatTime(qualifyTime);
			}
		}
		final int top = height - (items.length + 3) * line - 4;
		drawPanel(graphics, -1, top, width + 1, items.length * line + 6);
		MenuScreen.drawShadowText(graphics, title, 12, top - 2, Graphics.BOTTOM | Graphics.LEFT, 0xffffff);
		for (int i = 0; i < items.length; ++i) {
			if (i == index) {
				graphics.setColor(0xef0f00);
				graphics.fillRect(0, top + 3 + i * line, width, line);
			}
			MenuScreen.drawShadowText(graphics, items[i], 12, top + 3 + i * line, Graphics.TOP | Graphics.LEFT, i == index ? 0xffffff : 0xffa700);
		}
		MenuScreen.drawShadowText(graphics, info, width >> 1, height - 1 - line, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
		MenuScreen.drawShadowText(graphics, "Select", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT, 0xffffff);
		MenuScreen.drawShadowText(graphics, "Back", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff);
	}

	/**
	 * The menus' panel: dark red with a black border.
	 */
	public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setColor(0x400000);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}

	public void dispose() {
		background = null;
		header = null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bb");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
