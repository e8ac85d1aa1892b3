package com.dalteria.scanner.akka.to.restapi;

import com.dalteria.index.SBLogger;

import org.json.JSONObject;

public class RestConnectorDescriptor$RestResource {

    private String name;
    private String path;
    private String method = RestConnectorDescriptor$RestResource.constants[20];
    private String bodyTemplate;
    private String itemsPath = "";

    // pagination
    private String paginationType = RestConnectorDescriptor$RestResource.constants[25];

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
    private String idField = RestConnectorDescriptor$RestResource.constants[0];
    private String titleField;
    private String bodyField;
    private String urlField;
    private String urlTemplate;
    private String createdField;
    private String updatedField;
    private String contentType = RestConnectorDescriptor$RestResource.constants[12];

    public static RestConnectorDescriptor$RestResource fromJson(JSONObject j) {
        RestConnectorDescriptor$RestResource r = new RestConnectorDescriptor$RestResource();
        r.name = j.optString(RestConnectorDescriptor$RestResource.constants[15], RestConnectorDescriptor$RestResource.constants[14]);
        r.path = j.optString(RestConnectorDescriptor$RestResource.constants[7], "");
        r.method = j.optString(RestConnectorDescriptor$RestResource.constants[23], RestConnectorDescriptor$RestResource.constants[10]).toUpperCase();
        r.bodyTemplate = j.optString(RestConnectorDescriptor$RestResource.constants[16], null);
        r.itemsPath = j.optString(RestConnectorDescriptor$RestResource.constants[27], "");

        JSONObject pg = j.optJSONObject(RestConnectorDescriptor$RestResource.constants[18]);
        if (pg != null) {
            r.paginationType = pg.optString(RestConnectorDescriptor$RestResource.constants[24], RestConnectorDescriptor$RestResource.constants[9]).toLowerCase();
            r.pageSizeParam = pg.optString(RestConnectorDescriptor$RestResource.constants[4], null);
            r.pageSize = pg.optInt(RestConnectorDescriptor$RestResource.constants[21], 100);
            r.offsetParam = pg.optString(RestConnectorDescriptor$RestResource.constants[11], null);
            r.pageParam = pg.optString(RestConnectorDescriptor$RestResource.constants[2], null);
            r.cursorParam = pg.optString(RestConnectorDescriptor$RestResource.constants[22], null);
            r.cursorBodyKey = pg.optString(RestConnectorDescriptor$RestResource.constants[30], null);
            r.nextCursorPath = pg.optString(RestConnectorDescriptor$RestResource.constants[28], null);
            r.hasMorePath = pg.optString(RestConnectorDescriptor$RestResource.constants[8], null);
        }

        JSONObject mp = j.optJSONObject(RestConnectorDescriptor$RestResource.constants[31]);
        if (mp != null) {
            r.idField = mp.optString(RestConnectorDescriptor$RestResource.constants[6], RestConnectorDescriptor$RestResource.constants[0]);
            r.titleField = mp.optString(RestConnectorDescriptor$RestResource.constants[29], null);
            r.bodyField = mp.optString(RestConnectorDescriptor$RestResource.constants[26], null);
            r.urlField = mp.optString(RestConnectorDescriptor$RestResource.constants[17], null);
            r.urlTemplate = mp.optString(RestConnectorDescriptor$RestResource.constants[1], null);
            r.createdField = mp.optString(RestConnectorDescriptor$RestResource.constants[19], null);
            r.updatedField = mp.optString(RestConnectorDescriptor$RestResource.constants[5], null);
            r.contentType = mp.optString(RestConnectorDescriptor$RestResource.constants[13], RestConnectorDescriptor$RestResource.constants[3]).toLowerCase();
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
		RestConnectorDescriptor$RestResource.forcedStrings = strings;
	}

	public static String[] getPendingStrings() {
		return RestConnectorDescriptor$RestResource.forcedStrings;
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
