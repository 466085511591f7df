package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * The race: the chosen car (currentLevel) against the rivals of the chosen track (selectedIndex),
 * after a countdown of pendingLevel seconds. Speeds are km/h and distances metres, both 16.16.
 * The car's gears feed a LevelGauge whose value is the speed; the throttle (FIRE, UP, '2' or '5')
 * fills it, the brake (DOWN or '8') drains it fast, and coasting drains it slowly. Gears change by
 * themselves. The left soft key gives up the race.
 *
 * Track data (the file getItemPower(track) names): int length in metres, byte rival count, then
 * per rival int top speed and int acceleration (16.16 km/h and km/h per second), scaled by
 * getItemSpeed(track) percent.
 */
public final class LevelScreen extends GameThread {

   private static final int SPEED_FOR_B = 100 << 16;

   private MonkeyGameScreen state;
   private LevelGauge gauge;
   private int trackLength;
   private int[] topSpeeds;
   private int[] accelerations;
   /** Index 0 is the player, the rivals follow. */
   private int[] speeds;
   private int[] distances;
   private int[] finishTimes;
   private int countdown;
   private int raceTime;
   private int timeToSpeed;
   private int topSpeed;
   private boolean throttle;
   private boolean braking;
   private boolean givenUp;

   static {
      MultiME.classLoaded("LevelScreen");
   }

   public LevelScreen() {
   }

   public final void initialize() {
      MonkeyGameScreen state = this.state = MonkeyGameScreen.getInstance();
      int track = state.selectedIndex;
      int pace = state.getItemSpeed(track);
      try {
         DataInputStream input = new DataInputStream(state.resources.openResource(state.getItemPower(track)));
         this.trackLength = input.readInt() << 16;
         int rivals = input.readByte();
         this.topSpeeds = new int[rivals + 1];
         this.accelerations = new int[rivals + 1];
         for (int rival = 1; rival <= rivals; rival++) {
            this.topSpeeds[rival] = input.readInt() * pace / 100;
            this.accelerations[rival] = input.readInt() * pace / 100;
         }
         input.close();
      } catch (Exception e) {
         this.trackLength = 400 << 16;
         this.topSpeeds = new int[1];
         this.accelerations = new int[1];
      }
      this.speeds = new int[this.topSpeeds.length];
      this.distances = new int[this.topSpeeds.length];
      this.finishTimes = new int[this.topSpeeds.length];
      // The car's grip (targetScore, at most 1.0) scales how fast each gear picks up speed.
      int[] rates = new int[state.tileCodes.length];
      for (int gear = 0; gear < rates.length; gear++) {
         rates[gear] = FixedMath.multiply(state.tileCodes[gear], state.targetScore);
      }
      LevelGauge gauge = this.gauge = new LevelGauge(this);
      gauge.mode = 1;
      gauge.levelScale = state.multiplier;
      gauge.setLevelCount((byte) rates.length);
      gauge.setRiseValues(rates);
      gauge.setFallValues(state.tileDeltas);
      gauge.setTargetValues(state.tileValues);
      gauge.setLevel((byte) 0);
      gauge.autoShift = true;
      this.countdown = state.pendingLevel << 16;
      state.sound.prepare(0, 1, 100);
      state.sound.prepare(1, 1, 100);
      state.sound.play(0);
      state.setChoices(3, 0);
   }

   public final void update() {
   }

   public final void release() {
      this.state.sound.release(0);
      this.state.sound.release(1);
   }

   public final void handlePointer(int keyMask, int softChoice) {
      this.givenUp = softChoice == 3;
      this.throttle = (keyMask & (4096 | 8192 | 4 | 32)) != 0;
      this.braking = (keyMask & (16384 | 256)) != 0;
   }

   public final void handleKey(int averageFrameMs) {
      if (this.givenUp) {
         this.endRace(false);
         return;
      }
      int delta = (averageFrameMs << 16) / 1000;
      if (this.countdown > 0) {
         int second = this.countdown >> 16;
         this.countdown -= delta;
         if (this.countdown <= 0) {
            this.state.sound.stopCurrent();
            this.state.sound.play(1);
         } else if (this.countdown >> 16 != second) {
            this.state.sound.stopCurrent();
            this.state.sound.play(0);
         }
         return;
      }
      this.raceTime += delta;
      LevelGauge gauge = this.gauge;
      gauge.usesRawRate = this.throttle;
      gauge.fastDrain = this.braking;
      gauge.slowDrain = !this.throttle && !this.braking;
      gauge.update(delta);
      this.speeds[0] = gauge.value;
      if (this.timeToSpeed == 0 && gauge.value >= SPEED_FOR_B) {
         this.timeToSpeed = this.raceTime;
      }
      this.topSpeed = Math.max(this.topSpeed, gauge.value);
      this.move(delta);
      if (this.finishTimes[0] != 0) {
         this.endRace(true);
      }
   }

   /**
    * Moves every racer still on the track by delta seconds and notes who crosses the line.
    */
   private void move(int delta) {
      for (int racer = 0; racer < this.speeds.length; racer++) {
         if (this.finishTimes[racer] != 0) {
            continue;
         }
         if (racer > 0) {
            this.speeds[racer] = Math.min(this.topSpeeds[racer], this.speeds[racer] + FixedMath.multiply(this.accelerations[racer], delta));
         }
         // km/h to metres per second is a factor of 1 / 3.6 (18204 / 65536).
         this.distances[racer] += FixedMath.multiply(FixedMath.multiply(this.speeds[racer], 18204), delta);
         if (this.distances[racer] >= this.trackLength) {
            this.finishTimes[racer] = this.raceTime;
         }
      }
   }

   /**
    * Hands the result to the game in the order its results screen reads them, then returns to
    * the menu. Rivals still racing when the player finishes run on to the line; a rival that
    * cannot reach it finishes last.
    */
   private void endRace(boolean finishedRace) {
      MonkeyGameScreen state = this.state;
      int rivals = this.speeds.length - 1;
      if (!finishedRace) {
         state.setResult(rivals);
         state.setWaypoints(null);
         state.frameCount = 0;
         state.totalTime = 0;
      } else {
         int step = 65536 / 10;
         for (int tick = 0; tick < 6000; tick++) {
            this.raceTime += step;
            this.move(step);
         }
         Waypoint[] times = new Waypoint[this.speeds.length];
         int position = 0;
         for (int racer = 0; racer < times.length; racer++) {
            int time = this.finishTimes[racer] != 0 ? this.finishTimes[racer] : this.raceTime;
            if (racer > 0 && time < this.finishTimes[0]) {
               position++;
            }
            times[racer] = new Waypoint(time);
         }
         // finish order, fastest first: the player's row is at index position
         for (int index = 1; index < times.length; index++) {
            for (int back = index; back > 0 && times[back].value < times[back - 1].value; back--) {
               Waypoint swap = times[back];
               times[back] = times[back - 1];
               times[back - 1] = swap;
            }
         }
         state.setResult(position);
         state.setWaypoints(times);
         state.submitBestA(this.finishTimes[0]);
         if (this.timeToSpeed != 0) {
            state.submitBestB(this.timeToSpeed);
         }
         state.submitBestC(this.topSpeed >> 16);
         state.frameCount = state.challengeMode ? state.rewardBase + (position == 0 ? state.rewardBonus : 0) : 0;
         state.totalTime = this.finishTimes[0] >> 3;
      }
      state.addScore(state.frameCount);
      state.saveProgress();
      state.openScreen(0);
   }

   public final void onLevelUp() {
      this.state.vibrate(40);
   }

   public final void onLevelDown() {
      this.state.vibrate(40);
   }

   public final void render(Graphics graphics) {
      MonkeyGameScreen state = this.state;
      MapRenderer renderer = state.sprites;
      int width = state.getWidth();
      int height = state.getHeight();
      renderer.setPaletteColor(graphics, 14);
      graphics.fillRect(0, 0, width, height);
      // one lane per racer, the player's at the bottom; the view follows the player
      int laneHeight = (height - 60) / this.speeds.length;
      int pixelsPerMetre = 2;
      for (int racer = 0; racer < this.speeds.length; racer++) {
         int laneY = height - 20 - (racer + 1) * laneHeight;
         renderer.setPaletteColor(graphics, 13);
         graphics.fillRect(0, laneY, width, laneHeight - 2);
         int lineX = 40 + ((this.trackLength - this.distances[0]) >> 16) * pixelsPerMetre;
         renderer.setPaletteColor(graphics, 15);
         graphics.fillRect(lineX, laneY, 3, laneHeight - 2);
         int carX = 40 + ((this.distances[racer] - this.distances[0]) >> 16) * pixelsPerMetre;
         renderer.setPaletteColor(graphics, racer == 0 ? 30 : 0);
         graphics.fillRect(carX - 16, laneY + 2, 16, laneHeight - 6);
      }
      BitmapFont font = state.getFont(1);
      byte[] slash = MonkeyGameScreen.toGlyphIndices("/");
      state.drawTextLines(graphics, MonkeyGameScreen.formatTime(this.raceTime), font, 4, 4, 20);
      state.drawTextLines(graphics, new byte[][]{MonkeyGameScreen.digitsOf(this.gauge.value >> 16)}, font, width - 4, 4, 24);
      state.drawTextLines(graphics, new byte[][]{MonkeyGameScreen.digitsOf(this.gauge.currentLevel + 1), slash, MonkeyGameScreen.digitsOf(this.gauge.levelCount)}, font, width - 4, 18, 24);
      if (this.countdown > 0) {
         state.drawTextLines(graphics, new byte[][]{MonkeyGameScreen.digitsOf((this.countdown >> 16) + 1)}, state.getFont(3), width >> 1, height >> 1, 3);
      }
      state.drawOverlay(graphics);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("LevelScreen");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
