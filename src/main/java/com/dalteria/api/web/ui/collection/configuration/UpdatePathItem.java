package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Class used for capturing the JSON data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatePathItem {
    @Getter
    @Setter
    private AzureDevOpsCredentials azureDevOpsItem;
    @Getter
    @Setter
    private SharepointSettings sharePointOnprem;
    @Getter
    @Setter
    private ServiceAccountConfig googleDrive;
    @Getter
    @Setter
    private ConfluenceConfig confluence;
    @Getter
    @Setter
    private JiraConfig jira;
    @Getter
    @Setter
    private AlfrescoCredentials alfresco;
    @Getter
    @Setter
    private DrupalConfig drupal;
    private CloudConnectorItem sharePoint;
    private DatabaseConfig database;
    private int id;
    private String[] rootUrls;
    private String[] urls;
    private String[] mapDirectoryPaths;
    private String[] allowPath;
    private String[] disallowPath;
    private String[] allow;
    private String synonymFile;
    private static final String[] strings;

    // Decodes the string table used for the default path settings.
    static {
        String[] decoded = new String[35];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int seed = 32;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int mode = stage;
                int unusedMode = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int key = seed;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] unusedBuffer = buffer;
                    int unusedKey = key;
                    charCount = remaining;
                    if (remaining <= index) {
                        String value = new String(buffer).intern();
                        int unusedCount = charCount;
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0003';
                                position = -1;
                                break;
                        }
                        seed = 66;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char[] target = buffer;
                    int xorKey = key;
                    int at = index;
                    char current = target[at];
                    int salt;
                    switch (index % 7) {
                        case 0:
                            salt = 6;
                            break;
                        case 1:
                            salt = 14;
                            break;
                        case 2:
                            salt = 57;
                            break;
                        case 3:
                            salt = 116;
                            break;
                        case 4:
                            salt = 60;
                            break;
                        case 5:
                            salt = 116;
                            break;
                        default:
                            salt = 116;
                            break;
                    }
                    target[at] = (char) (current ^ (xorKey ^ salt));
                    index++;
                }
            }
        }
    }

    public UpdatePathItem() {
        allowPath = new String[]{strings[29]};
        allow = new String[]{strings[3], strings[10], strings[24], strings[16], strings[9], strings[12], strings[13], strings[33], strings[17], strings[8], strings[31], strings[14], strings[32], strings[26], strings[20], strings[34], strings[1], strings[7], strings[23], strings[11], strings[4], strings[25], strings[6], strings[5], strings[2], strings[27], strings[28], strings[19], strings[22], strings[15], strings[21], strings[30], strings[18], strings[0]};
    }

    public CloudConnectorItem getShare_point() {
        return sharePoint;
    }

    public void setShare_point(CloudConnectorItem share_point) {
        this.sharePoint = share_point;
    }

    public DatabaseConfig getDatabase() {
        return database;
    }

    public void setDatabase(DatabaseConfig database) {
        this.database = database;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String[] getRootUrls() {
        return rootUrls;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setRootUrls(String[] rootUrls) {
        this.rootUrls = rootUrls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String[] getMapDirectoryPaths() {
        return mapDirectoryPaths;
    }

    public void setMapDirectoryPaths(String[] mapDirectoryPaths) {
        this.mapDirectoryPaths = mapDirectoryPaths;
    }

    public String[] getAllowPath() {
        return allowPath;
    }

    public void setAllowPath(String[] allowPath) {
        this.allowPath = allowPath;
    }

    public void setDisallowPath(String[] disallowPath) {
        this.disallowPath = disallowPath;
    }

    public String[] getDisallowPath() {
        return disallowPath;
    }

    public String[] getAllow() {
        return allow;
    }

    public void setAllow(String[] allow) {
        this.allow = allow;
    }

    public String getSynonym_file() {
        return synonymFile;
    }

    public void setSynonym_file(String synonym_file) {
        this.synonymFile = synonym_file;
    }
}
