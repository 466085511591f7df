package unnamed;

import java.io.InputStream;

/**
 * Takes the answer to a request: its status, content type, the requested URL and the body.
 */
public interface AdStreamListener {
	void onResponse(int status, String contentType, String url, InputStream in) throws Exception;
}
