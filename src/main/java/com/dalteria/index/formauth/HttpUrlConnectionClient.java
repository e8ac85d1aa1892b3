package com.dalteria.index.formauth;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;

public class HttpUrlConnectionClient {

    SBLogger logger=null;
    private String userAgent;
    private CookieManager cookieManager;
    private Map<String, String> localCookies;
    private HttpURLConnection connection;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private static String[] flags;
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[44];
        int count = 0;
        setFlags(null);
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\f';
        int index = -1;
        int key = 18;
        boolean secondPart = false;

        // Each chunk is preceded by its length and XOR-decoded with the key and a 7-entry mask table.
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 53;
                        break;

                    case 1:
                        mask = 106;
                        break;

                    case 2:
                        mask = 5;
                        break;

                    case 3:
                        mask = 15;
                        break;

                    case 4:
                        mask = 100;
                        break;

                    case 5:
                        mask = 114;
                        break;

                    default:
                        mask = 112;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }

            // The remaining entries come from a second packed string with another key.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000e';
            index = -1;
            key = 75;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public HttpUrlConnectionClient() {

        userAgent = STRINGS[14];
        cookieManager = null;
        localCookies = new HashMap<>();
        connection = null;
        try {
            logger= LogManager.getLogger(STRINGS[24]);
            configureSsl();
            HttpURLConnection.setFollowRedirects(true);
        } catch (Exception e) {
            logger.errorWithClassInfo("",e,false, HttpUrlConnectionClient.class);
        }
    }

    private void configureSsl() throws Exception {
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // Keeps this client's own trust manager and hostname verifier for the HTTPS connections it opens.
        SSLContext sslcontext = SSLContext.getInstance(STRINGS[41]);
        sslcontext.init(null, new TrustManager[]{new PermissiveTrustManager(this)}, new SecureRandom());
        sslSocketFactory = sslcontext.getSocketFactory();

        hostnameVerifier = new AcceptAllHostnameVerifier(this);
    }

    private void applySsl(HttpURLConnection h) {
        if (h instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) h).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) h).setHostnameVerifier(hostnameVerifier);
        }
    }

    public HttpURLConnection get(String urlStr, HttpURLConnection connection, boolean isCookieReq) {
        String[] currentFlags = getFlags();
        try {
            logger.info("");
            logger.info(STRINGS[4]);
            logger.info(STRINGS[26] + urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection h = (HttpURLConnection)url.openConnection();
            applySsl(h);
            int code;
            try {
                connection = h;
                h.setRequestProperty(STRINGS[15], userAgent);
                h.setRequestProperty(STRINGS[33], STRINGS[10]);
                h.setRequestProperty(STRINGS[17], STRINGS[13]);

                // logged in place of the status code when the request is not sent
                code = isCookieReq ? 1 : 0;
            } catch (Exception e) {
                throw e;
            }

            if (currentFlags == null) {
                if (isCookieReq) {
                    List<HttpCookie> httpCookies = cookieManager.getCookieStore().getCookies();
                    logger.info(STRINGS[18] + httpCookies.size());
                    logger.info(STRINGS[38] + cookieNames(httpCookies));
                    logger.info(STRINGS[0] + StringUtils.join(cookieNames(httpCookies), ""));

                    h.setRequestProperty(STRINGS[2], StringUtils.join(httpCookies, ""));
                }
                code = connection.getResponseCode();
            }

            logger.info(STRINGS[28] + code);
            logger.info(STRINGS[19] + connection.getResponseMessage());
        } catch (Exception e) {
            logger.errorWithClassInfo("",e,false, HttpUrlConnectionClient.class);
        }
        logger.info(STRINGS[31]);
        logger.info("");

        return connection;
    }

    public HttpURLConnection post(String postUrl, String payload, HttpURLConnection connection, boolean isCookieReq) {
        String[] currentFlags = getFlags();
        try {
            logger.info("");
            logger.info(STRINGS[21]);
            logger.info(STRINGS[1] + postUrl);
            logger.info(STRINGS[22] + payload.length());


            URL url = new URL(postUrl);
            HttpURLConnection h = (HttpURLConnection)url.openConnection();
            applySsl(h);
            request:
            {
                try {
                    connection = h;
                    h.setRequestMethod(STRINGS[5]);
                    h.setRequestProperty(STRINGS[8], STRINGS[20]);
                    h.setRequestProperty(STRINGS[9], STRINGS[3]);
                    h.setRequestProperty(STRINGS[30], userAgent);

                    if (currentFlags != null) {
                        break request;
                    }
                    if (isCookieReq) {
                        List<HttpCookie> httpCookies = cookieManager.getCookieStore().getCookies();
                        logger.info(STRINGS[12] + httpCookies.size());
                        logger.info(STRINGS[23] + cookieNames(httpCookies));
                        logger.info(STRINGS[43] + StringUtils.join(cookieNames(httpCookies), ""));

                        String cookie_header = "";

                        for (int i = 0; i < httpCookies.size(); i++) {

                            HttpCookie httpCookie = httpCookies.get(i);

                            String key = httpCookie.getName();
                            String value = httpCookie.getValue();

                            try {
                                if (currentFlags != null) {
                                    break request;
                                }
                                if (i == 0) {
                                    cookie_header = key + "" + value;
                                } else {
                                    cookie_header = cookie_header + "" + key + "" + value;
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                        }

                        h.setRequestProperty(STRINGS[34], StringUtils.join(httpCookies, ""));
                    }
                    h.setDoOutput(true);
                } catch (Exception e) {
                    throw e;
                }
            }

            OutputStream wr = connection.getOutputStream();
            wr.write(payload.getBytes());
            wr.flush();
            wr.close();
            int responseCode = connection.getResponseCode();

            logger.info(STRINGS[32] + responseCode);
            logger.info(STRINGS[6] + connection.getResponseMessage());

            connection.getHeaderFields().forEach((k, v) -> {
                logger.info(k + "" + (STRINGS[25].equalsIgnoreCase(k) ? v.size() : v));
            });
            logger.info("");

        } catch (Exception e) {
            logger.errorWithClassInfo("",e,false, HttpUrlConnectionClient.class);
        }
        logger.info(STRINGS[35]);
        logger.info("");

        return connection;
    }

    public String output(HttpURLConnection connection) {
        logger.info(STRINGS[42] + connection.getReadTimeout());
        String[] currentFlags = getFlags();
        logger.info(STRINGS[29] + connection.getConnectTimeout());
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), STRINGS[7]));
            String line;
            while (true) {
                if ((line = in.readLine()) == null) {
                    in.close();
                    break;
                }
                try {
                    sb.append(line);

                    if (currentFlags != null) {
                        break;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error(STRINGS[11] + e.getMessage(), e);
        }
        logger.info("");
        logger.info(STRINGS[27] + sb);
        logger.info("");

        return sb.toString();
    }

    public String error(HttpURLConnection connection) {
        String[] currentFlags = getFlags();
        StringBuffer sb = new StringBuffer();
        try  {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            String line;

            while (true) {
                if ((line = in.readLine()) == null) {
                    in.close();
                    break;
                }
                try {
                    sb.append(line);
                    if (currentFlags != null) {
                        break;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error(STRINGS[40] + e.getMessage(),e);
        }
        logger.info("");
        logger.info(STRINGS[36] + sb);
        logger.info("");

        return sb.toString();
    }

    public void cacheCookies(HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get(STRINGS[25]);
        String[] currentFlags = getFlags();
        if (cookies == null) {
            return;
        }
        for (String each : cookies) {
            List<HttpCookie> allcookies = null;
            logger.info(STRINGS[39] + cookieNames(HttpCookie.parse(each)));

            allcookies = HttpCookie.parse(each);
            String key = each.substring(0, each.indexOf(""));
            localCookies.put(key, each);

            cookieManager.getCookieStore().add(null, allcookies.get(0));

            if (currentFlags != null) {
                break;
            }
        }
    }

    /** The names of the given cookies, for logs that leave out their values. */
    static List<String> cookieNames(List<HttpCookie> cookies) {
        return cookies.stream().map(HttpCookie::getName).toList();
    }

    public String resolveBase(String bUrl, String rUrl) {

        logger.info(STRINGS[37] + bUrl);
        logger.info(STRINGS[16] + rUrl);
        return bUrl.substring(0, bUrl.indexOf("", 8)) + rUrl;
    }

    public CookieManager getCookieManager () {
        return cookieManager;
    }
    public Map<String, String> getLocalCookies () {
        return localCookies;
    }
    public HttpURLConnection getConnection () {
        return connection;
    }

    /**
     * Sets whether HTTP redirects are followed.
     *
     * <p>Implemented via {@link HttpURLConnection#setFollowRedirects}, a
     * static method, so it applies to all connections, not only this client.
     */
    public void setRedirects(boolean flag) {
        HttpURLConnection.setFollowRedirects(flag);
    }

    /** Re-enable default redirect following. */
    public void reset() {
        HttpURLConnection.setFollowRedirects(true);
    }

    public static void setFlags(String[] flags) {
        HttpUrlConnectionClient.flags = flags;
    }
    public static String[] getFlags() {
        return flags;
    }

    /** The flags, as the guard of the form authenticators reads them (null until set). */
    public static String[] getSharedStrings() {
        return flags;
    }

}
