/*
 * Plays the frame sequence of the model's selected item, stepping forward, or backward when
 * reversed is set, as time accumulates. selectItem picks the item and its starting frame and turns
 * playback on. tick adds delta, and once the timer passes the current frame's getFrameOffsetX
 * value it calls advance or retreat. Those either wrap when looping or stop on the end frame and
 * clear active. paint draws the current frame through the model.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuCursor {

   public int selectedIndex = -1;
   public int frameIndex = 0;
   private int frameTimer = 0;
   public boolean active = false;
   private boolean looping = false;
   public boolean reversed = false;
   private MapRenderer model = null;


   public MenuCursor(MapRenderer model) {
      this.model = model;
   }

   public final void tick(int delta) {
      if(!this.active || this.model == null) {
         ;
      } else {
         this.frameTimer += delta;
         // At most one frame step per tick; leftover time stays in frameTimer, so a large delta
         // catches up over later ticks.
         if(this.frameTimer > this.model.getFrameOffsetX(this.selectedIndex, this.frameIndex)) {
            if(this.reversed) {
               this.retreat();
            } else {
               this.advance();
            }
         }
      }

   }

   public final void advance() {
      // Subtracts the frame's value instead of zeroing, so overshoot carries into the next frame;
      // the timer is kept from going negative.
      this.frameTimer -= this.model.getFrameOffsetX(this.selectedIndex, this.frameIndex);
      if(this.frameTimer < 0) {
         this.frameTimer = 0;
      }

      ++this.frameIndex;
      // Past the last frame, a looping run restarts at 0; otherwise it holds the last frame and
      // stops.
      if(this.frameIndex >= this.model.getFrameLength(this.selectedIndex)) {
         if(this.looping) {
            this.frameIndex = 0;
         } else {
            this.frameIndex = this.model.getFrameLength(this.selectedIndex) - 1;
            this.active = false;
         }
      }

   }

   public final void retreat() {
      this.frameTimer -= this.model.getFrameOffsetX(this.selectedIndex, this.frameIndex);
      if(this.frameTimer < 0) {
         this.frameTimer = 0;
      }

      --this.frameIndex;
      // Stepping past frame 0 ends a reversed run: looping jumps to the last frame, otherwise it
      // holds on 0 and stops.
      if(this.frameIndex < 0) {
         if(this.looping) {
            this.frameIndex = this.model.getFrameLength(this.selectedIndex) - 1;
         } else {
            this.frameIndex = 0;
            this.active = false;
         }
      }

   }

   public final void selectItem(int index, boolean restart, boolean loop) {
      // Reselecting the same item without restart keeps the frame and timer, only pulling an
      // out-of-range frame back into range.
      if(!restart && this.selectedIndex == index) {
         if(this.frameIndex >= this.model.getFrameLength(this.selectedIndex)) {
            this.frameIndex = 0;
         } else if(this.frameIndex < 0) {
            this.frameIndex = this.model.getFrameLength(this.selectedIndex) - 1;
         }
      } else {
         this.selectedIndex = index;
         // A new or restarted selection starts at the last frame when reversed, else at frame 0,
         // with the timer cleared.
         if(this.reversed) {
            this.frameIndex = this.model.getFrameLength(this.selectedIndex) - 1;
         } else {
            this.frameIndex = 0;
         }

         this.frameTimer = 0;
      }

      // Playback turns on in both cases, and loop replaces the earlier looping setting.
      this.active = true;
      this.looping = loop;
   }

   public final void paint(Graphics graphics, int x, int y, boolean focused) {
      if(this.model == null) {
         ;
      } else {
         // Nothing is drawn until an item is chosen, since selectedIndex starts at -1.
         if(this.selectedIndex >= 0) {
            this.model.drawFrame(graphics, this.selectedIndex, this.frameIndex, x, y);
         }

      }
   }

   static {
      MultiME.classLoaded("bw");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bw");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
