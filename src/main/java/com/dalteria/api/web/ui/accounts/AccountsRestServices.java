package com.dalteria.api.web.ui.accounts;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.collection.CommonResponseWithInfo;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.api.web.ui.admin.LoginLimit;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.saml.SAMLConfigItem;
import com.dalteria.saml.SAMLConfigManager;
import com.dalteria.util.Helper;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

/**
 * REST services for UI authentication and token management.
 *
 * getUiSecret returns the key used to sign JWT tokens; it is read from a file, or generated and saved there.
 * createPassword changes the admin password if it meets the password policy and matches its confirmation.
 * refresh replaces the current JWT token with a new one while the old one has not expired.
 * logout removes the token from the Hazelcast map.
 * login checks the user's credentials and returns a JWT token with user, license and version information.
 * sessionExpiry returns the session expiry time in minutes.
 * getLicenseInfo returns the license information as JSON.
 * createJWTToken creates a signed JWT token for the given user.
 * checkPassword tells whether a password fails the password policy.
 */
@Path("v1/user")
public class AccountsRestServices {

    private static SBLogger logger;
    private static final String messageKey;
    private static final String successKey;
    private static final String licenseValidKey;
    private static final String statusCodeKey;
    private static final String groupClaimKey;
    private static final String superAdminName;
    private static volatile String uiSecret;
    public static final String UI_JWT_MAP;
    private static final String hazelcastInstanceName;
    private static final String[] strings;

    public static String getUiSecret() {
        if (uiSecret == null) {
            synchronized (AccountsRestServices.class) {
                if (uiSecret == null) {
                    uiSecret = loadOrCreateSecret();
                }
            }
        }
        return uiSecret;
    }

    private static String loadOrCreateSecret() {
        try {
            java.nio.file.Path secretPath = getSecretFilePath();
            if (secretPath != null && Files.isReadable(secretPath)) {
                String content = new String(Files.readAllBytes(secretPath), StandardCharsets.UTF_8).trim();
                if (!content.isEmpty()) {
                    return content;
                }
            }
            byte[] random = new byte[48];
            new SecureRandom().nextBytes(random);
            String secret = Base64.getEncoder().encodeToString(random);
            if (secretPath != null) {
                Files.write(secretPath, secret.getBytes(StandardCharsets.UTF_8));
                try {
                    Files.setPosixFilePermissions(secretPath,
                            PosixFilePermissions.fromString(strings[18]));
                } catch (Throwable ignored) {
                }
                logger.info(strings[46] + secretPath);
            }
            return secret;
        } catch (Exception e) {
            logger.error(strings[65] + e.getMessage()
                    + strings[51]);
            byte[] random = new byte[48];
            new SecureRandom().nextBytes(random);
            return Base64.getEncoder().encodeToString(random);
        }
    }

    private static java.nio.file.Path getSecretFilePath() {
        try {
            return java.nio.file.Path.of(CollectionManager.getRealBasePath(), CollectionManager.getWebInfPath(),
                    strings[11]);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[81];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0004';
        int position = -1;
        decode:
        while (true) {
            int key = 125;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 57;
                            break;
                        case 1:
                            mask = 29;
                            break;
                        case 2:
                            mask = 31;
                            break;
                        case 3:
                            mask = 69;
                            break;
                        case 4:
                            mask = 14;
                            break;
                        case 5:
                            mask = 106;
                            break;
                        default:
                            mask = 68;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    if (phase != 0) {
                        continue decode;
                    }
                } else if (phase == 0) {
                    break decode;
                } else {
                    packed = "";
                    packedLength = ""
                            .length();
                    chunkLength = '\'';
                    position = -1;
                }
                key = 26;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                phase = 0;
            }
        }
        strings = decoded;
        UI_JWT_MAP = strings[40];
        superAdminName = strings[7];
        successKey = strings[57];
        licenseValidKey = strings[55];
        statusCodeKey = strings[19];
        groupClaimKey = strings[56];
        hazelcastInstanceName = strings[67];
        messageKey = strings[36];
        logger = LogManager.getLogger(strings[38]);
    }

    @POST
    @Path("/change-password")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPassword(User user) throws DalteRiaException {

        CommonResponse res = new CommonResponse();

        if (!ConfigFile.isLicenseSigned().equals(strings[6])) {
            res.setStatusCode(40049);
            res.setSuccess(false);
            res.setMessage(strings[60]);

        } else if (user.getNewPassword() == null || user.getNewPassword().isEmpty()) {
            throw new DalteRiaException(strings[68]);
        } else if (user.getConfirmPassword() == null || user.getConfirmPassword().isEmpty()) {
            throw new DalteRiaException(strings[5]);
        } else if (checkPassword(user.getNewPassword())) {
            throw new DalteRiaException(strings[44]);
        } else {

            res = new CommonResponse(40001, strings[45], false);

            if (user.getNewPassword().trim().equals(user.getConfirmPassword().trim())) {
                try {
                    ConfigFile.setAdminPassword(user.getConfirmPassword(), true);

                    res.setStatusCode(Response.Status.OK.getStatusCode());
                    res.setSuccess(true);
                    res.setMessage(strings[34]);


                } catch (Exception e) {
                    logger.error(strings[27], e);
                    throw new DalteRiaException(strings[26], e);
                }

            }

        }

        return Response.status(Response.Status.OK).entity(res).build();

    }

    @GET
    @Path("/refresh")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response refresh(@Context HttpRequest httpRequest) throws Exception {

        String oldToken = (String) httpRequest.getHttpHeaders().getRequestHeader(strings[61]).get(0);
        if (oldToken != null && !oldToken.isEmpty()) {
            SecretKey secret = Keys.hmacShaKeyFor(Decoders.BASE64.decode(getUiSecret()));
            HazelcastInstance client = Hazelcast.getHazelcastInstanceByName(hazelcastInstanceName);
            Map<String, String> map = client.getMap(UI_JWT_MAP);
            String activeUser = map.remove(oldToken);
            if (activeUser == null) {
                throw new DalteRiaException(strings[14]);
            }
            String token = null;
            String subject = null;
            try {
                Jws<Claims> claims = Jwts.parser().setSigningKey(secret).build().parseClaimsJws(oldToken);
                subject = claims.getBody().getSubject();
                String userTitle = (String) claims.getHeader().get(strings[31]);
                String group = (String) claims.getHeader().get(groupClaimKey);
                token = createJWTToken(subject, group, userTitle);
            } catch (ExpiredJwtException ex) {
                throw new DalteRiaException(strings[14]);
            }


            map.put(token, subject);
            JSONObject userObj = new JSONObject();
            userObj.put(strings[47], token);

            return Response.status(Response.Status.OK).entity(userObj.toString()).build();
        } else {
            throw new DalteRiaException(strings[14]);
        }
    }

    @GET
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response logout(@Context HttpRequest httpRequest) throws Exception {

        String token = (String) httpRequest.getHttpHeaders().getRequestHeader(strings[52]).get(0);

        if (token != null && !token.isEmpty()) {
            HazelcastInstance client = Hazelcast.getHazelcastInstanceByName(strings[37]);

            Map<String, String> map = client.getMap(strings[25]);

            map.remove(token);

            Map<String, Object> samlMap = new HashMap<>();
            boolean enablesamlauth = false;
            try {
                SAMLConfigManager samlConfigManager = SAMLConfigManager.getInstance();
                if (samlConfigManager != null && samlConfigManager.getSamlConfigItem() != null) {
                    SAMLConfigItem item = samlConfigManager.getSamlConfigItem();
                    enablesamlauth = item.isEnablesamlauth();
                }
            } catch (Exception e) {
                logger.error(strings[16], e);
            }
            samlMap.put(strings[73], enablesamlauth);

            return Response.status(Response.Status.OK)
                    .entity(new CommonResponseWithInfo(true, 40022,
                            strings[23], samlMap))
                    .build();
        } else {
            throw new DalteRiaException(strings[12]);
        }
    }

    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(User user, @Context HttpRequest httpRequest) throws Exception {

        boolean samlLogin = false;
        if (httpRequest.getAttribute(strings[62]) != null) {
            samlLogin = (boolean) httpRequest.getAttribute(strings[20]);
        }

        boolean validateFailed = false;
        HashMap<String, String> userDetail = null;
        String userName = "";
        String grp = "";
        String samlStatus = "";
        JSONObject userObj = new JSONObject();
        if (user.getUsername() != null && !user.getUsername().isEmpty()) {
            if (user.getPassword() != null && !user.getPassword().isEmpty()) {

                if (!user.getUsername().equals(strings[29]) && !user.getUsername().trim().isEmpty()
                        && ConfigFile.checkUserExist(user.getUsername())) {
                    userDetail = ConfigFile.getUser(user.getUsername());
                    if (userDetail != null) {
                        userName = userDetail.get(strings[31]);
                        grp = userDetail.get(groupClaimKey);
                        samlStatus = userDetail.get(strings[50]);
                    }

                    boolean samlUser = samlStatus == null ? false : samlStatus.equalsIgnoreCase(strings[53]);
                    if (samlUser) {
                        RestUIUtils.authLogError(httpRequest, user.getUsername(), strings[39]);
                        throw new DalteRiaException(strings[15]);
                    }
                }

                if (samlLogin) {
                    validateFailed = true;
                } else if (!user.getUsername().equals(superAdminName) && userDetail == null) {
                    validateFailed = true;
                } else if (!Helper.comparePassword(user.getUsername().trim(), user.getPassword().trim())) {
                    validateFailed = true;
                }

                if (!validateFailed) {
                    com.dalteria.api.web.ui.admin.LoginLimit.getSessionObj().setAttribute(strings[28],
                            0);
                    com.dalteria.api.web.ui.admin.LoginLimit.getSessionObj().setAttribute(strings[54],
                            null);
                    if (user.getUsername().equalsIgnoreCase(superAdminName)) {
                        userName = DalteRiaUserRoles.SUPER_ADMIN.toString();
                    }
                    // login successful
                    String token = createJWTToken(user.getUsername(), grp, userName);

                    HazelcastInstance client = Hazelcast.getHazelcastInstanceByName(hazelcastInstanceName);
                    Map<String, String> revokedTokenMap = client.getMap(UI_JWT_MAP);
                    revokedTokenMap.put(token, user.getUsername());
                    userObj.put(strings[0], user.getUsername());
                    userObj.put(strings[31], userName);
                    userObj.put(strings[35], token);
                    userObj.put(strings[71], getLicenseInfo());
                    userObj.put(strings[76], getVersion());
                    userObj.put(strings[1], true);
                    userObj.put(strings[78], true);

                    RestUIUtils.authLog(httpRequest, user.getUsername());
                    if (userDetail != null) {
                        String createdDate = userDetail.get(strings[32]);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(strings[24]);
                        LocalDate passwordDate = LocalDate.parse(createdDate, formatter);
                        int passwordExpiryDay = CollectionManager.getInstance().getDalteRiaConfig().getUserExpiry();
                        LocalDate passExpiry = passwordDate.plusDays(passwordExpiryDay);
                        if (passExpiry.compareTo(LocalDate.now()) <= 0) {
                            userObj.put(strings[74], 40100);
                            userObj.put(successKey, false);
                            userObj.put(strings[8], strings[10] + passwordExpiryDay +
                                    strings[13]);
                            userObj.put(strings[48], false);

                            RestUIUtils.authLogError(httpRequest, user.getUsername(), strings[3] + passwordExpiryDay + strings[72]);
                            return Response.status(Response.Status.OK).entity(userObj.toString()).build();
                        }
                    }

                }
            } else {
                throw new DalteRiaException(strings[75]);
            }
        } else {
            throw new DalteRiaException(strings[42]);
        }

        if (validateFailed && samlLogin) {
            userObj.put(statusCodeKey, 40001);
            userObj.put(successKey, false);
            userObj.put(messageKey, strings[30]);
            RestUIUtils.authLogError(httpRequest, user.getUsername(), strings[63]);
        } else if (validateFailed) {
            userObj.put(statusCodeKey, 40001);
            userObj.put(successKey, false);
            userObj.put(messageKey, strings[79]);
            RestUIUtils.authLogError(httpRequest, user.getUsername(), strings[80]);
            return Response.status(Response.Status.UNAUTHORIZED).entity(userObj.toString()).build();
        }

        return Response.status(Response.Status.OK).entity(userObj.toString()).build();
    }

    @GET
    @Path("/session-expiry")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response sessionExpiry() {
        JSONObject obj = new JSONObject();
        obj.put(strings[64], ConfigFile.getJWTExpiryMinutes());

        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }

    public static JSONObject getLicenseInfo() throws GeneralSecurityException, LicenseNotFoundException {
        JSONObject licObj = new JSONObject();

        LicenseManager licm = LicenseManager.getInstance();
        licObj.put(strings[41], licm.daysLeft());
        licObj.put(strings[17], licm.getSubscriptionExpiry());
        licObj.put(strings[49], CollectionManager.getInstance().isEncryptionEnabled());

        if (ConfigFile.isAWS()) {
            licObj.put(strings[43], true);
        } else {
            if (licm.checkLicense(true) == 100) {
                licObj.put(licenseValidKey, true);
            } else
                licObj.put(licenseValidKey, false);

        }

        if (licm.getFeature(strings[4]).equals(strings[2])) {
            licObj.put(strings[22], true);
        } else
            licObj.put(strings[33], false);

        return licObj;
    }

    public static String createJWTToken(String username, String group, String role) throws DalteRiaException {

        String token = null;
        SecretKey secret = Keys.hmacShaKeyFor(Decoders.BASE64.decode(getUiSecret()));
        if (username != null && !username.isEmpty()) {
            if (role != null && !role.isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, ConfigFile.getJWTExpiryMinutes());
                Date expiration = calendar.getTime();


                token = Jwts.builder().setSubject(username).setHeaderParam(strings[66], group).setHeaderParam(strings[58], role).setExpiration(expiration).signWith(secret).compact();
            } else {

                throw new DalteRiaException(strings[70]);
            }

        } else {

            throw new DalteRiaException(strings[69]);
        }

        return token;
    }

    public boolean checkPassword(String password) {
        String pattern = strings[59];
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(password);
        return !matcher.matches();
    }

    public static JSONObject getVersion() {
        JSONObject version = new JSONObject();
        version.put(strings[9], ConfigFile.getBuild());
        version.put(strings[21], strings[77]);

        return version;
    }
}
