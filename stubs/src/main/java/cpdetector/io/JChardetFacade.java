package cpdetector.io;

import info.monitorenter.cpdetector.io.AbstractCodepageDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Stands in for JChardetFacade of cpdetector's older package cpdetector.io (no Maven Central artifact): cpdetector 1.0.10's JChardetFacade. */
public final class JChardetFacade extends AbstractCodepageDetector {
    private static final JChardetFacade INSTANCE = new JChardetFacade();

    private JChardetFacade() {
    }

    public static JChardetFacade getInstance() {
        return INSTANCE;
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        return info.monitorenter.cpdetector.io.JChardetFacade.getInstance().detectCodepage(in, length);
    }
}
