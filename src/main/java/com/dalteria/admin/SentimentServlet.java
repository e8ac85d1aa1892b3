/*
 * Collects per-document sentiment labels for a collection, trains a remote sentiment service on
 * them and writes the service's predictions back into the search index. A request body other than
 * TEXT[24] is parsed into key/value labels and merged into a session map keyed by TEXT[7] plus the
 * collection id, and the whole map is echoed as JSON. A body equal to TEXT[24] instead checks that
 * the map holds at least two labels of each kind, posts them as a training payload, classifies
 * every indexed document, stores each result and then clears the session map. Collections not in
 * training mode are passed straight to SentimentService. The service base URL comes from a
 * properties file under the web app root, and an API key and a license property are sent with
 * every call.
 */
package com.dalteria.admin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.MessageException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.util.Constants;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseManagerImpl;
import com.normenix.license.LicenseNotFoundException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

public class SentimentServlet extends HttpServlet {

    /** Guard of the sentiment and template code: false unless set. */
    static boolean bypassChecks;

    // Encoded text table, decoded once when the class is loaded
    private static final String[] TEXT;

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each entry is turned back into text by XORing every character with one of five masks
        // chosen by its position modulo 5, so the mask cycle restarts every five characters;
        // applying the same masks again would restore the encoded form.
        TEXT = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes equal decoded entries share one String instance.
            TEXT[index] = new String(chars).intern();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGetOrPost(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        doGetOrPost(request, response);
    }

    /**
     * GET and POST share this path, so the collection id may come from the query string or a form
     * field, and the body is read before any parameter lookup.
     */
    public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
        String bodyContent = SentimentServlet.readRequestBody(request);

        String[] collectionParam = request.getParameterValues(TEXT[23]);
        int collectionId = 0;

        // Only the first value of the parameter is used; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException out of this method.
        if (collectionParam.length > 0) {
            collectionId = Integer.valueOf(collectionParam[0]);
        }

        Collection collection = CollectionManager.getInstance().getCollection(collectionId);

        if (collection.isTrain()) {

            // Any body other than TEXT[24] counts as another batch of labels; only the exact
            // TEXT[24] body starts training.
            if (!bodyContent.equals(TEXT[24])) {

                SentimentServlet.storeSessionEntries(request, bodyContent, collectionId);

                try {
                    // The map read here is the one storeSessionEntries just saved, so the reply
                    // lists every label gathered in this session for this collection, not only the
                    // current batch.
                    Map<String, String> responseEntries = (Map<String, String>) request.getSession().getAttribute(TEXT[7] + collectionId);
                    JSONObject responseObject = new JSONObject();
                    Set<Map.Entry<String, String>> entries = responseEntries.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        responseObject.put(entry.getKey(), entry.getValue());
                    }
                    response.getWriter().write(responseObject.toString());
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            try {

                // hasEnoughTrainingData either returns true or throws MessageException, so the
                // check below never takes a false branch; the exception's message is written back
                // to the client in the catch.
                boolean readyForTraining = SentimentServlet.hasEnoughTrainingData(request, collectionId);
                if (readyForTraining) {
                    SentimentServlet.sendTrainingRequest(request, collectionId);
                    SentimentServlet.applySentimentResults(collectionId, request);

                    // The labels are dropped even if applySentimentResults failed, because that
                    // method catches and only prints every Throwable.
                    request.getSession().setAttribute(TEXT[7] + collectionId, null);
                    response.getWriter().write(TEXT[22]);
                }
            } catch (MessageException | IOException me) {
                try {
                    response.getWriter().write(me.getMessage());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

        } else {
            // Collections not in training mode skip labelling and delegate the whole update to
            // SentimentService.
            try {
                SentimentService.updateIndexWithoutTraining(collectionId, request);
                response.getWriter().write(TEXT[22]);
            } catch (IOException me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * Classifies every document of the collection one at a time and writes the returned sentiment
     * into that document's TEXT[20] field.
     */
    private static void applySentimentResults(int collectionId, HttpServletRequest request) {
        CollectionManager collectionManager = CollectionManager.getInstance();
        Collection collection = collectionManager.getCollection(collectionId);
        Client client = collectionManager.getNode().client();
        try {
            // A single search with a size of 99999999 fetches the whole collection at once instead
            // of paging or scrolling.
            SearchResponse allDocumentsResponse = client.prepareSearch(collection.getFileName())
                    .setTypes(Constants.getIndexType(collection.getIndexType()))
                    .setSize(99999999).execute().actionGet();
            SearchHit[] hits = allDocumentsResponse.getHits().getHits();
            for (SearchHit searchHit : hits) {
                String documentId = searchHit.getId();
                Map<String, Object> searchMap = searchHit.sourceAsMap();

                String documentContent = (String) searchMap.get(TEXT[13]);

                Properties props = null;
                try {
                    // License properties and the API key are looked up again for every hit; if the
                    // license is missing, props stays null.
                    LicenseManagerImpl m = (LicenseManagerImpl) LicenseManager.getInstance();
                    props = m.getLic().getProp();
                } catch (LicenseNotFoundException e) {
                    e.printStackTrace();
                }
                String apiKey = ConfigFile.getApiKey();
                int configId = Integer.valueOf(props.getProperty(TEXT[18]));

                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The endpoint is the configured base URL from TEXT[2] followed by the path in
                // TEXT[21], and a new HTTP client is created for each document.
                HttpPost post = new HttpPost(getSentimentProperties(request).getProperty(TEXT[2]) + TEXT[21]);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(TEXT[17], apiKey);
                jsonObject.addProperty(TEXT[15], configId);
                jsonObject.addProperty(TEXT[16], collectionId);
                jsonObject.addProperty(TEXT[12], documentContent);

                Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
                        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
                String json = gson.toJson(jsonObject);
                post.setHeader(TEXT[3], TEXT[4]);
                post.setEntity(new ByteArrayEntity(json.getBytes(TEXT[0])));
                HttpResponse sentimentResult = httpClient.execute(post);

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader((sentimentResult.getEntity().getContent())))) {

                    StringBuilder responseBuilder = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        responseBuilder.append(output);
                    }

                    JsonParser parser = new JsonParser();
                    final JsonObject resultJson = (JsonObject) parser.parse(responseBuilder.toString());
                    // toString on a JSON string value keeps its quotes, so substring(1, length -
                    // 1) removes them; for example the value abc prints as "abc" (5 characters)
                    // and substring(1, 4) gives abc.
                    String sentiment = resultJson.get(TEXT[20]) == null ? null :
                            resultJson.get(TEXT[20]).
                                    toString().substring(1, (resultJson.
                                            get(TEXT[20]).
                                            toString().length() - 1));

                    // Documents whose response has no TEXT[20] field are left unchanged in the
                    // index.
                    if (sentiment != null) {
                        UpdateResponse s = client.update(new UpdateRequest(collection.getFileName(),
                                String.valueOf(Constants.getIndexType(collection.getIndexType())), documentId)
                                .doc(XContentFactory.jsonBuilder()
                                        .startObject()
                                        .field(TEXT[20], sentiment)
                                        .endObject())).get();
                    }
                }
            }
            // The node client is closed and the collection marked trained only after all hits are
            // handled; any failure before this skips both.
            client.close();
            collection.setTrained(true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the training payload to the base URL plus TEXT[1]; the response is only printed to
     * standard output and never checked.
     */
    private static void sendTrainingRequest(HttpServletRequest request, int collectionId) {
        String postBody = buildTrainingPayload(request, collectionId);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(getSentimentProperties(request).getProperty(TEXT[2]) + TEXT[1]);
        post.setHeader(TEXT[3], TEXT[4]);

        try {
            // If encoding fails, the exception is printed and the request is still sent, with no
            // entity.
            post.setEntity(new ByteArrayEntity(postBody.getBytes(TEXT[0])));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse trainingResult = httpClient.execute(post);
            try (BufferedReader br = new BufferedReader(new InputStreamReader((trainingResult.getEntity().getContent())))) {

                StringBuilder responseBuilder = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    responseBuilder.append(output);
                }
                System.out.println(responseBuilder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the training JSON: API key, a license-configured id and the collection id, plus an
     * array under TEXT[14] pairing each labelled document's stored content with its label.
     */
    private static String buildTrainingPayload(HttpServletRequest request, int collectionId) {
        Properties props = null;
        try {
            LicenseManagerImpl m = (LicenseManagerImpl) LicenseManager.getInstance();
            props = m.getLic().getProp();
        } catch (LicenseNotFoundException e) {
            e.printStackTrace();
        }
        String apiKey = ConfigFile.getApiKey();
        int configId = Integer.valueOf(props.getProperty(TEXT[18]));

        CollectionManager collectionManager = CollectionManager.getInstance();
        Collection collection = collectionManager.getCollection(collectionId);


        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(TEXT[17], apiKey);
        jsonObject.addProperty(TEXT[15], configId);
        jsonObject.addProperty(TEXT[16], collectionId);

        JsonArray sentimentEntries = new JsonArray();

        // The session map must already hold this collection's labels; its keys are document ids
        // and its values are labels.
        Map<String, String> responseEntries = (Map<String, String>) request.
                getSession().getAttribute(TEXT[7] + collectionId);

        Client client = collectionManager.getNode().client();

        Set<Map.Entry<String, String>> entries = responseEntries.entrySet();
        Iterator<Map.Entry<String, String>> itr = entries.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            String documentId = entry.getKey();

            // Each label costs one get request against the index to load the document's TEXT[13]
            // field by its id.
            String documentContent = (String) client.prepareGet(collection.getFileName(),
                    Constants.getIndexType(collection.getIndexType()), documentId).execute().actionGet()
                    .getSourceAsMap().get(TEXT[13]);

            String documentSentiment = entry.getValue();

            JsonObject sentimentObject = new JsonObject();
            sentimentObject.addProperty(TEXT[12], documentContent);
            sentimentObject.addProperty(TEXT[19], documentSentiment);
            sentimentEntries.add(sentimentObject);
        }

        jsonObject.add(TEXT[14], sentimentEntries);

        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().
                setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

        client.close();
        return gson.toJson(jsonObject);
    }

    /**
     * Requires at least minEntries labels equal to TEXT[6] and at least minEntries of any other
     * value; it returns true when both counts are met and otherwise throws.
     */
    private static boolean hasEnoughTrainingData(HttpServletRequest request, int collectionId) {
        int positiveEntries = 0;
        int negativeEntries = 0;
        int minEntries = 2;

        Map<String, String> responseEntries = (Map<String, String>) request.
                getSession().getAttribute(TEXT[7] + collectionId);

        Set<Map.Entry<String, String>> entries = responseEntries.entrySet();
        Iterator<Map.Entry<String, String>> itr = entries.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            String documentSentiment = entry.getValue();
            // Any label other than TEXT[6] is counted as negative, including unexpected values.
            if (documentSentiment.equals(TEXT[6])){
                positiveEntries++;
            }else{
                negativeEntries++;
            }
        }
        // With 1 positive and 0 negative labels the message becomes TEXT[10] + "1" + TEXT[8] +
        // TEXT[9] + "2" + TEXT[5], where each number is how many more labels of that kind are
        // still needed.
        if (positiveEntries < minEntries || negativeEntries < minEntries ){
            String errorMessage = TEXT[10];

            if (positiveEntries < minEntries){
                errorMessage += (minEntries - positiveEntries)+TEXT[8];
            }

            // The joining text TEXT[9] is added only when both kinds are short, between the two
            // shortfall parts.
            if (positiveEntries < minEntries && negativeEntries < minEntries){
                errorMessage += TEXT[9];
            }
            if (negativeEntries < minEntries){
                errorMessage +=(minEntries-negativeEntries)+TEXT[5];
            }
            throw new MessageException(errorMessage);
        }else {
            return true;
        }
    }

    /**
     * Merges the labels from this body into the session map for the collection, creating the map
     * on the first call.
     */
    private static void storeSessionEntries(HttpServletRequest request, String bodyContent, int collectionId) {

        Map<String, String> entries = (Map<String, String>) request.getSession().getAttribute(TEXT[7] + collectionId);
        Map<String, String> currentEntries = parseKeyValuePairs(bodyContent);
        if (entries != null) {
            // putAll replaces earlier labels for the same document id, so relabelling a document
            // keeps only the latest value.
            entries.putAll(currentEntries);
            // The attribute is set again even though the stored map was changed in place, so the
            // session is told about the update.
            request.getSession().setAttribute(TEXT[7] + collectionId, entries);
        } else {
            request.getSession().setAttribute(TEXT[7] + collectionId, currentEntries);
        }
    }

    /**
     * Splits the body into pairs and each pair into a key and a value, trimming both; a pair with
     * no second part is skipped, parts after the second are ignored, and a repeated key keeps its
     * last value.
     */
    private static Map<String, String> parseKeyValuePairs(String bodyContent) {
        String pairs[] = bodyContent.split("");
        Map<String, String> entries = new HashMap<String, String>();

        for (String pair : pairs) {
            String entry[] = pair.split("");
            if (entry.length > 1) {
                entries.put(entry[0].trim(), entry[1].trim());
            }
        }
        return entries;
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are lost; on an IOException
     * the text read so far is returned.
     */
    private static String readRequestBody(HttpServletRequest request) {
        StringBuffer jb = new StringBuffer();
        String line;
        try (BufferedReader reader = request.getReader()) {
            while ((line = reader.readLine()) != null)
                jb.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Loads the properties file at the web app root path plus TEXT[11] on every call; if reading
     * fails, the error is printed and an empty Properties is returned.
     */
    public static Properties getSentimentProperties(HttpServletRequest request){
        Properties props = new Properties();
        String file = request.getServletContext().getRealPath("")+ TEXT[11];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            props.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }
}
