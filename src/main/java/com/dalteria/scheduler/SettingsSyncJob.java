package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

class SettingsSyncJob {

    private static final SBLogger log;
    private static volatile SettingsSyncJob instance;
    private final Lock lock = new ReentrantLock();
    private boolean running = false;
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        String[] decoded = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '1';
        int position = -1;
        int key = 106;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0007';
            position = -1;
            key = 36;
        }
        STRINGS = decoded;
        log = LogManager.getLogger(STRINGS[4]);
        instance = null;
    }

    private SettingsSyncJob() {}

    public static SettingsSyncJob getInstance() {
        if (instance == null) {
            synchronized (SettingsSyncJob.class) {
                if (instance == null) {
                    instance = new SettingsSyncJob();
                }
            }
        }
        return instance;
    }

    public void doJob() {
        CollectionManager manager = CollectionManager.getInstance();
        boolean isMaster = manager.isMaster();
        if (isMaster) {
            log.debug(STRINGS[1]);
            return;
        }

        lock.lock();
        try {
            if (running) {
                return;
            }
            running = true;

            String webInfPath = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath();
            String localSettingsPath = webInfPath + File.separator + STRINGS[14];
            File localFile = new File(localSettingsPath);

            if (!localFile.exists()) {
                log.error(STRINGS[0] + localSettingsPath);
                running = false;
                return;
            }

            ZonedDateTime localModified = Instant.ofEpochMilli(localFile.lastModified()).atZone(DateTimeUtils.UTC);

            try {
                SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
                searchSourceBuilder.query(QueryBuilders.matchAllQuery());
                searchSourceBuilder.sort(STRINGS[12], SortOrder.DESC);
                searchSourceBuilder.size(1);

                SearchResponse response = SearchClientFactory.getClient().search(searchSourceBuilder, STRINGS[20]);

                if (response == null || response.getHits().getTotalHits().value <= 0) {
                    log.info(STRINGS[8]);
                    running = false;
                    return;
                }

                SearchHits hits = response.getHits();
                Map<String, Object> resultMap = hits.getAt(0).getSourceAsMap();
                String modifiedTimestamp = (String) resultMap.get(STRINGS[21]);
                String configData = (String) resultMap.get(STRINGS[19]);

                if (modifiedTimestamp == null || configData == null || configData.isEmpty()) {
                    log.error(STRINGS[15]);
                    running = false;
                    return;
                }

                ZonedDateTime remoteModified;
                try {
                    remoteModified = DateTimeUtils.parseIso(modifiedTimestamp);
                } catch (Exception e) {
                    log.error(STRINGS[11] + modifiedTimestamp, e);
                    running = false;
                    return;
                }

                log.debug(STRINGS[7] + remoteModified + STRINGS[17] + localModified);

                if (remoteModified.isAfter(localModified)) {
                    log.info(STRINGS[6] + remoteModified + STRINGS[16] + localModified + "");

                    File tempFile = new File(webInfPath, STRINGS[5]);
                    File backupFile = new File(webInfPath, STRINGS[10]);

                    try {
                        // Clean up backup if exists
                        if (backupFile.exists()) {
                            FileUtils.forceDelete(backupFile);
                        }

                        FileUtils.moveFile(tempFile, backupFile);

                        // Parse YAML
                        LoaderOptions loaderOptions = new LoaderOptions();
                        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
                        Map<String, Object> configMap = (Map<String, Object>) yaml.load(configData);

                        DumperOptions options = new DumperOptions();
                        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                        Yaml yamlWriter = new Yaml(options);
                        String yamlStr = yamlWriter.dump(configMap);

                        FileUtils.writeStringToFile(tempFile, yamlStr, STRINGS[2]);

                        // Clean up backup
                        FileUtils.forceDelete(backupFile);

                        log.info(STRINGS[18]);
                        new File(localSettingsPath).setLastModified(remoteModified.toInstant().toEpochMilli());
                    } catch (IOException e) {
                        log.error(STRINGS[13], e);
                    }
                } else {
                    log.debug(STRINGS[9]);
                }
            } catch (Exception e) {
                log.error(STRINGS[3], e);
            } finally {
                running = false;
            }
        } finally {
            lock.unlock();
        }
    }
}
