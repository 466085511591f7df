package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import multime.MultiME;

/**
 * A link of a server page: an http link opens in the form, or on the phone when it names a
 * target; a tel: link goes to the phone.
 */
public final class LinkCommand implements ItemCommandListener {
	private final AdForm form;
	private final String href;
	private final String target;

	static {
		MultiME.classLoaded("LinkCommand");
	}

	public LinkCommand(AdForm form, String href, String target) {
		this.form = form;
		this.href = href;
		this.target = target;
	}

	public final void commandAction(Command command, Item item) {
		if (this.href.startsWith("http:")) {
			if (this.target.length() > 0) {
				this.form.openPlatformRequest(this.href);
			} else {
				this.form.openUrl(this.href);
			}
		} else if (this.href.startsWith("tel:")) {
			this.form.openPlatformRequest(this.href);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("LinkCommand");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
