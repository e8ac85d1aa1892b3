/*
 * Adapts a fetcher to Selenium's WebDriver and JavascriptExecutor interfaces. Navigation, current
 * URL, title, page source and scripts are forwarded to the fetcher, and any exception it throws is
 * rethrown as WebDriverException with a text from a static message table. Element lookup, window
 * handle sets, switching and async scripts throw UnsupportedOperationException. close runs at most
 * once, quit calls close and then the fetcher's disconnect, and the navigation and options objects
 * wrap this driver.
 */
package com.dalteria.fetcher;

import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriver.Navigation;
import org.openqa.selenium.WebDriver.Options;
import org.openqa.selenium.WebDriver.TargetLocator;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * Selenium-compatible wrapper around LightpandaFetcher. Supports 'get',
 * 'getPageSource', 'executeScript', 'close', and 'quit' methods by delegating
 * to the fetcher.
 */
public class LightpandaWebDriver implements WebDriver, JavascriptExecutor {
	/**
	 * Texts looked up by index in the methods below; the static initializer fills all fourteen
	 * entries when the class loads.
	 */
	private static final String[] messages;

	final LightpandaFetcher fetcher;
	/**
	 * Set by close so that later calls skip closing the page again.
	 */
	private boolean closed = false;

	public LightpandaWebDriver(LightpandaFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public void get(String url) {
		try {
			fetcher.navigate(url);
		} catch (Exception e) {
			throw new WebDriverException(messages[2] + url, e);
		}
	}

	@Override
	public String getCurrentUrl() {
		try {
			return fetcher.getCurrentUrl();
		} catch (Exception e) {
			throw new WebDriverException(messages[8], e);
		}
	}

	@Override
	public String getTitle() {
		try {
			// The title is read by running a script through the fetcher; a null result becomes an
			// empty string.
			Object title = fetcher.executeScript(messages[5]);
			return title != null ? title.toString() : "";
		} catch (Exception e) {
			throw new WebDriverException(messages[12], e);
		}
	}

	@Override
	public List<WebElement> findElements(By by) {
		throw new UnsupportedOperationException(messages[4]);
	}

	@Override
	public WebElement findElement(By by) {
		throw new UnsupportedOperationException(messages[11]);
	}

	@Override
	public String getPageSource() {
		try {
			return fetcher.getPageSource();
		} catch (Exception e) {
			throw new WebDriverException(messages[10], e);
		}
	}

	@Override
	public void close() {
		if (closed)
			return;
		// Errors from closing the page are swallowed and the driver is still marked closed, so
		// close never throws and repeat calls do nothing.
		try {
			fetcher.closePage();
		} catch (Exception ignored) {
		}
		closed = true;
	}

	@Override
	public void quit() {
		close();
		// Reached even when close already ran earlier, so calling quit after close still calls
		// disconnect.
		fetcher.disconnect();
	}

	@Override
	public Set<String> getWindowHandles() {
		throw new UnsupportedOperationException(messages[0]);
	}

	@Override
	public String getWindowHandle() {
		// A fixed table value is returned instead of asking the fetcher.
		return messages[6];
	}

	@Override
	public TargetLocator switchTo() {
		throw new UnsupportedOperationException(messages[1]);
	}

	@Override
	public Navigation navigate() {
		return new LightpandaNavigation(this);
	}

	@Override
	public Options manage() {
		return new LightpandaOptions(this);
	}

	@Override
	public Object executeScript(String script, Object... args) {
		try {
			// Rudimentary argument support: each argument's text replaces its indexed placeholder
			String finalScript = script;
			// Argument i replaces every occurrence of a table prefix followed by i, with null
			// arguments written as another table entry; for example, with args ("x", null) the
			// placeholder for 0 becomes x and the one for 1 becomes that null text.
			for (int i = 0; i < args.length; i++) {
				String placeholder = messages[7] + i + "";
				String replacement = args[i] != null ? ("" + args[i].toString() + "") : messages[9];
				finalScript = finalScript.replace(placeholder, replacement);
			}
			return fetcher.executeScript(finalScript);
		} catch (Exception e) {
			throw new WebDriverException(messages[13], e);
		}
	}

	@Override
	public Object executeAsyncScript(String script, Object... args) {
		throw new UnsupportedOperationException(messages[3]);
	}

	static {
		// Fills the table by reading the source in segments, each segment's length being the
		// character just before it, and decoding each segment into one interned entry.
		String[] strings = new String[14];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		int delimiterLength = 53;
		int position = -1;
		outer: while (true) {
			int initialKey = 8;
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
							mask = 33;
							break;
						case 1:
							mask = 'd';
							break;
						case 2:
							mask = 118;
							break;
						case 3:
							mask = 93;
							break;
						case 4:
							mask = 83;
							break;
						case 5:
							mask = 46;
							break;
						default:
							mask = 69;
							break;
						}
						// Each character is XOR-ed with the current key combined with one of seven
						// masks, the mask chosen by the character's index mod 7.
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
							delimiterLength = 24;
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
						// The table is assigned only once the last segment has been decoded.
						messages = strings;
						break outer;
					}
					initialKey = 38;
					position += 1;
					token = source.substring(position, position + delimiterLength);
					iteration = 0;
				}
			} while (position < sourceLength);
		}
	}
}
