package com.dalteria.sharepoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointResponse$Folders implements Serializable {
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
            chars[i] = (char) (chars[i] ^ (107 ^ mask));
        }
        prefix = new String(chars).intern();
    }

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
