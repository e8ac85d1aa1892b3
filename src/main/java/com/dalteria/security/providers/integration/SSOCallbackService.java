/*
 * Serves the browser and API endpoints for single sign-on. It starts OIDC and SAML logins by
 * redirecting to the identity provider, accepts the provider's callback, and ends with a redirect
 * or a JSON response carrying the token issued by SecurityProviderIntegration. For OIDC,
 * initOIDCFlow stores a random state in the HTTP session, and oidcCallback accepts only that same
 * state before requestToken swaps the code for tokens, so the init call must come first in the
 * same session. Provider endpoints, client ids and redirect URIs come from each provider's config
 * class and from the base URL in the settings file. Most keys, messages and URL fragments are read
 * from stringTable, which the static initializer fills once when the class loads.
 */
package com.dalteria.security.providers.integration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.secured.AuthenticationResponse;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.security.providers.cognito.CognitoConfig;
import com.dalteria.security.providers.common.ISecurityProvider;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderFactory;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.dalteria.security.providers.common.SecurityProviderType.ProviderProtocol;
import com.dalteria.security.providers.entra.EntraConfig;
import com.dalteria.security.providers.google.GoogleWorkspaceConfig;
import com.dalteria.security.providers.oidc.GenericOIDCConfig;
import com.dalteria.security.providers.saml.GenericSAMLAuthentication;
import com.dalteria.security.providers.saml.GenericSAMLConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for SSO callback handling.
 *
 * <p>Handles the browser-facing redirect flows for OIDC and SAML:
 * <ol>
 *   <li>Initiates auth redirect to the IdP</li>
 *   <li>Receives callback with auth code / SAML response</li>
 *   <li>Exchanges code for tokens (OIDC) or hands on the SAML response</li>
 *   <li>Redirects with the issued token</li>
 * </ol>
 *
 * <p><b>Endpoints:</b>
 * <ul>
 *   <li><code>GET  sso/init/{provider}</code> — Initiate OIDC auth redirect</li>
 *   <li><code>GET  sso/callback/{provider}</code> — OIDC callback (auth code → token)</li>
 *   <li><code>POST sso/token</code> — API-based token authentication</li>
 *   <li><code>GET  saml/login</code> — Initiate SAML SSO redirect</li>
 *   <li><code>POST saml/acs</code> — SAML Assertion Consumer Service</li>
 *   <li><code>GET  saml/metadata</code> — SAML SP metadata XML</li>
 *   <li><code>GET  sso/status</code> — SSO provider status</li>
 * </ul>
 *
 * @see ISecurityProvider
 * @see SecurityProviderIntegration
 */
@Path("")
public class SSOCallbackService {

    /**
     * Holds 104 entries, assigned only at the end of the static initializer; every method indexes
     * into it, so it must be filled before any request is handled.
     */
    private static final String[] stringTable;
    private static final Logger LOGGER = LoggerFactory.getLogger(SSOCallbackService.class);
    /**
     * Shared by every request for both parsing and writing JSON; it is never reconfigured after
     * construction.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Assigned in the static initializer from stringTable[45], after the table has been filled.
     */
    public static SBLogger sLogger;
    /**
     * Session key for the pending OIDC state; it is prefixed with the class name so it cannot
     * collide with other session attributes.
     */
    private static final String STATE_ATTRIBUTE = SSOCallbackService.class.getName() + ".state";

    // ---- OIDC Flow ----

    /**
     * Initiates an OIDC authorization code flow.
     *
     * <p>Redirects the user's browser to the IdP's authorization endpoint.
     * After authentication, the IdP redirects back to the callback URL with
     * an authorization code.
     *
     * @param provider  the provider key
     * @param returnUrl optional URL to redirect to after successful login
     * @param request   the request, whose session keeps the state the callback must bring back
     * @return redirect to the IdP authorization endpoint
     */
    @GET
    @Path("sso/init/{provider}")
    public Response initOIDCFlow(@PathParam("provider") String provider,
                                  @QueryParam("return_url") String returnUrl,
                                  @Context HttpServletRequest request) {
        try {
            // An unknown key throws IllegalArgumentException and goes to the 400 branch below; a
            // known key whose protocol is not OIDC is refused separately.
            SecurityProviderType type = SecurityProviderType.fromKeyOrThrow(provider);
            if (type.getProtocol() != ProviderProtocol.OIDC) {
                return errorResponse(400, 70001, stringTable[40]);
            }

            // Creates a session if none exists, because the callback refuses any state that is not
            // stored in that session.
            String authUrl = buildAuthorizationUrl(type, returnUrl, request.getSession(true));
            LOGGER.info(stringTable[14], provider);
            return Response.temporaryRedirect(URI.create(authUrl)).build();

        } catch (IllegalArgumentException e) {
            // Also reached when buildAuthorizationUrl hits its default case or when URI.create
            // rejects a malformed endpoint, since both throw IllegalArgumentException.
            return errorResponse(400, 70002, stringTable[60] + provider);
        } catch (Exception e) {
            LOGGER.error(stringTable[32], e.getMessage());
            // Any other failure, such as a config value that is missing and fails URL encoding,
            // becomes a 500 that includes the exception message.
            return errorResponse(500, 70003, stringTable[97] + e.getMessage());
        }
    }

    /**
     * Handles the OIDC callback with authorization code.
     *
     * <p>Exchanges the auth code for tokens, authenticates them and
     * redirects with the issued token.
     *
     * @param provider          the provider key
     * @param code              authorization code from IdP
     * @param state             state parameter, the one this session's login started with, used as relay state
     *                          for the final redirect
     * @param error             error code (if auth failed)
     * @param errorDescription  error description (if auth failed)
     * @param request           the request, whose session keeps the state of the login it started
     * @return redirect carrying the token, or an error redirect
     */
    @GET
    @Path("sso/callback/{provider}")
    public Response oidcCallback(@PathParam("provider") String provider,
                                  @QueryParam("code") String code,
                                  @QueryParam("state") String state,
                                  @QueryParam("error") String error,
                                  @QueryParam("error_description") String errorDescription,
                                  @Context HttpServletRequest request) {
        try {
            // An IdP error is checked before anything else. When no description is sent, the
            // string concatenation appends the literal text "null" to the message.
            if (error != null) {
                LOGGER.error(stringTable[95], error, errorDescription);
                return errorRedirect(stringTable[99] + errorDescription);
            }

            if (code == null || code.isEmpty()) {
                return errorRedirect(stringTable[5]);
            }

            // Does not create a session: a callback without one fails the state check instead of
            // starting a new session.
            HttpSession session = request.getSession(false);
            // The state must equal the value that buildAuthorizationUrl stored before it was
            // URL-encoded; the query parameter arrives already decoded, so both sides compare the
            // raw Base64 text.
            if (state == null || session == null || !state.equals(session.getAttribute(STATE_ATTRIBUTE))) {
                return errorRedirect("The sign-in state does not match a sign-in started here");
            }
            // Removed before the code exchange, so each state can complete at most one login, even
            // if later steps fail.
            session.removeAttribute(STATE_ATTRIBUTE);

            // Resolved only after the state check. An unknown key here goes to the generic catch
            // and becomes an error redirect, not a 400.
            SecurityProviderType type = SecurityProviderType.fromKeyOrThrow(provider);
            LOGGER.info(stringTable[64], provider);

            // Exchange code for tokens
            Map<String, String> tokens = requestToken(type, code);
            // Either token may be absent; only the case where both are absent stops the flow.
            String accessToken = tokens.get(stringTable[18]);
            String idToken = tokens.get(stringTable[22]);

            if (accessToken == null && idToken == null) {
                return errorRedirect(stringTable[102]);
            }

            // Authenticate via integration facade
            SecurityProviderIntegration.AuthenticationResult result =
                    SecurityProviderIntegration.getInstance()
                            .authenticateOIDC(type, accessToken, idToken);

            LOGGER.info(stringTable[55], result.getUsername());

            // Redirect with token
            return successRedirect(result.getToken(), state);

        } catch (SecurityProviderException e) {
            LOGGER.error(stringTable[76], e.getMessage());
            // Provider failures are shown with their own message, without the generic prefix used
            // in the catch below.
            return errorRedirect(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(stringTable[62], e.getMessage(), e);
            return errorRedirect(stringTable[27] + e.getMessage());
        }
    }

    /**
     * API-based token authentication endpoint.
     *
     * <p>Accepts a JSON body with the provider key and token values,
     * authenticates them and returns the issued token.
     *
     * @param json JSON body
     * @return 200 with AuthenticationResponse, or an error response
     */
    @POST
    @Path("sso/token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response tokenExchange(String json) {
        try {
            // The untyped read means a non-text value in any of the three fields fails with
            // ClassCastException at get and ends in the 500 branch, as does a body that is not
            // JSON.
            Map<String, String> body = objectMapper.readValue(json, Map.class);
            String providerKey = body.get(stringTable[67]);
            String code = body.get(stringTable[7]);
            String state = body.get(stringTable[28]);

            if (providerKey == null || providerKey.isEmpty()) {
                return errorResponse(400, 70010, stringTable[65]);
            }
            // At least one of the two values is needed; either may be null on its own.
            if (code == null && state == null) {
                return errorResponse(400, 70011, stringTable[89]);
            }

            SecurityProviderType type = SecurityProviderType.fromKeyOrThrow(providerKey);
            // The two body values are passed in the positions where oidcCallback passes the access
            // token and the ID token.
            SecurityProviderIntegration.AuthenticationResult result =
                    SecurityProviderIntegration.getInstance()
                            .authenticateOIDC(type, code, state);

            AuthenticationResponse response = new AuthenticationResponse();
            response.setToken(result.getToken());
            response.setUsername(result.getUsername());
            return Response.ok(response).build();

        } catch (SecurityProviderException e) {
            LOGGER.error(stringTable[91], e.getMessage());
            // The HTTP status is always 401 here, but the body carries the provider's own error
            // code.
            return errorResponse(401, e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error(stringTable[68], e.getMessage());
            // The cause is logged only; the client gets a fixed message under the same code 70099
            // that getStatus uses.
            return errorResponse(500, 70099, stringTable[29]);
        }
    }

    // ---- SAML Flow ----

    /**
     * Initiates a SAML SSO flow by redirecting to the IdP.
     *
     * @param returnUrl optional return URL after login
     * @return redirect to IdP SSO endpoint with SAML AuthnRequest
     */
    @GET
    @Path("saml/login")
    public Response initSAMLFlow(@QueryParam("return_url") String returnUrl) {
        try {
            // The IdP SSO URL is checked first, because an absent URL would yield a redirect with
            // no host.
            GenericSAMLConfig config = GenericSAMLConfig.load();
            String idpSsoUrl = config.getIdpSsoUrl();
            if (idpSsoUrl == null || idpSsoUrl.isEmpty()) {
                return errorResponse(500, 71001, stringTable[47]);
            }

            // Build a minimal AuthnRequest URL
            String samlRequest = buildSamlRequest(config);
            // The request XML is only Base64-encoded here; it is not compressed first.
            String encodedRequest = Base64.getEncoder().encodeToString(
                    samlRequest.getBytes(StandardCharsets.UTF_8));

            String separator = idpSsoUrl.contains("") ? "" : "";
            // URL-encoded a second time because Base64 output can contain '+', '/' and '=', which
            // would be read wrongly in a query string.
            String encoded = java.net.URLEncoder.encode(encodedRequest, StandardCharsets.UTF_8);
            String redirectUrl = idpSsoUrl + separator + stringTable[19] + encoded;

            // The return URL is sent to the IdP as it is; samlACS later gets it back as the relay
            // state, and successRedirect checks it before redirecting.
            if (returnUrl != null) {
                redirectUrl += stringTable[6] + java.net.URLEncoder.encode(returnUrl, StandardCharsets.UTF_8);
            }

            LOGGER.info(stringTable[75]);
            return Response.temporaryRedirect(URI.create(redirectUrl)).build();

        } catch (Exception e) {
            LOGGER.error(stringTable[8], e.getMessage());
            return errorResponse(500, 71002, stringTable[83] + e.getMessage());
        }
    }

    /**
     * SAML Assertion Consumer Service (ACS) endpoint.
     *
     * <p>Receives the SAML Response from the IdP after authentication,
     * authenticates it and redirects with the issued token.
     *
     * @param samlResponse the SAML Response
     * @param relayState   relay state parameter
     * @return redirect carrying the token, or an error redirect
     */
    @POST
    @Path("saml/acs")
    @Consumes("application/x-www-form-urlencoded")
    public Response samlACS(@FormParam("SAMLResponse") String samlResponse,
                             @FormParam("RelayState") String relayState) {
        try {
            // A missing response is rejected before the integration facade is called.
            if (samlResponse == null || samlResponse.isEmpty()) {
                return errorRedirect(stringTable[24]);
            }

            LOGGER.info(stringTable[1]);

            SecurityProviderIntegration.AuthenticationResult result =
                    SecurityProviderIntegration.getInstance()
                            .authenticateSAML(samlResponse);

            LOGGER.info(stringTable[33], result.getUsername());
            // The relay state comes straight from the form, so successRedirect must validate it
            // before redirecting there.
            return successRedirect(result.getToken(), relayState);

        } catch (SecurityProviderException e) {
            LOGGER.error(stringTable[50], e.getMessage());
            return errorRedirect(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(stringTable[41], e.getMessage(), e);
            return errorRedirect(stringTable[58] + e.getMessage());
        }
    }

    /**
     * Returns the SAML SP metadata XML.
     *
     * @return SP metadata XML
     */
    @GET
    @Path("saml/metadata")
    @Produces(MediaType.APPLICATION_XML)
    public Response samlMetadata() {
        try {
            // Metadata generation needs the concrete SAML class. The instanceof test also covers a
            // null provider, which leads to the same 500.
            ISecurityProvider provider =
                    SecurityProviderFactory.getProvider(SecurityProviderType.GENERIC_SAML);
            if (!(provider instanceof GenericSAMLAuthentication)) {
                return errorResponse(500, 71010, stringTable[42]);
            }

            GenericSAMLAuthentication samlAuth = (GenericSAMLAuthentication) provider;
            String metadata = samlAuth.generateSpMetadata();
            return Response.ok(metadata).build();

        } catch (Exception e) {
            LOGGER.error(stringTable[46], e.getMessage());
            return errorResponse(500, 71011, stringTable[9]);
        }
    }

    // ---- Status Endpoint ----

    /**
     * Returns the current SSO provider status.
     *
     * @return 200 with provider info
     */
    @GET
    @Path("sso/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus() {
        try {
            SecurityProviderIntegration integration = SecurityProviderIntegration.getInstance();
            SecurityProviderType enabled = integration.getEnabledProvider();

            Map<String, Object> status = new HashMap<>();
            // With no provider enabled, this flag is false, the three descriptive entries are
            // null, and the last flag is false.
            status.put(stringTable[92], enabled != null);
            status.put(stringTable[13], enabled != null ? enabled.getKey() : null);
            status.put(stringTable[73], enabled != null ? enabled.getDisplayName() : null);
            status.put(stringTable[84], enabled != null ? enabled.getProtocol().name() : null);
            status.put(stringTable[10],
                    enabled != null && enabled.isNewProvider());

            // Serialized by hand into a string, so any serialization error lands in the catch
            // below.
            return Response.ok(objectMapper.writeValueAsString(status)).build();

        } catch (Exception e) {
            // Failures of every kind collapse to one fixed message and are not logged.
            return errorResponse(500, 70099, stringTable[12]);
        }
    }

    // ---- Private Helpers ----

    private String buildAuthorizationUrl(SecurityProviderType type, String returnUrl, HttpSession session) {
        // Builds the IdP authorization URL for one OIDC provider type and, as a side effect,
        // stores a new state in the session. A second init in the same session overwrites the
        // first state, so only the most recent login can finish.
        String authEndpoint;
        String clientId;
        String redirectUri;
        // The default scope applies to Google Workspace and Cognito; Entra and generic OIDC
        // replace it in their cases.
        String scope = stringTable[61];

        switch (type) {
            case ENTRA:
                EntraConfig entra = EntraConfig.load();
                authEndpoint = stringTable[96] + entra.getTenantId() + stringTable[80];
                clientId = entra.getClientId();
                redirectUri = getRedirectUri() + stringTable[93];
                scope = stringTable[48];
                break;
            case GOOGLE_WORKSPACE:
                GoogleWorkspaceConfig google = GoogleWorkspaceConfig.load();
                authEndpoint = stringTable[2];
                clientId = google.getClientId();
                redirectUri = getRedirectUri() + stringTable[85];
                break;
            case COGNITO:
                CognitoConfig cognito = CognitoConfig.load();
                authEndpoint = stringTable[82] + cognito.getDomain() + stringTable[86];
                clientId = cognito.getClientId();
                redirectUri = getRedirectUri() + stringTable[37];
                break;
            case GENERIC_OIDC:
                GenericOIDCConfig oidc = GenericOIDCConfig.load();
                authEndpoint = oidc.getAuthorizationEndpoint();
                clientId = oidc.getClientId();
                redirectUri = getRedirectUri() + stringTable[16];
                List<String> scopes = oidc.getRequiredScopes();
                // The required scopes are joined with single spaces, e.g. ["openid","email"]
                // becomes "openid email", which the encoding below turns into "openid+email".
                scope = scopes != null ? String.join(" ", scopes) : stringTable[39];
                break;
            default:
                throw new IllegalArgumentException(stringTable[88] + type);
        }

        String state = buildState(returnUrl);
        // The raw state is stored before it is encoded, because the callback receives the decoded
        // value and compares it against this attribute.
        session.setAttribute(STATE_ATTRIBUTE, state);
        // URLEncoder.encode throws on null, so a provider config without a client id fails here
        // and initOIDCFlow returns 500.
        clientId = URLEncoder.encode(clientId, StandardCharsets.UTF_8);
        redirectUri = URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
        scope = URLEncoder.encode(scope, StandardCharsets.UTF_8);
        state = URLEncoder.encode(state, StandardCharsets.UTF_8);

        // Each value inserted here has already been form-encoded, so a returnUrl containing '&'
        // cannot add extra query parameters.
        return authEndpoint + stringTable[4] + clientId + stringTable[70] + redirectUri + stringTable[21] + stringTable[31] + stringTable[71]
                + scope + stringTable[43] + state;
    }

    /**
     * Swaps an authorization code for the provider's token response by a form POST to its token
     * endpoint. It returns the parsed JSON object and throws SecurityProviderException for any
     * HTTP status of 400 or above.
     */
    private Map<String, String> requestToken(SecurityProviderType type, String code)
            throws Exception {
        String tokenEndpoint;
        String clientId;
        String clientSecret;
        String redirectUri;

        // Each case builds its redirect URI as the base URL plus a suffix for that provider,
        // alongside the client credentials from that provider's config.
        switch (type) {
            case ENTRA:
                EntraConfig entra = EntraConfig.load();
                tokenEndpoint = stringTable[57] + entra.getTenantId() + stringTable[11];
                clientId = entra.getClientId();
                clientSecret = entra.getClientSecret();
                redirectUri = getRedirectUri() + stringTable[79];
                break;
            case GOOGLE_WORKSPACE:
                GoogleWorkspaceConfig google = GoogleWorkspaceConfig.load();
                tokenEndpoint = stringTable[101];
                clientId = google.getClientId();
                clientSecret = google.getClientSecret();
                redirectUri = getRedirectUri() + stringTable[72];
                break;
            case COGNITO:
                CognitoConfig cognito = CognitoConfig.load();
                tokenEndpoint = stringTable[54] + cognito.getDomain() + stringTable[59];
                clientId = cognito.getClientId();
                clientSecret = cognito.getClientSecret();
                redirectUri = getRedirectUri() + stringTable[74];
                break;
            case GENERIC_OIDC:
                GenericOIDCConfig oidc = GenericOIDCConfig.load();
                tokenEndpoint = oidc.getTokenEndpoint();
                clientId = oidc.getClientId();
                clientSecret = oidc.getClientSecret();
                redirectUri = getRedirectUri() + stringTable[90];
                break;
            default:
                throw new IllegalArgumentException(stringTable[34] + type);
        }

        // All four form values are encoded before concatenation, so the secret or the code cannot
        // break the form body.
        code = URLEncoder.encode(code, StandardCharsets.UTF_8);
        redirectUri = URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
        clientId = URLEncoder.encode(clientId, StandardCharsets.UTF_8);
        clientSecret = URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);

        String body = stringTable[77] + code + stringTable[78]
                + redirectUri + stringTable[52] + clientId + stringTable[98] + clientSecret;

        // A new connection is opened on every call; no timeouts are set on it.
        HttpURLConnection conn = (HttpURLConnection) new URL(tokenEndpoint).openConnection();
        conn.setRequestMethod(stringTable[15]);
        conn.setRequestProperty(stringTable[53], stringTable[3]);
        conn.setDoOutput(true);

        // The body is written and the stream closed before getResponseCode, which sends the
        // request and waits for the reply.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }

        int responseCode = conn.getResponseCode();
        StringBuilder response = new StringBuilder();
        // Error statuses carry their body on the error stream, so the stream is chosen from the
        // status code.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream()))) {
            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string; JSON parsing still accepts that.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        }

        if (responseCode >= 400) {
            LOGGER.error(stringTable[23], response);
            // The provider's raw error body is placed in the exception message, which oidcCallback
            // then passes to errorRedirect.
            throw new SecurityProviderException(72001, stringTable[35] + response, type);
        }

        // The map is read untyped; callers only get the token fields they look up.
        return objectMapper.readValue(response.toString(), Map.class);
    }

    /**
     * Builds a minimal AuthnRequest XML with a fresh random id and the current time.
     */
    private String buildSamlRequest(GenericSAMLConfig config) {
        // Minimal SAML AuthnRequest
        String requestId = "" + UUID.randomUUID().toString();
        // Instant.toString gives an ISO-8601 UTC timestamp.
        String issueInstant = Instant.now().toString();
        // The ACS URL and entity id are passed through escapeXml before they are spliced into the
        // XML text.
        String acsUrl = escapeXml(config.getSpAcsUrl());
        String entityId = escapeXml(config.getSpEntityId());
        String nameIdFormat = config.getNameIdFormat();

        return stringTable[66]
                + requestId + stringTable[87]
                + issueInstant + stringTable[94]
                + acsUrl + stringTable[25]
                + entityId
                + stringTable[100]
                + nameIdFormat + stringTable[81];
    }

    private String escapeXml(String value) {
        // A null value becomes an empty string, so a missing config entry leaves an empty field in
        // the XML instead of the text "null".
        if (value == null) return "";
        return value.replace("", stringTable[49])
                .replace("", stringTable[44])
                .replace("", stringTable[63])
                .replace("", stringTable[103])
                .replace("", stringTable[56]);
    }

    /**
     * Creates the OIDC state value: a random UUID, followed by the return URL when one is given,
     * Base64-encoded as a whole.
     */
    private String buildState(String returnUrl) {
        String stateData = UUID.randomUUID().toString();
        if (returnUrl != null) {
            stateData += "" + returnUrl;
        }
        // A UUID is 36 ASCII bytes, so a state without a return URL is always 48 Base64 characters
        // (36 / 3 × 4).
        return Base64.getEncoder().encodeToString(stateData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the settings on every call, so changes to the configured base URL take effect without
     * a restart.
     */
    private String getRedirectUri() {
        Properties settings = ConfigFile.getResultSettings();
        String baseUrl = settings.getProperty(stringTable[0]);
        if (baseUrl == null || baseUrl.isEmpty()) {
            // Used when the primary property is missing or empty: the second property, or its
            // default if that one is also absent.
            baseUrl = settings.getProperty(stringTable[26], stringTable[36]);
        }
        return baseUrl;
    }

    /**
     * Redirects the browser with the token added to a target URL. The target is taken from the
     * relay state when it passes isOwnSite, otherwise from the default GUI URL in stringTable[51].
     */
    private Response successRedirect(String token, String relayState) {
        String guiBaseUrl = stringTable[51];
        if (relayState != null && !relayState.isEmpty()) {
            // Decode the relay state if it's base64-encoded
            try {
                // OIDC states from buildState decode to the UUID plus the return URL, so the split
                // below keeps the part after the separator, which is the return URL.
                String decoded = new String(Base64.getDecoder().decode(relayState), StandardCharsets.UTF_8);
                if (decoded.contains("")) {
                    // A decoded state that holds the separator but has nothing after it throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into using the raw
                    // relay state.
                    guiBaseUrl = decoded.split(stringTable[38])[1];
                } else {
                    guiBaseUrl = decoded;
                }
            } catch (Exception e) {
                // Not base64, use as-is
                guiBaseUrl = relayState;
            }
            // Every target from the relay state is checked, whether or not it was Base64; a target
            // on another host falls back to the default GUI URL.
            if (!isOwnSite(guiBaseUrl)) {
                guiBaseUrl = stringTable[51];
            }
        }

        String separator = guiBaseUrl.contains("") ? "" : "";
        // The token is URL-encoded so that its characters cannot end the query parameter early.
        String encodedToken = java.net.URLEncoder.encode(token, StandardCharsets.UTF_8);

        return Response.temporaryRedirect(
                URI.create(guiBaseUrl + separator + stringTable[69] + encodedToken)).build();
    }

    /** Whether the url is a relative path on this site, or on the host of the configured base URL or GUI. */
    private boolean isOwnSite(String url) {
        try {
            URI target = URI.create(url);
            // A URI with neither a scheme nor an authority, such as "/app/home", is a path on this
            // site and is allowed.
            if (target.getScheme() == null && target.getRawAuthority() == null) {
                return true;
            }
            String host = target.getHost();
            // The host comparison ignores case. A base URL that has no host gives null here, and
            // equalsIgnoreCase(null) returns false.
            return host != null && (host.equalsIgnoreCase(URI.create(getRedirectUri()).getHost())
                    || host.equalsIgnoreCase(URI.create(stringTable[51]).getHost()));
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException on malformed input; such targets are
            // treated as foreign.
            return false;
        }
    }

    /**
     * The message is URL-encoded and added to the fixed error page URL; exception messages can
     * reach the browser this way.
     */
    private Response errorRedirect(String message) {
        String encodedMsg = java.net.URLEncoder.encode(message, StandardCharsets.UTF_8);
        return Response.temporaryRedirect(
                URI.create(stringTable[30] + encodedMsg)).build();
    }

    /**
     * Wraps an error code and message in a CommonResponse JSON body with the given HTTP status.
     */
    private Response errorResponse(int httpStatus, int errorCode, String message) {
        try {
            CommonResponse errorResp = new CommonResponse(errorCode, message);
            return Response.status(httpStatus)
                    .entity(objectMapper.writeValueAsString(errorResp))
                    .build();
        } catch (Exception e) {
            // Used only if serialization fails; it builds the body by string concatenation with
            // the message inserted as it is.
            return Response.status(httpStatus)
                    .entity(stringTable[17] + message + stringTable[20])
                    .build();
        }
    }

    static {
        // Decodes the string table from two length-prefixed encoded blocks
        String[] strings = new String[104];
        // Number of entries stored so far, and the next slot to fill in strings.
        int count = 0;
        String encoded = "";
        int length = "".length();
        // Length of the first block in each encoded string; that block has no length prefix, and
        // every later block is preceded by one character that gives its length.
        char chunkLength = '\f';
        // Starts at -1 so that the increment at the top of the loop points at the first block at
        // offset 0.
        int index = -1;
        outer:
        while (true) {
            // The first encoded string is read with key 21 and the second with key 71. Re-entering
            // this loop resets the key to 21, so it only runs for the first string.
            int key = 21;
            index++;
            // Reads the next block; the increment above skipped the length character that sits
            // before this block.
            String block = encoded.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = block.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    // The mask repeats every 7 characters: position 8 uses the same mask as
                    // position 1, because 8 % 7 = 1.
                    switch (j % 7) {
                        case 0: mask = 46; break;
                        case 1: mask = 103; break;
                        case 2: mask = 57; break;
                        case 3: mask = 112; break;
                        case 4: mask = 2; break;
                        case 5: mask = 10; break;
                        default:
                            mask = 73; break;
                    }
                    // Each character is XORed with key XOR mask, so the key for the current string
                    // and the character's position together decide the change.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                // Entries are interned, so equal table strings share one instance.
                String value = new String(chars).intern();
                switch (stage) {
                    // Stage 0 handles blocks from the second encoded string; the default branch
                    // handles the first.
                    case 0:
                        strings[count++] = value;
                        // Moves past the block just read. If data remains, the character there
                        // becomes the next block length, and the index then steps past it.
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            break;
                        }
                        // The table is published only after every block of both strings has been
                        // stored.
                        stringTable = strings;
                        // Runs after the table is assigned, because the logger name is one of its
                        // entries.
                        sLogger = LogManager.getLogger(stringTable[45]);
                        break outer;
                    default:
                        strings[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            // While the first string still has blocks, control returns to the
                            // outer loop, which keeps key 21 for the next block.
                            continue outer;
                        }
                        // The first string is exhausted: switch to the second string, whose first
                        // block has length 27, and restart its index at -1.
                        encoded = "";
                        length = "".length();
                        chunkLength = '\u001b';
                        index = -1;
                        break;
                }
                // From here on every block belongs to the second string and is read with key 71 in
                // stage 0.
                key = 71;
                index++;
                block = encoded.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }
}
