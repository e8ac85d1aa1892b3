package com.dalteria.sharepoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointResponse implements Serializable {
    private SharePointResponse$D data;
    private static final String prefix;

    static {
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

    public SharePointResponse$D getD() {
        return data;
    }

    public void setD(SharePointResponse$D d) {
        this.data = d;
    }

    @Override
    public String toString() {
        return prefix + data + "";
    }

}
