/*
 * Tracks one car along a looping track, projects its track position onto the screen each frame,
 * and ranks it against the player and the other cars. A car does nothing until start activates it.
 * After that, update wraps its position past the end of the world and refreshes screenX, screenY,
 * scale and screenTop from the shared Stage and camera values. getPlace compares total distances,
 * each one being the track position plus the lap count times the world width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class Car {
   public byte type;
   public int subtype;
   public boolean active;
   public boolean paused = false;
   public int refX;
   public int refY;
   public int trackPos;
   public int screenX;
   public int screenY;
   public int scale;
   public int extraA = 0;
   public int extraB = 0;
   public int lapCount = 1;
   public boolean wrapped = false;
   public int rank;
   public byte state;
   public short screenTop;

   static {
      MultiME.classLoaded("dw");
   }

   public Car() {
      this.active = false;
   }

   /**
    * Sets the reference point and track position, resets state to 0 and sets active; until then
    * update skips the car, because the constructor leaves active false.
    */
   public void start(int refX, int refY, int trackPos) {
      this.refX = refX;
      this.refY = refY;
      this.trackPos = trackPos;
      this.state = 0;
      this.active = true;
   }

   public void update() {
      if(this.active) {
         // Only type 50, or type 0 with subtype 10, wrap at the world's end. Other cars keep
         // growing trackPos beyond worldWidth.
         if(this.trackPos > Stage.worldWidth && (this.type == 50 || this.type == 0 && this.subtype == 10)) {
            // A car already flagged as wrapped steps back one world width at once. It stays
            // flagged while it is still past the end, so a car more than two widths ahead takes
            // one step per update.
            if(this.wrapped) {
               this.wrapped = false;
               this.trackPos -= Stage.worldWidth;
               if(this.trackPos > Stage.worldWidth) {
                  this.wrapped = true;
               }

               ++this.lapCount;
            } else if(this.trackPos > PlayerState.distance + 1331200) {
               this.trackPos -= Stage.worldWidth;
               ++this.lapCount;
            }
         }

         // Projection starts from a fixed screen anchor at the horizontal centre, 80 pixels above
         // the bottom. The offsets computed below are subtracted from or added to it.
         this.screenX = (short)(GameScreen.screenWidth / 2);
         this.screenY = (short)(GameScreen.screenHeight - 80);
         // project the car's track position onto the screen
         int ahead = this.trackPos - Stage.cameraX;
         this.scale = ahead / 128;
         int groundOffset = Stage.terrainY(this.trackPos) - Stage.originY - MathUtil.multiply(this.scale, Stage.heightSample) * 32;
         int targetY;
         int offsetY = 128 * MathUtil.scale((targetY = 22528 + (ahead - 5120) / 20 - groundOffset) - this.refY, ahead);
         this.scale = MathUtil.scale(131072, ahead);
         int curveX = Stage.terrainX(this.trackPos) - MathUtil.multiply(ahead - 32768, Stage.slope / 32) - Stage.baseX;
         int offsetX = MathUtil.multiply(Stage.scrollX + curveX - this.refX, this.scale);
         // The offsets are fixed point with 10 fraction bits, so shifting by 10 turns them into
         // pixels; for example, 5120 >> 10 moves the car 5 pixels.
         this.screenX -= offsetX >> 10;
         this.screenY += offsetY >> 10;
         this.scale = this.scale * 2 / 3;
         this.screenTop = 80;

         // Walks the visible columns in order and stops at the first one whose X lies beyond the
         // car. screenTop ends as the smallest layer value among the columns in front, or 80 if
         // none is lower.
         for(int n = 0; n < Stage.visibleCount && ahead >= Stage.columnX[n]; ++n) {
            byte layer;
            if((layer = Stage.columnLayer[n]) < this.screenTop) {
               this.screenTop = (short)layer;
            }
         }

         this.screenTop += GameScreen.screenHeight - 80;
      }
   }

   public void draw(Graphics g) {
   }

   /**
    * Place starts at 1. It rises by one if the car is behind the player's total distance plus a
    * margin of 34000. For example, trackPos 1000, lap 1 and worldWidth 100000 give 101000, which
    * is compared with distance + 34000 + stage × 100000. It also rises once for each type-50 actor
    * further ahead.
    */
   public final int getPlace() {
      int place = 1;
      if(this.trackPos + this.lapCount * Stage.worldWidth < PlayerState.distance + 34000 + PlayerState.stage * Stage.worldWidth) {
         ++place;
      }

      for(int n = 0; n < Stage.actors.length; ++n) {
         // Actors with the same trackPos are skipped, and this skips the car itself; null slots
         // are ignored.
         if(Stage.actors[n] != null && Stage.actors[n].trackPos != this.trackPos && Stage.actors[n].type == 50 && Stage.actors[n].trackPos + Stage.actors[n].lapCount * Stage.worldWidth > this.trackPos + this.lapCount * Stage.worldWidth) {
            ++place;
         }
      }

      return place;
   }

   /**
    * Repeats the static initializer's classLoaded call, since the class has no other static state
    * to rebuild.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dw");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
