package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionSettingItem {
    private int id;
    private String description;
    int boost = 1;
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
    private String chunkingMaxSize;
    private String chunkingOverlap;
    private String chunkingStrategy;
    private String chunkingPreserveStructure;
    private int bulkSize;
    private String[] folder;
    private WebCrawlConfig collectionHTMLSettings;
    private WebFormConfig formAuth;
    private ServerCredentialsItem proxy;
    private UserPasswordCredentials basicAuth;
    private CsvConfig csvItem;
    private S3Credentials amazonItem;
    private DatabaseConfig database;
    private MongoConfig mongoDB;
    private AemCredentials aem;
    private Merge merge;
    private SharePoint sharePoint;
    private Confluence confluence;
    private Jira jira;
    private Alfresco alfresco;
    private Drupal drupal;
    private GoogleDrive googleDrive;
    private SharePointOnprem sharePointOnprem;
    private ProductDiscovery productDiscovery;
    private AzureDevOpsItem azureDevOpsItem;
    private Dropbox dropbox;
    private Box box;
    private Zendesk zendesk;
    private DocuSign docuSign;
    private OneDrive oneDrive;
    private AzureBlob azureBlob;
    private Sitecore sitecore;
    private TeamsServices.Teams teams;
    private RestApi restApi;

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

    public AzureDevOpsItem getAzureDevOpsItem() {
        return azureDevOpsItem;
    }

    public void setAzureDevOpsItem(AzureDevOpsItem azureDevOpsItem) {
        this.azureDevOpsItem = azureDevOpsItem;
    }

    public Dropbox getDropbox() {
        return dropbox;
    }

    public void setDropbox(Dropbox dropbox) {
        this.dropbox = dropbox;
    }

    public Box getBox() {
        return box;
    }

    public void setBox(Box box) {
        this.box = box;
    }

    public Zendesk getZendesk() {
        return zendesk;
    }

    public void setZendesk(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    public DocuSign getDocuSign() {
        return docuSign;
    }

    public void setDocuSign(DocuSign docuSign) {
        this.docuSign = docuSign;
    }

    public OneDrive getOneDrive() {
        return oneDrive;
    }

    public void setOneDrive(OneDrive oneDrive) {
        this.oneDrive = oneDrive;
    }

    public AzureBlob getAzureBlob() {
        return azureBlob;
    }

    public void setAzureBlob(AzureBlob azureBlob) {
        this.azureBlob = azureBlob;
    }

    public Sitecore getSitecore() {
        return sitecore;
    }

    public void setSitecore(Sitecore sitecore) {
        this.sitecore = sitecore;
    }

    public SharePointOnprem getSharePointOnprem() {
        return sharePointOnprem;
    }

    public void setSharePointOnprem(SharePointOnprem sharePointOnprem) {
        this.sharePointOnprem = sharePointOnprem;
    }

    public ProductDiscovery getProductDiscovery() {
        return productDiscovery;
    }

    public void setProductDiscovery(ProductDiscovery productDiscovery) {
        this.productDiscovery = productDiscovery;
    }

    public GoogleDrive getGoogleDrive() {
        return googleDrive;
    }

    public void setGoogleDrive(GoogleDrive googleDrive) {
        this.googleDrive = googleDrive;
    }

    public SharePoint getShare_point() {
        return sharePoint;
    }

    public Confluence getConfluence() {
        return confluence;
    }

    public void setConfluence(Confluence confluence) {
        this.confluence = confluence;
    }

    public Jira getJira() {
        return jira;
    }

    public void setJira(Jira jira) {
        this.jira = jira;
    }

    public Alfresco getAlfresco() {
        return alfresco;
    }

    public void setAlfresco(Alfresco alfresco) {
        this.alfresco = alfresco;
    }

    public Drupal getDrupal() {
        return drupal;
    }

    public void setDrupal(Drupal drupal) {
        this.drupal = drupal;
    }

    public void setShare_point(SharePoint share_point) {
        this.sharePoint = share_point;
    }

    public Merge getMerge() {
        return merge;
    }

    public void setMerge(Merge merge) {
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

    public WebCrawlConfig getCollectionHTMLSettings() {
        return collectionHTMLSettings;
    }

    public void setCollectionHTMLSettings(WebCrawlConfig collectionHTMLSettingsItem) {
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

    public RestApi getRestApi() {
        return restApi;
    }

    public void setRestApi(RestApi restApi) {
        this.restApi = restApi;
    }


    private static int[] decodeKeys;
    private static final String[] decodedStrings;

    public static void setDecodeKeys(int[] decodeKeys) {
        CollectionSettingItem.decodeKeys = decodeKeys;
    }

    public static int[] getDecodeKeys() {
        return decodeKeys;
    }

    // Decodes the XOR-encoded string constants used as field defaults.
    static {
        String[] strings = new String[2];
        int index = 0;

        setDecodeKeys(null);

        String encoded = "";
        int encodedLength = encoded.length();

        int pos = -1;
        char chunkLength = 7;
        while (true) {
            pos++;
            char[] chunk = encoded.substring(pos, pos + chunkLength).toCharArray();

            char[] chars;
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
            strings[index++] = new String(chunk).intern();

            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            break;
        }

        decodedStrings = strings;
    }

}
