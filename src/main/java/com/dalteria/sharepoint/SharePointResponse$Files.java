package com.dalteria.sharepoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointResponse$Files implements Serializable {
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
            chars[i] = (char) (chars[i] ^ (4 ^ mask));
        }
        prefix = new String(chars).intern();
    }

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
