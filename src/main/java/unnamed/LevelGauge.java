/*
 * Models a 16.16 gauge value that fills toward the current level's target and drains. It moves up
 * a level after staying at the target, and down a level once it falls below the fall threshold.
 * update runs fill, drain and the level check in that order, once per tick, with a 16.16 delta.
 * levelCount and the rise, fall and target arrays must be set before update or setLevel, since
 * thresholds and rate are read from them by level index. Level changes notify the LevelScreen
 * callback when the inherited mode is 1.
 */
package unnamed;

import multime.MultiME;

public final class LevelGauge extends GameObject {

   /**
    * Gauge value in 16.16; fills raise it toward a limit and drains clamp it at 0.
    */
   public int value = 0;
   public boolean active = false;
   public boolean boosting;
   public byte levelCount = 1;
   public byte currentLevel;
   public byte maxLevel;
   public int hitCount = 0;
   public int bonusAccumulator = 0;
   public int penalty = 0;
   public int maxFixed = 65536;
   public int[] riseValues;
   public int currentRate;
   public int[] fallValues;
   public int[] targetValues;
   private int fallThreshold;
   public int upperThreshold;
   public int elapsedTotal;
   public int tempValue;
   /**
    * 3.0 in 16.16; boosting may start only while this is positive, and stopBoost restores it.
    */
   private int holdTimer = 196608;
   public boolean usesRawRate;
   public boolean autoShift;
   /**
    * Span after a level change over which the fill rate eases from 0 to full.
    */
   private int stabilityWindow = 39322;
   private int stableTicks;
   public int levelScale = 65536;
   /**
    * 1 / top target in 16.16, set by setTargetValues, so scaled values run from 0 to 65536.
    */
   private int reciprocalScale;
   public int fadeValue = 65536;
   public int fadeTarget = 65536;
   public LevelScreen callback;
   public int pendingLevel;
   public int levelCarry;
   public int lastLevel = -1;
   public int fastDrainRate;
   public int slowDrainRate;
   private int dwellCounter;
   public boolean fastDrain;
   public boolean slowDrain;
   public int resetCounter = 0;
   public int multiplier = 1;
   public int lastTick = -1;
   public boolean pendingBoost;
   public int limitValue = 131072;
   public int lockMode = 0;
   public int pulseCount = 0;


   public LevelGauge() {
      // Drain rates per unit delta in 16.16: 160.0 fast and 150.0 slow.
      this.fastDrainRate = 10485760;
      this.slowDrainRate = 9830400;
   }

   public LevelGauge(LevelScreen callback) {
      this();
      this.callback = callback;
   }

   public final boolean update(int delta) {
      this.applyFill(delta);
      this.applyDrain(delta);
      // The level check runs last, so it sees the value after this tick's fill and drain.
      return this.checkLevelChange(delta);
   }

   public final int getScaledValue() {
      // Value as a fraction of the top target: with a top target of 655360, reciprocalScale is
      // 6553 and a value of 327680 maps to 32765 (about 0.5).
      return FixedMath.multiply(this.value, this.reciprocalScale);
   }

   public final int getScaledValueAt(int amount) {
      return FixedMath.multiply(amount, this.reciprocalScale);
   }

   private void applyFill(int delta) {
      int rate = 0;
      int limit = 0;
      if(this.boosting) {
         // Boosting uses 3.5 times the rate and 1.4 times the target as its limit (229376 and
         // 91750 over 65536); with neither boost nor raw rate the gauge does not fill.
         rate = FixedMath.multiply(this.currentRate, 229376);
         limit = FixedMath.multiply(this.upperThreshold, 91750);
      } else if(this.usesRawRate) {
         rate = this.currentRate;
         limit = this.upperThreshold;
      }

      if(rate > 0 && this.value < limit) {
         // Right after a level change stableTicks is 0, so the rate eases in; halfway through the
         // window smoothStep returns 32768 and the rate is halved. Level 0 always fills at the
         // full rate.
         if(this.currentLevel > 0 && this.stableTicks < this.stabilityWindow) {
            rate = FixedMath.multiply(rate, FixedMath.smoothStep(0, this.stabilityWindow, this.stableTicks));
         }

         // Gain is rate times delta, capped at the limit; a value already at or above the limit is
         // left alone.
         this.value += FixedMath.multiply(rate, delta);
         if(this.value > limit) {
            this.value = limit;
         }
      }

   }

   private void applyDrain(int delta) {
      // Fast drain wins when both flags are set.
      if(this.fastDrain) {
         this.value -= FixedMath.multiply(this.fastDrainRate, delta);
         if(this.value < 0) {
            this.value = 0;
         }
      } else if(this.slowDrain) {
         this.value -= FixedMath.multiply(this.slowDrainRate, delta);
         if(this.value < 0) {
            this.value = 0;
         }
      }

   }

   public final void setBoosting(boolean enabled) {
      // Boost starts only while holdTimer is positive; every other call ends it.
      if(enabled && this.holdTimer > 0) {
         this.startBoost();
      } else {
         this.stopBoost();
      }

   }

   private void startBoost() {
      this.boosting = true;
   }

   private void stopBoost() {
      this.holdTimer = 196608;
      this.boosting = false;
   }

   public final int getTargetValue(int level) {
      return this.targetValues[level];
   }

   public final int getMaxTargetValue() {
      return this.targetValues[this.levelCount - 1];
   }

   public final int getMaxScaled() {
      // Uses the same factor as the boosted limit, so with levelScale 65536 it equals the boosted
      // ceiling at the top level.
      return FixedMath.multiply(this.getMaxTargetValue(), 91750);
   }

   public final void setLevelCount(byte count) {
      this.levelCount = count;
      // Also resets the cap to the top level; set before setTargetValues, which reads levelCount -
      // 1.
      this.maxLevel = (byte)(this.levelCount - 1);
   }

   public final void setRiseValues(int[] values) {
      this.riseValues = new int[values.length];

      for(int i = 0; i < this.riseValues.length; ++i) {
         this.riseValues[i] = values[i];
      }

      // currentLevel must already index the copied array; unlike setLevel, these setters do not
      // apply levelScale.
      this.currentRate = this.riseValues[this.currentLevel];
   }

   public final void setFallValues(int[] values) {
      this.fallValues = new int[values.length];

      for(int i = 0; i < this.fallValues.length; ++i) {
         this.fallValues[i] = values[i];
      }

      this.fallThreshold = this.fallValues[this.currentLevel];
   }

   public final void setTargetValues(int[] values) {
      this.targetValues = new int[values.length];

      for(int i = 0; i < this.targetValues.length; ++i) {
         this.targetValues[i] = values[i];
      }

      this.upperThreshold = this.targetValues[this.currentLevel];
      // A top target of 0 makes divide throw ArithmeticException.
      this.reciprocalScale = FixedMath.divide(65536, this.getMaxTargetValue());
   }

   private boolean checkLevelChange(int delta) {
      boolean changed = false;
      // To rise, the value must stay at or above the target until summed delta reaches 16384
      // (0.25) before levelUp; lockMode 999 skips this wait.
      if(this.autoShift && this.value >= this.upperThreshold && this.currentLevel < this.maxLevel) {
         if(this.lockMode != 999 && this.dwellCounter < 16384) {
            if(this.lockMode != 999) {
               this.dwellCounter += delta;
            }
         } else {
            this.levelUp();
            this.dwellCounter = 0;
            changed = true;
         }
      } else if(this.autoShift && this.value < this.fallThreshold && this.currentLevel > 0) {
         this.levelDown();
         if(this.lockMode != 999) {
            this.dwellCounter = 0;
         }

         changed = true;
      } else if(this.lockMode == 999 || this.dwellCounter == 0) {
         this.stableTicks += delta;
      } else {
         this.dwellCounter = 0;
      }

      // Without boost, any excess above the target bleeds off at 7864320 (120.0) per unit delta.
      if(!this.boosting && this.value > this.upperThreshold && !this.boosting) {
         this.value -= FixedMath.multiply(7864320, delta);
      }

      return changed;
   }

   public final void levelUp() {
      if(this.currentLevel < this.levelCount - 1) {
         this.setLevel((byte)(this.currentLevel + 1));
         // With mode 1, the callback must have been given through the LevelScreen constructor.
         if(mode == 1) {
            this.callback.onLevelUp();
         }
      }

   }

   public final void levelDown() {
      if(this.currentLevel > 0) {
         this.setLevel((byte)(this.currentLevel - 1));
         if(mode == 1) {
            this.callback.onLevelDown();
         }
      }

   }

   public final void setLevel(byte level) {
      this.currentLevel = level;
      // Thresholds and rate are the level's array entries scaled by levelScale, so level must be a
      // valid index; resetting stableTicks restarts the fill ease-in in applyFill.
      this.fallThreshold = FixedMath.multiply(this.fallValues[this.currentLevel], this.levelScale);
      this.upperThreshold = FixedMath.multiply(this.targetValues[this.currentLevel], this.levelScale);
      this.currentRate = FixedMath.multiply(this.riseValues[this.currentLevel], this.levelScale);
      this.stableTicks = 0;
   }

   public final void resetMaxLevel() {
      this.setMaxLevel((byte)(this.levelCount - 1));
   }

   public final void setMaxLevel(byte level) {
      this.maxLevel = level;
      // Lowering the cap below the current level drops to the cap through setLevel, without
      // calling the callback.
      if(this.maxLevel < this.currentLevel) {
         this.setLevel(this.maxLevel);
      }

   }

   public final boolean isAtMaxLevel() {
      // True while the cap equals the top level.
      return this.maxLevel == this.levelCount - 1;
   }

   public final void stepFade(int delta) {
      // Moves fadeValue toward fadeTarget by 655 * delta >> 16 per call and stops exactly on the
      // target; with delta 65536, each call moves it 655.
      if(this.fadeValue < this.fadeTarget) {
         this.fadeValue += FixedMath.multiply(655, delta);
         if(this.fadeValue > this.fadeTarget) {
            this.fadeValue = this.fadeTarget;
         }
      } else if(this.fadeValue > this.fadeTarget) {
         this.fadeValue -= FixedMath.multiply(655, delta);
         if(this.fadeValue < this.fadeTarget) {
            this.fadeValue = this.fadeTarget;
         }
      }

   }

   static {
      MultiME.classLoaded("bp");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bp");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
