/*
 * Response bean for one page of featured results: the Advertisement objects on that page, the
 * current and last page numbers, and the total count across all pages.
 */
package com.dalteria.api.web.ui.featuredresult;

import java.util.List;
import com.dalteria.ads.adverts.Advertisement;

/** A page of featured results with the page numbers and their total. */
public class FeaturedResultListItem {

	private List<Advertisement> featuredResult;
	/**
	 * The page numbers and the total are ints that read 0 until they are set.
	 */
	private int currentPage;
	private int lastPage;
	private int totalFeaturedResults;

	public List<Advertisement> getFeaturedResult() {
		return featuredResult;
	}

	public void setFeaturedResult(List<Advertisement> featuredResult) {
		this.featuredResult = featuredResult;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	public int getTotalFeaturedResults() {
		return totalFeaturedResults;
	}

	public void setTotalFeaturedResults(int totalFeaturedResults) {
		this.totalFeaturedResults = totalFeaturedResults;
	}
}
