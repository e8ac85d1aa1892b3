/*
 * Verifies Google ID tokens and adds a hosted-domain check on top of the base OIDC verification,
 * using Google's fixed issuer and key-set URI and the configured client id as audience. Group
 * memberships are not taken from the token: extractGroups asks the Admin SDK Directory API for
 * them, using service-account credentials delegated to the configured admin. Results are kept per
 * email in a map with a time limit. Every method that reads config relies on loadConfiguration
 * having set it, so the public entry points call ensureInitialized first.
 */
package com.dalteria.security.providers.google;

import com.dalteria.security.providers.common.AbstractOIDCProvider;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;
import com.dalteria.security.providers.integration.SecurityProviderIntegration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Google Workspace sign-in: verifies Google ID tokens (issuer, client id, hosted domain) and reads the
 * user's group memberships from the Admin SDK Directory API with a delegated service account (cached).
 */
public class GoogleWorkspaceAuthentication extends AbstractOIDCProvider {

    /**
     * The user's email is URL-encoded and appended to this value as the userKey query parameter;
     * the exception path reports the value without the email.
     */
    private static final String GROUPS_API = "https://admin.googleapis.com/admin/directory/v1/groups?userKey=";
    private static final String GROUP_SCOPE = "https://www.googleapis.com/auth/admin.directory.group.readonly";
    /**
     * One client and one mapper are shared by every instance of this class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A user's group emails together with the epoch milliseconds when they were fetched.
     */
    private record CachedGroups(List<String> groups, long at) {
    }

    /**
     * Keyed by user email. Stale entries stay in the map until a new fetch replaces them or
     * clearGroupCache empties it.
     */
    private final Map<String, CachedGroups> groupCache = new ConcurrentHashMap<>();
    private GoogleWorkspaceConfig config;

    @Override
    public SecurityProviderType getProviderType() {
        return SecurityProviderType.GOOGLE_WORKSPACE;
    }

    @Override
    protected void loadConfiguration() {
        config = GoogleWorkspaceConfig.load();
        // Sets the clock-skew tolerance that the inherited verification uses.
        clockSkewSeconds = config.getClockSkewSeconds();
    }

    public GoogleWorkspaceConfig getGoogleConfig() {
        ensureInitialized();
        return config;
    }

    @Override
    protected String getJwksUri() {
        return GoogleWorkspaceConfig.JWKS_URI;
    }

    @Override
    protected String getIssuer() {
        return GoogleWorkspaceConfig.ISSUER;
    }

    @Override
    protected String getAudience() {
        // This method does not call ensureInitialized, so config must already be loaded when the
        // base class asks for the audience.
        return config.getClientId();
    }

    @Override
    protected List<SecurityGroup> getSecurityGroups() {
        return config.getSecurityGroups().stream().map(GoogleWorkspaceConfig.GoogleSecurityGroupMapping::toSecurityGroup).toList();
    }

    @Override
    protected String getConfigurationFileName() {
        return GoogleWorkspaceConfig.CONFIG_FILE_NAME;
    }

    /** Also requires the token's hosted domain ("hd") to be the configured one when that check is on. */
    @Override
    public boolean authenticateToken(String token) {
        // The base verification must succeed before the hosted-domain claim is read.
        if (!super.authenticateToken(token)) {
            return false;
        }
        // The check is skipped when it is switched off or no hosted domain is set. The comparison
        // ignores case, so a configured "corp.test" accepts an "hd" of "Corp.test". A token
        // without an "hd" claim fails here, because equalsIgnoreCase(null) is false.
        if (config.isValidateHostedDomain() && config.getHostedDomain() != null && !config.getHostedDomain().isBlank()
                && !config.getHostedDomain().equalsIgnoreCase(tokenVerifier.extractStringClaim(token, "hd"))) {
            logger.warn("Google token from another hosted domain rejected");
            return false;
        }
        return true;
    }

    /** Google groups (emails) of the token's user; ID tokens carry none, so they are read with the service account. */
    @Override
    public List<String> extractGroups(String token) {
        ensureInitialized();
        String email = extractEmail(token);
        if (!config.isUseServiceAccount() || email == null) {
            // A fresh empty list is returned and nothing is cached when the service account is off
            // or the token has no email.
            return new ArrayList<>();
        }
        CachedGroups cached = groupCache.get(email);
        // The TTL is in seconds and is multiplied as a long so large values cannot overflow. With
        // the default of 300, an entry fetched 299 s ago is reused and one fetched 300 s ago is
        // fetched again.
        if (config.isCacheGroups() && cached != null
                && System.currentTimeMillis() - cached.at() < config.getGroupCacheTtlSeconds() * 1000L) {
            return cached.groups();
        }
        // A failed fetch throws before anything is cached, so the next call tries again.
        List<String> groups = fetchGroups(email);
        if (config.isCacheGroups()) {
            // The cached list is the same object that is returned, so every caller within the TTL
            // gets that one list.
            groupCache.put(email, new CachedGroups(groups, System.currentTimeMillis()));
        }
        return groups;
    }

    private List<String> fetchGroups(String email) {
        // The key file is read and a new access token is requested on every cache miss.
        try (InputStream key = new FileInputStream(config.getServiceAccountKeyFile())) {
            GoogleCredentials credentials = ServiceAccountCredentials.fromStream(key)
                    .createScoped(List.of(GROUP_SCOPE)).createDelegated(config.getAdminEmail());
            String accessToken = credentials.refreshAccessToken().getTokenValue();
            HttpRequest request = HttpRequest.newBuilder(URI.create(GROUPS_API + URLEncoder.encode(email, StandardCharsets.UTF_8)))
                    .header("Authorization", "Bearer " + accessToken).build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 becomes an exception, which the catch below wraps.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Directory API returned " + response.statusCode());
            }
            List<String> groups = new ArrayList<>();
            // A body without "groups" gives an empty list. A group without "email" adds an empty
            // string, because path() yields a missing node whose text is "".
            for (JsonNode group : JSON.readTree(response.body()).path("groups")) {
                groups.add(group.path("email").asText());
            }
            return groups;
        } catch (Exception e) {
            // Every failure, whether file, credential, HTTP or JSON, is turned into one
            // connection-failed exception for this provider.
            throw SecurityProviderException.connectionFailed(SecurityProviderType.GOOGLE_WORKSPACE, GROUPS_API, e);
        }
    }

    public void clearGroupCache() {
        groupCache.clear();
    }

    @Override
    public boolean isEnabled() {
        // Only one provider is enabled at a time: this one counts as enabled only while the
        // integration names GOOGLE_WORKSPACE.
        return SecurityProviderIntegration.getInstance().getEnabledProvider() == SecurityProviderType.GOOGLE_WORKSPACE;
    }

    @Override
    public Map<String, Object> getConfiguration() {
        ensureInitialized();
        // String.valueOf turns a null setting into "null", because Map.of rejects null values.
        // Only these four entries are exposed.
        return Map.of("clientId", String.valueOf(config.getClientId()), "hostedDomain", String.valueOf(config.getHostedDomain()),
                "useServiceAccount", config.isUseServiceAccount(), "securityGroups", config.getSecurityGroups().size());
    }
}
