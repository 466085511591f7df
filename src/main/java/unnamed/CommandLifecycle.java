/*
 * Callback that adds one fixed command to the ad form on attach, does nothing on detach, and
 * passes failures to the form's showException.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

public final class CommandLifecycle implements unnamed.AdCallback2
{
   private final unnamed.AdForm adForm;

   private final Command command;
   
static {MultiME.classLoaded("w");}
   public CommandLifecycle(unnamed.AdForm adForm, Command command)
   {
      this.adForm = adForm;
      this.command = command;
   }

   public final void attach()
   {
      adForm.addCommand(command);
   }

   /**
    * Detach leaves the added command on the form.
    */
   public final void detach()
   {
   }

   public final void fail(Exception exception)
   {
      adForm.showException(exception);
   }

public static void staticClinitSuperClone()
   {MultiME.classLoaded("w");}public static void staticSuperCleaningRoutine(){}}
