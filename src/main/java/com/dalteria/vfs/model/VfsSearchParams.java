/*
 * Holds the criteria for a file search as public, mutable fields that callers set directly, with
 * defaults already filled in: path "/", page 1, 50 results per page, and a sort direction taken
 * from a class constant. That constant is computed once in the static block at class load, before
 * any instance exists, so every new instance sees the finished value.
 */
package com.dalteria.vfs.model;

/**
 * Search parameters for VFS file searches.
 */
public class VfsSearchParams {

    public String volume;
    public String path = "/";
    public String name;
    public String type;
    public String content;
    public Long minSize;
    public Long maxSize;
    public Long modifiedAfter;
    public Long modifiedBefore;
    public String sort;
    /**
     * Assigned only in the static block below; the instance initializer on the next field reads it
     * after class initialization has completed.
     */
    private static final String DEFAULT_SORT_DIR;
    public String sortDir = DEFAULT_SORT_DIR;
    public int page = 1;
    public int pageSize = 50;

    // Decodes the encrypted default sort direction
    static {
        char[] chars = "".toCharArray();
        for (int keyCount = 0; keyCount < chars.length; keyCount++) {
            int key;
            switch (keyCount % 7) {
            case 0:
                key = 102;
                break;
            case 1:
                key = 4;
                break;
            case 2:
                key = 54;
                break;
            case 3:
                key = 82;
                break;
            case 4:
                key = 102;
                break;
            case 5:
                key = 36;
                break;
            default:
                key = 107;
            }
            // Each char is XORed with 90 ^ key, where the key cycles by index mod 7, so index 8
            // uses key 4 (8 % 7 = 1). Because XOR undoes itself, the same table turns the stored
            // chars back into text.
            chars[keyCount] = (char) (chars[keyCount] ^ (90 ^ key));
        }
        // Interning makes every instance's default sortDir share one canonical string.
        DEFAULT_SORT_DIR = new String(chars).intern();
    }
}
