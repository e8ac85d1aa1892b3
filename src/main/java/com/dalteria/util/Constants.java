/*
 * Maps numeric collection type codes to display names and gives the single mapping type used for
 * every index.
 */
package com.dalteria.util;

/**
 * Display names of the collection type codes and the index mapping type.
 */
public final class Constants {

	/** OpenSearch keeps a single mapping type per index. */
	private static final String DOCUMENT_TYPE = "_doc";

	private Constants() {
	}

	/** Returns the source name of a collection type code, or the code itself when it has none. */
	public static String getCollectionType(int type) {
		// The codes form a sparse set with gaps. An unlisted code such as 999 falls to default and
		// comes back as the string "999", so callers always get a non-null name.
		return switch (type) {
			case 100 -> "File System";
			case 101 -> "Web";
			case 105 -> "Database";
			case 108 -> "CSV";
			case 109 -> "MongoDB";
			case 110 -> "Amazon S3";
			case 200 -> "SharePoint";
			case 210 -> "AEM";
			case 221 -> "SharePoint Online";
			case 223 -> "Confluence";
			case 224 -> "Google Drive";
			case 225 -> "SharePoint On-Premises";
			case 226 -> "Product Discovery";
			case 227 -> "Azure DevOps";
			case 229 -> "Dropbox";
			case 230 -> "Box";
			case 231 -> "Zendesk";
			case 232 -> "DocuSign";
			case 233 -> "OneDrive";
			case 234 -> "Azure Blob";
			case 235 -> "Sitecore";
			case 236 -> "Teams";
			case 237 -> "Salesforce";
			case 238 -> "ServiceNow";
			case 239 -> "Jira";
			case 240 -> "Alfresco";
			case 241 -> "Drupal";
			case 244 -> "EDS";
			default -> String.valueOf(type);
		};
	}

	/** Returns the mapping type of a collection's index; every index type maps to the single document type. */
	public static String getIndexType(int indexType) {
		// The argument is not read; every index gets the same type, so any value may be passed.
		return DOCUMENT_TYPE;
	}
}
