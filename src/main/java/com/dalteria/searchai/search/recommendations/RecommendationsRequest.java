/*
 * Holds the body of a recommendations call: the viewed page titles, how many results to return,
 * the collection name and collection lists, an optional query, whether and how many complementary
 * products to add, and optional shopper profile data such as ids, interests, favourites, purchase
 * history and cart items. The no-argument constructor and the setters let a JSON provider fill the
 * object. The two convenience constructors also read and change static state held by
 * RecommendationsServiceImpl and SBLogger. hasUserContext reads that same service state, so its
 * answer depends on calls made elsewhere as well as on this object's fields.
 */
package com.dalteria.searchai.search.recommendations;

import com.dalteria.index.SBLogger;

import java.util.List;
import java.util.Map;

public class RecommendationsRequest {

	/**
	 * List of viewed page titles as a list of strings
	 */
	private List<String> viewedPageTitles;
	/**
	 * Number of recommendations
	 */
	private int numberOfRecommendations;
	/**
	 * Collection Name List
	 */
	private List<String> cname;
	/**
	 * Collection List
	 */
	private List<String> col;
	/**
	 * Optional original query.
	 */
	private String originalQuery;
	/**
	 * Optional flag to include complementary products in the recommendations
	 * response.
	 */
	private boolean includeComplements = false;
	/**
	 * Number of complementary products, defaults to 3.
	 */
	private int numberOfComplements = 3;
	/**
	 * Optional viewed content previews.
	 */
	private List<Map<String, Object>> viewedContent;
	/**
	 * Optional ecommerce/user factors.
	 */
	private String userId;
	/**
	 * Like userId, these fields are optional. hasUserContext treats a null String, or a null or
	 * empty list, as absent.
	 */
	private String sessionId;
	private String pcode;
	private String email;
	private String phone;
	private String ecid;
	private String userRole;
	private String department;
	private String platform;
	private String source;
	private List<String> recentSearches;
	private List<String> topicInterests;
	private List<String> favoriteCategories;
	private List<String> favoriteBrands;
	private String pricePreference;
	private String responseStyle;
	/**
	 * Each entry is a free-form JSON object bound as a map. hasUserContext only tests
	 * purchaseHistory for being non-empty and never looks at cartItems.
	 */
	private List<Map<String, Object>> purchaseHistory;
	private List<Map<String, Object>> cartItems;
	private String campaignId;
	/**
	 * This is a primitive, so it reads false when the body omits it.
	 */
	private boolean enrichFromServer;

	/**
	 * JSON binding calls this before any setters run. Any field the body omits keeps its default:
	 * includeComplements false, numberOfComplements 3, numberOfRecommendations 0, and object
	 * fields null.
	 */
	public RecommendationsRequest() {
		numberOfComplements = 3;
	}
	/**
	 * Constructor to set all required parameters
	 * @param viewedPageTitles
	 * @param numberOfRecommendations
	 * @param cname
	 * @param col
	 */
	public RecommendationsRequest(List<String> viewedPageTitles, int numberOfRecommendations,
			List<String> cname, List<String> col) {
		// The shared service state is read before any field is set. Afterwards, if SBLogger holds
		// no string array, the service's static state is set to an empty string, and every later
		// caller of getState, including hasUserContext, sees that value.
		String state = RecommendationsServiceImpl.getState();
		this.numberOfComplements = 3;
		this.viewedPageTitles = viewedPageTitles;
		this.numberOfRecommendations = numberOfRecommendations;
		this.cname = cname;
		this.col = col;
		if (SBLogger.getStrings() == null) {
			RecommendationsServiceImpl.setState("");
		}
	}
	/**
	 * Constructor to set all required parameters
	 * @param viewedPageTitles
	 * @param numberOfRecommendations
	 * @param cname
	 * @param col
	 * @param originalQuery
	 */
	public RecommendationsRequest(List<String> viewedPageTitles, int numberOfRecommendations,
			List<String> cname, List<String> col, String originalQuery) {
		// Sets the same fields as the four-argument form plus originalQuery. When the shared
		// service state is non-null, SBLogger receives a new three-slot array whose slots are all
		// null, replacing whatever it held.
		String state = RecommendationsServiceImpl.getState();
		this.numberOfComplements = 3;
		this.viewedPageTitles = viewedPageTitles;
		this.numberOfRecommendations = numberOfRecommendations;
		this.cname = cname;
		this.col = col;
		this.originalQuery = originalQuery;
		if (state != null) {
			SBLogger.setStrings(new String[3]);
		}
	}
	/**
	 * @return the viewedPageTitles
	 */
	public List<String> getViewedPageTitles() {
		return viewedPageTitles;
	}
	/**
	 * @param viewedPageTitles the viewedPageTitles to set
	 */
	public void setViewedPageTitles(List<String> viewedPageTitles) {
		this.viewedPageTitles = viewedPageTitles;
	}
	/**
	 * @return the numberOfRecommendations
	 */
	public int getNumberOfRecommendations() {
		return numberOfRecommendations;
	}
	/**
	 * @param numberOfRecommendations the numberOfRecommendations to set
	 */
	public void setNumberOfRecommendations(int numberOfRecommendations) {
		// There is no range check: zero or negative counts are stored as given.
		this.numberOfRecommendations = numberOfRecommendations;
	}
	/**
	 * @return the cname
	 */
	public List<String> getCname() {
		return cname;
	}
	/**
	 * @param cname the cname to set
	 */
	public void setCname(List<String> cname) {
		this.cname = cname;
	}
	/**
	 * @return the col
	 */
	public List<String> getCol() {
		return col;
	}
	/**
	 * @param col the col to set
	 */
	public void setCol(List<String> col) {
		this.col = col;
	}
	/**
	 * @return the originalQuery
	 */
	public String getOriginalQuery() {
		return originalQuery;
	}
	/**
	 * @param originalQuery the originalQuery to set
	 */
	public void setOriginalQuery(String originalQuery) {
		this.originalQuery = originalQuery;
	}
	public boolean isIncludeComplements() {
		return includeComplements;
	}
	public void setIncludeComplements(boolean includeComplements) {
		this.includeComplements = includeComplements;
	}
	public int getNumberOfComplements() {
		return numberOfComplements;
	}
	/**
	 * The value is stored without checks, like numberOfRecommendations. The default of 3 applies
	 * until this is called.
	 */
	public void setNumberOfComplements(int numberOfComplements) {
		this.numberOfComplements = numberOfComplements;
	}
	public List<Map<String, Object>> getViewedContent() {
		return viewedContent;
	}
	public void setViewedContent(List<Map<String, Object>> viewedContent) {
		this.viewedContent = viewedContent;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getPcode() {
		return pcode;
	}
	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEcid() {
		return ecid;
	}
	public void setEcid(String ecid) {
		this.ecid = ecid;
	}
	public String getUserRole() {
		return userRole;
	}
	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public List<String> getRecentSearches() {
		return recentSearches;
	}
	public void setRecentSearches(List<String> recentSearches) {
		this.recentSearches = recentSearches;
	}
	public List<String> getTopicInterests() {
		return topicInterests;
	}
	public void setTopicInterests(List<String> topicInterests) {
		this.topicInterests = topicInterests;
	}
	public List<String> getFavoriteCategories() {
		return favoriteCategories;
	}
	public void setFavoriteCategories(List<String> favoriteCategories) {
		this.favoriteCategories = favoriteCategories;
	}
	public List<String> getFavoriteBrands() {
		return favoriteBrands;
	}
	public void setFavoriteBrands(List<String> favoriteBrands) {
		this.favoriteBrands = favoriteBrands;
	}
	public String getPricePreference() {
		return pricePreference;
	}
	public void setPricePreference(String pricePreference) {
		this.pricePreference = pricePreference;
	}
	public String getResponseStyle() {
		return responseStyle;
	}
	public void setResponseStyle(String responseStyle) {
		this.responseStyle = responseStyle;
	}
	public List<Map<String, Object>> getPurchaseHistory() {
		return purchaseHistory;
	}
	public void setPurchaseHistory(List<Map<String, Object>> purchaseHistory) {
		this.purchaseHistory = purchaseHistory;
	}
	public List<Map<String, Object>> getCartItems() {
		return cartItems;
	}
	public void setCartItems(List<Map<String, Object>> cartItems) {
		this.cartItems = cartItems;
	}
	public String getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}
	public boolean isEnrichFromServer() {
		return enrichFromServer;
	}
	public void setEnrichFromServer(boolean enrichFromServer) {
		this.enrichFromServer = enrichFromServer;
	}
	/**
	 * The checks run top to bottom, and the first one that matches decides the result. A non-null
	 * userId returns true before the shared service state is read. If that state is non-null, the
	 * answer comes from topicInterests and no later field is looked at. The remaining checks run
	 * only when the state is null; for example, with userId and userRole null and platform "web",
	 * the platform check returns true.
	 */
	public boolean hasUserContext() {
		String state = RecommendationsServiceImpl.getState();
		if (userId != null) {
			return true;
		}
		if (state != null) {
			return topicInterests.isEmpty();
		}
		if (userRole != null) {
			return true;
		}
		if (platform != null) {
			return true;
		}
		if (campaignId != null) {
			return true;
		}
		if (email != null) {
			return true;
		}
		if (phone != null) {
			return true;
		}
		// Each list needs at least one entry. With the state null, topicInterests empty and
		// favoriteBrands ["shoes"], this check fails and the favoriteBrands check returns true.
		if (topicInterests != null && !topicInterests.isEmpty()) {
			return true;
		}
		if (favoriteCategories != null && !favoriteCategories.isEmpty()) {
			return true;
		}
		if (favoriteBrands != null && !favoriteBrands.isEmpty()) {
			return true;
		}
		// This is reached only when every earlier signal is absent and the state is null. The
		// result then rests on purchaseHistory alone, so a request with all these fields null
		// returns false.
		return purchaseHistory != null && !purchaseHistory.isEmpty();
	}
}
