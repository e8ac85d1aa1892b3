package com.dalteria.security.providers.saml;

import com.dalteria.index.CollectionManager;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Generic SAML 2.0 Configuration for IDP integration.
 * 
 * This configuration enables:
 * - Configuration-driven SAML setup
 * - External IDP certificate management
 * - Attribute mapping customization
 * - Security group mappings
 * 
 */
public class GenericSAMLConfig {

    // Encoded string table, decoded once at class initialization
    private static final String[] strings = decodeStrings();

    private static final Logger logger = LoggerFactory.getLogger(GenericSAMLConfig.class);

    public static final String CONFIG_FILE_NAME = strings[13];

    // === CORE CONFIGURATION ===
    private String providerName = strings[44];
    private String providerDescription;

    // === IDENTITY PROVIDER (IDP) CONFIGURATION ===
    private String idpEntityId;              // IDP entity ID
    private String idpSsoUrl;                // Single Sign-On URL
    private String idpSloUrl;                // Single Logout URL (optional)
    private String idpMetadataUrl;           // IDP Metadata URL
    private String idpCertificate;           // IDP certificate content
    private String idpCertificateFile;       // Path to certificate file

    // === SERVICE PROVIDER (SP) CONFIGURATION ===
    private String spEntityId;               // DalteRia entity ID
    private String spAcsUrl;                 // Assertion Consumer Service URL
    private String spSloUrl;                 // Single Logout URL for SP
    private String spCertificate;            // SP certificate content
    private String spPrivateKey;             // SP private key content
    private String spCertificateFile;        // Path to SP certificate file
    private String spPrivateKeyFile;         // Path to SP private key file

    // === SAML PROTOCOL SETTINGS ===
    private boolean validateSignature = true;
    private boolean validateConditions = true;
    private boolean validateAudience = true;
    private int clockSkewSeconds = 60;       // Allowed clock skew for assertion validity
    private boolean requireEncryptedAssertions = false;
    private boolean requireSignedAssertions = true;

    // === SAML ATTRIBUTE MAPPING ===
    // Maps SAML attributes to DalteRia user properties
    private String usernameAttribute = strings[27];       // NameID or custom attribute
    private List<String> alternativeUsernameAttributes = new ArrayList<>();
    private String emailAttribute = strings[24];
    private String displayNameAttribute = strings[36];
    private String groupsAttribute = strings[45];          // For group/role mapping
    private List<String> alternativeGroupsAttributes = new ArrayList<>();

    // === USER ID MAPPING ===
    private String userIdAttribute;                    // If 'userid' should come from a specific attribute
    private boolean useNameIdAsUserId = true;          // Use NameID as userid

    // === NAME ID CONFIGURATION ===
    private String nameIdFormat = strings[5];

    // === SECURITY GROUPS CONFIGURATION ===
    // Maps SAML groups/roles to DalteRia security groups
    private List<SAMLSecurityGroupMapping> securityGroups = new ArrayList<>();

    /**
     * Represents a mapping between a SAML group/role and a DalteRia security group.
     */
    public static class SAMLSecurityGroupMapping {
        private String group;                    // DalteRia security group name
        private String samlGroupValue;           // Value from SAML assertion
        private String collections;              // Collections covered by the group
        private String documentFilter = stringTable[2];
        private String role = stringTable[0];       // Role within the group
        private int priority = 1;                // Group priority
        private static final String[] stringTable = decodeStringTable();

        public SAMLSecurityGroupMapping() {
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getSamlGroupValue() {
            return samlGroupValue;
        }

        public void setSamlGroupValue(String samlGroupValue) {
            this.samlGroupValue = samlGroupValue;
        }

        public String getCollections() {
            return collections;
        }

        public void setCollections(String collections) {
            this.collections = collections;
        }

        public String getDocumentFilter() {
            return documentFilter;
        }

        public void setDocumentFilter(String documentFilter) {
            this.documentFilter = documentFilter;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Converts this mapping to a SecurityGroup.
         */
        public SecurityGroup toSecurityGroup() {
            return SecurityGroup.builder()
                .name(group)
                .providerGroupId(samlGroupValue)
                .collections(collections)
                .role(role)
                .documentFilter(documentFilter)
                .documentFilterEnabled(!stringTable[1].equalsIgnoreCase(documentFilter))
                .priority(priority)
                .dynamicBinding(false)
                .providerType(SecurityProviderType.GENERIC_SAML)
                .build();
        }

        /**
         * Decodes the encoded string table; each entry after the first is prefixed by its length.
         */
        private static String[] decodeStringTable() {
            String encoded = "";
            String[] table = new String[3];
            int index = 0;
            int length = 6;
            int pos = 0;
            while (true) {
                char[] chars = encoded.substring(pos, pos + length).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (chars[i] ^ 21 ^ ((i % 7 == 0) ? 52 :
                        (i % 7 == 1) ? 95 :
                        (i % 7 == 2) ? 12 :
                        (i % 7 == 3) ? 49 :
                        (i % 7 == 4) ? 45 :
                        (i % 7 == 5) ? 94 :
                        95));
                }
                table[index++] = new String(chars).intern();
                pos += length;
                if (pos >= encoded.length()) {
                    return table;
                }
                length = encoded.charAt(pos);
                pos++;
            }
        }
    }

    /**
     * Default constructor with sensible defaults.
     */
    public GenericSAMLConfig() {
        // Default username attributes in priority order
        alternativeUsernameAttributes.add(strings[20]);
        alternativeUsernameAttributes.add(strings[37]);
        alternativeUsernameAttributes.add(strings[30]);

        // Default groups attributes
        alternativeGroupsAttributes.add(strings[7]);
        alternativeGroupsAttributes.add(strings[23]);
        alternativeGroupsAttributes.add(strings[17]);
        alternativeGroupsAttributes.add(strings[28]);
    }

    // =========================================================================
    // LOADING AND SAVING
    // =========================================================================

    /**
     * Load configuration from the default configuration file.
     * 
     * @return Loaded configuration
     * @throws SecurityProviderException if the file doesn't exist or cannot be read
     */
    public static GenericSAMLConfig load() {
        return load(getConfigFilePath());
    }

    /**
     * Load configuration from a specific file path.
     * 
     * @param configPath Path to the configuration file
     * @return Loaded configuration
     * @throws SecurityProviderException if the file doesn't exist or cannot be read
     */
    public static GenericSAMLConfig load(String configPath) {
        File configFile = new File(configPath);

        if (!configFile.exists()) {
            logger.warn(strings[3], configPath);
            throw SecurityProviderException.configNotFound(SecurityProviderType.GENERIC_SAML, configPath);
        }

        try (InputStream input = new FileInputStream(configFile)) {
            var options = new LoaderOptions();
            Yaml yaml = new Yaml(new SafeConstructor(options));
            GenericSAMLConfig config = yaml.loadAs(input, GenericSAMLConfig.class);

            if (config == null) {
                config = new GenericSAMLConfig();
            }

            // Load certificate and key files if specified
            config.loadCredentialFiles();

            logger.info(strings[29], configPath);
            return config;

        } catch (Exception e) {
            logger.error(strings[32], e.getMessage(), e);
            throw new SecurityProviderException(
                71002,
                strings[16] + e.getMessage(),
                SecurityProviderType.GENERIC_SAML,
                e
            );
        }
    }

    /**
     * Save configuration to the default configuration file.
     * 
     * @param config Configuration to save
     * @throws SecurityProviderException if file cannot be written
     */
    public static void save(GenericSAMLConfig config) {
        save(config, getConfigFilePath());
    }

    /**
     * Save configuration to a specific file path.
     * 
     * @param config Configuration to save
     * @param configPath Path to save the configuration file
     * @throws SecurityProviderException if file cannot be written
     */
    public static void save(GenericSAMLConfig config, String configPath) {
        try (FileWriter writer = new FileWriter(configPath)) {
            var options = new LoaderOptions();
            Yaml yaml = new Yaml(new SafeConstructor(options));
            yaml.dump(config, writer);
            logger.info(strings[21], configPath);

        } catch (Exception e) {
            logger.error(strings[39], e.getMessage(), e);
            throw new SecurityProviderException(
                71002,
                strings[18] + e.getMessage(),
                SecurityProviderType.GENERIC_SAML,
                e
            );
        }
    }

    /**
     * Get the full path to the configuration file.
     * 
     * @return Full path to the configuration file
     */
    public static String getConfigFilePath() {
        return CollectionManager.getRealBasePath() + File.separator
            + CollectionManager.getWebInfPath() + File.separator + strings[4];
    }

    /**
     * Load certificate and key files from the paths specified in configuration.
     */
    private void loadCredentialFiles() {
        // Load IDP certificate
        if (idpCertificateFile != null && !idpCertificateFile.isBlank() 
                && (idpCertificate == null || idpCertificate.isBlank())) {
            idpCertificate = readCredentialFile(idpCertificateFile);
        }

        // Load SP certificate
        if (spCertificateFile != null && !spCertificateFile.isBlank()
                && (spCertificate == null || spCertificate.isBlank())) {
            spCertificate = readCredentialFile(spCertificateFile);
        }

        // Load SP private key
        if (spPrivateKeyFile != null && !spPrivateKeyFile.isBlank()
                && (spPrivateKey == null || spPrivateKey.isBlank())) {
            spPrivateKey = readCredentialFile(spPrivateKeyFile);
        }
    }

    /**
     * Read a credential file content.
     * 
     * @param filePath Path to the file (absolute or relative to WEB-INF)
     * @return File content as string
     */
    private String readCredentialFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.isAbsolute()) {
                file = new File(CollectionManager.getRealBasePath() 
                    + File.separator + CollectionManager.getWebInfPath() 
                    + File.separator + filePath);
            }

            if (file.exists()) {
                return new String(Files.readAllBytes(file.toPath()));
            } else {
                logger.warn(strings[22], file.getAbsolutePath());
                return null;
            }
        } catch (Exception e) {
            logger.error(strings[8], filePath, e.getMessage());
            return null;
        }
    }

    // =========================================================================
    // SECURITY GROUP MANAGEMENT
    // =========================================================================

    /**
     * Get all security groups as SecurityGroup model objects.
     * 
     * @return List of SecurityGroup objects
     */
    public List<SecurityGroup> getSecurityGroupsAsModel() {
        List<SecurityGroup> result = new ArrayList<>();
        if (securityGroups != null) {
            for (SAMLSecurityGroupMapping mapping : securityGroups) {
                result.add(mapping.toSecurityGroup());
            }
        }
        return result;
    }

    /**
     * Find a security group mapping by SAML group value.
     * 
     * @param samlGroupValue The SAML group value to search for
     * @return The matching SAMLSecurityGroupMapping, or null if not found
     */
    public SAMLSecurityGroupMapping findSecurityGroup(String samlGroupValue) {
        if (samlGroupValue == null || securityGroups == null) {
            return null;
        }
        return securityGroups.stream()
            .filter(g -> samlGroupValue.equalsIgnoreCase(g.getSamlGroupValue()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Add a new security group mapping.
     * 
     * @param mapping The security group mapping to add
     */
    public void addSecurityGroup(SAMLSecurityGroupMapping mapping) {
        if (securityGroups == null) {
            securityGroups = new ArrayList<>();
        }
        securityGroups.add(mapping);
    }

    /**
     * Remove a security group mapping by group name.
     * 
     * @param groupName The DalteRia group name to remove
     * @return true if removed, false if not found
     */
    public boolean removeSecurityGroup(String groupName) {
        if (securityGroups == null || groupName == null) {
            return false;
        }
        return securityGroups.removeIf(g -> groupName.equalsIgnoreCase(g.getGroup()));
    }

    // =========================================================================
    // VALIDATION
    // =========================================================================

    /**
     * Validate the configuration.
     * 
     * @throws SecurityProviderException if configuration is invalid
     */
    public void validate() {
        List<String> errors = new ArrayList<>();

        if (idpEntityId == null || idpEntityId.isBlank()) {
            errors.add(strings[33]);
        }
        if (idpSsoUrl == null || idpSsoUrl.isBlank()) {
            errors.add(strings[40]);
        }
        if (validateSignature && (idpCertificate == null || idpCertificate.isBlank())) {
            errors.add(strings[31]);
        }
        if (spEntityId == null || spEntityId.isBlank()) {
            errors.add(strings[42]);
        }

        if (!errors.isEmpty()) {
            throw new SecurityProviderException(
                71003,
                strings[14] + String.join(strings[12], errors),
                SecurityProviderType.GENERIC_SAML
            );
        }
    }

    /**
     * Get all username attributes to check in order of priority.
     * 
     * @return List of attribute names
     */
    public List<String> getAllUsernameAttributes() {
        List<String> attributes = new ArrayList<>();
        if (usernameAttribute != null) {
            attributes.add(usernameAttribute);
        }
        if (alternativeUsernameAttributes != null) {
            attributes.addAll(alternativeUsernameAttributes);
        }
        return attributes;
    }

    /**
     * Get all groups attributes to check in order of priority.
     * 
     * @return List of attribute names
     */
    public List<String> getAllGroupsAttributes() {
        List<String> attributes = new ArrayList<>();
        if (groupsAttribute != null) {
            attributes.add(groupsAttribute);
        }
        if (alternativeGroupsAttributes != null) {
            attributes.addAll(alternativeGroupsAttributes);
        }
        return attributes;
    }

    /**
     * Convert configuration to a redacted map for API responses.
     * 
     * @return Map with sensitive fields redacted
     */
    public Map<String, Object> toMap() {
        return Map.ofEntries(
            Map.entry(strings[0], providerName != null ? providerName : ""),
            Map.entry(strings[19], idpEntityId != null ? idpEntityId : ""),
            Map.entry(strings[10], idpSsoUrl != null ? idpSsoUrl : ""),
            Map.entry(strings[34], idpSloUrl != null ? idpSloUrl : ""),
            Map.entry(strings[1], idpCertificate != null ? strings[6] : ""),
            Map.entry(strings[9], spEntityId != null ? spEntityId : ""),
            Map.entry(strings[41], spAcsUrl != null ? spAcsUrl : ""),
            Map.entry(strings[25], usernameAttribute),
            Map.entry(strings[11], emailAttribute),
            Map.entry(strings[2], groupsAttribute),
            Map.entry(strings[15], nameIdFormat),
            Map.entry(strings[26], validateSignature),
            Map.entry(strings[38], validateConditions),
            Map.entry(strings[43], clockSkewSeconds),
            Map.entry(strings[35], securityGroups != null ? securityGroups.size() : 0)
        );
    }

    // =========================================================================
    // GETTERS AND SETTERS
    // =========================================================================

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderDescription() {
        return providerDescription;
    }

    public void setProviderDescription(String providerDescription) {
        this.providerDescription = providerDescription;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    public String getIdpSsoUrl() {
        return idpSsoUrl;
    }

    public void setIdpSsoUrl(String idpSsoUrl) {
        this.idpSsoUrl = idpSsoUrl;
    }

    public String getIdpSloUrl() {
        return idpSloUrl;
    }

    public void setIdpSloUrl(String idpSloUrl) {
        this.idpSloUrl = idpSloUrl;
    }

    public String getIdpMetadataUrl() {
        return idpMetadataUrl;
    }

    public void setIdpMetadataUrl(String idpMetadataUrl) {
        this.idpMetadataUrl = idpMetadataUrl;
    }

    public String getIdpCertificate() {
        return idpCertificate;
    }

    public void setIdpCertificate(String idpCertificate) {
        this.idpCertificate = idpCertificate;
    }

    public String getIdpCertificateFile() {
        return idpCertificateFile;
    }

    public void setIdpCertificateFile(String idpCertificateFile) {
        this.idpCertificateFile = idpCertificateFile;
    }

    public String getSpEntityId() {
        return spEntityId;
    }

    public void setSpEntityId(String spEntityId) {
        this.spEntityId = spEntityId;
    }

    public String getSpAcsUrl() {
        return spAcsUrl;
    }

    public void setSpAcsUrl(String spAcsUrl) {
        this.spAcsUrl = spAcsUrl;
    }

    public String getSpSloUrl() {
        return spSloUrl;
    }

    public void setSpSloUrl(String spSloUrl) {
        this.spSloUrl = spSloUrl;
    }

    public String getSpCertificate() {
        return spCertificate;
    }

    public void setSpCertificate(String spCertificate) {
        this.spCertificate = spCertificate;
    }

    public String getSpPrivateKey() {
        return spPrivateKey;
    }

    public void setSpPrivateKey(String spPrivateKey) {
        this.spPrivateKey = spPrivateKey;
    }

    public String getSpCertificateFile() {
        return spCertificateFile;
    }

    public void setSpCertificateFile(String spCertificateFile) {
        this.spCertificateFile = spCertificateFile;
    }

    public String getSpPrivateKeyFile() {
        return spPrivateKeyFile;
    }

    public void setSpPrivateKeyFile(String spPrivateKeyFile) {
        this.spPrivateKeyFile = spPrivateKeyFile;
    }

    public boolean isValidateSignature() {
        return validateSignature;
    }

    public void setValidateSignature(boolean validateSignature) {
        this.validateSignature = validateSignature;
    }

    public boolean isValidateConditions() {
        return validateConditions;
    }

    public void setValidateConditions(boolean validateConditions) {
        this.validateConditions = validateConditions;
    }

    public boolean isValidateAudience() {
        return validateAudience;
    }

    public void setValidateAudience(boolean validateAudience) {
        this.validateAudience = validateAudience;
    }

    public int getClockSkewSeconds() {
        return clockSkewSeconds;
    }

    public void setClockSkewSeconds(int clockSkewSeconds) {
        this.clockSkewSeconds = clockSkewSeconds;
    }

    public boolean isRequireEncryptedAssertions() {
        return requireEncryptedAssertions;
    }

    public void setRequireEncryptedAssertions(boolean requireEncryptedAssertions) {
        this.requireEncryptedAssertions = requireEncryptedAssertions;
    }

    public boolean isRequireSignedAssertions() {
        return requireSignedAssertions;
    }

    public void setRequireSignedAssertions(boolean requireSignedAssertions) {
        this.requireSignedAssertions = requireSignedAssertions;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    public List<String> getAlternativeUsernameAttributes() {
        return alternativeUsernameAttributes;
    }

    public void setAlternativeUsernameAttributes(List<String> alternativeUsernameAttributes) {
        this.alternativeUsernameAttributes = alternativeUsernameAttributes;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public String getDisplayNameAttribute() {
        return displayNameAttribute;
    }

    public void setDisplayNameAttribute(String displayNameAttribute) {
        this.displayNameAttribute = displayNameAttribute;
    }

    public String getGroupsAttribute() {
        return groupsAttribute;
    }

    public void setGroupsAttribute(String groupsAttribute) {
        this.groupsAttribute = groupsAttribute;
    }

    public List<String> getAlternativeGroupsAttributes() {
        return alternativeGroupsAttributes;
    }

    public void setAlternativeGroupsAttributes(List<String> alternativeGroupsAttributes) {
        this.alternativeGroupsAttributes = alternativeGroupsAttributes;
    }

    public String getUserIdAttribute() {
        return userIdAttribute;
    }

    public void setUserIdAttribute(String userIdAttribute) {
        this.userIdAttribute = userIdAttribute;
    }

    public boolean isUseNameIdAsUserId() {
        return useNameIdAsUserId;
    }

    public void setUseNameIdAsUserId(boolean useNameIdAsUserId) {
        this.useNameIdAsUserId = useNameIdAsUserId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    public List<SAMLSecurityGroupMapping> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(List<SAMLSecurityGroupMapping> securityGroups) {
        this.securityGroups = securityGroups;
    }

    /**
     * Decodes the string table from its two encoded blocks.
     */
    private static String[] decodeStrings() {
        String[] table = new String[46];
        int index = decodeBlock("", 84, table, 0);
        decodeBlock("", 70, table, index);
        return table;
    }

    /**
     * Decodes one encoded block into the table; each entry after the first is prefixed by its length.
     *
     * @return the next free table index
     */
    private static int decodeBlock(String encoded, int key, String[] table, int index) {
        int length = 12;
        int pos = 0;
        while (true) {
            char[] chars = encoded.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key ^ ((i % 7 == 0) ? '\037' :
                    (i % 7 == 1) ? 'A' :
                    (i % 7 == 2) ? 'p' :
                    (i % 7 == 3) ? 'k' :
                    (i % 7 == 4) ? '\005' :
                    (i % 7 == 5) ? 'y' :
                    'a'));
            }
            table[index++] = new String(chars).intern();
            pos += length;
            if (pos >= encoded.length()) {
                return index;
            }
            length = encoded.charAt(pos);
            pos++;
        }
    }

}
