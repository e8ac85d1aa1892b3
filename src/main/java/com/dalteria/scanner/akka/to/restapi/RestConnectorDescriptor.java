package com.dalteria.scanner.akka.to.restapi;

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
    private final List<RestConnectorDescriptor$RestResource> resources = new ArrayList<RestConnectorDescriptor$RestResource>();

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
                d.resources.add(RestConnectorDescriptor$RestResource.fromJson(res.getJSONObject(i)));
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

    public List<RestConnectorDescriptor$RestResource> getResources() {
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
}
