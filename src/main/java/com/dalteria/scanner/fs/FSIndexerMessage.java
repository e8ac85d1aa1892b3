package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FSIndexerMessage {

    private File file;

    private Collection collection;

    private String currentRootURL;

    private String currentDomain;

    private Hashtable formatProperties = new Hashtable();

    private Properties scannerSettings = new Properties();

    private Hashtable currentIndex = new Hashtable();

    private SBLogger iLogger = null;
    private SBLogger sLogger = null;
    private boolean debug = false;

    private String charset;

    private ArrayList rootURLs;

    private ArrayList allowRootFilters;

    private ArrayList disallowRootFilters;

    private CodepageDetectorProxy detector = null;

    private static String sharedKey = null;

    public void init() {
        boolean shared = FSIndexerMessage.sharedKey != null ? true : false;
        iLogger = LogManager.getLogger(STRINGS[2]);
        sLogger = LogManager.getLogger(STRINGS[3]);
        if (!shared && allowRootFilters.size() == 0) {
            allowRootFilters.add(STRINGS[0]);
        }
        formatProperties.keys();


        String log;
        Properties cProps = collection.getSettings();
        log = cProps.getProperty(STRINGS[1]);
        if (!shared && log == null) {
            log = STRINGS[4];
        }
        boolean debugLevel = log.equals(STRINGS[5]);
        if (!shared) {
            if (debugLevel) {
                debug = true;
            }
            detector = CodepageDetectorProxy.getInstance();
            detector.add(new ParsingDetector(false));
            detector.add(JChardetFacade.getInstance());
            detector.add(ASCIIDetector.getInstance());
        }

    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug the debug to set
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return the currentRootURL
     */
    public String getCurrentRootURL() {
        return currentRootURL;
    }

    /**
     * @param currentRootURL the currentRootURL to set
     */
    public void setCurrentRootURL(String currentRootURL) {
        this.currentRootURL = currentRootURL;
    }

    /**
     * @return the currentDomain
     */
    public String getCurrentDomain() {
        return currentDomain;
    }

    /**
     * @param currentDomain the currentDomain to set
     */
    public void setCurrentDomain(String currentDomain) {
        this.currentDomain = currentDomain;
    }

    /**
     * @return the formatProperties
     */
    public Hashtable getFormatProperties() {
        return formatProperties;
    }

    /**
     * @param formatProperties the formatProperties to set
     */
    public void setFormatProperties(Hashtable formatProperties) {
        this.formatProperties = formatProperties;
    }

    /**
     * @return the scannerSettings
     */
    public Properties getScannerSettings() {
        return scannerSettings;
    }

    /**
     * @param scannerSettings the scannerSettings to set
     */
    public void setScannerSettings(Properties scannerSettings) {
        this.scannerSettings = scannerSettings;
    }

    /**
     * @return the currentIndex
     */
    public Hashtable getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @param currentIndex the currentIndex to set
     */
    public void setCurrentIndex(Hashtable currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * @return the iLogger
     */
    public SBLogger getiLogger() {
        return iLogger;
    }

    /**
     * @param iLogger the iLogger to set
     */
    public void setiLogger(SBLogger iLogger) {
        this.iLogger = iLogger;
    }

    /**
     * @return the sLogger
     */
    public SBLogger getsLogger() {
        return sLogger;
    }

    /**
     * @param sLogger the sLogger to set
     */
    public void setsLogger(SBLogger sLogger) {
        this.sLogger = sLogger;
    }

    /**
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * @param file the file to set
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return the collection
     */
    public Collection getCollection() {
        return collection;
    }

    /**
     * @param collection the collection to set
     */
    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    /**
     * @return the charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @param charset the charset to set
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * @param rootURLs the rootURLs to set
     */
    public void setRootURLs(ArrayList rootURLs) {
        this.rootURLs = rootURLs;
    }

    /**
     * @return the rootURLs
     */
    public ArrayList getRootURLs() {
        return rootURLs;
    }

    /**
     * @return the allowRootFilters
     */
    public ArrayList getAllowRootFilters() {
        return allowRootFilters;
    }

    /**
     * @param allowRootFilters the allowRootFilters to set
     */
    public void setAllowRootFilters(ArrayList allowRootFilters) {
        this.allowRootFilters = allowRootFilters;
    }

    /**
     * @return the disallowRootFilters
     */
    public ArrayList getDisallowRootFilters() {
        return disallowRootFilters;
    }

    /**
     * @param disallowRootFilters the disallowRootFilters to set
     */
    public void setDisallowRootFilters(ArrayList disallowRootFilters) {
        this.disallowRootFilters = disallowRootFilters;
    }

    /**
     * @return the detector
     */
    public CodepageDetectorProxy getDetector() {
        return detector;
    }

    /**
     * @param detector the detector to set
     */
    public void setDetector(CodepageDetectorProxy detector) {
        this.detector = detector;
    }


    public static void setSharedKey(String sharedKey) {
        FSIndexerMessage.sharedKey = sharedKey;
    }

    public static String getSharedKey() {
        return sharedKey;
    }
    private static final String[] STRINGS;

    static {
        // decodes the constant strings used by init()
        String[] decoded = new String[6];
        int count = 0;
        setSharedKey(null);
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0002';
        int pos = -1;
        int key = 17;
        int group = -1;

        for (; ; ) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 6;
                        break;
                    default:
                        mask = 123;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (group == 0) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0006';
            pos = -1;
            key = 101;
            group = 0;
        }
        STRINGS = decoded;

    }
}
