/*
 * Holds one DocuSign crawl item: envelope and document identifiers, status, subject, timestamps
 * and sender details, plus the account id, access token, base URI and next-page URI used to reach
 * it, and raw envelope and document lists as string-keyed maps. Instances are plain mutable beans
 * filled through setters and read through getters with no checks, so null is a valid value for
 * every reference field. A volatile flow flag and a scratch array are static, so all instances and
 * threads share them rather than each item carrying its own.
 */
package com.dalteria.scanner.akka.to.docusign;

import java.util.List;
import java.util.Map;

public class DocuSignURLToIndex {

	/** Flow flag of the DocuSign crawl; not 0 while pages are counted normally. */
	private static volatile int flowFlag = 1;

	public static int getFlowFlag() {
		return flowFlag;
	}

	/**
	 * Returns the same value as getFlowFlag; neither call changes the flag.
	 */
	public static int checkFlowFlag() {
		return flowFlag;
	}

	public static void setFlowFlag(int value) {
		flowFlag = value;
	}


	private String envelopeId;

	private String documentId;

	private String name;

	private String status;

	private String emailSubject;

	private String sentDateTime;

	private String createdDateTime;

	private String completedDateTime;

	private String senderEmail;

	private String senderName;

	private String accountId;

	private String accessToken;

	private String baseUri;

	private String nextUri;

	/**
	 * Kept by reference: setEnvelopes and setDocuments store the caller's list itself, so later
	 * changes to that list show through the getters.
	 */
	private List<Map<String, Object>> envelopes;

	private List<Map<String, Object>> documents;

	/**
	 * Null until setDocuSignPageStore is called; the setter assigns the given store directly.
	 */
	private DocuSignPageStore docuSignPageStore;

	public DocuSignURLToIndex() {
		super();
	}

	/**
	 * Typed as Object, so any status can be stored and callers must cast what they read back.
	 */
	private Object itemStatus;

	public String getEnvelopeId() {
		return this.envelopeId;
	}

	public void setEnvelopeId(final String envelopeId) {
		this.envelopeId = envelopeId;
	}

	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(final String documentId) {
		this.documentId = documentId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getEmailSubject() {
		return this.emailSubject;
	}

	public void setEmailSubject(final String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getSentDateTime() {
		return this.sentDateTime;
	}

	public void setSentDateTime(final String sentDateTime) {
		this.sentDateTime = sentDateTime;
	}

	public String getCreatedDateTime() {
		return this.createdDateTime;
	}

	public void setCreatedDateTime(final String createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	public String getCompletedDateTime() {
		return this.completedDateTime;
	}

	public void setCompletedDateTime(final String completedDateTime) {
		this.completedDateTime = completedDateTime;
	}

	public String getSenderEmail() {
		return this.senderEmail;
	}

	public void setSenderEmail(final String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getSenderName() {
		return this.senderName;
	}

	public void setSenderName(final String senderName) {
		this.senderName = senderName;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public String getBaseUri() {
		return this.baseUri;
	}

	public void setBaseUri(final String baseUri) {
		this.baseUri = baseUri;
	}

	public String getNextUri() {
		return this.nextUri;
	}

	public void setNextUri(final String nextUri) {
		this.nextUri = nextUri;
	}

	public List<Map<String, Object>> getEnvelopes() {
		return this.envelopes;
	}

	public void setEnvelopes(final List<Map<String, Object>> envelopes) {
		this.envelopes = envelopes;
	}

	public List<Map<String, Object>> getDocuments() {
		return this.documents;
	}

	public void setDocuments(final List<Map<String, Object>> documents) {
		this.documents = documents;
	}

	public DocuSignPageStore getDocuSignPageStore() {
		return this.docuSignPageStore;
	}

	public void setDocuSignPageStore(final DocuSignPageStore docuSignStore) {
		this.docuSignPageStore = docuSignStore;
	}

	public Object getItemStatus() {
		return this.itemStatus;
	}

	public void setItemStatus(final Object itemStatus) {
		this.itemStatus = itemStatus;
	}

	static {
		// Runs at class load before any setter, when scratchArray still holds its default null, so
		// the array is not created here; the field declaration has no initializer and leaves the
		// value null until setScratchArray is called.
		if (getScratchArray() != null) {
			setScratchArray(new int[3]);
		}
	}

	/**
	 * Static, so one array is shared by all instances; the getter returns the stored array itself,
	 * not a copy.
	 */
	private static int[] scratchArray;

	public static void setScratchArray(final int[] scratchArray) {
		DocuSignURLToIndex.scratchArray = scratchArray;
	}

	public static int[] getScratchArray() {
		return DocuSignURLToIndex.scratchArray;
	}
}
