/*
 * Carries one Salesforce record for indexing: identifiers, a map of field values, timestamps,
 * owner and optional attachment bytes. A static initializer builds the STRINGS table once when the
 * class loads. getTitle and getContentString read their field keys and separators from that table
 * to turn the field map into a display title and a plain-text body.
 */
package com.dalteria.scanner.akka.to.salesforce;

import java.util.HashMap;
import java.util.Map;

public class SalesforceRecord {
    private String recordId;
    private String sobjectType;
    private Map<String, Object> fields = new HashMap<>();
    private String url;
    private String createdDate;
    private String lastModifiedDate;
    private String ownerId;
    private byte[] attachmentData;
    private String attachmentName;
    private String attachmentContentType;
    /**
     * getTitle reads entries 0, 2, 3, 4 and 5, and getContentString reads entries 1 and 6.
     */
    private static final String[] STRINGS;

    static {
        // XOR-decodes the string table; each chunk is preceded by its length
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is fixed here rather than read from the packed text.
        int chunkLength = 2;
        // Starting at -1 makes the increment at the top of the loop land on index 0; later, the
        // same increment steps past a length character.
        int pos = -1;
        int key = 101;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask is picked by position modulo 7, so characters 0, 7, 14 and so on share
                // one mask. Each character is XORed with key ^ mask; for example, position 0 with
                // key 101 uses 101 ^ 125 = 24.
                switch (j % 7) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 67;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a chunk, pos points at the next length character, and while that index is
            // inside the packed text, its char value becomes the next chunk length.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second part restarts with its own text, a first chunk length of 7 and key 85.
            // lastPart makes the loop end once that part is used up.
            packed = "";
            packedLength = packed.length();
            chunkLength = 7;
            pos = -1;
            key = 85;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getSobjectType() {
        return sobjectType;
    }

    public void setSobjectType(String sobjectType) {
        this.sobjectType = sobjectType;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public byte[] getAttachmentData() {
        return attachmentData;
    }

    public void setAttachmentData(byte[] attachmentData) {
        this.attachmentData = attachmentData;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentContentType() {
        return attachmentContentType;
    }

    public void setAttachmentContentType(String attachmentContentType) {
        this.attachmentContentType = attachmentContentType;
    }

    public boolean hasAttachment() {
        return attachmentData != null && attachmentData.length > 0;
    }

    /**
     * Returns the first non-null value found under STRINGS[3], then STRINGS[5], then STRINGS[4].
     * Failing those, a STRINGS[2] value is prefixed by sobjectType and STRINGS[0]; otherwise the
     * title is sobjectType, a space and recordId. An empty value still counts as found.
     */
    public String getTitle() {
        Object name = fields.get(STRINGS[3]);
        if (name != null) return name.toString();
        name = fields.get(STRINGS[5]);
        if (name != null) return name.toString();
        name = fields.get(STRINGS[4]);
        if (name != null) return name.toString();
        name = fields.get(STRINGS[2]);
        return name != null ? sobjectType + STRINGS[0] + name : sobjectType + " " + recordId;
    }

    /**
     * Writes one line per entry as the key, STRINGS[6], the value and a newline. Null values,
     * empty strings and values equal to STRINGS[1] are skipped. Line order follows the map's
     * iteration order, which a HashMap does not fix.
     */
    public String getContentString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() == null) continue;
            String val = entry.getValue().toString();
            if (!val.isEmpty() && !val.equals(STRINGS[1])) {
                sb.append(entry.getKey()).append(STRINGS[6]).append(val).append("\n");
            }
        }
        return sb.toString();
    }
}
