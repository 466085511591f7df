/*
 * Shows a splash canvas, run on its own thread, at first launch and handles the login and cancel
 * commands for the main game canvas. Login copies the entered name into the game profile, and also
 * the password when pendingCount is 2. It then calls enterScreen(32) and shows the canvas again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet extends FakeMIDlet implements CommandListener
{
    public FakeDisplay display;
    public MainCanvas gameCanvas;
    public SplashCanvas loadingScreen;
    public TextField loginNameField;
    public TextField loginPasswordField;
    /**
     * commandAction matches commands by identity, so the login screen must use these same objects.
     */
    public Command loginCommand;
    public Command cancelCommand;
    public boolean firstStart = true;

    static {
        MultiME.classLoaded("MainMidlet");
    }
    
    public MainMidlet()
    {
        display = FakeDisplay.getDisplay(this);
        loginCommand = new Command("Login",Command.HELP,1);
        cancelCommand = new Command("Cancel",Command.BACK,1);
        loadingScreen = new SplashCanvas(this);
    }
    
    public void startApp() throws MIDletStateChangeException {
        // Because firstStart is cleared, later startApp calls, such as after a pause, leave the
        // display unchanged.
        if (firstStart)
        {
            firstStart = false;
            loadingScreen.thread = new Thread(loadingScreen);
            loadingScreen.thread.start();
            display.setCurrent(loadingScreen);
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean flag) throws MIDletStateChangeException {
        try{
        // Any failure here is ignored, including a canvas or timer that was never created, so
        // notifyDestroyed still runs.
        gameCanvas.timer.cancel();
        } catch (Exception e) {}
        System.gc();
        notifyDestroyed();
    }
    
    public void commandAction(Command arg0, Displayable arg1) {
        // Commands that MultiME handles first are not processed here.
        if (MultiME.previewCommandAction(this, arg0, arg1)) return;
    	if (arg0 == cancelCommand)
        {
            display.setCurrent(gameCanvas);
        }
        else if (arg0 == loginCommand)
        {
            gameCanvas.profile.playerName = loginNameField.getString();
            // For any other pendingCount the stored token is left unchanged.
            if (gameCanvas.pendingCount == 2)
                gameCanvas.profile.token = loginPasswordField.getString();
            gameCanvas.enterScreen(32);
            display.setCurrent(gameCanvas);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("MainMidlet");
    }

    public static void staticSuperCleaningRoutine() {}
}
