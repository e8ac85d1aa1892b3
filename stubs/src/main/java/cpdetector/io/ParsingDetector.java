package cpdetector.io;

/** Stands in for ParsingDetector of cpdetector's older package cpdetector.io (no Maven Central artifact): the charset a document declares. */
public class ParsingDetector extends info.monitorenter.cpdetector.io.ParsingDetector {

    public ParsingDetector(boolean verbose) {
        super(verbose);
    }
}
