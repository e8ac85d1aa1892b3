package com.dalteria.report;

import com.dalteria.api.web.ui.analytics.AnalyticsClickItem;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;

public class ESReportEngine {
    private static SBLogger logger ;

    /** Loggers the report terms share (null before they are set). */
    private static SBLogger[] loggers;

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    public static void setLoggers(SBLogger[] l) {
        loggers = l;
    }

    private static final String replicasKey;
    private static final String reportIndex;
    private static final String timestampField;
    private static final String shardsKey;
    private static final String collectionField;
    private static final String searchLogIndex;
    private static final String clickIndex;
    private static final String configDir;
    private static final String[] strings;

    private static ESReportEngine instance;
    private SearchClient searchClient;
    private CollectionManager collectionManager = com.dalteria.index.CollectionManager.getInstance();

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[67];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u0003';
        int key = 103;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 75;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            key = 123;
            position = -1;
            lastBlock = true;
        }
        strings = decoded;
        replicasKey = strings[41];
        reportIndex = strings[20];
        timestampField = strings[64];
        shardsKey = strings[32];
        collectionField = strings[35];
        searchLogIndex = strings[16];
        clickIndex = strings[44];
        configDir = strings[12];
        logger = LogManager.getLogger(strings[33]);
    }

    private ESReportEngine() {
        searchClient = com.dalteria.index.SearchClientFactory.getClient();
        init();
    }

    public static synchronized ESReportEngine getInstance() {
        if (instance == null) {
            instance = new ESReportEngine();
        }
        return instance;
    }

    public static int minutesDiff(Date earlierDate, Date laterDate)
    {
        if( earlierDate == null || laterDate == null ) return 0;

        return  (int) ((laterDate.getTime()/60000) - (earlierDate.getTime()/60000));
    }

    /**
     * Creates the search log, click and report indices when missing.
     */
    public void init() {
        try {
            if(!searchClient.hasIndex(searchLogIndex)) {
                String settings = FileUtils.readFileToString(new File(com.dalteria.index.CollectionManager.getRealBasePath() +
                        File.separator + com.dalteria.index.CollectionManager.getWebInfPath() + File.separator + strings[55] + File.separator + strings[25]), Charset.defaultCharset());
                Settings.Builder builder =  Settings.builder();
                builder.put(strings[23], collectionManager.getShards());
                builder.put(strings[52], collectionManager.getReplicas());
                builder.put(strings[21], collectionManager.getRefreshInterval());
                builder.put(strings[29], strings[30]);
                builder.build();
                searchClient.createIndex(searchLogIndex,builder,settings);
            }
            createClickIndex();
            createReportIndex();
        } catch (Exception e) {
            logger.error(strings[7] + e.getMessage(), e);
        }
    }
    private void createClickIndex() {
        try {
            if(!searchClient.hasIndex(clickIndex)) {

                String settings = FileUtils.readFileToString(new File(com.dalteria.index.CollectionManager.getRealBasePath() +
                        File.separator + com.dalteria.index.CollectionManager.getWebInfPath() + File.separator + configDir + File.separator + strings[10]), Charset.defaultCharset());
                Settings.Builder builder =  Settings.builder();
                builder.put(shardsKey, collectionManager.getShards());
                builder.put(replicasKey, collectionManager.getReplicas());
                builder.build();
                searchClient.createIndex(clickIndex,builder,settings);
            }
        } catch (Exception e) {
            logger.error(strings[17] + e.getMessage(), e);
        }
    }

    private void createReportIndex() {
        try {
            if(!searchClient.hasIndex(strings[39])) {
                String settings = FileUtils.readFileToString(new File(com.dalteria.index.CollectionManager.getRealBasePath() +
                        File.separator + com.dalteria.index.CollectionManager.getWebInfPath() + File.separator + configDir + File.separator + strings[62]), Charset.defaultCharset());
                Settings.Builder builder =  Settings.builder();
                builder.put(shardsKey, collectionManager.getShards());
                builder.put(replicasKey, collectionManager.getReplicas());
                builder.build();
                searchClient.createIndex(reportIndex,builder,settings);
            }
        } catch (Exception e) {
            logger.error(strings[8] + e.getMessage(), e);
        }
    }

    public void clicks(AnalyticsClickItem clickItem) {

        try {
            XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();
            contentBuilder.field(collectionField, clickItem.getCollection());
            contentBuilder.field(strings[48], clickItem.getCollection());
            contentBuilder.field(strings[0], DigestUtils.md5Hex(clickItem.getUrl()));
            contentBuilder.field(strings[37], clickItem.getUrl());
            contentBuilder.field(strings[54], clickItem.getTitle());
            contentBuilder.field(strings[28], clickItem.getQuery());
            contentBuilder.field(strings[58], clickItem.getPcode());
            CollectionManager collectionManager = com.dalteria.index.CollectionManager.getInstance();
            contentBuilder.field(strings[9], collectionManager.getCollectionName(Integer.valueOf( clickItem.getCollection())));
            contentBuilder.field(strings[15], DateTimeUtils.nowUtcString());

            int position = clickItem.getPos();
            int page = clickItem.getPage();
            int pageSize = clickItem.getPageSize();

            int resultNumber = position;
            if( position > pageSize ) {
                resultNumber = ((page-1)*pageSize) + position%pageSize ;
            }
            contentBuilder.field(strings[66], position);
            contentBuilder.field(strings[45], page);
            contentBuilder.field(strings[4], pageSize);
            contentBuilder.field(strings[19], resultNumber);

            if ( clickItem.getAbTestId() != null       ) {
                contentBuilder.field(strings[2], clickItem.getAbTestId());
                contentBuilder.field(strings[3], clickItem.getAbTestVariant());
                if ( clickItem.getAbTestType() != null  ) {
                    contentBuilder.field(strings[14], clickItem.getAbTestType());
                }
            }
            contentBuilder.endObject();
            searchClient.indexDocument(strings[6], null,contentBuilder);
        } catch (Exception e) {
            logger.error(strings[49] + e.getMessage(), e);
        }
    }

    public void clicks(String collection, String title, String id, String url, String query,
                       String pcode, String position, String page, String pageSize ) {
        try {
            XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();
            contentBuilder.field(collectionField, collection);
            contentBuilder.field(strings[1], id);
            contentBuilder.field(strings[50], url);
            contentBuilder.field(strings[5], title);
            contentBuilder.field(strings[22], query);
            contentBuilder.field(strings[34], pcode);
            contentBuilder.field(timestampField, DateTimeUtils.nowUtcString());

            int pos = Integer.valueOf(position);
            int pge = Integer.valueOf(page);
            int size = Integer.valueOf(pageSize);

            int resultNumber = pos;

            if( pos > size ) {
                resultNumber = ((pge-1)*size) + pos%size;
            }

            contentBuilder.field(strings[42], pos);
            contentBuilder.field(strings[13], pge);
            contentBuilder.field(strings[38], size);
            contentBuilder.field(strings[11], resultNumber);

            contentBuilder.endObject();
            searchClient.indexDocument(clickIndex, id, contentBuilder);
        } catch (Exception e) {
            logger.error(strings[53] + e.getMessage(), e);
        }
    }

    public void log(String collection, String ip, String query, long totalresults, long timeTaken, int pageNo) {
        String[] collections = collection.split("");
        StringBuffer realCollections = new StringBuffer();
        for (String col : collections) {
            if(searchClient.isLoggableCollection(col))
                realCollections.append( col ).append(" ");
        }

        XContentBuilder contentBuilder = null;
        try {
            contentBuilder = XContentFactory.jsonBuilder().startObject();
            contentBuilder.field(collectionField, realCollections.toString().trim());
            contentBuilder.field(strings[61], ip);
            contentBuilder.field(strings[47], query.toLowerCase());
            contentBuilder.field(strings[43], ""+totalresults);
            contentBuilder.field(strings[59], timeTaken);
            contentBuilder.field(strings[40], pageNo);
            contentBuilder.field(timestampField, DateTimeUtils.nowUtcString());
            contentBuilder.endObject();
            searchClient.indexDocument(strings[51], null,contentBuilder);
        } catch (IOException e) {
            logger.error(strings[60] + e.getMessage(), e);
        }
    }

    public void logSearch(String collection, String ip, String query, long totalresults, long timeTaken, int pageNo, Map<String, Object> queryPrams) {
        try {
            XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();
            contentBuilder.field(collectionField, collection);
            contentBuilder.field(strings[31], ip);
            contentBuilder.field(strings[26], query.toLowerCase());
            contentBuilder.field(strings[56], ""+totalresults);
            contentBuilder.field(strings[27], timeTaken);
            contentBuilder.field(strings[63], pageNo);
            contentBuilder.field(timestampField, DateTimeUtils.nowUtcString());
            for (Map.Entry<String, Object> entry : queryPrams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                contentBuilder.field(key, value);
            }
            contentBuilder.endObject();
            searchClient.indexDocument(searchLogIndex, null,contentBuilder);
        } catch (IOException e) {
            logger.error(strings[57] + e.getMessage(), e);
        }
    }

    public boolean clearLogsWhenDeleteIndex(String collection){
        try{
            TermQueryBuilder qb = QueryBuilders.termQuery(strings[46], collection);
            searchClient.deleteByQuery(qb,strings[18]);
            return true;
        }catch (Exception e){
            logger.info(e.getMessage());
            return false;
        }
    }

    public ArrayList remove(ArrayList temp, int index){
        temp.remove(index);
        return temp;
    }

    public static void main(String[] args) {
        String position = "1";
        String page = "1";
        String pageSize = "10";
        int pos = Integer.valueOf( position );
        int pge = Integer.valueOf( page );
        int size = Integer.valueOf( pageSize );

        int resultNumber = pos;
        if( pos > size ) {
            resultNumber = ((pge-1)*size) + pos%size;
        }

        logger.info(strings[36] + resultNumber );

    }
}
