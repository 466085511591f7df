/*
 * Boots the game as a MIDlet: the first startApp call stores the singleton, reads the version
 * property, creates the shared Random, sprite loader and GameScreen, then starts a thread on
 * run(). run() makes the canvas current, waits until the display reports it, resets the screen
 * state and blocks in the game loop. When the loop ends, normally or by an Exception, run()
 * destroys the MIDlet. Later startApp calls and pauseApp only pause the screen and stop audio.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet extends FakeMIDlet implements Runnable{
  
  public static GameMidlet instance;
  private Thread gameThread;
  public static GameScreen gameCanvas;
  public static String version;
  public static Random random;
  public static String errorDetail;
  public static SpriteLoader pakLoader;
  
  static{
    MultiME.classLoaded("dm");
    errorDetail = null;
  }
  
  protected final void startApp(){
    if(instance == null){
      instance = this;
      version = getAppProperty("MIDlet-Version");
      random = new Random();
      new Random();
      // pakLoader must exist before GameScreen is built, because its constructor loads the splash
      // sprites through it.
      pakLoader = new SpriteLoader();
      gameCanvas = new GameScreen();
      gameThread = new Thread(this);
      gameThread.start();
      gameThread.setPriority(Thread.NORM_PRIORITY);
      return;
    }
    else{
      GameScreen.pause();
      AudioManager.stopCurrent();
    }
  // Reached only on a resume, since the first call returns early.
  MultiME.out.println("startApp()");
  }
  
  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException{
    instance = null;
    gameThread = null;
    random = null;
    gameCanvas = null;
    FakeDisplay.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
  
  protected final void pauseApp(){
    GameScreen.hideRequested = true;
    AudioManager.stopCurrent();
    GameScreen.pause();
    MultiME.out.println("pauseApp()");
  }
  
  public final void run(){
    try{
      if(gameCanvas != null){
        random.setSeed(1234L);
        FakeDisplay.getDisplay(this).setCurrent(gameCanvas);
        while(FakeDisplay.getDisplay(this).getCurrent() != gameCanvas)
          Thread.yield();
        GameScreen.resetState();
        gameCanvas.gameLoop();
      }
    }
    catch(Exception e){
      showError(new StringBuffer().append("Main.run(): ").append(e.toString()).toString());
    }
    try{
      // Runs whether gameLoop returns or throws an Exception, so the MIDlet ends with the loop.
      destroyApp(true);
    }
    catch(MIDletStateChangeException e) {}
  }
  
  public static void showError(String error){
    if(errorDetail != null)
      error = new StringBuffer().append(error).append(" (").append(errorDetail).append(")").toString();
    Alert alert = new Alert("Error", error, null, AlertType.ERROR);
    FakeDisplay.getDisplay(instance).setCurrent(alert);
    try{
      // Blocks the calling thread five seconds so the alert stays up before run() goes on to
      // destroyApp.
      Thread.sleep(5000L);
    }
    catch(Exception e) {}
  }
  
  public static void staticClinitSuperClone(){
    MultiME.classLoaded("dm");
    errorDetail = null;
  }
  
  public static void staticSuperCleaningRoutine(){
    instance = null;
    gameCanvas = null;
    version = null;
    random = null;
    errorDetail = null;
    pakLoader = null;
  }
}
