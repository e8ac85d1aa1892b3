package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.onedrive.OneDriveMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.onedrive.OneDriveURLToIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class OneDriveActionExecution implements Execution {

    private Collection collection;
    private SBLogger logger = LogManager.getLogger(OneDriveActionExecution.STRINGS[19]);
    ActorSystem actorSystem;
    ActorRef masterActor;
    private static final String[] STRINGS;

    // Decodes the class's encoded string table.
    static {
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '+';
        int position = -1;
        outer:
        while (true) {
            int key = 18;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 102;
                            break;
                        case 1:
                            mask = 47;
                            break;
                        case 2:
                            mask = 72;
                            break;
                        case 3:
                            mask = 5;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 60;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) < dataLength) {
                        chunkLength = data.charAt(position);
                    } else {
                        STRINGS = decoded;
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < dataLength) {
                        chunkLength = data.charAt(position);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0007';
                    position = -1;
                }
                key = 127;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        this.collection = collection;
        try {
            actorSystem = ActorSystem.create();
            masterActor = actorSystem.actorOf(Props.create(OneDriveMasterActor.class, collection, currentIndex));
            Properties properties = ConfigFile.getOneDriveSettings(collection.getCollectionID());
            String clientId = properties.getProperty(STRINGS[8]);
            String clientSecret = properties.getProperty(STRINGS[17]);
            String refreshToken = properties.getProperty(STRINGS[20]);
            String userId = properties.getProperty(STRINGS[28]);
            try {
                refreshToken = CollectionManager.getInstance().getAESAlgorithm().decrypt2(refreshToken, STRINGS[16]);
            } catch (Exception e) {
                logger.debug(STRINGS[5]);
            }

            String accessToken = requestAccessToken(clientId, clientSecret, refreshToken);
            if (accessToken == null) {
                logger.error(STRINGS[4]);
                return;
            }

            List<Map<String, Object>> items = fetchItems(accessToken, userId);
            OneDriveURLToIndex urlToIndex = new OneDriveURLToIndex();
            urlToIndex.setAccessToken(accessToken);
            urlToIndex.setUserId(userId);
            urlToIndex.setItems(items);
            masterActor.tell(urlToIndex, actorSystem.guardian());
            try {
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {

            }

        } catch (Exception e) {
            logger.error(STRINGS[18], e);
        }

    }

    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

    /**
     * Requests an access token; returns null when none could be obtained.
     **/
    private String requestAccessToken(String clientId, String clientSecret, String refreshToken) {

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            String url = STRINGS[1] + clientId + STRINGS[23];
            HttpPost post = new HttpPost(url);
            post.setHeader(STRINGS[15], STRINGS[10]);
            String body = STRINGS[11] + clientSecret
                    + STRINGS[3] + refreshToken
                    + STRINGS[0];
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED));

            CloseableHttpResponse response = httpClient.execute(post);
            if (response.getCode() == 200) {
                String json = EntityUtils.toString(response.getEntity());
                JSONObject obj = new JSONObject(json);
                return obj.getString(STRINGS[26]);
            }
        } catch (Exception e) {
            logger.errorWithClassInfo(STRINGS[24], e, true, OneDriveActionExecution.class);
        }
        return null;
    }

    private List<Map<String, Object>> fetchItems(String token, String userId) {
        List<Map<String, Object>> items = new ArrayList<>();
        collectItems(token, userId, STRINGS[29], items);
        return items;
    }

    /**
     * Collects the files of the given folder and its subfolders, following the paging links.
     */
    private void collectItems(String token, String userId, String folderId, List<Map<String, Object>> allItems) {
        String nextLink = null;
        do {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                String url = (nextLink != null)
                        ? nextLink
                        : STRINGS[21] + userId + STRINGS[25] + folderId + STRINGS[2];

                HttpGet get = new HttpGet(url);
                get.setHeader(STRINGS[12], STRINGS[7] + token);

                CloseableHttpResponse resp = client.execute(get);
                if (resp.getCode() != 200) {
                    break;
                }

                String json = EntityUtils.toString(resp.getEntity());
                JSONObject page = new JSONObject(json);
                JSONArray value = page.optJSONArray(STRINGS[22]);

                if (value != null) {
                    for (int i = 0; i < value.length(); i++) {
                        JSONObject item = value.getJSONObject(i);
                        Map<String, Object> itemMap = toMap(item);

                        boolean isFile = item.has(STRINGS[9]);
                        boolean isFolder = item.has(STRINGS[27]);
                        if (isFile) {
                            allItems.add(itemMap);
                        } else if (isFolder) {
                            String childFolderId = item.getString(STRINGS[14]);
                            collectItems(token, userId, childFolderId, allItems);
                        }
                    }
                }
                nextLink = page.optString(STRINGS[6], null);
            } catch (Exception e) {
                logger.error(STRINGS[13] + e.getMessage());
                nextLink = null;
            }
        } while (nextLink != null);
    }

    private Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.put(key, toMap((JSONObject) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }


}
