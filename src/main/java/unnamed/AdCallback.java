package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Takes the entries of a binary response: begin, then each entry's headers, content type, length
 * and body, then commit.
 */
public interface AdCallback {
	void begin() throws IOException;

	void onResponse(Hashtable header, String contentType, long contentLength, InputStream in)
			throws IOException;

	void commit() throws IOException;
}
