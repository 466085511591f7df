/*
 * A full-screen canvas that runs a race through numbered states: 80 is the track menu drawn by a
 * BoxRenderer, 420/421 are loading screens, 48 is a fade-in, 49 the countdown lights, 50 racing,
 * 55 results, 57/65 scrolling congratulations and 60 the end. runRace is a blocking loop. It
 * repaints the menu until a track is chosen, then advances RaceState and RoadRenderer2 each frame
 * by a step derived from the measured frame rate. Afterwards it stores stage wins and track
 * records through a new BoxRenderer. Race timing lives in static fields shared with paint, and
 * showNotify/hideNotify shift those timers by the time the screen was hidden.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class RaceScreen extends FullCn implements PublicKeys {
	static {
		MultiME.classLoaded("bd");
	}

	private FakeDisplay display;
	private MenuScreen game;
	private int width;
	private int height;
	private int centerX;
	private int centerY;
	private Image image;
	private Graphics graphics;
	private BoxRenderer highScores;
	private RoadRenderer2 raceTrack;
	private RaceState driver;
	private int frameCount = 0;
	private int speed = 0;
	private long lastFrameTime;
	private long hideTime;
	/**
	 * Static and added to on every moving frame. Only the static routines set it back to 0.
	 */
	public static int distance = 0;
	public static int frameTotal = 0;
	public int state = 0;
	public static long raceStartTime;
	public static long finishTime;
	public static long congratsStart;
	private int finishMillis;
	private int[] bestTimes;
	private String[] bestNames;
	private int bestTime;
	private int pendingKey;
	private boolean running;
	private boolean paused;
	private static Random random = new Random(
			System.currentTimeMillis());

	private byte animTick;
	private String[] trackNames = new String[6];
	private byte lightStep;
	public int difficulty;
	private int retryMode;
	private boolean menuUsed;
	private boolean mirrored;
	private byte menuSelection;
	private byte driverIndex;
	private byte trackIndex;
	private byte rankIndex;
	private byte trackNumber;
	private byte stageIndex;
	private int qualifyTime;
	private boolean automatic;
	private boolean unlocked;
	private boolean keyDelayed;
	private Image[] headerImages;
	private int fps = 0;
	private int spare = 0;

	/**
	 * The unsigned shift drops the sign bit, so the result is from 0 to Integer.MAX_VALUE.
	 */
	public static int nextRandom() {
		return RaceScreen.random.nextInt() >>> 1;
	}

	public RaceScreen(final FakeDisplay display2, final MenuScreen game) {
		this.display = display2;
		this.game = game;
		this.reset();
	}

	public void reset() {
		// loadBestTimes creates a BoxRenderer if none exists. This remembers whether one did, so a
		// temporary one can be dropped again and only the copied times kept.
		final boolean highScores = this.highScores == null;
		this.loadBestTimes();
		if (highScores) {
			this.highScores = null;
		}
	}

	@Override
	public void showNotify() {
		this.paused = false;
		// Pushes both clocks later by the hidden time, so the race timer and the next frame-rate
		// sample leave the pause out. For example, 3000 ms hidden moves raceStartTime 3000 ms
		// later.
		final long n = System.currentTimeMillis() - this.hideTime;
		this.lastFrameTime += n;
		RaceScreen.raceStartTime += n;
	}

	@Override
	public void hideNotify() {
		this.paused = true;
		this.hideTime = System.currentTimeMillis();
	}

	public void layout() {
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.centerX = this.width >> 1;
		this.centerY = this.height >> 1;
		// The pause menu's background.
		this.image = MenuScreen.loadImage("l");
		RoadRenderer2.screenWidth = this.width;
		RoadRenderer2.screenHeight = this.height;
		this.headerImages = new Image[3];
		for (int i = 0; i < 3; ++i) {
			this.headerImages[i] = MenuScreen
					.loadImage(new StringBuffer().append('h').append(i + 1)
							.toString());
		}
		// Builds the menu BoxRenderer, which runRace's first loop draws.
		this.setState(80);
	}

	public void releaseResources() {
		this.state = 0;
		this.running = false;
		if (this.raceTrack != null) {
			this.raceTrack.dispose();
		}
		this.raceTrack = null;
		if (this.driver != null) {
			this.driver.release();
		}
		this.driver = null;
		this.loadBestTimes();
		this.highScores = null;
	}

	public void resetRace() {
		if (this.driver != null) {
			this.driver.reset();
		}
		if (this.raceTrack != null) {
			this.raceTrack.reset();
		}
		RaceScreen.finishTime = 0L;
		RaceScreen.raceStartTime = 0L;
		this.lastFrameTime = 0L;
		RaceScreen.frameTotal = 0;
		this.frameCount = 0;
		// 421 is kept so the path to the congratulations screen is not reset to the normal
		// fade-in.
		if (this.state != 421) {
			this.state = 48;
		}
		this.keyDelayed = false;
		this.lightStep = 0;
	}

	public void runRace() {
		this.paused = false;
		this.running = true;
		this.animTick = 0;
		this.retryMode = 0;
		// Menu phase: repaint until a selection moves the state off 80, or backing out clears
		// running.
		while (this.state == 80 && this.running) {
			try {
				this.refresh();
			} catch (Exception ex) {
			}
		}
		// Saved because resetRace turns every state but 421 into 48. Without it, a 57 set by
		// setState(47) would become a normal race.
		final int state = this.state;
		this.resetRace();
		this.state = state;
		while (this.running) {
			final long frameStart = System.currentTimeMillis();
			// speed stays 0 until paint's first measureSpeed call, so nothing moves during the
			// first frames.
			if (this.speed != 0
					&& (this.state == 50 || this.state == 57
							|| this.state == 65)) {
				if (RaceScreen.raceStartTime == 0L) {
					RaceScreen.raceStartTime = System.currentTimeMillis();
				}
				// speed is frames per second in 8.8 fixed point. For example, at speed 4096 the
				// frame step is 786432/4096 = 192, and distance grows by 192*3172>>8 = 2379.
				RaceScreen.distance += this.speed == 0 ? 3172
						: (786432 / this.speed * 3172 >> 8);
				if (this.driver != null) {
					this.handleRaceInput();
				}
				this.raceTrack.setFrameTime(786432 / this.speed);
				if (this.driver != null) {
					this.raceTrack.updateRiders(this.driver);
					this.driver.tick(786432 / this.speed);
					// On the first report of 1, rankIndex and the finish time are frozen. On later
					// reports the stored rank is written back to ridersLeft, so the finishing rank
					// cannot change.
					if (this.driver.advance(this.raceTrack) == 1) {
						if (RaceScreen.finishTime == 0L) {
							this.rankIndex = (byte) this.raceTrack.ridersLeft;
							RaceScreen.finishTime = System.currentTimeMillis();
							this.finishMillis = (int) (RaceScreen.finishTime - RaceScreen.raceStartTime);
						} else {
							this.raceTrack.ridersLeft = this.rankIndex;
						}
					}
				}
			}
			this.refresh();
			// A race frame lasts at least 62 ms, as a menu frame does. measureSpeed counts whole
			// milliseconds, and above 3072 fps 786432/speed is 0 and the car stands still.
			try {
				Thread.sleep(Math.max(0L, 62L - (System.currentTimeMillis() - frameStart)));
			} catch (Exception ex) {
			}
			++this.frameCount;
			++RaceScreen.frameTotal;
			// The fade-in lasts 12 frames. raceStartTime then becomes the countdown clock.
			if (this.state == 48 && this.frameCount == 12) {
				this.setState(49);
				RaceScreen.raceStartTime = System.currentTimeMillis();
			} else if (this.state == 49) {
				// At 4.5 s the countdown ends, the start sounds play and raceStartTime is
				// restarted as the race clock.
				if (System.currentTimeMillis() - RaceScreen.raceStartTime >= 4500L) {
					this.game.soundPlayer.play(5, 1);
					this.game.soundPlayer.play(1, 0, false);
					this.game.soundPlayer.play(6, 0, false);
					this.game.soundPlayer.play(7, 0, false);
					RaceScreen.raceStartTime = System.currentTimeMillis();
					this.setState(50);
				} else if (System.currentTimeMillis() - RaceScreen.raceStartTime > this.lightStep * 1000 + 1500) {
					this.game.soundPlayer.play(4, 1);
					++this.lightStep;
				}
			} else if (this.state == 50) {
				if (RaceState.raceOver) {
					this.setState(55);
					MusicPlayer.enabled = false;
					// The song indices are the win (2) and lose (3) entries of MusicPlayer. A race
					// is won by beating the qualifying time when there is one, and by rankIndex 0
					// otherwise.
					if (this.qualifyTime > 0) {
						if (RaceScreen.finishTime - RaceScreen.raceStartTime < this.qualifyTime) {
							this.game.soundPlayer.startSong(2,
									1);
						} else {
							this.game.soundPlayer.startSong(3,
									1);
						}
					} else if (this.rankIndex == 0) {
						this.game.soundPlayer.startSong(2, 1);
					} else {
						this.game.soundPlayer.startSong(3, 1);
					}
				}
			}
			// While the canvas is hidden, the race is frozen and only the game screen is repainted
			// every 62 ms.
			while (this.paused) {
				try {
					Thread.sleep(62L);
				} catch (Exception ex2) {
				}
				this.game.refresh();
			}
		}
		// Read before setState(80), which sets qualifyTime to 0.
		final int qualifyTime = this.qualifyTime;
		this.setState(80);
		// A stage is won only by a finished race, as a record is.
		if (RaceScreen.finishTime != 0L && (this.rankIndex == 0 || (qualifyTime != 0 && this.finishMillis < qualifyTime))) {
			this.highScores.recordResult(this.trackIndex, this.automatic,
					this.mirrored);
		}
		// The record is written into the BoxRenderer that setState(80) has just created, then
		// saved.
		if (RaceScreen.finishTime != 0L && this.finishMillis < this.bestTime) {
			final String enteredName = this.highScores.getEnteredName(this.driverIndex);
			this.bestTime = this.finishMillis;
			this.highScores.times[this.trackIndex] = this.bestTime;
			this.highScores.names[this.trackIndex] = enteredName;
			this.highScores.save();
		}
		// setState(60) chooses retryMode. Any non-zero value starts another session recursively,
		// beginning in the menu.
		if (this.retryMode != 0) {
			this.runRace();
		}
		this.raceTrack = null;
		this.driver = null;
		this.highScores = null;
	}

	/**
	 * Synchronized so that refresh's serviceRepaints and the race loop never overlap a frame. Any
	 * exception silently ends the current frame.
	 */
	public synchronized void paint(final Graphics graphics) {
		try {
			this.graphics = graphics;
			if (this.raceTrack != null) {
				this.raceTrack.graphics = graphics;
			}
			if (this.state == 0 || this.paused) {
				return;
			}
			// These states paint their own full background. All others are first cleared to black.
			if (this.state != 420 && this.state != 421 && this.state != 55
					&& this.state != 57 && this.state != 65 && this.state != 80) {
				this.graphics.setClip(0, 0, this.width, this.height);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.width, this.height);
			}
			switch (this.state) {
			case 48:
			case 49:
			case 50:
			case 55:
			case 57:
			case 65: {
				// In 57/65 setState(57) has released the driver, so the road is drawn without one.
				if (this.state != 57 && this.state != 65) {
					this.raceTrack.render(this.driver);
				} else {
					this.raceTrack.render(null);
				}
				this.graphics.setFont(Font.getFont(64, 0, 8));
				// The timer reads 0 before the race, the elapsed time during it, and the finish
				// time once finished.
				if ((RaceScreen.raceStartTime != 0L || this.state == 48)
						&& this.state != 57 && this.state != 65) {
					int n = (int) (System.currentTimeMillis() - RaceScreen.raceStartTime);
					if (this.state != 50) {
						n = 0;
					} else if (RaceScreen.finishTime != 0L) {
						n = (int) (RaceScreen.finishTime - RaceScreen.raceStartTime);
					}
					this.driver.draw(this.graphics, this.width, this.height, n);
				}
				// Every fourth frame this samples the frame rate, which also sets speed for the
				// race loop. For example, 4 frames in 248 ms give (4000<<8)/248 = 4129, and fps =
				// 16.
				if ((this.frameCount & 0x3) == 0x0) {
					this.fps = this.measureSpeed(4) >> 8;
				}
				if (this.state == 48 && this.frameCount < 8) {
					// A fade from black: the top byte starts at 255 and drops by 32 per frame
					// until frame 8.
					this.graphics.setColor(255 - (this.frameCount << 5) << 24);
					this.graphics.fillRect(0, 0, this.width, this.height);
					break;
				}
				if (this.state == 55) {
					this.graphics.setColor(-1606418432);
					this.graphics.fillRect(0, 0, this.width, this.height);
					this.graphics.setColor(-16777216);
					this.graphics.fillRect(0, 0, this.width, this.height);
					final String s = (this.qualifyTime > 0) ? ((this.finishMillis < this.qualifyTime) ? "You made it!"
							: "Sorry, too slow.")
							: ((this.rankIndex == 0) ? "You are number one!"
									: "You need practise.");
					final String[] array = {
							"Finish",
							"Your time:",
							formatTime(this.finishMillis),
							(this.qualifyTime > 0) ? "Qualifying time" : "",
							(this.qualifyTime > 0) ? formatTime(this.qualifyTime)
									: "",
							"Record:",
							formatTime(this.bestTime),
							(this.finishMillis < this.bestTime) ? "New track record!"
									: "", s };
					// Each line is outlined by four black copies offset one pixel. Alternating
					// colours separate labels from values.
					int n2 = 2;
					for (int i = 0; i < array.length; ++i) {
						this.graphics.setColor(-16777216);
						this.graphics.drawString(array[i], this.centerX - 1,
								n2, 17);
						this.graphics.drawString(array[i], this.centerX, n2 - 1,
								17);
						this.graphics.drawString(array[i], this.centerX + 1, n2,
								17);
						this.graphics.drawString(array[i], this.centerX, n2 + 1,
								17);
						this.graphics.setColor((i % 2 == 1) ? -22784 : -1);
						this.graphics.drawString(array[i], this.centerX, n2, 17);
						n2 += Font.getFont(64, 0, 8).getHeight() - 1;
					}
					break;
				}
				if (this.state == 57 || this.state == 65) {
					final String[] array2 = {
							"Congratulations! You own the highway. It's time to go to the next country.",
							"Congratulations! You have conquered the highways of the world. Now let's see you beat the best recorded times of Highway Racer masters in the Master Challenge!",
							"Impressive! You have beaten the Highway Racer master records! Mr. Goodliving salutes you." };
					int n3 = 0;
					// Track 12 gets the world-tour message, track 18 the master message, and any
					// other track the country message.
					if (this.trackNumber + 1 == 12) {
						n3 = 1;
					} else if (this.trackNumber + 1 == 18) {
						n3 = 2;
					}
					// The text starts at the right edge and moves left one pixel every 55 ms.
					this.game.drawText(
							this.graphics,
							array2[n3],
							(int) (this.width - (System.currentTimeMillis() - RaceScreen.congratsStart) / 55L),
							10, 20);
				}
				if (this.state != 49 && this.state != 50) {
					break;
				}
				// In state 50 the clock was restarted at the 4.5 s mark, so adding 4500 keeps the
				// lights continuous. They stay up until 1.5 s into the race.
				int n4 = (int) (System.currentTimeMillis() - RaceScreen.raceStartTime);
				if (this.state == 50) {
					n4 += 4500;
				}
				if (n4 < 6000) {
					this.drawCountdown(this.graphics, n4);
					break;
				}
				break;
			}
			case 80: {
				if (this.highScores != null) {
					this.highScores.drawScreen(this.graphics);
				}
				break;
			}
			case 420:
			case 421: {
				this.graphics.setColor(-1179648);
				this.graphics.fillRect(0, 0, this.width, this.height);
				this.graphics.setFont(Font.getFont(64, 0, 8));
				this.graphics.drawImage(this.headerImages[this.driverIndex],
						this.centerX, 2, 17);
				if (this.state == 420) {
					String s2 = "Spike";
					if (this.driverIndex == 1) {
						s2 = "Chase";
					} else if (this.driverIndex == 2) {
						s2 = "Miko";
					}
					MenuScreen.drawShadowText(this.graphics,
							new StringBuffer().append("Driver: ").append(s2)
									.toString(), this.centerX, 60, 17, -22784);
					// n5 is always 0, so the qualifying line sits two text rows below the driver
					// line.
					int n5 = 0;
					if (this.qualifyTime != 0) {
						MenuScreen.drawShadowText(this.graphics,
								new StringBuffer()
										.append("Qualifying time: ")
										.append(formatTime(this.qualifyTime))
										.toString(),
								this.centerX,
								60
										+ (MenuScreen.font.getHeight() - 2)
										* 2
										+ n5
										* (MenuScreen.font.getHeight() - 2),
								17, -1);
					}
				}
				// Loading indicator
				++this.animTick;
				// The square moves 10 px per paint and wraps at the screen width. It has a
				// one-pixel offset shadow.
				this.graphics.setColor(0);
				this.graphics.fillRect(this.animTick * 10 % this.width + 1,
						this.height - 9, 8, 8);
				this.graphics.setColor(-22784);
				this.graphics.fillRect(this.animTick * 10 % this.width,
						this.height - 10, 8, 8);
				break;
			}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * n is the countdown time in ms. The light panel slides in over 0–500 ms and out over
	 * 5500–6000 ms, and one light turns on per second after 500 ms.
	 */
	private void drawCountdown(final Graphics graphics, final int n) {
		int n2 = 0;
		int n3 = n;
		// Slide the lights in during the first and out during the last half second
		if (n < 500 || n > 5500) {
			if (n3 > 5500) {
				n3 = 500 - (n3 - 5500);
			}
			// Example: n = 250 gives -16. n = 5750 mirrors to 250 and also gives -16.
			n2 = -32 + n3 * 32 / 500;
		}
		graphics.setColor(-16777216);
		graphics.fillRect(n2 + 2, 32, 16, 50);
		graphics.fillRect(n2, 42, 2, 2);
		graphics.fillRect(n2, 70, 2, 2);
		for (int i = 0; i < 4; ++i) {
			if (i < 3) {
				graphics.setColor(-12320768);
				graphics.fillArc(n2 + 6, 35 + i * 12, 8, 8, 0, 360);
			} else {
				graphics.setColor(-16759808);
				graphics.fillArc(n2 + 6, 35 + i * 12, 8, 8, 0, 360);
			}
		}
		// For j greater than 3, nothing is drawn, so at most the three red lights and the green
		// one are on.
		for (int j = 0; j < (n - 500) / 1000; ++j) {
			if (j < 3) {
				graphics.setColor(-65536);
				graphics.fillArc(n2 + 6, 35 + j * 12, 8, 8, 0, 360);
			} else if (j == 3) {
				graphics.setColor(-16711936);
				graphics.fillArc(n2 + 6, 35 + j * 12, 8, 8, 0, 360);
			}
		}
	}

	/**
	 * Skips a fixed header, then n groups of six strings, and reads the next six. If this fails,
	 * the earlier names are kept.
	 */
	private void loadTrackNames(final int n) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					MultiME.getResourceAsStream(this.getClass(),
							"/d.b",
							"bd"));
			// Names are stored in sets of six starting at a fixed offset
			dataInputStream.skip(4318L);
			for (int i = 0; i < n * 6; ++i) {
				dataInputStream.readUTF();
			}
			for (int j = 0; j < 6; ++j) {
				this.trackNames[j] = dataInputStream.readUTF();
			}
			dataInputStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Formats as minutes.seconds:hundredths. For example, 83456 ms gives "1.23:45".
	 */
	public static String formatTime(final int n) {
		final StringBuffer sb = new StringBuffer(Integer.toString(n / 60000));
		sb.append('.');
		sb.append(n / 1000 % 60 / 10);
		sb.append(n / 1000 % 10);
		sb.append(':');
		sb.append(n / 10 % 100 / 10);
		sb.append(n / 10 % 10);
		return sb.toString();
	}

	public void refresh() {
		this.repaint();
		// Blocks until paint has run, so a loading screen is shown before the slow loading work
		// that follows.
		this.serviceRepaints();
		Thread.yield();
	}

	// Frames per second since the last call, in 8.8 fixed point
	private int measureSpeed(final int n) {
		// If no millisecond has passed, the division throws. Called from paint, that exception
		// ends the frame and speed keeps its old value.
		final int n2 = (1000 * n << 8) / (int) (System.currentTimeMillis() - this.lastFrameTime);
		this.lastFrameTime = System.currentTimeMillis();
		return this.speed = n2;
	}

	/**
	 * 47 and 48 show a loading screen (421 or 420), then build the driver and the road. 47 then
	 * goes straight to the congratulations state 57.
	 */
	private void setState(final int state) {
		if (state == 47 || state == 48) {
			if (state == 47) {
				this.state = 421;
			} else {
				this.state = 420;
			}
			this.loadTrackNames(this.driverIndex);
			this.refresh();
			// driverIndex is 0-based here and RaceState is given it plus one.
			this.driver = new RaceState(this.driverIndex + 1);
			this.raceTrack = new RoadRenderer2(this,
					this.graphics, this.trackIndex, this.automatic);
			this.resetRace();
			if (this.state == 421) {
				this.setState(57);
				return;
			}
		} else if (state == 57) {
			this.driver.release();
			this.driver = null;
			this.raceTrack.startRace(this.driverIndex);
			RaceScreen.congratsStart = System.currentTimeMillis();
		} else if (state == 60) {
			if (this.raceTrack != null) {
				this.raceTrack.dispose();
			}
			if (this.driver != null) {
				this.driver.release();
			}
			this.raceTrack = null;
			this.driver = null;
			this.running = false;
			// retryMode 0 ends the session after track 18. 1 replays without the menu, and 2
			// replays after the menu was used.
			if (this.trackNumber == 18) {
				this.retryMode = 0;
			} else if (!this.menuUsed) {
				this.retryMode = 1;
			} else {
				this.retryMode = 2;
			}
		} else if (state == 80) {
			// Also used by runRace after a race to store results. difficulty selects 3 or 5 as the
			// renderer's mode argument.
			this.highScores = new BoxRenderer( this.game,
					this.display, (this.difficulty == 0) ? 3 : 5,
					this.getWidth(), this.getHeight(), true);
			this.game.soundPlayer.release();
			this.qualifyTime = 0;
			this.loadBestTimes();
		}
		this.state = state;
	}

	@Override
	public void keyPressed(final int n) {
		MultiME.globalKeyPressed(this, n);
	}

	@Override
	public void keyReleased(final int n) {
		MultiME.globalKeyReleased(this, n);
	}

	private void handleRaceInput() {
		// Input is ignored until the driver is racing. After a key pressed during the countdown,
		// it is also ignored until 1 s into the race.
		if (!this.driver.racing) {
			return;
		}
		if (this.keyDelayed && System.currentTimeMillis() - RaceScreen.raceStartTime < 1000L) {
			return;
		}
		this.keyDelayed = false;
		// Map game actions onto the equivalent number keys
		if (this.pendingKey < 0) {
			switch (this.getGameAction(this.pendingKey)) {
			case 1: {
				this.pendingKey = 50;
				break;
			}
			case 6: {
				this.pendingKey = 56;
				break;
			}
			case 5: {
				this.pendingKey = 54;
				break;
			}
			case 2: {
				this.pendingKey = 52;
				break;
			}
			}
		}
		// The key stays pending until it is released, so its action repeats every frame. 1, 3, 7
		// and 9 combine brake or accelerate with a steer.
		switch (this.pendingKey) {
		case 50: {
			this.driver.brake();
			break;
		}
		case 52: {
			this.driver.steer(1);
			break;
		}
		case 54: {
			this.driver.steer(2);
			break;
		}
		case 56: {
			this.driver.accelerate();
			break;
		}
		case 55: {
			this.driver.accelerate();
			this.driver.steer(1);
			break;
		}
		case 57: {
			this.driver.accelerate();
			this.driver.steer(2);
			break;
		}
		case 49: {
			this.driver.brake();
			this.driver.steer(1);
			break;
		}
		case 51: {
			this.driver.brake();
			this.driver.steer(2);
			break;
		}
		}
	}

	/**
	 * Copies the six stored track times and names, so they stay available after the BoxRenderer is
	 * dropped.
	 */
	private void loadBestTimes() {
		if (this.highScores == null) {
			this.highScores = new BoxRenderer( this.game,
					this.display, 3, this.getWidth(), this.getHeight(),
					false);
		}
		this.bestTimes = new int[6];
		this.bestNames = new String[this.bestTimes.length];
		for (int i = 0; i < this.bestTimes.length; ++i) {
			this.bestTimes[i] = this.highScores.times[i];
			this.bestNames[i] = this.highScores.names[i];
		}
	}

	/**
	 * Needs loadBestTimes to have filled bestNames and bestTimes. A track selection sets both to
	 * null until the next setState(80).
	 */
	public String[][] getBestTimeTable() {
		return new String[][] { { this.bestNames[0], formatTime(this.bestTimes[0]) },
				{ this.bestNames[1] , formatTime(this.bestTimes[1]) },
				{ this.bestNames[2], formatTime(this.bestTimes[2])},
				{ this.bestNames[3], formatTime(this.bestTimes[3]) },
				{ this.bestNames[4], formatTime(this.bestTimes[4])},
				{ this.bestNames[5], formatTime(this.bestTimes[5])} };
	}

	public void clearBestTimes() {
		if (this.highScores == null) {
			this.highScores = new BoxRenderer( this.game,
					this.display, 1, this.getWidth(), this.getHeight(),
					false);
		}
		// reset reloads the copies from the cleared scores.
		this.highScores.clearScores(true);
		this.reset();
		this.highScores = null;
	}

	public static void staticClinitSuperClone() {

		MultiME.classLoaded("bd");
		RaceScreen.distance = 0;
		RaceScreen.frameTotal = 0;
		RaceScreen.random = new Random(System.currentTimeMillis());
	}

	public void __keyPressed(final int n) {
		if (this.state == 80) {
			if (this.highScores != null) {
				this.menuUsed = true;
				// handleKey returns 1 for a selection, -1 for backing out and 0 for a plain
				// redraw.
				switch (this.highScores.handleKey(n)) {
				case 1: {
					this.menuSelection = (byte) this.highScores.carIndex;
					this.trackIndex = (byte) this.highScores.selectedIndex;
					this.driverIndex = (byte) this.highScores.carIndex;
					this.automatic = this.highScores.automatic;
					this.mirrored = this.highScores.mirrored;
					// The flag index is trackIndex*3 plus 1 for automatic and 2 for mirrored. For
					// example, track 2, automatic, not mirrored gives 7.
					this.unlocked = !this.highScores.unlockFlags[this.trackIndex
							* 3
							+ (this.automatic ? 1 : 0)
							+ (this.mirrored ? 2 : 0)];
					if (!this.automatic) {
						this.qualifyTime = this.highScores
								.getQualifyTime();
					} else {
						this.qualifyTime = 0;
					}
					this.trackNumber = (byte) this.highScores
							.getTrackNumber(-1);
					this.stageIndex = (byte) this.highScores
							.getTrackNumber(this.highScores.carIndex);
					this.loadBestTimes();
					this.highScores.dispose();
					this.highScores = null;
					this.bestTime = this.bestTimes[this.trackIndex];
					this.bestTimes = null;
					this.bestNames = null;
					if (this.menuUsed || this.trackNumber != 12) {
						this.setState(48);
						break;
					}
					this.setState(47);
					break;
				}
				case -1: {
					this.loadBestTimes();
					this.highScores.dispose();
					this.highScores = null;
					this.running = false;
					break;
				}
				case 0: {
					this.refresh();
					break;
				}
				}
			}
			return;
		}
		// Outside the results and congratulations screens, these keys open the image screen with
		// the pause background.
		if ((this.game.isHighscoreState(n) || this.game.isOptionsState(n))
				&& this.state != 55 && this.state != 57 && this.state != 65) {
			this.game.showImageScreen(this.image,
					(FullCn) this);
			return;
		}
		switch (this.state) {
		// Falls through: a key pressed during the countdown is stored and also delays input.
		case 49: {
			this.keyDelayed = true;
		}
		case 50: {
			this.pendingKey = n;
			break;
		}
		case 55: {
			// A lost race ends the session at once. Otherwise congratulations appear only for an
			// unlocked win on track 12, on track 18, or on every fourth stage (stageIndex 3, 7,
			// 11, …).
			if (this.rankIndex != 0
					&& (this.qualifyTime == 0 || this.finishMillis >= this.qualifyTime)) {
				this.setState(60);
				break;
			}
			if (this.unlocked
					&& this.trackNumber > 0
					&& (this.trackNumber + 1 == 12
							|| this.trackNumber + 1 == 18 || (this.stageIndex + 1 & 3) == 0)) {
				this.setState(57);
				break;
			}
			this.setState(60);
			break;
		}
		case 57:
		case 65: {
			if (this.state == 65) {
				this.setState(60);
				break;
			}
			// Track 12 shows a second screen, 65, before ending.
			if (this.trackNumber + 1 == 12) {
				this.setState(65);
				break;
			}
			this.setState(60);
			break;
		}
		}
	}

	@Override
	public void keyRepeated(final int n) {
		MultiME.globalKeyRepeated(this, n);
	}

	public void __keyRepeated(final int keyCode) {
		super.__keyRepeated(keyCode);
	}

	public void __keyReleased(final int n) {
		// Clearing the key stops the held action in handleRaceInput.
		this.pendingKey = 0;
	}

	/**
	 * After this, nextRandom throws until staticClinitSuperClone creates a new Random.
	 */
	public static void staticSuperCleaningRoutine() {
		RaceScreen.distance = 0;
		RaceScreen.frameTotal = 0;
		final long n = 0L;
		RaceScreen.raceStartTime = n;
		final long raceStartTime = n;
		RaceScreen.finishTime = raceStartTime;
		RaceScreen.congratsStart = raceStartTime;
		RaceScreen.random = null;
	}
}
