package com.dalteria.playwright;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.dalteria.fetcher.LightpandaFetcher;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaywrightBrowser {

    private Playwright playwright = null;
    private Browser browser = null;
    private Page page = null;
    private BrowserContext context = null;
    private SBLogger logger = null;
    private String url = null;
    private LightpandaFetcher fetcher = null;

    public PlaywrightBrowser(String url) {
        this.url = url;
        logger = LogManager.getLogger(strings[21]);
    }

    /**
     * Check if remote browser mode is enabled via system property.
     */
    private boolean isRemoteBrowserEnabled() {
        // Read the mode from a system property, with a default value
        String mode = System.getProperty(strings[19], strings[18]).trim();

        return strings[3].equalsIgnoreCase(mode);
    }

    /**
     * Ensure LightPanda server is running.
     * Starts the server if it is not already running.
     */
    private void ensureServerRunning() {
        try {
            fetcher = LightpandaFetcher.getInstance();

            if (!fetcher.isServerRunning()) {
                logger.info(strings[5]);
                fetcher.startServer();
                // Wait a bit for server to fully start
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            logger.error(strings[2], e);
        }
    }

    public void init() {

        try {
            playwright = Playwright.create();

            // Check if remote browser mode is enabled
            if (isRemoteBrowserEnabled()) {
                connectToBrowser();
            } else {
                launchLocalBrowser();
            }
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put(strings[14], strings[8]);
            page.setExtraHTTPHeaders(headerMap);
            // Set timeout for web navigation - 120 seconds
            page.setDefaultTimeout(120000);
            page.setDefaultNavigationTimeout(120000);
            page.navigate(url);
            logger.info(strings[16]);
        } catch (Exception e) {
            logger.error(strings[9], e);
        }
    }

    /**
     * Connect to LightPanda Server using CDP protocol.
     */
    private void connectToBrowser() {
        logger.info(strings[12]);

        // Start the server if not running
        ensureServerRunning();
        try {
            // Connect to LightPanda Server via CDP
            browser = playwright.chromium().connectOverCDP(strings[13]);
            logger.info(strings[11]);

            List<BrowserContext> contexts = browser.contexts();
            if (contexts != null && !contexts.isEmpty()) {
                context = contexts.get(0);
                java.util.List<Page> pages = context.pages();
                if (pages != null && !pages.isEmpty()) {
                    page = pages.get(0);
                } else {
                    page = context.newPage();
                }
            } else {
                context = browser.newContext(
                        new Browser.NewContextOptions()
                                .setUserAgent(strings[15]));
                page = context.newPage();
            }

            logger.info(strings[0]);
        } catch (Exception e) {
            logger.error(strings[6], e);
            // Fall back to a local browser when the remote connection fails
            launchLocalBrowser();
        }

    }

    /**
     * Launch a local Chromium browser instance.
     */
    private void launchLocalBrowser() {
        logger.info(strings[1]);
        List<String> argList = new ArrayList<>();
        argList.add(strings[17]);
        BrowserType.LaunchOptions options = new BrowserType.LaunchOptions();
        options.setArgs(argList);
        options.setSlowMo(50);
        options.setHeadless(true);
        browser = playwright.chromium().launch(options);

        context = browser.newContext(
                new Browser.NewContextOptions()
                        .setUserAgent(strings[20]));
        context.addInitScript(strings[22]);
        page = context.newPage();
    }

    public Browser getBrowser() {
        return browser;
    }

    public Page getPage() {
        return page;
    }

    public BrowserContext getContext() {
        return context;
    }

    public Playwright getPlaywright() {
        return playwright;
    }

    public String getUrl() {
        return url;
    }

    private static final String[] strings;
    private static final String stringConstantTwo;
    private static final String stringConstantOne;
    private static final String stringConstantThree;
    private static String sharedValue;

    // Decodes the class's string table
    static {
        String[] buffer = new String[23];
        int count = 0;
        setSharedValue(null);
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = ')';
        int position = -1;
        outer:
        while (true) {
            int key = 3;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                buffer[count++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = buffer;
                                stringConstantTwo = strings[4];
                                stringConstantOne = strings[7];
                                stringConstantThree = strings[10];
                                break outer;
                            default:
                                buffer[count++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 44;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 23;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 110;
                            break;
                        case 5:
                            mask = 22;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public static void setSharedValue(String value) {
        sharedValue = value;
    }

    public static String getSharedValue() {
        return sharedValue;
    }

}
