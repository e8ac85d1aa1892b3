package com.dalteria.security.providers.entra;

import com.dalteria.index.CollectionManager;
import com.dalteria.security.providers.common.SecurityGroup;
import com.dalteria.security.providers.common.SecurityProviderException;
import com.dalteria.security.providers.common.SecurityProviderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Configuration model for Microsoft Entra ID (Azure AD) security provider.
 *
 * <p>This class holds all configuration settings needed to validate Microsoft Entra ID
 * tokens, extract claims, resolve group information, and map users to search collections.
 * It is stored in a YAML configuration file.
 *
 * @see SecurityGroup
 */
public class EntraConfig {

	private static final Logger logger;

	/** Configuration file name in WEB-INF directory */
	public static final String CONFIG_FILE_NAME;

	/** Decoded string table used by this class */
	private static final String[] STRINGS;

	// ==================== Azure AD Tenant Configuration ====================

	/**
	 * Azure AD tenant ID (Directory ID).
	 */
	private String tenantId;

	/**
	 * Application (client) ID from Azure AD App Registration.
	 */
	private String clientId;

	/**
	 * Client secret for confidential client applications.
	 */
	private String clientSecret;

	// ==================== Token Validation Configuration ====================

	/**
	 * Microsoft Entra ID authority URL for token issuance.
	 * If not set, derived from the tenant ID.
	 */
	private String authority;

	/**
	 * Expected token issuer for validation.
	 * If not set, derived from the tenant ID.
	 */
	private String issuer;

	/**
	 * JWKS endpoint URI for public key retrieval.
	 * If not set, derived from the tenant ID.
	 */
	private String jwksUri;

	/**
	 * Clock skew tolerance in seconds.
	 */
	private int clockSkewSeconds = 60;

	/**
	 * Whether to validate the issuer claim.
	 */
	private boolean validateIssuer = true;

	/**
	 * Whether to validate the audience claim.
	 */
	private boolean validateAudience = true;

	// ==================== Claim Configuration ====================

	/**
	 * Claim to use for username.
	 */
	private String usernameClaim;

	/**
	 * Claim to use for email address.
	 */
	private String emailClaim;

	/**
	 * Claim containing group memberships.
	 */
	private String groupsClaim;

	/**
	 * Claim for display name.
	 */
	private String displayNameClaim;

	// ==================== Group Resolution Configuration ====================

	/**
	 * Whether to use Microsoft Graph API for group resolution.
	 */
	private boolean useGraphApi;

	/**
	 * Microsoft Graph API scopes for group resolution.
	 */
	private String graphApiScopes;

	/**
	 * Microsoft Graph API base endpoint.
	 */
	private String graphApiEndpoint;

	/**
	 * Whether to resolve group names from Graph API.
	 */
	private boolean resolveGroupNames;

	/**
	 * Whether to handle groups overflow.
	 */
	private boolean handleGroupsOverflow;

	// ==================== Security Group Mappings ====================

	/**
	 * Security group mappings from Entra ID groups to roles/collections.
	 */
	private List<EntraSecurityGroupMapping> securityGroups;

	static {
		String[] decoded = new String[37];
		int count = 0;
		// Encoded string table, stored as length-prefixed chunks in two parts
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int key = 4;
		boolean lastPart = false;
		int index = -1;
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 78;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 70;
					break;
				case 4:
					mask = 126;
					break;
				case 5:
					mask = 63;
					break;
				default:
					mask = 65;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0012';
			key = 98;
			lastPart = true;
			index = -1;
		}
		STRINGS = decoded;
		CONFIG_FILE_NAME = STRINGS[6];
		logger = LoggerFactory.getLogger(EntraConfig.class);
	}

	public EntraConfig(){
		// Initialize defaults
		usernameClaim = STRINGS[35];
		emailClaim = STRINGS[4];
		groupsClaim = STRINGS[11];
		displayNameClaim = STRINGS[0];
		useGraphApi = false;
		graphApiScopes = STRINGS[32];
		graphApiEndpoint = STRINGS[21];
		resolveGroupNames = false;
		handleGroupsOverflow = true;
		securityGroups = new ArrayList<>();
	}

	// ==================== Static Factory Methods ====================

	/**
	 * Loads the Entra configuration from the default location.
	 *
	 * @return The loaded configuration
	 * @throws SecurityProviderException if loading fails
	 */
	public static EntraConfig load()
	{
		return load(getConfigFilePath());
	}

	/**
	 * Loads the Entra configuration from the specified file path.
	 *
	 * @param configPath Path to the YAML configuration file
	 * @return The loaded configuration
	 * @throws SecurityProviderException if loading fails
	 */
	public static EntraConfig load(String configPath)
	{
		File configFile = new File(configPath);
		if (!configFile.exists()){
			logger.warn(STRINGS[14], configPath);
			throw SecurityProviderException.configNotFound(SecurityProviderType.ENTRA, configPath);
		}
		try (InputStream inputStream = new FileInputStream(configFile)) {
			LoaderOptions loaderOptions = new LoaderOptions();
			Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
			EntraConfig entraConfig = yaml.loadAs(inputStream, EntraConfig.class);
			if (entraConfig == null) {
				entraConfig = new EntraConfig();
			}
			// Initialize derived endpoints
			entraConfig.deriveEndpoints();
			logger.info(STRINGS[30], configPath);
			return entraConfig;
		} catch (Exception e) {
			logger.error(STRINGS[2], e.getMessage(), e);
			//Replacing root exception with the default Security Provider Exception
			throw new SecurityProviderException(
					71002,
					STRINGS[28] + e.getMessage(),
					SecurityProviderType.ENTRA,
					e
			);
		}
	}

	/**
	 * Saves the Entra configuration to the default location.
	 *
	 * @param config The configuration to save
	 * @throws SecurityProviderException if saving fails
	 */
	public static void save(EntraConfig config)
	{
		save(config, getConfigFilePath());
	}

	/**
	 * Saves the Entra configuration to the specified file path.
	 *
	 * @param config     The configuration to save
	 * @param configPath Path where the configuration should be saved
	 * @throws SecurityProviderException if saving fails
	 */
	public static void save(EntraConfig config, String configPath)
	{
		try (FileWriter writer = new FileWriter(configPath)) {
			LoaderOptions loaderOptions = new LoaderOptions();
			Yaml yaml = new Yaml(new SafeConstructor(loaderOptions));
			yaml.dump(config, writer);
			logger.info(STRINGS[5], configPath);
		} catch (Exception e) {
			logger.error(STRINGS[3], e.getMessage(), e);
			//Replacing root exception with the default Security Provider Exception
			throw new SecurityProviderException(
					71002,
					STRINGS[31] + e.getMessage(),
					SecurityProviderType.ENTRA,
					e
			);
		}
	}

	/**
	 * Returns the full path to the Entra configuration file.
	 *
	 * @return Full file path
	 */
	public static String getConfigFilePath()
	{
		return CollectionManager.getRealBasePath()
				+ File.separator
				+ CollectionManager.getWebInfPath()
				+ File.separator
				+ STRINGS[13];
	}

	// ==================== Helper Methods ====================

	/**
	 * Derives authority, issuer, and JWKS URI from tenant ID if not explicitly set.
	 */
	private void deriveEndpoints()
	{
		if ((authority == null || authority.isBlank()) && tenantId != null) {
			authority = STRINGS[36] + tenantId;
		}
		if ((issuer == null || issuer.isBlank()) && tenantId != null) {
			issuer = STRINGS[15] + tenantId + STRINGS[22];
		}
		if ((jwksUri == null || jwksUri.isBlank()) && tenantId != null) {
			jwksUri = STRINGS[15] + tenantId + STRINGS[16];
		}
	}

	/**
	 * Converts the security group mappings to SecurityGroup model objects.
	 *
	 * @return List of SecurityGroup objects
	 */
	public List<SecurityGroup> getSecurityGroupsAsModel() {
		List<SecurityGroup> groups = new ArrayList<>();
		if (securityGroups != null) {
			for (EntraSecurityGroupMapping mapping : securityGroups) {
				groups.add(mapping.toSecurityGroup());
			}
		}
		return groups;
	}

	/**
	 * Finds a security group mapping by its Entra group ID.
	 *
	 * @param entraGroupId The Entra group object ID
	 * @return The mapping if found, null otherwise
	 */
	public EntraSecurityGroupMapping findSecurityGroup(String entraGroupId) {
		if (entraGroupId == null || securityGroups == null) {
			return null;
		}
		return securityGroups.stream()
				.filter(g -> entraGroupId.equalsIgnoreCase(g.getEntraGroupId()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Adds a security group mapping.
	 *
	 * @param mapping The mapping to add
	 */
	public void addSecurityGroup(EntraSecurityGroupMapping mapping) {
		if (securityGroups == null) {
			securityGroups = new ArrayList<>();
		}
		securityGroups.add(mapping);
	}

	/**
	 * Removes a security group mapping by collection/group name.
	 *
	 * @param groupName The group/collection name to remove
	 * @return true if removed, false if not found
	 */
	public boolean removeSecurityGroup(String groupName) {
		if (securityGroups == null || groupName == null) {
			return false;
		}
		return securityGroups.removeIf(g -> groupName.equalsIgnoreCase(g.getGroup()));
	}

	/**
	 * Validates the configuration.
	 *
	 * @throws SecurityProviderException if required settings are missing
	 */
	public void validate()
	{
		List<String> issues = new ArrayList<>();

		if (tenantId == null || tenantId.isBlank()) {
			issues.add(STRINGS[24]);
		}

		if (clientId == null || clientId.isBlank()) {
			issues.add(STRINGS[8]);
		}

		if (!issues.isEmpty()) {
			String issue = String.join(STRINGS[26], issues);
			throw new SecurityProviderException(71003,
					STRINGS[33] + issue, SecurityProviderType.ENTRA);
		}
	}

	/**
	 * Converts this configuration to a Map for JSON/UI serialization.
	 *
	 * @return Map representation of the configuration
	 */
	public Map<String, Object> toMap()
	{
		return Map.ofEntries(
				Map.entry(STRINGS[25], tenantId != null ? tenantId : ""),
				Map.entry(STRINGS[12], clientId != null ? clientId : ""),
				Map.entry(STRINGS[9], clientSecret != null ? STRINGS[18] : ""),
				Map.entry(STRINGS[29], authority != null ? authority : ""),
				Map.entry(STRINGS[20], issuer != null ? issuer : ""),
				Map.entry(STRINGS[27], jwksUri != null ? jwksUri : ""),
				Map.entry(STRINGS[7], usernameClaim),
				Map.entry(STRINGS[34], emailClaim),
				Map.entry(STRINGS[1], groupsClaim),
				Map.entry(STRINGS[19], useGraphApi),
				Map.entry(STRINGS[10], handleGroupsOverflow),
				Map.entry(STRINGS[17], clockSkewSeconds),
				Map.entry(STRINGS[23], securityGroups != null ? securityGroups.size() : 0)
		);
	}

	// ==================== Nested Class: Security Group Mapping ====================

	/**
	 * Represents a mapping from an Entra ID group to roles and collections.
	 */
	public static class EntraSecurityGroupMapping {

		/** Decoded string table used by this class */
		private static final String[] MAPPING_STRINGS;

		private String group;

		/**
		 * Entra ID group object ID (GUID).
		 */
		private String entraGroupId;

		/**
		 * Collections accessible by this group.
		 */
		private String collections;

		/**
		 * Document filter query for this group.
		 */
		private String documentFilter;

		/**
		 * Role granted to this group.
		 */
		private String role;

		/**
		 * Priority for group evaluation.
		 */
		private int priority;

		/**
		 * Whether this is a dynamic binding.
		 */
		private boolean dynamicBinding;

		static {
			String[] decoded = new String[3];
			int count = 0;
			// Encoded string table, stored as length-prefixed chunks
			String packed = "";
			int packedLength = "".length();
			char chunkLength = '\u0005';
			int index = -1;
			while (true) {
				index++;
				char[] chars = packed.substring(index, index + chunkLength).toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int mask;
					switch (pos % 7) {
					case 0:
						mask = 77;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 56;
						break;
					case 5:
						mask = 60;
						break;
					default:
						mask = 13;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ (71 ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if ((index += chunkLength) < packedLength) {
					chunkLength = packed.charAt(index);
					continue;
				}
				break;
			}
			MAPPING_STRINGS = decoded;
		}

		/**
		 * Default constructor for YAML deserialization.
		 */
		public EntraSecurityGroupMapping() {
			this.documentFilter = MAPPING_STRINGS[0];
			this.role = MAPPING_STRINGS[1];
			this.priority = 1;
			this.dynamicBinding = false;
		}

		// Getters and Setters

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getEntraGroupId() {
			return entraGroupId;
		}

		public void setEntraGroupId(String entraGroupId) {
			this.entraGroupId = entraGroupId;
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

		public boolean isDynamicBinding() {
			return dynamicBinding;
		}

		public void setDynamicBinding(boolean dynamicBinding) {
			this.dynamicBinding = dynamicBinding;
		}

		/**
		 * Converts this mapping to a SecurityGroup model object.
		 *
		 * @return SecurityGroup instance
		 */
		public SecurityGroup toSecurityGroup() {
			return SecurityGroup.builder()
					.name(group)
					.providerGroupId(entraGroupId)
					.collections(collections)
					.role(role)
					.documentFilter(documentFilter)
					.documentFilterEnabled(!MAPPING_STRINGS[2].equalsIgnoreCase(documentFilter))
					.priority(priority)
					.dynamicBinding(dynamicBinding)
					.providerType(SecurityProviderType.ENTRA)
					.build();
		}

	}

	// ==================== Getters and Setters ====================

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getJwksUri() {
		return jwksUri;
	}

	public void setJwksUri(String jwksUri) {
		this.jwksUri = jwksUri;
	}

	public int getClockSkewSeconds() {
		return clockSkewSeconds;
	}

	public void setClockSkewSeconds(int clockSkewSeconds) {
		this.clockSkewSeconds = clockSkewSeconds;
	}

	public boolean isValidateIssuer() {
		return validateIssuer;
	}

	public void setValidateIssuer(boolean validateIssuer) {
		this.validateIssuer = validateIssuer;
	}

	public boolean isValidateAudience() {
		return validateAudience;
	}

	public void setValidateAudience(boolean validateAudience) {
		this.validateAudience = validateAudience;
	}

	public String getUsernameClaim() {
		return usernameClaim;
	}

	public void setUsernameClaim(String usernameClaim) {
		this.usernameClaim = usernameClaim;
	}

	public String getEmailClaim() {
		return emailClaim;
	}

	public void setEmailClaim(String emailClaim) {
		this.emailClaim = emailClaim;
	}

	public String getGroupsClaim() {
		return groupsClaim;
	}

	public void setGroupsClaim(String groupsClaim) {
		this.groupsClaim = groupsClaim;
	}

	public String getDisplayNameClaim() {
		return displayNameClaim;
	}

	public void setDisplayNameClaim(String displayNameClaim) {
		this.displayNameClaim = displayNameClaim;
	}

	public boolean isUseGraphApi() {
		return useGraphApi;
	}

	public void setUseGraphApi(boolean useGraphApi) {
		this.useGraphApi = useGraphApi;
	}

	public String getGraphApiScopes() {
		return graphApiScopes;
	}

	public void setGraphApiScopes(String graphApiScopes) {
		this.graphApiScopes = graphApiScopes;
	}

	public String getGraphApiEndpoint() {
		return graphApiEndpoint;
	}

	public void setGraphApiEndpoint(String graphApiEndpoint) {
		this.graphApiEndpoint = graphApiEndpoint;
	}

	public boolean isResolveGroupNames() {
		return resolveGroupNames;
	}

	public void setResolveGroupNames(boolean resolveGroupNames) {
		this.resolveGroupNames = resolveGroupNames;
	}

	public boolean isHandleGroupsOverflow() {
		return handleGroupsOverflow;
	}

	public void setHandleGroupsOverflow(boolean handleGroupsOverflow) {
		this.handleGroupsOverflow = handleGroupsOverflow;
	}

	public List<EntraSecurityGroupMapping> getSecurityGroups() {
		return securityGroups;
	}

	public void setSecurityGroups(List<EntraSecurityGroupMapping> securityGroups) {
		this.securityGroups = securityGroups;
	}
}
