/*
 * Base for work run on its own thread. start clears finished and runs this object on a new Thread,
 * whose run calls initialize between two garbage-collection requests and then sets finished. A
 * caller can therefore poll finished to learn when initialization is done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public abstract class GameThread implements Runnable {

   public boolean finished = false;
   private Thread worker = null;
   public int frameCounter = 0;
   public byte activeSlot = -1;


   public final void start() {
      this.finished = false;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public abstract void initialize();

   public abstract void update();

   public abstract void release();

   public abstract void render(Graphics graphics);

   public abstract void handleKey(int keyCode);

   /**
    * Synchronized, so overlapping starts run initialize one at a time.
    */
   public final synchronized void run() {
      System.gc();
      this.initialize();
      System.gc();
      this.finished = true;
   }

   public abstract void handlePointer(int x, int y);

   static {
      MultiME.classLoaded("br");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("br");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
