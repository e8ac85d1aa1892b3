/*
 * Describes one ServiceNow table to scan: table name, query, a list of field names and the
 * attachment flag, and is Serializable. The four-argument constructor fills the field list by
 * splitting a string and trimming each piece. getFieldsAsString joins the list back into one
 * string, first inserting STRINGS[1] at the front when STRINGS[0] is absent. The STRINGS table is
 * built once at class load.
 */
package com.dalteria.scanner.akka.to.servicenow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceNowTableConfig implements Serializable{
    private static final long serialVersionUID = 1L;
    private String tableName;
    private String query;
    private List<String> fields = new ArrayList<>();
    private boolean includeAttachments;
    /**
     * Unlike the record classes, the static block decodes a single part with the fixed key 104, so
     * the loop ends as soon as the packed text is used up.
     */
    private static final String[] STRINGS;

    static {
        // XOR-decodes the string table; each chunk is preceded by its length
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 6;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // Masks cycle every seven positions, and each character is XORed with 104 ^ mask;
                // for example, position 0 uses 104 ^ 36 = 76.
                switch (j % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 17;
                        break;
                    case 5:
                        mask = 106;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (104 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    public ServiceNowTableConfig() {
    }

    public ServiceNowTableConfig(String tableName, String query, String fieldsStr, boolean includeAttachments) {
        this.tableName = tableName;
        this.query = query;
        this.includeAttachments = includeAttachments;
        // A null or empty fieldsStr leaves the list empty. Otherwise, each piece from the split is
        // trimmed and appended in order, with duplicates kept.
        if (fieldsStr != null && !fieldsStr.isEmpty()) {
            for (String f : fieldsStr.split("")) {
                fields.add(f.trim());
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getFieldsAsString() {
        if (fields.isEmpty()) return "";
        // This changes the stored list. Each call on a list lacking STRINGS[0] inserts STRINGS[1]
        // at index 0, and getFields then sees the extra entry. An empty list returns early without
        // any change.
        if (!fields.contains(STRINGS[0])) fields.add(0, STRINGS[1]);
        return String.join("", fields);
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public void setIncludeAttachments(boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }
}
