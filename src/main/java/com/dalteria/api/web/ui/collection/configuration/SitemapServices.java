/*
 * REST endpoints that save and read the sitemap URL list of a collection through
 * ConnectorSettings. The PUT handler reads the collection id from a loose JSON map, checks that
 * the collection exists, validates every URL, and stores the list as one comma-joined property.
 * The GET handler returns that property.
 */
package com.dalteria.api.web.ui.collection.configuration;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Settings of sitemap collections: the sitemaps whose pages are indexed. */
@Path("/v1/collection/sitemap")
public class SitemapServices {

	/**
	 * Scanner settings key whose value is the trimmed URLs joined by commas, with no spaces added.
	 */
	static final String SITEMAPS = "sitemap.urls";

	/** Takes the collection id ("id") and the sitemap URLs ("sitemapUrls"). */
	@PUT
	@Path("/update-setting")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateSetting(Map<String, Object> body) {
		int colId;
		try {
			// String.valueOf turns a missing id into "null", which fails to parse, so an absent id
			// gets the same invalid answer as a malformed one; a JSON number 12 parses from "12".
			colId = Integer.parseInt(String.valueOf(body.get("id")));
		} catch (NumberFormatException e) {
			return ConnectorSettings.invalid("Collection id is required");
		}
		if (ConnectorSettings.collection(colId) == null) {
			return ConnectorSettings.notFound();
		}
		List<String> urls = new ArrayList<>();
		// A missing or non-list sitemapUrls leaves the list empty and ends in the "at least one"
		// error below.
		if (body.get("sitemapUrls") instanceof List<?> list) {
			for (Object url : list) {
				// One null or non-http(s) entry rejects the whole request, so nothing is saved
				// from a partly valid list; entries are trimmed before both the check and the
				// store.
				if (url == null || !url.toString().trim().matches("https?://.+")) {
					return ConnectorSettings.invalid("Not a http(s) sitemap URL: " + url);
				}
				urls.add(url.toString().trim());
			}
		}
		if (urls.isEmpty()) {
			return ConnectorSettings.invalid("At least one sitemap URL is required");
		}
		Properties settings = new Properties();
		// save receives a Properties holding only this key.
		settings.setProperty(SITEMAPS, String.join(",", urls));
		return ConnectorSettings.save(colId, settings);
	}

	@GET
	@Path("/setting/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		// The set is empty here, while the Zendesk handler passes its token key in the same
		// argument.
		return ConnectorSettings.settings(colId, Set.of(), SITEMAPS);
	}
}
