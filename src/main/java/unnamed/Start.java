/*
 * Shows a menu screen built at construction without letting a resume replace the game screen.
 * startApp shows the menu only when the menu's gameScreen is not already current. destroyApp
 * clears the display, and exitMidlet calls it before notifyDestroyed.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class Start extends FakeMIDlet
{
    public FakeDisplay display;
    public FullCn fullScreen;

    static {
        MultiME.classLoaded("Start");
    }
    
    public Start()
    {
        display = FakeDisplay.getDisplay(this);
        // fullScreen is declared as FullCn but must hold a MenuScreen, since startApp casts it.
        fullScreen = new MenuScreen(this,display);
    }
    
    public void startApp()
    {
        if(display.getCurrent() != ((MenuScreen)fullScreen).gameScreen)
        {
            display.setCurrent(fullScreen);
        }
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
    }
    
    public void exitMidlet()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Start");
    }

    public static void staticSuperCleaningRoutine() {}
}
