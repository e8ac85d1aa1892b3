package com.dalteria.ecommerce.customer.cdp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Settings of the connection of a collection to Adobe Real-Time CDP: the Adobe IMS (OAuth server-to-server)
 * credentials, the profile and streaming endpoints, identity namespaces, which directions are on, and how profile
 * data (XDM paths, audiences) turns into personalization boosts.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdobeRTCDPCredentials {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private boolean enabled;
	private String clientId;
	private String clientSecret;
	private String imsOrgId;
	private String imsTokenUrl = "https://ims-na1.adobelogin.com/ims/token/v3";
	private String scopes = "openid,AdobeID,read_organizations,additional_info.projectedProductContext,session";
	private String sandbox = "prod";
	private String profileApiBaseUrl = "https://platform.adobe.io";
	private String mergePolicyId;
	private String streamingEndpoint;
	private String datasetId;
	private String emailNamespace = "Email";
	private String ecidNamespace = "ECID";
	/** Identity namespaces tried in turn to find the visitor's profile. */
	private List<String> identityPriority = new ArrayList<>(List.of("Email", "ECID"));
	private int cacheTtlMinutes = 15;
	private double defaultPersonalizationWeight = 0.5;
	private boolean inboundEnabled = true;
	private boolean outboundEnabled;
	/** Kinds of events sent to the CDP (empty: all). */
	private List<String> outboundEvents = new ArrayList<>();
	private boolean deriveFromBehavior = true;
	private boolean deriveFromAudiences = true;
	/** Audience (segment) id -> boosts applied to the searches of its members. */
	private Map<String, List<BoostRule>> audienceBoosts = new LinkedHashMap<>();
	/** Affinity kind (such as category, brand) -> XDM path of the affinity scores in the profile. */
	private Map<String, String> affinityXdmPaths = new LinkedHashMap<>();
	/** Propensity name -> XDM path of its score in the profile. */
	private Map<String, String> propensityXdmPaths = new LinkedHashMap<>();
	private String lifecycleXdmPath;

	/** Whether the connection is on and has what it needs to get a token and read profiles. */
	@JsonIgnore
	public boolean isConfigured() {
		// All four must hold; a value of only whitespace counts as missing, so clientId "  " gives
		// false. mergePolicyId, streamingEndpoint and datasetId are not checked here.
		return enabled && present(clientId) && present(clientSecret) && present(imsOrgId);
	}

	private static boolean present(String value) {
		return value != null && !value.isBlank();
	}

	/** The settings as stored for the collection. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> toDocument(int collectionId) {
		// The conversion goes through the Lombok getters, which is why isConfigured needs
		// @JsonIgnore to stay out of the map; nested BoostRule lists become lists of maps.
		Map<String, Object> doc = MAPPER.convertValue(this, Map.class);
		// No property of this class is named collectionId, so this key is always added, never
		// overwritten.
		doc.put("collectionId", collectionId);
		return doc;
	}

	public static AdobeRTCDPCredentials fromDocument(Map<String, Object> doc) {
		// Jackson starts from the implicit no-arg constructor, so keys missing from the map keep
		// the field defaults above; a document without "sandbox" still yields "prod".
		return MAPPER.convertValue(doc, AdobeRTCDPCredentials.class);
	}

	/** A boost of the documents whose field has the value. */
	@Getter
	@Setter
	@NoArgsConstructor
	public static class BoostRule {
		private String field;
		private String value;
		/**
		 * A stored rule without a weight keeps 1.0.
		 */
		private double weight = 1.0;
	}
}
