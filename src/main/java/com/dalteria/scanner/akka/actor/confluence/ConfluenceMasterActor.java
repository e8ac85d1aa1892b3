/*
 * Crawls Confluence spaces over HTTP and feeds what it finds to indexing. A ConfluenceSpaces
 * message makes the actor fetch the first batch of pages and of blog posts for that space, send
 * each item to a child ConfluenceIndexerActor, count it in the shared ConfluenceStore, and hand
 * follow-up links to that child as ConfluenceNextPage messages; a ConfluenceNextPage arriving here
 * fetches the batch behind its link the same way. Attachments of fetched batches are listed and
 * indexed directly by a ConfluenceAttachmentIndexer on this actor's thread. Credentials and the
 * site address are read once in the constructor and reused by every request, and the completion
 * message stops the whole actor system and updates the collection's scanner status.
 */
package com.dalteria.scanner.akka.actor.confluence;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.confluence.ConfluenceAttachmentIndexer;
import com.dalteria.scanner.akka.business.confluence.ConfluencePageIndexer;
import com.dalteria.scanner.akka.to.confluence.ConfluenceAttachment;
import com.dalteria.scanner.akka.to.confluence.ConfluenceNextPage;
import com.dalteria.scanner.akka.to.confluence.ConfluencePage;
import com.dalteria.scanner.akka.to.confluence.ConfluenceSpaces;
import com.dalteria.scanner.akka.to.confluence.ConfluenceStore;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the crawl settings and the child indexer; every field is set in the constructor and then
 * only read while handling messages, except collection, store and spaces, which postStop clears.
 */
public class ConfluenceMasterActor extends AbstractActor {
    private SBLogger logger;
    private Collection collection = null;
    /**
     * Shared counters: each page, blog post and attachment handed on raises the document count,
     * and finished page or blog chains raise their own counters.
     */
    private ConfluenceStore store;
    private ConfluenceSpaces spaces;
    /**
     * Child actor that receives every fetched page and every follow-up link; created once in the
     * constructor and stopped in postStop.
     */
    private final ActorRef indexerRef;
    private String username;
    /**
     * Holds the decrypted token when decryption succeeds, otherwise the raw value from the scanner
     * settings.
     */
    private String apiToken;
    /**
     * Base address prepended to every REST path and to follow-up links parsed from response
     * headers.
     */
    private String atlassianDomain;
    private SBLogger statusLogger;
    private Hashtable currentIndex = null;

    // Attachment indexing
    private ConfluenceAttachmentIndexer attachmentIndexer;

    /**
     * Reads the collection's scanner settings, builds the attachment indexer from the resolved
     * credentials and starts the child indexer; the collection must carry scanner settings, since
     * config is used without a null check.
     */
    public ConfluenceMasterActor(Collection c, Hashtable currentIndex,
                                 ConfluenceSpaces spaces, ConfluenceStore store) {
        logger = LogManager.getLogger(STRINGS[60]);
        statusLogger = LogManager.getLogger(STRINGS[15]);

        this.collection = c;
        this.currentIndex = currentIndex;
        this.spaces = spaces;
        this.store = store;

        Properties config = collection.getScannerSettings();
        username = config.getProperty(STRINGS[2]);
        String encApiToken = config.getProperty(STRINGS[10]);
        // Preset to the stored value so that, if decryption below throws, the token stays as read
        // from the settings instead of null.
        apiToken = encApiToken;
        try {
            // Decrypts with the collection manager's shared AES helper; any exception is logged
            // and construction carries on.
            apiToken = CollectionManager.getInstance().getAESAlgorithm().decrypt2(encApiToken, STRINGS[57]);
        } catch (Exception ex) {
            logger.error(STRINGS[34], ex);
        }
        atlassianDomain = config.getProperty(STRINGS[21]);

        // Initialize attachment indexer
        attachmentIndexer = new ConfluenceAttachmentIndexer(collection, apiToken, username, atlassianDomain);

        logger.info(STRINGS[68]);
        // Status 101 is set as soon as the actor is built; the completion branch of onReceive
        // later sets 100.
        c.setScannerStatus(101);

        // Create indexer actor
        Props props = Props.create(
                ConfluenceIndexerActor.class,
                new ConfluencePageIndexer(collection),
                spaces,
                store
        ).withDispatcher(STRINGS[4]);
        // The child gets its own page indexer plus the same spaces and store objects, so both
        // actors update one ConfluenceStore; it runs on the dispatcher named by a string-table
        // entry.
        indexerRef = this.getContext().actorOf(props);

        if (getStringKey() == null) {
            SBLogger.setStrings(new String[5]);
        }
    }

    /**
     * Every message goes to onReceive; types that match none of its branches are silently ignored.
     */
    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .matchAny(this::onReceive)
                .build();
    }

    /**
     * Handles one message at a time, as Pekko actors do, and issues its HTTP requests
     * synchronously, so a slow response delays every later message to this actor.
     */
    public void onReceive(Object res) throws Exception {
        if (res instanceof ConfluenceSpaces) {
            ConfluenceSpaces space = (ConfluenceSpaces) res;
            // The space id keys both the page and blog queries and the space-info lookup made
            // inside each fetch method.
            String spaceID = space.getId();

            // Get pages

            List<ConfluencePage> pages = getPages(spaceID, apiToken, username, atlassianDomain);

            // If next exists, store next page info
            if (pages.size() > 0) {
                // Each page is sent to the child and then counted as one document.
                for (int i = 0; i < pages.size(); i++) {
                    indexerRef.tell(pages.get(i), getSelf());
                    store.incrementDocs();
                }
                // Every page of a batch carries the same follow-up link and space key, so the
                // first element stands for the whole batch; an empty link means this was the last
                // batch of pages.
                String next = pages.get(0).getNext();
                if (!next.equals("")) {
                    String spaceKey = pages.get(0).getSpaceKey();
                    ConfluenceNextPage np = new ConfluenceNextPage();
                    np.setLink(next);
                    np.setSpaceId(spaceID);
                    np.setSpaceKey(spaceKey);
                    // The follow-up is handed to the child rather than fetched here; this actor
                    // fetches such a link in the ConfluenceNextPage branch below.
                    indexerRef.tell(np, getSelf());
                } else {
                    // Counts a space whose page chain ended within its first batch; an empty first
                    // batch adds nothing to this counter.
                    store.incrementProcessPagesInSpaces();
                }
            }

            // Get blog posts
            List<ConfluencePage> blogPages = getBlogs(spaceID, apiToken, username, atlassianDomain);
            // Blog posts follow the same pattern as pages but use their own counter, which is also
            // raised when the space has no blog posts at all.
            if (blogPages.size() > 0) {
                for (int i = 0; i < blogPages.size(); i++) {
                    indexerRef.tell(blogPages.get(i), getSelf());
                    store.incrementDocs();
                }
                String next = blogPages.get(0).getNext();
                if (!next.equals("")) {
                    String spaceKey = blogPages.get(0).getSpaceKey();
                    ConfluenceNextPage np = new ConfluenceNextPage();
                    np.setLink(next);
                    np.setSpaceId(spaceID);
                    np.setSpaceKey(spaceKey);
                    indexerRef.tell(np, getSelf());
                } else {
                    store.incrementProcessBlogsInSpaces();
                }
                store.incrementProcessBlogsInSpaces();
            } else {
                store.incrementProcessBlogsInSpaces();
            }

            // Index attachments for regular pages and blogs
            if (attachmentIndexer != null) {
                // The key comes from the incoming space message, not from the fetched pages; a
                // null or empty key skips attachment indexing for both lists with a warning.
                String spaceKey = space.getSpaceKey();
                if (spaceKey != null && !spaceKey.isEmpty()) {
                    // Index attachments for the pages we just fetched
                    indexPageAttachments(pages, spaceKey);

                    // Index attachments for the blog posts we just fetched
                    indexPageAttachments(blogPages, spaceKey);
                } else {
                    logger.warn(STRINGS[44]);
                }
            } else {
                logger.error(STRINGS[40]);
            }

        } else if (res instanceof ConfluenceNextPage) {
            // One follow-up batch: the same link is given to both the page and the blog fetch, and
            // the message's space id is reused for the space-info lookup.
            ConfluenceNextPage np = (ConfluenceNextPage) res;
            String nextLink = np.getLink();
            String spaceID = np.getSpaceId();

            List<ConfluencePage> nextPages = getNextPages(nextLink, apiToken, username, atlassianDomain, spaceID);
            for (int i = 0; i < nextPages.size(); i++) {
                indexerRef.tell(nextPages.get(i), getSelf());
                store.incrementDocs();
            }

            // If next exists, store next page info
            if (nextPages.size() > 0) {
                // Same rule as for the first batch: a non-empty link on the first element chains
                // another ConfluenceNextPage, an empty one ends the page chain, and an empty batch
                // changes neither.
                String next = nextPages.get(0).getNext();
                if (!next.equals("")) {
                    String spaceKey = nextPages.get(0).getSpaceKey();
                    ConfluenceNextPage np2 = new ConfluenceNextPage();
                    np2.setLink(next);
                    np2.setSpaceId(spaceID);
                    np2.setSpaceKey(spaceKey);
                    indexerRef.tell(np2, getSelf());
                } else {
                    store.incrementProcessPagesInSpaces();
                }
            }

            // Get Blogs for the current page
            List<ConfluencePage> nextBlogs = getNextBlogs(nextLink, apiToken, username, atlassianDomain, spaceID);
            for (int i = 0; i < nextBlogs.size(); i++) {
                indexerRef.tell(nextBlogs.get(i), getSelf());
                store.incrementDocs();
            }

            // If next exists, store next blog info
            if (nextBlogs.size() > 0) {
                // A non-empty blog batch sends a ConfluenceNextPage built from its first element
                // and counts one blog step; an empty batch only counts the step.
                String next = nextBlogs.get(0).getNext();
                String spaceKey = nextBlogs.get(0).getSpaceKey();
                ConfluenceNextPage np2 = new ConfluenceNextPage();
                np2.setLink(next);
                np2.setSpaceId(spaceID);
                np2.setSpaceKey(spaceKey);
                indexerRef.tell(np2, getSelf());
                store.incrementProcessBlogsInSpaces();
            } else {
                store.incrementProcessBlogsInSpaces();
            }

            // Index attachments for this batch of pages/blogs
            if (!nextPages.isEmpty() && attachmentIndexer != null) {
                // Uses the space key carried in the message; this block runs only when the page
                // list is non-empty, so a batch with blog posts but no pages gets no attachment
                // indexing.
                String spaceKey = np.getSpaceKey();
                indexPageAttachments(nextPages, spaceKey);
                indexPageAttachments(nextBlogs, spaceKey);
            }

        } else if (res == ConfluenceStore.INDEX_COMPLETED_MSG) {
            // Matched by reference, so only the ConfluenceStore.INDEX_COMPLETED_MSG instance
            // itself ends the crawl; terminating the system also stops the child, and the status
            // log and value 100 are still written after the request.
            getContext().system().terminate();
            statusLogger.info(STRINGS[63]);
            collection.setScannerStatus(100);
        }
    }

    /**
     * Fetches the first batch of pages for a space as ConfluencePage objects; on any failure it
     * logs and returns whatever was parsed so far, which can be an empty list.
     */
    public List<ConfluencePage> getPages(String spaceID, String apiToken, String username, String atlassianDomain) throws DalteRiaException {
        List<ConfluencePage> confluencePages = new ArrayList<>();
        // Batch size written into the request URL between two path parts from the string table.
        int pageId = 10;
        // The header value is a prefix from the string table followed by the Base64 of username
        // and token joined together; getBytes uses the platform charset.
        String auth = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = STRINGS[33] + encodedAuth;

        // Two requests share the header: one for the batch of pages and one for the space itself,
        // whose JSON supplies the key stored on every page.
        String spaceUrl = atlassianDomain + STRINGS[20] + spaceID + STRINGS[55] + pageId + STRINGS[36];
        String spaceInfoUrl = atlassianDomain + STRINGS[20] + spaceID;
        HttpGet pagesRequest = new HttpGet(spaceUrl);
        HttpGet space = new HttpGet(spaceInfoUrl);
        pagesRequest.setHeader(STRINGS[58], authHeader);
        space.setHeader(STRINGS[58], authHeader);

        // Client comes from the shared pool; only the responses are closed here, never the client.
        CloseableHttpClient client = PooledHttpClientFactory.getClient();
        try {

            // Execute the request
            CloseableHttpResponse responses = client.execute(pagesRequest);
            // The space response is read and closed first; its key field must exist, or getString
            // throws and the whole batch is lost to the catch below.
            CloseableHttpResponse spaceInfo = client.execute(space);
            String spaceKeyResponse = IOUtils.toString(spaceInfo.getEntity().getContent(), Charset.defaultCharset());
            spaceInfo.close();
            JSONObject specResult = new JSONObject(spaceKeyResponse);
            String spaceKeyRes = specResult.getString(STRINGS[30]);


            // Process the response
            String jsonResponse = IOUtils.toString(responses.getEntity().getContent(), Charset.defaultCharset());
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String link = "";
            // The follow-up link comes from a response header, not the body, and is used only when
            // the header exists and its value contains a marker from the string table.
            Header nextPageHeader = responses.getFirstHeader(STRINGS[74]);
            if (nextPageHeader != null && nextPageHeader.getName().equals(STRINGS[74]) && nextPageHeader.getValue().contains(STRINGS[32])) {
                String headerValue = nextPageHeader.getValue();
                // indexOf returns -1 when the opening delimiter is missing, making start 0, which
                // the check below rejects; for example with the opening delimiter at index 0 and
                // the closing one at 40, start is 1 and the substring covers indices 1 to 39.
                int start = headerValue.indexOf(STRINGS[6]) + 1; // Get the start index of the URL
                int end = headerValue.indexOf(STRINGS[7]); // Get the end index of the URL
                // The text between the delimiters is prefixed with the domain; if a bound is
                // missing or out of order, link stays empty and callers treat the batch as the
                // last one.
                if (start > 0 && end > start) {
                    link = atlassianDomain + headerValue.substring(start, end);
                }
            }
            responses.close();
            // Each result must hold every key read with a get call, or JSONObject throws and the
            // remaining results are dropped; only the parent id, read with optLong, falls back to
            // 0 when missing.
            JSONArray resultsArray = jsonObject.getJSONArray(STRINGS[41]);
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject result = resultsArray.getJSONObject(i);
                ConfluencePage cp = new ConfluencePage();
                cp.setId(result.getLong(STRINGS[66]));
                cp.setBody(result.getJSONObject(STRINGS[54]).getJSONObject(STRINGS[48]).getString(STRINGS[8]));
                cp.setTitle(result.getString(STRINGS[12]));
                cp.setSpaceId(result.getLong(STRINGS[26]));
                cp.setParentId(result.optLong(STRINGS[38]));
                cp.setAuthorId(result.getString(STRINGS[18]));
                cp.setCreatedAt(result.getString(STRINGS[51]));
                // All pages of the batch share this link and space key, which onReceive relies on
                // when it reads only the first element.
                cp.setNext(link);
                cp.setSpaceKey(spaceKeyRes);
                // The URL is built from space key, title, domain and a fourth value from the
                // string table, a different entry in each fetch method.
                cp.setUrl(cp.getSpaceKey(), cp.getTitle(), atlassianDomain, STRINGS[78]);
                confluencePages.add(cp);
            }
        } catch (Exception e) {
            logger.error(STRINGS[80], e);
        }
        return confluencePages;
    }

    /**
     * Same steps as getPages, except the batch URL is the follow-up link taken as it is, already
     * prefixed with the domain when it was parsed; the space-info request is repeated for every
     * batch to get the key.
     */
    public List<ConfluencePage> getNextPages(String nextLink, String apiToken, String username, String atlassianDomain, String spaceID) throws DalteRiaException {
        List<ConfluencePage> confluencePages = new ArrayList<>();
        String auth = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = STRINGS[33] + encodedAuth;
        String nextLinkUrl = nextLink;
        String spaceInfoUrl = atlassianDomain + STRINGS[20] + spaceID;
        HttpGet nextPageRequest = new HttpGet(nextLinkUrl);
        HttpGet space = new HttpGet(spaceInfoUrl);
        nextPageRequest.setHeader(STRINGS[58], authHeader);
        space.setHeader(STRINGS[58], authHeader);
        CloseableHttpClient client = PooledHttpClientFactory.getClient();
        try {
            // Execute the request
            CloseableHttpResponse responses = client.execute(nextPageRequest);
            // Execute space request
            CloseableHttpResponse spaceInfo = client.execute(space);
            // Retrieve space key
            String spaceKeyResponse = IOUtils.toString(spaceInfo.getEntity().getContent(), Charset.defaultCharset());
            spaceInfo.close();
            JSONObject specResult = new JSONObject(spaceKeyResponse);
            String spaceKeyRes = specResult.getString(STRINGS[30]);
            // Retrieve response body
            String jsonResponse = IOUtils.toString(responses.getEntity().getContent(), Charset.defaultCharset());
            // Parse JSON string into JSONObject
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // Parsed exactly as in getPages, so a missing or malformed header again yields an
            // empty link and ends the chain.
            String link = "";
            Header nextPageHeader = responses.getFirstHeader(STRINGS[74]);
            if (nextPageHeader != null && nextPageHeader.getName().equals(STRINGS[74]) && nextPageHeader.getValue().contains(STRINGS[32])) {
                String headerValue = nextPageHeader.getValue();
                int start = headerValue.indexOf(STRINGS[6]) + 1; // Get the start index of the URL
                int end = headerValue.indexOf(STRINGS[7]); // Get the end index of the URL
                if (start > 0 && end > start) {
                    link = atlassianDomain + headerValue.substring(start, end);
                }
            }
            responses.close();
            JSONArray resultsArray = jsonObject.getJSONArray(STRINGS[41]);
            // Iterate over the results array
            for (int i = 0; i < resultsArray.length(); i++) {
                // Get each ConfluencePage object within the results array
                JSONObject resultObject = resultsArray.getJSONObject(i);
                // Extract body and next fields
                ConfluencePage cp = new ConfluencePage();
                cp.setId(resultObject.getLong(STRINGS[66]));
                cp.setBody(resultObject.getJSONObject(STRINGS[54]).getJSONObject(STRINGS[48]).getString(STRINGS[8]));
                cp.setTitle(resultObject.getString(STRINGS[12]));
                cp.setSpaceId(resultObject.getLong(STRINGS[26]));
                cp.setParentId(resultObject.optLong(STRINGS[38]));
                cp.setAuthorId(resultObject.getString(STRINGS[18]));
                cp.setCreatedAt(resultObject.getString(STRINGS[51]));
                cp.setNext(link);
                cp.setSpaceKey(spaceKeyRes);
                cp.setUrl(cp.getSpaceKey(), cp.getTitle(), atlassianDomain, STRINGS[50]);
                confluencePages.add(cp);
            }
        } catch (Exception e) {
            logger.error(STRINGS[71], e);
        }
        return confluencePages;
    }

    /**
     * Fetches the first batch of blog posts for a space with a batch size of 10; the steps match
     * getPages, but most URL parts, header names, JSON keys and the auth prefix come from their
     * own string-table entries.
     */
    public List<ConfluencePage> getBlogs(String spaceID, String apiToken, String username, String atlassianDomain) throws DalteRiaException {
        List<ConfluencePage> blogs = new ArrayList<>();
        int blogApiLimit = 10;
        String auth = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = STRINGS[3] + encodedAuth;

        String blogUrl = atlassianDomain + STRINGS[84] + spaceID + STRINGS[59] + blogApiLimit + STRINGS[37];
        String spaceInfoUrl = atlassianDomain + STRINGS[20] + spaceID;
        HttpGet blogRequest = new HttpGet(blogUrl);
        HttpGet space = new HttpGet(spaceInfoUrl);
        blogRequest.setHeader(STRINGS[46], authHeader);
        space.setHeader(STRINGS[58], authHeader);
        CloseableHttpClient client = PooledHttpClientFactory.getClient();
        try {
            // Execute the request
            CloseableHttpResponse responses = client.execute(blogRequest);
            CloseableHttpResponse spaceInfo = client.execute(space);
            String spaceKeyResponse = IOUtils.toString(spaceInfo.getEntity().getContent(), Charset.defaultCharset());
            spaceInfo.close();
            JSONObject specResult = new JSONObject(spaceKeyResponse);
            // The space key is read with a different key entry than in the page methods.
            String spaceKeyRes = specResult.getString(STRINGS[82]);
            // Process the response
            String jsonBlogResponse = IOUtils.toString(responses.getEntity().getContent(), Charset.defaultCharset());
            JSONObject jsonObject = new JSONObject(jsonBlogResponse);
            String link = "";
            Header nextPageHeader = responses.getFirstHeader(STRINGS[1]);
            if (nextPageHeader != null && nextPageHeader.getName().equals(STRINGS[74]) && nextPageHeader.getValue().contains(STRINGS[62])) {
                String headerValue = nextPageHeader.getValue();
                int start = headerValue.indexOf(STRINGS[17]) + 1; // Get the start index of the URL
                int end = headerValue.indexOf(STRINGS[52]); // Get the end index of the URL
                if (start > 0 && end > start) {
                    link = atlassianDomain + headerValue.substring(start, end);
                }
            }
            responses.close();
            JSONArray resultsArray = jsonObject.getJSONArray(STRINGS[45]);
            // Iterate over the results array
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject blogObjects = resultsArray.getJSONObject(i);
                ConfluencePage cp = new ConfluencePage();
                cp.setId(blogObjects.getLong(STRINGS[43]));
                cp.setBody(blogObjects.getJSONObject(STRINGS[53]).getJSONObject(STRINGS[83]).getString(STRINGS[23]));
                cp.setTitle(blogObjects.getString(STRINGS[61]));
                cp.setSpaceId(blogObjects.getLong(STRINGS[13]));
                cp.setParentId(blogObjects.optLong(STRINGS[22]));
                cp.setAuthorId(blogObjects.getString(STRINGS[28]));
                cp.setCreatedAt(blogObjects.getString(STRINGS[0]));
                cp.setNext(link);
                cp.setSpaceKey(spaceKeyRes);
                cp.setUrl(cp.getSpaceKey(), cp.getTitle(), atlassianDomain, STRINGS[69]);
                blogs.add(cp);
            }
        } catch (Exception e) {
            logger.error(STRINGS[39], e);
        }
        return blogs;
    }

    /**
     * Fetches a follow-up batch with the same URL, header and JSON key entries as getNextPages,
     * differing only in the value passed to setUrl and the error message; onReceive calls it with
     * the same link it gives getNextPages.
     */
    public List<ConfluencePage> getNextBlogs(String nextLink, String apiToken, String username, String atlassianDomain, String spaceID) throws DalteRiaException {
        List<ConfluencePage> confluencePages = new ArrayList<>();
        String auth = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = STRINGS[33] + encodedAuth;
        String nextUrl = nextLink;
        String spaceInfoUrl = atlassianDomain + STRINGS[20] + spaceID;
        HttpGet nextPageRequest = new HttpGet(nextUrl);
        HttpGet space = new HttpGet(spaceInfoUrl);
        nextPageRequest.setHeader(STRINGS[58], authHeader);
        space.setHeader(STRINGS[58], authHeader);

        CloseableHttpClient client = PooledHttpClientFactory.getClient();
        try {
            // Execute the request
            CloseableHttpResponse responses = client.execute(nextPageRequest);
            CloseableHttpResponse spaceInfo = client.execute(space);
            String spaceKeyResponse = IOUtils.toString(spaceInfo.getEntity().getContent(), Charset.defaultCharset());
            spaceInfo.close();
            JSONObject specResult = new JSONObject(spaceKeyResponse);
            String spaceKeyRes = specResult.getString(STRINGS[30]);

            // Process the response
            String jsonResponse = IOUtils.toString(responses.getEntity().getContent(), Charset.defaultCharset());
            JSONObject nextLinkPage = new JSONObject(jsonResponse);
            String link = "";
            Header nextPageHeader = responses.getFirstHeader(STRINGS[74]);
            if (nextPageHeader != null && nextPageHeader.getName().equals(STRINGS[74]) && nextPageHeader.getValue().contains(STRINGS[32])) {
                String headerValue = nextPageHeader.getValue();
                int start = headerValue.indexOf(STRINGS[6]) + 1; // Get the start index of the URL
                int end = headerValue.indexOf(STRINGS[7]); // Get the end index of the URL
                if (start > 0 && end > start) {
                    link = atlassianDomain + headerValue.substring(start, end);
                }
            }
            responses.close();
            JSONArray resultsNextArray = nextLinkPage.getJSONArray(STRINGS[41]);
            // Iterate over the results array
            for (int i = 0; i < resultsNextArray.length(); i++) {
                // Get each ConfluencePage object within the results array
                JSONObject resultObject = resultsNextArray.getJSONObject(i);
                // Extract body and next fields
                ConfluencePage cp = new ConfluencePage();
                cp.setId(resultObject.getLong(STRINGS[66]));
                cp.setBody(resultObject.getJSONObject(STRINGS[54]).getJSONObject(STRINGS[48]).getString(STRINGS[8]));
                cp.setTitle(resultObject.getString(STRINGS[12]));
                cp.setSpaceId(resultObject.getLong(STRINGS[26]));
                cp.setParentId(resultObject.optLong(STRINGS[38]));
                cp.setAuthorId(resultObject.getString(STRINGS[18]));
                cp.setCreatedAt(resultObject.getString(STRINGS[51]));
                cp.setNext(link);
                cp.setSpaceKey(spaceKeyRes);
                cp.setUrl(cp.getSpaceKey(), cp.getTitle(), atlassianDomain, STRINGS[81]);
                confluencePages.add(cp);
            }
        } catch (Exception e) {
            logger.error(STRINGS[27], e);
        }
        return confluencePages;
    }

    /**
     * Index attachments for list of pages
     */
    private void indexPageAttachments(List<ConfluencePage> pages, String spaceKey) {
        // A null or empty list only logs the space key and returns, so callers can pass a fetch
        // result straight through.
        if (pages == null || pages.isEmpty()) {
            logger.info(STRINGS[79] + spaceKey);
            return;
        }

        logger.info(STRINGS[14] + pages.size() + STRINGS[85] + spaceKey);

        // Process each page
        for (ConfluencePage page : pages) {
            // Failures are contained per page and per attachment: an exception is logged with the
            // title and the loop moves on, so one bad item does not stop the rest of the batch.
            try {
                logger.info(STRINGS[42] + page.getTitle() + STRINGS[9] + page.getId() + "");

                // Fetch attachments for this page
                List<ConfluenceAttachment> attachments = fetchAttachments(page.getId(), spaceKey, page.getTitle());
                logger.info(STRINGS[16] + attachments.size() + STRINGS[67] + page.getTitle());

                // Index each attachment
                for (ConfluenceAttachment attachment : attachments) {
                    try {
                        // Indexing runs synchronously on this actor's thread, so no other message
                        // is handled until every attachment of the batch is done; the document
                        // counter rises only after index returns without throwing.
                        logger.info(STRINGS[56] + attachment.getTitle() + STRINGS[75] + page.getTitle());

                        // Index directly using ConfluenceAttachmentIndexer
                        attachmentIndexer.index(attachment);

                        // Increment document counter
                        store.incrementDocs();

                    } catch (Exception ex) {
                        logger.error(STRINGS[47] + attachment.getTitle(), ex);
                    }
                }

            } catch (Exception ex) {
                logger.error(STRINGS[29] + page.getTitle(), ex);
            }
        }
    }



    /**
     * Fetch attachments for a page
     */
    private List<ConfluenceAttachment> fetchAttachments(
            long pageId, String spaceKey, String parentPageTitle) {

        // Lists the attachments of one page with a single request whose URL is domain, a path
        // part, the page id and a suffix; any failure is logged with the page id, and the
        // attachments parsed so far are returned.
        List<ConfluenceAttachment> attachments = new ArrayList<>();

        String auth = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = STRINGS[33] + encodedAuth;

        String attachmentUrl = atlassianDomain + STRINGS[65]
                + pageId + STRINGS[35];

        HttpGet request = new HttpGet(attachmentUrl);
        request.setHeader(STRINGS[58], authHeader);

        CloseableHttpClient client = PooledHttpClientFactory.getClient();

        try {
            CloseableHttpResponse response = client.execute(request);
            String json = IOUtils.toString(
                    response.getEntity().getContent(),
                    Charset.defaultCharset());
            // The body is read in full before the response is closed, so parsing below works on
            // the string alone.
            response.close();

            JSONObject root = new JSONObject(json);
            JSONArray results = root.getJSONArray(STRINGS[41]);
            // The links object is required: if the root lacks it, getJSONObject throws before any
            // attachment is added and the method returns an empty list.
            JSONObject linksNode = root.getJSONObject(STRINGS[76]);

            for (int i = 0; i < results.length(); i++) {
                JSONObject res = results.getJSONObject(i);

                ConfluenceAttachment attachment = new ConfluenceAttachment();
                // These fields use opt calls, so missing values become empty strings or a size of
                // 0 instead of failing the attachment.
                attachment.setId(res.optString(STRINGS[66]));
                attachment.setTitle(res.optString(STRINGS[12]));
                attachment.setMediaType(res.optString(STRINGS[24]));
                attachment.setSize(res.optLong(STRINGS[73], 0));

                // Extract download link
                JSONObject extensions = res.optJSONObject(STRINGS[72]);
                // With an extensions object, a non-empty path starting with the table prefix is
                // kept as is and any other non-empty path is appended to the base value from the
                // links object, so base b and path /x give b/x; an empty path leaves the link
                // unset. Without extensions, a top-level field is used, empty if absent.
                if (extensions != null){
                    String downloadPath = extensions.optString(STRINGS[77]);
                    if (downloadPath != null && !downloadPath.isEmpty()) {
                        if (downloadPath.startsWith(STRINGS[19])) {
                            attachment.setDownloadLink(downloadPath);
                        } else {
                            // getString throws if the base entry is missing, which ends the loop
                            // through the outer catch and returns only the attachments added
                            // before.
                            attachment.setDownloadLink(
                                    linksNode.getString(STRINGS[49]) + downloadPath);
                        }
                    }
                } else {
                    attachment.setDownloadLink(
                            res.optString(STRINGS[70]));
                }

                // Set page ID and parent page info
                attachment.setPageId(pageId);
                // Page id, space key, parent title and domain are copied onto each attachment; it
                // is the only per-page context that index() receives.
                attachment.setSpaceKey(spaceKey);
                attachment.setParentPageTitle(parentPageTitle);
                attachment.setAtlassianDomain(atlassianDomain);

                attachments.add(attachment);
            }

            if (!attachments.isEmpty()) {
                logger.info(STRINGS[31] + attachments.size() + STRINGS[25] + parentPageTitle);
            }

        } catch (Exception e) {
            logger.error(STRINGS[5] + pageId, e);
        }

        return attachments;
    }


    /**
     * Runs when this actor stops: clears the references it held, stops the child indexer and
     * requests termination of the actor system, so stopping this actor for any reason ends the
     * whole system.
     */
    @Override
    public void postStop() throws Exception {
        super.postStop();
        logger.info(STRINGS[64]);
        collection = null;
        store = null;
        spaces = null;
        getContext().stop(indexerRef);
        context().system().terminate();

        logger.info(STRINGS[11]);

        if (SBLogger.getStrings() == null) {
            setStringKey("");
        }
    }

    /**
     * Static key set through setStringKey; the class initializer sets it before filling STRINGS.
     */
    private static String ssdkey;
    /**
     * Table of 86 entries filled once in the static initializer; every log message, URL part,
     * header name and JSON key in this class is looked up in it by index.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this actor
    static {
        // 86 slots cover the highest index used above, 85.
        String[] decoded = new String[86];
        int count = 0;
        setStringKey("");
        String data = "";
        int length = data.length();
        // The first chunk length comes from this initial char value; after that, each chunk length
        // is read from the char that follows the previous chunk.
        char chunkLength = '\t';
        int index = -1;
        int key = 79;
        boolean lastPart = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Each char is XORed with the key combined with one of seven masks chosen by its
                // position in the chunk, so the mask cycle restarts at position 0 in every chunk.
                switch (pos % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // Entries are interned, so equal table strings share one instance.
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < length) {
                chunkLength = data.charAt(index);
                continue;
            }
            // The loop runs over two data parts: when the first is used up it switches to the
            // second with its own key and starting length, and it stops once the second is used
            // up.
            if (lastPart) {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = '\u0014';
            index = -1;
            key = 38;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    public static void setStringKey(String key) {
        ssdkey = key;
    }

    public static String getStringKey() {
        return ssdkey;
    }
}
