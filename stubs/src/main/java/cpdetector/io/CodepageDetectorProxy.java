package cpdetector.io;

import info.monitorenter.cpdetector.io.AbstractCodepageDetector;
import info.monitorenter.cpdetector.io.ICodepageDetector;
import info.monitorenter.cpdetector.io.UnknownCharset;
import info.monitorenter.cpdetector.io.UnsupportedCharset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for CodepageDetectorProxy of cpdetector's older package cpdetector.io (no Maven Central artifact):
 * asks the added detectors in turn, the first supported charset one detects is the answer; null when none does.
 */
public final class CodepageDetectorProxy extends AbstractCodepageDetector {
    private static final CodepageDetectorProxy INSTANCE = new CodepageDetectorProxy();

    private final CopyOnWriteArrayList<ICodepageDetector> detectors = new CopyOnWriteArrayList<>();

    private CodepageDetectorProxy() {
    }

    public static CodepageDetectorProxy getInstance() {
        return INSTANCE;
    }

    /** Adds the detector once; false when it was already added. */
    public boolean add(ICodepageDetector detector) {
        return detectors.addIfAbsent(detector);
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        // Caps the read at 65536 bytes and hands each detector its own copy, so any stream works;
        // cpdetector instead needs a mark-supporting stream and throws IllegalArgumentException
        // otherwise.
        byte[] data = in.readNBytes(Math.min(length, 1 << 16));
        for (ICodepageDetector detector : detectors) {
            Charset charset = detector.detectCodepage(new ByteArrayInputStream(data), data.length);
            if (charset != null && charset != UnknownCharset.getInstance() && !(charset instanceof UnsupportedCharset)) {
                return charset;
            }
        }
        return null;
    }
}
