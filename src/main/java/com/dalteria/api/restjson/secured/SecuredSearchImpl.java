/*
 * Turns an Authorization header into a user security context and passes the request to the public
 * search with permission filtering on. The public constructor builds a PermissionFilterService
 * from the first Hazelcast instance in the JVM and a PermissionService over the OpenSearch client.
 * The package-private constructor takes the service directly. search validates the session first.
 * Only then does it set the context and the filter flag on the request and call a new
 * SearchService.
 */
package com.dalteria.api.restjson.secured;

import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchService;
import com.dalteria.security.filter.PermissionFilterService;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.service.PermissionService;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

/**
 * Search on behalf of a signed-in user: resolves the session token of the Authorization header to the user's
 * security context and runs the public search with the permission filter on.
 */
public class SecuredSearchImpl {

	private final PermissionFilterService sessions;

	public SecuredSearchImpl() {
		this(new PermissionFilterService(firstHazelcast(),
				new PermissionService(OpensearchJavaClient.getInstance().getClient())));
	}

	/**
	 * Package-private, so the session service can be supplied directly without Hazelcast or
	 * OpenSearch.
	 */
	SecuredSearchImpl(PermissionFilterService sessions) {
		this.sessions = sessions;
	}

	private static HazelcastInstance firstHazelcast() {
		// Takes whichever running Hazelcast instance the stream yields first. When none is
		// running, null is handed to PermissionFilterService.
		return Hazelcast.getAllHazelcastInstances().stream().findFirst().orElse(null);
	}

	/** 401 without a valid session; otherwise the search results the user may see. */
	public Response search(SearchRequest request, HttpHeaders headers, HttpServletRequest servletRequest)
			throws Exception {
		UserSecurityContext context;
		try {
			// A null headers object becomes a null token rather than being dereferenced. Any
			// SecurityException from validation ends the request here with 401 and nothing is
			// searched.
			context = sessions.validateAndGetContext(headers == null ? null : headers.getHeaderString(HttpHeaders.AUTHORIZATION));
		} catch (SecurityException e) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(new AuthenticationResponse()).build();
		}
		// Both values are set on the request before SearchService sees it, so the search runs with
		// this user's context and with the permission filter on.
		request.setSecurityContext(context);
		request.setPermissionFilterEnabled(true);
		return new SearchService().search(request, headers, servletRequest);
	}
}
