/*
 * Runs one crawl of a Zendesk account for a collection. It reads the collection's Zendesk settings
 * and builds an authorization header from the email and the decrypted token. It then pages through
 * tickets, help center articles or both over HTTP, and sends each finished list to a
 * ZendeskMasterActor in a new actor system as a ZendeskURLToIndex message. The two fetch methods
 * share toMap to turn JSON items into plain maps. scan blocks until that actor system terminates,
 * and kill needs scan to have set masterRef first.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.zendesk.ZendeskMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.zendesk.ZendeskURLToIndex;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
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

public class ZendeskActionExecution implements Execution {

    /**
     * Table filled once by the static block below; all string constants in this class are read
     * from it by fixed index, so an index refers to the position at which that entry was produced.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table used throughout this class
    static {
        // Forty-five slots; count grows by one for each chunk across both passes.
        String[] decoded = new String[45];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk length is stored as a char (12 here); each later length is the char that
        // follows the previous chunk in packed.
        char chunkLength = '\f';
        int pos = -1;
        // Each char is XORed with seed ^ mask, where mask depends on the char's index in its chunk
        // modulo 7; for example, index 8 gives 8 % 7 = 1 and mask 10, so with seed 111 the key is
        // 111 ^ 10 = 101.
        int seed = 111;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            // Interning makes equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if data remains, the char at the new position is the next
            // chunk's length, and the pre-increment at the loop head then steps over it.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The table is published only after the second pass; after the first pass, state is
            // reset for the second string with seed 12 and a starting length of 16.
            if (secondPart) {
                STRINGS = decoded;
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0010';
            pos = -1;
            seed = 12;
            secondPart = true;
        }
    }

    /** Scanner setting holding the Zendesk subdomain. */
    public static String getSubdomainKey() {
        return STRINGS[6];
    }

    /** Scanner setting holding the email the API token belongs to. */
    public static String getEmailKey() {
        return STRINGS[22];
    }

    /** Scanner setting holding the encrypted API token. */
    public static String getTokenKey() {
        return STRINGS[20];
    }

    /** Secret the API token is decrypted with. */
    public static String getTokenPurpose() {
        return STRINGS[3];
    }

    /** Scanner setting that turns the crawl of tickets on. */
    public static String getTicketsKey() {
        return STRINGS[35];
    }

    /** Scanner setting that turns the crawl of help center articles on. */
    public static String getArticlesKey() {
        return STRINGS[32];
    }

    private SBLogger logger = LogManager.getLogger(STRINGS[19]);
    private Collection collection;
    /**
     * Set by scan and read by kill; package-private and not synchronized.
     */
    ActorRef masterRef;
    ActorSystem actorSystem;

    @Override
    public void scan(Collection collection, Hashtable prevIndexedData) {
        this.collection = collection;

        try {
            // A new actor system is made for each scan, and scan only returns once this system
            // terminates.
            actorSystem = ActorSystem.create();
            masterRef = actorSystem.actorOf(Props.create(ZendeskMasterActor.class, collection, prevIndexedData));

            Properties prop = ConfigFile.getZendeskSettings(collection.getCollectionID());
            String subdomain       = prop.getProperty ( STRINGS[6] );
            String email           = prop.getProperty ( STRINGS[22] );
            String token           = prop.getProperty ( STRINGS[20] );
            String crawlTopics     = prop.getProperty ( STRINGS[35] );
            String crawlArticles   = prop.getProperty ( STRINGS[32] );

            boolean shouldCrawlTopics;
            boolean shouldCrawlArticles;

            // When neither per-type flag is set, one combined setting is read with a default
            // entry, and each crawl is turned on if that value contains a given entry: STRINGS[8],
            // which is also the ticket content type and JSON array key, or STRINGS[15] for
            // articles.
            if (crawlTopics == null && crawlArticles == null) {
                crawlTopics     = prop.getProperty ( STRINGS[4], STRINGS[40]);
                shouldCrawlTopics   = crawlTopics.contains(STRINGS[8]);
                shouldCrawlArticles = crawlTopics.contains(STRINGS[15]);
            } else {
                // Otherwise each flag is parsed on its own, and a missing one falls back to its
                // default entry; Boolean.parseBoolean is true only for a case-insensitive "true",
                // so any other value turns that crawl off.
                shouldCrawlTopics   = Boolean.parseBoolean((crawlTopics != null)     ? crawlTopics : STRINGS[37]);
                shouldCrawlArticles = Boolean.parseBoolean((crawlArticles != null)   ? crawlArticles : STRINGS[5]);
            }

            try {
                // If decryption throws, the failure is only logged at debug level and the stored
                // token is used unchanged.
                token = CollectionManager.getInstance().getAESAlgorithm().decrypt2 ( token, STRINGS[3] );
            } catch (Exception e) {
                logger.debug(STRINGS[26]);
            }

            // Email and token are joined by a separator entry and Base64-encoded using the
            // platform default charset; the prefix entry is then added to form the header value
            // used by every request and carried in the actor messages.
            String credentials = email + STRINGS[21] + token;
            String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
            final String authHeader = STRINGS[44] + encoded;

            logger.info(STRINGS[36] + shouldCrawlTopics + STRINGS[42] + shouldCrawlArticles);

            // All ticket pages are fetched before anything goes to the master, and the list is
            // sent even when it is empty.
            if (shouldCrawlTopics) {
                List<Map<String, Object>> tickets = fetchTickets(subdomain, authHeader);
                logger.info(STRINGS[31] + tickets.size() + STRINGS[1]);
                ZendeskURLToIndex zendeskURLToIndex = new ZendeskURLToIndex();
                zendeskURLToIndex.setSubdomain(subdomain);
                zendeskURLToIndex.setAuthHeader(authHeader);
                zendeskURLToIndex.setContentType(STRINGS[8]);
                zendeskURLToIndex.setItems(tickets);
                masterRef.tell(zendeskURLToIndex,actorSystem.guardian());
            }

            if (shouldCrawlArticles) {
                List<Map<String, Object>> article = fetchArticles(subdomain, authHeader);
                logger.info(STRINGS[43] + article.size() + STRINGS[25]);
                ZendeskURLToIndex zendeskURLToIndex = new ZendeskURLToIndex();
                zendeskURLToIndex.setSubdomain(subdomain);
                zendeskURLToIndex.setAuthHeader(authHeader);
                zendeskURLToIndex.setContentType(STRINGS[27]);
                zendeskURLToIndex.setItems(article);
                masterRef.tell(zendeskURLToIndex,actorSystem.guardian());
            }
            try {
                // Waits with no time limit for termination; any failure of the wait itself is
                // ignored.
                Await.result(actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
                // ignored
            }
        } catch (Exception e) {
            // Reached when setup fails, for example actor creation or the settings lookup; scan
            // then returns without waiting for the actor system.
            this.logger.error(STRINGS[34], e);
        }
    }

    @Override
    public void kill() {
        // Kill makes the master actor fail with ActorKilledException, which its supervisor
        // handles; before scan has run, masterRef is null and this throws NullPointerException.
        masterRef.tell(Kill.getInstance(),ActorRef.noSender());
    }

    private List<Map<String, Object>> fetchTickets(String subdomain, String authHeader) {
        // The first page URL is the formatted base with the subdomain put in, plus a fixed suffix;
        // later page URLs come from each response.
        String fetchTicketsUrl = String.format(STRINGS[18], subdomain) + STRINGS[33];

        List<Map<String, Object>> allTickets = new ArrayList<>();

        // Loops while a next page URL exists; a non-200 status or any exception ends the loop, and
        // the tickets gathered so far are returned instead of an error.
        while (fetchTicketsUrl != null) {
            // A new client is created and closed for each page.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet request = new HttpGet(fetchTicketsUrl);
                request.setHeader(STRINGS[17], authHeader);
                request.setHeader(STRINGS[0], STRINGS[24]);

                CloseableHttpResponse response = httpClient.execute(request);
                if (response.getCode() == 200) {
                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    JSONObject jsonResponseObj = new JSONObject(jsonResponse);
                    JSONArray tickets = jsonResponseObj.optJSONArray(STRINGS[8]);

                    if (tickets != null) {
                        for (int i = 0; i < tickets.length(); i++) {
                            JSONObject ticketObj = tickets.getJSONObject(i);
                            // Tickets with this flag set to true are left out; a missing flag
                            // counts as false, so those tickets are kept.
                            boolean archived = ticketObj.optBoolean(STRINGS[10], false);
                            if (!archived)
                                allTickets.add(toMap(ticketObj));
                        }
                    }

                    //handle pagination
                    fetchTicketsUrl = jsonResponseObj.isNull(STRINGS[14]) ? null : jsonResponseObj.optString(STRINGS[28], null);
                } else {
                    // Any status other than 200 stops pagination after logging the code.
                    logger.error(STRINGS[13] + response.getCode());
                    fetchTicketsUrl = null;
                }
            } catch (Exception e) {
                logger.error(STRINGS[29] + e.getMessage());
                fetchTicketsUrl = null;
            }
        }
        return allTickets;
    }

    private List<Map<String, Object>> fetchArticles(String subdomain, String authHeader) {
        // Same paging scheme as fetchTickets, using a different base URL and suffix.
        String fetchHelpCenterUrl = String.format(STRINGS[11], subdomain) + STRINGS[39];

        List<Map<String, Object>> allArticles = new ArrayList<>();
        while (fetchHelpCenterUrl != null) {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet request = new HttpGet(fetchHelpCenterUrl);
                request.setHeader(STRINGS[12], authHeader);
                request.setHeader(STRINGS[38], STRINGS[7]);

                CloseableHttpResponse response = httpClient.execute(request);
                if (response.getCode() == 200) {
                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    JSONObject jsonResponseObj = new JSONObject(jsonResponse);
                    // The array key is the same entry that is later sent as the article content
                    // type.
                    JSONArray articles = jsonResponseObj.optJSONArray(STRINGS[27]);

                    if (articles != null) {
                        for (int i = 0; i < articles.length(); i++) {
                            JSONObject ticketObj = articles.getJSONObject(i);
                            Map<String, Object> articleMap = toMap(ticketObj);
                            // Besides all original fields, two fields are copied under extra keys
                            // as strings; optString turns a missing field into an empty value, so
                            // both keys are always present.
                            articleMap.put(STRINGS[2], ticketObj.optString(STRINGS[30]));
                            articleMap.put(STRINGS[41], ticketObj.optString(STRINGS[9]));
                            allArticles.add(articleMap);
                        }
                    }

                    //handle pagination
                    fetchHelpCenterUrl = jsonResponseObj.isNull(STRINGS[28]) ? null : jsonResponseObj.optString(STRINGS[28], null);
                } else {
                    // Any status other than 200 ends the loop and keeps the articles already
                    // gathered.
                    logger.error(STRINGS[16] + response.getCode());
                    fetchHelpCenterUrl = null;
                }
            } catch (Exception e) {
                logger.error(STRINGS[23] + e.getMessage());
                fetchHelpCenterUrl = null;
            }
        }
        return allArticles;
    }

    /**
     * Copies only top-level fields into a HashMap: arrays become Lists of their raw elements,
     * nested objects and objects inside arrays stay JSONObject, and JSON null stays
     * JSONObject.NULL.
     */
    private Map<String, Object> toMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.get(i));
                }
                map.put(key, list);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }
}
