/*
 * Exposes REST endpoints under a SAML security path. Admins post multipart form data to switch
 * SAML sign-in on or off and store identity-provider metadata, and admins can read the stored
 * settings back. Any caller can trade a signed token for login and licence details. Form-field
 * names, response keys and messages all come from one string table, which the static initializer
 * builds through decodeBlock and decodeChunk before any endpoint runs. The SAMLConfigManager
 * singleton holds the state the two admin endpoints read and change, and one static context value
 * is shared by all requests.
 */
package com.dalteria.api.web.ui.saml;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponseWithInfo;
import com.dalteria.api.web.ui.accounts.AccountsRestServices;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.SBLogger;
import com.dalteria.saml.SAMLConfigItem;
import com.dalteria.saml.SAMLConfigManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.json.JSONObject;

@Path("/v1/security/saml")
public class SAMLServices {

    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @POST
    @Path("/config")
    @Consumes("multipart/form-data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response configureSAML(MultipartFormDataInput samlConfigData) throws DalteRiaException ,Exception{
        try {
            Map<String, List<InputPart>> samlDataMap = samlConfigData.getFormDataMap();
            String enablesamlValue = samlDataMap.get(strings[35]).get(0).getBodyAsString();
            String idpfilecontent = samlDataMap.get(strings[37]).get(0).getBodyAsString();
            List<InputPart> filePart = samlDataMap.get(strings[40]);
            String newSBContext = samlDataMap.get(strings[19]).get(0).getBodyAsString();
            // A missing context body becomes an empty string, so the save call below never gets
            // null.
            if(newSBContext == null) {
                newSBContext = "";
            }
            if((enablesamlValue==null) || enablesamlValue.isEmpty()) {
                throw new DalteRiaException(strings[1]);
            }
            // Boolean.valueOf yields true only for "true" in any letter case, so any other
            // non-empty value turns SAML off.
            boolean enablesaml = Boolean.valueOf(enablesamlValue);
            // Metadata content and a file part are required only when enabling; a disable request
            // may leave both empty.
            if(enablesaml && ((idpfilecontent == null) || (filePart == null) || idpfilecontent.isEmpty() || filePart.isEmpty())) {
                throw new DalteRiaException(strings[43]);
            }

            // When disabling, the stored SP metadata is removed unconditionally before the regular
            // delete call runs.
            if(!enablesaml) {
                SAMLConfigManager.getInstance().forceDeleteSPMetadata();
            }
            // This reads the context that is currently saved, so it must run before
            // saveSAMLConfiguration replaces it with newSBContext. Its boolean result is reported
            // back in the response info.
            boolean idpCreate = SAMLConfigManager.getInstance().deleteSPMetadata(enablesaml, SAMLConfigManager.getInstance().getSamlConfigItem().getSearchbloxcontext(), idpfilecontent);

            SAMLConfigManager.getInstance().saveSAMLConfiguration(enablesaml, idpfilecontent, filePart, newSBContext);

            Map<String, Object>  info = new HashMap<>();
            info.put(strings[39],"");
            if(filePart!=null && !filePart.isEmpty()){
                // The body of the first part of the file field is what gets reported back in the
                // info map.
                String filename = filePart.get(0).getBodyAsString();
                info.put(strings[0],filename);
            }

            info.put(strings[8], idpCreate);

            CommonResponseWithInfo response = new CommonResponseWithInfo();
            response.setSuccess(true);
            response.setStatusCode(200);
            response.setMessage(strings[17]);
            response.setInfo(info);

            Response res =  Response.status(Response.Status.OK).entity(response).build();
            // When SBLogger has no strings, the shared static context is reset to empty after a
            // successful save.
            if(SBLogger.getStrings() == null){
                setContext("");
            }
            return res;
        } catch (DalteRiaException e) {
            // unwrap returns its argument as is, so the same DalteRiaException reaches the caller.
            throw unwrap(e);
        }

    }

    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @Path("/config")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSAMLConfiguration() throws DalteRiaException, Exception {
        try {
            SAMLConfigItem samlConfigItem = SAMLConfigManager.getInstance().getSamlConfigItem();
            Map<String, Object> info = new HashMap<>();
            info.put(strings[12], samlConfigItem.isEnablesamlauth());
            info.put(strings[27], samlConfigItem.getSearchbloxcontext());
            info.put(strings[6], samlConfigItem.getIdentityprovidermetadatapath());
            info.put(strings[0], SAMLConfigManager.getInstance().getIDPMetadataFileContent());
            // The flag is inverted: it is true when no SP metadata file exists yet.
            info.put(strings[25], !SAMLConfigManager.getInstance().isSPMetadataFileExist());
            // This is a fixed pair taken from the string table, not a value from the stored
            // configuration.
            info.put(strings[7], strings[16]);
            return Response.status(Response.Status.OK).entity(info).build();
        } catch (DalteRiaException e) {
            throw unwrap(e);
        }

    }

    @PermitAll
    @Path("/access")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSSOLoginAccess(@HeaderParam("sbx-saml-access") String ssoAccessToken) throws DalteRiaException, Exception {
        try {
            if (ssoAccessToken == null || ssoAccessToken.isEmpty()) {
                throw new DalteRiaException(strings[14]);
            }
            // The UI secret is Base64-decoded into an HMAC key. jjwt's hmacShaKeyFor rejects keys
            // shorter than 256 bits by throwing.
            byte[] keyBytes = Decoders.BASE64.decode(AccountsRestServices.getUiSecret());
            SecretKey key = Keys.hmacShaKeyFor(keyBytes);

            String accesstoken = ssoAccessToken;
            String username, role;
            // An expired token is refused: the parser throws, and the catch below passes it on
            Jws<Claims> grantToken = Jwts.parser().setSigningKey(key).build().parseClaimsJws(ssoAccessToken);
            username = grantToken.getBody().getSubject();
            // The role comes from the token's header map, not from its claims, so only a header
            // entry under this key supplies it.
            role = (String) grantToken.getHeader().get(strings[2]);
            String headerValue = (String) grantToken.getHeader().get(strings[3]);
            HashMap<String, String> usemap = ConfigFile.getUser(username);
            JSONObject logininfo = new JSONObject();
            logininfo.put(strings[23], username);
            logininfo.put(strings[32], role);
            logininfo.put(strings[4], AccountsRestServices.getLicenseInfo());
            logininfo.put(strings[5], AccountsRestServices.getVersion());
            logininfo.put(strings[10], true);
            String isSigned = "";
            // A user absent from the config file skips the activation-expiry check and goes
            // straight to the licence lookup.
            if (usemap != null) {
                String activatedDate = usemap.get(strings[24]);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(strings[30]);
                int expirationDays = CollectionManager.getInstance().getDalteRiaConfig().getUserExpiry();
                LocalDate localDate = LocalDate.parse(activatedDate, formatter);
                localDate = localDate.plusDays(expirationDays);
                // Login stays valid only while activation day plus expiry days is strictly after
                // today. With 30 expiry days, a user activated on day D is valid through day D+29;
                // on day D+30 compareTo returns 0 and the expired branch runs.
                if (localDate.compareTo(LocalDate.now()) > 0)
                    isSigned = ConfigFile.isLicenseSigned();
                else {
                    // The expired branch adds an error code and a message built from the
                    // configured expiry days, but the licence check still runs and the response is
                    // still 200 OK.
                    logininfo.put(strings[11], 40100);
                    logininfo.put(strings[20], false);
                    String errMsg = strings[34] + expirationDays + strings[13];
                    logininfo.put(strings[29], errMsg);
                    logininfo.put(strings[41], false);
                    isSigned = ConfigFile.isLicenseSigned();
                }
            } else
                isSigned = ConfigFile.isLicenseSigned();

            JSONObject systemProperty = new JSONObject();
            systemProperty.put(strings[42], ConfigFile.checkIsMaster());
            systemProperty.put(strings[38],ConfigFile.isAWS());
            // The licence result is compared with a string-table constant. A match sets status
            // 200; any other value sets status 40044.
            if(isSigned.equals(strings[26])){
                systemProperty.put(strings[15], 200);
                systemProperty.put(strings[18], true);
                systemProperty.put(strings[31],true);
            }else{
                systemProperty.put(strings[15], 40044);
                systemProperty.put(strings[18], true);
                systemProperty.put(strings[33], false);
            }
            JSONObject responseJson = new JSONObject();
            responseJson.put(strings[21], logininfo);
            responseJson.put(strings[9], systemProperty);
            // The caller's original token is echoed back unchanged in the response.
            responseJson.put(strings[36],accesstoken);
            responseJson.put(strings[18], true);
            responseJson.put(strings[22], true);
            return Response.status(Response.Status.OK).entity(responseJson.toString()).build();
        } catch (ExpiredJwtException e) {
            throw unwrap(e);
        }
    }

    /**
     * Writes the static context shared by every request and thread, with no synchronization.
     */
    public static void setContext(String context) {
        SAMLServices.context = context;
    }

    public static String getContext() {
        return context;
    }

    private static String context;
    /**
     * Both key fields are filled in the static block from the same table entries that
     * getSSOLoginAccess uses as its status and success keys.
     */
    private final static String successKey;
    private final static String statusKey;
    /**
     * This is an identity function, so throw unwrap(e) rethrows the caught exception unchanged.
     */
    private static Exception unwrap(Exception exception) {
        return exception;
    }
    /**
     * Holds the 44 decoded entries used everywhere by index; it is assigned once in the static
     * block.
     */
    private static final String[] strings;

    // Decodes one block of the string table: chunks are length-prefixed, the first chunk length is given.
    private static int decodeBlock(String data, int firstLength, int mask, String[] dest, int count) {
        // Each chunk after the first is preceded by one character whose code gives that chunk's
        // length. For example, with firstLength 3 and data of length 8, chars 0-2 form one entry,
        // char 3 gives length 4, and chars 4-7 form the next; position reaches 8 and count has
        // grown by 2.
        int dataLength = data.length();
        int chunkLength = firstLength;
        int position = 0;
        while (true) {
            // The returned count is the next free slot in dest, so a following block continues
            // right where this one stopped.
            dest[count++] = decodeChunk(data.substring(position, position + chunkLength), mask);
            position += chunkLength;
            if (position >= dataLength) {
                return count;
            }
            chunkLength = data.charAt(position);
            position++;
        }
    }

    private static String decodeChunk(String chunk, int mask) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int salt;
            // The salt cycles through seven values by position; index 8, for example, uses the
            // same salt as index 1.
            switch (index % 7) {
                case 0: salt = 14; break;
                case 1: salt = 40; break;
                case 2: salt = 71; break;
                case 3: salt = 51; break;
                case 4: salt = 73; break;
                case 5: salt = 51; break;
                default: salt = 117; break;
            }
            // Each char is XORed with mask XOR salt, and applying the same step twice restores the
            // original.
            chars[index] = (char) (chars[index] ^ (mask ^ salt));
        }
        // Interned results let equal entries share one String instance.
        return new String(chars).intern();
    }

    static{
        String[] decoded = new String[44];
        // The context is set before the table is built, so getContext returns empty instead of
        // null from class load onward.
        setContext("");
        int count = decodeBlock("", 17, 82, decoded, 0);
        // The second block starts at the count returned by the first, so its entries follow on
        // without a gap.
        decodeBlock("", 6, 116, decoded, count);
        strings = decoded;
        // These key fields read the table only after it is assigned, so the assignment order here
        // is required.
        statusKey = strings[15];
        successKey = strings[18];
    }

}
