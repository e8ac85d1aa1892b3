/*
 * Normalises the JVM's os.name and os.arch into short platform names. The values are read once at
 * class load into a shared instance, so later property changes are not seen.
 */
package com.dalteria.searchai.inference.core.runtime;

import java.util.Locale;

/**
 * The host platform (operating system and architecture) native libraries are picked for.
 */
public final class ModelHub {
    /**
     * Missing properties default to empty strings, which pass through normalisation unchanged.
     */
    private static final ModelHub INSTANCE = new ModelHub(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));

    private final String os;
    private final String arch;

    ModelHub(String osName, String archName) {
        String o = osName.toLowerCase(Locale.ROOT);
        // The tests run in order and the first match wins. A name that matches none is kept
        // lower-cased: "Mac OS X" becomes macos and "SunOS" becomes sunos.
        this.os = o.contains("win") ? "windows" : o.contains("mac") || o.contains("darwin") ? "macos" : o.contains("linux") ? "linux" : o;
        String a = archName.toLowerCase(Locale.ROOT);
        // Both spellings of each 64-bit architecture map to one name, for example amd64 to x86_64
        // and arm64 to aarch64.
        this.arch = a.equals("amd64") || a.equals("x86_64") ? "x86_64" : a.equals("arm64") || a.equals("aarch64") ? "aarch64" : a;
    }

    public static ModelHub instance() {
        return INSTANCE;
    }

    /** Normalised OS name: linux, macos, windows or the raw name. */
    public String os() {
        return os;
    }

    /** Normalised architecture: x86_64, aarch64 or the raw name. */
    public String arch() {
        return arch;
    }

    public boolean isWindows() {
        return os.equals("windows");
    }
}
