/*
 * Runs the game's main loop and screen state machine on a full-screen GameCanvas. gameLoop starts
 * in STATE_INIT and, each frame, snapshots keys, advances elapsedTime by frameInterval, calls
 * updateState, paints through paintFrame and sleeps out the rest of the frame, until state becomes
 * STATE_EXITING. A state change is asked for with requestState, which only sets requestedState and
 * starts a stripe transition; updateState performs the switch once transitionTime reaches zero,
 * unloading the old state's data and loading the new, then starts the opening transition. The path
 * runs from init through splash screens and menu to game, while key callbacks feed bit masks in
 * TextLayout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import multime.MultiME;

public final class GameScreen extends GameCanvas{
  
  /**
   * Sets the frame length to 50 ms and loads the three splash sprites from splash.pak; a load
   * failure is only printed and construction completes.
   */
  public GameScreen(){
    super(false);
    setFullScreenMode(true);
    instance = this;
    hidden = false;
    firstRun = true;
    GameScreen.elapsedTime = 0;
    GameScreen.frameInterval = 50;
    TextLayout.initCurve();
    try{
      GameMidlet.pakLoader.load("/splash.pak", false);
      splashSheets[0] = new TextRenderer(GameMidlet.pakLoader.getSprite(1));
      splashSheets[1] = new TextRenderer(GameMidlet.pakLoader.getSprite(2));
      splashSheets[2] = new TextRenderer(GameMidlet.pakLoader.getSprite(3));
      GameMidlet.pakLoader.clear();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Both fields go to 0, which matches no state constant, so the state switches run no case until
   * gameLoop sets STATE_INIT; it always returns true.
   */
  public static boolean resetState(){
    state = 0;
    requestedState = 0;
    return true;
  }
  
  /**
   * Called after the loop has ended; nulling graphics makes any later paintFrame call skip
   * drawing.
   */
  private static void shutdown(){
    MenuScreen2.unloadMenu();
    AudioManager.unloadSet();
    AudioManager.releaseAll();
    graphics = null;
    return;
  }
  
  public final boolean gameLoop(){
    boolean someBoolean = true;
    try{
      try{
        Thread.sleep(200L);
      }
      catch(Exception e){ ; }
      graphics = getGraphics();
      screenWidth = getWidth();
      screenHeight = getHeight();
      // stripeHeight is derived from screenHeight, so this must follow the size reads.
      computeStripeHeight();
      AudioManager audioManager = new AudioManager();
      // Both fields start equal at STATE_INIT, so the first updateState runs the init case
      // directly instead of a state switch.
      state = 5;
      requestedState = 5;
      MenuScreen2.resetLayout();
      wasShown = false;
      while(true){
        // frameDelta ends as this frame's start minus the previous one, e.g. 1000 then 1050 gives
        // 50; the first frame is forced to 0 because there is no earlier start.
        frameDelta = -frameStartTime;
        frameStartTime = System.currentTimeMillis();
        if(someBoolean == false)
          frameDelta += frameStartTime;
        else{
          frameDelta = 0L;
          someBoolean = false;
        }
        // Pauses once when the canvas goes from shown to hidden; wasShown keeps it from firing on
        // every hidden frame.
        if((isShown() == false) && (wasShown)) {
          wasShown = false;
          pause();
        }
        else if((isShown()) && (wasShown == false))
          wasShown = true;
        TextLayout.snapshotKeys();
        elapsedTime += frameInterval;
        // updateTime is negated here and the end time added after, leaving the update's duration
        // in ms.
        updateTime = -System.currentTimeMillis();
        updateState();
        updateTime += System.currentTimeMillis();
        paintFrame();
        // With frameInterval 50 and 20 ms spent, the sleep below lasts 30 ms; a frame that already
        // took 50 ms or more gets no sleep.
        long timer4 = System.currentTimeMillis();
        // Each frame lasts at least frameInterval milliseconds, the step that game time advances by.
        if(timer4 - frameStartTime < frameInterval)
          Thread.sleep(frameInterval - (timer4 - frameStartTime));
        // state becomes 6 in updateState once a request for it has finished its transition.
        if(state == 6)
          break;
      }
      shutdown();
    }
    catch(Exception e){
      e.printStackTrace();
      GameMidlet.showError(new StringBuffer().append("destroy: ").append(e.toString()).toString());
    }
    return true;
  }
  
  /**
   * Exit uses fadeIn false, so the stripes are not kept over the screen afterwards; every other
   * target uses fadeIn true, which keeps them painted until updateState starts the opening
   * transition.
   */
  public static void requestState(int someInt){
    requestedState = someInt;
    if(requestedState == 6)
      startTransition(false, 0, 0xffffff);
    else
      startTransition(true, 0, 0xffffff);
  }
  
  /**
   * Called once per frame. While state differs from requestedState it waits for the transition to
   * end, then swaps; otherwise it updates the current state. STATE_LOADING is never left here,
   * since it blocks the swap branch and has no update case.
   */
  private static void updateState(){
    frameCount++;
    if((state != requestedState) && (state != 3)){
      // STATE_MOREGAMES is entered at once without waiting for the closing transition, so the
      // splash follows init directly.
      if((requestedState == STATE_MOREGAMES) || (transitionTime == 0)){
        TextLayout.sleep(500);
        // The old state's resources are released before the new state loads.
        if(state == STATE_GAME)
          Stage.unloadStage();
        if(state == STATE_MENU)
          MenuScreen2.unloadMenu();
        if(requestedState == STATE_GAME){
          try{
            Stage.loadOverlay();
            Stage.startStage(gameParam);
          }
          catch(Exception e){
            MultiME.out.println("Der skete en fejl i KManager::update()::if(stateRequest==STATE_GAME)");
            e.printStackTrace();
          }
        }
        else if(requestedState == STATE_MENU){
          MenuScreen2.enterMenu();
          // Only the first menu entry opens screen 13 and sets these MenuScreen2 fields; later
          // entries, after a game, check unlocks instead.
          if(firstRun) {
            MenuScreen2.unusedCount = 1;
            MenuScreen2.unusedTotal = 1;
            MenuScreen2.unusedFlag = true;
            MenuScreen2.requestScreen(13);
            firstRun = false;
          }
          else{
            MultiME.out.println("return from Game");
            MenuScreen2.checkUnlocks();
          } 
        }
        // state changes only after loading, so the new state's update and paint find its data in
        // place.
        state = requestedState;
        TextLayout.sleep(500);
        // No opening transition on exit: the loop breaks as soon as state is 6.
        if(requestedState != 6)
          startTransition(false, 0xffffff, 0);
      }
    }
    else{
      switch(state){
        case STATE_MENU:
          MenuScreen2.update();
          break;
        case STATE_GAME:
          GameScreen.mainScene.update();
          break;
        case STATE_MOREGAMES:
          // each splash image stays for two seconds, then the fonts are loaded and the menu follows
          if((frameStartTime - lastSplashTime) < 2000L){
            // splashIndex starts at -1, so the first frame skips the wait; it then steps 0, 1, 2
            // every two seconds, and at 3, the array length, the fonts load and the menu is
            // requested.
            if(splashIndex >= 0)
              break;
          }
          lastSplashTime = frameStartTime;
          splashIndex++;
          if(splashIndex >= splashSheets.length){
            // Dropping the sheets stops paintState from drawing splash images.
            splashSheets = null;
            try{
              GameMidlet.pakLoader.load("/font.pak", false);
              MultiME.out.println("font.pak loaded!");
              // Sprite 2 of font.pak fills slot 0 and sprite 1 fills slot 1, so slot order differs
              // from file order.
              TextLayout.sprites[0] = new TextRenderer(GameMidlet.pakLoader.getSprite(2));
              TextLayout.sprites[1] = new TextRenderer(GameMidlet.pakLoader.getSprite(1));
              TextLayout.sprites[2] = new TextRenderer(GameMidlet.pakLoader.getSprite(3));
              MultiME.out.println("sprites loaded");
              GameMidlet.pakLoader.clear();
            }
            catch(Exception e){
              e.printStackTrace();
            }
          requestState(STATE_MENU);
          }
          break;
        case STATE_INIT:
          // Paints a frame before the language list and settings are loaded.
          paintFrame();
          LanguageStrings.loadLanguageList();
          // When no settings are stored, the defaults are written back.
          if(!Setup.readSettings())
            Setup.writeSettings();
          // -1 in setting 10 means no language is set, which puts the menu in demo mode.
          if(Setup.settingValues[10] != -1){
            LanguageStrings.loadLanguage(Setup.settingValues[10]);
            MenuScreen2.demoMode = false;
          }
          else
            MenuScreen2.demoMode = true;
          // Reads profile 0 only.
          for(int k = 0; k < 1; k++)
            Setup.readProfile(k);
          MenuLabels.menuIndex = Setup.settingValues[11];
          requestState(STATE_MOREGAMES);
          // Set after requestState so the splash case starts before the first image.
          splashIndex = -1;
          break;
        default:
          break;
      }
    }
    // Runs every frame, both while a swap waits and in steady states.
    updateTransition();
  }
  
  /**
   * Called by the loop and by the init case; it also pauses and stops audio when the canvas
   * becomes hidden. Drawing needs graphics, which is null before gameLoop and after shutdown.
   */
  public static void paintFrame(){
    if(instance != null){
      if(!(instance.isShown()) && wasShown){
        wasShown = false;
        pause();
        AudioManager.stopCurrent();
      }
      else if(instance.isShown() && wasShown == false)
        wasShown = true;
      if(graphics != null){
        instance.paintState(graphics);
        instance.flushGraphics();
      }
    }
    return;
  }
  
  private void paintState(Graphics graphics){
    // A full-screen clip so clipping left from earlier drawing does not limit this frame.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    switch(state){
      case STATE_MENU:
        if(hidden == false)
          MenuScreen2.render(graphics);
        break;
      case STATE_GAME:
        if(!hidden)
          GameScreen.mainScene.render(graphics);
        break;
      case STATE_MOREGAMES:
        // paintCounter only advances while a splash is valid, so the first 21 such paints show
        // nothing.
        if(splashSheets != null && splashIndex >= 0 && splashIndex < splashSheets.length && paintCounter++ > 20){
          graphics.setColor(splashBackground[splashIndex]);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          // Subtraction binds before >>, so x is (screenWidth - width) / 2, e.g. (240 - 200) >> 1
          // = 20.
          splashSheets[splashIndex].draw(graphics, screenWidth - splashSheets[splashIndex].getWidth() >> 1, screenHeight - splashSheets[splashIndex].getHeight() >> 1, 1, false);
        }
        break;
      case STATE_LOADING:
        // Background and text are drawn once per redrawPending request; loadingText is then
        // cleared, so each new message must be set again.
        if(redrawPending){
          redrawPending = false;
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          if(loadingText != null){
            Font font = TextLayout.getFont(0);
            int width = font.stringWidth(loadingText);
            int height = font.getHeight();
            graphics.setFont(font);
            graphics.setColor(0);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawString(loadingText, screenWidth - width >> 1, screenHeight - height >> 1, 20);
            loadingText = null;
          }
        }
        if(progressVisible){
          // currentEnabledProgress holds the left x of a centred 100 px bar, and
          // currentProgressValue its top y, 29 px above the bottom.
          int currentEnabledProgress = screenWidth - 100 >> 1;
          int currentProgressValue = screenHeight - 29;
          int currentProgress;
          // When enabled, progress is spread over progressTotal steps with integer division, e.g.
          // total 4, done 2, value 60 gives 2 * 25 + 60 / 4 = 65; progressTotal must be non-zero
          // in that case.
          if(!progressEnabled)
            currentProgress = progressValue;
          else
            currentProgress = progressDone * (100 / progressTotal) + progressValue / progressTotal;
          if(currentProgress > 100)
            currentProgress = 100;
          graphics.setColor(0xb2b2b2);
          graphics.fillRect(currentEnabledProgress, currentProgressValue, 100, 6);
          graphics.setColor(0x000000);
          graphics.fillRect(currentEnabledProgress, currentProgressValue, currentProgress, 6);
          graphics.setColor(0xb2b2b2);
          graphics.drawRect(currentEnabledProgress, currentProgressValue, 100, 6);
          // parsedData is drawn centred at mid height once and then cleared.
          if(ResourceLoader.parsedData != null){
            currentEnabledProgress = screenWidth - TextLayout.getEncodedWidth(ResourceLoader.parsedData) >> 1;
            TextLayout.drawEncodedLine(graphics, ResourceLoader.parsedData, currentEnabledProgress, screenHeight >> 1);
            ResourceLoader.parsedData = null;
          }
        }
        break;
      case STATE_EXITING:
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        break;
      default:
        break;
    }
    // Stripes cover the screen during a transition and, with fadeIn, after it ends, but never in
    // STATE_LOADING.
    if((transitionTime > 0 || fadeIn) && state != 3)
      paintStripes(graphics);
  }
  
  /**
   * Sets the raw value shown when progressEnabled is false, and whether the bar is drawn.
   */
  static void setProgress(int progress, boolean showProgress){
    progressValue = progress;
    progressVisible = showProgress;
    return;
  }
  
  static int getProgress(){
    return progressValue;
  }
  
  /**
   * Draws one band per stripeOffsets entry, stripeHeight tall, top to bottom; a negative offset
   * fills that many pixels from the left edge, a positive one from the right.
   */
  private static void paintStripes(Graphics graphics){
    int currentY = 0;
    graphics.setColor(stripeColor);
    for(int i = 0; i < stripeOffsets.length; i++){
      if(stripeOffsets[i] < 0)
        graphics.fillRect(0, currentY, -stripeOffsets[i], stripeHeight);
      else
        graphics.fillRect(screenWidth - stripeOffsets[i], currentY, stripeOffsets[i], stripeHeight);
      currentY += stripeHeight;
    }
  }
  
  private static void startTransition(boolean transition, int startColor, int endColor){
    fadeIn = transition;
    // Duration is 256 plus 5 per stripe, 316 for 12 stripes, so each stripe can lag 5 units behind
    // the one above.
    transitionTime = 256 + stripeOffsets.length * 5;
    fadeFrom = startColor;
    fadeTo = endColor;
    return;
  }
  
  /**
   * Counts transitionTime down by 8 per frame, so 316 units last 40 frames, about two seconds at
   * 50 ms.
   */
  private static void updateTransition(){
    if(transitionTime > 0){
      transitionTime -= 8;
      if(transitionTime < 0)
        transitionTime = 0;
      for(int i = 0; i < stripeOffsets.length; i++){
        int someSpeedMultiplier = (i & 1) != 0 ? -1: 1;
        // Stripe i runs 5 units behind stripe i - 1; clamping keeps each within 0..256 while the
        // others still move.
        int opacity = transitionTime - (i * 5);
        if(opacity > 256)
          opacity = 256;
        if(opacity < 0)
          opacity = 0;
        // Stripe 0's progress sets the single colour used for every stripe, blended between
        // fadeFrom and fadeTo.
        if(i == 0)
          stripeColor = TextLayout.blendColor(fadeFrom, fadeTo, opacity);
        // fadeIn reverses the progress, so the motion runs the other way.
        if(fadeIn != false)
          opacity = 256 - opacity;
        // The curved value times twice the screen width, shifted right by 12, gives this frame's
        // step in pixels.
        opacity = TextLayout.applyCurve(opacity) * (screenWidth * 2) >> 12;
        // even stripes move left, odd stripes move right
        if(someSpeedMultiplier == 1)
          stripeOffsets[i] -= opacity;
        else
          stripeOffsets[i] += opacity;
      }  
    }
    return;
  }
  
  private static void computeStripeHeight(){
    // The extra pixel lets 12 stripes span the whole height, e.g. 320 / 12 + 1 = 27 and 12 * 27 =
    // 324.
    stripeHeight = screenHeight / 12 + 1;
    return;
  }
  
  /**
   * Stops audio and, if a game is running or requested, marks the stage to relaunch in mode 2. The
   * first two calls only raise pauseCount; the third and later set exitRequested, and nothing here
   * resets the count.
   */
  public static void pause(){
    AudioManager.stopCurrent();
    if(state == 2 || requestedState == 2){
      Stage.pendingLaunch = true;
      Stage.mode = 2;
    }
    if(pauseCount > 1){
      exitRequested = true;
      return;
    } 
    pauseCount++; 
  }
  
  /**
   * synchronized with keyPressed so updates to the shared masks from key events do not interleave.
   */
  protected final synchronized void keyReleased(int keyPressed){
    int keySize = TextLayout.sizeForCode(keyPressed);
    TextLayout.keyMask |= keySize;
  }
  
  /**
   * A press sets the bit in keyState and keyPending and clears it from keyMask, undoing an earlier
   * release.
   */
  protected final synchronized void keyPressed(int keyPressed){
    int keySize = TextLayout.sizeForCode(keyPressed);
    TextLayout.keyState |= keySize;
    TextLayout.keyMask &= ~keySize;
    TextLayout.keyPending |= keySize;
  }
  
  protected final void hideNotify(){
    AudioManager.stopCurrent();
    // Also counts as a pause, so a third hide sets exitRequested.
    hideRequested = true;
    pause();
    super.hideNotify();
    MultiME.out.println("hideNotify()");
  }
  
  protected final void showNotify(){
    AudioManager.stopCurrent();
    super.showNotify();
    MultiME.out.println("showNotify()");
  }
  
  /**
   * Repeats the static initializer's assignments so the class can return to its load-time values.
   */
  public static void staticClinitSuperClone(){
    MultiME.classLoaded("dl");
    mainScene = new Stage();
    progressEnabled = false;
    progressTotal = 0;
    progressDone = 0;
    stripeOffsets = new int[12];
    exitRequested = false;
    pauseCount = 0;
    hideRequested = false;
    loadingText = "please wait";
    progressValue = 0;
    splashSheets = new TextRenderer[3];
    splashBackground = new int[]{0xffffff, 0xffffff, 0xffffff, 0xffffff};
    int[] ayyeka = new int[]{1, 1, 2};
    patternNames = new String[]{"bumpy ride", "confusion", "halfstar", "fineline", "way right", "carusel", "unaris", "complexity", "wavy navy", "big eight", "topping", "narrow paw", "out of sight", "stacked", "toofoo", "medicine"};
    patternDelays = new int[]{3245, 5162, 4320, 4902, 5162, 7001, 3245, 5162, 5162, 3245, 4599, 4650, 4800, 6845, 6020, 8088};
    patternGroups = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    groupIds = new int[]{59, 60, 61};
    themeColorSetA = new int[]{-14448, -7748, -2989231, -25999, -15724528};
    themeColorSetB = new int[]{-1739446, -4036023, -80033, -23976, -15724528};
    themeColorSetC = new int[]{-9152434, -5931154, -104115, -16299, -15724528};
    themeColorSetD = new int[]{-5337501, -2119563, -2102954, -7425987, -15724528};
    int[][] someStringArray = new int[][]{themeColorSetA, themeColorSetB, themeColorSetC, themeColorSetD};
    int[] ayy4lmao = new int[]{10302758, 12281403, 3286304, 10843978};
    int[] another = new int[]{8899580, 4097155, 5575427, 7006934};
    int[] something = new int[]{14197097, 12281403, 3286304, 10843978};
    int[] somethingElse = new int[]{16777215, 16777215, 16777215, 16777215};
    int[] another2 = new int[]{9713196, 8017717, 5322312, 3298126};
    int[] another3 = new int[]{14906214, 12882788, 8939389, 4428422};
    int[] another4 = new int[]{6758939, 5125662, 3481646, 1716526};
    gridWidths = new int[]{160, 304, 256};
    gridHeights = new int[]{256, 160, 320};
    gridSizes = new int[]{320, 256, 160};
  }
  
  /**
   * Zeroes or nulls the statics; startTransition and paintStripes read stripeOffsets, so
   * staticClinitSuperClone must run again before the next use.
   */
  public static void staticSuperCleaningRoutine(){
    mainScene = null;
    progressEnabled = false;
    progressTotal = 0;
    progressDone = 0;
    wasShown = false;
    instance = null;
    graphics = null;
    firstRun = false;
    hidden = false;
    screenWidth = 0;
    screenHeight = 0;
    fadeIn = false;
    stripeHeight = 0;
    fadeFrom = 0;
    fadeTo = 0;
    stripeColor = 0;
    stripeOffsets = null;
    frameCount = 0;
    state = 0;
    requestedState = 0;
    transitionTime = 0;
    exitRequested = false;
    pauseCount = 0;
    hideRequested = false;
    redrawPending = false;
    loadingText = null;
    progressVisible = false;
    progressValue = 0;
    splashSheets = null;
    splashIndex = 0;
    lastSplashTime = 0;
    splashBackground = null;
    frameStartTime = 0;
    frameDelta = 0;
    updateTime = 0;
    gameParam = 0;
    patternNames = null;
    patternDelays = null;
    patternGroups = null;
    elapsedTime = 0;
    frameInterval = 0;
  }
  
  public static Stage mainScene;
  static boolean progressEnabled;
  static int progressTotal;
  static int progressDone;
  private static boolean wasShown;
  public static GameScreen instance;
  public static Graphics graphics;
  public static boolean firstRun;
  public static boolean hidden;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean fadeIn;
  public static int stripeHeight;
  public static int fadeFrom;
  public static int fadeTo;
  private static int stripeColor;
  public static int[] stripeOffsets;
  public static int frameCount;
  /**
   * state is the active screen and requestedState the target; they differ while a switch is
   * pending.
   */
  public static int state;
  public static int requestedState;
  /**
   * Counts down from 316 to 0 during a transition; 0 lets updateState perform a pending switch.
   */
  private static int transitionTime;
  public static boolean exitRequested;
  public static int pauseCount;
  public static boolean hideRequested;
  public static boolean redrawPending;
  public static String loadingText;
  public static boolean progressVisible;
  public static int progressValue;
  public static TextRenderer[] splashSheets;
  /**
   * -1 before the first splash, then the index of the image shown.
   */
  private static int splashIndex;
  private static long lastSplashTime;
  private static int[] splashBackground;
  public static long frameStartTime;
  public static long frameDelta;
  public static long updateTime;
  public static int gameParam;
  public static String[] patternNames;
  public static int[] patternDelays;
  public static int[] patternGroups;
  public static int[] groupIds;
  public static int[] themeColorSetA;
  public static int[] themeColorSetB;
  public static int[] themeColorSetC;
  public static int[] themeColorSetD;
  
  public static int[] gridWidths;
  public static int[] gridHeights;
  public static int[] gridSizes;
  
  public static long elapsedTime;
  /**
   * Frame length in ms, set to 50 by the constructor, and also the step added to elapsedTime each
   * frame.
   */
  public static long frameInterval;
  
  public static final int STATE_MENU = 1;
  public static final int STATE_GAME = 2;
  public static final int STATE_LOADING = 3;
  public static final int STATE_MOREGAMES = 4;
  public static final int STATE_INIT = 5;
  public static final int STATE_EXITING = 6;
  
  /**
   * Per-instance count of splash paints, used to hold back the first image.
   */
  private int paintCounter = 0;
  
  static{
    // Class-load setup; the pattern arrays are parallel with 16 entries each, and patternGroups
    // splits them into four groups of four.
    MultiME.classLoaded("dl");
    mainScene = new Stage();
    progressEnabled = false;
    progressTotal = 0;
    progressDone = 0;
    stripeOffsets = new int[12];
    exitRequested = false;
    pauseCount = 0;
    hideRequested = false;
    loadingText = "please wait";
    progressValue = 0;
    splashSheets = new TextRenderer[3];
    splashBackground = new int[]{0xffffff, 0xffffff, 0xffffff, 0xffffff};
    int[] ayyeka = new int[]{1, 1, 2};
    patternNames = new String[]{"bumpy ride", "confusion", "halfstar", "fineline", "way right", "carusel", "unaris", "complexity", "wavy navy", "big eight", "topping", "narrow paw", "out of sight", "stacked", "toofoo", "medicine"};
    patternDelays = new int[]{3245, 5162, 4320, 4902, 5162, 7001, 3245, 5162, 5162, 3245, 4599, 4650, 4800, 6845, 6020, 8088};
    patternGroups = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    groupIds = new int[]{59, 60, 61};
    // Each theme set holds five colours, the last shared by all four sets.
    themeColorSetA = new int[]{-14448, -7748, -2989231, -25999, -15724528};
    themeColorSetB = new int[]{-1739446, -4036023, -80033, -23976, -15724528};
    themeColorSetC = new int[]{-9152434, -5931154, -104115, -16299, -15724528};
    themeColorSetD = new int[]{-5337501, -2119563, -2102954, -7425987, -15724528};
    int[][] someStringArray = new int[][]{themeColorSetA, themeColorSetB, themeColorSetC, themeColorSetD};
    int[] ayy4lmao = new int[]{10302758, 12281403, 3286304, 10843978};
    int[] another = new int[]{8899580, 4097155, 5575427, 7006934};
    int[] something = new int[]{14197097, 12281403, 3286304, 10843978};
    int[] somethingElse = new int[]{16777215, 16777215, 16777215, 16777215};
    int[] another2 = new int[]{9713196, 8017717, 5322312, 3298126};
    int[] another3 = new int[]{14906214, 12882788, 8939389, 4428422};
    int[] another4 = new int[]{6758939, 5125662, 3481646, 1716526};
    gridWidths = new int[]{160, 304, 256};
    gridHeights = new int[]{256, 160, 320};
    gridSizes = new int[]{320, 256, 160};
  }
  
}
