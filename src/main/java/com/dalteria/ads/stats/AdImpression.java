package com.dalteria.ads.stats;

import com.dalteria.index.SBLogger;

import java.text.Collator;

/**
 * This class is used to hold the ad impression details. Ad impression and the
 * ad's click details are held in the object.
 */
public class AdImpression {

	/**
	 * Unique ID number of the ad impression
	 */
	private long id;

	/**
	 * Unique ID of the ad
	 */
	private long adId;

	/**
	 * Ad title
	 */
	private String adTitle = "";

	/**
	 * Search keyword used in searching for this ad.
	 */
	private String keywords = "";

	/**
	 * IP address of the user
	 */
	private String ipAddress = "";

	/**
	 * Referrer of the impression.
	 */
	private String referrer = "";

	/**
	 * Indicates if this ad was clicked.
	 */
	private boolean clicked;

	/**
	 * Click Count
	 */
	private int clickCount;

	/**
	 * Impressions
	 */
	private int impressions;

	/**
	 * Country of the IP address
	 */
	private String country = "";

	/**
	 * State or region of the IP address
	 */
	private String region = "";

	/**
	 * City related to the IP address
	 */
	private String city = "";

	/**
	 * Area Code of the IP address
	 */
	private int usAreaCode;

	/**
	 * Metro code of the IP address
	 */
	private int usMetroCode;

	/**
	 * Zipcode of the IP address
	 */
	private String zipCode = "";

	/**
	 * Time of the impression
	 */
	private long impressionTime;

	/**
	 * Get the ID for this impression
	 * 
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set the ID for this impression.
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Get the ad ID for this impression
	 * 
	 * @return the adId
	 */
	public long getAdId() {
		return adId;
	}

	/**
	 * Set the ad ID for this impression
	 * 
	 * @param adId
	 *            the adId to set
	 */
	public void setAdId(long adId) {
		this.adId = adId;
	}

	/**
	 * Get the title of the ad that this impression is for
	 * 
	 * @return the title
	 */
	public String getAdTitle() {
		return adTitle;
	}

	/**
	 * Set the title of the ad that this impression is for
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setAdTitle(String title) {
		this.adTitle = title;
	}

	/**
	 * Get the keywords of the search that this impression is for
	 * 
	 * @return the keyword
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * Set the search keywords of the search that this impression is for
	 * 
	 * @param keyword
	 *            the keyword to set
	 */
	public void setKeywords(String keyword) {
		this.keywords = keyword;
	}

	/**
	 * Set if this ad is clicked
	 * 
	 * @param clicked
	 *            the clicked to set
	 */
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}

	/**
	 * Get if this ad is clicked
	 * 
	 * @return the clicked
	 */
	public boolean isClicked() {
		return clicked;
	}

	/**
	 * Get the IP address of the user who viewed the ad
	 * 
	 * @return IP Address
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Set the IP address of the user who viewed the ad.
	 * 
	 * @param ipAddress
	 *            IP Address of the user
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Get Click Count
	 * 
	 * @return The clickCount
	 */
	public int getClickCount() {
		return clickCount;
	}

	/**
	 * Set Click Count
	 * 
	 * @param noOfClick
	 *            to set
	 */
	public void setClickCount(int noOfClick) {
		this.clickCount = noOfClick;
	}

	/**
	 * Get Impressions
	 * 
	 * @return The impressions
	 */
	public int getImpressions() {
		return impressions;
	}

	/**
	 * Set Impressions
	 * 
	 * @param impressions
	 *            to set
	 */
	public void setImpression(int impressions) {
		this.impressions = impressions;
	}

	/**
	 * Get Country
	 * 
	 * @return The country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Set Country
	 * 
	 * @param country
	 *            to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getUsAreaCode() {
		return usAreaCode;
	}

	public void setUsAreCode(int usareacode) {
		this.usAreaCode = usareacode;
	}

	public int getUsMetroCode() {
		return usMetroCode;
	}

	public void setUsMetroCode(int usmetroCode) {
		this.usMetroCode = usmetroCode;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipcode(String zipCode) {
		this.zipCode = zipCode;
	}

	public long getImpressionTime() {
		return impressionTime;
	}

	public void setImpressionTime(long impressionTime) {
		this.impressionTime = impressionTime;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getReferrer() {
		return referrer;
	}

	public long getCTR() {
		long ctr = 0L;
		ctr = getImpressions();
		if (ReportOrder.getFlags() != null) {
			if (ctr == 0) {
				return 0;
			} else {
				ctr = (100 * getClickCount()) / getImpressions();
			}
		}
		return ctr;
	}

	private static final String[] keys;
	static {
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0003';
		int position = -1;
		int key = 57;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] charKeys = data.substring(position, position + partLength)
					.toCharArray();
			for (int i = 0, length = charKeys.length; i < length; i++) {
				charKeys[i] = (char) (charKeys[i] ^ (key ^ (i % 7 == 0 ? 48
						: i % 7 == 1 ? 100
								: i % 7 == 2 ? 60 : i % 7 == 3 ? 95 : i % 7 == 4 ? 109
										: i % 7 == 5 ? 40 : 65)));
			}
			decoded[count++] = new String(charKeys).intern();
			if ((position += partLength) < dataLength) {
				// each following part is prefixed by its length
				partLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '\b';
			position = -1;
			key = 67;
			lastBlock = true;
		}
		keys = decoded;
	}

	/**
	 * Compares this impression to the one specified, first by title, keywords
	 * and IP address and then by the column to order by.
	 * 
	 * @param adImpression
	 *            The impression to compare this one to
	 * @param orderBy
	 *            The key of the column to order by
	 * @param order
	 *            The sort directions of the columns
	 * @param asc
	 *            The direction of the result when the titles differ
	 * @return The result of the comparison.
	 */
	public int less(AdImpression adImpression, String orderBy,
			ReportOrder order, boolean asc) {
		int[] flags = ReportOrder.getFlags();
		boolean titleAsc = order.getTitle().equals(keys[0]);
		int titleComparison = compareValues(getAdTitle(),
				adImpression.getAdTitle());
		if (flags == null) {
			return titleComparison;
		}

		if (titleComparison != 0) {
			if (orderBy.equals(keys[4])) {
				return titleComparison;
			}
			if ((titleComparison == 1 && titleAsc)
					|| (titleComparison == -1 && !titleAsc)) {
				return asc ? 1 : -1;
			}
			return 0;
		}

		boolean keywordsAsc = order.getKeywords().equals(keys[11]);
		int keywordComparison = compareValues(getKeywords(),
				adImpression.getKeywords());
		if (keywordComparison != 0) {
			if (orderBy.equals(keys[5])) {
				return keywordComparison;
			}
			if (keywordComparison == 1 && keywordsAsc) {
				return 1;
			}
			if (keywordComparison == -1 && !keywordsAsc) {
				return -1;
			}
			return 0;
		}

		boolean ipAsc = order.getIp().equals(keys[11]);
		int ipComparison = compareValues(getIpAddress(),
				adImpression.getIpAddress());
		if (ipComparison != 0) {
			if (orderBy.equals(keys[9])) {
				return ipComparison;
			}
			if (ipComparison == 1 && ipAsc) {
				return 1;
			}
			if (ipComparison == -1 && !ipAsc) {
				return -1;
			}
		}

		// no further ordering for these columns
		if (orderBy.equals(keys[17]) || orderBy.equals(keys[8])
				|| orderBy.equals(keys[12])) {
			return 0;
		}
		return compareValues(valueFor(orderBy), adImpression.valueFor(orderBy));
	}

	/**
	 * Uses getter methods to access values by name.
	 * 
	 * @param key
	 *            The key for the object to retrieve.
	 * @return value The value of the object with the key specified.
	 */
	private Object valueFor(String key) {
		return (key == null) ? getAdTitle()
				: key.equals(keys[16]) ? getReferrer()
						: key.equals(keys[3]) ? (Object) Integer.valueOf("" + getClickCount())
								: key.equals(keys[10]) ? (Object) Integer.valueOf("" + getImpressions())
										: key.equals(keys[6]) ? (Object) Long.valueOf("" + getCTR())
												: key.equals(keys[7]) ? getCountry()
														: key.equals(keys[1]) ? getRegion()
																: key.equals(keys[2]) ? getCity()
																		: key.equals(keys[15]) ? (Object) Integer.valueOf(""
																				+ getUsAreaCode())
																				: key.equals(keys[13]) ? (Object) Integer.valueOf(""
																						+ getUsMetroCode())
																						: key.equals(keys[14]) ? getZipCode()
																								: getAdTitle();
	}

	@SuppressWarnings("unchecked")
	private int compareValues(Object o1, Object o2) {
		if (ReportOrder.getFlags() == null)
			return (o1 instanceof String) ? 1 : 0;
		if (o1 == null)
			return (o2 == null) ? 0 : 1;
		else if (o2 == null)
			return -1;
		else if (o1 instanceof String)
			return Collator.getInstance().compare(o1, o2);
		else if (o1 instanceof Comparable)
			return ((Comparable) o1).compareTo(o2);
		else
			return 0;
	}

	/**
	 * Override <code>equals</code> to return true if the Ad ID, keywords and IP
	 * address of the impressions are the same.
	 * 
	 * @param other
	 *            The object to compare this <code>AdImpression</code> against.
	 * @return <code>true</code> if the object passed in are the same,
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		AdImpression impression = (AdImpression) other;
		long otherAdId = impression.getAdId();
		long thisAdId = getAdId();

		boolean isEqual = thisAdId < otherAdId ? false
				: (thisAdId == otherAdId) ? true : false;

		if (ReportOrder.getFlags() != null) {
			if (!isEqual) {
				return isEqual;
			} else {

				isEqual = getKeywords().equals(impression.getKeywords()) ? true
						: false;

				return isEqual && getIpAddress().equals(impression.getIpAddress());
			}
		}

		// only reached when the flags are unset
		return !isEqual;
	}

	/**
	 * Make a copy of this impression.
	 * 
	 * @return A copy of this object.
	 */
	public AdImpression copy() {
		AdImpression impression = new AdImpression();
		impression.setAdId(getAdId());
		impression.setAdTitle(getAdTitle());
		impression.setKeywords(getKeywords());
		impression.setIpAddress(getIpAddress());
		impression.setReferrer(getReferrer());
		impression.setClickCount(getClickCount());
		impression.setImpression(getImpressions());
		impression.setCountry(getCountry());
		impression.setRegion(getRegion());
		impression.setCity(getCity());
		impression.setUsAreCode(getUsAreaCode());
		impression.setUsMetroCode(getUsMetroCode());
		impression.setZipcode(getZipCode());
		if (ReportOrder.getFlags() == null) {
			SBLogger.setStrings(new String[4]);
		}
		return impression;
	}
}
