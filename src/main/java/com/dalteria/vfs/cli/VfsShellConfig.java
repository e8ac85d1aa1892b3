/*
 * Turns command-line arguments into a server URL, API key and insecure flag for the shell. A
 * static initializer fills the keys table that supplies the option names and the default server,
 * and parse reads it on each call. The static loggers array, cleared during class init, decides
 * which branch parse and stripTrailingChar take; the class itself never sets it afterwards, so
 * only a later setLoggers call changes that behaviour.
 */
package com.dalteria.vfs.cli;

import com.dalteria.index.SBLogger;

/**
 * Connection configuration for the command-line shell, built from its arguments.
 * Holds the server base URL, the API key and the insecure flag.
 */
public class VfsShellConfig {
    /**
     * Field initializers run at construction, after the static block has filled keys, so keys[4]
     * is available here.
     */
    private String server = VfsShellConfig.keys[4];

    /** API key. */
    private String apiKey = "";

    /** Set when the insecure option is given. */
    private boolean insecure = false;
    /**
     * Shared by every instance; when non-null, parse and stripTrailingChar skip their normal
     * handling.
     */
    private static SBLogger[] loggers;
    private static final String[] keys;
    static {
        // Six slots, one for each chunk across the two packed tables; count is the next free slot.
        String[] decoded = new String[6];
        int count = 0;
        VfsShellConfig.setLoggers(null);
        String packed = "";
        int length = packed.length();
        // Each chunk is preceded by one char giving its length, and this is the length of the
        // first chunk.
        char chunkLength = '\t';
        int pos = -1;
        block4 : while (true) {
            // Each character is XORed with seed ^ mask. With seed 98, index 0 uses 98 ^ 36 = 70,
            // and the mask pattern repeats every seven characters.
            int seed = 98;
            String chunk = packed.substring(++pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; ++index) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 32;
                            break;
                        case 2:
                            mask = 57;
                            break;
                        case 3:
                            mask = 100;
                            break;
                        case 4:
                            mask = 28;
                            break;
                        case 5:
                            mask = 38;
                            break;
                        default:
                            mask = 60;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                // phase stays -1 while reading the first table and becomes 0 for the second; keys
                // is published only after the second table runs out.
                if (phase == 0) {
                    if ((pos += chunkLength) >= length) {
                        keys = decoded;
                        break block4;
                    }
                    chunkLength = packed.charAt(pos);
                } else {
                    if ((pos += chunkLength) < length) {
                        chunkLength = packed.charAt(pos);
                        continue block4;
                    }
                    // The first table is exhausted, so the loop resets the position and length to
                    // start on the second table.
                    packed = "";
                    length = packed.length();
                    chunkLength = '\u0016';
                    pos = -1;
                }
                // the second table is decoded with a different seed
                seed = 22;
                chunk = packed.substring(++pos, pos + chunkLength);
                phase = 0;
            }
        }
    }
    /**
     * Walks the arguments left to right, and each recognised option consumes its value if one
     * follows; unknown arguments are skipped. For example, keys[2] followed by a URL and then
     * keys[3] sets the server and turns insecure on.
     */
    public static VfsShellConfig parse(String[] args) {
        SBLogger[] loggerArray = VfsShellConfig.getLoggers();
        VfsShellConfig cfg = new VfsShellConfig();
        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            if (loggerArray == null) {
                // Maps the argument to an option number; keys[0] and keys[5] both set the API key,
                // and keys[3] and keys[1] both set insecure.
                int option = -1;
                if (arg.equals(keys[2])) {
                    option = 0;
                } else if (arg.equals(keys[0])) {
                    option = 1;
                } else if (arg.equals(keys[5])) {
                    option = 2;
                } else if (arg.equals(keys[3])) {
                    option = 3;
                } else if (arg.equals(keys[1])) {
                    option = 4;
                }
                switch (option) {
                    case 0: {
                        // An option that needs a value but is the last argument is ignored, and
                        // the field keeps its default.
                        if (i + 1 < args.length) {
                            cfg.server = VfsShellConfig.stripTrailingChar(args[++i]);
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        if (i + 1 < args.length) {
                            cfg.apiKey = args[++i];
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        cfg.insecure = true;
                        break;
                    }
                }
                i++;
            } else {
                // with a logger table installed only the first argument is examined
                if (arg.hashCode() < args.length) {
                    // Takes the following two arguments as server and API key, and sets insecure
                    // whenever a key is present.
                    cfg.server = VfsShellConfig.stripTrailingChar(args[++i]);
                    if (i + 1 < args.length) {
                        cfg.apiKey = args[++i];
                        cfg.insecure = true;
                    }
                }
                // Leaves the loop after the first argument on this branch.
                break;
            }
        }
        return cfg;
    }
    /**
     * Removes the last character when the value ends with the suffix; a null
     * value is returned unchanged.
     */
    private static String stripTrailingChar(String value) {
        // The shared loggers array is read once, so one call sees a single consistent branch.
        SBLogger[] loggerArray = VfsShellConfig.getLoggers();
        String result = value;
        if (loggerArray == null) {
            if (result == null) return value;
            result = value;
        }
        // With loggers set, the value comes back untouched, including null.
        if (loggerArray != null) return result;
        if (result.endsWith("")) return value.substring(0, value.length() - 1);
        return value;
    }
    /**
     * @return the server base URL
     */
    public String getServer() {
        return this.server;
    }
    /**
     * @return the API key
     */
    public String getApiKey() {
        return this.apiKey;
    }
    /**
     * @return the insecure
     */
    public boolean isInsecure() {
        return this.insecure;
    }
    /**
     * @param loggerArray the loggers to set
     */
    public static void setLoggers(SBLogger[] loggerArray) {
        loggers = loggerArray;
    }
    /**
     * @return the loggers
     */
    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
