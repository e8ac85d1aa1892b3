/*
 * Carries the collection id, uid and generated title, description and topics of a review approval,
 * with an empty constructor and one that sets all fields. A static initializer fills the six
 * TEXT_PARTS fragments from two stored strings through unpack and unmask. toString then
 * interleaves those fragments with the field values.
 */
package com.dalteria.api.web.ui.collection;

public class ReviewApprovalRequest {
    private int collectionId;
    private String uid;
    private String generatedTitle;
    private String generatedDescription;
    private String generatedTopics;
    /**
     * Six fragments filled once at class load. toString reads them in the order 1, 4, 0, 3, 2, 5.
     */
    private static final String[] TEXT_PARTS;

    static {
        String[] parts = new String[6];
        // The first string is read with a first segment length of 19 and key 107. The count it
        // returns is where the second string, with first length 7 and key 20, starts filling.
        int count = unpack("", 19, 107, parts, 0);
        unpack("", 7, 20, parts, count);
        TEXT_PARTS = parts;
    }

    /**
     * Splits a packed string into segments, each after the first prefixed by its length,
     * unmasks every segment and stores it from position {@code count} on.
     */
    private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
        int length = firstLength;
        int offset = 0;
        while (true) {
            // Unmasks the next length chars into the next slot. target needs room for every
            // segment, or this throws ArrayIndexOutOfBoundsException.
            target[count++] = unmask(packed.substring(offset, offset + length), key);
            offset += length;
            // Stops once the offset reaches the end. A length char that points past the end makes
            // substring throw.
            if (offset >= packed.length()) {
                return count;
            }
            // The char right after a segment holds the next segment's length, not text. For
            // example, with firstLength 19, chars 0–18 form segment one, char 19 holds a length L,
            // and segment two spans chars 20 to 19+L.
            length = packed.charAt(offset);
            offset++;
        }
    }

    private static String unmask(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles every seven chars by index % 7. Each char is then XORed with key ^
            // mask, so one key and one position always give the same result.
            switch (index % 7) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 50;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public ReviewApprovalRequest() {
    }

    public ReviewApprovalRequest(int collectionId, String uid, String generatedTitle,
                                 String generatedDescription, String generatedTopics) {
        this.collectionId = collectionId;
        this.uid = uid;
        this.generatedTitle = generatedTitle;
        this.generatedDescription = generatedDescription;
        this.generatedTopics = generatedTopics;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGeneratedTitle() {
        return generatedTitle;
    }

    public void setGeneratedTitle(String generatedTitle) {
        this.generatedTitle = generatedTitle;
    }

    public String getGeneratedDescription() {
        return generatedDescription;
    }

    public void setGeneratedDescription(String generatedDescription) {
        this.generatedDescription = generatedDescription;
    }

    public String getGeneratedTopics() {
        return generatedTopics;
    }

    public void setGeneratedTopics(String generatedTopics) {
        this.generatedTopics = generatedTopics;
    }

    /**
     * Fields are joined as they are, so a null uid, title, description or topics shows up as the
     * text null.
     */
    @Override
    public String toString() {
        return TEXT_PARTS[1] + collectionId + TEXT_PARTS[4] + uid
                + TEXT_PARTS[0] + generatedTitle
                + TEXT_PARTS[3] + generatedDescription
                + TEXT_PARTS[2] + generatedTopics
                + TEXT_PARTS[5];
    }
}
