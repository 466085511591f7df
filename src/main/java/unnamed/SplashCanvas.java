/*
 * Full-screen splash that paints a logo on a white background. run builds the MainCanvas, stores
 * it on the midlet, shows screen 11 and asks for garbage collection. Key events are forwarded to
 * MultiME's global handlers, and the double-underscore variants do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class SplashCanvas extends Canvas implements Runnable, PublicKeys {
	public MainMidlet mainMidlet;
	public Thread thread;
	public Image logoImage;

	static {
		MultiME.classLoaded("l");
	}

	public SplashCanvas(MainMidlet midlet) {
		this.mainMidlet = midlet;

		try {
			// A load failure is only logged, leaving logoImage null.
			this.logoImage = MultiME.createImage("/CompanyLogo.i", "l");
		} catch (Exception ex) {
			MultiME.out.println("logo image not found\n" + ex);
		}

		((Canvas) this).setFullScreenMode(true);
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
		// Anchor 33 is HCENTER | BOTTOM. Placing the bottom half the image height below the screen
		// centre centres the logo both ways: a 100-pixel logo on a 320-pixel screen has its bottom
		// at 210.
		graphics.drawImage(this.logoImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2 + this.logoImage.getHeight() / 2, 33);
	}

	public final void run() {
		this.mainMidlet.gameCanvas = new MainCanvas(this.mainMidlet);
		this.mainMidlet.gameCanvas.showScreen(11);
		System.gc();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("l");
	}

	public void keyPressed(int keyCode) {
		// Each key event is passed to MultiME together with this canvas.
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int keyCode) {
		return;
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
		return;
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
		return;
	}

	public static void staticSuperCleaningRoutine() {
		return;
	}
}
