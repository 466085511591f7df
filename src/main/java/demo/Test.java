/*
 * Puts an ad form in front of the base MIDlet's lifecycle. The first startApp shows the form's
 * welcome screen, and later calls go to the superclass start. destroyApp(false) shows the ad form
 * in place of ending the app. exitApp and resumeApp call the superclass directly, skipping this
 * class's overrides.
 */
package demo;

import multime.FakeDisplay;
import multime.MultiME;

import unnamed.AdForm;
import unnamed.Exitable;
import unnamed.MainMidlet2;

public class Test extends MainMidlet2 implements Exitable {

    private boolean firstLaunch = true;

    static {
        MultiME.classLoaded("demo.Test");
    }

    @Override
    public void destroyApp(boolean param) {

        // A true argument ends the MIDlet at once; false shows the ad form and leaves the app
        // running.
        if (param == true) {
            notifyDestroyed();
        } else {
            AdForm link = new AdForm(this);
            link.navigator = this;
            link.start();
            FakeDisplay.getDisplay(this).setCurrent(link);

        }
    }

    public final void exitApp() {
        // Calls the superclass destroyApp directly, bypassing this class's override and its ad
        // form, then ends the MIDlet.
        super.destroyApp(true);
        notifyDestroyed();
    }

    public final void resumeApp() {
        // Calls the superclass start directly, so firstLaunch and the welcome form are skipped.
        super.startApp();
    }

    public void startApp() {
        if (firstLaunch) {
            AdForm link = new AdForm(this);
            link.navigator = this;
            link.showWelcome();
            FakeDisplay.getDisplay(this).setCurrent(link);
            // Cleared after the welcome form is shown, so later startApp calls, such as a resume
            // after pause, go straight to the superclass.
            firstLaunch = false;
        } else {
            super.startApp();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("demo.Test");
    }

    public static void staticSuperCleaningRoutine() {}
}
