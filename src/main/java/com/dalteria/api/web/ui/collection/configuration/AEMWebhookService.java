package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Webhook endpoint for Adobe Experience Manager (AEM) content change
 * notifications. Dispatches background processing of the reported paths via
 * {@link AEMServices}.
 *
 * <p>
 * Features:
 * <ul>
 * <li>Signature verification when a webhook secret is configured</li>
 * <li>Rate limiting (100 requests per minute per collection)</li>
 * <li>Duplicate request detection (300s window)</li>
 * </ul>
 *
 */
@Path("/webhooks/aem")
public class AEMWebhookService {

	/** Lookup strings, decoded once at class initialisation. */
	private static final String[] lookupStrings = decodeLookupStrings();
	private static final SBLogger logger = LogManager.getLogger(lookupStrings[89]);
	private static final int rateLimit = 100;
	/** Per-collection request counter for rate limiting. */
	private static final ConcurrentHashMap<String, TimestampedCount> rateWindows = new ConcurrentHashMap<>();
	/** Tracks seen request hashes for duplicate detection. */
	private static final ConcurrentHashMap<String, Long> seenRequests = new ConcurrentHashMap<>();
	/** Duplicate detection window in milliseconds (5 minutes). */
	private static final long replayWindowMillis = 300_000;
	/** Thread pool for async dispatch. */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, lookupStrings[31]);
		t.setDaemon(true);
		return t;
	});

	/**
	 * Main webhook entry point. Verifies the signature when a webhook secret is
	 * configured, responds 202 Accepted and dispatches processing asynchronously.
	 *
	 * @param colId   collection ID
	 * @param payload JSON event body
	 * @param request HTTP request with headers
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response handleWebhook(@QueryParam("colId") int colId, String payload, @Context HttpRequest request) {
		JSONObject response = new JSONObject();

		try {
			// Read request headers
			String signature = request.getHttpHeaders().getHeaderString(lookupStrings[32]);
			String eventType = request.getHttpHeaders().getHeaderString(lookupStrings[29]);
			String correlationId = request.getHttpHeaders().getHeaderString(lookupStrings[47]);

			logger.info(lookupStrings[91] + eventType + lookupStrings[37]
					+ correlationId + lookupStrings[70] + colId);

			// Rate limiting
			if (isRateLimited(lookupStrings[69] + colId)) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82],
						lookupStrings[41]);
				return Response.status(429).entity(response.toString()).build();
			}

			// Verify collection exists and is AEM type
			CollectionManager cm = CollectionManager.getInstance();
			if (!cm.isCollectionExist(colId)) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82],
						lookupStrings[44]);
				return Response.status(Response.Status.NOT_FOUND).entity(response.toString()).build();
			}

			Collection collection = cm.getCollection(colId);
			if (collection.getCollectionType() != 210) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82], lookupStrings[67]);
				return Response.status(Response.Status.BAD_REQUEST).entity(response.toString()).build();
			}

			// Retrieve webhook secret from encrypted scanner settings; without one the
			// signature is not checked
			String scannerSettingsStr = collection.getScannerSettings().getProperty(lookupStrings[63],
					"");
			if (!scannerSettingsStr.isEmpty()) {
				String webhookSecret;
				try {
					webhookSecret = cm.getAESAlgorithm().decrypt2(scannerSettingsStr,
							lookupStrings[12]);
				} catch (Exception e) {
					logger.error(lookupStrings[87] + colId, e);
					response.put(lookupStrings[24], false);
					response.put(lookupStrings[82],
							lookupStrings[25]);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
				}

				// Verify the signature
				if (!verifySignature(payload, signature, webhookSecret)) {
					logger.warn(
							lookupStrings[50] + colId);
					response.put(lookupStrings[24], false);
					response.put(lookupStrings[82],
							lookupStrings[13]);
					return Response.status(Response.Status.UNAUTHORIZED).entity(response.toString()).build();
				}
			}

			// Parse JSON payload
			JSONObject body = new JSONObject(payload);

			// Extract path from either of two top-level keys
			String path = body.optString(lookupStrings[100], body.optString(lookupStrings[65],
					""));
			if (path.isEmpty()) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82],
						lookupStrings[26]);
				return Response.status(Response.Status.BAD_REQUEST).entity(response.toString()).build();
			}

			// Event identifier used for duplicate detection
			Object eventId = body.has(lookupStrings[88])
					? body.get(lookupStrings[38])
					: "";
			String requestHash = path + "" + eventId;

			// Duplicate detection
			if (isDuplicateRequest(requestHash)) {
				response.put(lookupStrings[24], true);
				response.put(lookupStrings[33],
						lookupStrings[45]);
				return Response.status(Response.Status.OK).entity(response.toString()).build();
			}

			// Respond 202 Accepted immediately — processing is handled async
			dispatchEvent(collection, eventType, path, body);

			response.put(lookupStrings[24], true);
			response.put(lookupStrings[33],
					lookupStrings[102]);
			return Response.status(Response.Status.ACCEPTED).entity(response.toString()).build();

		} catch (Exception e) {
			logger.error(lookupStrings[14]
					+ e.getMessage(), e);
			response.put(lookupStrings[24], false);
			response.put(lookupStrings[82],
					lookupStrings[2] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
		}
	}

	/**
	 * Health check endpoint; requires no authentication.
	 */
	@GET
	@Path("/health")
	@Produces(MediaType.APPLICATION_JSON)
	public Response healthCheck() {
		JSONObject response = new JSONObject();
		response.put(lookupStrings[36],
				lookupStrings[8]);
		response.put(lookupStrings[52],
				lookupStrings[75]);
		return Response.status(Response.Status.OK).entity(response.toString()).build();
	}

	// ─── Adobe I/O Events challenge handler ────────────────────────────────────

	/**
	 * Echoes the {@code challenge} query parameter back in a JSON object.
	 *
	 * @param challenge the challenge string sent by Adobe I/O
	 * @return 200 OK with the echoed challenge, or 400 when it is missing or empty
	 */
	@GET
	@Path("/adobe-io")
	@Produces(MediaType.APPLICATION_JSON)
	public Response adobeIoChallenge(@QueryParam("challenge") String challenge) {
		if (challenge == null || challenge.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(lookupStrings[92]).build();
		}
		JSONObject resp = new JSONObject();
		resp.put(lookupStrings[79], challenge);
		return Response.status(Response.Status.OK).entity(resp.toString()).build();
	}

	// ─── Adobe I/O Events webhook ───────────────────────────────────────────────

	/**
	 * Accepts Adobe I/O Events payloads, either a single event or a batch of
	 * events. Verifies the signature when a webhook secret is configured and
	 * dispatches each new event asynchronously.
	 *
	 * @param colId   collection ID
	 * @param payload raw JSON body
	 * @param request HTTP request with headers
	 * @return 202 Accepted on success
	 */
	@POST
	@Path("/adobe-io")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response handleAdobeIoWebhook(@QueryParam("colId") int colId, String payload,
										 @Context HttpRequest request) {
		JSONObject response = new JSONObject();
		try {
			String signature = request.getHttpHeaders().getHeaderString(lookupStrings[39]);

			logger.info(lookupStrings[42] + colId);

			if (isRateLimited(lookupStrings[58] + colId)) {
				response.put(lookupStrings[85], false);
				response.put(lookupStrings[6],
						lookupStrings[23]);
				return Response.status(429).entity(response.toString()).build();
			}

			CollectionManager cm = CollectionManager.getInstance();
			if (!cm.isCollectionExist(colId)) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82],
						lookupStrings[53]);
				return Response.status(Response.Status.NOT_FOUND).entity(response.toString()).build();
			}

			Collection collection = cm.getCollection(colId);
			if (collection.getCollectionType() != 210) {
				response.put(lookupStrings[24], false);
				response.put(lookupStrings[82],
						lookupStrings[57]);
				return Response.status(Response.Status.BAD_REQUEST).entity(response.toString()).build();
			}

			// Without a configured secret the signature is not checked
			String scannerSettingsStr = collection.getScannerSettings().getProperty(lookupStrings[59],
					"");
			if (!scannerSettingsStr.isEmpty()) {
				String webhookSecret;
				try {
					webhookSecret = cm.getAESAlgorithm().decrypt2(scannerSettingsStr,
							lookupStrings[49]);
				} catch (Exception e) {
					logger.error(lookupStrings[61] + colId, e);
					response.put(lookupStrings[24], false);
					response.put(lookupStrings[82],
							lookupStrings[64]);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
				}

				if (!verifySignature(payload, signature, webhookSecret)) {
					logger.warn(lookupStrings[9]
							+ colId);
					response.put(lookupStrings[24], false);
					response.put(lookupStrings[82],
							lookupStrings[81]);
					return Response.status(Response.Status.UNAUTHORIZED).entity(response.toString()).build();
				}
			}

			JSONObject body = new JSONObject(payload);

			// A single wrapped event, a batch array, or else the body itself as one event
			JSONArray events = body.has(lookupStrings[90])
					? new JSONArray().put(body.getJSONObject(lookupStrings[16]))
					: body.optJSONArray(lookupStrings[56]);
			if (events == null) {
				events = new JSONArray().put(body);
			}

			int processed = 0;
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				String eventType = classifyEventType(
						event.optString(lookupStrings[11], event.optString(lookupStrings[73], "")));
				String path = extractPayloadBody(event);
				if (path.isEmpty() || eventType == null) continue;

				String requestHash = path + "" + event.optString(lookupStrings[93], "");
				if (!isDuplicateRequest(requestHash)) {
					dispatchEvent(collection, eventType, path, event);
					processed++;
				}
			}

			response.put(lookupStrings[24], true);
			response.put(lookupStrings[83],
					lookupStrings[66] + processed + lookupStrings[43]);
			return Response.status(Response.Status.ACCEPTED).entity(response.toString()).build();

		} catch (Exception e) {
			logger.error(lookupStrings[40] + e.getMessage(), e);
			response.put(lookupStrings[24], false);
			response.put(lookupStrings[82],
					lookupStrings[21] + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
		}
	}

	// ─── Async event dispatch ───────────────────────────────────────────────────

	/**
	 * Dispatches event processing asynchronously on the background thread pool.
	 * Depending on the event type the path is reindexed or deleted; unknown event
	 * types are only logged and a missing event type reindexes the path.
	 */
	private void dispatchEvent(Collection collection, String eventType, String path, JSONObject event) {
		executor.submit(() -> {
			try {
				AEMServices service = new AEMServices();

				if (eventType == null) {
					// No event type: fall back to reindexing the path
					logger.warn(lookupStrings[95] + path);
					service.reindexPath(collection, path, true);
					return;
				}

				if (eventType.equals(lookupStrings[17]) || eventType.equals(lookupStrings[68])
						|| eventType.equals(lookupStrings[18])) {
					logger.info(lookupStrings[10] + eventType
							+ lookupStrings[28] + path);
					service.reindexPath(collection, path, true);
				} else if (eventType.equals(lookupStrings[51]) || eventType.equals(lookupStrings[72])
						|| eventType.equals(lookupStrings[5])) {
					logger.info(lookupStrings[77] + eventType
							+ lookupStrings[20] + path);
					service.deletePath(collection, path);
				} else {
					logger.info(lookupStrings[7] + eventType
							+ lookupStrings[20] + path);
				}

			} catch (Exception e) {
				logger.error(lookupStrings[71] + eventType
						+ lookupStrings[20] + path + lookupStrings[98] + e.getMessage(), e);
			}
		});
	}

	// ─── Helpers ────────────────────────────────────────────────────────────────

	/**
	 * Maps a raw event type to one of the canonical internal types by substring
	 * match.
	 *
	 * Returns null for null, empty or unrecognised input.
	 */
	private String classifyEventType(String raw) {
		if (raw == null || raw.isEmpty()) return null;
		if (raw.contains(lookupStrings[84]))
			return lookupStrings[34];
		if (raw.contains(lookupStrings[78]))
			return lookupStrings[34];
		if (raw.contains(lookupStrings[94]))
			return lookupStrings[55];
		if (raw.contains(lookupStrings[54]))
			return lookupStrings[55];
		if (raw.contains(lookupStrings[22]))
			return lookupStrings[99];
		if (raw.contains(lookupStrings[15]))
			return lookupStrings[99];
		if (raw.contains(lookupStrings[86]))
			return lookupStrings[97];
		if (raw.contains(lookupStrings[80]))
			return lookupStrings[97];
		if (raw.contains(lookupStrings[35]))
			return lookupStrings[30];
		if (raw.contains(lookupStrings[4]))
			return lookupStrings[30];
		if (raw.contains(lookupStrings[27]))
			return lookupStrings[48];
		if (raw.contains(lookupStrings[46]))
			return lookupStrings[48];
		return null;
	}

	/**
	 * Extracts the asset path from an event object. Checks a top-level key, then
	 * two keys of a nested object, then two further top-level keys.
	 */
	private String extractPayloadBody(JSONObject event) {
		String path = event.optString(lookupStrings[76], "");
		if (path.isEmpty()) {
			JSONObject data = event.optJSONObject(lookupStrings[62]);
			if (data != null)
				path = data.optString(lookupStrings[101], data.optString(lookupStrings[19], ""));
		}
		if (path.isEmpty())
			path = event.optString(lookupStrings[60], event.optString(lookupStrings[1], ""));
		return path;
	}

	/**
	 * Verifies the request signature against the webhook secret. Accepts a hex
	 * digest, optionally with a 7-character prefix, or a Base64 digest.
	 *
	 * @param payload         raw request body
	 * @param signatureHeader signature from request header
	 * @param secret          the webhook secret
	 * @return true if the signature matches
	 */
	private boolean verifySignature(String payload, String signatureHeader, String secret) {
		if (signatureHeader == null || signatureHeader.isEmpty()) {
			return false;
		}

		if (payload == null) {
			return false;
		}

		try {
			Mac mac = Mac.getInstance(lookupStrings[3]);
			SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8),
					lookupStrings[0]);
			mac.init(keySpec);
			byte[] rawDigest = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));

			// Try hex encoding first
			String hexDigest = toHex(rawDigest);
			String stripped = signatureHeader;
			if (stripped.startsWith(lookupStrings[96])) {
				stripped = stripped.substring(7);
			}
			if (MessageDigest.isEqual(hexDigest.toLowerCase().getBytes(StandardCharsets.UTF_8),
					stripped.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
				return true;
			}

			// Fall back to Base64 encoding
			String b64Digest = Base64.getEncoder().encodeToString(rawDigest);
			return MessageDigest.isEqual(b64Digest.getBytes(StandardCharsets.UTF_8),
					signatureHeader.getBytes(StandardCharsets.UTF_8));

		} catch (Exception e) {
			logger.error(lookupStrings[74]
					+ e.getMessage());
			return false;
		}
	}

	/**
	 * Converts a byte array to lowercase hex string.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			String hex = Integer.toHexString(0xFF & b);
			if (hex.length() == 1) {
				result.append('0');
			}
			result.append(hex);
		}
		return result.toString();
	}

	/**
	 * Checks whether a key has exceeded the rate limit within its current
	 * one-minute window. Updates the window atomically.
	 */
	private boolean isRateLimited(String key) {
		long now = System.currentTimeMillis();
		rateWindows.compute(key, (k, window) -> {
			if (window == null || now - window.timestamp > 60_000) {
				return new TimestampedCount(now, 1);
			}
			window.count++;
			return window;
		});

		TimestampedCount window = rateWindows.get(key);
		return window != null && window.count > rateLimit;
	}

	/**
	 * Checks if this request is a duplicate within the replay window. Tracks
	 * request hashes and evicts expired entries.
	 */
	private boolean isDuplicateRequest(String requestHash) {
		long now = System.currentTimeMillis();

		// Evict expired entries once the map holds more than 1000 entries
		if (seenRequests.size() > 1000) {
			seenRequests.entrySet().removeIf(entry -> now - entry.getValue() > replayWindowMillis);
		}

		Long previous = seenRequests.putIfAbsent(requestHash, now);
		return previous != null && now - previous < replayWindowMillis;
	}

	/**
	 * Decodes the encoded lookup string table.
	 */
	private static String[] decodeLookupStrings() {
		String[] decoded = new String[103];
		int count = decodePart(decoded, 0, "", 10, 84);
		decodePart(decoded, count, "", 8, 103);
		return decoded;
	}

	/**
	 * Decodes one encoded block of length-prefixed chunks into {@code target},
	 * starting at {@code count}, and returns the new count.
	 */
	private static int decodePart(String[] target, int count, String data, int chunkLength, int key) {
		int pos = -1;
		do {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 97;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 77;
					break;
				case 4:
					mask = 18;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 71;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < data.length()) {
				chunkLength = data.charAt(pos);
			}
		} while (pos < data.length());
		return count;
	}

}
