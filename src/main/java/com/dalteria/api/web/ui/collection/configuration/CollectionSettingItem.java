/*
 * Holds one collection's settings as a Jackson-bound bean: scalar flags and tuning values with
 * defaults, plus one nested configuration object per connector type, each reached through a plain
 * getter and setter. Deserialization goes through the no-argument constructor, so any field
 * missing from the JSON keeps its initializer or the value the constructor sets, and unknown JSON
 * keys are dropped. When the class loads, a static initializer builds a two-entry string table
 * before any constructor runs, and the constructor copies those entries into mailType and
 * lastModified. The static decodeKeys value is shared across all instances rather than held per
 * object.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionSettingItem {
    private int id;
    private String description;
    /**
     * Package-private rather than private, so code in this package can read or write it without
     * going through getBoost; it stays 1 when the JSON does not supply it.
     */
    int boost = 1;
    /**
     * These flag defaults apply whenever the incoming JSON omits the key: kwic, stemming and
     * spelling start on, and logging, faqContent, duplicates and ocr start off.
     */
    private boolean kwic = true;
    private boolean logging = false;
    private boolean faqContent = false;
    private boolean duplicates = false;
    private boolean stemming = true;
    private boolean spelling = true;
    private String harFile;
    private boolean ocr = false;
    private String mailType;
    private String lastModified;

    // Chunking settings
    private String chunkingUnit;
    /**
     * Chunking values are held as text, so nothing here parses them or checks a range; a size
     * given as "512" stays the string "512" until whatever reads it converts it.
     */
    private String chunkingMaxSize;
    private String chunkingOverlap;
    private String chunkingStrategy;
    private String chunkingPreserveStructure;
    /**
     * Set to 100 in the constructor rather than at declaration; a bulkSize in the JSON overrides
     * it, and because the field is a primitive int it can never be null.
     */
    private int bulkSize;
    /**
     * The accessors store and return this array reference as is, so the caller and this object
     * share one array and a change through either is seen by both.
     */
    private String[] folder;
    /**
     * Each nested connector field from here down stays null unless the JSON or a setter supplies
     * it, so code reading a connector's settings must handle a null getter result.
     */
    private CollectionHtmlSettings collectionHTMLSettings;
    private WebFormConfig formAuth;
    private ServerCredentialsItem proxy;
    private UserPasswordCredentials basicAuth;
    private CsvConfig csvItem;
    private S3Credentials amazonItem;
    private DatabaseConfig database;
    private MongoConfig mongoDB;
    private AemCredentials aem;
    private JoinConfig merge;
    private CloudConnectorItem sharePoint;
    private ConfluenceConfig confluence;
    private JiraConfig jira;
    private AlfrescoCredentials alfresco;
    private DrupalConfig drupal;
    private ServiceAccountConfig googleDrive;
    private SharepointSettings sharePointOnprem;
    private FileCollectionConfig productDiscovery;
    private AzureDevOpsCredentials azureDevOpsItem;
    private DropboxConfig dropbox;
    private BoxCredentials box;
    private ZendeskConfig zendesk;
    private IntegrationConfig docuSign;
    private OneDriveConfig oneDrive;
    private AzureBlobCredentials azureBlob;
    private ConnectionSettings sitecore;
    private TeamsServices.Teams teams;
    private RestApiItem restApi;

    /**
     * Runs only after the static initializer has filled decodedStrings, so entries 0 and 1 exist
     * here; entry 1 becomes the mailType default and entry 0 the lastModified default, and setters
     * or JSON can replace both.
     */
    public CollectionSettingItem() {
        this.mailType = decodedStrings[1];
        this.lastModified = decodedStrings[0];
        this.bulkSize=100;
    }

    public String getChunkingUnit() {
        return chunkingUnit;
    }

    public void setChunkingUnit(String chunkingUnit) {
        this.chunkingUnit = chunkingUnit;
    }

    public String getChunkingMaxSize() {
        return chunkingMaxSize;
    }

    public void setChunkingMaxSize(String chunkingMaxSize) {
        this.chunkingMaxSize = chunkingMaxSize;
    }

    public String getChunkingOverlap() {
        return chunkingOverlap;
    }

    public void setChunkingOverlap(String chunkingOverlap) {
        this.chunkingOverlap = chunkingOverlap;
    }

    public String getChunkingStrategy() {
        return chunkingStrategy;
    }

    public void setChunkingStrategy(String chunkingStrategy) {
        this.chunkingStrategy = chunkingStrategy;
    }

    public String getChunkingPreserveStructure() {
        return chunkingPreserveStructure;
    }

    public void setChunkingPreserveStructure(String chunkingPreserveStructure) {
        this.chunkingPreserveStructure = chunkingPreserveStructure;
    }

    public TeamsServices.Teams getTeams() {
        return teams;
    }

    public void setTeams(TeamsServices.Teams teams) {
        this.teams = teams;
    }

    public AzureDevOpsCredentials getAzureDevOpsItem() {
        return azureDevOpsItem;
    }

    public void setAzureDevOpsItem(AzureDevOpsCredentials azureDevOpsItem) {
        this.azureDevOpsItem = azureDevOpsItem;
    }

    public DropboxConfig getDropbox() {
        return dropbox;
    }

    public void setDropbox(DropboxConfig dropbox) {
        this.dropbox = dropbox;
    }

    public BoxCredentials getBox() {
        return box;
    }

    public void setBox(BoxCredentials box) {
        this.box = box;
    }

    public ZendeskConfig getZendesk() {
        return zendesk;
    }

    public void setZendesk(ZendeskConfig zendesk) {
        this.zendesk = zendesk;
    }

    public IntegrationConfig getDocuSign() {
        return docuSign;
    }

    public void setDocuSign(IntegrationConfig docuSign) {
        this.docuSign = docuSign;
    }

    public OneDriveConfig getOneDrive() {
        return oneDrive;
    }

    public void setOneDrive(OneDriveConfig oneDrive) {
        this.oneDrive = oneDrive;
    }

    public AzureBlobCredentials getAzureBlob() {
        return azureBlob;
    }

    public void setAzureBlob(AzureBlobCredentials azureBlob) {
        this.azureBlob = azureBlob;
    }

    public ConnectionSettings getSitecore() {
        return sitecore;
    }

    public void setSitecore(ConnectionSettings sitecore) {
        this.sitecore = sitecore;
    }

    public SharepointSettings getSharePointOnprem() {
        return sharePointOnprem;
    }

    public void setSharePointOnprem(SharepointSettings sharePointOnprem) {
        this.sharePointOnprem = sharePointOnprem;
    }

    public FileCollectionConfig getProductDiscovery() {
        return productDiscovery;
    }

    public void setProductDiscovery(FileCollectionConfig productDiscovery) {
        this.productDiscovery = productDiscovery;
    }

    public ServiceAccountConfig getGoogleDrive() {
        return googleDrive;
    }

    public void setGoogleDrive(ServiceAccountConfig googleDrive) {
        this.googleDrive = googleDrive;
    }

    /**
     * The accessor pair for the sharePoint field is named getShare_point and setShare_point, so
     * Jackson exposes the property as share_point rather than sharePoint; renaming these methods
     * changes the JSON key the class reads and writes.
     */
    public CloudConnectorItem getShare_point() {
        return sharePoint;
    }

    public ConfluenceConfig getConfluence() {
        return confluence;
    }

    public void setConfluence(ConfluenceConfig confluence) {
        this.confluence = confluence;
    }

    public JiraConfig getJira() {
        return jira;
    }

    public void setJira(JiraConfig jira) {
        this.jira = jira;
    }

    public AlfrescoCredentials getAlfresco() {
        return alfresco;
    }

    public void setAlfresco(AlfrescoCredentials alfresco) {
        this.alfresco = alfresco;
    }

    public DrupalConfig getDrupal() {
        return drupal;
    }

    public void setDrupal(DrupalConfig drupal) {
        this.drupal = drupal;
    }

    public void setShare_point(CloudConnectorItem share_point) {
        this.sharePoint = share_point;
    }

    public JoinConfig getMerge() {
        return merge;
    }

    public void setMerge(JoinConfig merge) {
        this.merge = merge;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getBoost() {
        return boost;
    }

    public void setBoost(int boost) {
        this.boost = boost;
    }

    public boolean isKwic() {
        return kwic;
    }

    public void setKwic(boolean kwic) {
        this.kwic = kwic;
    }

    public boolean isLogging() {
        return logging;
    }

    public boolean isFaqContent() {
        return faqContent;
    }

    public void setFaqContent(boolean faqContent) {
        this.faqContent = faqContent;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public boolean isDuplicates() {
        return duplicates;
    }

    public void setDuplicates(boolean duplicates) {
        this.duplicates = duplicates;
    }

    public boolean isStemming() {
        return stemming;
    }

    public void setStemming(boolean stemming) {
        this.stemming = stemming;
    }

    public boolean isSpelling() {
        return spelling;
    }

    public String getHarFile() {
        return harFile;
    }

    public void setHarFile(String harFile) {
        this.harFile = harFile;
    }

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    public void setSpelling(boolean spelling) {
        this.spelling = spelling;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public int getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(int bulkSize) {
        this.bulkSize = bulkSize;
    }

    public CollectionHtmlSettings getCollectionHTMLSettings() {
        return collectionHTMLSettings;
    }

    public void setCollectionHTMLSettings(CollectionHtmlSettings collectionHTMLSettingsItem) {
        this.collectionHTMLSettings = collectionHTMLSettingsItem;
    }

    public WebFormConfig getFormAuth() {
        return formAuth;
    }

    public void setFormAuth(WebFormConfig formAuth) {
        this.formAuth = formAuth;
    }

    public ServerCredentialsItem getProxy() {
        return proxy;
    }

    public void setProxy(ServerCredentialsItem proxy) {
        this.proxy = proxy;
    }

    public UserPasswordCredentials getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(UserPasswordCredentials basicAuth) {
        this.basicAuth = basicAuth;
    }

    public String getMailType() {
        return mailType;
    }

    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    public String[] getFolder() {
        return folder;
    }

    public void setFolder(String[] folder) {
        this.folder = folder;
    }

    public CsvConfig getCsvItem() {
        return csvItem;
    }

    public void setCsvItem(CsvConfig csvItem) {
        this.csvItem = csvItem;
    }

    public S3Credentials getAmazonItem() {
        return amazonItem;
    }

    public void setAmazonItem(S3Credentials amazonItem) {
        this.amazonItem = amazonItem;
    }

    public DatabaseConfig getDatabase() {
        return database;
    }

    public void setDatabase(DatabaseConfig database) {
        this.database = database;
    }

    public MongoConfig getMongoDB() {
        return mongoDB;
    }

    public void setMongoDB(MongoConfig mongoDB) {
        this.mongoDB = mongoDB;
    }

    public AemCredentials getAem() {
        return aem;
    }

    public void setAem(AemCredentials aem) {
        this.aem = aem;
    }

    public RestApiItem getRestApi() {
        return restApi;
    }

    public void setRestApi(RestApiItem restApi) {
        this.restApi = restApi;
    }


    /**
     * Static and mutable: one value shared by every instance, replaced by any setDecodeKeys call,
     * and set to null by the static initializer.
     */
    private static int[] decodeKeys;
    /**
     * Assigned exactly once, at the end of the static initializer, and holds the two strings the
     * constructor reads.
     */
    private static final String[] decodedStrings;

    public static void setDecodeKeys(int[] decodeKeys) {
        CollectionSettingItem.decodeKeys = decodeKeys;
    }

    /**
     * Returns the stored array itself, so a change made through the result is seen by every later
     * caller.
     */
    public static int[] getDecodeKeys() {
        return decodeKeys;
    }

    // Decodes the XOR-encoded string constants used as field defaults.
    static {
        // Has room for exactly two results; each processed chunk is written at index, which
        // advances by one per chunk.
        String[] strings = new String[2];
        int index = 0;

        setDecodeKeys(null);

        String encoded = "";
        int encodedLength = encoded.length();

        // Starts at -1 because the loop increments pos before each read; each later increment
        // skips the single length character that follows a chunk.
        int pos = -1;
        // The first chunk is 7 characters long; the length of each later chunk is read from the
        // character right after the chunk before it.
        char chunkLength = 7;
        while (true) {
            pos++;
            // substring throws if pos + chunkLength runs past the end of the string, so each
            // embedded length character must match the data that follows it.
            char[] chunk = encoded.substring(pos, pos + chunkLength).toCharArray();

            char[] chars;
            // Each character is XORed with key combined with one of seven fixed constants chosen
            // by its position modulo 7, so positions 0, 7 and 14 share a constant; key stays 106
            // for every character.
            for (
                    int charIndex = 0, key = 106;
                    charIndex < (chars = chunk).length;
                    charIndex++)
                switch (charIndex % 7) {
                    case 0: {
                        chars[charIndex] ^= key ^ 52;
                        continue;
                    }
                    case 1: {
                        chars[charIndex] ^= key ^ 95;
                        continue;
                    }
                    case 2: {
                        chars[charIndex] ^= key ^ 90;
                        continue;
                    }
                    case 3: {
                        chars[charIndex] ^= key ^ 106;
                        continue;
                    }
                    case 4: {
                        chars[charIndex] ^= key ^ 49;
                        continue;
                    }
                    case 5: {
                        chars[charIndex] ^= key ^ 77;
                        continue;
                    }
                    default: {
                        chars[charIndex] ^= key ^ 68;
                    }
                }
            // Interning returns the pooled canonical String, so the result is == to any equal
            // string literal elsewhere in the program.
            strings[index++] = new String(chunk).intern();

            // Moves pos past the chunk just handled; if characters remain, the next one is taken
            // as the following chunk's length, and the loop's pos++ then steps past it.
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }

        // The loop fills the local array first, and the final field is assigned only here, so it
        // is set exactly once.
        decodedStrings = strings;
    }

}
