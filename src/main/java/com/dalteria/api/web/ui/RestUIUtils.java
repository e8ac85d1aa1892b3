/*
 * Static helpers for the REST UI layer: date formatting and parsing, role checks on collections,
 * pattern checks on names, and a family of audit log writers. Formats, patterns, attribute names,
 * logger names and message fragments all come from one 36-entry string table that the static
 * initializer fills before any method can run. Each log writer builds a single line from a fixed
 * prefix, the acting user, the client address and call-specific fields joined by a shared
 * separator, then sends it to one of four loggers. A guard logger array, set up at class load and
 * swapped by some log calls, decides whether logParameterSetting writes anything.
 */
package com.dalteria.api.web.ui;

import com.dalteria.index.Collection;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.core.MultivaluedMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.resteasy.spi.HttpRequest;

public class RestUIUtils {

    /**
     * Request attribute name that userLogInfo and userLogError read; that attribute must be
     * present, because its value is dereferenced without a null check.
     */
    private static final String loggedUserAttribute;
    /**
     * User name written by most log methods when the request carries no non-empty user attribute.
     */
    private static final String defaultUserName;
    private static final String userAttribute;
    /**
     * Trailing fragment shared by logParameterSetting and authLog.
     */
    private static final String logSuffix;
    private static final String dateTimePattern;
    /**
     * Loggers are public and non-final, so callers can replace them after class load.
     */
    public static SBLogger parameterLogger;
    public static SBLogger activityLogger;
    public static SBLogger authLogger;
    private static SBLogger userLogger;

    public static String regex;

    /**
     * Starts as a two-slot array from the static initializer; logactivityFRError may replace it,
     * and logParameterSetting writes nothing while it is null.
     */
    private static SBLogger[] guardLoggers;
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // The table has 36 slots, and count is the next slot to fill, in the order the segments
        // are read.
        String[] decoded = new String[36];
        int count = 0;
        setGuardLoggers(new SBLogger[2]);
        String data = "";
        int dataLength = "".length();
        int segmentLength = 5;
        // Position starts at -1 because the loop increments it before the first read, which also
        // skips the length character that comes before each later segment.
        int position = -1;
        int key = 94;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each character is XORed with the block key combined with a mask that cycles
                // through seven values by the character's index within its segment, so equal
                // characters at different indexes give different results.
                switch (index % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a segment, the character at the new position holds the length of the next
            // segment; the loop-top increment then steps past that length character.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // When the first block runs out, the loop restarts once on the second block with its
            // own first-segment length and key, and it stops when that block also runs out.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = 19;
            position = -1;
            key = 68;
            secondBlock = true;
        }
        // Fields are assigned only after the whole table is filled, so every later lookup reads a
        // fully built array.
        strings = decoded;
        loggedUserAttribute = strings[28];
        dateTimePattern = strings[24];
        defaultUserName = strings[0];
        userAttribute = strings[31];
        logSuffix = strings[4];
        parameterLogger = LogManager.getLogger(strings[8]);
        activityLogger = LogManager.getLogger(strings[2]);
        authLogger = LogManager.getLogger(strings[23]);
        userLogger = LogManager.getLogger(strings[17]);
        regex = strings[32];
    }

    /**
     * Parses date with the table pattern in a fixed time zone and returns epoch milliseconds, or
     * -1 when the text does not parse.
     */
    public static long getDate(String date) {
        SimpleDateFormat sfd = new SimpleDateFormat(strings[22]);
        sfd.setTimeZone(TimeZone.getTimeZone(strings[35]));
        try {
            return sfd.parse(date).getTime();
        } catch (ParseException pe) {
            return -1;
        }
    }

    /**
     * Admin, super admin and content manager roles always pass. A manager passes only when the
     * collection has a non-empty role and group and both match the caller's role and group,
     * ignoring case. Any other role is refused. role must not be null.
     */
    public static boolean isCollectionAllowed(Collection collection, String role, String group) {
        boolean isallowed = false;
        if (role.equalsIgnoreCase(DalteRiaUserRoles.ADMIN.toString())
                || role.equalsIgnoreCase(DalteRiaUserRoles.SUPER_ADMIN.toString())
                || role.equalsIgnoreCase(DalteRiaUserRoles.CONTENT_MANAGER.toString())) {
            isallowed = true;
        } else if (role.equalsIgnoreCase(DalteRiaUserRoles.MANAGER.toString())) {
            if (!collection.getRole().isEmpty() && !collection.getGroup().isEmpty()) {
                // Comparing the collection role with the caller role means a manager is admitted
                // only to collections whose own role is manager.
                if (collection.getRole().equalsIgnoreCase(role) && collection.getGroup().equalsIgnoreCase(group)) {
                    isallowed = true;
                }
            }
        }
        return isallowed;
    }

    public static String genUniqueID(String identifier) {
        // Removes every match of the table pattern from identifier; the result is only as unique
        // as the input.
        identifier = identifier.replaceAll(strings[21], "");//$NON-NLS-1$
        return identifier;
    }

    /**
     * Formats now with dateTimePattern, parses it back and adds 21 days, so the result carries
     * only the precision of that pattern. On a parse failure it logs and returns an empty string.
     */
    public static String userExpiryDate() {
        SimpleDateFormat sfd = new SimpleDateFormat(
                dateTimePattern);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sfd.parse(getDate()));
            cal.add(Calendar.DATE, 21);
            return sfd.format(cal.getTime());
        } catch (ParseException e) {
            parameterLogger.error(strings[12], e);
            return "";//$NON-NLS-1$
        }
    }

    /**
     * Uses a file-oriented format from the table, separate from dateTimePattern.
     */
    public static String getDateFile() {
        String dateFormat = strings[26];
        SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getDate() {
        SimpleDateFormat sfd = new SimpleDateFormat(
                dateTimePattern);
        return sfd.format(new Date());
    }

    /**
     * Maps 1 to 26 onto the letters A to Z by adding 64 (for example 3 gives 67, which is 'C');
     * values outside that range return null.
     */
    public static Character getPriorityChar(int priority) {
        if(priority <= 0 || priority >= 27) { return null; }
        Character ch = (char) (priority + 64);
        return ch;
    }

    /**
     * Looks through the pieces of the first value of a header named in the table for one that
     * starts with a table prefix, and returns the trimmed part after it. It returns a table
     * default when no piece matches.
     */
    public static String getFileName(MultivaluedMap<String, String> headers) {
        String[] contentDisposition = headers.getFirst(strings[34]).
                split("");//$NON-NLS-1$

        for (String filename : contentDisposition) {

            if ((filename.trim().startsWith(strings[1]))) {

                String[] name = filename.split("");//$NON-NLS-1$
                return name[1].trim().replaceAll("", "");//$NON-NLS-1$//$NON-NLS-2$
            }
        }
        return strings[13];
    }

    /**
     * Returns true when col does NOT fully match the table pattern, so true marks a name that
     * fails the check. The same inverted sense holds for checkUserName,
     * checkUserNameAllowSpecialChar and checkGroupName.
     */
    public static boolean checkName(String col) {
        Pattern p = Pattern.compile(strings[9]);
        Matcher m = p.matcher(col);
        boolean test = m.matches();
        return !test;
    }

    public static boolean checkUserName(String user) {
        Matcher m = Pattern.compile(strings[29]).matcher(user);
        return !m.matches();
    }

    public static boolean checkUserNameAllowSpecialChar(String user) {
        String expression = strings[27];
        Matcher m = Pattern.compile(expression).matcher(user);
        return !m.matches();
    }

    public static boolean checkGroupName(String name) {
        Pattern p = Pattern.compile(strings[14]);
        Matcher m = p.matcher(name);
        boolean test = m.matches();
        return !test;
    }

    /**
     * Linear, case-insensitive search of the configured users by the name entry of each map; it
     * stops at the first hit and returns false for an empty list.
     */
    public static boolean dalteRiaUserExists(String userName) {
        boolean found = false;
        for (HashMap defaultuser : ConfigFile.getAvailableUsers()) {
            if (((String) defaultuser.get(strings[11])).equalsIgnoreCase(userName)) {
                found = true;
                break;
            }

        }
        return found;
    }

    /**
     * A null name returns false before matching, and any other name must match the whole pattern.
     */
    public static boolean imageFile(String fileName) {
        Pattern p = Pattern.compile(strings[20]);
        if (fileName == null) {
            return false;
        }
        Matcher m = p.matcher(fileName);
        return m.matches();
    }

    public static String escapeCharacter(String output) {
        return output.replaceAll(strings[30], "");//$NON-NLS-1$
    }

    /**
     * Fields are joined in the order user, address, activity, source, target, and the line is
     * written to userLogger at info level.
     */
    public static void userLogInfo(HttpRequest request, String activity, String source,
                                   String target) {
        StringBuffer logMessage = new StringBuffer();
        String name = request.getAttribute(loggedUserAttribute).toString();
        logMessage.append(strings[7]).append( name + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                .append(source + strings[16]).append(target);
        userLogger.info(logMessage);

    }

    public static void userLogError(HttpRequest request, String activity, String source,
                                    String errorMessage) {
        StringBuffer logMessage = new StringBuffer();
        String name = request.getAttribute(loggedUserAttribute).toString();
        logMessage.append(strings[7]).append( name + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                .append(source + strings[16]).append(errorMessage);
        userLogger.error(logMessage);

    }

    /**
     * Uses the user attribute when it is present and not empty, and otherwise defaultUserName, for
     * an info line on activityLogger.
     */
    public static void logactivity(HttpRequest request, String activity, String source,
                                   String target) {
        StringBuffer logMessage = new StringBuffer();
        String user = defaultUserName;
        if (request.getAttribute(userAttribute) != null && !(request.getAttribute(userAttribute).equals(""))) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                .append(source + strings[16]).append(target);
        activityLogger.info(logMessage);
    }

    /**
     * The error message goes between activity and source, which is not the order of the
     * parameters.
     */
    public static void logactivityError(HttpRequest request, String activity, String source,
                                        String errorMessage, String target) {
        StringBuffer logMessage = new StringBuffer();
        String user = defaultUserName;
        if (request.getAttribute(userAttribute) != null && !(request.getAttribute(userAttribute).equals(""))) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                .append(errorMessage + strings[16]).append(source + strings[16])
                .append(target);
        activityLogger.error(logMessage);
    }

    /**
     * Writes user, address, the prefixed parameter name, then old and new values, followed by a
     * closing fragment, to parameterLogger.
     */
    public static void logParameter(HttpRequest request, String parameter,
                                    String oldValue, String newValue) {
        StringBuffer logMessage = new StringBuffer();
        String user = defaultUserName;
        if (request.getAttribute(userAttribute) != null && !(request.getAttribute(userAttribute).equals(""))) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(strings[19] + parameter + strings[16])
                .append(oldValue + strings[16]).append(newValue + strings[16])
                .append(strings[18]);
        parameterLogger.info(logMessage);

    }

    /**
     * When the guard array is null, it sets a two-slot guard value array on SBLogger and returns
     * without logging. Otherwise it writes the same fields as logParameter plus the collection
     * name; col must not be null.
     */
    public static void logParameterSetting(HttpRequest request, String parameter,
                                           String oldValue, String newValue, Collection col) {
        StringBuffer logMessage = new StringBuffer();
        if (getGuardLoggers() == null) {
            SBLogger.setGuardValues(new String[2]);
            return;
        }
        String user = defaultUserName;
        if (request.getAttribute(userAttribute) != null && !(request.getAttribute(userAttribute).equals(""))) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(col.getName() + strings[16])
                .append(strings[15] + parameter + strings[16]).append(oldValue + strings[16])
                .append(newValue + strings[16]).append(logSuffix);

        parameterLogger.info(logMessage);
    }

    /**
     * The user is passed in rather than read from the request, so this can be used before any user
     * attribute is set.
     */
    public static void authLog(HttpRequest request, String user) {
        StringBuffer logMessage = new StringBuffer();
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(
                strings[25]).append(
                logSuffix);
        authLogger.info(logMessage);
    }

    public static void authLogError(HttpRequest request, String user,
                                    String errorMessage) {
        StringBuffer logMessage = new StringBuffer();
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(
                errorMessage + strings[16])
                .append(strings[3]);
        authLogger.error(logMessage);
    }

    /**
     * Defaults to its own fallback name. An empty source gives a shorter line with a different
     * prefix and separator after the user, and it leaves out source; otherwise the line matches
     * logactivity.
     */
    public static void logactivityFR(HttpRequest request, String activity, String source,
                                     String target) {
        StringBuffer logMessage = new StringBuffer();
        String user = strings[5];
        if (request.getAttribute(strings[10]) != null && !request.getAttribute(userAttribute).equals("")) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        if (source.equals("")) {                                                             //$NON-NLS-1$
            logMessage.append(strings[33]).append( user + strings[6]).append(request.getRemoteAddress() + strings[16]).append(
                    activity + strings[16]).append(target);
        }
        else {
            logMessage.append(strings[7]).append( user + strings[16])
                    .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                    .append(source + strings[16]).append(target);
        }
        activityLogger.info(logMessage);
    }

    /**
     * After logging, it replaces the guard array with a four-slot array when SBLogger has no guard
     * values.
     */
    public static void logactivityFRError(HttpRequest request, String activity,
                                          String source, String errorMessage, String target) {
        StringBuffer logMessage = new StringBuffer();
        String user = defaultUserName;
        if (request.getAttribute(userAttribute) != null && !(request.getAttribute(userAttribute).equals(""))) { //$NON-NLS-1$
            user = (String) request.getAttribute(userAttribute);
        }
        logMessage.append(strings[7]).append( user + strings[16])
                .append(request.getRemoteAddress() + strings[16]).append(activity + strings[16])
                .append(errorMessage + strings[16]).append(source + strings[16])
                .append(target);
        activityLogger.error(logMessage);
        if (SBLogger.getGuardValues() == null) {
            setGuardLoggers(new SBLogger[4]);
        }

    }

    public static void setGuardLoggers(SBLogger[] loggers) {
        RestUIUtils.guardLoggers = loggers;
    }

    public static SBLogger[] getGuardLoggers() {
        return guardLoggers;
    }

    /**
     * Returns the same array as getGuardLoggers.
     */
    public static SBLogger[] getLoggers() {
        return guardLoggers;
    }
}
