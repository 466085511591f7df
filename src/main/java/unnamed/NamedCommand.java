package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

public final class NamedCommand extends Command
{
   public final String key;
   public final String payload;
   public final String target;
   
static {MultiME.classLoaded("y");}
   /**
    * label, priority and type go to Command. actionKey is stored as target.
    */
   public NamedCommand(String key, int priority, int type, String actionKey, String payload, String label)
   {
      super(label, priority, type);
      this.key = key;
      this.payload = payload;
      this.target = actionKey;
   }

public static void staticClinitSuperClone()
   {MultiME.classLoaded("y");}public static void staticSuperCleaningRoutine(){}}
