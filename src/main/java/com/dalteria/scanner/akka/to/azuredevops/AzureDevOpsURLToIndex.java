/*
 * Holds what one Azure DevOps indexing task needs: the pat string, a last-modified value, a site
 * URL, an API URL, an Apache HttpClient 5 client and the page store that counts progress. A static
 * int array is shared by every instance and by AzureDevOpsPageStore. Its only role in the shown
 * code is whether it is null, which chooses how AzureDevOpsPageStore.isIndexRunning decides.
 * Setters store values as given, with no checks.
 */
package com.dalteria.scanner.akka.to.azuredevops;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class AzureDevOpsURLToIndex {

    private String pat;
    private String lastModified;
    private String url;
    private String apiURL;
    /**
     * Stored by reference; no method in this class closes the client.
     */
    private CloseableHttpClient client;
    private AzureDevOpsPageStore pageStore;
    private static int[] flags;

    static {
        int[] currentFlags = getFlags();
        if (currentFlags == null) {
            int[] initialFlags = new int[3];
            setFlags(initialFlags);
        }
    }

    public String getPat() {
        return pat;
    }

    public void setPat(String pat) {
        this.pat = pat;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiURL() {
        return apiURL;
    }

    public void setApiURL(String apiURL) {
        this.apiURL = apiURL;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public void setClient(CloseableHttpClient client) {
        this.client = client;
    }

    public AzureDevOpsPageStore getPageStore() {
        return pageStore;
    }

    public void setPageStore(AzureDevOpsPageStore pageStore) {
        this.pageStore = pageStore;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }


    /**
     * Public, so AzureDevOpsPageStore can replace the array; passing null moves its isIndexRunning
     * to the initiated-count branch.
     */
    public static void setFlags(int[] flags) {
        AzureDevOpsURLToIndex.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }
}
