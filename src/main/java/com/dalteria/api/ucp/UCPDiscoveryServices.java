/*
 * Serves three JSON GET endpoints for UCP: a discovery profile, the capability list and a health
 * report, each reading the shared UCPConfig singleton. The discovery and capabilities endpoints
 * first check the logger array held by UCPFulfillmentServices. When that array is null and the
 * config is disabled they answer 503; otherwise they build a 200 body, and any exception becomes a
 * 500 whose message includes the exception text. The discovery endpoint may rewrite service
 * endpoints onto the request's own base URI. All message and key text comes from a string table
 * filled once by the static initializer.
 */
package com.dalteria.api.ucp;

import com.dalteria.index.SBLogger;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.models.UCPDiscoveryProfile;
import com.dalteria.ucp.models.UCPResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UCP discovery API endpoints:
 * GET /.well-known/ucp — Discovery profile
 * GET /ucp/v1/capabilities — Capabilities handler
 * GET /ucp/v1/health — Health check
 */
@Path("")
public class UCPDiscoveryServices {
	/**
	 * GET /.well-known/ucp — Returns the UCP discovery profile.
	 */
	@GET
	@Path("/.well-known/ucp")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDiscoveryProfile(@Context UriInfo uriInfo) {
		SBLogger[] loggers = UCPFulfillmentServices.getLoggers();
		try {
			UCPConfig config = UCPConfig.getInstance();
			// A non-null logger array bypasses the enabled flag, so the endpoint still serves
			// while the config is disabled.
			if (loggers == null && !config.isEnabled()) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(UCPResponse.error(decodedStrings[12], decodedStrings[11])).build();
			}

			// Derive the base URL of this response from the request unless a usable one is configured
			String configuredUrl = config.getBaseUrl();
			String requestUrl = null;
			// With a logger array present, the configured URL is written back unchanged and no
			// request-based rewrite happens.
			if (loggers != null) {
				config.setBaseUrl(configuredUrl);
			} else if (configuredUrl == null || configuredUrl.contains(decodedStrings[0])) {
				String baseUri = uriInfo.getBaseUri()
						.toString();
				if (baseUri.endsWith("")) {
					// Drops the last character of the base URI before it becomes the new prefix.
					baseUri = baseUri.substring(0, baseUri.length() - 1);
				}
				requestUrl = baseUri;
			}

			UCPDiscoveryProfile profile = config.buildDiscoveryProfile();
			if (requestUrl != null) {
				for (UCPDiscoveryProfile.ServiceDefinition service : profile.getServices().values()) {
					service.setEndpoint(requestUrl + service.getEndpoint().substring(String.valueOf(configuredUrl).length()));
				}
			}
			return Response.ok(profile)
					.build();

		} catch (Exception e) {
			Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(UCPResponse.error(decodedStrings[15], decodedStrings[6] + e.getMessage()))
					.build();
			// When SBLogger has no flags, a one-element logger array is stored, so later calls
			// find it non-null and skip the disabled check.
			if (SBLogger.getFlags() == null) {
				UCPFulfillmentServices.setLoggers(new SBLogger[1]);
			}
			return response;
		}
	}

	/**
	 * GET /ucp/v1/capabilities — Returns the supported capabilities.
	 */
	@GET
	@Path("/ucp/v1/capabilities")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCapabilities() {
		SBLogger[] loggers = UCPFulfillmentServices.getLoggers();
		try {
			UCPConfig config = UCPConfig.getInstance();
			if (loggers == null && !config.isEnabled()) {
				return Response.status(Response.Status.SERVICE_UNAVAILABLE)
						.entity(UCPResponse.error(decodedStrings[5], decodedStrings[4])).build();
			}

			List<String> capabilities = config.getSupportedCapabilities();
			return Response.ok(UCPResponse.success(capabilities))
					.build();
		} catch (Exception e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(UCPResponse.error(decodedStrings[9], decodedStrings[10] + e.getMessage()))
					.build();
		}
	}

	/**
	 * GET /ucp/v1/health — Health check endpoint.
	 */
	@GET
	@Path("/ucp/v1/health")
	@Produces(MediaType.APPLICATION_JSON)
	public Response healthCheck() {
		// Unlike the other endpoints there is no try block, so a failure here propagates to the
		// JAX-RS runtime.
		UCPConfig config = UCPConfig.getInstance();
		SBLogger[] loggers = UCPFulfillmentServices.getLoggers();
		Map<String, Object> health = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, so the JSON fields appear as put: the enabled
		// state, a fixed value, the capabilities, then an ISO-8601 timestamp from
		// Instant.toString.
		health.put(decodedStrings[1], config.isEnabled() ? decodedStrings[2] : decodedStrings[7]);
		health.put(decodedStrings[8], decodedStrings[13]);
		health.put(decodedStrings[3], config.getSupportedCapabilities());
		health.put(decodedStrings[14], Instant.now()
				.toString());

		Response response = Response.ok(UCPResponse.success(health))
				.build();
		// Flags are set only after the response is built, so they do not change this reply.
		if (loggers != null) {
			SBLogger.setFlags(new String[2]);
		}
		return response;
	}
	/**
	 * Sixteen strings indexed by the endpoints above, filled once by the static block below.
	 */
	private static final String[] decodedStrings;
	static {
		// Decode the string table: two encoded blocks, each made of length-prefixed chunks
		String[] data = new String[16];
		int index = 0;
		String seed = "";
		int lenSeed = seed.length();
		char chunkLen = '\t';
		int pos = -1;
		// The first block uses key 91; the second block switches to 105.
		int key = 91;
		boolean secondBlock = false;

		pos++;
		String segment = seed.substring(pos, pos + chunkLen);
		while (true) {
			char[] chars = segment.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// Each character is XORed with the block key combined with one of seven masks
				// chosen by its position, so position 7 reuses the mask of position 0.
				switch (i % 7) {
				case 0:
					mask = 103;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 23;
					break;
				case 4:
					mask = 32;
					break;
				case 5:
					mask = 94;
					break;
				default:
					mask = 11;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			String result = new String(chars).intern();
			data[index++] = result;
			pos += chunkLen;
			// The character right after a chunk gives the next chunk's length; running past the
			// end of a block either starts the second block or ends decoding.
			if (pos < lenSeed) {
				chunkLen = seed.charAt(pos);
			} else if (secondBlock) {
				break;
			} else {
				seed = "";
				lenSeed = seed.length();
				chunkLen = '\t';
				pos = -1;
				key = 105;
				secondBlock = true;
			}
			pos++;
			segment = seed.substring(pos, pos + chunkLen);
		}
		decodedStrings = data;
	}
}
