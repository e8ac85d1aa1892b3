package com.dalteria.scanner.akka.actor.sharepoint;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.dalteria.DalteRiaException;
import com.dalteria.api.web.ui.collection.configuration.SharePointServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sharepoint.GraphThrottleHandler;
import com.dalteria.scanner.akka.business.sharepoint.SharePointPageIndexer;
import com.dalteria.scanner.akka.to.sharepoint.SharePointOnlineURLToIndex;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SharePointMasterActor extends AbstractActor {

    private Collection collection = null;
    private SBLogger logger;
    private SBLogger infoLogger;
    private final ActorRef indexerActor;
    private Hashtable currentIndex = null;
    private AccessToken accessToken;
    private Map<String, Object> config;
    private boolean onlineMode = false;
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[73];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '\u000f';
        int position = -1;
        outer:
        while (true) {
            int seed = 34;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = ""
                                        .length();
                                chunkLength = '\f';
                                position = -1;
                                break;
                        }
                        seed = 102;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[index];
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 64;
                            break;
                        case 1:
                            key = 2;
                            break;
                        case 2:
                            key = 16;
                            break;
                        case 3:
                            key = 12;
                            break;
                        case 4:
                            key = 35;
                            break;
                        case 5:
                            key = 1;
                            break;
                        default:
                            key = 86;
                            break;
                    }
                    chars[index] = (char) (current ^ (currentSeed ^ key));
                    index++;
                }
            }
        }
    }

    public Map<String, Object> getConfig() {
        String strPage = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + STRINGS[31];

        try {
            FileInputStream inputStream = new FileInputStream(new File(strPage));
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            config = yaml.load(inputStream);
        } catch (FileNotFoundException fileNotFoundException) {
            logger.errorWithClassInfo("", fileNotFoundException, false, SharePointServices.class);
        }
        return config;
    }

    public String getScope() {
        return config.getOrDefault(STRINGS[12], STRINGS[9]).toString();
    }

    public String getEndpoint() {
        return config.getOrDefault(STRINGS[72], STRINGS[61]).toString();
    }

    public SharePointMasterActor(final Collection collection, Hashtable currentIndex) {
        this.logger = LogManager.getLogger(STRINGS[49]);
        this.infoLogger = LogManager.getLogger(STRINGS[60]);
        try {
            this.collection = collection;
            this.currentIndex = currentIndex;
            getConfig();
            Properties settings = collection.getSettings();
            String source = settings.getProperty(STRINGS[4]);
            if (source == null) {
                source = STRINGS[34];
            }
            if (source.equals(STRINGS[15])) {
                onlineMode = true;
            }
            Properties scannerSettings = collection.getScannerSettings();
            String client_id = scannerSettings.getProperty(STRINGS[29]);
            String client_secret = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerSettings.getProperty(STRINGS[40]), STRINGS[36]);
            String tenant_id = scannerSettings.getProperty(STRINGS[45]);
            this.accessToken = acquireToken(client_id, client_secret, tenant_id);
        } catch (Exception e) {
            logger.error(STRINGS[32] + e.getMessage(), e);
        }
        Props indexerProps = Props.create(SharePointIndexerActor.class, new Object[]{new SharePointPageIndexer(collection)}).withDispatcher(STRINGS[47]);
        indexerActor = getContext().actorOf(indexerProps);
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object object) throws Exception {
        if (object instanceof SharePointOnlineURLToIndex) {
            
            SharePointOnlineURLToIndex sharePointOnlineURLToIndex = (SharePointOnlineURLToIndex) object;
            
            Object status = sharePointOnlineURLToIndex.getStatus();
            
            sharePointOnlineURLToIndex.getUrl();
            
            String rootURL = sharePointOnlineURLToIndex.getRootURL();
            
            String nextUrl = sharePointOnlineURLToIndex.getNextUrl();
            
            SharePointPageStore parent = sharePointOnlineURLToIndex.getSharePointPageStore();
            
            if (status == SharePointPageStore.SPIDER) {
                
                List<SharePointOnlineURLToIndex> indexList = null;
                
                String requestUrl = rootURL + STRINGS[2];
                
                if (!sharePointOnlineURLToIndex.isRootURL()) {
                    requestUrl = sharePointOnlineURLToIndex.getNextUrl();
                }
                
                if (requestUrl != null && !requestUrl.equals("")) {
                    
                    indexList = buildIndexList(accessToken, requestUrl, rootURL, parent, sharePointOnlineURLToIndex);
                    
                    if (indexList.size() == 0) {
                        sharePointOnlineURLToIndex.setStatus(SharePointPageStore.SPIDER);
                        parent.addCompletedsite();
                    }

                    for (int i = 0; i < indexList.size(); i++) {
                        indexerActor.tell(indexList.get(i), getSelf());
                    }
                    return;
                }

                if (nextUrl == null || nextUrl.equals("")) {
                    if (!sharePointOnlineURLToIndex.isRootURL()) {
                        parent.addCompletedsite();
                        boolean isRownning = parent.isIndexRunning();
                        if (!isRownning) {
                            getContext().system().terminate();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        collection = null;
        getContext().stop(indexerActor);
        context().system().terminate();
        logger.info(STRINGS[10]);
    }

    protected ActorRef getIndexer() {
        return indexerActor;
    }

    private AccessToken acquireToken(String client_id, String client_secret, String tenant_id) throws DalteRiaException {
        String scope = getScope();
        try {
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(client_id)
                    .clientSecret(client_secret)
                    .tenantId(tenant_id)
                    .build();

            TokenRequestContext context = new TokenRequestContext();
            context.addScopes(scope);
            AccessToken accessToken = credential.getToken(context).block();
            if (accessToken != null) {
                getTokenValidity(accessToken.getToken());
            }

            return accessToken;
        } catch (Exception e) {
            logger.error(STRINGS[23] + e.getMessage());
            throw new DalteRiaException(STRINGS[19]);
        }
    }

    private List<SharePointOnlineURLToIndex> buildIndexList(AccessToken accessToken, String requestUrl, String rootURL, SharePointPageStore spPageStore, SharePointOnlineURLToIndex sharePointOnlineURLToIndex) throws DalteRiaException {

        List list = new ArrayList<>();
        String nextURL = "";

        try {
            if (accessToken.isExpired()) {
                Properties scannerSettings = collection.getScannerSettings();
                String azureclientsecret = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerSettings.getProperty(STRINGS[67]), STRINGS[65]);
                accessToken = acquireToken(scannerSettings.getProperty(STRINGS[51]), azureclientsecret, scannerSettings.getProperty(STRINGS[6]));
            }

            int count = 0;
            
            CloseableHttpClient client = PooledHttpClientFactory.getClient();
            
            if (onlineMode) {
                logger.info(STRINGS[37] + requestUrl + STRINGS[55] + sharePointOnlineURLToIndex.getWebUrl() + STRINGS[70] + sharePointOnlineURLToIndex.getSite_name());
            }
            
            String accessTokenStr = (accessToken == null) ? null : accessToken.getToken();
            
            String responseStr = executeGet(client, requestUrl, accessTokenStr, STRINGS[27] + sharePointOnlineURLToIndex.getSite_name() + "");
            
            if (responseStr == null) {
                logger.error(STRINGS[35] + sharePointOnlineURLToIndex.getSite_name() + "");
                return list;
            }
            
            JSONObject resultsObj = new JSONObject(responseStr);
            if (resultsObj.has(STRINGS[25])) {
                nextURL = resultsObj.getString(STRINGS[0]);
            }
            
            JSONArray sites = resultsObj.getJSONArray(STRINGS[7]);
            
            while (count < sites.length()) {                
                JSONObject valueObj = sites.getJSONObject(count);                
                String uri_type = valueObj.getJSONObject(STRINGS[58]).getString(STRINGS[42]);
                String url;
                
                if (uri_type.equalsIgnoreCase(STRINGS[8]) || uri_type.equalsIgnoreCase(STRINGS[16])) {
                    
                    String name = valueObj.getString(STRINGS[48]);
                    
                    JSONObject fields = valueObj.has(STRINGS[3]) ? valueObj.getJSONObject(STRINGS[21]) : new JSONObject();
                    String fetag = fields.optString(STRINGS[50], "");
                    String addedName = fields.optString(STRINGS[14], "");
                    
                    if (onlineMode) {
                        infoLogger.info(collection.getName() + STRINGS[22] + sharePointOnlineURLToIndex.getSite_name() + STRINGS[62] + name + STRINGS[59] + fetag + STRINGS[69] + addedName);
                    }
                    
                    String eTag = valueObj.getString(STRINGS[28]);
                    String genHash = DigestUtils.md5Hex(name);
                    
                    Map docStatus = collection.getDocumentStatus(genHash);
                    if (docStatus != null && (docStatus.size()) > 0) {
                        
                        String fetagValue = (String) docStatus.get(STRINGS[44]);
                        if (!eTag.equalsIgnoreCase(fetagValue)) {
                            url = rootURL + "" + valueObj.getString(STRINGS[18]);
                            
                            SharePointOnlineURLToIndex sop = new SharePointOnlineURLToIndex();
                            sop.setUrl(url);
                            sop.setClient(client);
                            
                            if (count == sites.length() - 1) {
                                sop.setStatus(SharePointPageStore.FETCH_DONE);
                            } else {
                                sop.setStatus(SharePointPageStore.TO_INDEX);
                            }
                            sop.setToken(accessToken);
                            sop.setNextUrl(nextURL);
                            sop.setRootURL(rootURL);
                            sop.setRootURL(false);
                            sop.setSharePointPageStore(spPageStore);
                            
                            if (valueObj.has(STRINGS[21])) {
                                sop.setSp_fields((copyFields(valueObj.getJSONObject(STRINGS[21]))));
                            }

                            list.add(sop);
                        }
                        
                    } else {
                        url = rootURL + "" + valueObj.getString(STRINGS[53]);
                        
                        SharePointOnlineURLToIndex sop = new SharePointOnlineURLToIndex();
                        sop.setUrl(url);
                        sop.setClient(client);
                        
                        if (count == sites.length() - 1) {
                            sop.setStatus(SharePointPageStore.FETCH_DONE);
                        } else {
                            sop.setStatus(SharePointPageStore.TO_INDEX);
                        }
                        
                        sop.setToken(accessToken);
                        sop.setNextUrl(nextURL);
                        sop.setRootURL(rootURL);
                        sop.setRootURL(false);
                        sop.setSharePointPageStore(spPageStore);
                        
                        if (valueObj.has(STRINGS[21])) {
                            sop.setSp_fields(copyFields(valueObj.getJSONObject(STRINGS[21])));
                        }

                        list.add(sop);
                    }
                    
                } else if (uri_type.equalsIgnoreCase(STRINGS[1])) {
                    
                    String listName = valueObj.getString(STRINGS[17]);
                    
                    JSONObject fields = valueObj.has(STRINGS[21]) ? valueObj.getJSONObject(STRINGS[21]) : new JSONObject();
                    String fieldetag = fields.optString(STRINGS[41], "");
                    String fieldListName = fields.optString(STRINGS[39], "");
                    
                    if (onlineMode) {
                        infoLogger.info(collection.getName() + STRINGS[30] + sharePointOnlineURLToIndex.getSite_name() + STRINGS[62] + listName + STRINGS[68] + fieldetag + STRINGS[63] + fieldListName);
                    }
                    
                    String eTag = valueObj.getString(STRINGS[26]);
                    String genHash = DigestUtils.md5Hex(listName);
                    
                    Map docStatus = collection.getDocumentStatus(genHash);
                    
                    if (docStatus != null && docStatus.size() > 0) {
                        
                        String fetagValue = (String) docStatus.get(STRINGS[71]);
                        if (!eTag.equalsIgnoreCase(fetagValue)) {
                            url = rootURL + "" + valueObj.getString(STRINGS[53]);
                            
                            int folder = getfolderItem(accessToken, url);
                            if (folder == 0) {
                                SharePointOnlineURLToIndex sop = new SharePointOnlineURLToIndex();
                                sop.setUrl(url);
                                sop.setClient(client);
                                
                                if (count == sites.length() - 1) {
                                    sop.setStatus(SharePointPageStore.FETCH_DONE);
                                } else {
                                    sop.setStatus(SharePointPageStore.TO_INDEX);
                                }
                                
                                sop.setToken(accessToken);
                                sop.setNextUrl(nextURL);
                                sop.setRootURL(rootURL);
                                sop.setRootURL(false);
                                sop.setSharePointPageStore(spPageStore);
                                
                                if (valueObj.has(STRINGS[21])) {
                                    sop.setSp_fields(copyFields(valueObj.getJSONObject(STRINGS[21])));
                                }
                                list.add(sop);
                            }
                        }
                        
                    } else {
                        
                        url = rootURL + "" + valueObj.getString(STRINGS[53]);
                        int folder = getfolderItem(accessToken, url);
                        
                        if (folder == 0) {
                            SharePointOnlineURLToIndex sop = new SharePointOnlineURLToIndex();
                            sop.setUrl(url);
                            sop.setClient(client);
                            if (count == sites.length() - 1) {
                                sop.setStatus(SharePointPageStore.FETCH_DONE);
                            } else {
                                sop.setStatus(SharePointPageStore.TO_INDEX);
                            }
                            
                            sop.setToken(accessToken);
                            sop.setNextUrl(nextURL);
                            sop.setRootURL(rootURL);
                            sop.setRootURL(false);
                            sop.setSharePointPageStore(spPageStore);
                            
                            if (valueObj.has(STRINGS[21])) {
                                sop.setSp_fields(copyFields(valueObj.getJSONObject(STRINGS[21])));
                            }
                            list.add(sop);
                        }
                    }
                }
                count++;
            }
            
            return list;
        } catch (Exception e) {
            logger.error(STRINGS[46] + e.getMessage(), e);
        }
        
        return list;
    }

    public void getTokenValidity(String accessToken) throws DalteRiaException {
        JSONObject responseObj = new JSONObject();
        String endpoint = getEndpoint();
        
        try {
            CloseableHttpClient client = PooledHttpClientFactory.getClient();
            String responseStr = executePost(client, endpoint + STRINGS[54], accessToken, STRINGS[66], STRINGS[56]);
            
            if (responseStr == null) {
                logger.error(STRINGS[5]);
            }
        } catch (DalteRiaException e) {
            logger.error(STRINGS[38] + e.getMessage());
        } catch (Exception e) {
            logger.error(STRINGS[13] + e.getMessage());
            throw new DalteRiaException(STRINGS[52], e);
        }
    }

    public int getfolderItem(AccessToken accessToken, String url) throws DalteRiaException {
        int getSizeof;
        try {
            if (accessToken.isExpired()) {
                Properties scannerSettings = collection.getScannerSettings();
                String azureclientsecret = CollectionManager.getInstance().getAESAlgorithm().decrypt2(scannerSettings.getProperty(STRINGS[40]), STRINGS[36]);
                accessToken = acquireToken(scannerSettings.getProperty(STRINGS[29]), azureclientsecret, scannerSettings.getProperty(STRINGS[45]));
            }
            
            CloseableHttpClient client = PooledHttpClientFactory.getClient();
            String getObjectItem = null;
            String accessTokenStr = (accessToken == null) ? null : accessToken.getToken();
            String responseStr = executeGet(client, url, accessTokenStr, STRINGS[20]);
            
            if (responseStr == null) {
                logger.error(STRINGS[24] + url);
                return -1;
            }
            
            JSONObject resultsObj = new JSONObject(responseStr);
            resultsObj = resultsObj.getJSONObject(STRINGS[21]);
            getObjectItem = (String) resultsObj.get(STRINGS[64]);
            getSizeof = Integer.parseInt(getObjectItem);
            
        } catch (DalteRiaException e) {
            logger.error(STRINGS[11] + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error(STRINGS[57] + e.getMessage());
            throw new DalteRiaException(STRINGS[43], e);
        }
        
        return getSizeof;
    }

    private String executeGet(final CloseableHttpClient client, String url, String accessToken, String errortext) throws DalteRiaException {

        return GraphThrottleHandler.executeGetWithRetry(client, url, accessToken, errortext, logger);
    }

    private String executePost(final CloseableHttpClient client, String url, String accessToken, String subscriptionKey, String body) throws DalteRiaException {

        return GraphThrottleHandler.executePostWithRetry(client, url, accessToken, subscriptionKey, body, logger);
    }

    private JSONObject copyFields(JSONObject origObj) {
        JSONObject fieldsObj = new JSONObject();
        
        for (String key : origObj.keySet()) {
            if (!(key.startsWith("") || key.startsWith(""))) {
                fieldsObj.put(STRINGS[33] + key, origObj.get(key));
            }
        }
        
        return fieldsObj;
    }

}
