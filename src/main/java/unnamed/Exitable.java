package unnamed;

/**
 * The MIDlet that the ad form leaves to: it ends the program or goes back to the wrapped game.
 */
public interface Exitable {
	void exitApp();

	void resumeApp();
}
