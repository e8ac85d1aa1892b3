/*
 * Opens a Playwright Chromium session, visits each root URL of the collection in that session, and
 * returns the browser's cookies as Apache HttpClient cookies. The constructor builds the browser
 * at once, either by attaching over CDP to a locally started server or by launching Chromium
 * locally, with slow-motion and timeouts read from the collection's scanner settings. authenticate
 * then hands the live Playwright, browser, context and page to the PageStore, so later work
 * continues in the same session. Every log text, property key, launch argument and endpoint comes
 * from the string table built in the static block.
 */
package com.dalteria.index.formauth;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.dalteria.fetcher.LightpandaFetcher;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.PageStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

public class PWDriveAuthNoFormUrl implements Authenticator {

	/**
	 * Taken from slots 0, 17 and 2 of the table once the static block has filled it.
	 */
	private static final String TABLE_ENTRY_17;
	private static final String TABLE_ENTRY_2;
	private static final String TABLE_ENTRY_0;
	/**
	 * Milliseconds; the two timeouts below are 120000 ms, or two minutes.
	 */
	private static final int DEFAULT_SLOW_MO = 50;
	private static final int DEFAULT_TIMEOUT = 120000;
	private static final int DEFAULT_NAVIGATION_TIMEOUT = 120000;

	private Playwright playwright = null;
	private Browser browser = null;
	private Collection collection = null;
	private SBLogger logger = null;
	private SBLogger secondaryLogger = null;
	private Page page = null;
	private BrowserContext browserContext = null;
	private PageStore pageStore = null;
	private LightpandaFetcher lightpandaFetcher = null;

	/**
	 * Holds 39 slots; other code reads them only by fixed index.
	 */
	private static final String[] STRINGS;

	// Decodes the string table: two encoded segments, each split into length-prefixed chunks
	// and XOR-decoded with a segment key combined with a 7-entry rolling mask.
	static {
		String[] table = new String[39];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		// Each chunk's length is the character just before it; position starts at -1 so the first
		// increment lands on 0. Trace: chunk [0,20), then position becomes 20, the length is read
		// at 20 and the next chunk is [21, 21+length).
		char chunkLength = '\u0014';
		int position = -1;
		int key = 55;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask cycles with index % 7, so index 8 uses mask 77 just as index 1 does.
				switch (index % 7) {
					case 0:
						mask = 98;
						break;
					case 1:
						mask = 77;
						break;
					case 2:
						mask = 26;
						break;
					case 3:
						mask = 113;
						break;
					case 4:
						mask = 93;
						break;
					case 5:
						mask = 10;
						break;
					default:
						mask = 53;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// After the first segment runs out, the loop restarts on the second with key 101 and
			// first length 17; the end of the second segment stops the loop.
			if (secondPart) {
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = ""
					.length();
			chunkLength = '\u0011';
			position = -1;
			key = 101;
		}
		STRINGS = table;
		TABLE_ENTRY_0 = STRINGS[0];
		TABLE_ENTRY_17 = STRINGS[17];
		TABLE_ENTRY_2 = STRINGS[2];
	}

	private boolean shouldConnectOverCdp() {
		// The property is trimmed and compared ignoring case, so surrounding spaces or letter case
		// do not change the choice.
		String browserMode = System.getProperty(STRINGS[32], STRINGS[19]).trim();
		return STRINGS[38].equalsIgnoreCase(browserMode);
	}

	private int getSlowMo() {
		Properties scannerSettings = collection.getScannerSettings();
		if (scannerSettings != null) {
			String value = scannerSettings.getProperty(STRINGS[37]);
			// A missing, empty or non-numeric setting falls back to 50; a non-numeric one is
			// logged first. Any parsed integer, negative included, is returned unchanged.
			if (value != null && !value.isEmpty()) {
				try {
					return Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					logger.info(STRINGS[30] + value + STRINGS[7]);
				}
			}
		}
		return DEFAULT_SLOW_MO;
	}

	private int getDefaultTimeout() {
		Properties scannerSettings = collection.getScannerSettings();
		if (scannerSettings != null) {
			// Same rules as getSlowMo, with a fallback of 120000.
			String value = scannerSettings.getProperty(STRINGS[3]);
			if (value != null && !value.isEmpty()) {
				try {
					return Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					logger.info(STRINGS[8] + value + STRINGS[26]);
				}
			}
		}
		return DEFAULT_TIMEOUT;
	}

	private int getNavigationTimeout() {
		Properties scannerSettings = collection.getScannerSettings();
		if (scannerSettings != null) {
			// Same rules again, with a fallback of 120000.
			String value = scannerSettings.getProperty(STRINGS[12]);
			if (value != null && !value.isEmpty()) {
				try {
					return Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					logger.info(STRINGS[31] + value + STRINGS[1]);
				}
			}
		}
		return DEFAULT_NAVIGATION_TIMEOUT;
	}

	public PWDriveAuthNoFormUrl(Collection col, PageStore pStore) {
		this.collection = col;
		this.pageStore = pStore;

		// Loggers are set before initBrowser because every browser step logs through them.
		this.logger = LogManager.getLogger(STRINGS[14]);
		this.secondaryLogger = LogManager.getLogger(STRINGS[29]);

		initBrowser();
	}

	private void startLightpandaServer() {
		try {
			lightpandaFetcher = LightpandaFetcher.getInstance();
			// The server is started only when it is not already running, then given two seconds;
			// failures are logged, not thrown, so the CDP connection is still tried.
			if (!lightpandaFetcher.isServerRunning()) {
				logger.info(STRINGS[34]);
				lightpandaFetcher.startServer();
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			logger.error(STRINGS[15], e);
		}
	}

	private void initBrowser() {
		try {
			// Created first because both the CDP and launch paths build the browser from it. An
			// exception here is only logged, so fields may stay null.
			playwright = Playwright.create();

			if (shouldConnectOverCdp()) {
				connectOverCdp();
			} else {
				launchBrowser();
			}
			logger.info(STRINGS[16]);
		} catch (Exception e) {
			logger.error(STRINGS[28], e);
		}
	}

	private void connectOverCdp() {
		logger.info(STRINGS[20]);
		startLightpandaServer();
		try {
			browser = playwright.chromium().connectOverCDP(STRINGS[24]);
			logger.info(STRINGS[13]);
			List<BrowserContext> contexts = browser.contexts();
			// Reuses the first existing context and its first page; only an empty browser gets a
			// new context with its own user agent.
			if (contexts != null && !contexts.isEmpty()) {
				browserContext = contexts.get(0);
				List<Page> pages = browserContext.pages();
				if (pages != null && !pages.isEmpty()) {
					page = pages.get(0);
				} else {
					page = browserContext.newPage();
				}
			} else {
				browserContext = browser.newContext(new Browser.NewContextOptions().setUserAgent(STRINGS[5]));
				page = browserContext.newPage();
			}
			logger.info(STRINGS[6]);
		} catch (Exception e) {
			logger.error(STRINGS[36], e);
			// Any CDP failure falls back to a local launch.
			launchBrowser();
		}
	}

	private void launchBrowser() {
		logger.info(STRINGS[11]);
		browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setSlowMo(getSlowMo()).setArgs(
				Arrays.asList(STRINGS[35], STRINGS[23], STRINGS[22], STRINGS[33])));
		browserContext = browser.newContext(new Browser.NewContextOptions().setUserAgent(STRINGS[9]));
		page = browserContext.newPage();
		page.setDefaultTimeout(getDefaultTimeout());
		page.setDefaultNavigationTimeout(getNavigationTimeout());

		// The getters run again here, so settings are reread and a bad value is logged a second
		// time.
		logger.info(STRINGS[21] + getDefaultTimeout() + STRINGS[10] + getNavigationTimeout() + STRINGS[27] + getSlowMo() + STRINGS[25]);
	}

	@Override
	public List<Cookie> authenticate() {

		List<Cookie> conf = new ArrayList<Cookie>();
		// All root URLs load in order on one page; only the last page's URL is recorded as logged
		// in.
		for (String rootUrlStr : collection.getRootURLs()) {
			logger.info(STRINGS[4] + rootUrlStr);
			page.navigate(rootUrlStr);
			page.waitForLoadState();
		}
		pageStore.setLoggedInUrl(page.url());
		logger.info(STRINGS[18] + page.url());
		// The same session objects are shared with the PageStore, and this class never closes
		// them.
		pageStore.setPlaywright(this.playwright);
		pageStore.setBrowser(this.browser);
		pageStore.setPage(this.page);
		pageStore.setBrowserContext(this.browserContext);

		// Cookies from every domain in the context are copied, but only name, value, domain, path
		// and the secure flag.
		List<com.microsoft.playwright.options.Cookie> cookies = page.context().cookies();
		for (com.microsoft.playwright.options.Cookie browserCookie : cookies) {
			BasicClientCookie cookie = new BasicClientCookie(browserCookie.name, browserCookie.value);
			cookie.setDomain(browserCookie.domain);
			cookie.setPath(browserCookie.path);
			cookie.setSecure(browserCookie.secure);
			conf.add(cookie);
		}
		return conf;
	}
}
