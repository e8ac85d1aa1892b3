package com.dalteria.security.providers.common;

import com.dalteria.security.model.UserSecurityContext;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensaml.saml.saml2.core.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for SAML 2.0 based SSO providers.
 *
 * Provides common logic for SAML assertion verification, attribute extraction,
 * security context building, and group mapping.
 * Concrete implementations only need to provide the configuration-specific methods.
 */
public abstract class AbstractSAMLProvider implements ISecurityProvider {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected SAMLAssertionVerifier assertionVerifier;
    protected volatile boolean initialized = false;

    // Configuration
    protected int clockSkewSeconds = 60;
    protected int maxAuthenticationLifetime = 3600;

    // Thread-local storage for the current assertion being processed, with the response it came from
    private final ThreadLocal<Map.Entry<String, Assertion>> currentAssertion = new ThreadLocal<>();

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[19];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = 'A';
        int position = -1;
        outer:
        while (true) {
            int key = 97;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 45;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 111;
                            break;
                        case 3:
                            mask = 112;
                            break;
                        case 4:
                            mask = 78;
                            break;
                        case 5:
                            mask = 74;
                            break;
                        default:
                            mask = 44;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 1;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    // --- Abstract methods for subclasses ---

    /**
     * Load provider configuration.
     */
    protected abstract void loadConfiguration();

    /**
     * Get the IdP certificate for signature verification.
     * This is the X.509 certificate used to sign SAML responses.
     */
    protected abstract X509Certificate getIdPCertificate();

    /**
     * Get the expected audience (SP entity ID).
     */
    protected abstract String getSpEntityId();

    /**
     * Get security groups configuration.
     */
    protected abstract List<SecurityGroup> getSecurityGroups();

    /**
     * Get the configuration file name for this provider.
     */
    protected abstract String getConfigurationFileName();

    // --- Configurable attribute names (can be overridden) ---

    /**
     * Get the SAML attribute name for username.
     * Override to customize for your IdP.
     */
    protected String getUsernameAttribute() {
        return STRINGS[18];
    }

    /**
     * Get the SAML attribute name for email.
     * Override to customize for your IdP.
     */
    protected String getEmailAttribute() {
        return STRINGS[15];
    }

    /**
     * Get the SAML attribute name for groups.
     * Override to customize for your IdP.
     */
    protected String getGroupsAttribute() {
        return STRINGS[13];
    }

    /**
     * Get the SAML attribute name for display name.
     * Override to customize for your IdP.
     */
    protected String getDisplayNameAttribute() {
        return STRINGS[7];
    }

    /**
     * Whether to use NameID as fallback for username when username attribute is missing.
     * Default is true. Set to false if you want strict username attribute requirement.
     */
    protected boolean useNameIdAsUsernameFallback() {
        return true;
    }

    /**
     * Whether to require the Response itself to be signed.
     * Default is false.
     */
    protected boolean requireResponseSignature() {
        return false;
    }

    /**
     * Whether to require assertions to be signed.
     * Default is true.
     */
    protected boolean requireAssertionSignature() {
        return true;
    }

    // --- Initialization ---

    /**
     * Initialize the provider.
     * Called on first use and on configuration reload.
     */
    protected synchronized void initialize() {
        if (initialized) {
            return;
        }
        try {
            logger.info(STRINGS[14], getProviderType().getDisplayName());

            // Load configuration
            loadConfiguration();

            // Get IdP certificate and setup verifier
            X509Certificate idpCert = getIdPCertificate();
            if (idpCert != null) {
                this.assertionVerifier = SAMLAssertionVerifier.builder()
                    .certificate(idpCert)
                    .audience(getSpEntityId())
                    .clockSkewSeconds(clockSkewSeconds)
                    .providerType(getProviderType())
                    .requireResponseSignature(requireResponseSignature())
                    .requireAssertionSignature(requireAssertionSignature())
                    .build();
            }

            this.initialized = true;
            logger.info(STRINGS[4], getProviderType().getDisplayName());

        } catch (Exception e) {
            logger.error(STRINGS[10], getProviderType().getDisplayName(), e.getMessage(), e);
            throw new SecurityProviderException(
                71006,
                STRINGS[11] + e.getMessage(),
                getProviderType(),
                e
            );
        }
    }

    /**
     * Ensure provider is initialized.
     */
    protected void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    @Override
    public boolean authenticateToken(String samlResponse) {
        ensureInitialized();

        if (samlResponse == null || samlResponse.isBlank()) {
            logger.warn(STRINGS[2]);
            return false;
        }

        try {
            Assertion assertion = assertionVerifier.verifyResponse(samlResponse);
            currentAssertion.set(Map.entry(samlResponse, assertion));
            return true;

        } catch (SecurityProviderException e) {
            logger.warn(STRINGS[1], e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error(STRINGS[6], e);
            return false;
        }
    }

    @Override
    public String extractUsername(String samlResponse) {
        ensureInitialized();

        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return null;
        }

        String username = assertionVerifier.extractAttribute(assertion, getUsernameAttribute());

        // Fall back to NameID if attribute is not provided and fallback is enabled
        if ((username == null || username.isBlank()) && useNameIdAsUsernameFallback()) {
            username = assertionVerifier.extractNameId(assertion);
        }

        return username;
    }

    @Override
    public String extractEmail(String samlResponse) {
        ensureInitialized();

        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return null;
        }

        return assertionVerifier.extractAttribute(assertion, getEmailAttribute());
    }

    @Override
    public List<String> extractGroups(String samlResponse) {
        ensureInitialized();

        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return Collections.emptyList();
        }

        return assertionVerifier.extractMultiValueAttribute(assertion, getGroupsAttribute());
    }

    @Override
    public SecurityGroup resolveSecurityGroup(String groupName) {
        if (groupName == null) {
            return null;
        }

        List<SecurityGroup> groups = getSecurityGroups();
        if (groups == null || groups.isEmpty()) {
            return null;
        }

        return groups.stream()
            .filter(sg -> sg.matches(groupName))
            .findFirst()
            .orElse(null);
    }

    @Override
    public UserSecurityContext buildSecurityContext(String samlResponse) {
        ensureInitialized();

        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            throw new SecurityProviderException(
                70008,
                STRINGS[8],
                getProviderType()
            );
        }

        try {
            // Extract basic user info
            String username = extractUsername(samlResponse);
            String email = extractEmail(samlResponse);
            List<String> groups = extractGroups(samlResponse);
            String displayName = assertionVerifier.extractAttribute(assertion, getDisplayNameAttribute());
            String userId = assertionVerifier.extractNameId(assertion);

            // Resolve groups and determine role
            Set<String> resolvedGroups = new HashSet<>();
            SecurityGroup highestPriorityGroup = null;

            for (String group : groups) {
                SecurityGroup sg = resolveSecurityGroup(group);
                if (sg != null) {
                    resolvedGroups.add(sg.getName());
                    if (highestPriorityGroup == null || sg.getPriority() > highestPriorityGroup.getPriority()) {
                        highestPriorityGroup = sg;
                    }
                }
            }

            // Determine role based on highest priority group
            String role = determineRole(highestPriorityGroup);

            // Check for admin access
            boolean isAdmin = highestPriorityGroup != null && highestPriorityGroup.isAdminRole();

            // Calculate expiration
            Instant expirationTime = Instant.now().plusSeconds(maxAuthenticationLifetime);

            UserSecurityContext context = UserSecurityContext.builder()
                .username(username != null ? username : email)
                .email(email)
                .displayName(displayName)
                .userId(userId)
                .role(role)
                .groups(resolvedGroups.isEmpty() ? new HashSet<>(groups) : resolvedGroups)
                .authMethod(STRINGS[9])
                .ssoProvider(getProviderType().name())
                .isAdmin(isAdmin)
                .expirationTime(expirationTime)
                .build();

            logger.debug(STRINGS[0],
                context.getUsername(), context.getRole(), context.getGroups().size());

            return context;

        } finally {
            currentAssertion.remove();
        }
    }

    @Override
    public boolean testConnection() {
        try {
            ensureInitialized();
            // Verify certificate is valid
            X509Certificate cert = getIdPCertificate();
            if (cert == null) {
                logger.error(STRINGS[5]);
                return false;
            }
            // Check certificate expiry
            cert.checkValidity();
            logger.info(STRINGS[3]);
            return true;
        } catch (Exception e) {
            logger.error(STRINGS[16], e.getMessage());
            return false;
        }
    }

    @Override
    public void reloadConfiguration() {
        this.initialized = false;
        this.currentAssertion.remove();
        initialize();
    }

    // --- Helper methods ---

    /**
     * Get or parse the assertion from the SAML response.
     */
    protected Assertion getOrParseAssertion(String samlResponse) {
        Map.Entry<String, Assertion> cached = currentAssertion.get();
        if (cached != null && cached.getKey().equals(samlResponse)) {
            return cached.getValue();
        }

        // Parse the response to get the assertion
        try {
            return assertionVerifier.verifyResponse(samlResponse);
        } catch (Exception e) {
            logger.warn(STRINGS[12], e.getMessage());
            return null;
        }
    }

    /**
     * Determine the role for the user based on their highest priority group.
     */
    protected String determineRole(SecurityGroup securityGroup) {
        if (securityGroup != null) {
            return securityGroup.getRole();
        }
        // Default role if no groups match
        return STRINGS[17];
    }

    /**
     * Find the highest priority group from a list of provider groups.
     */
    protected SecurityGroup findHighestPriorityGroup(List<String> providerGroups) {
        if (providerGroups == null || providerGroups.isEmpty()) {
            return null;
        }

        return providerGroups.stream()
            .map(this::resolveSecurityGroup)
            .filter(Objects::nonNull)
            .max(Comparator.comparingInt(SecurityGroup::getPriority))
            .orElse(null);
    }

    /**
     * Get accessible collection IDs from a list of provider groups.
     * Null means access to all collections; an empty set means access to none.
     */
    protected Set<Integer> getAccessibleCollections(List<String> providerGroups) {
        Set<Integer> collectionIds = new HashSet<>();

        for (String providerGroup : providerGroups) {
            SecurityGroup sg = resolveSecurityGroup(providerGroup);
            if (sg != null) {
                if (sg.hasAllCollectionsAccess()) {
                    // If any group has access to all collections, return null to indicate all
                    return null;
                }
                collectionIds.addAll(sg.getCollectionIds());
            }
        }

        return collectionIds;
    }

    /**
     * Get all attribute values from the assertion.
     */
    protected Map<String, List<String>> extractAllAttributes(String samlResponse) {
        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return Collections.emptyMap();
        }

        return assertionVerifier.extractAttributes(assertion);
    }

    /**
     * Extract the session index from the assertion.
     */
    protected String extractSessionIndex(String samlResponse) {
        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return null;
        }
        return assertionVerifier.extractSessionIndex(assertion);
    }

    /**
     * Extract the Issuer (IdP entity ID) from the assertion.
     */
    protected String extractIssuer(String samlResponse) {
        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return null;
        }
        return assertionVerifier.extractIssuer(assertion);
    }
}
