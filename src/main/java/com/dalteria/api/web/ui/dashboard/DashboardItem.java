/*
 * Holds dashboard totals: counts of collections, documents, clicks, searches, chatbots, agents,
 * smart FAQs and smart suggests, plus the kg and productKg entity, triple or relationship, and
 * context counts. Each figure is an independent long with its own getter and setter. Nothing here
 * computes, sums or validates the figures.
 */
package com.dalteria.api.web.ui.dashboard;

public class DashboardItem {

	/**
	 * The counters are long, so totals above Integer.MAX_VALUE (2,147,483,647) still fit. Every
	 * counter is 0 until its setter is called.
	 */
	private long collections;
	private long documents;
	private long clicks;
	private long searches;
	private long chatbots;
	private long agents;
	private long smartFaqs;
	private long smartSuggests;
	/**
	 * The kg counters track entities, triples and contexts, while the productKg counters below
	 * track relationships in place of triples.
	 */
	private long kgEntities;
	private long kgTriples;
	private long kgContexts;
	private long productKgEntities;
	private long productKgRelationships;
	private long productKgContexts;

	public long getCollections() {
		return collections;
	}

	/**
	 * Setters store the value as given with no range check, so a negative count is accepted
	 * unchanged.
	 */
	public void setCollections(long collections) {
		this.collections = collections;
	}

	public long getDocuments() {
		return documents;
	}

	public void setDocuments(long documents) {
		this.documents = documents;
	}

	public long getClicks() {
		return clicks;
	}

	public void setClicks(long clicks) {
		this.clicks = clicks;
	}

	public long getSearches() {
		return searches;
	}

	public void setSearches(long searches) {
		this.searches = searches;
	}

	public long getChatbots() {
		return chatbots;
	}

	public void setChatbots(long chatbots) {
		this.chatbots = chatbots;
	}

	public long getAgents() {
		return agents;
	}

	public void setAgents(long agents) {
		this.agents = agents;
	}

	public long getSmartFaqs() {
		return smartFaqs;
	}

	public void setSmartFaqs(long smartFaqs) {
		this.smartFaqs = smartFaqs;
	}

	public long getSmartSuggests() {
		return smartSuggests;
	}

	public void setSmartSuggests(long smartSuggests) {
		this.smartSuggests = smartSuggests;
	}

	public long getKgEntities() {
		return kgEntities;
	}

	public void setKgEntities(long kgEntities) {
		this.kgEntities = kgEntities;
	}

	public long getKgTriples() {
		return kgTriples;
	}

	public void setKgTriples(long kgTriples) {
		this.kgTriples = kgTriples;
	}

	public long getKgContexts() {
		return kgContexts;
	}

	public void setKgContexts(long kgContexts) {
		this.kgContexts = kgContexts;
	}

	public long getProductKgEntities() {
		return productKgEntities;
	}

	public void setProductKgEntities(long productKgEntities) {
		this.productKgEntities = productKgEntities;
	}

	public long getProductKgRelationships() {
		return productKgRelationships;
	}

	public void setProductKgRelationships(long productKgRelationships) {
		this.productKgRelationships = productKgRelationships;
	}

	public long getProductKgContexts() {
		return productKgContexts;
	}

	public void setProductKgContexts(long productKgContexts) {
		this.productKgContexts = productKgContexts;
	}
}
