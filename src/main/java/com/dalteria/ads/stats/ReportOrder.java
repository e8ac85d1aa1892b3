package com.dalteria.ads.stats;

import com.dalteria.index.SBLogger;

/**
 * This class is used to handle the sorting information for the reports.
 */
public class ReportOrder {

	/**
	 * Default sort direction assigned to every column.
	 */
	public static String DEFAULT_DIRECTION;

	/**
	 * Sort order for the ad title
	 */
	public String title;

	/**
	 * Sort order for the keywords
	 */
	public String keyword;

	/**
	 * Sort order for the IP address
	 */
	public String ip;

	/**
	 * Sort order for the referrer
	 */
	public String referrer;

	/**
	 * Sort order for the count of clicks
	 */
	public String clicks;

	/**
	 * Sort order for the count of impressions
	 */
	public String impressions;

	/**
	 * Sort order for the click through ratio
	 */
	public String ctr;

	/**
	 * Sort order for the country
	 */
	public String country;

	/**
	 * Sort order for the region
	 */
	public String region;

	/**
	 * Sort order for the city
	 */
	public String city;

	/**
	 * Sort order for the area code
	 */
	public String areaCode;

	/**
	 * Sort order for the metro code
	 */
	public String metroCode;

	/**
	 * Sort order for the zip code
	 */
	public String zipCode;

	/**
	 * This constructor initializes the object with the default values.
	 */
	public ReportOrder() {
		int[] flags = getFlags();
		title = DEFAULT_DIRECTION;
		keyword = DEFAULT_DIRECTION;
		ip = DEFAULT_DIRECTION;
		referrer = DEFAULT_DIRECTION;
		clicks = DEFAULT_DIRECTION;
		impressions = DEFAULT_DIRECTION;
		ctr = DEFAULT_DIRECTION;
		country = DEFAULT_DIRECTION;
		region = DEFAULT_DIRECTION;
		city = DEFAULT_DIRECTION;
		areaCode = DEFAULT_DIRECTION;
		metroCode = DEFAULT_DIRECTION;
		zipCode = DEFAULT_DIRECTION;
		if (SBLogger.getStrings() == null) {
			setFlags(new int[1]);
		}
	}

	/**
	 * Used to set the sort order on the ad title
	 * 
	 * @param order
	 *            The sort order for the title
	 */
	public void setTitle(String order) {
		title = order;
	}

	/**
	 * Used to get the sort order on the ad title
	 * 
	 * @return The order the titles are sorted by.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Used to set the sort order on the keywords
	 * 
	 * @param order
	 *            The sort order for the keywords
	 */
	public void setKeyword(String order) {
		keyword = order;
	}

	/**
	 * Used to get the sort order on the keywords
	 * 
	 * @return The order the keywords are sorted by.
	 */
	public String getKeywords() {
		return keyword;
	}

	/**
	 * Used to set the sort order on the IP address
	 * 
	 * @param order
	 *            The sort order for the IP address
	 */
	public void setIp(String order) {
		ip = order;
	}

	/**
	 * Used to get the sort order on the IP address
	 * 
	 * @return The order that the IP addresses are sorted by.
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * Used to set the sort order on the referrer
	 * 
	 * @param order
	 *            The sort order for the referrer
	 */
	public void setReferrer(String order) {
		referrer = order;
	}

	/**
	 * Used to get the sort order on the referrer
	 * 
	 * @return The order that the referrer is sorted by.
	 */
	public String getReferrer() {
		return referrer;
	}

	/**
	 * Used to set the sort order on the count of clicks
	 * 
	 * @param order
	 *            The sort order for the count of clicks
	 */
	public void setClicks(String order) {
		clicks = order;
	}

	/**
	 * Used to get the sort order on the count of clicks
	 * 
	 * @return The order that the click counts are sorted by.
	 */
	public String getClicks() {
		return clicks;
	}

	/**
	 * Used to set the sort order on the click through ratio
	 * 
	 * @param order
	 *            The sort order for the click through ratio
	 */
	public void setCTR(String order) {
		ctr = order;
	}

	/**
	 * Used to get the sort order on the click through ratios.
	 * 
	 * @return The order that the click through ratios should be sorted by.
	 */
	public String getCTR() {
		return ctr;
	}

	/**
	 * Used to set the sort order on the country
	 * 
	 * @param order
	 *            The sort order for the country
	 */
	public void setCountry(String order) {
		country = order;
	}

	/**
	 * Used to get the sort order on the country
	 * 
	 * @return The order that the country is sorted by.
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Used to set the sort order on the region
	 * 
	 * @param order
	 *            The sort order for the region
	 */
	public void setRegion(String order) {
		region = order;
	}

	/**
	 * Used to get the sort order on the region
	 * 
	 * @return The order that the region is sorted by.
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Used to set the sort order on the city
	 * 
	 * @param order
	 *            The sort order for the city
	 */
	public void setCity(String order) {
		city = order;
	}

	/**
	 * Used to get the sort order on the city
	 * 
	 * @return The order that the city is sorted by.
	 */
	public String getCity() {
		return city;
	}

	/**
	 * Used to set the sort order on the area code
	 * 
	 * @param order
	 *            The sort order for the area code
	 */
	public void setAreaCode(String order) {
		areaCode = order;
	}

	/**
	 * Used to get the sort order on the area Code
	 * 
	 * @return The order that the area code is sorted by.
	 */
	public String getAreaCode() {
		return areaCode;
	}

	/**
	 * Used to set the sort order on the metro code
	 * 
	 * @param order
	 *            The sort order for the metro code
	 */
	public void setMetroCode(String order) {
		metroCode = order;
	}

	/**
	 * Used to get the sort order on the metro code
	 * 
	 * @return The sort order for metro code.
	 */
	public String getMetroCode() {
		return metroCode;
	}

	/**
	 * Used to set the sort order on the zip code
	 * 
	 * @param order
	 *            The sort order for the zip code
	 */
	public void setZipCode(String order) {
		zipCode = order;
	}

	/**
	 * Used to get the sort order on the zip code
	 * 
	 * @return The order that the zip code is sorted by.
	 */
	public String getZipCode() {
		return zipCode;
	}

	/**
	 * Used to set the sort order on the count of impressions
	 * 
	 * @param order
	 *            The sort order for the count of impressions
	 */
	public void setImpressions(String order) {
		impressions = order;
	}

	/**
	 * Used to get the sort order on the count of impressions
	 * 
	 * @return The order that the impression counts are sorted by.
	 */
	public String getImpressions() {
		return impressions;
	}

	private static int[] flags;

	/** Guard of the report statistics: 0 unless set. */
	public static int controlFlag;

	public static void setFlags(int[] flags) {
		ReportOrder.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}

	static {
		if (getFlags() == null) {
			setFlags(new int[2]);
		}

		char[] charKeys = "".toCharArray();
		for (int i = 0, length = charKeys.length; i < length; i++) {
			charKeys[i] = (char) (charKeys[i] ^ (31 ^ (i % 7 == 0 ? 77
					: i % 7 == 1 ? 30 : i % 7 == 2 ? 124 : i % 7 == 3 ? 98
							: i % 7 == 4 ? 111 : i % 7 == 5 ? 55 : 30)));
		}
		DEFAULT_DIRECTION = new String(charKeys).intern();
	}
}
