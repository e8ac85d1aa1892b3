/*
 * Decides once, at construction, where the OCR executable is. A non-blank ocr.path system property
 * wins, trimmed; otherwise the PATH environment variable is searched. The result is fixed for the
 * object's lifetime, and "" means nothing was found.
 */
package com.dalteria.ocr;

import java.io.File;

/** Settings of the external OCR engine (Tesseract command line) used for image files. */
public class OCRConfiguration {
    /** System property that names the OCR executable; otherwise "tesseract" is looked up on the PATH. */
    public static final String PATH_PROPERTY = "ocr.path";
    private static final String EXECUTABLE = "tesseract";

    private final String path;

    public OCRConfiguration() {
        String configured = System.getProperty(PATH_PROPERTY);
        // A blank property counts as unset, so the PATH search is used instead.
        this.path = configured != null && !configured.isBlank() ? configured.trim() : findOnPath(System.getenv("PATH"));
    }

    /** Full path of the OCR executable, or "" when none is configured or found. */
    public String getPath() {
        return path;
    }

    /**
     * Directories are tried in PATH order, and within each, "tesseract" comes before
     * "tesseract.exe". The first existing executable file wins, and "" is returned for a null PATH
     * or no match.
     */
    static String findOnPath(String searchPath) {
        if (searchPath == null) {
            return "";
        }
        for (String dir : searchPath.split(File.pathSeparator)) {
            for (String name : new String[] {EXECUTABLE, EXECUTABLE + ".exe"}) {
                File candidate = new File(dir, name);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return "";
    }
}
