/*
 * Runs the MIDlet's outer loop: each pass calls League.loadGame, shows a MenuCanvas and acts on
 * the byte it returns. A result above 125 runs the game on a RacerCanvas, first taking the
 * player's name and resetting the league unless the menu flagged a track pick. A negative result,
 * from the menu's EXIT entry or the Exit command via commandAction, ends the MIDlet.
 */
package TalnoVio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class Main extends FakeMIDlet implements CommandListener {
        
    //Main menu commands
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);

    public void startApp() {
        FakeDisplay display = FakeDisplay.getDisplay(this);
        while (true) {
            League.loadGame();
            MenuCanvas canvas = new MenuCanvas(display);
            display.setCurrent(canvas);
            canvas.addCommand(exitCommand);
            canvas.setCommandListener(this);
            League.raceState.sinHeading =
                    canvas.runMenu((byte) ((League.flags < 24) ? 7 : 1));
            if (League.raceState.sinHeading > 125) {
                RacerCanvas canvas2 = new RacerCanvas();
                display.setCurrent(canvas2);
                // runMenu sets crashed only when the start came from a track menu, so that path
                // skips name entry and the league reset.
                if (!League.raceState.crashed) {

                    //enter name and start season/ championship
                    canvas2.enterPlayerName();
                    League.reset();
                    League.randomizeLeaders();
                }
                
                //play game and show champion if won/ promoted
                if (canvas2.playGame() > 0) {
                    canvas2.showChampion();
                }
            } else if (League.raceState.sinHeading < 0) {
                destroyApp(false);
                notifyDestroyed();
                break;
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        FakeDisplay.getDisplay(this).setCurrent(null);
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TalnoVio.Main");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.Main");
    }

    public void commandAction(Command c, Displayable s) {
        if (MultiME.previewCommandAction(this, c, s))
            return;
        if (c == exitCommand) {
            ((MenuCanvas) s).exitChosen = true;
        }
    }
}
