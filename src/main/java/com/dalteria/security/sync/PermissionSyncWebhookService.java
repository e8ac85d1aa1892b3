/*
 * Receives permission-change notifications over HTTP, turns them into PermissionChangeEvent
 * objects and hands them to the PermissionSyncService singleton, which also serves the API-key
 * endpoints that start, inspect and cancel syncs. The generic and batch webhooks authenticate
 * against one process-wide secret. The platform endpoints first parse their payloads into events,
 * then authorize each event against a per-collection secret from PermissionWebhookSecretStore,
 * keeping only the events that pass. Every webhook endpoint is throttled through a shared static
 * map of per-key RateLimitEntry objects, which a daemon thread prunes every five minutes. All log
 * text, JSON field names and algorithm names are read by index from a string table decoded when
 * the class loads.
 */
package com.dalteria.security.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * REST service for receiving and processing permission sync webhooks.
 * 
 * This service provides a JAX-RS endpoint for receiving notifications from
 * external systems (SharePoint, Confluence, Jira, etc.) when document permissions change.
 * 
 * Webhook Endpoints:
 * - POST /v2/api/permission-sync/webhook              - Generic permission change webhook
 * - POST /v2/api/permission-sync/webhook/sharepoint  - SharePoint-specific webhook
 * - POST /v2/api/permission-sync/webhook/confluence  - Confluence-specific webhook
 * - POST /v2/api/permission-sync/webhook/jira       - Jira-specific webhook
 * - POST /v2/api/permission-sync/webhook/googledrive - Google Drive push notification webhook
 * - POST /v2/api/permission-sync/full/{collectionId}  - Trigger full permission sync
 * - POST /v2/api/permission-sync/delta/{collectionId} - Trigger delta sync
 * - GET  /v2/api/permission-sync/status/{collectionId} - Get sync status
 * 
 * Security:
 * - Webhook authentication via secret token or signature verification
 * - API key authentication via SB-PKEY header
 * - Rate limiting support
 */
@SuppressWarnings("unchecked")
@Path("v2/api/permission-sync")
public class PermissionSyncWebhookService {

	// Decoded string table used throughout this class
	private static final String[] strings = decodeStrings();

	/**
	 * Static fields initialize in textual order, so this and every later static initializer can
	 * index the string table only because it is declared above them.
	 */
	private static final SBLogger logger = LogManager.getLogger(strings[86]);

	static {
		// Log at startup whether the property is configured
		String configuredProperty = System.getProperty(strings[131], System.getenv(strings[109]));
		// Only reports at startup whether a value is present; the system property wins, and the
		// environment variable is read first because it is passed in as the property's default.
		if (configuredProperty == null || configuredProperty.isEmpty()) {
			logger.info(strings[50]);
		} else {
			// The configured value itself is never logged, only the fact that it is set.
			logger.info(strings[113]);
		}
	}

	// Rate limiting configuration
	// Max requests per time window per client key
	static final int maxRequests = Integer.getInteger(strings[95], 100);
	// Time window in milliseconds (default: 1 minute)
	static final int windowMillis = Integer.getInteger(strings[37], 60000);

	// Rate limit tracking: client key -> RateLimitEntry
	private static final ConcurrentHashMap<String, RateLimitEntry> rateLimits = new ConcurrentHashMap<>();

	/**
	 * Decodes the string table: each block holds length-prefixed chunks XOR-masked with the block key.
	 */
	private static String[] decodeStrings() {
		// The table has 147 slots; the second block starts writing at the next free index returned
		// by the first, so the two blocks fill it one after the other.
		String[] decoded = new String[147];
		int count = decodeBlock("", '\'', 55, decoded, 0);
		decodeBlock("", '\f', 56, decoded, count);
		return decoded;
	}

	/**
	 * Reads chunks one after another. The first chunk's length is the parameter, and each later
	 * chunk's length is the char that follows the previous chunk. pos starts at -1 so the first
	 * increment lands on index 0. Each char is XORed with key ^ mask[j % 7], and j restarts at 0
	 * for every chunk. The method returns the index after the last slot it wrote, and stops once
	 * pos reaches the end of the data.
	 */
	private static int decodeBlock(String data, int firstChunkLength, int key, String[] out, int count) {
		int[] mask = {110, 90, 34, 108, 41, 10, 31};
		int length = data.length();
		int chunkLength = firstChunkLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
			}
			out[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) {
				return count;
			}
			// The char read here is a length, not text. The loop's pos++ then steps past it to the
			// first char of the next chunk.
			chunkLength = data.charAt(pos);
		}
	}

	/**
	 * Check if request is rate limited.
	 * 
	 * @param clientKey Client identifier
	 * @return null if allowed, otherwise a rate limit response
	 */
	private Response checkRateLimit(String clientKey) {
		// A null or empty key falls back to one shared bucket, so such callers are throttled
		// together rather than each getting its own entry.
		String key = clientKey != null && !clientKey.isEmpty() ? clientKey : strings[76];
		// computeIfAbsent creates the entry atomically, so concurrent first requests for one key
		// share a single RateLimitEntry.
		RateLimitEntry limiter = rateLimits.computeIfAbsent(
				key,
				k -> new RateLimitEntry());
		
		// Whether the request fits in the current window is decided entirely by
		// RateLimitEntry.tryAcquire; this method only turns a refusal into a response.
		boolean allowed = limiter.tryAcquire();
		
		if (!allowed) {
			logger.warn(strings[146] + key + strings[144] + limiter.getRequestCount() + strings[58] + maxRequests);
			// Answers 429. The body carries the window in whole seconds and the request limit, and
			// a header repeats the seconds. With the default 60000 ms window that value is 60.
			return Response.status(Status.TOO_MANY_REQUESTS)
					.entity(Map.of(
							strings[110], strings[5],
							strings[7], windowMillis / 1000,
							strings[67], maxRequests,
							strings[130], strings[101]
					))
					.header(strings[2], String.valueOf(windowMillis / 1000))
					.build();
		}
		// Return null to indicate success (proceed with processing)
		return null;
	}

	// Cleanup old rate limit entries using scheduled executor (thread-safe)
	private static final ScheduledExecutorService cleanupExecutor = 
			Executors.newSingleThreadScheduledExecutor(r -> {
				// The thread is a daemon so the scheduler never keeps the JVM alive on shutdown.
				Thread t = new Thread(r, strings[56]);
				t.setDaemon(true);
				return t;
			});
	
	static {
		// Schedule periodic cleanup every 5 minutes
		cleanupExecutor.scheduleWithFixedDelay(() -> {
			// Throwable is caught because a task run by scheduleWithFixedDelay that throws is
			// never run again; swallowing it keeps later cleanups scheduled.
			try {
				cleanupRateLimitEntries();
			} catch (Throwable t) {
				// Cleanup failure is ignored
			}
		}, 5, 5, TimeUnit.MINUTES);
	}

	/**
	 * Remove stale rate limit entries that haven't been used recently.
	 */
	public static void cleanupRateLimitEntries() {
		// An entry is dropped once its last access is more than two windows old. With the default
		// window that is 120000 ms, so a client idle for over two minutes starts over with a fresh
		// entry.
		long now = System.currentTimeMillis();
		long staleThreshold = windowMillis * 2; // Remove entries older than 2 windows
		
		// removeIf on a ConcurrentHashMap view can run while request threads add entries. A
		// request racing with removal may get a new entry from computeIfAbsent.
		rateLimits.entrySet().removeIf(entry -> 
			(now - entry.getValue().lastAccessTime.get()) > staleThreshold);
	}

	/**
	 * Generic permission change webhook endpoint.
	 * 
	 * Accepts permission change events in a standardized JSON format.
	 * Authenticates via X-Webhook-Secret header or webhook signature.
	 * 
	 * @param webhookSecret Webhook authentication secret
	 * @param webhookSignature HMAC signature for webhook verification (optional)
	 * @param payload Webhook event payload
	 * @return Response with processing result
	 */
	@POST
	@Path("/webhook")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveWebhook(
			@HeaderParam("X-Webhook-Secret") String webhookSecret,
			@HeaderParam("X-Webhook-Signature") String webhookSignature,
			@HeaderParam("X-Hub-Signature-256") String hubSignature256,
			@HeaderParam("X-Hub-Signature") String hubSignature,
			@HeaderParam("X-Signature") String xSignature,
			Map<String, Object> payload) {
		
		// Rate limiting runs before authentication, so rejected requests also count against the
		// bucket. The bucket key is a payload field, with a fixed fallback when it is absent.
		try {
			// Apply rate limiting
			String collectionIdStr = getString(payload, strings[40]);
			String rateLimitKey = collectionIdStr != null ? collectionIdStr : strings[33];
			Response rateLimitResponse = checkRateLimit(rateLimitKey);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}
			
			// The signature is taken from the first non-empty header in this order:
			// X-Webhook-Signature, X-Hub-Signature-256, X-Hub-Signature, X-Signature. An empty
			// header counts as absent.
			String effectiveSignature = webhookSignature;
			if (effectiveSignature == null || effectiveSignature.isEmpty()) {
				effectiveSignature = hubSignature256;
			}
			if (effectiveSignature == null || effectiveSignature.isEmpty()) {
				effectiveSignature = hubSignature;
			}
			if (effectiveSignature == null || effectiveSignature.isEmpty()) {
				effectiveSignature = xSignature;
			}
			
			// Authenticate webhook
			if (!isWebhookAuthorized(webhookSecret, effectiveSignature, payload)) {
				// This check uses the process-wide secret, not the per-collection store used by
				// the platform endpoints.
				logger.info(strings[19]);
				return Response.status(Status.UNAUTHORIZED)
						.entity(Map.of(strings[110], strings[45]))
						.build();
			}
			
			// Parse event
			PermissionChangeEvent event = parseEvent(payload);
			// parseEvent returns null for a missing or zero collection ID, a missing document ID,
			// or an unknown event type name, and all of these end as 400.
			if (event == null) {
				return Response.status(Status.BAD_REQUEST)
						.entity(Map.of(strings[110], strings[92]))
						.build();
			}
			
			// Process event
			SyncResult result = PermissionSyncService.getInstance()
					.processPermissionChangeEvent(event);
			
			logger.info(strings[15] + event.getCollectionId() + strings[93] + event.getDocumentId()
					+ strings[68] + result.getStatus());
			
			// success is true only for SUCCESS; any other status is still sent with HTTP 200, with
			// its name and message in the body.
			return Response.ok(Map.of(
					strings[94], result.getStatus() == SyncResult.SyncResultStatus.SUCCESS,
					strings[102], result.getStatus().name(),
					strings[106], result.getMessage()
			)).build();
			
		} catch (Exception e) {
			logger.error(strings[122], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], strings[137] + e.getMessage()))
					.build();
		}
	}

	/**
	 * Batch webhook endpoint for multiple permission changes.
	 * 
	 * @param webhookSecret Webhook authentication secret
	 * @param payload Batch webhook payload with events array
	 * @return Response with batch processing result
	 */
	@POST
	@Path("/webhook/batch")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveBatchWebhook(
			@HeaderParam("X-Webhook-Secret") String webhookSecret,
			Map<String, Object> payload) {
		
		// Every batch caller shares one fixed rate-limit key, so all batch traffic together is
		// held to maxRequests per window.
		try {
			// Apply rate limiting
			Response rateLimitResponse = checkRateLimit(strings[143]);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}
			
			// Authenticate webhook
			if (!isWebhookAuthorized(webhookSecret, null, payload)) {
				// No signature is passed, so batch requests can authenticate only through the
				// X-Webhook-Secret header.
				return Response.status(Status.UNAUTHORIZED)
						.entity(Map.of(strings[110], strings[45]))
						.build();
			}
			
			// Parse events array
			List<Map<String, Object>> eventsRaw = (List<Map<String, Object>>) payload.get(strings[62]);
			// A missing or empty events array is rejected. A present but non-list value fails the
			// cast and ends in the 500 branch.
			if (eventsRaw == null || eventsRaw.isEmpty()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(Map.of(strings[110], strings[36]))
						.build();
			}
			
			// Convert to PermissionChangeEvent objects
			List<PermissionChangeEvent> events = new ArrayList<>();
			// Entries that parseEvent rejects are skipped without being reported, so the batch
			// result counts only the events that parsed.
			for (Map<String, Object> eventData : eventsRaw) {
				PermissionChangeEvent event = parseEvent(eventData);
				if (event != null) {
					events.add(event);
				}
			}
			
			// Process batch
			BatchSyncResult result = PermissionSyncService.getInstance()
					.processBatchEvents(events);
			
			logger.info(strings[27] + result.getTotalEvents() +
					strings[145] + result.getSuccessful() +
					strings[35] + result.getFailed());
			
			return Response.ok(result.toMap()).build();
			
		} catch (Exception e) {
			logger.error(strings[88], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], strings[77] + e.getMessage()))
					.build();
		}
	}

	/**
	 * SharePoint-specific webhook endpoint for Microsoft Graph change notifications.
	 * 
	 * @param validationToken Validation token for subscription creation
	 * @param webhookSecret Webhook authentication secret
	 * @param body SharePoint notification payload
	 * @return Response with processing result
	 */
	@POST
	@Path("/webhook/sharepoint")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveSharePointWebhook(
			@QueryParam("validationToken") String validationToken,
			@HeaderParam("X-Webhook-Secret") String webhookSecret,
			@HeaderParam("X-Hub-Signature-256") String hubSignature256,
			@HeaderParam("X-Hub-Signature") String hubSignature,
			String body) {
		
		// The body is taken as a raw String so the exact bytes stay available for HMAC checking
		// against the per-collection secret.
		try {
			// Handle SharePoint webhook subscription validation
			if (validationToken != null && !validationToken.isEmpty()) {
				// A validation token is echoed as plain text before rate limiting and before any
				// secret is checked. This is how the subscription handshake is answered.
				logger.info(strings[12]);
				return Response.ok(validationToken).type(strings[117]).build();
			}
			
			// Apply rate limiting
			Response rateLimitResponse = checkRateLimit(strings[63]);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}
			
			// Invalid JSON yields an empty map rather than an error, which leads to the no-events
			// reply below.
			Map<String, Object> payload = parseJsonBody(body);
			
			List<PermissionChangeEvent> events = parseSharePointEvents(payload);
			// Authorization is per collection and needs events to know which collections are
			// involved, so a payload with no usable events is acknowledged before any secret is
			// checked.
			if (events.isEmpty()) {
				return Response.ok(Map.of(strings[97], strings[118])).build();
			}
			
			// X-Hub-Signature-256 is preferred, and X-Hub-Signature is used only when the first is
			// null or empty.
			String signature = (hubSignature256 != null && !hubSignature256.isEmpty())
					? hubSignature256 : hubSignature;
			
			List<PermissionChangeEvent> allowedEvents = filterAllowedEvents(
					strings[124], events, webhookSecret, signature, body, payload);
			
			// If events remain but none passed authorization, the reply is 401. If only some
			// failed, the rest are processed and the failing collections are only logged.
			if (allowedEvents.isEmpty()) {
				return unauthorizedResponse();
			}
			
			BatchSyncResult result = PermissionSyncService.getInstance()
					.processBatchEvents(allowedEvents);
			
			logger.info(strings[22] + result.getTotalEvents());
			
			return Response.ok(result.toMap()).build();
			
		} catch (Exception e) {
			logger.error(strings[90], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Google Drive push notification webhook endpoint.
	 *
	 * Receives change notifications from Google Drive watch channels.
	 *
	 * @param channelId Notification channel ID
	 * @param channelToken Optional token the app registered with the channel
	 * @param resourceId Resource ID of the watched item
	 * @param resourceState Resource state of the notification
	 * @param changed Changed resource fields (optional)
	 * @param payload Google Drive notification payload
	 * @return Response with processing result
	 */
	@POST
	@Path("/webhook/googledrive")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveGoogleDriveWebhook(
			@HeaderParam("X-Goog-Channel-ID") String channelId,
			@HeaderParam("X-Goog-Channel-Token") String channelToken,
			@HeaderParam("X-Goog-Resource-ID") String resourceId,
			@HeaderParam("X-Goog-Resource-State") String resourceState,
			@HeaderParam("X-Goog-Changed") String changed,
			Map<String, Object> payload) {

		// The rate-limit key here is the same string later passed as the webhook type to
		// filterAllowedEvents.
		try {
			Response rateLimitResponse = checkRateLimit(strings[127]);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}

			logger.info(strings[59] + channelId +
					strings[141] + resourceId +
					strings[8] + resourceState);

			// Notifications matching neither condition are acknowledged without processing
			if (!strings[51].equals(changed) && !strings[71].equals(resourceState)) {
				return Response.ok(Map.of(
						strings[106], strings[91]
				)).build();
			}

			// Parse Google Drive notification into permission change events
			List<PermissionChangeEvent> events = parseGoogleDriveEvents(
					channelId, resourceId, resourceState, payload);

			if (events.isEmpty()) {
				return Response.ok(Map.of(strings[106], strings[20]))
						.build();
			}

			// The channel token is the only credential checked. With no signature or body passed,
			// a request that does not match the token is refused for that collection.
			List<PermissionChangeEvent> allowedEvents = filterAllowedEvents(
					strings[127], events, channelToken, null, null, payload);

			if (allowedEvents.isEmpty()) {
				return unauthorizedResponse();
			}

			// Process through permission sync service
			BatchSyncResult result = PermissionSyncService.getInstance()
					.processBatchEvents(allowedEvents);

			return Response.ok(result.toMap()).build();

		} catch (Exception e) {
			logger.error(strings[96], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Processes only events whose event key contains a fixed substring and acknowledges every
	 * other event with 200. The collectionId query parameter fills in the collection when the
	 * payload lacks a positive one. The signature is checked against the raw body using the secret
	 * stored for that collection.
	 */
	@POST
	@Path("/webhook/confluence")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveConfluenceWebhook(
			@HeaderParam("X-Atlassian-Webhook-Identifier") String webhookId,
			@HeaderParam("X-Hub-Signature-256") String hubSignature256,
			@HeaderParam("X-Hub-Signature") String hubSignature,
			@HeaderParam("X-Webhook-Secret") String webhookSecret,
			@QueryParam("collectionId") Integer collectionIdParam,
			String body) {
		
		try {
			// Apply rate limiting
			Response rateLimitResponse = checkRateLimit(strings[18]);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}
			
			Map<String, Object> payload = parseJsonBody(body);
			// This must run before parsing events, since parseConfluenceEvents reads the
			// collection ID from the payload map that applyCollectionId may have filled.
			applyCollectionId(payload, collectionIdParam);
			
			// Extract Atlassian-specific fields
			String eventKey = getString(payload, strings[29]);
			logger.info(strings[38] + eventKey);
			
			// A null event key takes the same path as an unrelated event and is acknowledged
			// without processing.
			if (eventKey != null && eventKey.contains(strings[48])) {
				List<PermissionChangeEvent> events = parseConfluenceEvents(payload);
				if (events.isEmpty()) {
					return Response.ok(Map.of(strings[106], strings[23])).build();
				}
				String signature = (hubSignature256 != null && !hubSignature256.isEmpty())
						? hubSignature256 : hubSignature;
				
				List<PermissionChangeEvent> allowedEvents = filterAllowedEvents(
						strings[18], events, webhookSecret, signature, body, payload);
				
				if (allowedEvents.isEmpty()) {
					return unauthorizedResponse();
				}
				
				BatchSyncResult result = PermissionSyncService.getInstance()
						.processBatchEvents(allowedEvents);
				
				return Response.ok(result.toMap()).build();
			}
			
			// An unmatched event key is still answered with 200, so the sender sees delivery as
			// accepted.
			return Response.ok(Map.of(strings[106], strings[136])).build();
			
		} catch (Exception e) {
			logger.error(strings[142], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Jira-specific webhook endpoint for permission and project events.
	 * 
	 * @param webhookSecret Webhook authentication secret
	 * @param body Jira webhook payload
	 * @return Response with processing result
	 */
	@POST
	@Path("/webhook/jira")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response receiveJiraWebhook(
			@HeaderParam("X-Atlassian-Webhook-Identifier") String webhookId,
			@HeaderParam("X-Hub-Signature-256") String hubSignature256,
			@HeaderParam("X-Hub-Signature") String hubSignature,
			@HeaderParam("X-Webhook-Secret") String webhookSecret,
			@QueryParam("collectionId") Integer collectionIdParam,
			String body) {
		
		// Unlike Confluence, every Jira payload is parsed. Which events yield a permission event
		// is decided in parseJiraEvents.
		try {
			// Apply rate limiting
			Response rateLimitResponse = checkRateLimit(strings[43]);
			if (rateLimitResponse != null) {
				return rateLimitResponse;
			}
			
			Map<String, Object> payload = parseJsonBody(body);
			applyCollectionId(payload, collectionIdParam);
			
			// Extract Jira-specific event info
			String webhookEvent = getString(payload, strings[42]);
			// The value logged here is read from a different key than the one parseJiraEvents uses
			// to choose the event type.
			logger.info(strings[128] + webhookEvent);
			
			List<PermissionChangeEvent> events = parseJiraEvents(payload);
			if (events.isEmpty()) {
				return Response.ok(Map.of(strings[106], strings[23])).build();
			}
			// The signature choice and the per-collection filtering match the Confluence and
			// SharePoint endpoints.
			String signature = (hubSignature256 != null && !hubSignature256.isEmpty())
					? hubSignature256 : hubSignature;
			
			List<PermissionChangeEvent> allowedEvents = filterAllowedEvents(
					strings[43], events, webhookSecret, signature, body, payload);
			
			if (allowedEvents.isEmpty()) {
				return unauthorizedResponse();
			}
			
			BatchSyncResult result = PermissionSyncService.getInstance()
					.processBatchEvents(allowedEvents);
			
			return Response.ok(result.toMap()).build();
			
		} catch (Exception e) {
			logger.error(strings[99], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Trigger full permission sync for a collection.
	 * 
	 * @param pkHeader API key for authentication
	 * @param collectionId Collection to sync
	 * @return Response with sync ID and status
	 */
	@POST
	@Path("/full/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response startFullSync(
			@HeaderParam("SB-PKEY") String pkHeader,
			@PathParam("collectionId") int collectionId) {
		
		// API-key checks happen before the try block. A rejected key never reaches
		// PermissionSyncService, and the call is not rate limited.
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[110], strings[46]))
					.build();
		}
		
		try {
			SyncStatus syncStatus = PermissionSyncService.getInstance()
					.startFullSync(collectionId);
			
			logger.info(strings[52] + collectionId);
			
			// Answers 202 Accepted with the status map returned by the service, without waiting
			// for the sync to finish.
			return Response.accepted(syncStatus.toMap()).build();
			
		} catch (Exception e) {
			logger.error(strings[31], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Trigger delta sync for a collection.
	 * 
	 * Only syncs permission changes since the specified timestamp.
	 * 
	 * @param pkHeader API key for authentication
	 * @param collectionId Collection to sync
	 * @param sinceStr Timestamp to sync from (ISO 8601 format)
	 * @return Response with sync ID and status
	 */
	@POST
	@Path("/delta/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response startDeltaSync(
			@HeaderParam("SB-PKEY") String pkHeader,
			@PathParam("collectionId") int collectionId,
			@QueryParam("since") String sinceStr) {
		
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[53], strings[84]))
					.build();
		}
		
		try {
			// Parse since timestamp, default to 1 hour ago
			Instant sinceInstant;
			// Instant.parse needs an ISO-8601 instant such as 2020-01-01T00:00:00Z. A malformed
			// value throws DateTimeParseException, which the catch below turns into 500.
			if (sinceStr != null) {
				sinceInstant = Instant.parse(sinceStr);
			} else {
				// With no since parameter, the window defaults to now minus 3600 seconds, which is
				// one hour.
				sinceInstant = Instant.now().minusSeconds(3600);
			}
			
			SyncStatus syncStatus = PermissionSyncService.getInstance()
					.startDeltaSync(collectionId, sinceInstant);
			
			logger.info(strings[47] + collectionId + strings[25] + sinceInstant);
			
			return Response.accepted(syncStatus.toMap()).build();
			
		} catch (Exception e) {
			logger.error(strings[107], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Sync permissions for a specific document.
	 * 
	 * @param pkHeader API key for authentication
	 * @param payload Document sync request with collectionId and documentId
	 * @return Response with sync result
	 */
	@POST
	@Path("/document")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncDocument(
			@HeaderParam("SB-PKEY") String pkHeader,
			Map<String, Object> payload) {
		
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[110], strings[46]))
					.build();
		}
		
		try {
			// A missing, non-numeric or zero collection ID all become 0 and are rejected together
			// with a missing document ID.
			int collectionId = getInt(payload, strings[80], 0);
			String documentId = getString(payload, strings[120]);
			
			if (collectionId == 0 || documentId == null) {
				return Response.status(Status.BAD_REQUEST)
						.entity(Map.of(strings[110], strings[100]))
						.build();
			}
			
			SyncResult result = PermissionSyncService.getInstance()
					.syncDocumentPermissions(collectionId, documentId);
			
			// As in receiveWebhook, any non-SUCCESS status still returns HTTP 200, with its status
			// name and message in the body.
			return Response.ok(Map.of(
					strings[78], result.getStatus() == SyncResult.SyncResultStatus.SUCCESS,
					strings[21], result.getStatus().name(),
					strings[106], result.getMessage()
			)).build();
			
		} catch (Exception e) {
			logger.error(strings[44], e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(strings[110], e.getMessage()))
					.build();
		}
	}

	/**
	 * Get sync status for a collection.
	 * 
	 * @param pkHeader API key for authentication
	 * @param collectionId Collection ID
	 * @return Response with sync status
	 */
	@GET
	@Path("/status/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSyncStatus(
			@HeaderParam("SB-PKEY") String pkHeader,
			@PathParam("collectionId") int collectionId) {
		
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[110], strings[46]))
					.build();
		}
		
		// This call sits outside any try block, so an exception from the service reaches the
		// JAX-RS runtime instead of being turned into a JSON error.
		SyncStatus status = PermissionSyncService.getInstance()
				.getSyncStatus(collectionId);
		
		// A null status, meaning the service has no record for the collection, becomes 404.
		if (status == null) {
			return Response.status(Status.NOT_FOUND)
					.entity(Map.of(strings[110], strings[39]))
					.build();
		}
		
		return Response.ok(status.toMap()).build();
	}

	/**
	 * Cancel an in-progress sync.
	 * 
	 * @param pkHeader API key for authentication
	 * @param collectionId Collection ID
	 * @return Response with cancellation result
	 */
	@DELETE
	@Path("/cancel/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response cancelSync(
			@HeaderParam("SB-PKEY") String pkHeader,
			@PathParam("collectionId") int collectionId) {
		
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[110], strings[46]))
					.build();
		}
		
		// The service's boolean is returned as-is with HTTP 200, whether or not a sync was
		// cancelled.
		boolean cancelled = PermissionSyncService.getInstance().cancelSync(collectionId);
		
		return Response.ok(Map.of(strings[64], cancelled)).build();
	}

	/**
	 * Get permission sync statistics.
	 * 
	 * @param pkHeader API key for authentication
	 * @return Response with statistics
	 */
	@GET
	@Path("/stats")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStats(@HeaderParam("SB-PKEY") String pkHeader) {
		
		if (!isAuthorized(pkHeader)) {
			return Response.status(Status.UNAUTHORIZED)
					.entity(Map.of(strings[110], strings[46]))
					.build();
		}
		
		// The statistics object is sent as returned by the service, without any change here.
		return Response.ok(PermissionSyncService.getInstance().getStatistics()).build();
	}

	// --- Helper Methods ---

	private static final String hmacAlgorithm = strings[4];
	private static final String signaturePrefix = strings[13];

	/**
	 * ObjectMapper is thread-safe once configured, so one static instance serves all requests for
	 * parsing bodies and re-serializing payloads.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Uses the single process-wide secret. A matching X-Webhook-Secret header is enough on its
	 * own. Otherwise a signature over the payload must verify. If no secret is configured, every
	 * request is refused and each refusal logs an error.
	 */
	private boolean isWebhookAuthorized(String secret, String signature, Map<String, Object> payload) {
		// Get configured webhook secret from system property or environment
		String configuredSecret = System.getProperty(strings[65],
				System.getenv(strings[87]));
		
		if (configuredSecret == null || configuredSecret.isEmpty()) {
			logger.error(strings[75]);
			return false;
		}
		
		// MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
		// mismatch, so the time taken does not reveal how much of the secret matched.
		if (secret != null && !secret.isEmpty()
				&& MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
						configuredSecret.getBytes(StandardCharsets.UTF_8))) {
			logger.debug(strings[98]);
			return true;
		}
		
		if (signature == null || signature.isEmpty()) {
			logger.warn(strings[24]);
			return false;
		}
		
		return verifyPayloadSignature(signature, payload, configuredSecret);
	}

	/**
	 * The HMAC is computed over Jackson's re-serialization of the already parsed map, not over the
	 * bytes that arrived. A signature therefore verifies only if it was computed over bytes
	 * identical to that output. Any exception, such as a serialization or algorithm failure,
	 * yields false.
	 */
	private boolean verifyPayloadSignature(String signature, Map<String, Object> payload, String secret) {
		try {
			String payloadString = objectMapper.writeValueAsString(payload);
			byte[] body = payloadString.getBytes(StandardCharsets.UTF_8);
			
			String algorithm;
			String providedSignature;
			
			// Pick the HMAC algorithm from the signature prefix and strip the prefix
			if (signature.startsWith(strings[32])) {
				algorithm = strings[4];
				providedSignature = signature.substring(7);
			} else if (signature.startsWith(strings[134])) {
				algorithm = strings[13];
				providedSignature = signature.substring(5);
			} else if (signature.toUpperCase().startsWith(strings[17])) {
				algorithm = strings[4];
				providedSignature = signature.substring(12);
			} else if (signature.toUpperCase().startsWith(strings[129])) {
				algorithm = strings[13];
				providedSignature = signature.substring(10);
			} else {
				algorithm = strings[4];
				providedSignature = signature;
			}
			
			String expected = hmacHex(body, secret, algorithm);
			// Both sides are lowercased first, so upper- or lowercase hex digests compare equal.
			boolean equal = MessageDigest.isEqual(
					providedSignature.toLowerCase().getBytes(StandardCharsets.UTF_8),
					expected.toLowerCase().getBytes(StandardCharsets.UTF_8));
			
			if (equal) {
				logger.debug(strings[105] + algorithm);
			} else {
				logger.warn(strings[1]);
			}
			
			return equal;
		} catch (Exception e) {
			logger.error(strings[11] + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the key from the secret's UTF-8 bytes. Mac.getInstance throws
	 * NoSuchAlgorithmException for a name the JVM does not support, and an empty key makes
	 * SecretKeySpec throw IllegalArgumentException. The callers catch both and return false.
	 */
	private String hmacHex(byte[] data, String key, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(algorithm);
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm);
		mac.init(secretKey);
		return toHex(mac.doFinal(data));
	}

	private String toHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns the signed byte into 0..255, so -1 becomes "ff" instead of
			// "ffffffff". A single-digit result such as 5 is padded to "05", giving two digits per
			// byte.
			String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1) {
				result.append('0');
			}
			result.append(hex);
		}
		return result.toString();
	}

	/**
	 * Signs the raw request bytes, unlike verifyPayloadSignature, so it matches exactly what the
	 * sender hashed. It recognizes two prefixes and otherwise uses the default algorithm, and a
	 * null or empty signature or body is refused at once.
	 */
	public boolean validateWebhookSignature(String signature, byte[] rawBody, String secret) {
		if (signature == null || signature.isEmpty() || rawBody == null || rawBody.length == 0) {
			return false;
		}
		try {
			String algorithm;
			String providedSignature;
			if (signature.startsWith(strings[125])) {
				algorithm = strings[140];
				providedSignature = signature.substring(7);
			} else if (signature.startsWith(strings[126])) {
				algorithm = strings[3];
				providedSignature = signature.substring(5);
			} else {
				algorithm = strings[4];
				providedSignature = signature;
			}
			// Lowercasing both digests makes the hex comparison case-insensitive. Any exception
			// here, such as an unsupported algorithm, is logged and returns false.
			String expected = hmacHex(rawBody, secret, algorithm);
			return MessageDigest.isEqual(
					providedSignature.toLowerCase().getBytes(StandardCharsets.UTF_8),
					expected.toLowerCase().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error(strings[66] + e.getMessage());
			return false;
		}
	}

	/**
	 * Produces a lowercase hex HMAC of the payload's UTF-8 bytes with the default algorithm. When
	 * useGitHubFormat is set, it prepends the same prefix that verifyPayloadSignature strips 7
	 * characters from. Failures are rethrown unchecked, so callers do not have to declare checked
	 * crypto exceptions.
	 */
	public static String generateWebhookSignature(String payload, String secret, boolean useGitHubFormat) {
		try {
			Mac mac = Mac.getInstance(strings[4]);
			SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), strings[4]);
			mac.init(secretKey);
			byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
			StringBuilder signature = new StringBuilder();
			for (byte b : raw) {
				String hex = Integer.toHexString(0xff & b);
				if (hex.length() == 1) {
					signature.append('0');
				}
				signature.append(hex);
			}
			if (useGitHubFormat) {
				return strings[32] + signature;
			}
			return signature.toString();
		} catch (Exception e) {
			throw new RuntimeException(strings[55], e);
		}
	}

	/**
	 * A null or empty key is refused before ConfigFile is consulted.
	 */
	private boolean isAuthorized(String pkHeader) {
		if (pkHeader == null || pkHeader.isEmpty()) {
			return false;
		}
		
		// Use centralized checkPrivateKey from ConfigFile
		return ConfigFile.checkPrivateKey(pkHeader);
	}

	/**
	 * Always returns a mutable HashMap, which applyCollectionId relies on when it writes into the
	 * map. A blank body, the JSON literal null, or a parse error all produce an empty map, and a
	 * parse error is also logged as a warning.
	 */
	private Map<String, Object> parseJsonBody(String body) {
		if (body == null || body.trim().isEmpty()) {
			return new HashMap<>();
		}
		try {
			Map<String, Object> parsed = objectMapper.readValue(body, Map.class);
			return parsed != null ? parsed : new HashMap<>();
		} catch (Exception e) {
			logger.warn(strings[89] + e.getMessage());
			return new HashMap<>();
		}
	}

	private Response unauthorizedResponse() {
		return Response.status(Status.UNAUTHORIZED)
				.entity(Map.of(strings[110], strings[54]))
				.build();
	}

	/**
	 * Fills in the query parameter only when it is positive and the payload's value is missing,
	 * non-numeric or at most 0. For example, query 9 with payload 0 sets 9, query 9 with payload 4
	 * keeps 4, and query -1 changes nothing.
	 */
	private void applyCollectionId(Map<String, Object> payload, Integer collectionIdParam) {
		if (payload == null || collectionIdParam == null) {
			return;
		}
		if (collectionIdParam > 0 && getInt(payload, strings[80], 0) <= 0) {
			payload.put(strings[80], collectionIdParam);
		}
	}

	/**
	 * Authorizes once per distinct collection ID and caches the result for this call only. For
	 * events in collections 5, 5 and 7, the store is consulted twice and both events for 5 share
	 * one outcome. The input order is kept, and each denied collection is logged once.
	 */
	private List<PermissionChangeEvent> filterAllowedEvents(String webhookType, List<PermissionChangeEvent> events,
			String headerSecret, String signature, String body, Map<String, Object> payload) {
		Map<Integer, Boolean> authorizedCache = new HashMap<>();
		List<PermissionChangeEvent> allowed = new ArrayList<>();
		for (PermissionChangeEvent event : events) {
			int collectionId = event.getCollectionId();
			Boolean authorized = authorizedCache.get(collectionId);
			if (authorized == null) {
				authorized = isWebhookAuthorized(collectionId, headerSecret, signature, body, payload);
				authorizedCache.put(collectionId, authorized);
				if (!authorized) {
					logger.info(strings[123] + webhookType
							+ strings[72] + collectionId);
				}
			}
			if (authorized) {
				allowed.add(event);
			}
		}
		return allowed;
	}

	/**
	 * Looks up the secret for this collection; a collection with no stored secret is always
	 * refused. A matching header secret is enough; otherwise the signature is checked over the raw
	 * body when one is present, and over the re-serialized payload map when not.
	 */
	private boolean isWebhookAuthorized(int collectionId, String secret, String signature, String body,
			Map<String, Object> payload) {
		String expectedSecret = PermissionWebhookSecretStore.getSecret(collectionId);
		if (expectedSecret == null || expectedSecret.isEmpty()) {
			logger.info(strings[103] + collectionId);
			return false;
		}
		// The caller-supplied secret is checked for null and empty before being passed to
		// ConfigFile.constantTimeEquals.
		if (secret != null && !secret.isEmpty() && ConfigFile.constantTimeEquals(secret, expectedSecret)) {
			return true;
		}
		if (signature == null || signature.isEmpty()) {
			return false;
		}
		if (body != null && !body.isEmpty()) {
			return validateWebhookSignature(signature, body.getBytes(StandardCharsets.UTF_8), expectedSecret);
		}
		return verifyPayloadSignature(signature, payload, expectedSecret);
	}

	private PermissionChangeEvent parseEvent(Map<String, Object> data) {
		try {
			// Reads the collection ID from the same key that applyCollectionId writes, but the
			// document ID from a different key than syncDocument uses.
			int collectionId = getInt(data, strings[80], 0);
			String documentId = getString(data, strings[104]);
			
			if (collectionId == 0 || documentId == null) {
				return null;
			}
			
			String eventTypeStr = getString(data, strings[29]);
			// valueOf needs the exact enum constant name and throws IllegalArgumentException
			// otherwise; the catch turns that into null. A missing type defaults to
			// PERMISSION_UPDATED.
			PermissionChangeEvent.PermissionEventType eventType = 
					eventTypeStr != null ? 
							PermissionChangeEvent.PermissionEventType.valueOf(eventTypeStr) :
							PermissionChangeEvent.PermissionEventType.PERMISSION_UPDATED;
			
			return PermissionChangeEvent.builder()
					.collectionId(collectionId)
					.documentId(documentId)
					.documentUid(getString(data, strings[26]))
					.eventType(eventType)
					.userAccess(getStringList(data, strings[83]))
					.roleAccess(getStringList(data, strings[73]))
					.groupAccess(getStringList(data, strings[132]))
					.sourceSystem(getString(data, strings[108]))
					.build();
			
		} catch (Exception e) {
			logger.error(strings[30], e);
			return null;
		}
	}

	private List<PermissionChangeEvent> parseSharePointEvents(Map<String, Object> payload) {
		List<PermissionChangeEvent> events = new ArrayList<>();
		try {
			// A non-list value fails the cast, and the catch logs it and returns whatever events
			// were collected so far. A bad entry part-way through likewise keeps the earlier
			// events.
			List<Map<String, Object>> eventsList = (List<Map<String, Object>>) payload.get(strings[60]);
			
			if (eventsList == null) {
				return events;
			}
			for (Map<String, Object> eventData : eventsList) {
				String documentId = getString(eventData, strings[81]);
				String changeType = getString(eventData, strings[74]);
				// The collection ID is the number after the last colon of a string field, so a
				// malformed value gives 0 and the entry is skipped.
				int collectionId = parseCollectionId(getString(eventData, strings[41]));
				
				if (documentId != null) {
					if (collectionId > 0) {
						// Only an exact match on one change-type value marks a deletion; every
						// other change type, including null, becomes PERMISSION_UPDATED.
						boolean isDelete = strings[112].equals(changeType);
						events.add(PermissionChangeEvent.builder()
								.collectionId(collectionId)
								.documentId(documentId)
								.eventType(isDelete ? 
										PermissionChangeEvent.PermissionEventType.DOCUMENT_DELETED :
										PermissionChangeEvent.PermissionEventType.PERMISSION_UPDATED)
								.sourceSystem(strings[124])
								.build());
					}
				}
			}
		} catch (Exception e) {
			logger.error(strings[34], e);
		}
		return events;
	}

	/**
	 * Takes the text after the last colon, or the whole value if there is none. For example,
	 * "abc:42" gives 42, "17" gives 17, and "x:" or "x:y" gives 0. The result may be negative, and
	 * callers require a value above 0.
	 */
	private int parseCollectionId(String value) {
		if (value == null || value.isEmpty()) return 0;
		int index = value.lastIndexOf(':');
		String numeric = index >= 0 ? value.substring(index + 1) : value;
		try {
			return Integer.parseInt(numeric.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String extractCollectionName(Map<String, Object> payload) {
		try {
			List<Map<String, Object>> notifications = (List<Map<String, Object>>) payload.get(strings[14]);
			if (notifications == null) {
				return null;
			}
			for (Map<String, Object> notification : notifications) {
				String subscriptionId = getString(notification, strings[9]);
				if (subscriptionId != null) {
					int idx = subscriptionId.lastIndexOf(':');
					if (idx > 0) {
						String value = subscriptionId.substring(0, idx);
						if (!value.isEmpty()) {
							return value;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn(strings[116] + e.getMessage());
		}
		return null;
	}

	private List<PermissionChangeEvent> parseGoogleDriveEvents(String channelId, String resourceId,
			String resourceState, Map<String, Object> payload) {
		List<PermissionChangeEvent> events = new ArrayList<>();
		try {
			int collectionId = 0;
			// The prefix checked here and the string whose length sets the cut point come from
			// different table entries. A remainder that is not an integer throws
			// NumberFormatException, which the catch turns into an empty list.
			if (channelId != null && channelId.startsWith(strings[10])) {
				collectionId = Integer.parseInt(channelId
						.substring(strings[119].length()));
			}
			if (collectionId <= 0) {
				return events;
			}
			if (resourceId == null) {
				return events;
			}
			// Only an exact match on one resource state marks a deletion; every other state
			// becomes PERMISSION_UPDATED.
			PermissionChangeEvent.PermissionEventType eventType =
					strings[111].equals(resourceState)
							? PermissionChangeEvent.PermissionEventType.DOCUMENT_DELETED
							: PermissionChangeEvent.PermissionEventType.PERMISSION_UPDATED;
			events.add(PermissionChangeEvent.builder()
					.collectionId(collectionId)
					.documentId(resourceId)
					.eventType(eventType)
					.sourceSystem(strings[70])
					.build());
		} catch (Exception e) {
			logger.error(strings[85], e);
		}
		return events;
	}

	private List<PermissionChangeEvent> parseConfluenceEvents(Map<String, Object> payload) {
		List<PermissionChangeEvent> events = new ArrayList<>();
		try {
			Map<String, Object> resourceData = (Map<String, Object>) payload.get(strings[28]);
			if (resourceData == null) {
				return events;
			}
			String documentId = getString(resourceData, strings[6]);
			String documentUrl = getString(resourceData, strings[16]);
			// The collection ID comes from the top-level payload, which is where applyCollectionId
			// may have placed the query parameter.
			int collectionId = getInt(payload, strings[80], 0);
			if (documentId == null || collectionId <= 0) {
				return events;
			}
			String changeType = getString(payload, strings[61]);
			// The change type is read from the payload root and matched by substring, so any value
			// containing the fixed text becomes PERMISSION_REMOVED.
			PermissionChangeEvent.PermissionEventType eventType =
					changeType != null && changeType.contains(strings[133])
							? PermissionChangeEvent.PermissionEventType.PERMISSION_REMOVED
							: PermissionChangeEvent.PermissionEventType.PERMISSION_UPDATED;
			events.add(PermissionChangeEvent.builder()
					.collectionId(collectionId)
					.documentId(documentId)
					.eventType(eventType)
					.sourceSystem(strings[82])
					.metadata(Map.of(strings[114], documentUrl != null ? documentUrl : ""))
					.build());
		} catch (Exception e) {
			logger.error(strings[0], e);
		}
		return events;
	}

	private List<PermissionChangeEvent> parseJiraEvents(Map<String, Object> payload) {
		List<PermissionChangeEvent> events = new ArrayList<>();
		try {
			// The collection ID comes from a different payload key than the one applyCollectionId
			// writes.
			int collectionId = getInt(payload, strings[138], 0);
			String issueKey = null;
			// The issue key is tried first under one field of the issue object, then under a
			// second, and then at the payload root, so the first non-null value wins.
			Map<String, Object> issue = (Map<String, Object>) payload.get(strings[69]);
			if (issue != null) {
				issueKey = getString(issue, strings[139]);
				if (issueKey == null) {
					issueKey = getString(issue, strings[57]);
				}
			}
			if (issueKey == null) {
				issueKey = getString(payload, strings[79]);
			}
			if (issueKey == null || collectionId <= 0) {
				return events;
			}
			String webhookEvent = getString(payload, strings[115]);
			// A webhook event name containing the fixed substring marks a deletion; every other
			// event name, including null, becomes PERMISSION_UPDATED.
			PermissionChangeEvent.PermissionEventType eventType =
					webhookEvent != null && webhookEvent.contains(strings[121])
							? PermissionChangeEvent.PermissionEventType.DOCUMENT_DELETED
							: PermissionChangeEvent.PermissionEventType.PERMISSION_UPDATED;
			events.add(PermissionChangeEvent.builder()
					.collectionId(collectionId)
					.documentId(issueKey)
					.eventType(eventType)
					.sourceSystem(strings[135])
					.build());
		} catch (Exception e) {
			logger.error(strings[49], e);
		}
		return events;
	}

	/**
	 * Non-string values are converted with toString, so a JSON number 42 becomes "42". A key
	 * mapped to an explicit null gives null, the same as a missing key.
	 */
	private String getString(Map<String, Object> map, String key) {
		if (map == null || !map.containsKey(key)) return null;
		Object value = map.get(key);
		return value != null ? value.toString() : null;
	}

	/**
	 * Numbers are truncated by intValue, so 3.9 becomes 3. A numeric string such as "12" is
	 * parsed. Any other type, or an unparseable string, returns defaultValue.
	 */
	private int getInt(Map<String, Object> map, String key, int defaultValue) {
		if (map == null || !map.containsKey(key)) return defaultValue;
		Object value = map.get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * The list is returned as the same object held in the map, with no copy and no check that its
	 * elements are Strings. A non-list value, like a missing key, gives null.
	 */
	private List<String> getStringList(Map<String, Object> map, String key) {
		if (map == null || !map.containsKey(key)) return null;
		Object value = map.get(key);
		if (value instanceof List) {
			return (List<String>) value;
		}
		return null;
	}
}
