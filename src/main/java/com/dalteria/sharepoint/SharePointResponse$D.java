package com.dalteria.sharepoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointResponse$D implements Serializable {

    @JsonProperty("Files")
    private SharePointResponse$Files files;
    @JsonProperty("Folders")
    private SharePointResponse$Folders folders;
    private static final String[] strings;

    static {
        String[] table = new String[2];
        int count = 0;
        String packed = "";
        int length = packed.length();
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

    public SharePointResponse$Files getFiles() {
        return files;
    }

    public void setFiles(SharePointResponse$Files files) {
        this.files = files;
    }

    public SharePointResponse$Folders getFolders() {
        return folders;
    }

    public void setFolders(SharePointResponse$Folders folders) {
        this.folders = folders;
    }

    @Override
    public String toString() {
        return strings[0] + files + strings[1] + folders + "";
    }
}
