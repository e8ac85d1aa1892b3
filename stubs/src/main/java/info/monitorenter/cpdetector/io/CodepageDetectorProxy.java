package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for cpdetector's CodepageDetectorProxy (no Maven Central artifact): asks the added detectors in turn,
 * the first charset one detects is the answer; null when none does.
 */
public final class CodepageDetectorProxy implements ICodepageDetector {

	private static final CodepageDetectorProxy INSTANCE = new CodepageDetectorProxy();

	private final List<ICodepageDetector> detectors = new CopyOnWriteArrayList<>();

	private CodepageDetectorProxy() {
	}

	public static CodepageDetectorProxy getInstance() {
		return INSTANCE;
	}

	/** Adds the detector once; false when it was already added. */
	public boolean add(ICodepageDetector detector) {
		return ((CopyOnWriteArrayList<ICodepageDetector>) detectors).addIfAbsent(detector);
	}

	@Override
	public Charset detectCodepage(InputStream in, int length) throws IOException {
		byte[] data = ICodepageDetector.read(in, length);
		for (ICodepageDetector detector : detectors) {
			Charset charset = detector.detectCodepage(new java.io.ByteArrayInputStream(data), data.length);
			if (charset != null) {
				return charset;
			}
		}
		return null;
	}

	@Override
	public Charset detectCodepage(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return detectCodepage(in, Integer.MAX_VALUE);
		}
	}
}
