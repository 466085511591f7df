package unnamed;

import multime.MultiME;

/**
 * Sends one request through the form's gateway on the loading thread; the form takes the answer.
 */
public final class AdFetchTask extends BackgroundTask {
	private final String url;
	private final String postData;

	static {
		MultiME.classLoaded("AdFetchTask");
	}

	public AdFetchTask(AdForm form, String url, String postData) {
		super(form);
		this.url = url;
		this.postData = postData;
	}

	public final void execute() throws Exception {
		AdForm.sendRequest(this.closer, this.closer, this.url, this.postData);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("AdFetchTask");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
