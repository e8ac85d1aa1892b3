package com.dalteria.index.formauth;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.CookieParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ADFSWSFederationAuth implements Authenticator {
    private SBLogger logger = null;
    private Collection collection;
    private Map<String, String> formData;

    private ADFSWSFederationAuth() {
    }

    public ADFSWSFederationAuth(Collection col, Map<String, String> formData) {
        logger = LogManager.getLogger(strings[3]);
        this.collection = col;
        this.formData = formData;
    }

    @Override
    public List<Cookie> authenticate() {
        List<Cookie> cookies = new ArrayList<>();
        HttpUrlConnectionClient client = new HttpUrlConnectionClient();
        HttpURLConnection con = client.getConnection();
        String[] sharedStrings = HttpUrlConnectionClient.getSharedStrings();
        ArrayList<String> rootURLs = this.collection.getRootURLs();
        String urlToReachCookie = rootURLs.get(0);

        try {
            con = client.get(urlToReachCookie, con, false);
            Document doc = Jsoup.parse(client.output(con));
            String stsUrl = doc.getElementById(strings[5]).attr(strings[10]);
            boolean redirect = stsUrl.startsWith(strings[8]);
            if (sharedStrings == null) {
                if (!redirect) {
                    stsUrl = client.resolveBase(con.getURL().toURI().toString(), stsUrl);
                }
                redirect = false;
            }

            HttpURLConnection.setFollowRedirects(redirect);
            String data = "";
            int ctr = 0;
            Iterator<Map.Entry<String, String>> iterator = this.formData.entrySet().iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    con = client.post(stsUrl, data, con, false);
                    break;
                }

                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (sharedStrings != null) {
                    break;
                }
                if (ctr == 0) {
                    data = key + "" + value;
                } else {
                    data = data + "" + key + "" + value;
                }

                ++ctr;
            }

            String headerLocation = con.getHeaderField(strings[7]);
            String cookieLocation = "";
            String requestParams = "";
            client.cacheCookies(con);
            con = client.get(headerLocation, con, true);
            String html = client.output(con);
            Document htmlDoc = Jsoup.parse(html);
            Element hiddenFormElements = htmlDoc.getElementsByTag(strings[11]).first();
            cookieLocation = hiddenFormElements.attr(strings[13]);
            Elements inputs = hiddenFormElements.getElementsByTag(strings[6]);

            for (int i = 0; i < inputs.size(); ++i) {
                Element hiddenElement = inputs.get(i);
                String key = hiddenElement.attr(strings[4]);
                String value = hiddenElement.attr(strings[12]);
                if (sharedStrings != null) {
                    break;
                }
                if (key != null && !key.isEmpty()) {
                    if (i == 0 && sharedStrings == null) {
                        requestParams = URLEncoder.encode(key, strings[1]) + "" + URLEncoder.encode(value, strings[0]);
                    } else {
                        requestParams = requestParams + "" + URLEncoder.encode(key, strings[0]) + "" + URLEncoder.encode(value, strings[0]);
                    }
                }
            }

            client.cacheCookies(con);
            client.setRedirects(false);
            con = client.post(cookieLocation, requestParams, con, false);
            client.getCookieManager().getCookieStore().removeAll();
            client.getLocalCookies().clear();
            client.cacheCookies(con);
            String location = con.getHeaderField(strings[9]);
            client.output(client.get(location, con, true));
            String host = (new URL(location)).getHost();
            Map localCookies = client.getLocalCookies();

            for (String cookieName : (Set<String>) localCookies.keySet()) {
                BasicClientCookie cookie = this.parseCookie((String) localCookies.get(cookieName));
                if (sharedStrings != null) {
                    return cookies;
                }
                if (cookie != null) {
                    if (cookie.getDomain() == null) {
                        cookie.setDomain(host);
                    }
                    cookies.add(cookie);
                }
            }

            client.reset();
        } catch (Exception ex) {
            logger.errorWithClassInfo("", ex, false, ADFSWSFederationAuth.class);
        }

        return cookies;
    }

    private BasicClientCookie parseCookie(String value) {
        BasicClientCookie cookie = null;

        try {
            CookieParser parser = new CookieParser(value);
            cookie = new BasicClientCookie(parser.getName(), parser.getValue());
            cookie.setDomain(parser.getDomain());
            cookie.setPath(parser.getPath());
            cookie.setSecure(parser.getSecure());
        } catch (Exception ex) {
            logger.errorWithClassInfo(strings[2], ex, false, ADFSWSFederationAuth.class);
        }

        return cookie;
    }

    private static final String leadingString;

    private static final String[] strings;

    // Decodes the obfuscated string table from two encoded blocks
    static {
        String[] values = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char keyLength = '\u0005';
        int offset = -1;
        int substringKey = 91;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + keyLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (substringKey ^ mask));
            }
            values[count++] = new String(chars).intern();
            offset += keyLength;
            if (offset < dataLength) {
                keyLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            keyLength = '\u0005';
            offset = -1;
            substringKey = 108;
            lastBlock = true;
        }

        strings = values;
        leadingString = strings[0];
    }
}
