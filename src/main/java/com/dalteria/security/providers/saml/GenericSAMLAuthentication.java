/*
 * Implements a SAML 2.0 security provider on top of AbstractSAMLProvider. loadConfiguration reads
 * a GenericSAMLConfig, copies its clock skew into the inherited field and parses the IdP
 * certificate from PEM text; the accessor overrides then hand those settings back to the base
 * class. The extraction methods call ensureInitialized and getOrParseAssertion first, then ask the
 * inherited assertionVerifier for attributes, the NameID or the session index, returning null or
 * an empty list instead of throwing. testConnection checks the stored certificate and SP entity
 * ID, and generateSpMetadata builds SP metadata XML from the same config. Log messages, property
 * keys and XML fragments all come from the string table built by the static initializer.
 */
package com.dalteria.security.providers.saml;

import com.dalteria.index.ConfigFile;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.providers.common.AbstractSAMLProvider;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.opensaml.saml.saml2.core.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic SAML 2.0 Authentication Provider for DalteRia.
 *
 * Features:
 * - Configurable attribute mapping
 * - Group extraction
 * - SP metadata generation
 */
public class GenericSAMLAuthentication extends AbstractSAMLProvider {

    /**
     * Assigned as the last step of the static initializer, after the string table, so nothing
     * earlier in that block can log.
     */
    private static final Logger logger;

    private static final String constantText;

    /**
     * Entries are read by fixed index throughout the class, so a change in decode order would
     * shift every message, property key and XML fragment that uses them.
     */
    private static final String[] strings;

    /**
     * Stays null until loadConfiguration runs; the public accessors call ensureInitialized before
     * reading it.
     */
    private GenericSAMLConfig config;
    /**
     * Null when parsing fails or when no certificate text was configured on the first load;
     * testConnection returns false in that case.
     */
    private X509Certificate idpCertificate;

    // clockSkewSeconds inherited from AbstractSAMLProvider

    // Decodes the string table used throughout this class
    static {
        // Sized for all entries both passes produce; count advances once per decoded chunk and is
        // the slot each string goes into.
        String[] decoded = new String[57];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Gives only the first chunk's length; after that, packed holds one length char before
        // each following chunk.
        char chunkLength = '\u001c';
        int position = -1;
        // The second pass switches this key and the starting chunk length, so both packed sources
        // use different XOR values.
        int key = 123;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles by character index within the chunk, so the same input char
                // decodes differently depending on i % 7.
                switch (i % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 104;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                // For example, at i = 8 in the first pass, i % 7 is 1, so the char is XORed with
                // 123 ^ 9, which is 114.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interning lets equal entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // While data remains, the next length char is read, and position++ at the top of the
            // loop then steps past it.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // When the first source runs out, lastPart switches the loop to the second source; the
            // loop ends only once that one is exhausted too.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = 'A';
            position = -1;
            key = 23;
            lastPart = true;
        }
        strings = decoded;
        constantText = strings[24];
        logger = LoggerFactory.getLogger(GenericSAMLAuthentication.class);
    }

    // ========== Identity & Configuration ==========

    @Override
    public SecurityProviderType getProviderType() {
        return SecurityProviderType.GENERIC_SAML;
    }

    @Override
    protected void loadConfiguration() {
        // If validate throws, config has already been replaced but clockSkewSeconds and
        // idpCertificate keep their earlier values.
        config = GenericSAMLConfig.load();
        config.validate();
        clockSkewSeconds = config.getClockSkewSeconds();

        // Parse IdP certificate
        String idpCertPem = config.getIdpCertificate();
        // A missing or blank PEM leaves idpCertificate as it was, so a reload without certificate
        // text keeps the previously parsed one.
        if (idpCertPem != null && !idpCertPem.isBlank()) {
            idpCertificate = parseCertificate(idpCertPem);
        }

        logger.info(strings[32], config.getProviderName());
    }

    // ========== Abstract Accessor Overrides ==========

    @Override
    protected X509Certificate getIdPCertificate() {
        return idpCertificate;
    }

    @Override
    protected String getSpEntityId() {
        return config.getSpEntityId();
    }

    @Override
    protected List<SecurityGroup> getSecurityGroups() {
        return config.getSecurityGroupsAsModel();
    }

    @Override
    protected String getConfigurationFileName() {
        // A fixed table entry rather than a config value, so every instance reports the same file
        // name.
        return strings[40];
    }

    // ========== Attribute Names ==========

    @Override
    protected String getUsernameAttribute() {
        return config.getUsernameAttribute();
    }

    @Override
    protected String getEmailAttribute() {
        return config.getEmailAttribute();
    }

    @Override
    protected String getGroupsAttribute() {
        return config.getGroupsAttribute();
    }

    @Override
    protected String getDisplayNameAttribute() {
        return config.getDisplayNameAttribute();
    }

    // ========== Authentication ==========

    @Override
    public String extractUsername(String samlResponse) {
        // Returns null rather than throwing when no assertion is available, no usable value is
        // found, or the verifier raises an exception.
        ensureInitialized();
        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return null;
        }

        try {
            // Try configured username attribute first
            for (String attrName : config.getAllUsernameAttributes()) {
                // Names are tried in the order getAllUsernameAttributes gives; with names [uid,
                // mail] and a blank uid, the mail value is returned, and the NameID is used only
                // if all are blank.
                String value = assertionVerifier.extractAttribute(assertion, attrName);
                if (value != null && !value.isBlank()) {
                    logger.debug(strings[26], attrName, value);
                    return value;
                }
            }

            // Fall back to NameID from Subject
            String nameId = assertionVerifier.extractNameId(assertion);
            if (nameId != null && !nameId.isBlank()) {
                logger.debug(strings[50], nameId);
                return nameId;
            }

            logger.warn(strings[16]);
            return null;

        } catch (Exception e) {
            logger.error(strings[15], e.getMessage());
            return null;
        }
    }

    @Override
    public List<String> extractGroups(String samlResponse) {
        ensureInitialized();
        Assertion assertion = getOrParseAssertion(samlResponse);
        if (assertion == null) {
            return Collections.emptyList();
        }

        try {
            // Try all configured groups attribute names
            for (String attrName : config.getAllGroupsAttributes()) {
                // The first attribute name that yields a non-empty list wins; values under later
                // names are never merged in.
                List<String> groups = assertionVerifier.extractMultiValueAttribute(assertion, attrName);
                if (groups != null && !groups.isEmpty()) {
                    logger.debug(strings[41], groups.size(), attrName);
                    return groups;
                }
            }

            logger.debug(strings[35]);
            return Collections.emptyList();

        } catch (Exception e) {
            logger.error(strings[9], e.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public UserSecurityContext buildSecurityContext(String samlResponse) {
        ensureInitialized();
        // The base context is built first; the lookups below only fill in a user ID it lacks, so a
        // non-empty ID from the base class takes precedence.
        UserSecurityContext ctx = super.buildSecurityContext(samlResponse);

        try {
            Assertion assertion = getOrParseAssertion(samlResponse);
            if (assertion != null) {
                // Resolve the user ID from the NameID or the configured attribute
                String userId = null;
                // isUseNameIdAsUserId outranks getUserIdAttribute; when neither applies, userId
                // stays null and the context is left as is.
                if (config.isUseNameIdAsUserId()) {
                    userId = assertionVerifier.extractNameId(assertion);
                } else if (config.getUserIdAttribute() != null) {
                    userId = assertionVerifier.extractAttribute(assertion, config.getUserIdAttribute());
                }

                if (userId != null) {
                    // Only set the user ID when the context has none yet
                    if (ctx.getUserId() == null || ctx.getUserId().isEmpty()) {
                        ctx.setUserId(userId);
                    }
                }

                // Log the session index if present
                String sessionIndex = assertionVerifier.extractSessionIndex(assertion);
                if (sessionIndex != null) {
                    logger.debug(strings[12], sessionIndex);
                }
            }

            logger.debug(strings[34], ctx.getUsername(), config.getProviderName());

        } catch (Exception e) {
            // Enrichment failures are logged at warn and the base context is still returned, so
            // callers get a context even when this block fails.
            logger.warn(strings[6], e.getMessage());
        }

        return ctx;
    }

    @Override
    public boolean isEnabled() {
        try {
            // Enabled only when one table-named property equals another entry, ignoring case; a
            // missing property gives null, which equalsIgnoreCase treats as no match, and any
            // exception disables the provider.
            Properties settings = ConfigFile.getResultSettings();
            String securityFilter = settings.getProperty(strings[8]);
            return strings[54].equalsIgnoreCase(securityFilter);
        } catch (Exception e) {
            logger.warn(strings[37], e.getMessage());
            return false;
        }
    }

    // ========== Configuration ==========

    @Override
    public Map<String, Object> getConfiguration() {
        ensureInitialized();
        return config.toMap();
    }

    @Override
    public boolean testConnection() {
        try {
            // ensureInitialized is inside the try, so an initialization failure is reported as
            // false rather than thrown.
            ensureInitialized();
            logger.info(strings[0]);

            // Verify certificate is present
            if (idpCertificate == null) {
                logger.error(strings[38]);
                return false;
            }

            // Check certificate validity
            idpCertificate.checkValidity();
            logger.info(strings[7]);

            // Log the IdP SSO URL if configured
            String metadataUrl = config.getIdpSsoUrl();
            if (metadataUrl != null && !metadataUrl.isBlank()) {
                logger.info(strings[31], metadataUrl);
            }

            // Verify SP entity ID is set
            String spEntityId = config.getSpEntityId();
            if (spEntityId == null || spEntityId.isBlank()) {
                logger.error(strings[47]);
                return false;
            }

            logger.info(strings[22], spEntityId);
            return true;

        } catch (Exception e) {
            logger.error(strings[29], e.getMessage());
            return false;
        }
    }

    // ========== SAML-specific overrides ==========

    @Override
    public void reloadConfiguration() {
        super.reloadConfiguration();
    }

    // ========== SAML Specific Accessors ==========

    public GenericSAMLConfig getSAMLConfig() {
        // Returns the config field itself, so changes a caller makes to it affect this provider.
        ensureInitialized();
        return config;
    }

    public String getIdpEntityId() {
        ensureInitialized();
        return config.getIdpEntityId();
    }

    public String getIdpSsoUrl() {
        ensureInitialized();
        return config.getIdpSsoUrl();
    }

    public String getIdpSloUrl() {
        ensureInitialized();
        return config.getIdpSloUrl();
    }

    public String getSpAcsUrl() {
        ensureInitialized();
        return config.getSpAcsUrl();
    }

    public String getNameIdFormat() {
        ensureInitialized();
        return config.getNameIdFormat();
    }

    // ========== SP Metadata ==========

    /**
     * Generate SAML SP metadata XML.
     */
    public String generateSpMetadata() {
        ensureInitialized();
        StringBuilder xml = new StringBuilder();
        // Fragments are appended in output order around values from config; each string value
        // passes through escapeForXml, while the boolean from isRequireSignedAssertions is written
        // as true or false.
        xml.append(strings[28]); xml.append(strings[25]);
        xml.append(strings[27]).append(escapeForXml(config.getSpEntityId())).append(strings[48]);
        xml.append(strings[30]);
        xml.append(strings[11]).append(config.isRequireSignedAssertions()).append(strings[39]);
        xml.append(strings[17]);
        xml.append(strings[51]).append(escapeForXml(config.getNameIdFormat())).append(strings[23]);
        // The ACS block is added whenever the URL is non-null, even if blank, while the SLO block
        // below also skips blank URLs.
        if (config.getSpAcsUrl() != null) {
            xml.append(strings[42]);
            xml.append(strings[45]);
            xml.append(strings[53]).append(escapeForXml(config.getSpAcsUrl())).append(strings[43]);
            xml.append(strings[52]);
        }
        if (config.getSpSloUrl() != null && !config.getSpSloUrl().isBlank()) {
            xml.append(strings[36]);
            xml.append(strings[55]);
            xml.append(strings[46]).append(escapeForXml(config.getSpSloUrl())).append(strings[5]);
        }
        xml.append(strings[14]);
        xml.append(strings[3]);
        return xml.toString();
    }

    private String escapeForXml(String value) {
        // Null becomes an empty string instead of the text null that StringBuilder.append would
        // otherwise write.
        if (value == null) return "";
        return value.replace("", strings[33]).replace("", strings[2]).replace("", strings[13]).replace("", strings[49]).replace("", strings[4]);
    }

    // ========== Additional SAML-specific methods ==========

    public boolean requiresEncryptedAssertions() {
        ensureInitialized();
        return config.isRequireEncryptedAssertions();
    }

    /**
     * Unlike extractUsername, ensureInitialized sits inside the try here, so initialization errors
     * also yield null and are logged only at debug.
     */
    public String extractAttribute(String samlResponse, String attributeName) {
        try {
            ensureInitialized();
            Assertion assertion = getOrParseAssertion(samlResponse);
            if (assertion == null) {
                return null;
            }

            return assertionVerifier.extractAttribute(assertion, attributeName);
        } catch (Exception e) {
            logger.debug(strings[20], attributeName, e.getMessage());
            return null;
        }
    }

    /**
     * Same pattern as extractAttribute, returning an empty list instead of null on any failure.
     */
    public List<String> extractAttributeValues(String samlResponse, String attributeName) {
        try {
            ensureInitialized();
            Assertion assertion = getOrParseAssertion(samlResponse);
            if (assertion == null) {
                return Collections.emptyList();
            }

            return assertionVerifier.extractMultiValueAttribute(assertion, attributeName);
        } catch (Exception e) {
            logger.debug(strings[10], attributeName, e.getMessage());
            return Collections.emptyList();
        }
    }

    // ========== Certificate Parsing ==========

    private X509Certificate parseCertificate(String pem) {
        try {
            // Clean up the certificate text before decoding
            String cleanPem = pem.trim();
            if (cleanPem.contains(strings[44])) {
                cleanPem = cleanPem
                    .replace(strings[19], "")
                    .replace(strings[21], "");
                cleanPem = cleanPem.replaceAll(strings[1], "");
            }

            // The basic decoder rejects line breaks, so any left in bare text makes decoding fail
            // and the method returns null.
            byte[] decoded = Base64.getDecoder().decode(cleanPem);
            ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
            CertificateFactory cf = CertificateFactory.getInstance(strings[18]);
            return (X509Certificate) cf.generateCertificate(bis);

        } catch (Exception e) {
            logger.error(strings[56], e.getMessage());
            // loadConfiguration stores this null, clearing any earlier certificate, unlike a blank
            // PEM, which leaves it untouched.
            return null;
        }
    }
}
