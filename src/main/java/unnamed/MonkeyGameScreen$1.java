/*
 * A timer task that drives a MonkeyGameScreen game loop. Once the game stops running, each tick
 * cancels the task and destroys the app. Otherwise, when the game is neither paused nor mid-paint,
 * the tick sets the painting flag, passes the milliseconds since the last handled tick to
 * processKeys, and requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public final class MonkeyGameScreen$1 extends TimerTask {

   public long lastTime;
   private final MonkeyGameScreen screen;

   static {
      MultiME.classLoaded("bl");
   }

   public MonkeyGameScreen$1(MonkeyGameScreen screen) {
      this.screen = screen;
      // Starts at construction, so the first handled tick's elapsed time covers the period since
      // the task was created.
      this.lastTime = System.currentTimeMillis();
   }

   public final void run() {
      // Once the game stops running, the tick asks the app to destroy itself, which stops the
      // timer.
      if(!MonkeyGameScreen.isGameRunning(this.screen)) {
         this.cancel();
         MonkeyGameScreen.getApp(this.screen).destroyApp(true);
      } else if(!MonkeyGameScreen.isPaused(this.screen) && !MonkeyGameScreen.isPainting(this.screen)) {
         // Later ticks skip while this flag stays set. Paused or skipped ticks do not update
         // lastTime, so the next handled tick receives the whole gap as its elapsed time.
         MonkeyGameScreen.setPainting(this.screen, true);
         long now = System.currentTimeMillis();
         this.screen.processKeys((int)(now - this.lastTime));
         this.lastTime = now;
         ((Canvas)this.screen).repaint();
      }

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bl");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
