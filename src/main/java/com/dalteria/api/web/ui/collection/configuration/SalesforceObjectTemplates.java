/*
 * Builds once, at class load, a map from Salesforce object API name to a template. Each template
 * gives the SOQL to run, the fields to read, a label, and whether attachments apply. Because the
 * map is a LinkedHashMap, getTemplates yields the objects in the order they are added,
 * Knowledge__kav first. add keys each template by its object name, so adding the same name again
 * would replace the template but keep its original place.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The standard Salesforce objects a Salesforce collection can index, with their default SOQL and main fields. */
public final class SalesforceObjectTemplates {

	/**
	 * getTemplates returns this map itself, not a copy.
	 */
	private static final Map<String, Template> TEMPLATES = new LinkedHashMap<>();

	static {
		// Only online, latest-version knowledge articles are selected.
		add(new Template("Knowledge__kav", "SELECT Id, Title, Summary, UrlName, LastModifiedDate FROM Knowledge__kav "
				+ "WHERE PublishStatus = 'Online' AND IsLatestVersion = true", List.of("Title", "Summary", "UrlName"),
				"Knowledge articles", true));
		// Every query selects Id and LastModifiedDate besides the important fields, which the
		// field lists leave out.
		add(new Template("Case", "SELECT Id, CaseNumber, Subject, Description, Status, Priority, LastModifiedDate FROM Case",
				List.of("CaseNumber", "Subject", "Description", "Status", "Priority"), "Cases", true));
		add(new Template("Account", "SELECT Id, Name, Industry, Description, Website, LastModifiedDate FROM Account",
				List.of("Name", "Industry", "Description", "Website"), "Accounts", false));
		add(new Template("Contact", "SELECT Id, Name, Title, Email, Phone, LastModifiedDate FROM Contact",
				List.of("Name", "Title", "Email", "Phone"), "Contacts", false));
		add(new Template("Opportunity", "SELECT Id, Name, StageName, Amount, CloseDate, Description, LastModifiedDate "
				+ "FROM Opportunity", List.of("Name", "StageName", "Amount", "CloseDate", "Description"), "Opportunities",
				true));
	}

	private SalesforceObjectTemplates() {
	}

	private static void add(Template template) {
		TEMPLATES.put(template.getObjectName(), template);
	}

	/** Object name -> template, in a stable order. */
	public static Map<String, Template> getTemplates() {
		return TEMPLATES;
	}

	/** An object: its API name, the SOQL selecting the records to index, the fields read and a description. */
	public static final class Template {
		private final String objectName;
		private final String defaultSOQL;
		private final List<String> importantFields;
		private final String description;
		/**
		 * True for knowledge articles, cases and opportunities; false for accounts and contacts.
		 */
		private final boolean supportsAttachments;

		/**
		 * Package-private, so templates are created only within this package. The field list is
		 * stored as given, and the static block passes immutable List.of lists.
		 */
		Template(String objectName, String defaultSOQL, List<String> importantFields, String description,
				boolean supportsAttachments) {
			this.objectName = objectName;
			this.defaultSOQL = defaultSOQL;
			this.importantFields = importantFields;
			this.description = description;
			this.supportsAttachments = supportsAttachments;
		}

		public String getObjectName() {
			return objectName;
		}

		public String getDefaultSOQL() {
			return defaultSOQL;
		}

		public List<String> getImportantFields() {
			return importantFields;
		}

		public String getDescription() {
			return description;
		}

		public boolean isSupportsAttachments() {
			return supportsAttachments;
		}
	}
}
