/*
 * Maps Selenium cookie calls onto the Playwright browser context held by the driver's fetcher and
 * converts cookies in both directions: expiry between a Date in milliseconds and seconds, null
 * flags to false, and sameSite to its capitalised name. Deleting one cookie is done by reading all
 * cookies, clearing the context and adding back the ones that remain. Any call here connects the
 * fetcher and opens its page first.
 */
package com.dalteria.fetcher;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.Logs;

import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.options.SameSiteAttribute;

/** Options of a {@link LightpandaWebDriver}: the cookies of its browser context; timeouts, window and logs are not supported. */
class LightpandaOptions implements WebDriver.Options {

	private final LightpandaWebDriver driver;

	LightpandaOptions(LightpandaWebDriver driver) {
		this.driver = driver;
	}

	private BrowserContext context() {
		return driver.fetcher.context();
	}

	@Override
	public void addCookie(Cookie cookie) {
		com.microsoft.playwright.options.Cookie added = new com.microsoft.playwright.options.Cookie(cookie.getName(),
				cookie.getValue()).setPath(cookie.getPath()).setSecure(cookie.isSecure()).setHttpOnly(cookie.isHttpOnly());
		// A cookie needs either a domain or a url here; without a domain, the cookie is bound to
		// the current page url.
		if (cookie.getDomain() != null) {
			added.setDomain(cookie.getDomain());
		} else {
			added.setUrl(driver.getCurrentUrl());
		}
		if (cookie.getExpiry() != null) {
			// Converts Date milliseconds to seconds, e.g. 5000 ms becomes 5.0.
			added.setExpires(cookie.getExpiry().getTime() / 1000.0);
		}
		context().addCookies(List.of(added));
	}

	@Override
	public void deleteCookieNamed(String name) {
		// Every cookie with that name is removed, whatever its domain or path; the others are
		// cleared and added back with their own domains.
		Set<Cookie> kept = getCookies().stream().filter(c -> !c.getName().equals(name)).collect(Collectors.toSet());
		deleteAllCookies();
		kept.forEach(this::addCookie);
	}

	@Override
	public void deleteCookie(Cookie cookie) {
		// Matches by name only, so every cookie that shares the name is deleted.
		deleteCookieNamed(cookie.getName());
	}

	@Override
	public void deleteAllCookies() {
		context().clearCookies();
	}

	@Override
	public Set<Cookie> getCookies() {
		// A missing or negative expiry becomes no expiry, which Selenium treats as a session
		// cookie.
		return context().cookies().stream()
				.map(c -> new Cookie(c.name, c.value, c.domain, c.path,
						c.expires == null || c.expires < 0 ? null : new Date((long) (c.expires * 1000)),
						Boolean.TRUE.equals(c.secure), Boolean.TRUE.equals(c.httpOnly),
						c.sameSite == null ? null : sameSite(c.sameSite)))
				.collect(Collectors.toSet());
	}

	private static String sameSite(SameSiteAttribute attribute) {
		String name = attribute.name();
		// Keeps the first letter and lowercases the rest, e.g. STRICT becomes Strict and NONE
		// becomes None.
		return name.charAt(0) + name.substring(1).toLowerCase();
	}

	@Override
	public Cookie getCookieNamed(String name) {
		return getCookies().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public WebDriver.Timeouts timeouts() {
		throw new UnsupportedOperationException("Lightpanda driver has no timeouts");
	}

	@Override
	public WebDriver.Window window() {
		throw new UnsupportedOperationException("Lightpanda driver has no window");
	}

	@Override
	public Logs logs() {
		throw new UnsupportedOperationException("Lightpanda driver has no logs");
	}
}
