package cpdetector.io;

import info.monitorenter.cpdetector.io.ICodepageDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Stands in for ASCIIDetector of cpdetector's older package cpdetector.io (no Maven Central artifact): US-ASCII for 7-bit text. */
public final class ASCIIDetector implements ICodepageDetector {
    private static final ASCIIDetector INSTANCE = new ASCIIDetector();

    private ASCIIDetector() {
    }

    public static ASCIIDetector getInstance() {
        return INSTANCE;
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        return info.monitorenter.cpdetector.io.ASCIIDetector.getInstance().detectCodepage(in, length);
    }
}
