/*
 * Builds once, at class load, a map from ServiceNow table name to a template. Each template gives
 * the encoded query selecting records, the fields to read, a label, and whether attachments apply.
 * The map is a LinkedHashMap, so getTemplates lists the tables in the order added, kb_knowledge
 * first. add keys each template by its table name, so adding the same name twice keeps only the
 * later template.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The standard ServiceNow tables a ServiceNow collection can index, with their default query and fields. */
public final class ServiceNowTableTemplates {

	/**
	 * getTemplates returns this map itself, not a copy.
	 */
	private static final Map<String, Template> TEMPLATES = new LinkedHashMap<>();

	static {
		// Knowledge articles are filtered on their published workflow state; every other table is
		// filtered on active records.
		add(new Template("kb_knowledge", "workflow_state=published", List.of("number", "short_description", "text",
				"kb_category", "author", "sys_updated_on"), "Knowledge base articles", true));
		add(new Template("incident", "active=true", List.of("number", "short_description", "description", "state",
				"priority", "category", "assigned_to", "sys_updated_on"), "Incidents", true));
		add(new Template("problem", "active=true", List.of("number", "short_description", "description", "state",
				"priority", "sys_updated_on"), "Problems", true));
		add(new Template("change_request", "active=true", List.of("number", "short_description", "description",
				"state", "risk", "start_date", "end_date", "sys_updated_on"), "Change requests", true));
		// The service catalog is the only table whose template does not support attachments.
		add(new Template("sc_cat_item", "active=true", List.of("name", "short_description", "description",
				"category", "price", "sys_updated_on"), "Service catalog items", false));
	}

	private ServiceNowTableTemplates() {
	}

	private static void add(Template template) {
		TEMPLATES.put(template.getTableName(), template);
	}

	/** Table name -> template, in a stable order. */
	public static Map<String, Template> getTemplates() {
		return TEMPLATES;
	}

	/** A table: its name, the encoded query selecting the records to index, the fields read and a description. */
	public static final class Template {
		private final String tableName;
		private final String defaultQuery;
		private final List<String> fields;
		private final String description;
		private final boolean supportsAttachments;

		/**
		 * Package-private, so templates are created only in this package. The field list is kept
		 * as passed.
		 */
		Template(String tableName, String defaultQuery, List<String> fields, String description,
				boolean supportsAttachments) {
			this.tableName = tableName;
			this.defaultQuery = defaultQuery;
			this.fields = fields;
			this.description = description;
			this.supportsAttachments = supportsAttachments;
		}

		public String getTableName() {
			return tableName;
		}

		public String getDefaultQuery() {
			return defaultQuery;
		}

		public List<String> getFields() {
			return fields;
		}

		public String getDescription() {
			return description;
		}

		public boolean isSupportsAttachments() {
			return supportsAttachments;
		}
	}
}
