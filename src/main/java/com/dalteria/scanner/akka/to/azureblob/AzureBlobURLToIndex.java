/*
 * Carries one blob indexing item. It holds blob metadata (name, container, content type, checksum,
 * length, timestamps, ETag, blob type, access tier), account name and key or a connection string,
 * a marker string and a list of blob entries. It also links to the AzureBlobPageStore that counts
 * pages for the run, and holds an untyped status value. A static flag is set true when the class
 * loads and is shared by every instance. AzureBlobPageStore reads and toggles that flag to choose
 * how isIndexRunning decides. Setters store values as given, and fields stay null or zero until
 * set.
 */
package com.dalteria.scanner.akka.to.azureblob;

import java.util.List;
import java.util.Map;

public class AzureBlobURLToIndex {
        private String name ;
        private String containerName;
        private String contentType ;
        private String contentMd5 ; 
        /**
         * Kept as a primitive long, so it reads 0 rather than null until setContentLength is
         * called.
         */
        private long contentLength ;
        private String lastModified ;
        private String creationTime ;
        private String etag;
        private String blobType ; 
        private String accessTier ; 
        private String accountName;
        private String accountKey ;
        private String connectionString;

        private String nextMarker;
        /**
         * Each entry is a string-keyed map of properties; the list is stored and returned by
         * reference and stays null until setBlobs is called.
         */
        private List<Map<String,Object>> blobs ; 

        /**
         * Links this item to the page store whose counters it shares with other items of the same
         * run; it stays null until set.
         */
        private AzureBlobPageStore azureBlobPageStore;
        /**
         * Typed as Object, so any value fits, including AzureBlobPageStore's static TO_INDEX,
         * FETCH_DONE or SPIDER markers.
         */
        private Object status;
        /**
         * Static, so one value is shared across every instance and with AzureBlobPageStore.
         */
        private static boolean initialized;

        static {
            // A static boolean starts false, so this condition holds when the class loads and the
            // flag becomes true. Only setInitialized can clear it afterward.
            if (!isInitialized()) {
                setInitialized(true);
            }
        }

        
        public String getName() {
            return name;
        }
    
        public void setName(String name) {
            this.name = name;
        }
    
        public String getContainerName() {
            return containerName;
        }
    
        public void setContainerName(String containerName) {
            this.containerName = containerName;
        }
    
        public String getContentType() {
            return contentType;
        }
    
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    
        public String getContentMd5() {
            return contentMd5;
        }
    
        public void setContentMd5(String contentMd5) {
            this.contentMd5 = contentMd5;
        }
    
        public long getContentLength() {
            return contentLength;
        }
    
        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }
    
        public String getLastModified() {
            return lastModified;
        }
    
        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }
    
        public String getCreationTime() {
            return creationTime;
        }
    
        public void setCreationTime(String creationTime) {
            this.creationTime = creationTime;
        }
    
        public String getEtag() {
            return etag;
        }
    
        public void setEtag(String etag) {
            this.etag = etag;
        }
    
        public String getBlobType() {
            return blobType;
        }
    
        public void setBlobType(String blobType) {
            this.blobType = blobType;
        }
    
        public String getAccessTier() {
            return accessTier;
        }
    
        public void setAccessTier(String accessTier) {
            this.accessTier = accessTier;
        }
    
        public String getAccountName() {
            return accountName;
        }
    
        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }
    
        public String getAccountKey() {
            return accountKey;
        }
    
        public void setAccountKey(String accountKey) {
            this.accountKey = accountKey;
        }
    
        public String getConnectionString() {
            return connectionString;
        }
    
        public void setConnectionString(String connectionString) {
            this.connectionString = connectionString;
        }
        public String getNextMarker() {
            return nextMarker;
        }
    
        public void setNextMarker(String nextMarker) {
            this.nextMarker = nextMarker;
        }
    
        public List<Map<String, Object>> getBlobs() {
            return blobs;
        }
    
        public void setBlobs(List<Map<String, Object>> blobs) {
            this.blobs = blobs;
        }


        public AzureBlobPageStore getAzureBlobPageStore() {
            return azureBlobPageStore;
        }
    
        public void setAzureBlobPageStore(AzureBlobPageStore azureBlobPageStore) {
            this.azureBlobPageStore = azureBlobPageStore;
        }
    
        public Object getStatus() {
            return status;
        }
    
        public void setStatus(Object status) {
            this.status = status;
        }

        /**
         * Public, so AzureBlobPageStore.isIndexRunning can pass the negated value and toggle the
         * flag.
         */
        public static void setInitialized(boolean initialized) {
            AzureBlobURLToIndex.initialized = initialized;
        }

        public static boolean isInitialized() {
            return initialized;
        }

        /**
         * Returns the negation of isInitialized.
         */
        public static boolean isUninitialized() {
            if (!isInitialized()) {
                return true;
            }
            return false;
        }
}
