/*
 * Serializable value holder for an object's URL, bucket and key, each a plain string with a getter
 * and setter. A static int array with static accessors is shared by every instance and, being
 * static, is not written out during serialization.
 */
package com.dalteria.scanner.storm.amazon;

import java.io.Serializable;

public class AmazonS3Item implements Serializable {

    private String url;
    private String bucket;
    private String key;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public static void setFlags(int[] aFlags){flags=aFlags;}
    public static int[] getFlags(){return flags;}
    private static int[] flags;
    static {
        if (getFlags() != null) {
            setFlags(new int[3]);
        }
    }
}
