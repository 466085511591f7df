package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import multime.MultiME;

/**
 * A form of a server page: holds its fields (Elements) and, when its submit item is clicked,
 * posts their names and values to the form's action.
 */
public final class FormSubmitCommand extends Vector implements ItemCommandListener {
	private final AdForm form;
	private final String action;

	static {
		MultiME.classLoaded("FormSubmitCommand");
	}

	public FormSubmitCommand(AdForm form, String name, String action) {
		this.form = form;
		this.action = action;
	}

	public final void commandAction(Command command, Item item) {
		final StringBuffer params = new StringBuffer();
		for (int i = 0; i < this.size(); ++i) {
			final Element element = (Element) this.elementAt(i);
			AdForm.appendQueryParam(params, element.getName(), element.getValue());
		}
		this.form.requestUrl(this.action, params.toString());
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("FormSubmitCommand");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
