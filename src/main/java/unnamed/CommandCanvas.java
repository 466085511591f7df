/*
 * Adapts a Nokia full-screen canvas to a RacingMidlet, which receives painting, show and hide
 * events, and key events. The two soft keys instead open an Options list built from the commands
 * registered with addCommand. Picking an entry restores the earlier screen, resumes the game and
 * passes the matching command to the listener set by setCommandListener. setScreen must be called
 * before painting or key handling, because those paths use the midlet.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class CommandCanvas extends FullCanvas implements TileRenderer, CommandListener, PublicKeys {
    private RacingMidlet listener;
    /**
     * Registered commands in ascending priority; the Options list shows them in this order, so a
     * list index maps straight to an element here.
     */
    private Vector commands = new Vector();
    private CommandListener commandListener;
    private Command cancelCommand = new Command("Cancel", 3, 10);
    /**
     * Screen that was current when the Options list opened; commandAction returns to it.
     */
    private Displayable previousScreen;
    /**
     * Rebuilt on every soft-key press, so it always reflects the commands registered at that
     * moment.
     */
    private List optionsList;
    private boolean optionsOpen = false;

    public int getState() {
        return 15;
    }

    public void drawTile(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        DirectUtils.getDirectGraphics(g).fillTriangle(x1, y1, x2, y2, x3, y3, color);
    }

    public Image loadImage(String path) {
        Image image = null;
        try {
            // Any failure is swallowed, so callers get null for a missing or unreadable image.
            image = MultiME.createImage(path, "ck");
        } catch (Exception e) {
        }
        return image;
    }

    public void setScreen(RacingMidlet screen) {
        this.listener = screen;
    }

    public void paint(Graphics g) {
        this.listener.paintFrame(g);
    }

    public void showNotify() {
        this.listener.resumeGame();
    }

    public void hideNotify() {
        this.listener.pauseGame();
    }

    public void keyPressed(int keyCode) {
        // Goes through MultiME's global hook rather than straight to the midlet; __keyPressed does
        // the forwarding.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        Displayable current = FakeDisplay.getDisplay(this.listener).getCurrent();
        // Soft keys 21 and 22 open the menu unless the options list is already current. Key -20 is
        // translated through getKeyCode(8), and other keys pass through unchanged.
        if (keyCode != 21 && keyCode != 22 || current == this.optionsList) {
            if (keyCode == -20 && current != this.optionsList) {
                this.listener.keyPressed(this.listener.screen.getKeyCode(8));
                return;
            }
            this.listener.keyPressed(keyCode);
            return;
        }
        // soft keys open the options menu built from the registered commands
        this.optionsList = new List("Options", 3);

        for (int i = 0; i < this.commands.size(); ++i) {
            this.optionsList.append(((Command) this.commands.elementAt(i)).getLabel(), (Image) null);
        }

        this.optionsList.addCommand(this.listener.backCommand);
        this.optionsList.addCommand(this.cancelCommand);
        this.optionsList.setCommandListener(this);
        // Saved so commandAction can return to it; the game is paused while the menu is up.
        this.previousScreen = current;
        FakeDisplay.getDisplay(this.listener).setCurrent(this.optionsList);
        this.listener.pauseGame();
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void addCommand(Command command) {
        for (int i = 0; i < this.commands.size(); ++i) {
            // Inserting before the first entry of equal or higher priority keeps the vector
            // ascending and puts a new command ahead of older ones with the same priority: with
            // [1, 5], adding another 5 gives [1, 5 new, 5 old].
            if (((Command) this.commands.elementAt(i)).getPriority() >= command.getPriority()) {
                this.commands.insertElementAt(command, i);
                return;
            }
        }

        this.commands.addElement(command);
    }

    public void removeCommand(Command command) {
        this.commands.removeElement(command);
    }

    public void setOffset(int light, int level) {
        DeviceControl.setLights(light, level);
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public void commandAction(Command command, Displayable displayable) {
        // The canvas handles the command only when MultiME.previewCommandAction returns false.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            this.listener.resumeGame();
            FakeDisplay.getDisplay(this.listener).setCurrent(this.previousScreen);
            // Back dispatches the selected entry just as a selection does, while Cancel only
            // restores the screen; an index of -1 (nothing selected) dispatches nothing. The
            // displayable passed on is the options list.
            if ((command == List.SELECT_COMMAND || command == this.listener.backCommand) && this.commandListener != null && this.optionsList.getSelectedIndex() >= 0) {
                this.commandListener.commandAction((Command) this.commands.elementAt(this.optionsList.getSelectedIndex()), displayable);
            }

        }
    }

    public Image createImage(int w, int h, int c) {
        return DirectUtils.createImage(w, h, c);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ck");
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
        super.__keyRepeated(keyCode);
    }

    public void __keyReleased(int keyCode) {
        this.listener.keyReleased(keyCode);
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        // Registers the class with MultiME under the same tag its image loads use;
        // staticClinitSuperClone repeats this.
        MultiME.classLoaded("ck");
    }
}
