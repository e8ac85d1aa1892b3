package com.dalteria.index.formauth;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType.LaunchOptions;
import com.microsoft.playwright.FrameLocator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.Request;
import com.microsoft.playwright.Response;
import com.microsoft.playwright.options.Proxy;
import com.dalteria.fetcher.LightpandaFetcher;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.PageStore;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

/**
 * Playwright WebDriver Authenticator.
 *
 * The web driver based Authenticator. These modules are used with fast web
 * scanner to login to a website that requires authentication using forms and
 * cookies.
 */
public class PWDriverAuth implements Authenticator {

	private Collection collection = null;
	private Map<String, String> formData = null;

	private SBLogger logger = null;

	private Playwright playwright = null;
	private Browser browser = null;
	private Page page = null;
	private BrowserContext browserContext = null;

	private PageStore pageStore = null;

	// LightpandaFetcher integration for CDP browser acquisition
	private LightpandaFetcher lightpandaFetcher = null;

	private static final int defaultSlowMo = 50;
	private static final int defaultTimeout = 120000;
	private static final int defaultNavigationTimeout = 120000;
	private static final int defaultWaitSeconds = 20;

	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static {
		String[] table = new String[107];
		int count = decodeStrings(table, 0, "", '9', 46);
		decodeStrings(table, count, "", '\u0014', 2);
		STRINGS = table;
	}

	/**
	 * Decodes length-prefixed chunks of the given data into the table, starting at
	 * the given index.
	 *
	 * @return the next free index in the table
	 */
	private static int decodeStrings(String[] table, int count, String data, char firstLength, int seed) {
		int length = data.length();
		int chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				chars[idx] = (char) (chars[idx] ^ (seed ^ cycleValue(idx % 7)));
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) {
				return count;
			}
			chunkLength = data.charAt(pos);
		}
	}

	private static int cycleValue(int position) {
		switch (position) {
		case 0:
			return 69;
		case 1:
			return 73;
		case 2:
			return 104;
		case 3:
			return 78;
		case 4:
			return 118;
		case 5:
			return 50;
		default:
			return 11;
		}
	}

	/**
	 * Check if Lightpanda CDP mode is enabled via a system property.
	 *
	 * @return true if CDP mode is selected
	 */
	private boolean isCdpEnabled() {
		String mode = System.getProperty(STRINGS[78], STRINGS[7]);
		return STRINGS[22].equalsIgnoreCase(mode.trim());
	}

	/**
	 * Get the timeout value for Playwright operations.
	 * <p>
	 * Retrieves timeout from collection scanner settings, defaults to 120000
	 * milliseconds.
	 *
	 * @return timeout in milliseconds
	 */
	private int getTimeout() {
		Properties settings = collection.getScannerSettings();
		String timeoutStr = (settings != null) ? settings.getProperty(STRINGS[59]) : null;
		if (timeoutStr != null && !timeoutStr.isEmpty()) {
			try {
				return Integer.parseInt(timeoutStr.trim());
			} catch (NumberFormatException e) {
				logger.info(STRINGS[64] + timeoutStr + STRINGS[45]);
			}
		}
		return defaultTimeout;
	}

	/**
	 * Get the navigation timeout value for Playwright page navigation operations.
	 * <p>
	 * Retrieves timeout from collection scanner settings, defaults to 120000
	 * milliseconds.
	 *
	 * @return navigation timeout in milliseconds
	 */
	private int getNavigationTimeout() {
		Properties settings = collection.getScannerSettings();
		String timeoutStr = (settings != null) ? settings.getProperty(STRINGS[65]) : null;
		if (timeoutStr != null && !timeoutStr.isEmpty()) {
			try {
				return Integer.parseInt(timeoutStr.trim());
			} catch (NumberFormatException e) {
				logger.info(STRINGS[30] + timeoutStr + STRINGS[81]);
			}
		}
		return defaultNavigationTimeout;
	}

	/**
	 * Get the slow motion delay value for Playwright browser actions.
	 * <p>
	 * Retrieves slowMo from collection scanner settings, defaults to 50 ms.
	 *
	 * @return slowMo delay in milliseconds
	 */
	private int getSlowMo() {
		Properties settings = collection.getScannerSettings();
		String slowMoStr = (settings != null) ? settings.getProperty(STRINGS[44]) : null;
		if (slowMoStr != null && !slowMoStr.isEmpty()) {
			try {
				return Integer.parseInt(slowMoStr.trim());
			} catch (NumberFormatException e) {
				logger.info(STRINGS[101] + slowMoStr + STRINGS[70]);
			}
		}
		return defaultSlowMo;
	}

	/**
	 * Get the wait seconds value for post-navigation delay.
	 * <p>
	 * Retrieves waitSeconds from collection scanner settings, defaults to 20 seconds.
	 *
	 * @return wait time in seconds
	 */
	private int getWaitSeconds() {
		Properties settings = collection.getScannerSettings();
		String waitStr = (settings != null) ? settings.getProperty(STRINGS[62]) : null;
		if (waitStr != null && !waitStr.isEmpty()) {
			try {
				return Integer.parseInt(waitStr.trim());
			} catch (NumberFormatException e) {
				logger.info(STRINGS[47] + waitStr + STRINGS[57]);
			}
		}
		return defaultWaitSeconds;
	}

	public PWDriverAuth(Collection col, Map<String, String> map, PageStore page) {
		this.collection = col;
		this.pageStore = page;
		this.formData = map;
		logger = LogManager.getLogger(STRINGS[88]);
		initialize();
	}

	/**
	 * Start the Lightpanda server if not already running.
	 * Uses LightpandaFetcher singleton for lifecycle management.
	 */
	private void startLightpandaServer() {
		try {
			lightpandaFetcher = LightpandaFetcher.getInstance();
			if (!lightpandaFetcher.isServerRunning()) {
				logger.info(STRINGS[14]);
				lightpandaFetcher.startServer();
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			logger.error(STRINGS[71], e);
		}
	}

	private void initialize() {
		try {
			playwright = Playwright.create();

			// Check if CDP mode is enabled and connect to Lightpanda
			if (isCdpEnabled()) {
				connectOverCdp();
			} else {
				// Standard browser launch
				launchBrowser();
			}

			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put(STRINGS[91], STRINGS[33]);
			page.setExtraHTTPHeaders(extraHeaders);

			// Set configurable timeouts
			page.setDefaultTimeout(getTimeout());
			page.setDefaultNavigationTimeout(getNavigationTimeout());

			logger.info(STRINGS[46] + getTimeout() + STRINGS[106] + getNavigationTimeout() + STRINGS[12] + getSlowMo() + STRINGS[49] + getWaitSeconds() + "");

			logger.info(STRINGS[37]);

		} catch (Exception e) {
			logger.error(STRINGS[2], e);
		}
	}

	/**
	 * Connect to Lightpanda via CDP instead of launching a local browser.
	 * Falls back to a local browser launch if the connection fails.
	 */
	private void connectOverCdp() {
		logger.info(STRINGS[29]);

		// Ensure Lightpanda server is running (starts if needed via LightpandaFetcher)
		startLightpandaServer();

		try {
			// Connect to Lightpanda CDP endpoint
			browser = playwright.chromium().connectOverCDP(STRINGS[105]);
			logger.info(STRINGS[80]);

			// Get or create context and page
			List<BrowserContext> contexts = browser.contexts();
			if (contexts != null && !contexts.isEmpty()) {
				browserContext = contexts.get(0);
				List<Page> pages = browserContext.pages();
				if (pages != null && !pages.isEmpty()) {
					page = pages.get(0);
				} else {
					page = browserContext.newPage();
				}
			} else {
				// Create new context with user agent
				browserContext = browser.newContext(new Browser.NewContextOptions()
					.setUserAgent(STRINGS[87]));
				page = browserContext.newPage();
			}
			logger.info(STRINGS[9]);
		} catch (Exception e) {
			logger.error(STRINGS[0], e);
			// Fallback to regular browser launch
			launchBrowser();
		}
	}

	/**
	 * Launch a standard Chromium browser.
	 */
	private void launchBrowser() {
		logger.info(STRINGS[94]);

		List<String> argList = new ArrayList<String>();
		String browserArgs = STRINGS[54];
		argList.add(browserArgs);

		LaunchOptions launch = new LaunchOptions();
		launch.setArgs(argList);
		launch.setSlowMo(getSlowMo());

		// Check if headed mode is enabled for debugging
		if (!AuthConfigManager.getInstance().isHeadless()) {
			logger.info(STRINGS[4]);
			launch.setHeadless(false);
		} else {
			logger.info(STRINGS[104]);
		}

		Properties settings = collection.getScannerSettings();
		// Proxy configuration from the collection scanner settings
		if (settings != null) {
			String proxyServer = settings.getProperty(STRINGS[24]);
			String proxyUser = settings.getProperty(STRINGS[17]);
			String proxyPassword = settings.getProperty(STRINGS[89]);
			if (proxyServer != null && !proxyServer.isEmpty()) {
				Proxy proxy = new Proxy(proxyServer);
				if (proxyUser != null && !proxyUser.isEmpty()) {
					proxy.setUsername(proxyUser);
				}
				if (proxyPassword != null && !proxyPassword.isEmpty()) {
					proxy.setPassword(proxyPassword);
				}
				launch.setProxy(proxy);
				logger.info(STRINGS[66] + proxyServer + STRINGS[19]);
			} else {
				logger.info(STRINGS[90]);
			}
		}

		// Browser context with custom user agent
		browser = playwright.chromium().launch(launch);
		browserContext = browser.newContext(new Browser.NewContextOptions().setUserAgent(STRINGS[13]));

		browserContext.addInitScript(STRINGS[27]);

		page = browserContext.newPage();

	}

	@Override
	public List<Cookie> authenticate() {
                List<Cookie> cookies = new ArrayList<Cookie>();
		Properties settings = collection.getScannerSettings();
		String loginUrl = settings.getProperty(STRINGS[50]);
		logger.info(STRINGS[11] + loginUrl);
		Response response = page.navigate(loginUrl);
		page.waitForLoadState();

		try
		{
			// Use configurable waitSeconds from scanner settings (default: 20 seconds)
			int waitSeconds = getWaitSeconds();
			logger.info(STRINGS[97] + waitSeconds + STRINGS[36]);
			Thread.sleep(waitSeconds * 1000);

			// Full-page screenshot of the login page, helpful when debugging
			page.screenshot(new Page.ScreenshotOptions().setPath(Paths.get(STRINGS[74])).setFullPage(true));
			logger.info(STRINGS[41]);
			// Log request and response headers
			Map<String, String> headers = response.allHeaders();
			Request request = response.request();
			Map<String, String> headers_req = request.allHeaders();
			logger.info(STRINGS[8]);
			for (String headerKey : headers_req.keySet()) {
				logger.info(STRINGS[51] + headerKey + STRINGS[61] + maskHeaderValue(headerKey, headers_req.get(headerKey)));
			}
			logger.info(STRINGS[100]);
			for (String headerKey : headers.keySet()) {
				logger.info(STRINGS[84] + headerKey + STRINGS[72] + maskHeaderValue(headerKey, headers.get(headerKey)));
			}

		} catch (InterruptedException e) {
			logger.error(STRINGS[18]);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(STRINGS[99]);
		}

		// Form submit delay in seconds from the auth configuration; null or non-positive means no delay
		Integer formSubmitDelay = AuthConfigManager.getInstance().getSubmitDelay();

		// collect form selectors
		String formId = formData.getOrDefault(STRINGS[85], null);
		// enter values for form selectors
		if (formId != null && !formId.isEmpty()) {
			FrameLocator frame = page.frameLocator(buildSelector(formId));
			for (Map.Entry<String, String> entry : formData.entrySet()) {
				String fieldName = entry.getKey();
				String inputValue = entry.getValue();
				String storedValue = ConfigFile.getFastWebScannerSettings(collection.getCollectionID()).getProperty(STRINGS[6]);
				if (inputValue.equals(storedValue)) {
					try {
						inputValue = CollectionManager.getInstance().getAESAlgorithm().decrypt2(inputValue, STRINGS[92]);
					} catch (Exception e) {
						logger.error(STRINGS[56] + fieldName, e);
					}
				}
				if (fieldName != null && !fieldName.isEmpty() && !fieldName.equals(STRINGS[38])
						&& !fieldName.endsWith(STRINGS[3])
						&& !fieldName.endsWith(STRINGS[82])) {
					String selector = buildSelector(fieldName);
					logger.info(STRINGS[76] + selector);
					frame.locator(selector).fill(inputValue);
					logger.info(STRINGS[83] + selector);
				}
			}

			if (formData.containsKey(STRINGS[16])) {
				String submitSelector = buildSelector(formData.get(STRINGS[16]));
				logger.info(STRINGS[69] + submitSelector);
				frame.locator(submitSelector).click();
				logger.info(STRINGS[42] + submitSelector);
				page.waitForLoadState();
			}
			// Wait for form submission to complete before bringing browser to front
			try
			{
				logger.info(STRINGS[79]);
				if ( formSubmitDelay != null && formSubmitDelay > 0)
				{
					Thread.sleep(formSubmitDelay * 1000);
				}
				page.bringToFront();
				logger.info(STRINGS[25]);
			} catch (InterruptedException e) {
				logger.error(STRINGS[20]);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				logger.error(STRINGS[55]);
			}
		}else {
			// collect form selectors
			for (Map.Entry<String, String> entry : formData.entrySet()) {
				String fieldName = entry.getKey();
				String inputValue = entry.getValue();
				String storedValue = ConfigFile.getFastWebScannerSettings(collection.getCollectionID()).getProperty(STRINGS[21]);
				if (inputValue.equals(storedValue)) {
					try {
						inputValue = CollectionManager.getInstance().getAESAlgorithm().decrypt2(inputValue, STRINGS[93]);
					} catch (Exception e) {
						logger.error(STRINGS[31] + fieldName, e);
					}
				}
				if (fieldName != null && !fieldName.isEmpty() && !fieldName.equals(STRINGS[16])
						&& !fieldName.endsWith(STRINGS[3])
						&& !fieldName.endsWith(STRINGS[67])) {
					String selector = buildSelector(fieldName);
					logger.info(STRINGS[26] + selector);
					page.locator(selector).fill(inputValue);
					logger.info(STRINGS[42] + selector);

				}
			}
			if (formData.containsKey(STRINGS[16])) {
				String submitSelector = buildSelector(formData.get(STRINGS[16]));
				page.locator(submitSelector).click();
				page.waitForLoadState();

				// Wait for form submission to complete before bringing browser to front
				try
				{
					logger.info(STRINGS[73]);
					if ( formSubmitDelay != null && formSubmitDelay > 0)
					{
						Thread.sleep(formSubmitDelay * 1000);
					}
					page.bringToFront();
					logger.info(STRINGS[35]);
				} catch (InterruptedException e) {
					logger.error(STRINGS[20]);
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					logger.error(STRINGS[55]);
				}

			}
		}

		pageStore.setLoggedInUrl(page.url());
		String url = page.url();
		logger.info(STRINGS[60] + url);
		pageStore.setPlaywright(playwright);
		pageStore.setBrowser(browser);
		pageStore.setPage(page);
		pageStore.setBrowserContext(browserContext);
		List<com.microsoft.playwright.options.Cookie> web_cookies;
		web_cookies = page.context().cookies();
		for (com.microsoft.playwright.options.Cookie cook : web_cookies) {
			// Convert Playwright Cookie to Apache HttpClient Cookie
			BasicClientCookie httpCookie = new BasicClientCookie(cook.name, cook.value);
			httpCookie.setDomain(cook.domain);
			httpCookie.setPath(cook.path);
			httpCookie.setSecure(cook.secure);
			cookies.add(httpCookie);
		}
		return cookies;
	}

	// Hides credential-bearing header values so they do not end up in logs
	private static String maskHeaderValue(String name, String value) {
		if (name != null && (name.equalsIgnoreCase("cookie") || name.equalsIgnoreCase("set-cookie")
				|| name.equalsIgnoreCase("authorization") || name.equalsIgnoreCase("proxy-authorization"))) {
			return "****";
		}
		return value;
	}

	private String buildSelector(String input) {
		if (!input.contains("")) {
			return STRINGS[102] + input + STRINGS[23];
		}
		String[] parts = input.split("");
		String selectorType = parts[0];
		String value = parts[1];
		if (selectorType.equalsIgnoreCase(STRINGS[98])) {
			return value;
		} else {
			return STRINGS[63] + value + STRINGS[5];
		}
	}

	public static void main(String[] args) throws Exception {
		SBLogger logger = LogManager.getLogger(STRINGS[95]);
		try (Playwright playwright = Playwright.create()) {
			Browser browser = playwright.chromium().launch(new LaunchOptions().setHeadless(false).setSlowMo(50));
			Page page = browser.newPage();
			// Login to site and print page details
			loginAndPrintPageDetails(browser, page);
		} catch (Exception e) {
			logger.error(STRINGS[86] + e.getMessage(), e);
		}
	}

	public static void loginAndPrintPageDetails(Browser browser, Page page) throws Exception {
		// Navigate to login page
		page.navigate(STRINGS[39]);
		// Fill in login credentials
		page.locator(STRINGS[28]).fill(STRINGS[96]);
		page.locator(STRINGS[103]).fill(STRINGS[58]);
		// Submit the form
		page.locator(STRINGS[34]).click();
		// Wait for page navigation to complete
		page.waitForLoadState();
		// Log current page details
		System.out.println(STRINGS[32] + page.url());
		System.out.println(STRINGS[75] + page.title());
		// Navigate to target page and capture response

		Response response = page.navigate(STRINGS[48]);

		page.waitForLoadState();
		System.out.println(STRINGS[40] + page.url());
		System.out.println(STRINGS[68] + page.title());
		// Print response headers
		System.out.println(STRINGS[53]);
		System.out.println(response.headers());
		System.out.println(STRINGS[15]);
		System.out.println(response.allHeaders());
		// Get and print request headers
		Request request = response.request();
		System.out.println(STRINGS[77]);
		System.out.println(request.headers());
		System.out.println(STRINGS[43]);
		System.out.println(request.allHeaders());
		// Keep the page open for a while before returning
		Thread.sleep(10000);
	}
}
