package com.dalteria.scanner.akka.actor.sharepointonprem;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sharepointonprem.SharePointOnPremPageIndexer;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;
import com.dalteria.scanner.akka.to.sharepointonprem.SharePointOnPremURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

public class SharePointOnPremMasterActor extends AbstractActor  {
    private SBLogger logger = null;
    private SBLogger detailLogger = null;
    private Collection collection = null;
    private Hashtable currentIndex = null;
    private SharePointPageStore pageStore = null;
    private final ActorRef indexer;
    private boolean legacyMode = false;

    private String baseUrl = null;
    private CloseableHttpClient httpClient;
    private String username =null;
    private String password= null;
    private String domain = null;
    private static final String[] STRINGS;

    // Decodes the string table used throughout this class.
    static {
        String[] table = new String[47];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\t';
        int pos = -1;
        chunks:
        while (true) {
            int key = 11;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 95;
                            break;
                        case 1:
                            mask = 15;
                            break;
                        case 2:
                            mask = 4;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 21;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 2;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (stage == 0) {
                    table[count++] = decoded;
                    if ((pos += chunkLength) >= dataLength) {
                        break chunks;
                    }
                    chunkLength = data.charAt(pos);
                } else {
                    table[count++] = decoded;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue chunks;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0003';
                    pos = -1;
                }
                key = 6;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        STRINGS = table;
    }

    public void spAuthenticate(){
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(null, null, -1, null, null),
                new NTCredentials(username, password.toCharArray(), "",domain));

        Registry<AuthSchemeFactory> authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
                .register(STRINGS[30], NTLMSchemeFactory.INSTANCE)
                .build();

        try {
            httpClient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setTargetPreferredAuthSchemes(List.of(STRINGS[9]))
                            .build())
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .useSystemProperties()
                            .build())
                    .build();
        } catch (Exception e) {
            logger.error(STRINGS[46],e);
            detailLogger.error(STRINGS[34],e);
        }
    }

    public SharePointOnPremMasterActor( Collection collection, Hashtable currentIndex, SharePointPageStore pagestore ) {
        logger = LogManager.getLogger(STRINGS[37]);
        detailLogger = LogManager.getLogger(STRINGS[39]);
        try
        {
            this.collection = collection;
            this.currentIndex = currentIndex;
            this.pageStore = pagestore;
            String auth_type = collection.getSettings().getProperty(STRINGS[1]);
            if(auth_type == null) {
                auth_type = STRINGS[23];
            }
            if (auth_type.equals(STRINGS[38]))
                legacyMode= true;

            Properties settings = collection.getScannerSettings();
            // Authentication for website
            baseUrl=settings.getProperty(STRINGS[12]);
            username=settings.getProperty(STRINGS[6]);
            String enc_password=settings.getProperty(STRINGS[31]);
            domain=settings.getProperty(STRINGS[14]);
            password = CollectionManager.getInstance().getAESAlgorithm().decrypt2(enc_password,STRINGS[15]);
            spAuthenticate();

        }
        catch ( Exception e )
        {
            logger.error( STRINGS[35], e );
        }

        Props props =
                Props.create(
                        SharePointOnpremIndexerActor.class,
                        new SharePointOnPremPageIndexer(collection),pagestore).withDispatcher(STRINGS[16]);
        try{

            indexer = getContext().actorOf(props);

        }catch (Exception e){
            throw e;
        }
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

public void onReceive(Object message) throws Exception {
    if( message instanceof SharePointOnPremURLToIndex ) {
        SharePointOnPremURLToIndex urlToIndex = (SharePointOnPremURLToIndex) message;
        urlToIndex.getTotal_urls();
        String status=urlToIndex.getStatus();
        String siteURL= urlToIndex.getSiteURL();
        urlToIndex.setHttpClient(httpClient);

        if(status==SharePointPageStore.SPIDER &&  siteURL != null && !siteURL.equals("")) {
            List<SharePointOnPremURLToIndex> resultlist = getfolderItem(urlToIndex);
            int rowslist= resultlist.size();
            if(rowslist==0 )
            {
                urlToIndex.setStatus(SharePointPageStore.SPIDER);
                this.pageStore.addCompletedsite();
            }
            logger.info(STRINGS[41] + resultlist.size() +STRINGS[40]+urlToIndex.getSiteURL() );
            for (int i = 0; i < resultlist.size(); i++ ) {
                indexer.tell(resultlist.get(i), getSelf());
            }

        }

    }else if(message == SharePointPageStore.INDEX_COMPLETED_MSG){

                this.pageStore.addCompletedsite();
         if(!this.pageStore.isIndexRunning()){
             getContext().system().terminate();
         }
    }

    }
    @Override
    public void postStop()  throws Exception{
        super.postStop();
        collection = null;
        try{
            getContext().stop(indexer);
            this.getContext().system().terminate();
            logger.info(STRINGS[20]);
        }catch (Exception e){
            throw e;
        }
    }
    protected ActorRef getIndexer()
    {
        return indexer;
    }

public List<SharePointOnPremURLToIndex> getfolderItem(SharePointOnPremURLToIndex urlToIndex) {

    List<SharePointOnPremURLToIndex> itemToIndexList = new ArrayList<>();

    //folders details
    String siteUrl = urlToIndex.getSiteURL();
    String rootUrl=urlToIndex.getRootUrl();
    String foldername = urlToIndex.getFoldername();
    String root_folder=urlToIndex.getRoot_folder();
    String folder_level = urlToIndex.getFolder_level();
    httpClient = urlToIndex.getHttpClient();


    try {
        String url= siteUrl + STRINGS[24];
        logger.info(STRINGS[19] + url);
        detailLogger.info(STRINGS[29] + url);
        HttpGet request = new HttpGet(url);
        request.setHeader(STRINGS[7], STRINGS[4]);

        // Initialize response before try block
        String responseBody = null;

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            responseBody = EntityUtils.toString(response.getEntity());
            logger.info(STRINGS[5] + response.getCode());
            detailLogger.info(STRINGS[36] + responseBody);
        }catch (Exception e) {
            logger.error(STRINGS[8], e);
            detailLogger.error(STRINGS[28], e);

        }

        JSONObject json = new JSONObject(responseBody);
        List<JSONObject> itemInfo = parseItems(json);
        if (itemInfo.isEmpty()) {
            return itemToIndexList;
        }else if (itemInfo.size() > 0) {
            for (int i = 0; i < itemInfo.size(); i++) {

                JSONObject jsn = itemInfo.get(i);
                SharePointOnPremURLToIndex urlToIndex2 = new SharePointOnPremURLToIndex();

                Object timeStampObj = jsn.get(STRINGS[42]).toString();
                timeStampObj = timeStampObj.toString().replaceAll(" ", STRINGS[45]);
                Object createdObj = jsn.get(STRINGS[43]).toString();
                Object lastModifiedObj = jsn.get(STRINGS[25]).toString();
                Object title = jsn.get(STRINGS[32]).toString();


                urlToIndex2.setSiteURL(siteUrl);
                urlToIndex2.setHttpClient(httpClient);
                urlToIndex2.setRootUrl(rootUrl);

                String fileUrl=null;

                if (folder_level == null && foldername == null ) {
                    fileUrl=rootUrl+""+root_folder+""+timeStampObj.toString();
                }else{
                    fileUrl=rootUrl+""+root_folder+""+foldername+""+timeStampObj.toString();
                }
                urlToIndex2.setFileUrl(fileUrl);

                urlToIndex2.setCreated(createdObj.toString());
                urlToIndex2.setModified(lastModifiedObj.toString());
                urlToIndex2.setFilename(timeStampObj.toString());
                urlToIndex2.setTitle(title.toString());
                itemToIndexList.add(urlToIndex2);
            }
        }


    } catch (Exception e) {
        logger.error(STRINGS[3], e);
        detailLogger.error(STRINGS[10], e);
    }

    return itemToIndexList;
}
private List<JSONObject> parseItems(JSONObject jsonData) {
        List<JSONObject> itemList = new ArrayList<>();
        try {
            JSONArray itemsArray = jsonData.getJSONObject("").getJSONArray(STRINGS[18]);
            if (itemsArray != null) {
                if (itemsArray.length() > 0) {
                    for (int i = 0; i < itemsArray.length(); i++) {

                        Object Name = itemsArray.getJSONObject(i).get(STRINGS[26]).toString();
                        Object TimeCreated = itemsArray.getJSONObject(i).get(STRINGS[2]).toString();
                        Object TimeLastModified= itemsArray.getJSONObject(i).get(STRINGS[17]).toString();
                        Object title = itemsArray.getJSONObject(i).get(STRINGS[21]).toString();
                        JSONObject existingJson= new JSONObject();

                        existingJson.put(STRINGS[0],Name);
                        existingJson.put(STRINGS[11],TimeCreated);
                        existingJson.put(STRINGS[22],TimeLastModified);
                        existingJson.put(STRINGS[33],title);
                        itemList.add(existingJson);
                    }
                }else{
                    detailLogger.info(STRINGS[27]);
                }
            }else{
                detailLogger.info(STRINGS[27]);
            }

        } catch (Exception e) {
            logger.error(STRINGS[44], e);
            detailLogger.error(STRINGS[13], e);
        }
    return itemList;
}

}
