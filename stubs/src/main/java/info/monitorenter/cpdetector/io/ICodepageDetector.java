package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

/** Stands in for cpdetector's ICodepageDetector (no Maven Central artifact): guesses the charset of a document, null when it cannot. */
public interface ICodepageDetector {

	/** Charset of the first {@code length} bytes of the stream, or null. */
	Charset detectCodepage(InputStream in, int length) throws IOException;

	/** Charset of the document at the url, or null. */
	default Charset detectCodepage(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return detectCodepage(in, Integer.MAX_VALUE);
		}
	}

	/** Up to length bytes of the stream (at most 64 KiB). */
	static byte[] read(InputStream in, int length) throws IOException {
		return in.readNBytes(Math.min(length, 1 << 16));
	}
}
