package com.dalteria.vfs.exec;

import com.dalteria.index.SBLogger;

/**
 * Configuration for VFS script execution. Values are read from JVM system
 * properties, with a default for each.
 */
public final class VfsExecConfig {
    private static final String[] keys;
    static {
        String[] decoded = new String[28];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0003';
        int pos = -1;
        block4 : while (true) {
            int seed = 77;
            String chunk = packed.substring(++pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; ++index) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 121;
                            break;
                        case 1:
                            mask = 114;
                            break;
                        case 2:
                            mask = 48;
                            break;
                        case 3:
                            mask = 35;
                            break;
                        case 4:
                            mask = 60;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 18;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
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
                    packed = "";
                    length = packed.length();
                    chunkLength = '\n';
                    pos = -1;
                }
                // the second table is decoded with a different seed
                seed = 36;
                chunk = packed.substring(++pos, pos + chunkLength);
                phase = 0;
            }
        }
    }
    private VfsExecConfig() {}

    /** Whether script execution is enabled. */
    public static boolean isEnabled() {
        String[] keys = VfsExecConfig.keys;
        return Boolean.parseBoolean(VfsExecConfig.readProperty(keys[14], keys[9]));
    }

    /** Executable used to launch containers. */
    public static String dockerBin() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[27], keys[10]);
    }

    /** The configured container runtime; empty when not set. */
    public static String containerRuntime() {
        return VfsExecConfig.readProperty(VfsExecConfig.keys[3], "");
    }

    /** Container image used to run scripts. */
    public static String image() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[5], keys[12]);
    }

    /** Working directory for script runs. */
    public static String workDir() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[21], System.getProperty(keys[16], keys[2]) + keys[13]);
    }

    public static String memory() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[11], keys[24]);
    }

    public static String cpus() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[22], keys[0]);
    }

    public static String pids() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[20], keys[7]);
    }

    /** Default per-run timeout (seconds). */
    public static int defaultTimeoutSec() {
        String[] keys = VfsExecConfig.keys;
        int timeout = VfsExecConfig.parseIntOrDefault(VfsExecConfig.readProperty(keys[19], keys[6]), 30);
        return VfsExecConfig.clampTimeout(timeout);
    }

    /** Hard ceiling on any caller-supplied timeout. */
    public static int clampTimeout(int requested) {
        SBLogger[] loggerArray = VfsScriptExecutor.getLoggers();
        String[] keys = VfsExecConfig.keys;
        int maxTimeout = VfsExecConfig.parseIntOrDefault(VfsExecConfig.readProperty(keys[1], keys[17]), 300);
        int timeout = requested;
        if (loggerArray == null) {
            if (timeout <= 0) {
                return VfsExecConfig.parseIntOrDefault(VfsExecConfig.readProperty(keys[26], keys[4]), 30);
            }
            timeout = Math.min(requested, maxTimeout);
        }
        if (SBLogger.getStrings() == null) {
            VfsScriptExecutor.setLoggers(new SBLogger[1]);
        }
        return timeout;
    }

    /** Cap (bytes) on captured stdout/stderr. */
    public static long outputCapBytes() {
        return VfsExecConfig.parseLongOrDefault(VfsExecConfig.readProperty(VfsExecConfig.keys[25], String.valueOf(0x100000)), 0x100000L);
    }

    public static String network() {
        return VfsExecConfig.readProperty(VfsExecConfig.keys[8], "");
    }

    /** True when a network is configured. */
    public static boolean networkConfigured() {
        SBLogger[] loggerArray = VfsScriptExecutor.getLoggers();
        boolean configured = VfsExecConfig.network().trim().isEmpty();
        if (loggerArray == null) {
            configured = !configured;
        }
        return configured;
    }

    /** Base URL of the API. */
    public static String apiBaseUrl() {
        String[] keys = VfsExecConfig.keys;
        return VfsExecConfig.readProperty(keys[15], keys[23]);
    }

    private static String readProperty(String name, String defaultValue) {
        return System.getProperty(VfsExecConfig.keys[18] + name, defaultValue);
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    private static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }
}
