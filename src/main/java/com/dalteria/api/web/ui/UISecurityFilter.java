/*
 * Authenticates and authorizes REST requests before resource methods run, and is registered as a
 * JAX-RS provider at authentication priority. Paths matched by a fixed set of tests pass straight
 * through. Every other request must carry a header value that is a key in a shared Hazelcast map,
 * pass node and license checks, and hold a JWT signed with the UI secret. The token's subject,
 * role and group are stored as request properties under the keys the static getters return, so
 * resource code and canEditSettings read them back. Each rejection aborts with HTTP 400 and a JSON
 * CommonResponse whose code identifies the failing check.
 */
package com.dalteria.api.web.ui;

import com.hazelcast.core.Hazelcast;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.accounts.AccountsRestServices;
import com.dalteria.index.ConfigFile;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import jakarta.annotation.Priority;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.spi.HttpRequest;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class UISecurityFilter implements ContainerRequestFilter {

	/**
	 * Public header name, set from the string table once the static block has filled it.
	 */
	public static final String AUTH_HEADER_NAME;

	/**
	 * Filled once by the static initializer; every header, path, property key and message used by
	 * the filter is an index into this table.
	 */
	private static final String[] STRINGS;

	// Decodes the packed string table: chunks are prefixed by their length and XOR-masked
	static {
		String[] decoded = new String[66];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 31;
		int position = -1;
		int key = 49;
		boolean secondPart = false;
		int[] mask = { 22, 119, 33, 107, 66, 66, 82 };
		// Each pass reads chunkLength chars starting after position, unmasks them and stores the
		// result. Position is then left on the char after the chunk, which gives the next chunk's
		// length, and the position++ at the top skips it.
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// Each char is XORed with key combined with a seven-entry mask cycled by index, so
				// char 8 uses key ^ mask[1].
				chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			// When the first packed string is used up, a second pass with its own starting length
			// and key appends to the same array, and the loop ends after that pass.
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 26;
			position = -1;
			key = 13;
			secondPart = true;
		}
		STRINGS = decoded;
		AUTH_HEADER_NAME = STRINGS[30];
	}

	/** The request property that holds the user named in the token. */
	public static String getUserProperty() {
		return STRINGS[60];
	}

	/** The request property that holds the user's role. */
	public static String getRoleProperty() {
		return STRINGS[63];
	}

	/** Whether the request's role may edit collection settings, and so see their stored secrets. */
	public static boolean canEditSettings(HttpRequest request) {
		// The role is read from the request attribute named by getRoleProperty(), the key under
		// which filter stores the token's role.
		return EnumSet.of(DalteRiaUserRoles.SUPER_ADMIN, DalteRiaUserRoles.ADMIN, DalteRiaUserRoles.MANAGER)
				.contains(DalteRiaUserRoles.fromString((String) request.getAttribute(getRoleProperty())));
	}

	/** The request property that holds the user's group. */
	public static String getGroupProperty() {
		return STRINGS[8];
	}

	/**
	 * Only annotations on the resource method itself are read. RolesAllowed takes precedence over
	 * PermitAll when both are present, and a method with neither is denied. Each role name goes
	 * through valueOf, so a name that is not a DalteRiaUserRoles constant throws
	 * IllegalArgumentException; in filter that lands in the catch and gives 40002. For example,
	 * RolesAllowed({"ADMIN","MANAGER"}) admits a request whose role is MANAGER.
	 */
	boolean hasRequiredRole(ResourceInfo resourceInfo, DalteRiaUserRoles requestUserRole) {
		boolean authorized = false;
		Method method = resourceInfo.getResourceMethod();

		if (method.isAnnotationPresent(RolesAllowed.class)) {
			RolesAllowed rolesAnnotation = (RolesAllowed) method.getAnnotation(RolesAllowed.class);

			for (String role : rolesAnnotation.value()) {
				DalteRiaUserRoles userRole = DalteRiaUserRoles.valueOf(role);
				if (requestUserRole.equals(userRole)) {
					authorized = true;
					break;
				}
			}
		} else if (method.isAnnotationPresent(PermitAll.class)) {
			// Access allowed for all
			authorized = true;
		}

		return authorized;
	}

	/**
	 * Injected by the runtime with the matched resource method, which hasRequiredRole inspects.
	 */
	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		MultivaluedMap<String, String> headers = requestContext.getHeaders();

		// Null when the header is absent; the map lookup below guards that case.
		final String authorizationHeader = headers.getFirst(STRINGS[21]);
		String requestURL = requestContext.getUriInfo().getPath();

		// For these two paths the raw header value is handed on as a request property and no check
		// runs. Each branch that follows has an empty body, so a path matching any of them leaves
		// filter with no token check and no user properties. The first match wins; the
		// equalsIgnoreCase tests ignore case, but startsWith, contains and endsWith do not.
		if (requestURL.equalsIgnoreCase(STRINGS[36]) || requestURL.equalsIgnoreCase(STRINGS[49])) {
			requestContext.setProperty(STRINGS[37], authorizationHeader);
			return;
		} else if (requestURL.equalsIgnoreCase(STRINGS[41])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[31])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[33])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[20])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[9])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[45])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[62])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[18])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[34])) {
		} else if (requestURL.startsWith(STRINGS[28])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[47])) {
		} else if (requestURL.startsWith(STRINGS[13])) {
		} else if (requestURL.startsWith(STRINGS[17])) {
		} else if (requestURL.startsWith(STRINGS[2])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[38])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[39])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[50])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[19])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[10])) {
		} else if (requestURL.equalsIgnoreCase(STRINGS[48])) {
		} else if (requestURL.startsWith(STRINGS[29])) {
		} else if (requestURL.startsWith(STRINGS[57])) {
		} else if (requestURL.startsWith(STRINGS[1])) {
		} else if (requestURL.startsWith(STRINGS[55])) {
		} else if (requestURL.startsWith(STRINGS[4])) {
		} else if (requestURL.startsWith(STRINGS[65])) {
		} else if (requestURL.startsWith(STRINGS[12])) {
		} else if (requestURL.startsWith(STRINGS[15])) {
		} else if (requestURL.startsWith(STRINGS[56])) {
		} else if (requestURL.contains(STRINGS[22]) && requestURL.endsWith(STRINGS[26])) {
		} else if (requestURL.contains(STRINGS[27]) && requestURL.endsWith(STRINGS[52])) {
		} else if (requestURL.contains(STRINGS[42]) && requestURL.endsWith(STRINGS[40])) {
		} else if (requestURL.contains(STRINGS[43]) && requestURL.endsWith(STRINGS[23])) {
		} else if (requestURL.startsWith(STRINGS[46])) {
		} else {

			// Check authorization header
			Map<Object, Object> map = Hazelcast.getHazelcastInstanceByName(STRINGS[11]).getMap(STRINGS[7]);
			// A missing header and a header value not found in the map both give 40005 before any
			// other check runs.
			Object obj = null;
			if (authorizationHeader != null) {
				obj = map.get(authorizationHeader);
			}
			if (obj == null) {
				CommonResponse resp = new CommonResponse(40005, STRINGS[35], false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(resp).build());
				return;
			}
			// Only a node for which ConfigFile.checkIsMaster() is true serves authenticated
			// requests; other nodes answer 40006.
			if (!ConfigFile.checkIsMaster()) {
				CommonResponse resp = new CommonResponse(40006, STRINGS[24],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(resp).build());
				return;
			}
			String licenseSigned = ConfigFile.isLicenseSigned();
			LicenseManager m = null;
			int licensestatus = 0;
			// m stays null only if getInstance throws, and the feature lookup near the end tests
			// for that.
			try {
				m = LicenseManager.getInstance();
				licensestatus = m.checkLicense(false);
			} catch (LicenseNotFoundException e) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[53],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(resp).build());
			}
			if (StringUtils.isEmpty(authorizationHeader)) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[14],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(resp).build());
				return;
			}
			// License states 103, 101 and 102 each reject with their own message, and none of them
			// applies when ConfigFile.isAWS() is true.
			if (licensestatus == 103 && !ConfigFile.isAWS()) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[64],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
				return;
			}
			if (licensestatus == 101 && !ConfigFile.isAWS()) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[5],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
				return;
			}
			if (licensestatus == 102 && !ConfigFile.isAWS()) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[0],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
				return;
			}
			// A signed-license value matching this marker rejects the request whatever the license
			// state above.
			if (licenseSigned.equalsIgnoreCase(STRINGS[58])) {
				CommonResponse resp = new CommonResponse(40000, STRINGS[59],
						false);
				requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
				return;
			}

			CommonResponse resp = new CommonResponse();
			// The key is rebuilt on every request, so a change in what getUiSecret returns takes
			// effect at once, and tokens signed with the old secret then fail to parse.
			SecretKey keysz = Keys.hmacShaKeyFor(Decoders.BASE64.decode(AccountsRestServices.getUiSecret()));
			try {
				// Parsing verifies the signature and, when present, the expiry claim.
				Jws<Claims> jwt = Jwts.parser().setSigningKey(keysz).build()
						.parseClaimsJws(authorizationHeader);
				Claims claims = jwt.getBody();
				String user = claims.getSubject();
				// Role and group come from the JWS header rather than the claims; the signature
				// covers the header as well.
				String roleType = (String) jwt.getHeader().get(STRINGS[25]);
				String roles = (String) jwt.getHeader().get(STRINGS[44]);
				DalteRiaUserRoles requestedRole = DalteRiaUserRoles.fromString(roleType);
				boolean hasIt = hasRequiredRole(resourceInfo, requestedRole);
				// A null or empty subject counts as an unknown user without consulting ConfigFile.
				boolean isValidUser = user != null && !user.isEmpty() ? ConfigFile.checkUserExist(user) : false;

				// The user check runs before the role check, so an unknown user gets 40001 even
				// when the role would also fail.
				if (!isValidUser) {
					resp.setStatusCode(40001);
					resp.setSuccess(false);
					resp.setMessage(STRINGS[51]);
					requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
							.type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
					return;
				}

				if (!hasIt) {
					resp.setStatusCode(40003);
					resp.setSuccess(false);
					resp.setMessage(
							STRINGS[32] + String.valueOf(requestedRole));
					requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
							.type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
					return;
				}

				// Set API User
				requestContext.setProperty(STRINGS[60], user);
				// These keys match what getUserProperty, getRoleProperty and getGroupProperty
				// return, so downstream code reads the same values.
				requestContext.setProperty(STRINGS[63], roleType);
				requestContext.setProperty(STRINGS[8], roles);
				// When m is null because the license manager could not be obtained, the else
				// branch runs.
				if(m != null && m.getFeature(STRINGS[61]).equalsIgnoreCase(STRINGS[3])){
						requestContext.setProperty(STRINGS[16],true);
				}else {
					requestContext.setProperty(STRINGS[54],false);
				}
					// Returning without abortWith lets the request continue to the resource
					// method.
					return;


			} catch (Exception e) {
				// Any exception from parsing, role lookup, the user check or property setup maps
				// to 40002.
				resp.setStatusCode(40002);
				resp.setSuccess(false);
				resp.setMessage(
						STRINGS[6]);
				requestContext
						.abortWith(Response.status(Response.Status.BAD_REQUEST)
								.type(MediaType.APPLICATION_JSON_TYPE).entity(resp).build());
			}

		}
	}
}
