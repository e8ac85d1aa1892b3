package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

/** Stands in for cpdetector's JChardetFacade (no Maven Central artifact): statistical detection by juniversalchardet. */
public final class JChardetFacade implements ICodepageDetector {

	private static final JChardetFacade INSTANCE = new JChardetFacade();

	private JChardetFacade() {
	}

	public static JChardetFacade getInstance() {
		return INSTANCE;
	}

	@Override
	public Charset detectCodepage(InputStream in, int length) throws IOException {
		byte[] data = ICodepageDetector.read(in, length);
		UniversalDetector detector = new UniversalDetector();
		detector.handleData(data, 0, data.length);
		detector.dataEnd();
		String name = detector.getDetectedCharset();
		try {
			return name == null ? null : Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
