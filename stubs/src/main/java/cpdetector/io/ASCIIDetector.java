package cpdetector.io;

import info.monitorenter.cpdetector.io.AbstractCodepageDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Stands in for ASCIIDetector of cpdetector's older package cpdetector.io (no Maven Central artifact): cpdetector 1.0.10's ASCIIDetector. */
public final class ASCIIDetector extends AbstractCodepageDetector {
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
