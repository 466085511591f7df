/*
 * Connects one shared game screen to the MIDlet lifecycle. The constructor gets the display,
 * stores a purchase manager in the static instance field and creates the screen through
 * MonkeyGameScreen.create. startApp then fetches that screen and shows it full screen. On the
 * first start it also resets the game and starts its timer, and on every start it resumes the game
 * if paused. While the screen's exiting flag is set, startApp and pauseApp do nothing, and
 * restartGame clears that flag before starting again. The other methods give callers the locale,
 * properties, URL opening, key codes and canvas size.
 */
package game;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MonkeyGameScreen;
import unnamed.PurchaseManager;

public final class MonkeyApp extends FakeMIDlet {

    private boolean started = false;
    public MonkeyGameScreen currentCanvas;
    public FakeDisplay display;
    public static PurchaseManager instance;

    static {
        MultiME.classLoaded("game.MonkeyApp");
        instance = null;
    }

    public MonkeyApp() {
        super();
        started = false;
        display = FakeDisplay.getDisplay(this);
        instance = new PurchaseManager(this);
        MonkeyGameScreen.create(this);
    }

    @Override
    public final void startApp() {
        currentCanvas = MonkeyGameScreen.getInstance();
        // While the screen is exiting, startApp leaves the display unchanged; restartGame clears
        // this flag before calling here.
        if (currentCanvas.exiting) {
            return;
        }
        currentCanvas.setFullScreenMode(true);
        display.setCurrent(currentCanvas);
        currentCanvas.setFullScreenMode(true);
        // started stays true for the MIDlet's life, so the game reset and timer start happen only
        // on the first startApp.
        if (!started) {
            currentCanvas.resetGame();
            started = true;
            currentCanvas.startTimer();
        }
        if (currentCanvas.paused) {
            currentCanvas.resumeGame();
        }

    }

    @Override
    public final void pauseApp() {
        // currentCanvas stays null until the first startApp, so both checks cover a pause that
        // arrives before it.
        if (currentCanvas != null && currentCanvas.exiting) {
            return;
        }
        try {
            if (currentCanvas != null) {

                currentCanvas.pauseGame();
        }
        } catch (Exception e) {
        }
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (currentCanvas != null) {
            currentCanvas.shutdown();
        }
        notifyDestroyed();
    }

    public final String getLanguageCode() {
        String ISO;
        // Maps the screen's locale index to a two-letter code: 1 gives fr, 2 it, 3 de, 4 es, and 0
        // or any other value gives en.
        switch (currentCanvas.localeIndex) {
            case 1:
                ISO = "fr";
                break;
            case 2:
                ISO = "it";
                break;
            case 3:
                ISO = "de";
                break;
            case 4:
                ISO = "es";
                break;
            default:
                ISO = "en";
        }
        return ISO;
    }

    public final void restartGame() {
        currentCanvas.exiting = false;
        startApp();
    }

    public final String getAppProp(String name) {
        return getAppProperty(name);
    }

    public final void openUrl(String url) {
        try {
            // A failed platform request only prints its stack trace; the caller gets no error.
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getDefaultKey() {
        return 21;
    }

    public final int getLeftKey() {
        return 22;
    }

    public final int getRightKey() {
        return -8;
    }

    /**
     * Needs startApp to have run first, because currentCanvas is null until then.
     */
    public final int getCanvasWidth() {
        return currentCanvas.getWidth();
    }

    public final int getCanvasHeight() {
        return currentCanvas.getHeight();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("game.MonkeyApp");
        instance = null;
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
