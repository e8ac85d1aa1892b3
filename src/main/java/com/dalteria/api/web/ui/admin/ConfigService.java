/*
 * Exposes the system configuration to the admin UI in two ways. A read returns selected
 * DalteRiaConfig values plus the build. An update may change only crawl depth, user expiry and the
 * analytics URL. Both go through the DalteRiaConfig object held by the CollectionManager
 * singleton, so the next read shows a change made here.
 */
package com.dalteria.api.web.ui.admin;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.DalteRiaConfig;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/** Admin UI view of the system configuration and the settings it may change. */
@Path("/v1/config")
public class ConfigService {

	@GET
	@Path("/system")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getSystem() {
		DalteRiaConfig config = CollectionManager.getInstance().getDalteRiaConfig();
		// LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
		// here.
		Map<String, Object> view = new LinkedHashMap<>();
		view.put("deploymentType", config.getDeploymentType());
		view.put("elasticHost", config.getElasticHost());
		view.put("elasticPort", config.getElasticPort());
		view.put("refreshInterval", config.getRefreshInterval());
		view.put("shards", config.getShards());
		view.put("replicas", config.getReplicas());
		view.put("crawlDepth", config.getCrawlDepth());
		view.put("userExpiry", config.getUserExpiry());
		view.put("analyticsURL", config.getAnalyticsURL());
		view.put("logDirectory", config.getLogDirectory());
		view.put("build", ConfigFile.getBuild());
		return Response.ok(view).build();
	}

	/** Changes the crawl depth (-1: unlimited), the user expiry (days, at least 1) and the analytics URL. */
	@PUT
	@Path("/system")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN" })
	public Response updateSystem(Map<String, Object> body) {
		DalteRiaConfig config = CollectionManager.getInstance().getDalteRiaConfig();
		// A key missing from the body gives null, and null means that setting is left unchanged.
		Object depth = body.get("crawlDepth"), expiry = body.get("userExpiry"), analytics = body.get("analyticsURL");
		// Only Integer instances pass. 5 passes, and -1 passes as crawl depth, while 0 fails as
		// expiry. A value that arrives as any other type, such as a Double for 2.0 or the string
		// "5", fails as well.
		if (depth != null && !(depth instanceof Integer d && d >= -1) || expiry != null && !(expiry instanceof Integer e && e >= 1)) {
			// Invalid input still answers HTTP 200. The 400 code sits only inside the
			// CommonResponse body, and no setting is changed.
			return Response.ok(new CommonResponse(400, "Crawl depth is -1 or more, user expiry 1 or more", false)).build();
		}
		// Every check ran before the first setter, so these casts cannot fail and a bad value
		// never leaves a half-applied update.
		if (depth != null) {
			config.setCrawlDepth((Integer) depth);
		}
		if (expiry != null) {
			config.setUserExpiry((Integer) expiry);
		}
		if (analytics != null) {
			// Any value type is accepted, turned into text and trimmed, so a number becomes its
			// decimal text.
			config.setAnalyticsURL(analytics.toString().trim());
		}
		return Response.ok(new CommonResponse(200, "Configuration updated", true)).build();
	}
}
