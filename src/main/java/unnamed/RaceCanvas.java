/*
 * A race canvas that keeps its own priority-ordered command list, shows it as an implicit List
 * when a soft key is pressed, and forwards the chosen command to the listener given to
 * setCommandListener. init loads a three-byte save record, whose byte 0 holds the highest level
 * reached and byte 1 the sound flag, and builds the shared static commands once. Each gameLoop
 * call runs one step: it measures the time since the last step, passes it through updateRace's
 * five-slot average and hands the result to updateFrame before repainting. startRace, pauseRace,
 * resumeRace and stopRace switch the running and paused flags that gameLoop and paint read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public class RaceCanvas extends com.nokia.mid.ui.f implements CommandListener {
   static {
      MultiME.classLoaded("eq");
   }

   /**
    * Starts true, so gameLoop only sleeps until startRace or resumeRace clears it.
    */
   private boolean paused = true;

   protected GameMIDlet midlet;
   boolean running = false;

   /**
    * Each slot sums the clamped frame times since it was last read; the slots are read in turn, so
    * once filled, a read covers exactly the last five frames.
    */
   private int [] elapsedBuffer = new int[5];
   private int lastAverage = 20;
   private int bufferIndex;
   private int baseSpeed;

   /**
    * Upper bound in milliseconds for one frame's time, so a 2000 ms stall counts as only 500.
    */
   private int maxFrameTime = 500;
   /**
    * Total of the clamped frame times since resetRace.
    */
   private int distance;

   static Command cmdPlay;
   static Command cmdRestart;
   static Command cmdHelp;
   static Command cmdAbout;
   static Command cmdBack;
   static Command cmdQuit;
   static Command cmdSoundOn;
   static Command cmdSoundOff;
   static Command cmdScores;
   static Command cmdMainMenu;

   /**
    * Byte 0 holds the highest level reached and byte 1 the sound flag (1 means on); stored as
    * record 1 of the AppData record store and shared by all instances.
    */
   static byte [] saveData = new byte [] { 1, 1, 1 };
   /**
    * The sound flag that the current sound command matches; refreshCommands compares it with
    * saveData[1] to know when to swap the command.
    */
   byte savedSoundFlag;

   static boolean showResetCommand = false;

   private List menuList;
   /**
    * Kept in the same order as menuList, so a list index picks the matching command.
    */
   private Vector commands;

   private Command cmdMenuBack;
   private Command cmdExit;

   /**
    * Only ever raises the stored level, and writes to storage only when it changes.
    */
   public void saveLevel(int levelnum) {
   	if (saveData[0]<levelnum) {
   		saveData[0]=(byte)levelnum;
   		saveGameData();
   	}
   }

   public RaceCanvas() {
   	baseSpeed = 20;
   }
   
   public void setMidlet(GameMIDlet mid) {
      this.midlet = mid;
   }
   
   /**
    * Must run after setMidlet, since the command labels come from the midlet's strings. menuList
    * and commands are rebuilt on each call, while the static commands and saved data are loaded
    * only while cmdPlay is still null.
    */
   public void init(Object data) {
      cmdMenuBack = new Command(midlet.getString(5),Command.BACK,2);
      cmdExit = new Command(midlet.getString(19),Command.OK,1);
      
      menuList = new List ("Monte Carlo Racing",List.IMPLICIT);
      menuList.addCommand(cmdMenuBack);
      menuList.addCommand(cmdExit);
      
      menuList.setCommandListener(this);
      
      commands = new Vector(); 

      if (cmdPlay == null) {
         RecordStore cachedir = null;
         try {
            
   			cachedir = MultiME.openRecordStore("AppData",true,"eq");
   			// A new store gets the default bytes as record 1; otherwise record 1 replaces the
   			// defaults, and any failure leaves the defaults in place.
   			if (cachedir.getNumRecords() == 0) {
   				cachedir.addRecord(saveData,0,saveData.length);
   			} else {
   				saveData = cachedir.getRecord(1);
   			}
   			cachedir.closeRecordStore();
   			cachedir = null;
         } catch (Exception e) {
   			e.printStackTrace();
   			if (cachedir != null) {
   				try {
   					cachedir.closeRecordStore();
   				} catch (Exception ex) {
   				}
   			}
   		}
         
         SoundManager.setMusicEnabled(saveData[1] == 1);
         savedSoundFlag = saveData[1];
         
         cmdMainMenu = new Command(midlet.getString(4),Command.OK,1);
         cmdBack = new Command(midlet.getString(5),Command.BACK,2);
         cmdRestart = new Command(midlet.getString(0),Command.SCREEN,1);
         cmdPlay = new Command(midlet.getString(10),Command.SCREEN,2);
         cmdScores = new Command(midlet.getString(2),Command.SCREEN,5);
         cmdHelp = new Command(midlet.getString(1),Command.SCREEN,6);
         cmdSoundOn = new Command(midlet.getString(14) + midlet.getString(12),Command.SCREEN,3);
         cmdSoundOff = new Command(midlet.getString(14) + midlet.getString(13),Command.SCREEN,3);
         cmdQuit = new Command(midlet.getString(11),Command.SCREEN,7);
         cmdAbout = new Command(midlet.getString(3),Command.EXIT,8);
      }
      
      // addCommand orders by priority, so the list becomes play, sound, scores, help, quit, about
      // (priorities 2, 3, 5, 6, 7, 8), whatever the call order.
      addCommand(cmdPlay);
      addCommand(cmdHelp);
      addCommand(cmdScores);
      // Only the command matching the stored flag is added; refreshCommands swaps it later if the
      // flag changes.
      if (saveData[1] == 1) {
         addCommand(cmdSoundOn);
      } else {
         addCommand(cmdSoundOff);
      }
      
      savedSoundFlag = saveData[1];
      
      if (cmdQuit != null) {
         addCommand(cmdQuit);
      }
      addCommand(cmdAbout);
   }
   
   public void paintGame(Graphics g) {
   }
   
   public void onKeyPressed(int keyCode, int gameAction) {
   }
   
   public void onKeyReleased(int keyCode, int gameAction) {
   }
   
   public void onKeyRepeated(int keyCode, int gameAction) {
   }

   public void startRace() {
      refreshCommands();
      
      running = true;
      paused = false;
      resetRace();
      // Set after the reset, so the first gameLoop step measures only the time since the race
      // began.
      lastTime = System.currentTimeMillis();
   }

   /**
    * Prefills the buffer as if earlier frames had each taken baseSpeed ms: with baseSpeed 20 the
    * slots become 100, 80, 60, 40, 20, and the slot read next holds five frames' worth.
    */
   private void resetRace() {
      distance = 0;
      bufferIndex = 0;
      for (int i=0;i<elapsedBuffer.length;i++) {
         elapsedBuffer[i] = 0;
      }
      for (int i=elapsedBuffer.length-1;i>=0;i--) {
         for (int j=i;j>=0;j--) {
            elapsedBuffer[j] += baseSpeed;
         }
      }
      lastAverage = baseSpeed;
   }

   private void updateRace(int elapsedTime) {
      if (elapsedTime > maxFrameTime) {
         elapsedTime = maxFrameTime;
      }
      distance += elapsedTime;

      for (int i=0;i<elapsedBuffer.length;i++) {
         elapsedBuffer[i] += elapsedTime;
      }

      // Reading the oldest slot gives the average of the last five frames, truncated. Example just
      // after a reset with baseSpeed 20: an elapsed time of 30 makes slot 0 hold 130, so the
      // average is 26 and the slot restarts at 0.
      int av = elapsedBuffer[bufferIndex] / elapsedBuffer.length;
      elapsedBuffer[bufferIndex] = 0;

      bufferIndex++;
      bufferIndex %= elapsedBuffer.length;
      lastAverage = av;
   }

   public void pauseRace() {
      if (!paused) {
         paused = true;
      }
   }

   /**
    * Restarting lastTime keeps the time spent paused out of the next frame.
    */
   public void resumeRace() {
      if (paused) {
         paused = false;
         refreshCommands();
         lastTime = System.currentTimeMillis();
      }
   }
   
   public void stopRace() {
      running = false;
      paused = false;
   }
   
   public void clearGame() {
   }
   
   /**
    * Opens the store without creating it, so it needs init to have created record 1; failures are
    * printed and the store is closed.
    */
   public void saveGameData() {
      RecordStore cachedir = null;
      try {
         cachedir = MultiME.openRecordStore("AppData", false, "eq");
         cachedir.setRecord(1, saveData, 0, saveData.length);
         cachedir.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         if (cachedir != null) {
            try {
               cachedir.closeRecordStore();
            } catch (Exception ex) {
            }
         }
      }
   }

   public void updateFrame(int rpm, int distance) {

   }

   public boolean isPaused() {
      return paused;
   }

   public boolean canPause() {
      return true;
   }

   /**
    * Outside a race the canvas is cleared to black on colour displays and white on others.
    */
   public void paint(Graphics g) {
      if (running) {
         paintGame(g);
      } else {
         if (FakeDisplay.getDisplay(midlet).isColor()) {
   		   g.setColor(0,0,0);
   		} else {
   		   g.setColor(255,255,255);
   		}
		   g.fillRect(0,0,getWidth(),getHeight());           
      }
   }

   public void KEYPRESSED(int key) {
      // the soft keys open the menu, the select key is reported as key 5 / fire
      if (key == -6 || key == -7) {
         showMenu();
      } else if (key == -5) {
         onKeyPressed(53,8);
      } else {
         onKeyPressed(key,getGameAction(key));
      }
   }

   public void KEYRELEASED(int key) {
   	   if (key == -6 || key == -7) {
   	   } else if (key == -5) {
         onKeyReleased(53,8);
      } else {
         onKeyReleased(key,getGameAction(key));
      }
   }
   
   public void KEYREPEATED(int key) {
   	   if (key == -6 || key == -7) {
   	   } else if (key == -5) {
         onKeyRepeated(53,8);
      } else {
         onKeyRepeated(key,getGameAction(key));
      }
   }

   /**
    * Hiding during a race pauses it, and showNotify below resumes it, so time off screen is not
    * counted.
    */
   public void hideNotify() {
      if (running && !isPaused()) {
         pauseRace();
      }
   }
   
   public void showNotify() {
      if (running && isPaused()) {
         resumeRace();
      }
   }
   
   private long lastTime;
   /**
    * While paused, a step only sleeps 100 ms; when another screen is current, the race still
    * advances but the step sleeps instead of repainting. serviceRepaints makes the paint finish
    * before the step returns.
    */
   public void gameLoop() {
      try {
         if (!isPaused()) {
            long newTime = System.currentTimeMillis();
            updateRace((int)(newTime - lastTime));
            lastTime = newTime;
            updateFrame(lastAverage,distance);
            if (FakeDisplay.getDisplay(midlet).getCurrent() == this) {
               repaint();
               serviceRepaints();
            } else {
               Thread.sleep(100);
            }
         } else {
            Thread.sleep(100);
         }
         Thread.sleep(1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Swaps the sound command when saveData[1] has changed since the last check, then removes the
    * restart command and adds it back only if showResetCommand is set; with priority 1, it lands
    * first.
    */
   void refreshCommands() {
      if (savedSoundFlag != saveData[1]) {
         if (savedSoundFlag == 1) {
            replaceCommand(cmdSoundOn,cmdSoundOff);
         } else {
            replaceCommand(cmdSoundOff,cmdSoundOn);
         }
         savedSoundFlag = saveData[1];
      }
      removeCommand(cmdRestart);
      if (showResetCommand) {
         addCommand(cmdRestart);
      }
   }
   
   public static void setShowReset(boolean showReset) {
      showResetCommand = showReset;
   }

   public void addCommand(Command cmd) {
      if (!commands.contains(cmd)) {
         
         // sort the commands by priority
         // go through the existing commands; position the new one
         // before the first one which has a lower priority
         // so it will keep inserting commands of the same priority
         // in order of insertion
         
         int insertpos = -1;
         
         int priority = cmd.getPriority();
         for (int i=0;i<commands.size();i++) {
            Command curcmd = (Command)commands.elementAt(i);
            
            if (curcmd.getPriority() > priority) {
               insertpos = i;
               break;
            }
         }
         if (insertpos == -1) {
            commands.addElement(cmd);
         } else {
            commands.insertElementAt(cmd,insertpos);
         }
      }
   }
   
   /**
    * Replaces the command in place, keeping its position so the list entry at the same index can
    * be relabelled.
    */
   public void replaceCommand(Command previous, Command replacement) {
      int idx = -1;
      for (int i=0;i<commands.size();i++) {
         if (commands.elementAt(i) == previous) {
            idx = i;
            break;
         }
      }
      if (idx != -1) {
         commands.setElementAt(replacement,idx);
         
         // Only relabels while the menu list holds entries, that is while the menu is built.
         if (menuList.size() > 0) {
            menuList.set(idx,replacement.getLabel(),null);
         }
      }

   }

   public void removeCommand(Command cmd) {
      commands.removeElement(cmd);
   }

   public void setCommandListener(CommandListener cl) {
      commandListener = cl;
   }

   /**
    * Does nothing if the menu is already showing; otherwise it rebuilds the list from commands so
    * that both share indices.
    */
   public void showMenu() {
      FakeDisplay currentDisplay = FakeDisplay.getDisplay(midlet);
      if (currentDisplay.getCurrent() == menuList) return;
      
      refreshCommands();
      
      if (menuList.size() > 0) {
         while (menuList.size() > 0) {
            menuList.delete(0);
         }
      }
      
      for (int i=0;i<commands.size();i++) {
         Command curcmd = (Command)commands.elementAt(i);
         menuList.append(curcmd.getLabel(),null);
      }

      currentDisplay.setCurrent(menuList);
   }

   public void onBeforeMenu() {
   }
   
   private CommandListener commandListener;
   
   public void commandAction(Command cmd, Displayable screen) {
      if (MultiME.previewCommandAction(this, cmd, screen)) return ;
      // Only list selections and the two menu commands get through; anything else is ignored.
      if (!(screen == menuList && cmd == List.SELECT_COMMAND) && cmd != cmdMenuBack && cmd != cmdExit) return;
      if (cmd == cmdMenuBack) {
         onBeforeMenu();
         FakeDisplay.getDisplay(midlet).setCurrent(this);
         while (menuList.size() > 0) {
            menuList.delete(0);
         }
      } else {
         // A selection or the exit command forwards the command at the list's selected index, with
         // this canvas as the source.
         commandListener.commandAction((Command)commands.elementAt(menuList.getSelectedIndex()),this);
      }
   }

   /**
    * Restores the default save bytes and hides the restart command; the static commands keep their
    * values.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("eq");
      saveData = new byte [] { (byte) 1, (byte) 1, (byte) 1 };
      showResetCommand = false;
   }

   /**
    * Clearing cmdPlay makes the next init rebuild the commands and reload saved data; saveData
    * stays null until staticClinitSuperClone restores it.
    */
   public static void staticSuperCleaningRoutine() {
      cmdPlay = null;
      cmdRestart = null;
      cmdHelp = null;
      cmdAbout = null;
      cmdBack = null;
      cmdQuit = null;
      cmdSoundOn = null;
      cmdSoundOff = null;
      cmdScores = null;
      cmdMainMenu = null;
      saveData = null;
      showResetCommand = false;
   }
}
