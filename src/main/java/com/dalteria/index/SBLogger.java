package com.dalteria.index;

import org.apache.logging.log4j.Logger;

public class SBLogger {
    static boolean disabled;
    private Logger logger;
    private static String[] strings;
    private static String[] flags;
    private static final String[] messages;

    static {
        SBLogger.setStrings(new String[4]);

        String[] table = new String[4];
        int count = decodeBlock("", '\u0006', 82, table, 0);
        decodeBlock("", '\u000b', 80, table, count);
        messages = table;

        disabled = false;
    }

    // A block holds segments, each preceded by its length; the first length is passed in.
    private static int decodeBlock(String block, char firstLength, int key,
            String[] table, int count) {
        int[] mask = { 38, 89, 68, 40, 127, 113, 62 };
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = block.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
            }
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= block.length()) {
                return count;
            }
            length = block.charAt(position);
            position++;
        }
    }

    /**
     * @param name
     */
    public SBLogger(String name) {

        if (!disabled)
            logger = org.apache.logging.log4j.LogManager.getLogger(name);
    }

    public boolean isDebugEnabled() {

        if (LogManager.getLogDirectoryOverride() == null && logger == null) {
            return false;
        }

        return logger.isDebugEnabled();
    }

    public void debug(Object msg) {

        if (logger != null) {
            logger.debug(msg);
        }
    }

    public void debug(Object msg, Throwable t) {

        if (LogManager.getLogDirectoryOverride() == null && logger == null) {
            return;
        }

        logger.debug(msg, t);
    }

    public void info(Object msg) {

        if (logger != null) {
            logger.info(msg);
        }
    }

    public void info(Object msg, Throwable t) {

        if (logger != null) {
            logger.info(msg, t);
        }
    }

    public void warn(Object msg) {

        if (logger != null) {
            logger.warn(msg);
        }
    }

    public void warn(Object msg, Throwable t) {

        if (LogManager.getLogDirectoryOverride() == null && logger == null) {
            return;
        }

        logger.warn(msg, t);
    }

    public void error(Object msg) {

        if (logger != null) {
            logger.error(msg);
        }
    }

    public void error(Object msg, Throwable t) {

        if (logger != null) {
            logger.error(msg, t);
        }
    }

    public void errorWithClassInfo(Object msg, Throwable t,
            boolean isPrintFullTrace, Object cls) {

        if (logger == null)

            return;

        String methodName = SBLogger.messages[3];
        StackTraceElement element[] = t.getStackTrace();

        if (element.length > 0)
            methodName = element[0].getMethodName();
        String message = String.valueOf(msg);
        String throwableMessage = t.getClass().getName();

        String cName = ((Class) cls).getName();
        String errorMsg = t.getMessage();
        this.error(message + SBLogger.messages[1]
                + throwableMessage + SBLogger.messages[2] + cName
                + methodName + SBLogger.messages[0] + errorMsg + "",
                t);

    }

    public static void setStrings(String s[]) {
        SBLogger.strings = s;
    }

    public static String[] getStrings() {
        return SBLogger.strings;
    }

    /** The string table of the loggers, as the guard of the callers (null before it is set). */
    public static String[] getGuard() {
        return SBLogger.strings;
    }

    /** The string table, as read by the guards of the document parsers (null before it is set). */
    public static String[] getGuardValue() {
        return SBLogger.strings;
    }

    public static String[] getGuardValues() {
        return SBLogger.strings;
    }

    public static void setStringTable(String[] s) {
        SBLogger.strings = s;
    }

    public static void setGuardValues(String[] s) {
        SBLogger.strings = s;
    }

    public static String[] getMarkers() {
        return SBLogger.strings;
    }

    public static void setMarkers(String[] s) {
        SBLogger.strings = s;
    }

    /** Scope tag of the loggers' guards: null until the string table is set. */
    public static String getScopeTag() {
        return SBLogger.strings == null ? null : "";
    }

    public static void setFlags(String[] f) {
        SBLogger.flags = f;
    }

    public static String[] getFlags() {
        return SBLogger.flags;
    }

    // further guards of the connectors, over the same string table
    public static String[] getCachedStrings() {
        return SBLogger.strings;
    }

    public static void setCachedStrings(String[] s) {
        SBLogger.strings = s;
    }

    public static String[] getFlowMarkers() {
        return SBLogger.strings;
    }

    public static void setFlowMarkers(String[] s) {
        SBLogger.strings = s;
    }

    public static String[] getGuardState() {
        return SBLogger.strings;
    }

    public static void setGuardState(String[] s) {
        SBLogger.strings = s;
    }

    public static String[] getGuardTokens() {
        return SBLogger.strings;
    }

    public static void setFlowState(String[] s) {
        SBLogger.strings = s;
    }

    private static SBLogger instance;

    /** A shared logger (non-null, so the callers' guards take their normal paths). */
    public static synchronized SBLogger instance() {
        if (instance == null) {
            instance = new SBLogger(SBLogger.class.getName());
        }
        return instance;
    }

    private static String[] registry;

    public static void setRegistry(String[] r) {
        SBLogger.registry = r;
    }

    private static SBLogger[] loggers;

    /** Loggers the file connectors share: null, as nothing sets them. */
    public static SBLogger[] getLoggers() {
        return SBLogger.loggers;
    }

    // guards of the VFS requests and the search encoder, over a state table of their own (null until set)
    private static String[] state;

    public static String[] getState() {
        return SBLogger.state;
    }

    public static void setState(String[] s) {
        SBLogger.state = s;
    }

    public static void processArgs(String[] s) {
        SBLogger.state = s;
    }

    // guards of the scheduler and the CFML beans, over the string table
    public static String[] getFlowState() {
        return SBLogger.strings;
    }

    public static String[] strings() {
        return SBLogger.strings;
    }

    // guards of the agents' model classes, over the string table (null until set)
    public static void update(String[] s) {
        SBLogger.strings = s;
    }

    public static void configure(String[] s) {
        SBLogger.strings = s;
    }

    public static void trace(String[] s) {
        SBLogger.strings = s;
    }

    public static void setScopes(String[] s) {
        SBLogger.strings = s;
    }

    public static String[] getFlowMarker() {
        return SBLogger.strings;
    }

    /** The shared logger (non-null). */
    public static SBLogger getInstance() {
        return instance();
    }
}
