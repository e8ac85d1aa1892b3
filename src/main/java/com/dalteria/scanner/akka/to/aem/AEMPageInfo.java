/*
 * Describes one repository node found during a crawl: its path, type, replication action,
 * modification time, MIME type, cached jcr:content properties and child paths, all held through
 * plain accessors. isPublished and toString compare against or join entries of a static string
 * table that unpack fills once when the class loads. A class-wide initState value, read by the
 * queue classes, is also kept here.
 */
package com.dalteria.scanner.akka.to.aem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AEMPageInfo {
    private String path;
    private String type;
    private String replicationAction;
    private String lastModified;
    private String mimeType;
    private JSONObject jcrContentProperties;
    private List<String> childPaths;

    public AEMPageInfo() {
        // Both constructors start with an empty child list, so addChildPath works on a new
        // instance.
        this.childPaths = new ArrayList<>();
    }

    public AEMPageInfo(String path, String type) {
        this.path = path;
        this.type = type;
        this.childPaths = new ArrayList<>();
    }

    /**
     * equals is called on the table entry, so a null replication action gives false rather than an
     * exception.
     */
    public boolean isPublished() {
        return strings[2].equals(this.replicationAction);
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getReplicationAction() { return replicationAction; }
    public void setReplicationAction(String replicationAction) { this.replicationAction = replicationAction; }

    public JSONObject getJcrContentProperties() { return jcrContentProperties; }
    public void setJcrContentProperties(JSONObject jcrContentProperties) { this.jcrContentProperties = jcrContentProperties; }

    public List<String> getChildPaths() { return childPaths; }
    public void setChildPaths(List<String> childPaths) { this.childPaths = childPaths; }
    public void addChildPath(String childPath) { this.childPaths.add(childPath); }

    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    @Override
    public String toString() {
        // Joins table entries with the path, the type and the published flag.
        return strings[1]+this.path+
                strings[3]+this.type+
                strings[0]+isPublished()+"";
    }
    /**
     * One value shared by every instance and every thread; the static block sets it to zero when
     * the class loads.
     */
    private static int initState = 0;

    public static void setInitState(int i){
        initState = i;
    }

    public static int getInitState(){
        return initState;
    }

    static {
        setInitState(0);
    }

    /**
     * Gives a fixed nonzero code while the shared state is zero and zero otherwise.
     */
    public static int getInitCode(){
        if(getInitState() == 0){
            int date = 91;
            return date;
        }
        return 0;
    }

    /**
     * Filled once at class load; the first unpack call writes from index 0 and the second
     * continues at the index the first one returned.
     */
    private static final String[] strings = unpackStrings();

    private static String[] unpackStrings() {
        String[] result = new String[4];
        int next = unpack("", 13, 75, result, 0);
        unpack("", 8, 72, result, next);
        return result;
    }

    // Each packed text holds length-prefixed segments; the first length is given separately.
    private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
            }
            out[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Value chosen by position modulo 7, so the pattern repeats every seven characters; positions
     * 5 and 6 share a value.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 39;
            case 1:
                return 6;
            case 2:
                return 41;
            case 3:
                return 62;
            case 4:
                return 11;
            case 5:
                return 55;
            default:
                return 55;
        }
    }
}
