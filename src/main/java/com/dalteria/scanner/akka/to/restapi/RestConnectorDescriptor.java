package com.dalteria.scanner.akka.to.restapi;

import com.dalteria.index.SBLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;


public class RestConnectorDescriptor {

    private String name;
    private String baseUrl;
    private String authType = RestConnectorDescriptor.constants[11];

    // auth fields
    private String apiKeyHeader;
    private String apiKeyQueryParam;
    private String usernameQueryParam;
    private String oauthTokenUrl;
    private String oauthScope;
    private String oauthGrantType = RestConnectorDescriptor.constants[4];
    private String oauthKid;
    private String awsRegion;
    private String awsService;

    // headers shared across resources
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    // resources to crawl
    private final List<RestResource> resources = new ArrayList<RestResource>();

    public static RestConnectorDescriptor fromJson(JSONObject j) {
        RestConnectorDescriptor d = new RestConnectorDescriptor();
        d.name = j.optString(RestConnectorDescriptor.constants[10], "");
        d.baseUrl = normalizeBaseUrl(j.optString(RestConnectorDescriptor.constants[8], ""));

        d.authType = j.optString(RestConnectorDescriptor.constants[13], RestConnectorDescriptor.constants[1]).toLowerCase();

        d.apiKeyHeader = j.optString(RestConnectorDescriptor.constants[0], "");
        d.apiKeyQueryParam = j.optString(RestConnectorDescriptor.constants[12], "");
        d.usernameQueryParam = j.optString(RestConnectorDescriptor.constants[18], "");

        JSONObject oauth = j.optJSONObject(RestConnectorDescriptor.constants[16]);
        if (oauth != null) {
            d.oauthTokenUrl = oauth.optString(RestConnectorDescriptor.constants[6], "");
            d.oauthScope = oauth.optString(RestConnectorDescriptor.constants[5], "");
            d.oauthGrantType = oauth.optString(RestConnectorDescriptor.constants[3], RestConnectorDescriptor.constants[2]);
            d.oauthKid = oauth.optString(RestConnectorDescriptor.constants[19], "");
        }

        JSONObject aws = j.optJSONObject(RestConnectorDescriptor.constants[15]);
        if (aws != null) {
            d.awsRegion = aws.optString(RestConnectorDescriptor.constants[7], "");
            d.awsService = aws.optString(RestConnectorDescriptor.constants[17], "");
        }

        JSONObject caps = j.optJSONObject(RestConnectorDescriptor.constants[9]);
        if (caps != null) {
            Iterator keys = caps.keySet().iterator();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                d.headers.put(k, caps.optString(k, ""));
            }
        }

        JSONArray res = j.optJSONArray(RestConnectorDescriptor.constants[14]);
        if (res != null) {
            for (int i = 0; i < res.length(); ++i) {
                d.resources.add(RestResource.fromJson(res.getJSONObject(i)));
            }
        }

        return d;
    }

    private static String normalizeBaseUrl(String raw) {
        if (raw == null)
            return raw;
        if (raw.endsWith(""))
            return raw.substring(0, raw.length() - 1);
        return raw;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    public void setOauthTokenUrl(String tokenUrl) {
        this.oauthTokenUrl = tokenUrl;
    }

    public String getName() {
        return this.name;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getAuthType() {
        return this.authType;
    }

    public String getApiKeyHeader() {
        return this.apiKeyHeader;
    }

    public String getApiKeyQueryParam() {
        return this.apiKeyQueryParam;
    }

    public String getUsernameQueryParam() {
        return this.usernameQueryParam;
    }

    public String getOauthTokenUrl() {
        return this.oauthTokenUrl;
    }

    public String getOauthScope() {
        return this.oauthScope;
    }

    public String getOauthGrantType() {
        return this.oauthGrantType;
    }

    public String getOauthKid() {
        return this.oauthKid;
    }

    public String getAwsRegion() {
        return this.awsRegion;
    }

    public String getAwsService() {
        return this.awsService;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public List<RestResource> getResources() {
        return this.resources;
    }

    private static final String[] constants;

    // Decodes the packed string table; the second part uses a different mask.
    static {
        String[] decoded = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int offset = -1;
        decode:
        while (true) {
            int mask = 61;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int part = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (part) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                constants = decoded;
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0012';
                                offset = -1;
                                break;
                        }
                        mask = 63;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        part = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 85;
                            break;
                        case 1:
                            key = 113;
                            break;
                        case 2:
                            key = 37;
                            break;
                        case 3:
                            key = 118;
                            break;
                        case 4:
                            key = 22;
                            break;
                        case 5:
                            key = 113;
                            break;
                        default:
                            key = 104;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (mask ^ key));
                    index++;
                }
            }
        }
    }

    public static class RestResource {

        private String name;
        private String path;
        private String method = RestResource.constants[20];
        private String bodyTemplate;
        private String itemsPath = "";

        // pagination
        private String paginationType = RestResource.constants[25];

        private String pageSizeParam;
        private int pageSize = 100;

        // offset pagination
        private String offsetParam;

        // page number pagination
        private String pageParam;

        // cursor pagination
        private String cursorParam;
        private String cursorBodyKey;
        private String nextCursorPath;
        private String hasMorePath;

        // field mapping
        private String idField = RestResource.constants[0];
        private String titleField;
        private String bodyField;
        private String urlField;
        private String urlTemplate;
        private String createdField;
        private String updatedField;
        private String contentType = RestResource.constants[12];

        public static RestResource fromJson(JSONObject j) {
            RestResource r = new RestResource();
            r.name = j.optString(RestResource.constants[15], RestResource.constants[14]);
            r.path = j.optString(RestResource.constants[7], "");
            r.method = j.optString(RestResource.constants[23], RestResource.constants[10]).toUpperCase();
            r.bodyTemplate = j.optString(RestResource.constants[16], null);
            r.itemsPath = j.optString(RestResource.constants[27], "");

            JSONObject pg = j.optJSONObject(RestResource.constants[18]);
            if (pg != null) {
                r.paginationType = pg.optString(RestResource.constants[24], RestResource.constants[9]).toLowerCase();
                r.pageSizeParam = pg.optString(RestResource.constants[4], null);
                r.pageSize = pg.optInt(RestResource.constants[21], 100);
                r.offsetParam = pg.optString(RestResource.constants[11], null);
                r.pageParam = pg.optString(RestResource.constants[2], null);
                r.cursorParam = pg.optString(RestResource.constants[22], null);
                r.cursorBodyKey = pg.optString(RestResource.constants[30], null);
                r.nextCursorPath = pg.optString(RestResource.constants[28], null);
                r.hasMorePath = pg.optString(RestResource.constants[8], null);
            }

            JSONObject mp = j.optJSONObject(RestResource.constants[31]);
            if (mp != null) {
                r.idField = mp.optString(RestResource.constants[6], RestResource.constants[0]);
                r.titleField = mp.optString(RestResource.constants[29], null);
                r.bodyField = mp.optString(RestResource.constants[26], null);
                r.urlField = mp.optString(RestResource.constants[17], null);
                r.urlTemplate = mp.optString(RestResource.constants[1], null);
                r.createdField = mp.optString(RestResource.constants[19], null);
                r.updatedField = mp.optString(RestResource.constants[5], null);
                r.contentType = mp.optString(RestResource.constants[13], RestResource.constants[3]).toLowerCase();
            }

            if (SBLogger.getStrings() == null) {
                setPendingStrings(new String[3]);
            }
            return r;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        public String getMethod() {
            return this.method;
        }

        public String getBodyTemplate() {
            return this.bodyTemplate;
        }

        public String getItemsPath() {
            return this.itemsPath;
        }

        public String getPaginationType() {
            return this.paginationType;
        }

        public String getPageSizeParam() {
            return this.pageSizeParam;
        }

        public int getPageSize() {
            return this.pageSize;
        }

        public String getOffsetParam() {
            return this.offsetParam;
        }

        public String getPageParam() {
            return this.pageParam;
        }

        public String getCursorParam() {
            return this.cursorParam;
        }

        public String getCursorBodyKey() {
            return this.cursorBodyKey;
        }

        public String getNextCursorPath() {
            return this.nextCursorPath;
        }

        public String getHasMorePath() {
            return this.hasMorePath;
        }

        public String getIdField() {
            return this.idField;
        }

        public String getTitleField() {
            return this.titleField;
        }

        public String getBodyField() {
            return this.bodyField;
        }

        public String getUrlField() {
            return this.urlField;
        }

        public String getUrlTemplate() {
            return this.urlTemplate;
        }

        public String getCreatedField() {
            return this.createdField;
        }

        public String getUpdatedField() {
            return this.updatedField;
        }

        public String getContentType() {
            return this.contentType;
        }

    	private static final String[] constants;

    	public static void setPendingStrings(final String[] strings) {
    		RestResource.forcedStrings = strings;
    	}

    	public static String[] getPendingStrings() {
    		return RestResource.forcedStrings;
    	}

    	private static String[] forcedStrings;

        // Decodes the packed string table; the second part uses a different mask.
        static {
            String[] decoded = new String[32];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0002';
            int offset = -1;
            setPendingStrings(new String[3]);
            decode:
            while (true) {
                int mask = 30;
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int part = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int index = 0;
                    while (true) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (part) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    constants = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue decode;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\r';
                                    offset = -1;
                                    break;
                            }
                            mask = 98;
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            part = 0;
                            break;
                        }
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 100;
                                break;
                            case 1:
                                key = 121;
                                break;
                            case 2:
                                key = 75;
                                break;
                            case 3:
                                key = 45;
                                break;
                            case 4:
                                key = 7;
                                break;
                            case 5:
                                key = 114;
                                break;
                            default:
                                key = 116;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (mask ^ key));
                        index++;
                    }
                }
            }
        }
    }
}
