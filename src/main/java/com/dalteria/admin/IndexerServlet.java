/*
 * Handles GET and POST through one path. One value of the method parameter gets a JSON reply
 * carrying MemoryMonitor.isCrawlAllowed, the collection name and the collection id; in live mode
 * that reply ends the request. Otherwise the request clears a session attribute, runs a collection
 * action, and is redirected to a URL built from two request parameters. processCollectionAction
 * picks reindex, stop, refresh or clear for a collection id and records each through logAccess,
 * which writes only in live mode. Clearing also empties Hazelcast maps and stops the feed tied to
 * the collection type. Parameter names, keys and messages all come from lookupStrings, filled at
 * class load.
 */
package com.dalteria.admin;

import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.MemoryMonitor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class IndexerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private SBLogger errorLogger;
    private SBLogger infoLogger;
    private static final String sessionAttrKey;
    private static final String actionSuffix;
    private static final String[] lookupStrings;
    
    /**
     * Both loggers stay null until the container calls init.
     */
    public IndexerServlet() {
        this.errorLogger = null;
        this.infoLogger = null;
    }
    
    @Override
    public void init() throws ServletException {
        // The error logger is named by entry 44 and the info logger by entry 1.
        this.errorLogger = LogManager.getLogger(IndexerServlet.lookupStrings[44]);
        this.infoLogger = LogManager.getLogger(IndexerServlet.lookupStrings[1]);
    }
    
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        this.doGetOrPost(request, response);
    }
    
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        this.doGetOrPost(request, response);
    }
    
    public void doGetOrPost(final HttpServletRequest request, final HttpServletResponse response) {
        final boolean isLive = AWSManager.isLive();
        try {
            try {
                // Encodings are set before any getParameter call, because the request encoding has
                // no effect once parameters have been read.
                request.setCharacterEncoding(IndexerServlet.lookupStrings[21]);
                response.setCharacterEncoding(IndexerServlet.lookupStrings[23]);
            }
            catch (UnsupportedEncodingException e2) {
                this.errorLogger.errorWithClassInfo(IndexerServlet.lookupStrings[41] + e2.getMessage(), e2, false, IndexerServlet.class);
            }
            final String method = request.getParameter(IndexerServlet.lookupStrings[13]);
            final String collectionName = request.getParameter(IndexerServlet.lookupStrings[33]);
            final String collectionId = request.getParameter(IndexerServlet.lookupStrings[17]);
            if (method.equals(IndexerServlet.lookupStrings[6])) {
                response.setContentType(IndexerServlet.lookupStrings[36]);
                final JSONObject json = new JSONObject();
                json.put(IndexerServlet.lookupStrings[26], MemoryMonitor.isCrawlAllowed());
                json.put(IndexerServlet.lookupStrings[7], collectionName);
                json.put(IndexerServlet.lookupStrings[39], collectionId);
                try {
                    response.getWriter().println(json.toString());
                }
                catch (IOException e) {
                    this.errorLogger.error(IndexerServlet.lookupStrings[15], e);
                }
                // Outside live mode, execution continues past the JSON reply into the action and
                // redirect below.
                if (isLive) {
                    return;
                }
            }
            // getSession(true) creates a session when none exists, so the attribute removal always
            // has a session to act on.
            final HttpSession iSession = request.getSession(true);
            iSession.removeAttribute(IndexerServlet.lookupStrings[0]);
            this.processCollectionAction(request, response);
            final String locStr = request.getParameter(IndexerServlet.lookupStrings[34]);
            final String collName = request.getParameter(IndexerServlet.lookupStrings[4]);
            // The target is entry 3, then the loc parameter, entry 43 and the collection
            // parameter. A missing parameter is appended as the text "null".
            final String urlString = new StringBuilder().append(IndexerServlet.lookupStrings[3]).append(locStr).append(IndexerServlet.lookupStrings[43]).append(collName).toString();
            // Debug text is built only outside live mode or when debug logging is enabled.
            if (!isLive || this.errorLogger.isDebugEnabled()) {
                this.errorLogger.debug(IndexerServlet.lookupStrings[46] + urlString);
            }
            response.sendRedirect(urlString);
        }
        catch (Exception e) {
            // Any exception from the steps above, including CollectionException from the action,
            // is logged here. If it happens before sendRedirect, no redirect is sent.
            this.errorLogger.errorWithClassInfo("", e, false, IndexerServlet.class);
        }
    }
    
    private void logAccess(final HttpServletRequest request, final String action, final String collectionName, final String infoText) {
        final boolean isLive = AWSManager.isLive();
        final StringBuffer log = new StringBuffer();
        final HttpSession iSession = request.getSession(true);
        String asuUserId = IndexerServlet.lookupStrings[37];
        // Outside live mode nothing is logged, although a session has already been created above.
        if (!isLive) {
            return;
        }
        // The user id comes from attribute 31 only when attribute 12 is present and attribute 31
        // is non-empty. Otherwise the entry 37 default stays.
        if (iSession.getAttribute(IndexerServlet.lookupStrings[12]) != null && !iSession.getAttribute(IndexerServlet.lookupStrings[31]).equals("")) {
            asuUserId = (String)iSession.getAttribute(IndexerServlet.lookupStrings[31]);
        }
        // The line reads entry 8, user id, entry 2, remote address, and then action, collection
        // name and info text, with entry 29 after each of the last three.
        log.append(IndexerServlet.lookupStrings[8])
                .append("" + asuUserId + IndexerServlet.lookupStrings[2]).append("" + request.getRemoteAddr() + IndexerServlet.lookupStrings[29]).append("" + action + IndexerServlet.lookupStrings[29]).append("" + collectionName + IndexerServlet.lookupStrings[29])
                .append("" + infoText);
        this.infoLogger.info(log);
    }
    
    private void processCollectionAction(final HttpServletRequest request, final HttpServletResponse response) throws CollectionException {
        final CollectionManager collManager = CollectionManager.getInstance();
        final boolean isLive = AWSManager.isLive();
        String collectionActionForIndexing = request.getParameter(IndexerServlet.lookupStrings[20]);
        if (!isLive || this.errorLogger.isDebugEnabled()) {
            this.errorLogger.debug(IndexerServlet.lookupStrings[18] + collectionActionForIndexing);
        }
        // Outside live mode the action parameter itself serves as the collection id. In live mode
        // the id comes from parameter 35, and a null action becomes empty so the equals checks
        // below cannot fail on null.
        String collectionId = collectionActionForIndexing;
        if (isLive) {
            if (collectionActionForIndexing == null) {
                collectionActionForIndexing = "";
            }
            collectionId = request.getParameter(IndexerServlet.lookupStrings[35]);
        }
        // parseInt throws NumberFormatException for a null or non-numeric id. That exception
        // reaches doGetOrPost's catch before any action runs.
        final String collectionName = collManager.getCollectionName(Integer.parseInt(collectionId));
        // The flag first holds the debug-enabled state. Outside live mode it keeps that value, so
        // the clear block runs whenever debug logging is on. In live mode it is reassigned below
        // from the action.
        boolean clearRequested = this.errorLogger.isDebugEnabled();
        if (isLive) {
            if (clearRequested) {
                this.errorLogger.debug(IndexerServlet.lookupStrings[19] + collectionId);
            }
            // Each action value is compared separately, and each match logs the access before
            // calling the manager.
            if (collectionActionForIndexing.equals(IndexerServlet.lookupStrings[32])) {
                this.logAccess(request, IndexerServlet.lookupStrings[10], collectionName, IndexerServlet.lookupStrings[30]);
                collManager.reindex(Integer.parseInt(collectionId));
            }
            if (collectionActionForIndexing.equals(IndexerServlet.lookupStrings[40])) {
                this.logAccess(request, IndexerServlet.lookupStrings[38], collectionName, IndexerServlet.lookupStrings[9]);
                collManager.stopindex(Integer.parseInt(collectionId));
            }
            if (collectionActionForIndexing.equals(IndexerServlet.lookupStrings[24])) {
                try {
                    this.logAccess(request, IndexerServlet.lookupStrings[14], collectionName, IndexerServlet.lookupStrings[9]);
                    collManager.refresh(Integer.parseInt(collectionId));
                }
                catch (NumberFormatException | IOException e) {
                    this.errorLogger.errorWithClassInfo(IndexerServlet.lookupStrings[45] + collectionId + IndexerServlet.lookupStrings[22] + e.getMessage(), e, false, IndexerServlet.class);
                }
            }
            // In live mode the clear runs only when the action equals entry 25.
            clearRequested = collectionActionForIndexing.equals(IndexerServlet.lookupStrings[25]);
        }
        if (clearRequested) {
            final Collection currColl = collManager.getCollection(Integer.parseInt(collectionId));
            this.logAccess(request, IndexerServlet.lookupStrings[27], collectionName, IndexerServlet.lookupStrings[9]);
            currColl.clear();
            // Outside live mode, a type-105 collection has its name-keyed map on instance 16
            // emptied. All four feed kinds are then stopped whatever the type, and the method
            // returns before the type-specific steps below.
            if (!isLive) {
                if (currColl.getCollectionType() == 105) {
                    Hazelcast.getHazelcastInstanceByName(IndexerServlet.lookupStrings[16]).getMap(currColl.getName() + IndexerServlet.lookupStrings[11]).clear();
                }
                currColl.stopMongoDBCollection();
                currColl.stopCSVCollection();
                currColl.stopAmazonS3Collection();
                currColl.stopSharePointCollection();
                return;
            }
            if (currColl.getCollectionType() == 105) {
                // For type 105 the map name is entry 5 formatted with the numeric id, plus entry
                // 28, on instance 42. The database river is then stopped.
                final String tableName = String.format(IndexerServlet.lookupStrings[5], Integer.parseInt(collectionId));
                Hazelcast.getHazelcastInstanceByName(IndexerServlet.lookupStrings[42]).getMap(tableName + IndexerServlet.lookupStrings[28]).clear();
                currColl.stopDBRiver();
            }
            if (currColl.getCollectionType() == 101) {
                // Type 101 instead clears the map named by collection name plus entry 11 on
                // instance 16.
                Hazelcast.getHazelcastInstanceByName(IndexerServlet.lookupStrings[16]).getMap(currColl.getName() + IndexerServlet.lookupStrings[11]).clear();
            }
            // Each listed type stops only its own feed. Types 101, 105 and any others fall to
            // default.
            switch (currColl.getCollectionType()) {
                case 108: {
                    currColl.stopCSVCollection();
                    break;
                }
                case 109: {
                    currColl.stopMongoDBCollection();
                    break;
                }
                case 110: {
                    currColl.stopAmazonS3Collection();
                    break;
                }
                case 200: {
                    currColl.stopSharePointCollection();
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    static {
        // Decodes the lookup strings from two encoded parts; within a part, each piece after the first
        // takes its length from the character before it.
        final String[] verbs = new String[47];
        int count = 0;
        String tmp = "";
        int tmpIdx = "".length();
        int length = 13;
        int idx = -1;
        int seed = 75;
        boolean lastPart = false;
        while (true) {
            idx++;
            final char[] charArray = tmp.substring(idx, idx + length).toCharArray();
            for (int j = 0; j < charArray.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                // Each character is XORed with the seed combined with a mask cycling every seven
                // positions. The seed is 75 in the first part and 52 in the second.
                charArray[j] = (char)(charArray[j] ^ (seed ^ mask));
            }
            // count runs across both parts, so entries from the second part continue after those
            // from the first and fill the 47 slots.
            verbs[count++] = new String(charArray).intern();
            if ((idx += length) < tmpIdx) {
                length = tmp.charAt(idx);
                continue;
            }
            // When the first part is used up, the loop loads the second part with initial length
            // 29 and seed 52. It exits after that part ends.
            if (lastPart) {
                break;
            }
            tmp = "";
            tmpIdx = "".length();
            length = 29;
            idx = -1;
            seed = 52;
            lastPart = true;
        }
        lookupStrings = verbs;
        // Entries 9 and 31 are the same ones logAccess and processCollectionAction read directly
        // from the array.
        actionSuffix = IndexerServlet.lookupStrings[9];
        sessionAttrKey = IndexerServlet.lookupStrings[31];
    }
}
