/*
 * Wraps another AdCallback2 so each lifecycle event first updates the ad form's commands and then
 * goes on to the wrapped callback. Attach and fail restore the commands, and detach clears them.
 */
package unnamed;

import multime.MultiME;

public final class ChainedLifecycle implements unnamed.AdCallback2
{
   private final unnamed.AdForm adForm;

   private final unnamed.AdCallback2 next;
   
static {MultiME.classLoaded("z");}
   public ChainedLifecycle(unnamed.AdForm adForm, unnamed.AdCallback2 adCallback2)
   {
      this.adForm = adForm;
      next = adCallback2;
   }

   public final void attach()
   {
      adForm.restoreCommands();
      if (next != null)
      {
         next.attach();
      }
   }

   public final void fail(Exception exception)
   {
      adForm.restoreCommands();
      if (next != null)
      {
         next.fail(exception);
      }
      else
      {
         // A failure is handled by the form only at the end of a chain, so one handler deals with
         // it.
         adForm.handleFailure(exception);
      }
   }

   public final void detach()
   {
      adForm.clearCommands();
      if (next != null)
      {
         next.detach();
      }
   }

public static void staticClinitSuperClone()
   {MultiME.classLoaded("z");}public static void staticSuperCleaningRoutine(){}}
