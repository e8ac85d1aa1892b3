package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for cpdetector's ParsingDetector (no Maven Central artifact): reads the charset a document declares
 * (XML declaration encoding, HTML meta charset).
 */
public class ParsingDetector implements ICodepageDetector {

	private static final Pattern DECLARED = Pattern.compile(
			"<\\?xml[^>]*?encoding\\s*=\\s*[\"']([\\w.:-]+)|<meta[^>]*?charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	private final boolean verbose;

	public ParsingDetector(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	public Charset detectCodepage(InputStream in, int length) throws IOException {
		Matcher matcher = DECLARED.matcher(new String(ICodepageDetector.read(in, length), StandardCharsets.ISO_8859_1));
		if (!matcher.find()) {
			return null;
		}
		String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			if (verbose) {
				System.err.println("Unsupported declared charset " + name);
			}
			return null;
		}
	}
}
