/*
 * Adds five session and recommendation fields to the request type it extends. Either build it
 * empty and fill it through the setters, or use the full constructor, which passes its first seven
 * arguments to the parent constructor and keeps the last five here.
 */
package com.dalteria.analytics;

import java.util.List;

/**
 * This class is an extension of {@link AnalyticsRequest} with session and
 * recommendation details.
 */
public class RecommendationAnalyticsRequest extends AnalyticsRequest{
	private String sessionId; 
	private String recommendationId; 
	/**
	 * This is an Integer rather than an int, so a position can be absent and stays null unless
	 * set; unboxing it while null throws.
	 */
	private Integer position; 
	private String eventType; 
	private String recommendationType;
	
	/**
	 * Leaves all five fields declared here null.
	 */
	public RecommendationAnalyticsRequest() {
		super();
	}

	/**
	 * The first seven arguments go to the parent constructor in this order: queryType, collection,
	 * startDate, endDate, page, query, url.
	 */
	public RecommendationAnalyticsRequest(String queryType, List<String> collection, String startDate, String endDate, int page, 
			String query, String url, String sessionId, String recommendationId, Integer position, String eventType, String recommendationType) {
		super(queryType, collection, startDate, endDate, page, query, url);
		this.sessionId = sessionId;
		this.recommendationId = recommendationId;
		this.position = position;
		this.eventType = eventType;
		this.recommendationType = recommendationType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRecommendationId() {
		return recommendationId;
	}

	public void setRecommendationId(String recommendationId) {
		this.recommendationId = recommendationId;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	
	public String getRecommendationType() {
		return recommendationType;
	}

	public void setRecommendationType(String recommendationType) {
		this.recommendationType = recommendationType;
	}

}
