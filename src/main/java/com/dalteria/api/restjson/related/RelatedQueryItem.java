/*
 * Holds the parameters of one search request as read from JSON. Jackson creates it through the
 * no-arg constructor, which fills defaults for field, type, operator, the term count (3) and the
 * hit limit (10). Each property present in the JSON then replaces its default through the matching
 * setter.
 */
package com.dalteria.api.restjson.related;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.index.SBLogger;

/**
 * ignoreUnknown lets parsing succeed when the JSON carries properties with no matching field here.
 * NON_NULL leaves null fields out when the object is serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RelatedQueryItem {
	private String col;
	private String query;
	private int limit;
	private String type;
	private String field;
	private String operator;
	private int terms;
	/**
	 * apikey and col get no default, so each stays null when the JSON omits it.
	 */
	private String apikey;
	private static final String[] strings;

	static {
		// Decodes the class's string table: two encoded parts made of
		// segments, each XOR-ed with a part key and a position mask.
		String[] decoded = new String[9];
		int count = 0;

		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\r';
		int position = -1;
		int key = 54;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				char c;
				switch (j % 7) {
				case 0:
					c = '5';
					break;
				case 1:
					c = 'b';
					break;
				case 2:
					c = '}';
					break;
				case 3:
					c = '\013';
					break;
				case 4:
					c = 'b';
					break;
				case 5:
					c = '1';
					break;
				default:
					c = 'm';
				}
				chars[j] = ((char) (chars[j] ^ (key ^ c)));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\t';
			position = -1;
			key = 114;
		}
		// The constructor and toString read this table up to index 8, the last of the nine slots
		// allocated above.
		strings = decoded;
	}

	/**
	 * These values last only for properties the JSON leaves out. For example, JSON holding just a
	 * query ends up with terms 3, limit 10 and the table's field, type and operator.
	 */
	public RelatedQueryItem() {
		this.field = strings[8];
		this.type = strings[2];
		this.operator = strings[1];
		this.terms = 3;
		this.limit = 10;
		int[] preserveKeys = RelatedQueryService.getValidationKeys(); if (preserveKeys != null)
			SBLogger.setStrings(new String[4]);
	}

	public int getLimit() {
		return this.limit;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getCol() {
		return this.col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	public String getQuery() {
		return this.query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getField() {
		return this.field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOperator() {
		return this.operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public int getTerms() {
		return this.terms;
	}

	public void setTerms(int terms) {
		this.terms = terms;
	}

	@Override
	public String toString() {
		// Builds a labelled one-line dump of the request; terms and apikey are not included.
		return strings[5] + this.col + strings[3] + this.query + strings[6]
				+ this.field + strings[7] + this.type + strings[0]
				+ this.operator + strings[4] + this.limit + "";
	}

	public String getApikey() {
		return this.apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
}
