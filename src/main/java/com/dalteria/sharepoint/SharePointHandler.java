/*
 * Lists a SharePoint folder through a REST call and downloads single files, sending each request
 * over the shared HTTP client with a cookie from a freshly built authentication handler.
 * getRequestSP and downloadFile both call createAuthHandler, which builds a handler only for LIVE;
 * any other mode raises IllegalStateException before a request is sent. Header names, URL parts
 * and log text come from the strings table, which the static initializer fills through unpack and
 * decode before any method can run. Listing JSON is mapped onto SharePointResponse, and a
 * downloaded body is written to a temp file described by a SharePointFileResponse.
 */
package com.dalteria.sharepoint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.sharepoint.SharePointFileResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FilenameUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class SharePointHandler implements Serializable {

    /** How the handler signs in to SharePoint; only LIVE (claims sign-in through Microsoft online) is handled here. */
    public enum SPAuthMode {
        NTLM, BASIC, FORMS, LIVE
    }

    private static final String siteAuthPath;
    /**
     * Transient, so Java serialization skips it and a deserialized copy holds null here, as it
     * does for scheduler.
     */
    transient CloseableHttpClient httpClient = null;
    private String siteUrl;
    private String username;
    private String password;
    private SPAuthMode authMode;
    /**
     * Single-thread scheduler created per handler and handed to every SAML handler that
     * createAuthHandler builds.
     */
    private transient ScheduledExecutorService scheduler;
    public static final String UNSUPPORTED_AUTHENTICATIONMODE;
    private static SBLogger logger;
    private static final String[] strings;

    static {
        // Eighteen slots must hold the chunks of both packed texts; the count returned by the
        // first unpack is where the second one starts writing.
        String[] table = new String[18];
        int count = unpack("", 21, table, 0);
        unpack("", 118, table, count);
        strings = table;
        siteAuthPath = strings[13];
        UNSUPPORTED_AUTHENTICATIONMODE = strings[14];
        logger = LogManager.getLogger(strings[8]);
    }

    // Splits the packed text into length-prefixed chunks and decodes each into the table.
    private static int unpack(String packed, int key, String[] table, int count) {
        // The first chunk is always 3 chars long; the char right after each chunk gives the length
        // of the next one. For a packed text of length 8 whose char at index 3 has code 4, chars 0
        // to 2 form chunk one, chars 4 to 7 form chunk two, and index 8 ends the loop with count
        // raised by 2.
        int length = packed.length();
        int chunkLength = 3;
        int index = -1;
        while (true) {
            index++;
            table[count++] = decode(packed.substring(index, index + chunkLength), key);
            if ((index += chunkLength) < length) {
                chunkLength = packed.charAt(index);
            } else {
                return count;
            }
        }
    }

    /**
     * Each char is XORed with key ^ mask, where mask cycles through seven values by position; for
     * key 21 at position 8, i % 7 is 1, so the char is XORed with 21 ^ 123 = 110. XOR undoes
     * itself, so the same routine turns plain text into packed form.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 38;
                    break;
                case 4:
                    mask = 46;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public SharePointHandler(String siteURL, String username , String password , SPAuthMode authMode , CloseableHttpClient httpClient) {
        this.siteUrl = siteURL;
        this.username = username;
        this.password = password;
        this.authMode = authMode;
        this.httpClient = httpClient;
        // Every handler starts its own scheduler thread here, whichever mode it is given.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }
    public SharePointResponse getRequestSP(String path) throws IOException {
        // Two table values, compared ignoring case, return null without sending any request.
        if(path.equalsIgnoreCase(strings[10])) {
            return null;
        }else if (path.equalsIgnoreCase(strings[15])){
            return null;
        }
        // replaceAll treats the pattern as a regex and the replacement as a regex replacement, so
        // a $ or \ in the table value would be interpreted.
        path = path.replaceAll(" ",strings[0]);
        // The escaped path is put into a template from the table at its placeholder, then appended
        // to siteUrl.
        path = strings[17].replace(strings[9],path);

        String apiUrl = siteUrl + path;

        HttpGet httpget = new HttpGet(apiUrl);
        // Authentication runs again on every call, because a new handler is built each time.
        FormsAuthenticationHandler formsAuthenticationHandler = createAuthHandler();
        if(formsAuthenticationHandler!=null){
            httpget.setHeader(strings[12],formsAuthenticationHandler.authenticate().getCookie());
        } else{
            throw new IllegalStateException(strings[5]);
        }
        httpget.addHeader(strings[4], strings[11]);
        SharePointResponse spResponse = null;
        // The response is closed in finally even when reading or parsing fails.
        CloseableHttpResponse spRes = httpClient.execute(httpget);
        try {
            HttpEntity entity2 = spRes.getEntity();
            if (entity2 != null) {
                String apiOutput = EntityUtils.toString(entity2);
                ObjectMapper mapper = new ObjectMapper();
                try
                {
                    // Mapping and other JSON failures are logged with the URL and leave the result
                    // null; JsonMappingException extends JsonProcessingException, so its catch
                    // must stay first.
                    spResponse = mapper.readValue(apiOutput, SharePointResponse.class);
                } catch (JsonMappingException e) {
                    logger.info(strings[6]+apiUrl);
                } catch (JsonProcessingException e) {
                    logger.info(strings[7]+apiUrl);
                }
            }
        } catch(Exception e)
        {
            // failures while reading the body are ignored; whatever was parsed is returned
        }
        finally {
            spRes.close();
        }
        return spResponse;
    }

    public SharePointFileResponse downloadFile(SharePointFileObject spFile) throws IOException {
        String serverRelativeUrl = spFile.getServerRelativeUrl();
        serverRelativeUrl  = serverRelativeUrl.replaceAll(" ", strings[16]);
        // The base is a table prefix, not siteUrl, with spaces replaced as in getRequestSP.
        String apiUrl = strings[3] + serverRelativeUrl;
        logger.info(apiUrl);
        HttpGet httpget = new HttpGet(apiUrl);
        FormsAuthenticationHandler formsAuthenticationHandler = createAuthHandler();
        if(formsAuthenticationHandler!=null){
            String cookie = formsAuthenticationHandler.authenticate().getCookie();
            httpget.setHeader(strings[1],cookie);
        }
        else{
            throw new IllegalStateException(UNSUPPORTED_AUTHENTICATIONMODE);
        }
        CloseableHttpResponse response = httpClient.execute(httpget);
        // The temp file exists before the status is checked, so a non-200 reply leaves an empty
        // file that the caller must delete. The prefix must be at least three chars, so a name
        // like "ab.txt" throws IllegalArgumentException; the suffix carries no dot, so
        // "report.pdf" gives a name ending in "pdf", and a name without extension gives an empty
        // suffix.
        File localFile = File.createTempFile(FilenameUtils.removeExtension(spFile.getName()),"" + FilenameUtils.getExtension(spFile.getName()));
        SharePointFileResponse sharePointFileResponse = new SharePointFileResponse();
        sharePointFileResponse.setSpUrl(apiUrl);
        sharePointFileResponse.setLocalSpFile(localFile);
        try (FileOutputStream fos = new FileOutputStream(localFile)) {
            int responseCode = response.getCode();
            sharePointFileResponse.setResponseCode(responseCode);
            // Only a 200 reply copies the body and the content type; other codes are just
            // recorded.
            if (responseCode == 200) {
                // If the header appears more than once, the last match wins.
                for (Header header : response.getHeaders()) {
                    if (header.getName().equalsIgnoreCase(strings[2])) {
                        sharePointFileResponse.setContentType(header.getValue());
                    }
                }
                InputStream in = response.getEntity().getContent();
                int b;
                // Bytes are copied one at a time, with no buffer.
                while((b = in.read()) != -1) {
                    fos.write(b);
                }
                in.close();
            }
            // Reached for non-200 codes too; an IOException thrown earlier skips it and returns
            // the response without the file object.
            sharePointFileResponse.setSharePointFileObject(spFile);
        } catch(IOException e)
        {
            // I/O failures are ignored; the partially filled response is returned
        }
        finally {
            response.close();
        }
        return sharePointFileResponse;
    }


    private FormsAuthenticationHandler createAuthHandler() {
        // only the fourth authentication mode builds a handler
        switch (authMode.ordinal()) {
            case 0:
            case 1:
            case 2:
                return null;
            case 3:
                // The handshake manager gets the site URL and credentials, and the SAML handler
                // also receives this handler's scheduler.
                LiveAuthenticationHandshakeManager handshakeManager = new LiveAuthenticationHandshakeManager.Builder(this.siteUrl, this.username, this.password).build();

                return new SamlAuthenticationHandler.Builder(username, password, scheduler, handshakeManager).build();
            default:
                throw new IllegalStateException(UNSUPPORTED_AUTHENTICATIONMODE + authMode);
        }
    }
}
