package com.dalteria.scanner.akka.actor.jira;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.jira.JiraIssueIndexer;
import com.dalteria.scanner.akka.to.jira.JiraIssue;
import com.dalteria.scanner.akka.to.jira.JiraNextPage;
import com.dalteria.scanner.akka.to.jira.JiraProject;
import com.dalteria.scanner.akka.to.jira.JiraStore;
import com.dalteria.scanner.http.PooledHttpClientFactory;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraMasterActor extends AbstractActor {

    /** Whether the Jira indexer handles issues (set while the crawl runs). */
    private static volatile boolean traceEnabled = true;

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    private final ActorRef indexerActor;
    private JiraStore jiraStore;
    private Collection collection=null;
    private boolean finished = false;
    private SBLogger errorLogger;
    private SBLogger infoLogger;
    private String username;
    private String apiToken;
    private String baseUrl;
    private static final int PAGE_SIZE = 50;
    private Hashtable currentIndex = null;
    private static final String[] STRINGS;

    // Decodes the encoded string table: each part is prefixed by its length and XOR-masked.
    static {
        String[] decoded = new String[54];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0006';
        int pos = -1;
        int seed = 109;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 25;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            partLength = '\u0005';
            pos = -1;
            seed = 104;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /** Scanner setting holding the Jira username. */
    public static String getUsernameKey() {
        return STRINGS[20];
    }

    /** Scanner setting holding the encrypted API token. */
    public static String getTokenKey() {
        return STRINGS[19];
    }

    /** Secret the API token is decrypted with. */
    public static String getTokenPurpose() {
        return STRINGS[37];
    }

    /** Scanner setting holding the Jira base URL. */
    public static String getBaseUrlKey() {
        return STRINGS[41];
    }


    public JiraMasterActor(Collection collection,Hashtable currentIndex, JiraProject jiraProject,JiraStore jiraStore) {
        this.errorLogger = LogManager.getLogger(STRINGS[36]);
        this.infoLogger = LogManager.getLogger(STRINGS[52]);
        this.collection = collection;
        this.currentIndex = currentIndex;
        this.jiraStore = jiraStore;
        Properties properties = collection.getScannerSettings();
        this.username = properties.getProperty(STRINGS[20]);
        String token = properties.getProperty(STRINGS[19]);
        try {
            token = CollectionManager.getInstance().getAESAlgorithm().decrypt2(token,STRINGS[37]);
        }
        catch (Exception exception)
        {
            errorLogger.error(STRINGS[12],exception);
        }
        this.baseUrl = properties.getProperty(STRINGS[41]);
        this.apiToken = token;
        collection.setScannerStatus(101);
        Props props = Props.create(JiraIndexerActor.class, new JiraIssueIndexer(collection),jiraStore).withDispatcher(STRINGS[6]);
        indexerActor = getContext().actorOf(props);


    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object msg) throws Exception {
        if (msg instanceof JiraProject) {
            JiraProject project = (JiraProject) msg;
            String projectKey = project.getKey();
            List<JiraIssue> jiraIssues = getIssues(projectKey, null);
            indexIssues(jiraIssues, projectKey);
        } else if (msg instanceof JiraNextPage) {
            JiraNextPage nextPage = (JiraNextPage) msg;
            List<JiraIssue> jiraIssues = getIssues(nextPage.getProjectKey(), nextPage.getNextPageToken());
            indexIssues(jiraIssues, nextPage.getProjectKey());
        } else if (msg == JiraStore.INDEX_COMPLETED_MSG) {
            if (finished) return;
            finished = true;
            infoLogger.info(STRINGS[45]);
            collection.setScannerStatus(100);
            getContext().system().terminate();
        }
    }

    private void indexIssues(List<JiraIssue> issues, String projectKey) {
        if (issues == null || issues.isEmpty()) {
            jiraStore.incrementProcessIssuesInProjects();
            notifyIfComplete();
            return;
        }
        for (JiraIssue issue : issues) {
            indexerActor.tell(issue, getSelf());
            jiraStore.incrementDocs();
        }
        String nextToken = issues.get(0).getNext();
        if (nextToken != null && !nextToken.isEmpty()) {
            JiraNextPage nextPage = new JiraNextPage();
            nextPage.setProjectKey(projectKey);
            nextPage.setNextPageToken(nextToken);
            indexerActor.tell(nextPage, getSelf());
        } else {
            jiraStore.incrementProcessIssuesInProjects();
            notifyIfComplete();
        }
    }

    private void notifyIfComplete() {
        if (jiraStore.getProcessIssuesInProjects().get() < jiraStore.getProjects().get()) {
            return;
        }
        if (jiraStore.getIndexedDocs().get() < jiraStore.getDocs().get()) {
            return;
        }
        getSelf().tell(JiraStore.INDEX_COMPLETED_MSG, getSelf());
    }

    public List<JiraIssue> getIssues(String projectKey, String nextPageToken) throws DalteRiaException {
        List<JiraIssue> issues = new ArrayList<>();
        String raw = username + "" + apiToken;
        String auth = Base64.getEncoder().encodeToString(raw.getBytes());
        String authorization = STRINGS[4]+auth;
        StringBuilder jqlBuilder = new StringBuilder();

        jqlBuilder.append(STRINGS[13])
                .append(projectKey)
                .append(STRINGS[10]);

        String jql = jqlBuilder.toString();

        String encodedJql = URLEncoder.encode(jql, StandardCharsets.UTF_8);
        String fields = STRINGS[35];
        String url = baseUrl + STRINGS[39] + encodedJql + STRINGS[11] + fields + STRINGS[25];
        if (nextPageToken != null && !nextPageToken.isEmpty()) {
            url = url + STRINGS[14] + URLEncoder.encode(nextPageToken, StandardCharsets.UTF_8);
        }
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader(STRINGS[46], authorization);
        httpGet.setHeader(STRINGS[24], STRINGS[5]);

        CloseableHttpClient httpClient = PooledHttpClientFactory.getClient();
        try {
            CloseableHttpResponse response = httpClient.execute(httpGet);

            String responseJson = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
            response.close();
            JSONObject jsonResponse = new JSONObject(responseJson);
            JSONArray jsonIssues = jsonResponse.optJSONArray(STRINGS[51]);
            if (jsonIssues == null) {
                errorLogger.error(STRINGS[30] + projectKey + STRINGS[50] + truncate(responseJson) + "");
                return issues;
            }
            String nextToken = jsonResponse.optString(STRINGS[31], "");
            boolean last = jsonResponse.optBoolean(STRINGS[17], nextToken.isEmpty());
            if (last || jsonIssues.length() == 0) {
                nextToken = "";
            }
            for (int i = 0; i < jsonIssues.length(); i++) {
                JSONObject issueJson = jsonIssues.getJSONObject(i);
                JSONObject fieldsJson = issueJson.optJSONObject(STRINGS[26]);
                JSONObject renderedJson = issueJson.optJSONObject(STRINGS[47]);
                JiraIssue jiraIssue = new JiraIssue();
                jiraIssue.setId(issueJson.optLong(STRINGS[43]));
                String issueKey = issueJson.optString(STRINGS[33]);
                jiraIssue.setIssueKey(issueKey);
                jiraIssue.setProjectKey(projectKey);
                if (fieldsJson != null) {
                    jiraIssue.setTitle(issueKey + " " + fieldsJson.optString(STRINGS[29], ""));
                    jiraIssue.setCreatedAt(fieldsJson.optString(STRINGS[3], ""));
                    jiraIssue.setUpdatedAt(fieldsJson.optString(STRINGS[9], ""));
                    JSONObject createdBy = fieldsJson.optJSONObject(STRINGS[2]);
                    if (createdBy != null) {
                        jiraIssue.setAuthorId(createdBy.optString(STRINGS[32], createdBy.optString(STRINGS[7], "")));
                    }
                    JSONObject status = fieldsJson.optJSONObject(STRINGS[0]);
                    if (status != null) {
                        jiraIssue.setStatus(status.optString(STRINGS[22], ""));
                    }
                    JSONObject issueType = fieldsJson.optJSONObject(STRINGS[53]);
                    if (issueType != null) {
                        jiraIssue.setIssueType(issueType.optString(STRINGS[27], ""));
                    }
                }
                String body = buildBody(fieldsJson, renderedJson);
                jiraIssue.setBody(body);
                jiraIssue.setUrl(issueKey, baseUrl);
                jiraIssue.setNext(nextToken);
                issues.add(jiraIssue);
            }

        } catch (Exception exception) {
            errorLogger.error(STRINGS[28] + projectKey + STRINGS[23] + (nextPageToken == null ? "" : nextPageToken) + "", exception);
        }
        return issues;
    }


    private String buildBody(JSONObject fieldsJson, JSONObject renderedJson) {
        StringBuilder sb = new StringBuilder();
        String summary = fieldsJson == null ? "" : fieldsJson.optString(STRINGS[34], "");
        if (!summary.isEmpty()) {
            sb.append(STRINGS[18]).append(summary).append(STRINGS[16]);
        }
        String renderedBody = renderedJson == null ? "" : renderedJson.optString(STRINGS[1], "");
        if (renderedBody != null && !renderedBody.isEmpty()) {
            sb.append(renderedBody);
        }
        JSONObject description = renderedJson == null ? null : renderedJson.optJSONObject(STRINGS[49]);
        if (description != null) {
            JSONArray content = description.optJSONArray(STRINGS[38]);
            if (content != null) {
                for (int i = 0; i < content.length(); i++) {
                    JSONObject item = content.getJSONObject(i);
                    String text = item.optString(STRINGS[48], "");
                    if (!text.isEmpty()) {
                        sb.append(STRINGS[44]).append(text).append(STRINGS[15]);
                    }
                }
            }
        }
        if (sb.length() == 0) {
            sb.append(STRINGS[40]).append(summary).append(STRINGS[42]);
        }
        return sb.toString();
    }

    private String truncate(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > 500 ? value.substring(0, 500) : value;
    }
    @Override
    public void postStop() throws Exception {
        super.postStop();
        errorLogger.info(STRINGS[8]);
        collection = null;
        jiraStore = null;
        getContext().stop(indexerActor);
        context().system().terminate();
        errorLogger.info(STRINGS[21]);
    }
}
