package unnamed;

import multime.MultiME;

/**
 * Subclasses override execute; run surrounds it with listener callbacks. If execute throws,
 * attach is skipped and fail gets the exception.
 */
public class BackgroundTask implements Runnable {
	public final AdForm closer;
	public AdCallback2 listener;

	static {
		MultiME.classLoaded("j");
	}

	public BackgroundTask(AdForm closer) {
		this.closer = closer;
	}

	public final void run() {
		try {
			if (this.listener != null)
				this.listener.detach();

			this.execute();

			if (this.listener != null)
				this.listener.attach();

		} catch (Exception exc) {
			if (this.listener != null)
				this.listener.fail(exc);
		}
	}

	public void execute() throws Exception {
		return;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("j");
	}

	public static void staticSuperCleaningRoutine() {
		return;
	}
}
