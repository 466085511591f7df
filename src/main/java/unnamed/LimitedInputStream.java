/*
 * Wraps a stream so that at most length bytes can be read or skipped, and bytesRead counts what
 * has passed through.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class LimitedInputStream extends InputStream {
	private final InputStream source;
	private final int length;
	public int bytesRead;

	static {
		MultiME.classLoaded("h");
	}

	public LimitedInputStream(InputStream stream, long limit) {
		this.source = stream;
		this.length = (int) limit;
	}

	public final int read() throws IOException {
		// At the limit, -1 is returned without touching the source. End-of-stream results from the
		// source are not counted.
		if (this.bytesRead >= this.length)
			return -1;

		int value = this.source.read();
		if (value >= 0)
			this.bytesRead++;
		return value;
	}

	public final int read(byte[] buffer, int offset, int maxLength) throws IOException {
		if (this.bytesRead >= this.length)
			return -1;

		// Clamps the request: with length 10, bytesRead 8 and maxLength 5, only 2 bytes are asked
		// for.
		if (this.bytesRead + maxLength >= this.length)
			maxLength = this.length - this.bytesRead;

		int count = this.source.read(buffer, offset, maxLength);
		if (count > 0)
			this.bytesRead += count;

		return count;
	}

	public final long skip(long n) throws IOException {
		// Skipping is clamped to the bytes left, and bytesRead grows by what the source actually
		// skipped.
		if (n + this.bytesRead > this.length)
			n = this.length - this.bytesRead;

		long skipped = this.source.skip(n);
		this.bytesRead = (int) (this.bytesRead + skipped);

		return skipped;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("h");
	}

	public static void staticSuperCleaningRoutine() {
		return;
	}
}
