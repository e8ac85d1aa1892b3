/*
 * Turns debug logging on and off at run time through Log4j's Configurator, for one component's
 * logger, any named logger, or the root logger. A name may be a Component's enum name, matched
 * ignoring case and resolved to its logger name, or any other logger name, which is used as given.
 * Levels set per logger are recorded so they can be listed, while root changes are tracked only by
 * a flag.
 */
package com.dalteria.logging;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Run-time debug switches of the application's components: sets the Log4j level of a component's
 * logger (DEBUG on, INFO off) or of the root logger, and remembers the levels it set.
 */
public final class DebugConfig {

    /** The components whose debug output can be switched, by logger name. */
    public enum Component {
        INDEX("com.dalteria.index"),
        SEARCH("com.dalteria.search"),
        SEARCH_AI("com.dalteria.searchai"),
        SCANNER("com.dalteria.scanner"),
        SECURITY("com.dalteria.security"),
        KNOWLEDGE_GRAPH("com.dalteria.kg"),
        VFS("com.dalteria.vfs"),
        HTTP_METRICS("com.dalteria.logging.HttpMetricsLogger");

        private final String loggerName;

        Component(String loggerName) {
            this.loggerName = loggerName;
        }

        public String getLoggerName() {
            return loggerName;
        }
    }

    /**
     * Holds only levels set through setLevel, and so through enableDebug and disableDebug; the
     * root level is never recorded here.
     */
    private static final Map<String, Level> levels = new ConcurrentHashMap<>();
    /**
     * Reflects the last call to enableGlobalDebug or disableGlobalDebug, not root level changes
     * made elsewhere.
     */
    private static volatile boolean globalDebug;

    private DebugConfig() {
    }

    /** Whether the named logger (or a component's enum name) logs at DEBUG or finer. */
    public static boolean isDebugEnabled(String name) {
        return LogManager.getLogger(loggerName(name)).isDebugEnabled();
    }

    public static void enableDebug(String name) {
        setLevel(loggerName(name), Level.DEBUG);
    }

    public static void disableDebug(String name) {
        // Switching off sets INFO rather than restoring the level the logger had before.
        setLevel(loggerName(name), Level.INFO);
    }

    /** A component's logger name or enum name. */
    public static boolean isValidComponent(String name) {
        for (Component c : Component.values()) {
            // Logger names must match exactly and enum names ignoring case: "search" and
            // "com.dalteria.search" are valid, "Com.Dalteria.Search" is not.
            if (c.getLoggerName().equals(name) || c.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static void enableGlobalDebug() {
        Configurator.setRootLevel(Level.DEBUG);
        globalDebug = true;
    }

    public static void disableGlobalDebug() {
        Configurator.setRootLevel(Level.INFO);
        globalDebug = false;
    }

    public static boolean isGlobalDebugEnabled() {
        return globalDebug;
    }

    public static void setLevel(String loggerName, Level level) {
        Configurator.setLevel(loggerName, level);
        levels.put(loggerName, level);
    }

    /** The levels set through this class, by logger name. */
    public static Map<String, String> getAllLevels() {
        // Copied into a sorted map of level names, so callers get a snapshot ordered by logger
        // name.
        Map<String, String> out = new TreeMap<>();
        levels.forEach((k, v) -> out.put(k, v.name()));
        return out;
    }

    private static String loggerName(String name) {
        for (Component c : Component.values()) {
            if (c.name().equalsIgnoreCase(name)) {
                return c.getLoggerName();
            }
        }
        // A name that is no enum constant is used unchanged as a logger name, so unknown names
        // still get a level set.
        return name;
    }
}
