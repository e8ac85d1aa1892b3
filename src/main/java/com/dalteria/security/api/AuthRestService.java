package com.dalteria.security.api;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.okta.jwt.AccessTokenVerifier;
import com.okta.jwt.JwtVerifiers;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.okta.OKTAAuthentication;
import com.dalteria.saml.SAML2ResponseParser;
import com.dalteria.saml.SAMLConfigManager;
import com.dalteria.secured.LDAPAuthentication;
import com.dalteria.security.filter.PermissionFilterService;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.providers.common.ISecurityProvider;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.integration.SecurityProviderIntegration;
import com.dalteria.security.service.PermissionService;
import com.dalteria.util.Helper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API for authentication and session management.
 *
 * <p>Endpoints:</p>
 * <ul>
 *   <li>POST /v2/api/auth/login        — login → session token</li>
 *   <li>POST /v2/api/auth/logout       — invalidate session token</li>
 *   <li>GET  /v2/api/auth/context      — return the user context for a session token</li>
 *   <li>POST /v2/api/auth/refresh      — rotate the session token with a renewed TTL</li>
 *   <li>POST /v2/api/auth/sso/callback — exchange SSO tokens for a session token</li>
 *   <li>GET  /v2/api/auth/validate     — check whether a session token is valid</li>
 * </ul>
 *
 * <p>User contexts are kept in Hazelcast via {@link PermissionFilterService}.</p>
 */
@Path("v2/api/auth")
public class AuthRestService {

    private static final Logger log = LoggerFactory.getLogger(AuthRestService.class);

    private static final String[] strings;

    private static final String defaultRealm;
    private static final int    defaultTtlMinutes = 60;
    private static final int    tokenByteLength   = 32;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[167];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0011';
        int position = -1;
        int base = 46;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 50;
                        break;
                    case 4:
                        key = 71;
                        break;
                    case 5:
                        key = 118;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                secondPart = true;
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '\u0005';
                position = -1;
                base = 122;
            } else {
                break;
            }
        }
        strings = decoded;
        defaultRealm = strings[5];
    }

    private final HazelcastInstance   hazelcast;
    private final PermissionFilterService permissionFilter;
    private final SecureRandom        secureRandom;

    public AuthRestService() {
        this.hazelcast = Hazelcast.getHazelcastInstanceByName(strings[43]);
        this.permissionFilter = new PermissionFilterService(
                hazelcast,
                new PermissionService(OpensearchJavaClient.getInstance().getClient())
        );
        this.secureRandom = new SecureRandom();
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    /**
     * POST /v2/api/auth/login
     *
     * <p>Authenticates the user and issues a session token, returned in the JSON body.</p>
     *
     * <p>Request body fields:</p>
     * <ul>
     *   <li>{@code username}   — login name</li>
     *   <li>{@code password}   — password</li>
     *   <li>{@code authMethod} — authentication backend (optional)</li>
     *   <li>{@code ttlMinutes} — session lifetime in minutes, capped at 1440 (default: {@value #defaultTtlMinutes})</li>
     * </ul>
     */
    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(LoginRequest request) {
        try {
            if (request == null || request.getUsername() == null || request.getUsername().isBlank())
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[95], strings[40]))
                        .build();

            if (request.getPassword() == null || request.getPassword().isBlank())
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[95], strings[36]))
                        .build();

            String authMethod = request.getAuthMethod() != null ? request.getAuthMethod() : strings[165];
            UserSecurityContext context = authenticateLocal(
                    request.getUsername(), request.getPassword(), authMethod);

            if (context == null) {
                log.warn(strings[104], request.getUsername());
                return Response.status(Response.Status.UNAUTHORIZED)
                        .entity(Map.of(strings[95], strings[155]))
                        .build();
            }

            String sessionToken = generateSessionToken();
            int    ttlMinutes   = request.getTtlMinutes() > 0
                    ? Math.min(request.getTtlMinutes(), 24 * 60)   // cap at 24 h
                    : defaultTtlMinutes;

            context.setExpirationTime(Instant.now().plus(ttlMinutes, ChronoUnit.MINUTES));
            permissionFilter.storeContext(sessionToken, context, ttlMinutes);

            log.info(strings[150], request.getUsername(), authMethod);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(strings[161], sessionToken);
            response.put(strings[65], strings[115]);
            response.put(strings[144], ttlMinutes * 60);
            response.put(strings[75], contextToMap(context));

            return Response.ok(response).build();

        } catch (Exception e) {
            log.error(strings[105], e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[95], strings[8]))
                    .build();
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    /**
     * POST /v2/api/auth/logout
     *
     * <p>Invalidates the session token supplied in the request header.
     * After calling this endpoint the token is no longer valid.</p>
     */
    @POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    public Response logout(@Context HttpHeaders headers) {
        try {
            String authHeader = headers.getHeaderString(strings[126]);
            if (authHeader == null || authHeader.isBlank())
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[95], strings[0]))
                        .build();

            String token = authHeader.startsWith(strings[1])
                    ? authHeader.substring(7)
                    : authHeader;

            permissionFilter.removeContext(token);
            log.info(strings[127]);

            return Response.ok(Map.of(strings[146], strings[163])).build();

        } catch (Exception e) {
            log.error(strings[59], e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[95], strings[32]))
                    .build();
        }
    }

    // ── Context ───────────────────────────────────────────────────────────────

    /**
     * GET /v2/api/auth/context
     *
     * <p>Returns the {@link UserSecurityContext} for the supplied session token.</p>
     */
    @GET
    @Path("/context")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContext(@Context HttpHeaders headers) {
        try {
            String authHeader = headers.getHeaderString(strings[126]);
            UserSecurityContext ctx = permissionFilter.validateAndGetContext(authHeader);
            return Response.ok(contextToMap(ctx)).build();

        } catch (SecurityException e) {
            log.warn(strings[107], e.getMessage());
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(strings[95], strings[42]))
                    .build();
        } catch (Exception e) {
            log.error(strings[131], e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[95], strings[87]))
                    .build();
        }
    }

    // ── Refresh ───────────────────────────────────────────────────────────────

    /**
     * POST /v2/api/auth/refresh
     *
     * <p>Validates the current session token and issues a new one with a renewed TTL.
     * The old token is immediately invalidated.</p>
     *
     * <p>Optional header: {@code X-Token-TTL} — desired new session duration in minutes,
     * capped at 1440 (default: {@value #defaultTtlMinutes}).</p>
     */
    @POST
    @Path("/refresh")
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshToken(@Context HttpHeaders headers,
                                 @HeaderParam("X-Token-TTL") Integer requestedTtl) {
        try {
            String authHeader  = headers.getHeaderString(strings[126]);
            String currentToken = authHeader;
            if (currentToken == null || currentToken.isBlank())
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[95], strings[94]))
                        .build();

            currentToken = currentToken.startsWith(strings[54])
                    ? currentToken.substring(7)
                    : currentToken;

            // Validate existing context before re-issuing
            UserSecurityContext context = permissionFilter.validateAndGetContext(authHeader);

            int ttlMinutes = requestedTtl != null && requestedTtl > 0
                    ? Math.min(requestedTtl, 24 * 60)   // cap at 24 h
                    : defaultTtlMinutes;

            String newToken = generateSessionToken();
            Instant newExpiry = Instant.now().plus(ttlMinutes, ChronoUnit.MINUTES);

            context.setExpirationTime(newExpiry);
            permissionFilter.storeContext(newToken, context, ttlMinutes);
            permissionFilter.removeContext(currentToken);

            log.info(strings[80],
                    context.getUsername(),
                    currentToken.length() > 8 ? currentToken.substring(0, 8) : currentToken,
                    ttlMinutes);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(strings[125], newToken);
            response.put(strings[88], strings[27]);
            response.put(strings[153], ttlMinutes * 60);
            response.put(strings[71], newExpiry.toString());
            response.put(strings[56], contextToMap(context));

            return Response.ok(response).build();

        } catch (SecurityException e) {
            log.info(strings[39], e.getMessage());
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(strings[95], strings[9]))
                    .build();
        } catch (Exception e) {
            log.error(strings[33], e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[95], strings[68]))
                    .build();
        }
    }

    // ── SSO callback ──────────────────────────────────────────────────────────

    /**
     * POST /v2/api/auth/sso/callback
     *
     * <p>Completes an SSO authentication flow: the tokens or assertion sent by the front-end
     * are mapped to a {@link UserSecurityContext}, which is stored in Hazelcast, and a
     * session token is returned.</p>
     *
     * @param request parsed {@link SSOCallbackRequest} from the JSON request body
     */
    @POST
    @Path("/sso/callback")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response ssoCallback(SSOCallbackRequest request) {
        try {
            if (request == null || request.getProvider() == null)
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[95], strings[158]))
                        .build();

            UserSecurityContext context = resolveSsoContext(request);
            if (context == null)
                return Response.status(Response.Status.UNAUTHORIZED)
                        .entity(Map.of(strings[95], strings[106]))
                        .build();

            String sessionToken = generateSessionToken();
            int    ttlMinutes   = defaultTtlMinutes;
            context.setExpirationTime(Instant.now().plus(ttlMinutes, ChronoUnit.MINUTES));
            permissionFilter.storeContext(sessionToken, context, ttlMinutes);

            log.info(strings[24],
                    context.getUsername(), request.getProvider());

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(strings[161], sessionToken);
            response.put(strings[65], strings[115]);
            response.put(strings[144], ttlMinutes * 60);
            response.put(strings[75], contextToMap(context));

            return Response.ok(response).build();

        } catch (Exception e) {
            log.error(strings[4], e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[95], strings[48]))
                    .build();
        }
    }

    // ── Token validation (lightweight liveness check) ─────────────────────────

    /**
     * GET /v2/api/auth/validate
     *
     * <p>Returns {@code 200 OK} in both cases, with a flag telling whether the token is valid.</p>
     */
    @GET
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateToken(@Context HttpHeaders headers) {
        try {
            String authHeader = headers.getHeaderString(strings[82]);
            UserSecurityContext ctx = permissionFilter.validateAndGetContext(authHeader);
            return Response.ok(Map.of(
                    strings[92], true,
                    strings[130], ctx.getUsername(),
                    strings[143], ctx.getExpirationTime().toString()
            )).build();
        } catch (SecurityException e) {
            log.warn(strings[7], e.getMessage());
            return Response.ok(Map.of(
                    strings[14], false,
                    strings[17], strings[147]
            )).build();
        }
    }

    // ── Local auth helpers ────────────────────────────────────────────────────

    /**
     * Routes a login request to the authentication backend selected by the auth method.
     */
    private UserSecurityContext authenticateLocal(String username, String password, String authMethod) {
        String method = authMethod.toLowerCase();
        if (method.equals(strings[139])) return authenticateLocalPassword(username, password);
        if (method.equals(strings[129])) return authenticateLdap(username, password);
        if (method.equals(strings[111])) return logUnsupportedLogin(username, password);
        log.warn(strings[137], authMethod);
        return null;
    }

    private UserSecurityContext authenticateLocalPassword(String username, String password) {
        if (!Helper.comparePassword(username.trim(), password.trim())) {
            log.info(strings[18], username);
            return null;
        }
        if (strings[111].equalsIgnoreCase(username))   {
            log.info(strings[136], username);
            return UserSecurityContext.builder()
                    .username(username)
                    .email(username)
                    .displayName(strings[133])
                    .role(DalteRiaUserRoles.SUPER_ADMIN.toString())
                    .groups(Set.of(strings[47], strings[116]))
                    .authMethod(strings[165])
                    .isAdmin(true)
                    .build();
        }

        if (!ConfigFile.checkUserExist(username)) {
            log.info(strings[67], username);
            return null;
        }

        HashMap<String,String> userMap = ConfigFile.getUser(username);
        if (userMap == null) {
            log.info(strings[138], username);
            return null;
        }

        String role        = userMap.get(strings[45]);
        String userGroup   = userMap.get(strings[113]);
        String accountFlag = userMap.get(strings[2]);

        if (strings[140].equalsIgnoreCase(accountFlag)) {
            log.info(strings[81], username);
            return null;
        }

        boolean isAdmin = DalteRiaUserRoles.SUPER_ADMIN.toString().equalsIgnoreCase(role)
                       || DalteRiaUserRoles.ADMIN.toString().equalsIgnoreCase(role);

        // Build the group set from the stored user entry
        Set<String> groups = new HashSet<>();
        groups.add(strings[119]);
        if (userGroup != null && !userGroup.isEmpty()) groups.add(userGroup);
        if (isAdmin) groups.add(strings[109]);

        log.info(strings[21], username, role, isAdmin);

        return UserSecurityContext.builder()
                .username(username)
                .email(username)
                .displayName(username)
                .role(role != null ? role : strings[28])
                .groups(groups)
                .authMethod(strings[165])
                .isAdmin(isAdmin)
                .build();
    }

    private UserSecurityContext authenticateLdap(String username, String password) {
        try {
            Map<String, String> ldapConfig = ConfigFile.getLdapConfig();
            if (ldapConfig == null || ldapConfig.isEmpty()) {
                log.warn(strings[70]);
                return null;
            }

            LDAPAuthentication ldap = new LDAPAuthentication();

            // Try custom authentication first
            if (ldap.authenticateCustom(username, password)) {
                log.info(strings[96], username);
                return buildLdapContext(username, ldap, null);
            }

            // Then group-based authentication
            String groupResult = ldap.authenticateWithGroup(username, password);
            if (groupResult != null && !groupResult.isEmpty()) {
                log.info(strings[25], username, groupResult);
                return buildLdapContext(username, ldap, groupResult);
            }

            // Fall back to plain authentication
            if (ldap.authenticate(username, password)) {
                log.info(strings[135], username);
                return buildLdapContext(username, ldap, null);
            }

            log.warn(strings[51], username);
            return null;

        } catch (Exception e) {
            log.error(strings[90], username, e.getMessage(), e);
            return null;
        }
    }

    private UserSecurityContext buildLdapContext(String username, LDAPAuthentication ldap,
                                                  String groupName) {
        try {
            Set<String> groups = new HashSet<>();
            String role = strings[60];
            boolean isAdmin = false;

            if (groupName != null && !groupName.isEmpty()) {
                groups.add(groupName);
                LDAPAuthentication.SecurityGroup sg = ldap.getSecurityGroup(groupName);
                if (sg != null) {
                    role = sg.getRole() != null ? sg.getRole() : strings[28];
                    isAdmin = strings[57].equalsIgnoreCase(role);
                }
            }

            try {
                String[] tokens = ldap.getUserTokens(username);
                if (tokens != null) {
                    for (String token : tokens) groups.add(token);
                }
            } catch (Exception e) {
                log.debug(strings[41], username, e.getMessage());
            }

            return UserSecurityContext.builder()
                    .username(username)
                    .email(username.contains("") ? username : username)
                    .displayName(username)
                    .role(role)
                    .groups(groups)
                    .authMethod(strings[49])
                    .isAdmin(isAdmin)
                    .build();

        } catch (Exception e) {
            log.error(strings[6], e.getMessage(), e);
            return null;
        }
    }

    /**
     * Login method that is not supported through this API; always rejects.
     */
    private UserSecurityContext logUnsupportedLogin(String username, String password) {
        log.warn(strings[85], username);
        return null;
    }

    /**
     * Resolves the user context from an SSO callback.
     * Each provider supplies claims differently; these helpers normalise them into
     * {@link UserSecurityContext}.
     */
    private UserSecurityContext resolveSsoContext(SSOCallbackRequest request) {
        String provider = request.getProvider().toLowerCase();
        if (provider.equals(strings[12])) return buildOktaContext(request);
        if (provider.equals(strings[93]) || provider.equals(strings[3])) return buildOidcContext(request);
        if (provider.equals(strings[78])) return buildSamlContext(request);
        if (provider.equals(strings[44])) return buildFallbackContext(request);
        log.warn(strings[50], provider);
        return null;
    }

    /**
     * Builds a {@link UserSecurityContext} from Okta tokens.
     *
     * <p>The username comes from the configured claim or from fallback claims.  When AD
     * authorization is enabled, the user is authorized against Active Directory and the role
     * of their AD security group is used.  Membership in an admin group grants admin access.</p>
     */
    private UserSecurityContext buildOktaContext(SSOCallbackRequest request) {
        try {
            OKTAAuthentication okta = new OKTAAuthentication();
            Map<String, Object> oktaConfig = okta.getConfig();
            if (oktaConfig == null || oktaConfig.isEmpty()) {
                log.warn(strings[132]);
                return null;
            }

            String issuerUrl = okta.getURL();
            String idToken = request.getIdToken();
            String accessToken = request.getAccessToken();

            Map<String, Object> claims;
            if (idToken != null && !idToken.isEmpty()) {
                claims = decodeIdToken(idToken, issuerUrl);
            } else if (accessToken != null && !accessToken.isEmpty()) {
                claims = decodeAccessToken(accessToken, issuerUrl);
            } else {
                log.warn(strings[55]);
                return null;
            }

            if (claims == null || claims.isEmpty()) {
                log.warn(strings[38]);
                return null;
            }

            // Username claim priority: Okta's configured claim-name first, then fallback claims
            String configuredClaim = okta.getAuthClaimsField();
            String username = (String) claims.getOrDefault(configuredClaim,
                    claims.getOrDefault(strings[35],
                    claims.getOrDefault(strings[142],
                    claims.get(strings[34]))));

            if (username == null) {
                log.warn(strings[120]);
                return null;
            }

            Set<String> groups = new HashSet<>(extractGroups(claims));

            String role = strings[28];
            boolean isAdmin = false;

            if (okta.getAuthAD()) {
                // Authorize the user against AD to find the role of their security group
                try {
                    LDAPAuthentication ldap = new LDAPAuthentication();
                    String adGroupResult = ldap.authorizeforOKTA(username);
                    if (adGroupResult != null && !adGroupResult.isEmpty()) {
                        groups.add(adGroupResult);
                        LDAPAuthentication.SecurityGroup sg = ldap.getSecurityGroup(adGroupResult);
                        if (sg != null && sg.getRole() != null) {
                            role = sg.getRole();
                            isAdmin = strings[154].equalsIgnoreCase(role);
                        }
                    }
                } catch (Exception e) {
                    log.warn(strings[110], username, e.getMessage());
                }
            }

            // Group membership can also grant admin access
            if (groups.contains(strings[103]) || groups.contains(strings[109])) {
                isAdmin = true;
                role = strings[154];
            }

            log.info(strings[46], username);
            return UserSecurityContext.builder()
                    .username(username)
                    .email((String) claims.getOrDefault(strings[35], username))
                    .displayName((String) claims.getOrDefault(strings[159], username))
                    .userId((String) claims.get(strings[34]))
                    .role(role)
                    .groups(groups)
                    .authMethod(strings[73])
                    .ssoProvider(strings[73])
                    .isAdmin(isAdmin)
                    .build();

        } catch (Exception e) {
            log.error(strings[124], e.getMessage(), e);
            return null;
        }
    }

    private Map<String, Object> decodeIdToken(String idToken, String issuerUrl) {
        try {
            AccessTokenVerifier verifier =
                (AccessTokenVerifier)
                JwtVerifiers.accessTokenVerifierBuilder()
                    .setIssuer(issuerUrl + strings[13])
                    .setConnectionTimeout(Duration.ofSeconds(5))
                    .build();
            com.okta.jwt.Jwt jwt = verifier.decode(idToken);
            return jwt.getClaims();
        } catch (Exception e) {
            log.warn(strings[77], e.getMessage());
            return null;
        }
    }

    private Map<String, Object> decodeAccessToken(String accessToken, String issuerUrl) {
        try {
            AccessTokenVerifier verifier =
                (AccessTokenVerifier)
                JwtVerifiers.accessTokenVerifierBuilder()
                    .setIssuer(issuerUrl + strings[15])
                    .setConnectionTimeout(Duration.ofSeconds(5))
                    .build();
            com.okta.jwt.Jwt jwt = verifier.decode(accessToken);
            return jwt.getClaims();
        } catch (Exception e) {
            log.warn(strings[122], e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private UserSecurityContext buildOidcContext(SSOCallbackRequest request) {
        try {
            String token = request.getIdToken() != null && !request.getIdToken().isEmpty()
                    ? request.getIdToken()
                    : request.getAccessToken();

            if (token == null || token.isEmpty()) {
                log.warn(strings[84]);
                return null;
            }

            Map<String, Object> claims = fetchVerifiedClaims(token);
            if (claims == null || claims.isEmpty()) {
                log.warn(strings[145]);
                return null;
            }

            // Map claims to user fields
            String username = (String) claims.getOrDefault(strings[162],
                              claims.getOrDefault(strings[121],
                              claims.getOrDefault(strings[35],
                              claims.get(strings[19]))));
            if (username == null) {
                log.warn(strings[152]);
                return null;
            }

            Set<String> groups = new HashSet<>(extractGroups(claims));
            String role = strings[28];

            // Map role/group claims to application roles
            Object roleClaim = claims.get(strings[123]);
            boolean isAdmin = false;
            if (roleClaim instanceof List<?> roles) {
                for (String r : (List<String>) roles) {
                    groups.add(r);
                    if (strings[20].equalsIgnoreCase(r) ||
                        strings[112].equalsIgnoreCase(r)) {
                        isAdmin = true;
                        role = strings[154];
                    }
                }
            } else if (roleClaim instanceof String roleStr) {
                role = roleStr;
                isAdmin = strings[97].equalsIgnoreCase(role)
                       || strings[133].equalsIgnoreCase(role);
            }

            // Group membership can also grant admin access
            if (groups.stream()
                    .anyMatch(g -> g.equalsIgnoreCase(strings[103])
                                || g.equalsIgnoreCase(strings[149])
                                || g.equalsIgnoreCase(strings[134]))) {
                isAdmin = true;
                role = strings[154];
            }

            log.info(strings[91], username);
            return UserSecurityContext.builder()
                    .username(username)
                    .email((String) claims.getOrDefault(strings[35], username))
                    .displayName((String) claims.getOrDefault(strings[159], username))
                    .userId((String) claims.get(strings[37]))
                    .role(role)
                    .groups(groups)
                    .authMethod(strings[128])
                    .ssoProvider(strings[128])
                    .isAdmin(isAdmin)
                    .build();

        } catch (Exception e) {
            log.error(strings[141], e.getMessage(), e);
            return null;
        }
    }

    /**
     * Verifies the JWT with the configured SSO provider (its JWK set, and its issuer and audience where
     * configured) and returns its claims.
     */
    private Map<String, Object> fetchVerifiedClaims(String token) {
        try {
            ISecurityProvider provider = SecurityProviderFactory.getProvider(
                    SecurityProviderIntegration.getInstance().getEnabledProvider());
            if (!provider.authenticateToken(token)) {
                return null;
            }

            JWTClaimsSet claimsSet = SignedJWT.parse(token).getJWTClaimsSet();
            Map<String, Object> result = new HashMap<>();
            for (String key : claimsSet.getClaims().keySet()) {
                result.put(key, claimsSet.getClaim(key));
            }
            return result;

        } catch (Exception e) {
            log.warn(strings[11], e.getMessage());
            return null;
        }
    }

    private UserSecurityContext buildSamlContext(SSOCallbackRequest request) {
        try {
            if (!SAMLConfigManager.getInstance().getSamlConfigItem().isEnablesamlauth()) {
                log.warn(strings[117]);
                return null;
            }
            String encodedResponse = null;
            // The encoded response comes from the claims or, failing that, the ID token
            if (request.getClaims() != null && request.getClaims().containsKey(strings[148])) {
                encodedResponse = (String) request.getClaims().get(strings[63]);
            } else if (request.getIdToken() != null) {
                encodedResponse = request.getIdToken();
            }

            if (encodedResponse == null || encodedResponse.isEmpty()) {
                log.warn(strings[23]);
                return null;
            }

            SAML2ResponseParser parser = new SAML2ResponseParser(encodedResponse);
            parser.parse();
            Map<String, List<String>> attributes = parser.getDecryptedData();

            if (attributes == null || attributes.isEmpty()) {
                log.warn(strings[86]);
                return null;
            }

            String username = firstPresentValue(attributes, strings[30], strings[99],
                    strings[66], strings[98], strings[156]);
            String email    = firstPresentValue(attributes, strings[35], strings[79], strings[29]);
            String displayName = firstPresentValue(attributes, strings[22], strings[89], strings[31], strings[151]);

            if (username == null) {
                log.warn(strings[26]);
                return null;
            }

            Set<String> groups = new HashSet<>();
            List<String> groupList = attributes.get(strings[52]);
            if (groupList == null) groupList = attributes.get(strings[64]);
            if (groupList == null) groupList = attributes.get(strings[164]);
            if (groupList != null) groups.addAll(groupList);

            String role = strings[28];
            List<String> roleList = attributes.get(strings[118]);
            if (roleList == null) roleList = attributes.get(strings[100]);
            boolean isAdmin = false;
            if (roleList != null && !roleList.isEmpty()) {
                role = roleList.get(0);
                isAdmin = roleList.stream().anyMatch(r ->
                    r.equalsIgnoreCase(strings[61]) ||
                    r.equalsIgnoreCase(strings[62]));
            }
            if (groups.stream().anyMatch(g ->
                    g.equalsIgnoreCase(strings[101]) ||
                    g.equalsIgnoreCase(strings[83]))) {
                isAdmin = true;
                role = strings[154];
            }

            log.info(strings[53], username);
            return UserSecurityContext.builder()
                    .username(username)
                    .email(email != null ? email : username)
                    .displayName(displayName != null ? displayName : username)
                    .role(role)
                    .groups(groups)
                    .authMethod(strings[102])
                    .ssoProvider(strings[102])
                    .isAdmin(isAdmin)
                    .build();

        } catch (Exception e) {
            log.error(strings[69], e.getMessage(), e);
            return null;
        }
    }

    // ── Fallback SSO context builder ─────────────────────────────────────────

    /**
     * Handler for a provider that is recognised but not supported here.
     * It only logs whether tokens were supplied and always returns {@code null},
     * so the caller emits a 401 response.
     */
    private UserSecurityContext buildFallbackContext(SSOCallbackRequest request) {
        try {
            String token = request.getIdToken() != null && !request.getIdToken().isEmpty()
                    ? request.getIdToken()
                    : request.getAccessToken();

            if (token == null || token.isEmpty()) {
                log.warn(strings[114]);
                return null;
            }

            log.warn(strings[58]);
            return null;

        } catch (Exception e) {
            log.error(strings[76], e.getMessage(), e);
            return null;
        }
    }

    // ── Claim extraction helpers ──────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private Set<String> extractGroups(Map<String, Object> claims) {
        Object groupsClaim = claims.get(strings[10]);
        if (groupsClaim instanceof List<?> list) {
            return new HashSet<>((List<String>) list);
        }
        if (groupsClaim instanceof String s) return Set.of(s);
        return Collections.emptySet();
    }

    private String firstPresentValue(Map<String, List<String>> attributes, String... keys) {
        for (String key : keys) {
            List<String> values = attributes.get(key);
            if (values != null && !values.isEmpty() && values.get(0) != null) return values.get(0);
        }
        return null;
    }

    // ── Token generation ──────────────────────────────────────────────────────

    private String generateSessionToken() {
        byte[] bytes = new byte[tokenByteLength];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ── Serialisation helpers ─────────────────────────────────────────────────

    private Map<String, Object> contextToMap(UserSecurityContext ctx) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[99], ctx.getUsername());
        map.put(strings[35], ctx.getEmail());
        map.put(strings[160], ctx.getDisplayName());
        map.put(strings[45], ctx.getRole());
        map.put(strings[10], ctx.getGroups());
        map.put(strings[74], ctx.isAdmin());
        map.put(strings[108], ctx.getAuthMethod());
        if (ctx.getExpirationTime() != null)
            map.put(strings[71], ctx.getExpirationTime().toString());
        return map;
    }

    public static class LoginRequest {
        private String username;
        private String password;
        private String authMethod;
        private int ttlMinutes;

        public String getUsername() {
            return this.username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return this.password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getAuthMethod() {
            return this.authMethod;
        }

        public void setAuthMethod(String authMethod) {
            this.authMethod = authMethod;
        }

        public int getTtlMinutes() {
            return this.ttlMinutes;
        }

        public void setTtlMinutes(int ttlMinutes) {
            this.ttlMinutes = ttlMinutes;
        }
    }

    public static class SSOCallbackRequest {
        private String provider;
        private String code;
        private String state;
        private String idToken;
        private String accessToken;
        private Map<String, Object> claims;

        public String getProvider() {
            return this.provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getCode() {
            return this.code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getState() {
            return this.state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getIdToken() {
            return this.idToken;
        }

        public void setIdToken(String idToken) {
            this.idToken = idToken;
        }

        public String getAccessToken() {
            return this.accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public Map<String, Object> getClaims() {
            return this.claims;
        }

        public void setClaims(Map<String, Object> claims) {
            this.claims = claims;
        }
    }
}
