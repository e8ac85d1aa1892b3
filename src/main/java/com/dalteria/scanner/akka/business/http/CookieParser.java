package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

public class CookieParser {

    private static final String errorPrefix;
    private static final SBLogger logger;
    private String name;
    private String value;
    private String domain;
    private String path;
    private boolean secure;
    private String rawCookie;
    private final String domainKey;
    private final String pathKey;
    private final String secureKey;
    private static final String[] strings;

    private CookieParser() {
        this.domainKey = strings[4];
        this.pathKey = strings[3];
        this.secureKey = strings[2];
    }

    public CookieParser(String cookieStr) throws Exception {
        this.domainKey = strings[8];
        this.pathKey = strings[14];
        this.secureKey = strings[0];
        rawCookie = cookieStr;
        if (containsSeparator(cookieStr)) {
            parsePairs(cookieStr);
        } else {
            throw new Exception(errorPrefix+cookieStr+"");
        }
    }

    private boolean containsSeparator(String str) {
        return str != null && str.indexOf("") != -1 && str.indexOf("") != -1 ? true : false;
    }

    private void parsePairs(String pairs) throws Exception {
        try {
            String[] stringSet = pairs.split("");
            String[] nv = stringSet[0].split("");
            int ind = 0;
            //check if the name value pair exists
            if (nv.length == 2) {
                this.name = nv[0];
                this.value = nv[1];
                ind = 1;
            } else {
                throw new Exception(strings[11]+pairs+"");
            }

            //check other options of the cookies
            for (int i = ind; i < stringSet.length; i++) {
                String keyStr = stringSet[i];
                int delimIndex = keyStr.indexOf("");
                if (delimIndex != -1) {
                    String[] delim = keyStr.split("");
                    String key = delim[0].trim();
                    if (domainKey.equalsIgnoreCase(key)) {
                        this.domain = delim[1];

                        if (!this.domain.trim().isEmpty()) {
                            if (this.domain.charAt(0) != 46) {
                                this.domain = "" + this.domain;
                            }
                        }
                    } else if (pathKey.equalsIgnoreCase(key)) {
                        this.path = delim[1];
                    }
                } else if (secureKey.equalsIgnoreCase(keyStr)) {
                    this.secure = true;
                }
            }
        } catch (Exception e) {
            logger.error(strings[12] + e.getMessage(), e);
            throw new Exception(errorPrefix+pairs+"");
        }
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPath() {
        return this.path;
    }

    public boolean getSecure() {
        return this.secure;
    }

    @Override
    public String toString() {
        return strings[7] + this.name + strings[13] + this.value + strings[5] + this.domain + strings[9] + this.path + strings[6] + this.secure + "";
    }

    // decodes the packed string table
    static {
        String[] decoded = new String[15];
        int count = 0;
        String[] sources = {"", ""};
        int[] firstChunkLengths = {'\u0006', '\b'};
        int[] keys = {118, 108};
        int[] mask = {45, 32, 75, 90, 52, 116, 56};
        for (int pass = 0; pass < sources.length; pass++) {
            String source = sources[pass];
            int chunkLength = firstChunkLengths[pass];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[pass] ^ mask[j % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= source.length()) {
                    break;
                }
                chunkLength = source.charAt(pos);
            }
        }
        strings = decoded;
        errorPrefix = strings[10];
        logger = LogManager.getLogger(strings[1]);
    }
}
