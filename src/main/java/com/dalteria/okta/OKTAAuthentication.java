/*
 * Loads a YAML settings file from the web application's WEB-INF directory into a map when an
 * instance is constructed. Accessor methods then read single settings from that map, using keys
 * taken from a static string table and falling back to defaults for some of them. Those settings
 * build an Okta API client configuration, which is used to check the API, to authenticate a user
 * name and password, and to turn a user profile attribute into numeric collection IDs that are
 * resolved to collection file names. The static initializer must finish first, because every key,
 * default and logger name comes from lookupStrings. The main method verifies an access token and
 * logs its claims.
 */
package com.dalteria.okta;

import com.okta.jwt.AccessTokenVerifier;
import com.okta.jwt.Jwt;
import com.okta.jwt.JwtVerificationException;
import com.okta.jwt.JwtVerifiers;
import com.okta.sdk.clients.AuthApiClient;
import com.okta.sdk.clients.UserApiClient;
import com.okta.sdk.framework.ApiClientConfiguration;
import com.okta.sdk.models.auth.AuthResult;
import com.okta.sdk.models.users.User;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Class for validating Okta integration
 */
public class OKTAAuthentication {

    /**
     * Parsed YAML settings. The map stays null if the file is missing on the first load, and the
     * accessors that dereference it assume it has been loaded.
     */
    private Map<String, Object> config = null;
    private static final String attributeSeparatorKey;
    public static final String OKTA_CONFIGURATION;
    private static String delimiter;
    private static final SBLogger errorLogger;
    private static final SBLogger infoLogger;
 /**
  * Table of 24 slots filled by the static block. Every key, default and logger name in the class
  * is an index into it, so those indices depend on the order in which the slots are filled.
  */
 private static final String[] lookupStrings;

    // Decodes the encoded string table
    static {
        // Both loops fill slots in order through the shared count. Producing more than 24 segments
        // in total would throw ArrayIndexOutOfBoundsException during class initialization.
        String[] decoded = new String[24];
        int count = 0;

        String blob = "";
        int length = blob.length();
        // Only the first segment's length is fixed here, and every later segment is preceded by
        // one char that holds its length. For example, pos goes from -1 to 0, the segment covers
        // [0, 20) and pos becomes 20. If text remains, the char at 20 gives the next length, and
        // the next pass starts reading at 21.
        char segmentLength = '\u0014';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decodeSegment(blob.substring(pos, pos + segmentLength), 71);
            pos += segmentLength;
            if (pos >= length) {
                break;
            }
            segmentLength = blob.charAt(pos);
        }

        // The second table starts with a different fixed length and uses key 67, and its segments
        // fill the slots after those of the first table.
        blob = "";
        length = blob.length();
        segmentLength = '\u001d';
        pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decodeSegment(blob.substring(pos, pos + segmentLength), 67);
            pos += segmentLength;
            if (pos >= length) {
                break;
            }
            segmentLength = blob.charAt(pos);
        }

        lookupStrings = decoded;
        attributeSeparatorKey = lookupStrings[10];
        OKTA_CONFIGURATION = lookupStrings[9];
        delimiter = "";
        // The loggers are created here, so any code that logs relies on this block having
        // completed.
        errorLogger = LogManager.getLogger(lookupStrings[13]);
        infoLogger = LogManager.getLogger(lookupStrings[6]);
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by position
     * modulo 7. Because XOR undoes itself, applying the same key and positions again restores the
     * input. The result is interned.
     */
    private static String decodeSegment(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 4;
                    break;
                case 4:
                    mask = 70;
                    break;
                case 5:
                    mask = 61;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

 public OKTAAuthentication(){
        // Settings are loaded eagerly, so each new instance reads the file again.
        this.config = getConfig();
 }

    public Map<String, Object> getConfig() {
       // The path is the real base path, then the WEB-INF path, then the file name from the table,
       // joined with the platform separator.
       String file = CollectionManager.getRealBasePath()+File.separator+CollectionManager.getWebInfPath() + File.separator + lookupStrings[12];
       try {
           FileInputStream fs = new FileInputStream(new File(file));
           // SafeConstructor limits the loaded YAML to standard Java types such as maps, lists and
           // scalars, so the result can be assigned as a map.
           Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
           this.config = yaml.load(fs);
       } catch (FileNotFoundException e) {
            errorLogger.errorWithClassInfo("", e, false,OKTAAuthentication.class);
       }
       return this.config;
    }

    public String getURL(){
        // When the key is absent, the default string from the table is used, and the value is
        // always converted with toString.
        return this.config.getOrDefault(lookupStrings[1],lookupStrings[11]).toString();
    }
    public String getApiKey(){
        return this.config.getOrDefault(lookupStrings[2],lookupStrings[8]).toString();
    }

    public String getAttribute(){
        // No default is used here, so the key must be present in the file or toString is called on
        // null.
        return this.config.get(lookupStrings[4]).toString();
    }

    public String getAttributeSeperator(){
        return this.config.get(lookupStrings[10]).toString();
    }

    public boolean getAuthAD(){
        // Boolean.parseBoolean yields true only for the text "true" in any letter case. Any other
        // value gives false.
        return Boolean.parseBoolean(this.config.getOrDefault(lookupStrings[5],lookupStrings[15]).toString());
    }
    public ApiClientConfiguration getAPIClientConfig(){
        // A new client configuration is built on every call from the current URL and API key.
        return new ApiClientConfiguration(getURL(), getApiKey());
    }

 public String getAuthClaimsField(){
     return this.config.getOrDefault(lookupStrings[7],lookupStrings[20]).toString();
 }
    public String getAuthDomain(){
        return this.config.getOrDefault(lookupStrings[0],"").toString();
    }

    public boolean testAPI(){
        boolean status = false;
        // Uses the configuration of the instance held by CollectionManager rather than this
        // object's own map.
        ApiClientConfiguration apiClientConfig = CollectionManager.getInstance().getOktaAuthentication().getAPIClientConfig();
        UserApiClient userApiClient = new UserApiClient(apiClientConfig);
        try {
            // The API counts as reachable only when the current user comes back with a non-null
            // id. An IOException is logged and leaves the result false.
            if (userApiClient.getMyUser().getId() != null) {
                status = true;
            }
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false,OKTAAuthentication.class);
        }
        return status;
    }

    public boolean authenticate(String userName, String password) {
        boolean status = false;
        // Empty strings skip the remote call and return false. A null argument throws
        // NullPointerException from equals.
        if(!userName.equals("") && !password.equals("")) {
            try {
                ApiClientConfiguration apiClientConfig = this.getAPIClientConfig();
                AuthApiClient authApiClient = new AuthApiClient(apiClientConfig);
                AuthResult result = authApiClient.authenticate(userName, password, "");
                Map<String, Object> embedded = result.getEmbedded();
                for (String key : embedded.keySet()) {
                    // Every embedded and unmapped value of the result is written to the info log.
                    infoLogger.info(embedded.get(key));
                }
                Map<String, Object> unmapped = result.getUnmapped();
                for (String key : unmapped.keySet()) {
                    infoLogger.info(unmapped.get(key));
                }
                // Success means the returned status matches the table entry, ignoring case. An
                // IOException forces false.
                status = result.getStatus().equalsIgnoreCase(lookupStrings[14]) || status;
            } catch (IOException e) {
                infoLogger.errorWithClassInfo("", e, false,OKTAAuthentication.class);
                status = false;
            }
        }
        return status;
    }
    public List<String> getCids(String userName){
            List<String> cids= new ArrayList<>();
            String attrValue = "";
            try {
                ApiClientConfiguration apiClientConfig = CollectionManager.getInstance().getOktaAuthentication().getAPIClientConfig();
                UserApiClient userApiClient = new UserApiClient(apiClientConfig);
                User user = userApiClient.getUser(userName);
                Map<String, Object> unmapped = user.getProfile().getUnmapped();
                for (String key : unmapped.keySet()) {
                    // Look for the configured attribute in the user's profile
                   if(key.equalsIgnoreCase(getAttribute())){
                       attrValue = String.valueOf(unmapped.get(key));
                       break;
                   }
                }
                if(attrValue.contains(getAttributeSeperator())) {
                    if (this.config == null) {
                        return cids;
                    }
                    String seperator = getAttributeSeperator();
                    if (seperator != null) {
                        seperator = getAttributeSeperator();
                        // String.split treats the separator as a regular expression. For example,
                        // the value "3,7" with the separator "," looks up collections 3 and 7 and
                        // adds the file names of those that exist.
                        String[] split = attrValue.split(seperator);
                        for (String attrVal : split) {
                            // Integer.parseInt throws NumberFormatException for non-numeric parts,
                            // and that exception is not caught here.
                            Collection dataCollection = CollectionManager.getInstance().getCollection(Integer.parseInt(attrVal));
                            if (dataCollection != null) {
                                cids.add(dataCollection.getFileName());
                            }
                        }
                    }
                }else{
                    // A value without the separator is parsed as a single collection ID.
                    Collection dataCollection = CollectionManager.getInstance().getCollection(Integer.parseInt(attrValue));
                    if (dataCollection != null) {
                        cids.add(dataCollection.getFileName());
                    }
                }
            } catch (IOException e) {
                errorLogger.error(OKTAAuthentication.lookupStrings[18] + e.getMessage(), e);
            }
            return cids;
    }

    public String[] getCids(){
        // A 100-slot array of nulls is returned when the map is null or the table key at index 23
        // is absent.
        String[] str = new String[100];
        Object attributeVal = "";
        if (this.config == null) {
           return str;
        }else {
            attributeVal = this.config.get(lookupStrings[23]);
            if(attributeVal != null){
                attributeVal=this.config.get(lookupStrings[10]);
                String s = attributeVal.toString();
                String[] split = OKTAAuthentication.delimiter.split(s);
                str = split;
            }
        }
        return str;
    }
    // Loggers shared with the login servlet (null before they are set)
    private static SBLogger[] loggers;

    /**
     * Returns the same array reference that was stored, or null before setLoggers is called.
     */
    public static SBLogger[] getLoggers() {
        return loggers;
    }

    public static void setLoggers(SBLogger[] l) {
        loggers = l;
    }

    public static void main(String[] args) {
        // The verifier uses an issuer and audience from the table and a one-second connection
        // timeout for fetching keys.
        AccessTokenVerifier verifier = JwtVerifiers.accessTokenVerifierBuilder()
                .setIssuer(OKTAAuthentication.lookupStrings[16])
                .setAudience(OKTAAuthentication.lookupStrings[19])
                .setConnectionTimeout(Duration.ofSeconds(1))
                .build();
        try {
            Jwt jwt = verifier.decode(OKTAAuthentication.lookupStrings[21]);
            Map<String, Object> claims = jwt.getClaims();
            SBLogger log = LogManager.getLogger(OKTAAuthentication.lookupStrings[3]);
            for (String key : claims.keySet()) {
                String value = String.valueOf(claims.get(key));
                // Each claim is logged as its key, a table separator and its value as text.
                log.info( key+OKTAAuthentication.lookupStrings[17]+value);
            }
        } catch (JwtVerificationException e) {
            // A failed decode or verification is logged together with the exception's message.
            errorLogger.error(OKTAAuthentication.lookupStrings[22] + e.getMessage(), e);
        }
    }
}
