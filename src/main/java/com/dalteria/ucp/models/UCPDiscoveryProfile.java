/*
 * Models the merchant's discovery document as Lombok beans that Jackson writes without null
 * fields. It holds the merchant details, the capability names, and a map of services with their
 * version, endpoint and description.
 */
package com.dalteria.ucp.models;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/** What the merchant offers over UCP: who it is, its capabilities and the endpoints of its services. */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UCPDiscoveryProfile {

	private MerchantInfo merchant;
	private List<String> capabilities;
	/**
	 * Keyed by a string per service. Each value tells where the service is reached and in which
	 * version.
	 */
	private Map<String, ServiceDefinition> services;

	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class MerchantInfo {
		private String id;
		private String name;
		private String description;
		private String logoUrl;
		private String website;
		private String supportEmail;
	}

	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class ServiceDefinition {
		private String version;
		private String endpoint;
		private String description;
	}
}
