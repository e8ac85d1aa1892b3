package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stands in for cpdetector's ASCIIDetector (no Maven Central artifact): US-ASCII when no byte has the high bit set. */
public final class ASCIIDetector implements ICodepageDetector {

	private static final ASCIIDetector INSTANCE = new ASCIIDetector();

	private ASCIIDetector() {
	}

	public static ASCIIDetector getInstance() {
		return INSTANCE;
	}

	@Override
	public Charset detectCodepage(InputStream in, int length) throws IOException {
		for (byte b : ICodepageDetector.read(in, length)) {
			if (b < 0) {
				return null;
			}
		}
		return StandardCharsets.US_ASCII;
	}
}
