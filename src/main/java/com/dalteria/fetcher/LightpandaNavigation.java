/*
 * Implements Selenium navigation for the Lightpanda driver: both to methods pass the url to
 * driver.get, while back, forward and refresh run the matching history or location script in the
 * current page through executeScript.
 */
package com.dalteria.fetcher;

import java.net.URL;

import org.openqa.selenium.WebDriver;

/** Navigation of a {@link LightpandaWebDriver}: loads urls and moves in the page history. */
class LightpandaNavigation implements WebDriver.Navigation {

	private final LightpandaWebDriver driver;

	LightpandaNavigation(LightpandaWebDriver driver) {
		this.driver = driver;
	}

	@Override
	public void back() {
		driver.executeScript("history.back()");
	}

	@Override
	public void forward() {
		driver.executeScript("history.forward()");
	}

	@Override
	public void to(String url) {
		driver.get(url);
	}

	@Override
	public void to(URL url) {
		driver.get(url.toString());
	}

	@Override
	public void refresh() {
		driver.executeScript("location.reload()");
	}
}
