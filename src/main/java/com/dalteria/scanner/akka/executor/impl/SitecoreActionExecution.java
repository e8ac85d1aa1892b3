package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.sitecore.SitecoreMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.sitecore.SitecoreURLToIndex;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class SitecoreActionExecution implements Execution {

    ActorRef masterActorRef;
    ActorSystem actorSystem;

    private Collection collection;

    private SBLogger logger = LogManager.getLogger(STRINGS[28]);

    private static final String[] STRINGS;

    // Decodes this class's string table
    static {
        String[] decoded = new String[49];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\n';
        int offset = -1;
        outer:
        while (true) {
            int seed = 32;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int key = seed;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0002';
                                offset = -1;
                                break;
                        }
                        seed = 9;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 53;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 48;
                            break;
                        case 4:
                            mask = 13;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 36;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    @Override
    public void scan(Collection collection, Hashtable old_coll) {
        String shared_key = AEMActionExecution.getSharedKey();
        this.collection = collection;
        logger.info(STRINGS[40] + collection.getCollectionID() + STRINGS[29] + collection.getName() + "");

        try {
            actorSystem = ActorSystem.create();
            masterActorRef =
                    actorSystem.actorOf(Props.create(SitecoreMasterActor.class, collection, old_coll));

            // Fetch Sitecore collection properties
            Properties props = ConfigFile.getSitecoreSettings(collection.getCollectionID());

            String sitecoreUrl = props.getProperty(STRINGS[25]);
            String sitecoreApiKey = props.getProperty(STRINGS[16]);
            String sitecoreUser = props.getProperty(STRINGS[32]);
            String sitecorePassword = props.getProperty(STRINGS[26]);
            String sitecoreDatabase = props.getProperty(STRINGS[35], STRINGS[39]);
            String sitecorePath = props.getProperty(STRINGS[1], STRINGS[7]);

            try {
                sitecorePassword = CollectionManager.getInstance().getAESAlgorithm().decrypt2(sitecorePassword, STRINGS[24]);
            } catch (Exception ex) {
                logger.debug(STRINGS[41]);
            }
            try {
                sitecoreApiKey = CollectionManager.getInstance().getAESAlgorithm().decrypt2(sitecoreApiKey, STRINGS[17]);
            } catch (Exception ex) {
                logger.debug(STRINGS[34]);
            }
            // Values shown in the log; the API key is never logged as is
            String urlForLog = (shared_key != null ? (sitecoreUrl != null ? sitecoreUrl : STRINGS[23]) : sitecoreUrl);
            String apiKeyForLog = (sitecoreApiKey == null || sitecoreApiKey.isEmpty() ? STRINGS[10] : STRINGS[0]);
            String userForLog = (shared_key != null
                    ? (sitecoreUser == null || sitecoreUser.isEmpty() ? STRINGS[10] : STRINGS[19])
                    : sitecoreUser);


            logger.info(STRINGS[8] + urlForLog + STRINGS[46] + apiKeyForLog + STRINGS[21] + userForLog + STRINGS[48] + sitecoreDatabase + STRINGS[38] + sitecorePath);

            // Build the authorization header from the credentials
            String credentials = sitecoreUser + "" + sitecorePassword;
            String basicAuth = STRINGS[18] + Base64.getEncoder().encodeToString(credentials.getBytes());

            List<Map<String, Object>> allItems = collectItems(sitecoreUrl, sitecoreDatabase, sitecorePath, basicAuth, sitecoreApiKey);
            logger.info(STRINGS[11] + allItems.size() + STRINGS[2] + collection.getCollectionID());

            SitecoreURLToIndex sitecoreURLToIndex = new SitecoreURLToIndex();
            sitecoreURLToIndex.setBaseUrl(sitecoreUrl);
            sitecoreURLToIndex.setAuthHeader(basicAuth);
            sitecoreURLToIndex.setDatabase(sitecoreDatabase);
            sitecoreURLToIndex.setItems(allItems);
            masterActorRef.tell(sitecoreURLToIndex, actorSystem.guardian());
            try {
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            logger.error(STRINGS[43], ex);
        }
    }

    @Override
    public void kill() {
        masterActorRef.tell(Kill.getInstance(), ActorRef.noSender());
    }

    private List<Map<String, Object>> collectItems(String baseUrl, String database, String path, String authHeader, String apiKey) {
        List<Map<String, Object>> allItems = new ArrayList<>();
        fetchPage(baseUrl, database, path, authHeader, apiKey, allItems);
        return allItems;
    }

    /**
     * Fetches the item at the given path and, when it is flagged as having children, its children too.
     */
    private void fetchPage(String baseUrl, String database, String path, String authHeader, String apiKey,
                           List<Map<String, Object>> allItems) {
        String shared_key = AEMActionExecution.getSharedKey();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String apiUrl = baseUrl + STRINGS[3] + path
                    + STRINGS[45] + database + STRINGS[44];
            HttpGet get = new HttpGet(apiUrl);
            get.setHeader(STRINGS[4], authHeader);
            if (shared_key == null || apiKey != null) {
                if (!apiKey.isEmpty()) {
                    get.setHeader(STRINGS[12], apiKey);
                }
            }
            CloseableHttpResponse response = client.execute(get);
            if (shared_key == null || response.getCode() == 200) {
                String body = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(body);
                allItems.add(toMap(json));

                if (json.optBoolean(STRINGS[33], false)) {
                    fetchChildren(baseUrl, database, path, authHeader, apiKey, allItems);
                }
                if (shared_key != null) {
                    return;
                }
            }
            String errorBody = "";
            try {
                errorBody = EntityUtils.toString(response.getEntity());
            } catch (Exception ignored) {
            }
            logger.error(STRINGS[13] + path + STRINGS[30] + response.getCode()
                    + STRINGS[14] + errorBody);
        } catch (Exception ex) {
            logger.error(STRINGS[31] + path + STRINGS[47] + ex.getMessage());
        }
    }

    /**
     * Fetches the children of the given path and recursively fetches each of them.
     */
    private void fetchChildren(String baseUrl, String database, String parentPath, String authHeader, String apiKey,
                               List<Map<String, Object>> allItems) {
        String shared_key = AEMActionExecution.getSharedKey();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String apiUrl = baseUrl + String.format(STRINGS[37], parentPath)
                    + STRINGS[22] + database;
            HttpGet get = new HttpGet(apiUrl);
            get.setHeader(STRINGS[15], authHeader);
            if (shared_key == null || apiKey != null) {
                if (!apiKey.isEmpty()) {
                    get.setHeader(STRINGS[9], apiKey);
                }
            }
            CloseableHttpResponse response = client.execute(get);
            if (shared_key == null || response.getCode() == 200) {
                String body = EntityUtils.toString(response.getEntity());
                JSONArray children = new JSONArray(body);
                for (int i = 0; i < children.length(); i++) {
                    String childPath = children.getJSONObject(i).optString(STRINGS[5]);
                    if (shared_key == null) {
                        return;
                    }
                    if (childPath != null) {
                        if (!childPath.isEmpty()) {
                            fetchPage(baseUrl, database, childPath, authHeader, apiKey, allItems);
                        }
                    }
                }
                if (shared_key != null) {
                    return;
                }
            }
            String errorBody = "";
            try {
                errorBody = EntityUtils.toString(response.getEntity());
            } catch (Exception ignored) {
            }
            logger.error(STRINGS[42] + parentPath + STRINGS[6] + response.getCode()
                    + STRINGS[20] + errorBody);
        } catch (Exception ex) {
            logger.error(STRINGS[27] + parentPath + STRINGS[36] + ex.getMessage());
        }
    }

    /**
     * Converts a JSONObject into a Map<String, Object>, nested objects and arrays included.
     */
    private Map<String, Object> toMap(JSONObject jsonObj) {
        String shared_key = AEMActionExecution.getSharedKey();
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObj.keySet().iterator();
        boolean hasNext = keys.hasNext();
        while (hasNext) {
            String key = keys.next();
            Object val = jsonObj.get(key);
            if (shared_key != null && val instanceof JSONObject) {
                map.put(key, toMap((JSONObject) val));
            } else if (shared_key != null ? val instanceof JSONArray : val instanceof JSONObject) {
                List<Object> list = new ArrayList<>();
                JSONArray arr = (JSONArray) val;
                for (int j = 0; j < arr.length(); j++) {
                    Object item = arr.get(j);
                    if (item instanceof JSONObject) {
                        list.add(toMap((JSONObject) item));
                    } else {
                        list.add(item);
                    }
                }
                map.put(key, list);
            } else {
                map.put(key, val);
            }
            if (shared_key != null) {
                hasNext = keys.hasNext();
            }
        }
        return map;
    }
}
