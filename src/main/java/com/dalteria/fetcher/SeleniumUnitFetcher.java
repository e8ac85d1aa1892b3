/*
 * Hands out one shared WebDriver, choosing the browser from a system property: a Lightpanda-backed
 * driver, which falls back to Chrome on any failure, or a local ChromeDriver whose binary is
 * picked by operating system under the collection base path. The driver and the Lightpanda fetcher
 * are kept in instance fields so that shutDown can release them later. shutDown releases them only
 * when no collection reports the blocking crawl status. All text constants come from a table built
 * once in the static initializer.
 */
package com.dalteria.fetcher;

import com.dalteria.api.web.ui.collection.CollectionItem;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class SeleniumUnitFetcher {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static SeleniumUnitFetcher instance;
    /**
     * Instance initializers run after the static block, so the string table is already filled
     * here.
     */
    protected SBLogger sLogger = LogManager.getLogger(strings[35]);
    /**
     * Holds the last driver created by getChromeDriver, and shutDown resets it to null after
     * quitting it.
     */
    WebDriver driver = null;

    /** Supported browser types. */
    public static final String BROWSER_CHROME;
    public static final String BROWSER_LIGHTPANDA;

    private static final String RESERVED_VALUE;

    /** Lightpanda fetcher instance (lazy-loaded). */
    private LightpandaFetcher lightpandaFetcher = null;

    /**
     * Every text constant and log message in the class is an index into this table.
     */
    private static final String[] strings;

    // Decodes the packed string table used throughout this class
    static {
        // The table has room for 39 entries, and count tracks the next free slot.
        String[] decoded = new String[39];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        int chunkLength = '\r';
        int key = 18;
        int pos = -1;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                // Each character is XORed with the current key combined with a mask chosen by its
                // position modulo 7.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a chunk, the character that follows it gives the next chunk's length, and the
            // pos++ at the loop top steps over that length character.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Once the first source is used up, decoding restarts on a second source with its own
            // key and first chunk length, and the second pass ends the loop.
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '=';
            key = 65;
            pos = -1;
            secondPart = true;
        }
        strings = decoded;
        // These static finals can only be assigned after the table has been filled.
        BROWSER_LIGHTPANDA = strings[4];
        RESERVED_VALUE = strings[1];
        BROWSER_CHROME = strings[28];
    }


    public static SeleniumUnitFetcher getInstance() {
        if (instance == null) {
            instance = new SeleniumUnitFetcher();
        }
        return instance;
    }


    public String getConfiguredBrowser() {
        // Lowercasing and trimming make the comparison in getWebDriver ignore case and surrounding
        // whitespace.
        return System.getProperty(strings[12], strings[18]).toLowerCase().trim();
    }


    public WebDriver getWebDriver() {
        String browser = getConfiguredBrowser();
        // Only an exact match selects Lightpanda, and any other value leads to Chrome.
        if (strings[3].equals(browser)) {
            return getLightpandaDriver();
        }
        return getChromeDriver();
    }


    public WebDriver getLightpandaDriver() {
        try {
            // The fetcher is cached in the field, and its server is started only when it is not
            // already running.
            if (lightpandaFetcher == null) {
                lightpandaFetcher = LightpandaFetcher.getInstance();
            }
            if (!lightpandaFetcher.isServerRunning()) {
                lightpandaFetcher.startServer();
            }
            lightpandaFetcher.connect();
            sLogger.info(strings[26]);
            return new LightpandaWebDriver(lightpandaFetcher);
        } catch (Exception e) {
            sLogger.error(strings[37], e);
            // Any failure is logged and replaced by a Chrome driver, so callers get a driver
            // rather than an exception.
            return getChromeDriver();
        }
    }

    public WebDriver getChromeDriver() {
        String libPath = CollectionManager.getRealBasePath() + File.separator + strings[21] + File.separator;
        String chromeDriverName = strings[32];

        // The operating system name prefix picks the file suffix, and the final branch covers
        // every other system.
        if (SystemUtils.OS_NAME.toLowerCase().startsWith(strings[30])) {
            chromeDriverName += strings[22];
        } else if (SystemUtils.OS_NAME.toLowerCase().startsWith(strings[20])) {
            chromeDriverName += strings[38];
        } else {
            chromeDriverName += strings[7];
        }
        String driverPath = libPath + chromeDriverName;

        // A missing binary is only logged, and driver creation is still attempted.
        if(!new File(driverPath).exists())
        {
            sLogger.error(strings[23]+chromeDriverName);
        }


        sLogger.info(strings[36] + SystemUtils.OS_NAME.toLowerCase() + strings[24] + libPath);
        System.setProperty(strings[25],strings[15]);
        Logger.getLogger(strings[2]).setLevel(Level.OFF);
        sLogger.debug(driverPath);

        ChromeOptions options = new ChromeOptions();
        options.addArguments(strings[27], strings[0],strings[13], strings[14],strings[9]);
        try {
            // The driver path property must be set before the ChromeDriver constructor runs.
            System.setProperty(strings[29], driverPath);
            driver = new ChromeDriver(options);
        } catch (NoClassDefFoundError e) {
            sLogger.error(strings[16] + e.getMessage(), e);
        } catch (Exception e) {
            sLogger.error(strings[8] + e.getMessage(), e);
        }
        // On failure this returns the earlier value of driver, which is null unless a previous
        // call succeeded.
        return driver;
    }

    public void shutDown() {
        try
        {
            if (!hasActiveCrawl()) {
                // Shut down the WebDriver
                sLogger.info(strings[5]);
                if (driver != null) {
                    sLogger.info(strings[19]);
                    try
                    {
                        // The finally block clears the field even when close or quit throws, so
                        // the next getChromeDriver call builds a new driver.
                        driver.close();
                        driver.quit();
                    }
                    catch(Exception e)
                    {
                        sLogger.error(strings[6], e);
                    }
                    finally
                    {
                        driver=null;
                    }
                    sLogger.info(strings[17]);
                }

                // Shut down Lightpanda process if one was launched
                if (lightpandaFetcher != null) {
                    sLogger.info(strings[33]);
                    try {
                        // The field is cleared in finally, so getLightpandaDriver will fetch the
                        // fetcher instance again next time.
                        lightpandaFetcher.close();
                    } catch (Exception e) {
                        sLogger.error(strings[10], e);
                    } finally {
                        lightpandaFetcher = null;
                    }
                    sLogger.info(strings[34]);
                }
            } else {
                // Nothing is released while a crawl is active.
                sLogger.info(strings[31]);
            }
        }
        catch(Exception e)
        {
            // Exceptions, including any from hasActiveCrawl, reach the caller unchanged.
            throw e;
        }
    }

    /**
     * Checks whether any collection is in the crawl status that blocks shutdown.
     */
    private boolean hasActiveCrawl() {
        CollectionManager manager = CollectionManager.getInstance();
        List collections = manager.getCollectionItem(113);
        // A null or empty list counts as no active crawl.
        if (collections == null || collections.isEmpty())
            return false;
        Iterator it = collections.iterator();
        while (it.hasNext()) {
            CollectionItem collectionItem = (CollectionItem) it.next();
            String status = collectionItem.getCrawlStatus();
            // Returns true at the first matching collection without checking the rest.
            if (status.equals(strings[11]))
                return true;
        }
        return false;
    }

}
