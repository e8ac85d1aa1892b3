package com.dalteria.index;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class DalteRiaConfig {

    private static final String[] strings;
    private static final String elasticHostKey;
    private static final String elasticPortKey;
    private static final String elasticUsernameKey;
    private static final String elasticPasswordKey;
    private static final String elasticHomeKey;
    private static final String logDirectoryKey;

    static {
        String[] decoded = new String[43];
        int next = decodeStrings("", '\u0018', 38, decoded, 0);
        decodeStrings("", '\u0005', 86, decoded, next);
        strings = decoded;
        elasticPasswordKey = strings[29];
        elasticHomeKey = strings[27];
        logDirectoryKey = strings[6];
        elasticPortKey = strings[32];
        elasticUsernameKey = strings[7];
        elasticHostKey = strings[16];
    }

    protected SBLogger sLogger = LogManager.getLogger(strings[3]);
    private Map<String, Object> config;
    
    private String elasticHost = strings[28];
    private int elasticPort = 9200;
    private String elasticUsername = strings[41];
    private String elasticPassword = strings[9];
    
    private String elasticHome = "";
    private String refreshInterval = strings[10];
    private int crawlDepth = -1;
    private int shards = 1;
    private int replicas =0;
    private String analyticsURL = "";
    private String analyticHome = "";
    private String httpLastModifiedHeader = strings[1];
    private String deploymentType = strings[2];
    private int userExpiry = 30;
    private String logDirectory = CollectionManager.getRealBasePath()+ File.separator + strings[19];

    {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        String configFile = CollectionManager.getRealBasePath() + File.separator + strings[21] + File.separator + strings[30];
        try {
            File file = new File(configFile);
            if(!file.exists()){
                sLogger.error(strings[35]);
            }
            String configString = FileUtils.readFileToString(new File(configFile), Charset.defaultCharset());
            if(configString.isEmpty()){
                sLogger.error(strings[11]);
            }

            this.config = yaml.load(configString);
            applyConfig();
        } catch (Exception e) {
            sLogger.error(e);
        }
    }

    private void applyConfig() {
        if (config.get(strings[40]) != null) {
            if(!config.get(elasticHostKey).toString().isEmpty())
                this.elasticHost = config.get(elasticHostKey).toString();
        }
        if (config.get(strings[17]) != null) {
            if(!config.get(elasticPortKey).toString().isEmpty())
                this.elasticPort = Integer.parseInt(config.get(elasticPortKey).toString());
        }
        if (config.get(strings[23]) != null) {
            if(!config.get(elasticUsernameKey).toString().isEmpty())
                this.elasticUsername =config.get(elasticUsernameKey).toString();
        }
        if (config.get(strings[38]) != null) {
            if(!config.get(elasticPasswordKey).toString().isEmpty())
                this.elasticPassword =config.get(elasticPasswordKey).toString();
        }
        if (config.get(strings[33]) != null) {
            if(!config.get(elasticHomeKey).toString().isEmpty())
                this.elasticHome =config.get(elasticHomeKey).toString();
        }

        if (config != null && config.get(strings[4]) != null) {
            this.shards = (Integer) config.get(strings[20]);
        }
        if (config != null && config.get(strings[15]) != null) {
            this.replicas = (Integer) config.get(strings[37]);
        }
        if (config != null && config.get(strings[8]) != null) {
            this.refreshInterval = (String) config.get(strings[18]);
        }
        if (config != null && config.get(strings[36]) != null) {
            this.httpLastModifiedHeader = (String) config.get(strings[12]);
        }
        if (config != null && config.get(strings[26]) != null) {
            this.deploymentType = (String) config.get(strings[14]);
        }
        if (config != null && config.get(strings[13]) != null) {
            this.crawlDepth = (Integer) config.get(strings[24]);
        }
        if (config != null && config.get(strings[0]) != null) {
            this.analyticsURL = (String) config.get(strings[22]);
        }
        if (config != null && config.get(strings[31]) != null) {
            this.analyticHome = (String) config.get(strings[39]);
        }
        if (config != null && config.get(strings[25]) != null) {
            this.userExpiry = (Integer) config.get(strings[5]);
        }
        if (config != null && config.get(strings[42]) != null) {
            if(!config.get(logDirectoryKey).toString().isEmpty())
                this.logDirectory =config.get(logDirectoryKey).toString();
        }
        if(this.logDirectory == null || this.logDirectory.isEmpty()) {
            this.logDirectory  = CollectionManager.getRealBasePath() + File.separator + strings[34];
        }
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getElasticHost() {
        return elasticHost;
    }

    public void setElasticHost(String elasticHost) {
        this.elasticHost = elasticHost;
    }

    public int getElasticPort() {
        return elasticPort;
    }

    public void setElasticPort(int elasticPort) {
        this.elasticPort = elasticPort;
    }

    public String getElasticUsername() {
        return elasticUsername;
    }

    public String getElasticPassword() {
        return elasticPassword;
    }

    public String getElasticHome() {
        return elasticHome;
    }

    public String getRefreshInterval() {
        return refreshInterval;
    }

    public int getShards() {
        return shards;
    }

    public int getReplicas() {
        return replicas;
    }

    public String getAnalyticHome() {
        return analyticHome;
    }

    public void setAnalyticHome(String analyticHome) {
        this.analyticHome = analyticHome;
    }

    public int getUserExpiry() {
        return userExpiry;
    }

    public void setUserExpiry(int userExpiry) {
        this.userExpiry = userExpiry;
    }

    public String getHttpLastModifiedHeader() {
        return httpLastModifiedHeader;
    }

    public String getAnalyticsURL() {
        return analyticsURL;
    }

    public void setAnalyticsURL(String analyticsURL) {
        this.analyticsURL = analyticsURL;
    }

    public int getCrawlDepth() {
        return crawlDepth;
    }

    public void setCrawlDepth(int crawlDepth) {
        this.crawlDepth = crawlDepth;
    }

    /**
     * Returns directory for logs
     * @return logDirectory
     */
    public String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Decodes the masked entries of {@code data} into {@code target} from index {@code start}.
     * The first entry has length {@code firstLength}; every later entry is preceded by a length char.
     * Returns the index after the last decoded entry.
     */
    private static int decodeStrings(String data, char firstLength, int key, String[] target, int start) {
        int index = start;
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int c = 0; c < chars.length; c++) {
                int mask;
                switch (c % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 101;
                        break;
                }
                chars[c] = (char) (chars[c] ^ (key ^ mask));
            }
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return index;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

}
