/*
 * Exposes admin-only REST endpoints under v1/cluster that report, switch, probe and synchronise a
 * three-node search cluster, and applies a received node list to the local search engine's YAML
 * files. Most endpoints first require a token header that is a key in a Hazelcast map. The update
 * endpoint instead verifies an HMAC-SHA256 signature over a timestamp and the three IPs, or checks
 * the caller's address when no cluster key is configured. syncServers signs the node list with
 * that same key, posts it to both search servers, and then applies it locally on a background
 * thread. All text constants come from a table built in the static initialiser, so every member
 * depends on that block finishing first.
 */
package com.dalteria.api.web.ui.cluster;

import com.hazelcast.core.Hazelcast;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.service.Elastic;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

import org.apache.http.util.EntityUtils;
import org.jboss.resteasy.spi.HttpRequest;
import org.json.JSONObject;

@Path("v1/cluster")
public class ClusterManagerService {
	private static final String authHeaderName;

	private static final String tsHeaderName;

	/**
	 * Cluster YAML path under the engine home, fixed at class load; get and verifyClusterRequest
	 * read it, and only applyClusterConfig writes it.
	 */
	private static final String clusterConfigPath;
	private static SBLogger log;

	private static final String clusterKey;
	private static final String clusterKeyProperty;
	/**
	 * 5 × 60 × 1000 = 300000 ms: the largest gap, in either direction, allowed between a signed
	 * request's timestamp and this node's clock.
	 */
	private static final long maxTimestampSkewMillis = 5L * 60L * 1000L;

	private static final String clusterNameKey;
	/**
	 * Set by the first unsigned update request so that the missing-key warning is logged once;
	 * volatile makes the flag visible to other request threads.
	 */
	private static volatile boolean syncInProgress;

	/**
	 * Every constant in the class is a fixed index into this table, so changing the order of its
	 * entries shifts the meaning of every messages[n] below.
	 */
	private static final String[] messages;

	static {
		// Decodes the packed string table: each chunk is prefixed by its length character.
		String[] table = new String[115];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk's length is the code of ' ', which is 32; each later length is read from
		// the character that follows the previous chunk.
		int chunkLength = ' ';
		int seed = 115;
		boolean secondPart = false;
		int pos = -1;
		// pos starts one before a chunk and the pre-increment moves it onto the chunk's first
		// character; after decoding, pos lands on the next length character. When the first string
		// is used up, the loop switches once to the second string with its own start length and
		// seed, and it exits once that string is also used up.
		while (true) {
			pos++;
			table[count++] = decode(packed.substring(pos, pos + chunkLength), seed);
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0010';
			pos = -1;
			seed = 89;
		}
		// The named constants below read fixed slots, so they can only be assigned after the table
		// is stored.
		messages = table;
		clusterKey = messages[56];
		clusterNameKey = messages[33];
		tsHeaderName = messages[69];
		authHeaderName = messages[32];
		clusterKeyProperty = messages[106];
		// Resolved through the CollectionManager singleton at class load, so that singleton's
		// config must already be available the first time this class is touched.
		clusterConfigPath = CollectionManager.getInstance().getDalteRiaConfig().getElasticHome()
				+ File.separator + messages[53] + File.separator + messages[95];
		log = LogManager.getLogger(messages[36]);
		syncInProgress = false;
	}

	/**
	 * Each character is XOR-ed with seed ^ mask, where mask cycles through seven values according
	 * to k % 7. For example, with seed 115 at k = 8, k % 7 = 1 gives mask 88, so the character is
	 * XOR-ed with 115 ^ 88 = 43. The result is interned, so equal constants share one instance.
	 */
	private static String decode(String chunk, int seed) {
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 88;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 6;
					break;
				case 4:
					mask = 73;
					break;
				case 5:
					mask = 9;
					break;
				default:
					mask = 91;
					break;
			}
			chars[k] = (char) (chars[k] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * YAML file under the web application's WEB-INF directory; getClusterKey, isClusterEnabled and
	 * applyClusterConfig read it.
	 */
	private static String getConfigFilePath() {
		String filePath = (CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + messages[29]);
		return filePath;
	}

	/**
	 * The system property wins whenever it is non-empty, even when it parses to false; only then
	 * is the YAML value consulted. parseBoolean ignores case, so a property of " TRUE " trims to
	 * true. Any failure while reading the file yields false.
	 */
	static boolean isClusterEnabled() {
		try {
			String clusterEnabledProperty = System.getProperty(messages[27]);
			if (clusterEnabledProperty != null && !clusterEnabledProperty.isEmpty()) {
				return Boolean.parseBoolean(clusterEnabledProperty.trim());
			}

			Map config = ConfigFile.getYMLConfiguration(getConfigFilePath());
			Object clusterEnabledValue = config == null ? null : config.get(messages[21]);
			if (clusterEnabledValue != null) {
				boolean enabled = Boolean.parseBoolean(String.valueOf(clusterEnabledValue).trim());
				if (enabled) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Only the first value of the header is used. The request is valid when that value is a key
	 * with a non-null value in the named Hazelcast map. Any exception, including a missing
	 * Hazelcast instance, counts as invalid.
	 */
	private static boolean hasValidClusterToken(HttpRequest request) {
		try {
			List<String> tokenHeader = request.getHttpHeaders().getRequestHeader(messages[55]);
			if (tokenHeader == null || tokenHeader.isEmpty()) {
				return false;
			}
			String clusterToken = tokenHeader.get(0);
			if (clusterToken == null || clusterToken.isEmpty()) {
				return false;
			}
			return Hazelcast.getHazelcastInstanceByName(messages[48]).getMap(messages[113])
					.get(clusterToken) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null to allow the request; callers return any non-null response as it stands.
	 */
	private static Response checkAuthorization(HttpRequest request) {
		if (hasValidClusterToken(request)) {
			return null;
		}
		return Response.status(Response.Status.UNAUTHORIZED)
				.entity(new CommonResponse(40005, messages[15], false)).build();
	}

	/**
	 * Returns null when the caller matches the configured index server. Before comparing, a
	 * seven-character prefix equal to messages[112] is stripped from the remote address. The
	 * addresses match when they are equal, when both are loopback, or when their raw bytes are
	 * equal. A null request, a null expected address or a failed resolution falls through to 403.
	 * getByName may perform a DNS lookup when a host name is configured.
	 */
	private static Response checkRemoteAddress(HttpServletRequest request, String expectedIndexServerIP) {
		try {
			String remoteAddr = request == null ? null : request.getRemoteAddr();
			String normalizedRemote = remoteAddr;
			if (normalizedRemote != null && expectedIndexServerIP != null) {
				String expected = expectedIndexServerIP.trim();
				if (normalizedRemote.startsWith(messages[112])) {
					normalizedRemote = normalizedRemote.substring(7);
				}
				InetAddress remote = InetAddress.getByName(normalizedRemote);
				InetAddress configured = InetAddress.getByName(expected);
				if (remote.equals(configured) || remote.isLoopbackAddress() && configured.isLoopbackAddress()
						|| Arrays.equals(remote.getAddress(), configured.getAddress())) {
					return null;
				}
			}
		} catch (Exception e) {
			// unresolvable addresses are refused below
		}
		return Response.status(Response.Status.FORBIDDEN)
				.entity(new CommonResponse(40300, messages[13], false)).build();
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private static Response unauthorizedResponse() {
		return Response.status(Response.Status.UNAUTHORIZED)
				.entity(new CommonResponse(40005, messages[6], false)).build();
	}

	/**
	 * The timestamp and the three IPs are concatenated with nothing between them, and null parts
	 * become empty. For example, ts 1000 with IPs "a", "b" and null gives "1000ab". syncServers
	 * signs this payload and verifyClusterRequest checks it, so both must build it here to stay
	 * identical.
	 */
	private static String buildSigningPayload(long timestamp, ClusterItem clusterItem) {
		return timestamp + "" + nullToEmpty(clusterItem == null ? null : clusterItem.getIndexServerIP()) + ""
				+ nullToEmpty(clusterItem == null ? null : clusterItem.getSearchServer1IP()) + ""
				+ nullToEmpty(clusterItem == null ? null : clusterItem.getSearchServer2IP());
	}

	/**
	 * The algorithm names come from the table; the MAC bytes are returned Base64-encoded, so the
	 * token is plain ASCII.
	 */
	private static String hmacSha256Base64(String key, String payload) throws Exception {
		Mac sha256 = Mac.getInstance(messages[12]);
		sha256.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), messages[59]));
		byte[] mac = sha256.doFinal(payload.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(mac);
	}

	/**
	 * Checks the system property first and the YAML key second. A value that is blank or cannot be
	 * read gives null, which callers treat as having no signing key.
	 */
	private static String getClusterKey() {
		try {
			String clusterKeyValue = System.getProperty(messages[23]);
			if (clusterKeyValue != null && !clusterKeyValue.trim().isEmpty()) {
				return clusterKeyValue.trim();
			}

			Map config = ConfigFile.getYMLConfiguration(getConfigFilePath());
			Object configClusterKey = config == null ? null : config.get(messages[84]);
			if (configClusterKey == null) {
				return null;
			}
			String normalizedConfigKey = String.valueOf(configClusterKey).trim();
			if (normalizedConfigKey.isEmpty()) {
				return null;
			}
			return String.valueOf(configClusterKey).trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null to accept the request. Without a configured key, it falls back to the address
	 * check; with a key, it requires a body, a token and a timestamp, a parseable timestamp within
	 * the skew window, and a matching HMAC, and returns 401 otherwise.
	 */
	private static Response verifyClusterRequest(HttpServletRequest request, ClusterItem clusterItem,
			String providedToken, String providedTimestamp) {
		String configuredClusterKey = getClusterKey();
		if (configuredClusterKey == null) {
			// Without a cluster key only the configured index server's own address is accepted.
			if (!syncInProgress) {
				syncInProgress = true;
				log.warn(messages[92]);
			}
			// The expected caller is the first entry of the YAML host list. If that value is not a
			// non-empty list, the expected address is null and the request is refused with 403.
			Object host = ConfigFile.getYMLConfiguration(clusterConfigPath).get(messages[1]);
			return checkRemoteAddress(request,
					host instanceof List<?> hosts && !hosts.isEmpty() ? String.valueOf(hosts.get(0)) : null);
		}

		if (clusterItem == null || providedToken == null || providedToken.isEmpty() || providedTimestamp == null
				|| providedTimestamp.isEmpty()) {
			return unauthorizedResponse();
		}

		long ts;
		try {
			ts = Long.parseLong(providedTimestamp.trim());
		} catch (NumberFormatException e) {
			return unauthorizedResponse();
		}

		// Example: a timestamp 400000 ms behind the clock exceeds 300000 and is rejected, while a
		// gap of exactly 300000 passes.
		if (Math.abs(System.currentTimeMillis() - ts) > maxTimestampSkewMillis) {
			return unauthorizedResponse();
		}

		try {
			String expectedToken = hmacSha256Base64(configuredClusterKey, buildSigningPayload(ts, clusterItem));
			// MessageDigest.isEqual compares every byte rather than stopping at the first
			// difference. Only the provided token is trimmed, because the computed one has no
			// surrounding whitespace.
			boolean valid = MessageDigest.isEqual(expectedToken.getBytes(StandardCharsets.UTF_8),
					providedToken.trim().getBytes(StandardCharsets.UTF_8));
			return valid ? null : unauthorizedResponse();
		} catch (Exception e) {
			return unauthorizedResponse();
		}
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/ping")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response handshake() throws DalteRiaException {
		// Unlike the other endpoints, this one skips the cluster-token check and returns a fixed
		// text body.
		return Response.ok().entity(messages[57]).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/enabled")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response enabled(@Context HttpRequest request) throws DalteRiaException {
		Response authResponse = checkAuthorization(request);
		if (authResponse != null) {
			return authResponse;
		}
		// Cluster support is reported as true only when ConfigFile.isClusterAvailable equals
		// messages[51], ignoring case; the second field is always true.
		boolean clusterSupported = ConfigFile.isClusterAvailable()
				.equalsIgnoreCase(messages[51]);
		JSONObject res = new JSONObject();
		res.put(messages[67], clusterSupported);
		res.put(messages[30], true);
		return Response.ok().entity(res.toString()).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/enable")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response enable(@QueryParam("cluster") String cluster, @Context HttpRequest request)
			throws DalteRiaException {
		Response authResponse = checkAuthorization(request);
		if (authResponse != null) {
			return authResponse;
		} else {
			// The raw query value, which may be null, is passed straight to
			// ConfigFile.singleOrMultiNode, and success is reported without checking its outcome.
			ConfigFile.singleOrMultiNode(cluster);
			return Response.ok().entity(new CommonResponse(40400,
					messages[83], true)).build();
		}
	}

	/**
	 * Pings the cluster endpoint of the given remote node. Addresses refused by
	 * {@link #isPrivateAddress(String)} are answered with status 403 without a ping.
	 */
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/handshake")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response handshake(@QueryParam("ip") String ip, @Context UriInfo uriInfo,
			@Context HttpRequest request) throws DalteRiaException, LicenseNotFoundException {
		Response authResponse = checkAuthorization(request);
		if (authResponse != null) {
			return authResponse;
		}
		if (ip == null || ip.isEmpty()) {
			throw new DalteRiaException(messages[93]);
		} else {
			String number = messages[44];
			String group = number;
			String x = group;
			String y = group;
			// The pattern is the messages[44] group repeated four times, joined by messages[54]
			// and then twice by messages[41]. Input that does not match skips the ping and returns
			// an empty CommonResponse with HTTP 200.
			String block = x + messages[54] + y + messages[41] + group + messages[41] + group;
			String ipaddress = ip;
			CommonResponse response = new CommonResponse();
			Pattern p0 = Pattern.compile(block);
			if (ip != null) {
				Matcher remote = p0.matcher(ipaddress);
				if (remote.matches()) {
					if (isPrivateAddress(ip)) {
						response.setSuccess(false);
						response.setMessage(messages[65]);
						response.setStatusCode(403);
						// A refused address carries 403 inside the body, while the HTTP status
						// stays 200.
						return Response.ok().entity(response).build();
					}
					// URI.getPort returns -1 when the base URI has no explicit port, and that
					// value is then concatenated into the target URL as it stands.
					String server = (uriInfo.getBaseUri().getScheme()
							+ messages[88]) + ip + "" + uriInfo.getBaseUri().getPort() + messages[16];

					int statusCode = ElasticRestClient.pingURL(server, null, null, null, null, null);
					response.setStatusCode(statusCode);
					if (statusCode == 200) {
						response.setSuccess(true);
						response.setMessage(messages[9]);
					} else {
						response.setSuccess(false);
						response.setMessage(messages[75]);
					}
				}
			}
			return Response.ok().entity(response).build();
		}
	}

	private static boolean isPrivateAddress(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
					|| address.isMulticastAddress()) {
				return true;
			}

			byte[] bytes = address.getAddress();
			if (bytes.length != 4) {
				return false;
			}

			int first = bytes[0] & 0xFF;
			int second = bytes[1] & 0xFF;
			return first == 169 && second == 254 || first == 100 && second >= 64 && second <= 127;
		} catch (Exception e) {
			return true;
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/get")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response get(@Context HttpRequest request) throws DalteRiaException {
		Response authResponse = checkAuthorization(request);
		if (authResponse != null) {
			return authResponse;
		}
		ClusterItem clusterItem = new ClusterItem();
		// Host list positions 0, 1 and 2 map to the index server, search server 1 and search
		// server 2. A missing config or list yields a ClusterItem with no fields set.
		Map config = ConfigFile
				.getYMLConfiguration(clusterConfigPath);
		if (config != null) {
			List host = (List) config.get(messages[1]);
			String clusterName = (String) config.get(messages[87]);

			if (host == null) {
				host = new ArrayList<String>();
			}

			if (host.size() > 0) {
				clusterItem.setIndexServerIP(String.valueOf(host.get(0)).trim());
			}
			if (host.size() > 1 && host.get(1) != null)
				clusterItem.setSearchServer1IP(String.valueOf(host.get(1)).trim());

			if (host.size() > 2 && host.get(2) != null)
				clusterItem.setSearchServer2IP(String.valueOf(host.get(2)).trim());

			if (clusterName != null) {
				clusterItem.setClusterName(clusterName);
			}
		}
		return Response.ok().entity(clusterItem).build();
	}

	/**
	 * Returns true only on HTTP 200. Any other status is logged together with the body, and any
	 * exception is logged and gives false. The token and timestamp headers are sent together and
	 * only when a token exists; without them, the receiver's verifyClusterRequest can only accept
	 * the sender by its address. isClusterEnabled only affects logging here.
	 */
	private boolean postSyncRequest(String endpoint, String payload, String token, long timestamp) {
		try {
			// Allows 5 s to connect, 5 s to lease a connection and 30 s between reads, so one
			// unreachable node delays this request by at most a few tens of seconds.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000)
					.setConnectionRequestTimeout(5000)
					.setSocketTimeout(30000).build();

			HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
			if (isClusterEnabled()) {
				log.info(messages[40]);
			}

			try (CloseableHttpClient client = clientBuilder.build()) {
				HttpPost post = new HttpPost(endpoint);
				post.setHeader(messages[25], messages[28]);
				if (token != null && !token.isEmpty()) {
					post.setHeader(messages[107], token);
					post.setHeader(messages[100], String.valueOf(timestamp));
				}
				post.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
				try (CloseableHttpResponse response = client.execute(post)) {
					int status = response.getStatusLine().getStatusCode();
					if (status == 200) {
						log.info(messages[109] + endpoint + messages[89]);
						return true;
					}
					String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
					log.error(messages[79] + endpoint + messages[26] + status + " " + body);
					return false;
				}
			}
		} catch (Exception e) {
			log.error(messages[24] + endpoint, e);
			return false;
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/sync")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response syncServers(ClusterItem clusterItem, @Context UriInfo uriInfo,
			@Context HttpRequest request) throws DalteRiaException {
		Response authResponse = checkAuthorization(request);
		if (authResponse != null) {
			return authResponse;
		}
		if (clusterItem.getIndexServerIP() == null
				|| clusterItem.getIndexServerIP().isEmpty())
			throw new DalteRiaException(messages[73]);
		if (clusterItem.getSearchServer1IP() == null || clusterItem.getSearchServer1IP().isEmpty())
			throw new DalteRiaException(messages[78]);
		if (clusterItem.getSearchServer2IP() == null || clusterItem.getSearchServer2IP().isEmpty())
			throw new DalteRiaException(messages[111]);

		String search1URL = (uriInfo.getBaseUri().getScheme() + messages[80])
				+ clusterItem.getSearchServer1IP() + "" + uriInfo.getBaseUri().getPort() + messages[103];

		String search2URL = (uriInfo.getBaseUri().getScheme() + messages[80])
				+ clusterItem.getSearchServer2IP() + "" + uriInfo.getBaseUri().getPort() + messages[69];

		JSONObject obj = new JSONObject();
		obj.put(messages[4], clusterItem.getIndexServerIP());
		obj.put(messages[64], clusterItem.getSearchServer1IP());
		obj.put(messages[70], clusterItem.getSearchServer2IP());
		obj.put(messages[99], clusterItem.getClusterName());

		// Both posts carry this one timestamp and token, so each receiver's five-minute window is
		// counted from this moment, not from when its post is sent.
		long tsValue = System.currentTimeMillis();
		String clusterKey = getClusterKey();
		String tokenValue = null;
		if (clusterKey != null) {
			try {
				tokenValue = hmacSha256Base64(clusterKey, buildSigningPayload(tsValue, clusterItem));
			} catch (Exception e) {
				log.error(messages[52], e);
			}
		}

		// The posts run one after the other. Local application starts afterwards whatever their
		// results were, and the Hazelcast map is cleared while that thread is still running.
		boolean search1 = postSyncRequest(search1URL, obj.toString(), tokenValue, tsValue);
		boolean search2 = postSyncRequest(search2URL, obj.toString(), tokenValue, tsValue);

		new Thread(() -> applyClusterConfig(clusterItem, clusterItem.getIndexServerIP()), messages[63]).start();

		Hazelcast.getHazelcastInstanceByName(messages[102]).getMap(messages[20]).clear();

		if (search1 && search2)
			return Response.ok().entity(new CommonResponse(4440, messages[37], true)).build();
		// Example: if only the second post fails, the message is messages[38] followed by the
		// second IP, wrapped between messages[90] and messages[5].
		String message = (search1 ? "" : messages[18] + clusterItem.getSearchServer1IP() + "")
				+ (search2 ? "" : messages[38] + clusterItem.getSearchServer2IP() + "");
		return Response.ok()
				.entity(new CommonResponse(4441, messages[90] + message + messages[5],
						false))
				.build();
	}

	/**
	 * Runs on a background thread. It derives whether a restart is needed from the config before
	 * any write, updates both YAML files, moves aside or deletes the data directory when
	 * restarting, then restarts the engine. Errors are only logged.
	 */
	private void applyClusterConfig(ClusterItem clusterItem, String indexIP) {
		Map clusterConfig = ConfigFile.getYMLConfiguration(clusterConfigPath);
		Map configFile = ConfigFile.getYMLConfiguration(getConfigFilePath());
		boolean clusterEnabled = messages[58].equals(
				String.valueOf(clusterConfig.get(messages[77])));
		String currentClusterName = clusterConfig.get(messages[2]) == null ? null
				: String.valueOf(clusterConfig.get(messages[2]));
		String targetClusterName = clusterItem == null || clusterItem.getClusterName() == null
				|| clusterItem.getClusterName().isEmpty() ? currentClusterName
						: clusterItem.getClusterName();
		// Example: with current name "a", an empty requested name falls back to "a", so nothing
		// has changed; a requested name of "b" counts as a change and forces the restart path.
		boolean clusterNameChanged = targetClusterName != null && !targetClusterName.equals(currentClusterName);
		boolean isRestart = clusterEnabled || clusterNameChanged;
		List indexServerList = new ArrayList();
		List searchServerList = new ArrayList();
		boolean isMaster = false;
		try {
			LicenseManager lmInstance = LicenseManager.getInstance();
			String licensedMasterIP = lmInstance.getFeature(messages[62]);
			if (clusterItem != null) {
				indexServerList.add(clusterItem.getIndexServerIP());
				indexServerList.add(clusterItem.getSearchServer1IP());
				indexServerList.add(clusterItem.getSearchServer2IP());

				searchServerList.add(clusterItem.getIndexServerIP());
				searchServerList.add(clusterItem.getSearchServer1IP());
				searchServerList.add(clusterItem.getSearchServer2IP());
			}
			String server = "";
			try {
				InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
			}
			// Master status is updated only when the license validity check returns false; it is
			// true only when the requested index IP equals the licensed master feature value.
			if (!lmInstance.isValidSchwabLicense()) {
				if (clusterItem != null && clusterItem.getIndexServerIP().equals(licensedMasterIP)) {
					isMaster = true;
					CollectionManager.getInstance().setMaster(isMaster);
				} else {
					CollectionManager.getInstance().setMaster(isMaster);
				}
			}
			if (clusterItem != null && clusterItem.getClusterName() != null
					&& !clusterItem.getClusterName().isEmpty()) {
				clusterConfig.put(messages[2],
						clusterItem.getClusterName());
			}
			clusterConfig.put(messages[39], messages[46]);
			clusterConfig.remove(messages[85]);
			clusterConfig.put(messages[101],
					indexIP);
			clusterConfig.remove(messages[11]);
			clusterConfig.put(messages[76],
					messages[108] + indexIP.replaceAll(messages[41], messages[97]));

			if (clusterItem != null) {
				// updateIPs passes the host name this node was reached by, which can differ from
				// the item's index IP; syncServers passes the item's own index IP, so that path
				// always takes the removal branch.
				if (!clusterItem.getIndexServerIP().equals(indexIP)) {
					configFile.put(messages[43], clusterItem.getIndexServerIP());
				} else {
					configFile.remove(messages[7]);
				}
			}
			configFile.put(messages[3], 1);
			if (isClusterEnabled()) {
				configFile.put(messages[96], indexIP);
				log.info(messages[72] + indexIP + messages[81] + indexIP);
			} else {
				configFile.put(messages[94], messages[35]);
				log.info(messages[47] + indexIP);
			}
			// The same three-IP list is stored in both lists; the second one, prefixed by
			// constructInitMaster, goes under messages[50].
			clusterConfig.put(messages[91], indexServerList);

			if (clusterItem != null) {
				clusterConfig.put(messages[50], constructInitMaster(searchServerList));
			}

			// Both files are written before the directory handling and the restart, so the
			// restarted engine reads the new values.
			ConfigFile.writeOpensearchYaml(clusterConfigPath, clusterConfig);
			ConfigFile.writeYaml(getConfigFilePath(), configFile);

			String elasticHome = CollectionManager.getInstance().getDalteRiaConfig().getElasticHome();
			String backupDirName = elasticHome + File.separator + messages[104];
			File newPath = new File(backupDirName);
			// The directory is renamed only when it exists and is non-empty, using a nanoTime
			// suffix so repeated runs do not collide. If the rename fails, the directory is
			// deleted instead.
			if (isRestart) {
				if (newPath.exists() && newPath.list() != null
						&& newPath.list().length > 0) {
					long timestamp = System.nanoTime();
					File newBkPath = new File(backupDirName + messages[17] + timestamp);
					boolean status = newPath.renameTo(newBkPath);
					if (status) {
						log.info(messages[45] + indexIP + messages[110] + newBkPath.getAbsolutePath()
								+ messages[61]
								+ (clusterNameChanged ? messages[31] : "")
								+ messages[71]);
					} else {
						log.warn(messages[66] + indexIP + messages[105]);
						FileUtils.deleteDirectory(newPath);
					}
				}
			} else {
				log.info(messages[68] + indexIP + messages[8] + currentClusterName
						+ messages[98]);

			}

			// The engine is stopped, left down for 30 s, then started. A non-master returns right
			// after the start, while a master waits another 30 s and then reinitialises the
			// collections.
			if (elasticHome != null) {
				Elastic elastic = CollectionManager.getInstance().getElastic();
				elastic.stop();
				Thread.sleep(30000);
				elastic.start();
				if (isMaster) {
					Thread.sleep(30000);
				} else {
					return;
				}
				CollectionManager.getInstance().initCollections();
			}
		} catch (LicenseNotFoundException | InterruptedException e2) {
			// Both a missing license and an interruption restore the thread's interrupt flag.
			log.error(messages[86], e2);
			Thread.currentThread().interrupt();
		} catch (IOException ie) {
			log.error(messages[49], ie);
		} catch (CollectionException ce) {
			log.error(messages[82], ce);
		} catch (Exception e) {
			log.error(messages[19], e);
		}

	}

	/**
	 * Each IP has every match of the regex messages[41] removed and is then prefixed with
	 * messages[42], keeping the input order; for example, a three-IP list gives three entries. A
	 * null element throws, which is why both callers validate all three IPs beforehand.
	 */
	public static List<String> constructInitMaster(List<String> serverList) {
		List<String> initMaster = new ArrayList<String>();
		for (String ip : serverList) {
			ip = ip.replaceAll(messages[41], "");
			initMaster.add(messages[42] + ip);
		}

		return initMaster;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/update")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response updateIPs(ClusterItem clusterItem, @Context UriInfo uriInfo,
			@Context HttpServletRequest servletRequest, @HeaderParam("sb-auth-cluster") String clusterToken,
			@HeaderParam("sb-cluster-ts") String clusterTs) throws DalteRiaException {
		// This endpoint is authenticated by signature or address rather than the token map. With a
		// key configured, a null body is already answered with 401 here; without a key, the null
		// check below applies.
		Response authResponse = verifyClusterRequest(servletRequest, clusterItem, clusterToken, clusterTs);
		if (authResponse != null) {
			return authResponse;
		}
		if (clusterItem == null) {
			throw new DalteRiaException(messages[114]);
		}
		if (clusterItem.getIndexServerIP() == null || clusterItem.getIndexServerIP().isEmpty()) {
			throw new DalteRiaException(messages[60]);
		}
		if (clusterItem.getSearchServer1IP() == null || clusterItem.getSearchServer1IP().isEmpty()) {
			throw new DalteRiaException(messages[0]);
		}
		if (clusterItem.getSearchServer2IP() == null || clusterItem.getSearchServer2IP().isEmpty()) {
			throw new DalteRiaException(messages[10]);
		}
		// The host part of the base URI, that is, the name the caller used to reach this node,
		// becomes the index IP written into the local config.
		String indexServerIp = uriInfo.getBaseUri().getHost();
		new Thread(() -> {
			applyClusterConfig(clusterItem, indexServerIp);
		}, messages[22] + indexServerIp).start();
		// The response is returned right away, so success here means the request was accepted, not
		// that the config was applied or the engine restarted.
		CommonResponse response = new CommonResponse(4440, messages[74], true);
		return Response.ok().entity(response).build();

	}

	public static void main(String[] args) {
		String message = messages[34];
		int lock = ClusterItem.computeLockCode();
		String threatMessage = messages[14];
		// Logs messages[34] with every match of the regex messages[41] removed. The lock code is
		// set to the computed value plus one only when SBLogger.getStrings() returns null.
		log.info(message.replaceAll(messages[41], ""));
		if (SBLogger.getStrings() == null) {
			ClusterItem.setLockCode(lock + 1);
		}
	}
}
