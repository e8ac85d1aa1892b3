/*
 * Holds logging setup in static state: log directory, property file, level, a read-only flag and
 * an optional directory override. initialize turns SBLogger off in read-only mode and stops there.
 * Otherwise, when a directory is known and no override is set, it publishes the directory as a
 * system property, creates the directory, then reconfigures Log4j2. The property name is decoded
 * once at class load.
 */
package com.dalteria.index;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class LogManager {
    public static String logDirectory;
    public static String propFile;
    public static Level level;
    public static boolean readonly;

    private static String logDirectoryOverride;
    private static final String logDirProperty;

    static {
        String override = getLogDirectoryOverride();
        if (override != null) {
            setLogDirectoryOverride("");
        }
        // Decoded once here so initialize can use the name without decoding it again.
        logDirProperty = decode("");
        level = Level.INFO;
        readonly = false;
    }

    /**
     * Read-only mode disables SBLogger and skips every later step, including the Log4j2
     * reconfigure.
     */
    public static void initialize(boolean ro) {
        String override = getLogDirectoryOverride();
        readonly = ro;
        SBLogger.disabled = ro;

        if (ro) return;

        // With no directory and no override there is nothing to configure, so Log4j2 is left as it
        // is.
        if (logDirectory == null && override == null) {
            return;
        }

        // The property is set only when no override is present.
        if (logDirectory != null && override == null) {
            System.setProperty(logDirProperty, logDirectory);
        }

        // Create the directory if it doesn't exist and no override is set
        File logDir = new File(logDirectory);
        if (!logDir.exists()  && override == null) {
            logDir.mkdirs();
        }

        // Reconfigure the Log4j2 configuration directly
        Configurator.reconfigure();
    }

    public static void shutdown() {
    }

    /**
     * Builds a new SBLogger on every call, with no caching.
     */
    public static SBLogger getLogger(String cls) {
        return new SBLogger(cls);
    }
    public static void setLogDirectoryOverride(String value) {
        logDirectoryOverride = value;
    }

    public static String getLogDirectoryOverride() {
        return logDirectoryOverride;
    }

    private static int counter;

    public static int getCounter() {
        return counter;
    }

    public static void setCounter(int value) {
        counter = value;
    }

    private static int flag;

    public static int getFlag() {
        return flag;
    }

    private static int mode;
    private static int count;

    public static int getMode() {
        return mode;
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int value) {
        count = value;
    }

    /**
     * Uses the same 7-mask cycle scheme as ElasticBulkProcessor.unpack, with a fixed key of 66 and
     * different masks. The result is interned.
     */
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        for (int i=0;i<chars.length;i++) {
            int mask;
            switch(i%7) {
                case 0: mask = 28;
                    break;

                case 1: mask = 91;
                    break;

                case 2: mask = 42;
                    break;

                case 3: mask = 56;
                    break;

                case 4: mask = 83;
                    break;

                case 5: mask = 23;
                    break;

                default: mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (66 ^ mask));
        }
        return new String(chars).intern();
    }
}
