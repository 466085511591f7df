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
    * label, priority and type go to Command. The URL is stored as payload.
    */
   public NamedCommand(String key, int priority, int type, String url, String target, String label)
   {
      super(label, priority, type);
      this.key = key;
      this.payload = url;
      this.target = target;
   }

public static void staticClinitSuperClone()
   {MultiME.classLoaded("y");}public static void staticSuperCleaningRoutine(){}}
