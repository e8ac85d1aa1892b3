/*
 * Jackson binds the folder listing JSON: the top-level object holds a D, D holds Files and
 * Folders, and each of those wraps a results list of file or folder objects. Every class ignores
 * unknown properties, so extra JSON fields never fail the mapping. Each class builds a label for
 * its toString in a static initializer by XORing a packed text with a fixed key and a seven-value
 * mask cycle. SharePointHandler.getRequestSP creates the whole tree with ObjectMapper.readValue.
 */
package com.dalteria.sharepoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointResponse implements Serializable {
    /**
     * The field has no annotation and no getter named after it; Jackson finds it through getD and
     * setD, so it binds to the JSON key "d".
     */
    private D data;
    private static final String prefix;

    static {
        // Each char is XORed with 95 ^ mask, the mask chosen by position modulo 7; the result is
        // the label printed before data.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 21;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 89;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (95 ^ mask));
        }
        prefix = new String(chars).intern();
    }

    public D getD() {
        return data;
    }

    public void setD(D d) {
        this.data = d;
    }

    @Override
    public String toString() {
        // A null data prints as "null", since string concatenation converts null.
        return prefix + data + "";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class D implements Serializable {

        @JsonProperty("Files")
        private Files files;
        @JsonProperty("Folders")
        private Folders folders;
        private static final String[] strings;

        static {
            // Two slots, one for each label that toString prints.
            String[] table = new String[2];
            int count = 0;
            String packed = "";
            int length = packed.length();
            // Same chunk layout as SharePointHandler.unpack, but the first chunk is 8 chars and
            // the key is 80; each later length is the char right after the previous chunk.
            int chunkLength = 8;
            int index = -1;
            // the packed text holds length-prefixed chunks, each decoded separately
            while (true) {
                index++;
                char[] chars = packed.substring(index, index + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 116;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 30;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    // XOR with 80 ^ mask, using this class's own mask cycle.
                    chars[i] = (char) (chars[i] ^ (80 ^ mask));
                }
                table[count++] = new String(chars).intern();
                if ((index += chunkLength) < length) {
                    chunkLength = packed.charAt(index);
                } else {
                    break;
                }
            }
            strings = table;
        }

        public Files getFiles() {
            return files;
        }

        public void setFiles(Files files) {
            this.files = files;
        }

        public Folders getFolders() {
            return folders;
        }

        public void setFolders(Folders folders) {
            this.folders = folders;
        }

        @Override
        public String toString() {
            // The two table labels come before files and folders, whose own toString methods print
            // their lists.
            return strings[0] + files + strings[1] + folders + "";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Files implements Serializable {
        @JsonProperty("results")
        private List<SharePointFileObject> results;

        private static final String prefix;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                // The key is 4 here, combined with this class's mask cycle.
                chars[i] = (char) (chars[i] ^ (4 ^ mask));
            }
            prefix = new String(chars).intern();
        }

        /**
         * Returns the stored list itself, so changes made by a caller show up in this object.
         */
        public List<SharePointFileObject> getSharePointFileObjects() {
            return results;
        }

        public void setSharePointFileObjects(List<SharePointFileObject> sharePointFileObjects) {
            this.results = sharePointFileObjects;
        }

        @Override
        public String toString() {
            return prefix + results + "";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Folders implements Serializable {
        @JsonProperty("results")
        private List<SharePointFolderObject> results;

        private static final String prefix;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 49;
                        break;
                    case 5:
                        mask = 6;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                // The key is 107 here, combined with this class's own mask cycle.
                chars[i] = (char) (chars[i] ^ (107 ^ mask));
            }
            prefix = new String(chars).intern();
        }

        /**
         * Returns the stored list itself and may be null when the JSON has no "results".
         */
        public List<SharePointFolderObject> getSharePointFolderObjects() {
            return results;
        }

        public void setSharePointFolderObjects(List<SharePointFolderObject> sharePointFolderObjects) {
            this.results = sharePointFolderObjects;
        }

        @Override
        public String toString() {
            return prefix + results + "";
        }
    }
}
