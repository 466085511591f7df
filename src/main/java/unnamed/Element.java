package unnamed;

/**
 * A field of a server page's form: the name and value that a submit sends.
 */
public interface Element {
	String getName();

	String getValue();
}
