/*
 * Logs into a site by driving a Chrome browser through Selenium and returns the browser's session
 * cookies as Apache HttpClient cookies. The private constructor finds an OS-specific driver binary
 * under the base path, sets system properties and starts the browser, then the public constructor
 * stores the collection and form data. authenticate opens the login page named in the collection's
 * scanner settings, types form values into elements found by id, clicks the submit element and
 * copies every browser cookie. Log texts and keys come from a static table built when the class
 * loads.
 */
package com.dalteria.index.formauth;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class SeleniumImpl implements Authenticator {

    /**
     * Holds 41 entries, filled from two blobs decoded with different keys.
     */
    private static final String[] strings;
    private Collection collection;
    /**
     * This variable contains the login details to be wired with the login form in
     * Basic form auth.
     */

    private Map<String, String> formData;
    /**
     * Taken from entry 22, the same key authenticate uses to look up the submit element's id or
     * name in the form data.
     */
    private static final String formFieldKey;
    private SBLogger logger;
    /**
     * Stays null if ChromeDriver construction throws, because the constructor only logs that
     * exception.
     */
    private WebDriver driver = null;

    static {
        String[] decoded = new String[41];
        int count = 0;
        // encoded entries; every entry after the first is prefixed by its length
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = 24;
        int position = -1;
        do {
            position++;
            // The first blob's chunks are decoded with key 34.
            decoded[count++] = decode(blob.substring(position, position + chunkLength), 34);
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
            }
        } while (position < blobLength);
        blob = "";
        blobLength = blob.length();
        // Position and chunk length are reset for the second blob, but count is not, so its
        // entries follow the first blob's in the table and are decoded with key 19.
        chunkLength = 11;
        position = -1;
        do {
            position++;
            decoded[count++] = decode(blob.substring(position, position + chunkLength), 19);
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
            }
        } while (position < blobLength);
        strings = decoded;
        formFieldKey = strings[22];
    }

    /**
     * Each character is XORed with key ^ mask, where the mask cycles with period 7; for key 34 at
     * i = 0 that is 34 ^ 20 = 54.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 31;
                    break;
                case 4:
                    mask = 46;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public SeleniumImpl(Collection collection, Map<String, String> formData) throws Exception {
        // Runs the private constructor first, so the logger and browser exist before the
        // collection and form data are stored.
        this();
        this.collection = collection;
        this.formData = formData;
    }

    private SeleniumImpl() throws Exception {
        logger = LogManager.getLogger(strings[1]);

		String nativePath = CollectionManager.getRealBasePath() + File.separator
				+ strings[36] + File.separator;
		String fileName = strings[37];
        /*
        get an OS specific driver
         */
        if (SystemUtils.OS_NAME.toLowerCase().startsWith(strings[33])) {
            fileName += strings[20];
        } else if (SystemUtils.OS_NAME.toLowerCase().startsWith(strings[2])) {
            fileName += strings[31];
        } else {
            fileName += strings[38];
        }

        String filePath = nativePath + fileName;

        // A missing binary is logged with its full path and ends construction with an exception,
        // so no browser is started.
        if (!(new File(filePath).exists())) {
            logger.error(strings[5] + filePath);
            throw new Exception(strings[14]);
        } else {
            logger.info(strings[32] + SystemUtils.OS_NAME.toLowerCase() + strings[40] + filePath);
            System.setProperty(strings[35], strings[12]);
            Logger.getLogger(strings[34]).setLevel(Level.OFF);
            // The driver path property is set before the ChromeDriver is created below.
            System.setProperty(strings[3], filePath);
        }
        ChromeOptions chromeOptions = new ChromeOptions();
        chromeOptions.addArguments(strings[4], strings[13], strings[25], strings[26], strings[29]);
        try {
            driver = new ChromeDriver(chromeOptions);
        } catch (Exception ex) {
            logger.error(strings[27] + ex);
        }
    }

    @Override
    public List<Cookie> authenticate() {
        List<Cookie> cookies = new ArrayList<>();
        String url = collection.getRootURLs().get(0);
        Properties scannerSettings = collection.getScannerSettings();
        String loginPageURL = scannerSettings.getProperty(strings[9]);

        logger.info(strings[6] + loginPageURL);
        driver.get(loginPageURL);

        logCookies();

        logPageState();

        logger.info(strings[7] + formData.keySet());

        // enter all required inputs
        for (Map.Entry<String,String> entry : formData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries under two reserved keys are skipped; every other key is used as an element
            // id and its value is typed into that element.
            if (!(key.equals(strings[28]) || key.equals(strings[15]))) {
                driver.findElement(By.id(key)).sendKeys(value);
            }
        }

        // perform the submit. formfieldkey indicates id or name.
        String submit = formData.getOrDefault(strings[39], null);

        // Only when the submit setting equals entry 23 is the submit element found by name; an
        // absent or different setting falls to lookup by id.
        if (submit!= null && submit.equals(strings[23])) {
            driver.findElement(By.name(formData.get(strings[22]))).click();
            logger.info(strings[11] + formData.get(strings[22]));
        } else {
            driver.findElement(By.id(formData.get(strings[22]))).click();
            logger.info(strings[10] + formData.get(strings[22]));
        }

        logCookies();

        logPageState();

        // Cookies are read after the submit click, so any set by the login response are included.
        Set<org.openqa.selenium.Cookie> cookies1 = driver.manage().getCookies();

        for (org.openqa.selenium.Cookie cookie : cookies1) {
            logger.info(strings[17] + cookie.getName());
            BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
            clientCookie.setDomain(cookie.getDomain());
            // Expiry is copied only when the browser reports one, leaving the client cookie
            // without an expiry date otherwise.
            if (cookie.getExpiry()!= null) {
                clientCookie.setExpiryDate(cookie.getExpiry().toInstant());
            }
            clientCookie.setPath(cookie.getPath());
            clientCookie.setSecure(cookie.isSecure());
            cookies.add(clientCookie);
        }

        logger.info(strings[18] + cookies.stream().map(Cookie::getName).toList());
        return cookies;
    }

    /**
     * Logs the current URL and the length of the page source between blank lines, not the page
     * content.
     */
    private void logPageState() {
        logger.info("");
        logger.info(strings[19]);
        logger.info(strings[30] + driver.getCurrentUrl());
        logger.info(strings[16] + driver.getPageSource().length());
        logger.info(strings[8]);
        logger.info("");
    }

    /**
     * Logs cookie names only, between blank lines; values are not written.
     */
    private void logCookies() {
        logger.info("");
        logger.info(strings[0]);
        Set<org.openqa.selenium.Cookie> cookies = driver.manage().getCookies();
        for (org.openqa.selenium.Cookie cookie : cookies) {
            logger.info(strings[21] + cookie.getName());
        }
        logger.info(strings[24]);
        logger.info("");
    }
}
