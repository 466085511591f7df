/*
 * Keeps a static registry of every constructed DepthObject, sorts it by depth and renders it back
 * to front. sortByDepth recomputes each depth from the player car's time and insertion-sorts the
 * registry in place. The draw methods share drawIndex: drawAboveDepth starts at the deepest entry,
 * drawRemainingAbove resumes where the previous call stopped, and drawRemaining flushes the rest,
 * so other drawing can be interleaved between depth thresholds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public abstract class DepthObject {
   private static int count;
   private static DepthObject[] instances;
   protected int depth;
   protected int tag;
   protected long time;
   private static int drawIndex;

   static {
      MultiME.classLoaded("dz");
      instances = new DepthObject[100];
      drawIndex = -1;
   }

   /**
    * Each instance takes the next registry slot; a 101st construction without clearRegistry throws
    * ArrayIndexOutOfBoundsException.
    */
   DepthObject() {
      this.depth = 0;
      instances[count++] = this;
   }

   public static final void clearRegistry() {
      count = 0;

      for(int i = 0; i < instances.length; ++i) {
         instances[i] = null;
      }

   }

   // depth is measured relative to the player car, then the objects are insertion-sorted by it
   public static final void sortByDepth() {
      long pt = ((DepthObject)RacingCar.playerCar).time;

      int i;
      for(i = 0; i < count; ++i) {
         // Example: time 1000 with the player at 900 gives 100 + 33554432; objects level with the
         // player all get exactly the offset.
         instances[i].depth = (int)(instances[i].time - pt) + 33554432;
         if ((instances[i].depth < 0? -instances[i].depth : instances[i].depth) > 8589934592L) {
            instances[i].depth = (int)((long)instances[i].depth % 8589934592L);
         }
      }

      for(i = 1; i < count; ++i) {
         DepthObject objtosort = instances[i];

         int j;
         for(j = i - 1; j >= 0 && instances[j].depth > objtosort.depth; --j) {
            instances[j + 1] = instances[j];
         }

         instances[j + 1] = objtosort;
      }

   }

   public static final void drawAboveDepth(Graphics g, int maxdepth) {
      drawIndex = count - 1;

      while(drawIndex >= 0 && instances[drawIndex].depth > maxdepth) {
         instances[drawIndex].render(g);
         --drawIndex;
      }

   }

   public static final void drawRemainingAbove(Graphics g, int maxdepth) {
      while(drawIndex >= 0 && instances[drawIndex].depth > maxdepth) {
         instances[drawIndex].render(g);
         --drawIndex;
      }

   }

   public static final void drawRemaining(Graphics g) {
      while(drawIndex >= 0) {
         instances[drawIndex].render(g);
         --drawIndex;
      }

   }

   protected abstract void render(Graphics g);

   public static void staticClinitSuperClone() {
      multime.MultiME.classLoaded("dz");
      instances = new DepthObject[100];
      drawIndex = -1;
   }
   
   /**
    * Leaves instances null, so constructing or clearRegistry throws until staticClinitSuperClone
    * allocates a new array.
    */
   public static void staticSuperCleaningRoutine() {
	    count = 0;
	    instances = null;
	    drawIndex = 0;
	}

}
