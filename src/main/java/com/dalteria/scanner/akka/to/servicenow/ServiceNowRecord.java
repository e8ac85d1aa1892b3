/*
 * Holds one ServiceNow row for indexing: sys id, table, field map, timestamps, assignee and
 * optional attachment bytes. Because it is Serializable, every non-static field takes part in Java
 * serialization, including the map's values. A static initializer fills STRINGS when the class
 * loads. getTitle and getContentString draw their field keys and separators from it to derive a
 * title and a text body from the field map.
 */
package com.dalteria.scanner.akka.to.servicenow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServiceNowRecord implements Serializable{
    /**
     * Changing this id makes instances serialized earlier unreadable by this class.
     */
    private static final long serialVersionUID = 1L;
    private String sysId;
    private String tableName;
    private Map<String, Object> fields = new HashMap<>();
    private String url;
    private String createdDate;
    private String lastModifiedDate;
    private String assignedTo;
    private byte[] attachmentData;
    private String attachmentName;
    private String attachmentContentType;
    /**
     * Being static, this table is not serialized. getTitle reads entries 1, 3 and 4, and
     * getContentString reads entries 0 and 2.
     */
    private static final String[] STRINGS;

    static {
        // XOR-decodes the string table; each chunk is preceded by its length
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is fixed at 2 rather than read from the packed text.
        int chunkLength = 2;
        int pos = -1;
        int key = 126;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // Masks cycle every seven characters and combine with key; for example, position 0
                // with key 126 uses 126 ^ 7 = 121.
                switch (j % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // pos now sits on the next length character, and while it is inside the packed text,
            // that character's value becomes the next chunk length.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // This switches to the second part with a first chunk length of 4 and key 19. lastPart
            // ends the loop once that part is used up, so decoded receives its entries in order.
            packed = "";
            packedLength = packed.length();
            chunkLength = 4;
            pos = -1;
            key = 19;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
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

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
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
     * Title precedence is a non-empty STRINGS[4] value, then a non-empty STRINGS[3] value, then
     * any non-null STRINGS[1] value after tableName and a space, and finally tableName and sysId.
     * An empty value at the first two keys falls through, but at the third it is used, giving
     * tableName followed by a trailing space.
     */
    public String getTitle() {
        Object name = fields.get(STRINGS[4]);
        if (name != null && !name.toString().isEmpty()) return name.toString();
        name = fields.get(STRINGS[3]);
        if (name != null && !name.toString().isEmpty()) return name.toString();
        name = fields.get(STRINGS[1]);
        if (name != null) return tableName + " " + name;
        return tableName + " " + sysId;
    }

    /**
     * Writes one line per entry as the key, STRINGS[0], the value and a newline. Null values,
     * empty values and values equal to STRINGS[2] are skipped, and line order follows the map's
     * iteration order.
     */
    public String getContentString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() == null) continue;
            String val = entry.getValue().toString();
            if (!val.isEmpty() && !val.equals(STRINGS[2])) {
                sb.append(entry.getKey()).append(STRINGS[0]).append(val).append("\n");
            }
        }
        return sb.toString();
    }
}
