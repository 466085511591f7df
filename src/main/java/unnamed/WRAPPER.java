/*
 * Puts an ad form in front of the main MIDlet. The first startApp saves the current screen and
 * shows the form's welcome page. Later starts restore that screen and run the main MIDlet's start,
 * but only while running is false. resumeApp clears running and restarts, and exitApp clears it
 * and ends the app.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

public class WRAPPER  extends MainMidlet 
implements unnamed.Exitable
{
        private boolean initialised;
        private Displayable savedDisplayable;
	/**
	 * Static, so its value outlives any one instance; staticSuperCleaningRoutine resets it.
	 */
	private static boolean running;

        static {
            MultiME.classLoaded("WRAPPER");
        }
	
        public WRAPPER() throws Exception
        {
        }
        
        public final void exitApp() {
            running = false;
            notifyDestroyed();
        }
        
        public final void resumeApp() {
            running = false;
            try {
                this.startApp();
            }catch (Exception e) {
                // A runtime exception from startApp is rethrown as an Error that keeps only its
                // message.
                throw new Error(e.getMessage());
            }
        }

        public void startApp() {
            if (!initialised) {
                running = true;
                initialised = true;
                savedDisplayable = FakeDisplay.getDisplay(this).getCurrent();
                AdForm link = new AdForm(this);
                FakeDisplay.getDisplay(this).setCurrent(link);
                //set gameId
                link.gameId = "YOUR_GAME_ID";
                link.navigator = this;
                link.showWelcome();
            } else {
                // While running is true, later starts do nothing; resumeApp and exitApp clear it.
                if (!running) { 
                    if (savedDisplayable!=null)
                        FakeDisplay.getDisplay(this).setCurrent(savedDisplayable);
                    try {
                        super.startApp();
                    } catch (Exception e) {

                    }
                }
            }
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("WRAPPER");
        }

        public static void staticSuperCleaningRoutine() {
            running = false;
        }
}
