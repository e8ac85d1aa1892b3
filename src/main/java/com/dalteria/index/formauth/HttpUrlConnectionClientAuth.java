/*
 * Logs in through a web form before crawling and returns the session cookies. It opens the
 * collection's first root URL, URL-encodes the configured form fields into a body and posts it to
 * a URL taken from the scanner settings. The static block fills a table of strings when the class
 * loads. The constructor and authenticate take the logger name, charset names, property key and
 * log prefixes from that table.
 */
package com.dalteria.index.formauth;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

public class HttpUrlConnectionClientAuth implements Authenticator {


    private Collection collection;
    private Map<String, String> formData;
    private HttpUrlConnectionClient client;
    private SBLogger logger;
    private HttpUrlConnectionClientAuth(){

    }

	public HttpUrlConnectionClientAuth( Collection col, Map<String, String> formParam ){
        logger = LogManager.getLogger(new String(base64DecodeChars[ 1 ]));
        this.collection = col;
        this.formData = formParam;
		client = new HttpUrlConnectionClient();
	}
    @Override
    public List<Cookie> authenticate() {
        HttpUrlConnectionClient client = new HttpUrlConnectionClient();
        HttpURLConnection conn = client.getConnection();
        // The connection from this GET is passed to the POST, and both go through the same local
        // client, so its cookie manager holds whatever it stored from the exchange.
        HttpURLConnection connection = client.get((String) collection.getRootURLs().get( 0 ), conn, false);
        String data = "";
        try {
            for ( Map.Entry<String, String> entry : formData.entrySet() ) {
                String key = entry.getKey();
                String value = entry.getValue();
                // The first pair gets no leading separator, and each later pair is appended after
                // one.
                if ( data.isEmpty() ) {
                    data += URLEncoder.encode( key, new String( base64DecodeChars[ 2 ] ) ) + ( "" ) + URLEncoder.encode( value, new String( base64DecodeChars[ 8 ] ) );
                } else {
                    data += ( "" ) + URLEncoder.encode( key, new String( base64DecodeChars[ 8 ] ) ) + ( "" ) + URLEncoder.encode( value, new String( base64DecodeChars[ 8 ] ) );
                }
            }
        } catch ( Exception ex ) {
            // An encoding failure is only logged, so the POST still goes out with the pairs built
            // so far.
            logger.error( new String( base64DecodeChars[ 7 ] ) + ex.getMessage(), ex );
        }
        String url = collection.getScannerSettings().getProperty( new String( base64DecodeChars[ 6 ] ) );
        client.post(url, data, connection, false);
        List<HttpCookie> cookies = client.getCookieManager().getCookieStore().getCookies();
        logger.info(new String( base64DecodeChars[ 0 ] ) + cookies.size());
        logger.info(new String( base64DecodeChars[ 10 ] ) + HttpUrlConnectionClient.cookieNames(cookies));
        logger.info(new String( base64DecodeChars[ 5 ] ) + StringUtils.join(HttpUrlConnectionClient.cookieNames(cookies),""));
        logger.info(new String( base64DecodeChars[ 9 ] ) + cookies.size());
        logger.info(new String( base64DecodeChars[ 4 ] ) + HttpUrlConnectionClient.cookieNames(cookies));
        List<Cookie> cookieList = new ArrayList<>();
        // Only name, value, domain, path and the secure flag are copied, so attributes such as
        // expiry are dropped in the converted cookies.
        for ( HttpCookie cookie : cookies ) {
            logger.info(new String( base64DecodeChars[ 3 ] ) + cookie.getName());
            BasicClientCookie basicClientCookie = new BasicClientCookie( cookie.getName(), cookie.getValue() );
            basicClientCookie.setDomain( cookie.getDomain() );
            basicClientCookie.setPath( cookie.getPath() );
            basicClientCookie.setSecure( cookie.getSecure() );
            cookieList.add( basicClientCookie );
        }
        return cookieList;
    }

    private final static String base64DecodeChars[];
    private static final String CHARSET;

    // Decodes the obfuscated string table: two encoded blocks, each split into
    // length-prefixed chunks and XOR-ed with a block key and a 7-entry mask.
    static {
		String[] decoded = new String[11];
		int count = 0;
		String base64 = "";
		int in_len = base64.length();
		int len = 13;
		int i = -1;
		int key = 69;
		boolean lastBlock = false;
		while(true){
			i++;
			// Takes the next chunk of len characters. The first chunk of each block uses the fixed
			// length set before the loop.
			char[] array = base64.substring(i,i+len).toCharArray();
			for (int pos = 0; pos < array.length; pos++) {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 6;
						break;
					case 1:
						mask = 12;
						break;
					case 2:
						mask = 7;
						break;
					case 3:
						mask = 99;
						break;
					case 4:
						mask = 68;
						break;
					case 5:
						mask = 34;
						break;
					default:
						mask = 123;
						break;
				}
				// Each character is XOR-ed with key ^ mask, and the mask cycles over seven values
				// by position; for example, position 0 with key 69 uses 69 ^ 6 = 67.
				array[pos] = (char) (array[pos] ^ (key ^ mask));
			}
			decoded[count++]=new String(array).intern();
			i+=len;
			if (i < in_len) {
				// The character just past a chunk gives the length of the next chunk.
				len=base64.charAt(i);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// Once the first block is used up, the second block is decoded with key 38 and a
			// starting length of 15, and lastBlock makes the loop stop after it.
			base64 = "";
			in_len = base64.length();
			len=15;
			i = -1;
			key = 38;
			lastBlock = true;
		}
		base64DecodeChars = decoded;
		CHARSET = base64DecodeChars[8];
	}
}
