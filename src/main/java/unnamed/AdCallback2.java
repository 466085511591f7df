package unnamed;

/**
 * Told around a background request: detach before it runs, attach when it has finished, fail
 * with the exception that stopped it.
 */
public interface AdCallback2 {
	void attach();

	void detach();

	void fail(Exception exception);
}
