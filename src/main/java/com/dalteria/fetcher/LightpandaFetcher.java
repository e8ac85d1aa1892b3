/*
 * Runs pages in a Lightpanda browser reached over CDP on a local port, through a Playwright
 * connection held by a lazily created singleton. Callers start the server with startServer when
 * isServerRunning is false; after that, each page operation connects if needed and uses one shared
 * page, which is reused until it is closed. The page methods are synchronized on the instance, so
 * concurrent users take turns on that single page. disconnect drops only the Playwright side,
 * while close also destroys the server process, but only a process that startServer launched.
 * LightpandaDriver wraps these calls for Selenium-style callers.
 */
package com.dalteria.fetcher;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

/**
 * The Lightpanda headless browser of the crawlers: starts the Lightpanda server (a CDP endpoint) when it is not
 * running, connects to it through Playwright and loads pages in it. One instance serves the application.
 */
public class LightpandaFetcher {

	/** Lightpanda executable: system property lightpanda.path, else environment LIGHTPANDA_PATH, else on the PATH. */
	static final String EXECUTABLE = System.getProperty("lightpanda.path",
			System.getenv().getOrDefault("LIGHTPANDA_PATH", "lightpanda"));
	static final String HOST = "127.0.0.1";
	/**
	 * Set by the lightpanda.port system property, otherwise 9222.
	 */
	static final int PORT = Integer.getInteger("lightpanda.port", 9222);
	static final int START_WAIT_MILLIS = 10000;

	/**
	 * Created on the first getInstance call.
	 */
	private static LightpandaFetcher instance;

	private Process server;
	private Playwright playwright;
	private Browser browser;
	private BrowserContext context;
	private Page page;

	public static synchronized LightpandaFetcher getInstance() {
		if (instance == null) {
			instance = new LightpandaFetcher();
		}
		return instance;
	}

	/** True when something listens on the CDP port. */
	public boolean isServerRunning() {
		// A plain TCP connect with a 500 ms timeout; any listener on the port counts, not only
		// Lightpanda.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(HOST, PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the Lightpanda server and waits until it listens. */
	public synchronized void startServer() throws IOException, InterruptedException {
		// Output and errors are merged and appended to lightpanda.log in the temp directory, so
		// the process never waits on an unread pipe.
		server = new ProcessBuilder(EXECUTABLE, "serve", "--host", HOST, "--port", String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "lightpanda.log")))
				.start();
		long deadline = System.currentTimeMillis() + START_WAIT_MILLIS;
		// Polls every 100 ms and fails as soon as the process exits or START_WAIT_MILLIS pass,
		// e.g. a server that needs 12 s to listen fails.
		while (!isServerRunning()) {
			if (!server.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IOException("Lightpanda server did not start on port " + PORT);
			}
			Thread.sleep(100);
		}
	}

	/** Connects to the server over CDP (once) and opens a page. */
	public synchronized void connect() {
		// Reconnects when there was never a connection or the old one dropped; the Playwright
		// instance is created once and reused.
		if (browser == null || !browser.isConnected()) {
			if (playwright == null) {
				playwright = Playwright.create();
			}
			browser = playwright.chromium().connectOverCDP("http://" + HOST + ":" + PORT);
			List<BrowserContext> contexts = browser.contexts();
			// Reuses the first existing context so that its cookies and state are shared. The page
			// is reset because the old page belonged to the previous connection.
			context = contexts.isEmpty() ? browser.newContext() : contexts.get(0);
			page = null;
		}
		page();
	}

	/**
	 * When there is no context, connect is called first; connect calls back into this method after
	 * it sets the context, so the recursion stops after one round. A closed page is replaced by a
	 * new page in the same context.
	 */
	private Page page() {
		if (context == null) {
			connect();
		}
		if (page == null || page.isClosed()) {
			page = context.newPage();
		}
		return page;
	}

	/**
	 * Makes sure the connection and page exist before the context is returned, so cookie calls
	 * work even before any navigation.
	 */
	BrowserContext context() {
		page();
		return context;
	}

	public synchronized void navigate(String url) {
		page().navigate(url);
	}

	public synchronized String getPageSource() {
		return page().content();
	}

	public synchronized String getCurrentUrl() {
		return page().url();
	}

	public synchronized Object executeScript(String script) {
		return page().evaluate(script);
	}

	public synchronized void closePage() {
		if (page != null && !page.isClosed()) {
			page.close();
		}
		// Cleared even when the page was already closed, so the next page operation opens a new
		// page.
		page = null;
	}

	/** Disconnects from the server; the server keeps running. */
	public synchronized void disconnect() {
		closePage();
		if (browser != null) {
			// The context belongs to the browser, so it is cleared along with it, and the next
			// page operation reconnects from scratch.
			browser.close();
			browser = null;
			context = null;
		}
		if (playwright != null) {
			playwright.close();
			playwright = null;
		}
	}

	/** Disconnects and stops the server this instance started. */
	public synchronized void close() {
		disconnect();
		if (server != null) {
			// The field is set only by startServer, so a server that was already running when the
			// fetcher attached is left alone.
			server.destroy();
			server = null;
		}
	}

	/**
	 * Lightweight WebDriver-like wrapper exposing get/getPageSource/quit on a
	 * LightpandaFetcher.
	 */
	public static class LightpandaDriver {
		private final LightpandaFetcher fetcher;
		/**
		 * Exception message prefixes used at index 0 by get, 1 by getPageSource, 2 by
		 * getCurrentUrl and 3 by executeScript.
		 */
		private static final String[] messages;

		LightpandaDriver(LightpandaFetcher fetcher) {
			this.fetcher = fetcher;
		}

		/**
		 * Any failure is wrapped in a RuntimeException that keeps the cause, and the url is
		 * appended to the message.
		 */
		public void get(String url) {
			try {
				fetcher.navigate(url);
			} catch (Exception e) {
				throw new RuntimeException(messages[0] + url, e);
			}
		}

		public String getPageSource() {
			try {
				return fetcher.getPageSource();
			} catch (Exception e) {
				throw new RuntimeException(messages[1], e);
			}
		}

		public String getCurrentUrl() {
			try {
				return fetcher.getCurrentUrl();
			} catch (Exception e) {
				throw new RuntimeException(messages[2], e);
			}
		}

		public Object executeScript(String script) {
			try {
				return fetcher.executeScript(script);
			} catch (Exception e) {
				throw new RuntimeException(messages[3], e);
			}
		}

		/**
		 * Errors while closing the page are swallowed, so close never throws.
		 */
		public void close() {
			try {
				fetcher.closePage();
			} catch (Exception ignored) {
			}
		}

		/**
		 * The server keeps running, so a later call can connect again.
		 */
		public void quit() {
			fetcher.disconnect();
		}

		static {
			String[] strings = new String[4];
			int count = 0;
			String source = "";
			int sourceLength = "".length();
			int delimiterLength = 23;
			int position = -1;
			outer: while (true) {
				int initialKey = 45;
				int iteration;
				String token;
				do {
					iteration = -1;
					position += 1;
					token = source.substring(position, position + delimiterLength);
					while (true) {
						int unused = iteration;
						char[] chars = token.toCharArray();
						int length = chars.length;
						char[] buffer = chars;
						int decodeKey = initialKey;
						int offset = 0;
						while (length > offset) {
							char c = buffer[offset];
							char mask;
							switch (offset % 7) {
							case 0:
								mask = 70;
								break;
							case 1:
								mask = 17;
								break;
							case 2:
								mask = 31;
								break;
							case 3:
								mask = 106;
								break;
							case 4:
								mask = 98;
								break;
							case 5:
								mask = '\u0064';
								break;
							default:
								mask = 117;
								break;
							}
							buffer[offset] = (char) (c ^ (decodeKey ^ mask));
							offset += 1;
						}
						String message = new String(buffer).intern();
						int blockType = iteration;
						switch (blockType) {
						default:
							strings[count++] = message;
							position += delimiterLength;
							if (position >= sourceLength) {
								source = "";
								sourceLength = "".length();
								delimiterLength = 25;
								position = -1;
								break;
							}
							delimiterLength = source.charAt(position);
							continue outer;
						case 0:
							strings[count++] = message;
							position += delimiterLength;
							if (position < sourceLength) {
								delimiterLength = source.charAt(position);
								break;
							}
							messages = strings;
							break outer;
						}
						initialKey = 56;
						position += 1;
						token = source.substring(position, position + delimiterLength);
						iteration = 0;
					}
				} while (position < sourceLength);
			}
		}
	}
}
