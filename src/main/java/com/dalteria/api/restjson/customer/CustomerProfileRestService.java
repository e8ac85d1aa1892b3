/*
 * Serves the admin endpoints over the customer profiles of one collection: looking up a single
 * profile, listing profiles by one criterion, and creating or updating a profile. Every endpoint
 * first checks that the collection from the path exists and answers 404 otherwise. It then hands
 * the lookup or save to the CustomerProfileService singleton. Profiles go back to the caller as
 * ordered maps produced by one shared Jackson mapper, and failures carry a CommonResponse body
 * with the matching status code.
 */
package com.dalteria.api.restjson.customer;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.CollectionManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Admin UI access to the customer profiles of a collection: look one up, list them by criterion, save one. */
@Path("/v1/customer-profiles")
public class CustomerProfileRestService {

	/**
	 * Upper bound on the number of profiles that one list call may return, whatever limit the
	 * caller sends.
	 */
	private static final int MAX_LIMIT = 1000;
	/**
	 * Shared by toMap and saveProfile. The Java time module together with the disabled timestamp
	 * feature writes date fields as text rather than numbers. Ignoring unknown properties lets a
	 * POST body carry keys that CustomerProfile lacks without failing the conversion.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/** The profile of the email, else the phone, else the external id (of the platform when given), with its pcodes. */
	@GET
	@Path("/{collectionId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response getProfile(@PathParam("collectionId") int collectionId, @QueryParam("email") String email,
			@QueryParam("phone") String phone, @QueryParam("externalId") String externalId,
			@QueryParam("platform") String platform) {
		// The collection check comes before any other validation, so an unknown collection gives
		// 404 even when the request is also missing its search keys.
		if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
			return notFound("Collection not found");
		}
		CustomerProfileService service = CustomerProfileService.getInstance();
		CustomerProfile profile;
		// Only one key is used, in this order of precedence. A request with both email and phone
		// looks up by email and ignores the phone.
		if (!isBlank(email)) {
			profile = service.getCustomerByEmail(email, collectionId);
		} else if (!isBlank(phone)) {
			profile = service.getCustomerByPhone(phone, collectionId);
		} else if (!isBlank(externalId)) {
			// The platform is passed on as received, including null when the query omits it.
			profile = service.getCustomerByExternalId(externalId, platform, collectionId);
		} else {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "email, phone or externalId is required", false)).build();
		}
		if (profile == null) {
			return notFound("Customer profile not found");
		}
		Map<String, Object> result = toMap(profile);
		// Collects the pcodes of the email first and then appends those of the phone that are not
		// yet in the list. With email pcodes [A, B] and phone pcodes [B, C], the result is [A, B,
		// C]. Repeats inside the email list itself are kept.
		List<String> pcodes = new ArrayList<>();
		if (profile.getEmail() != null) {
			pcodes.addAll(service.getPcodesForEmail(profile.getEmail(), collectionId));
		}
		if (profile.getPhone() != null) {
			service.getPcodesForPhone(profile.getPhone(), collectionId).stream().filter(p -> !pcodes.contains(p))
					.forEach(pcodes::add);
		}
		// Added after the profile fields, so the key appears last in the JSON and replaces any
		// profile property that is also called pcodes.
		result.put("pcodes", pcodes);
		return Response.ok(result).build();
	}

	/** Profiles of the segment, category or brand, or those who accept marketing; at most limit of them. */
	@GET
	@Path("/{collectionId}/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response listProfiles(@PathParam("collectionId") int collectionId, @QueryParam("segment") String segment,
			@QueryParam("category") String category, @QueryParam("brand") String brand,
			@QueryParam("marketing") boolean marketing, @DefaultValue("100") @QueryParam("limit") int limit) {
		if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
			return notFound("Collection not found");
		}
		CustomerProfileService service = CustomerProfileService.getInstance();
		// Clamps the limit to the range 1 to MAX_LIMIT. A limit of 0 or below becomes 1, 5000
		// becomes 1000, and an absent limit gives the default of 100.
		int size = Math.max(1, Math.min(limit, MAX_LIMIT));
		List<CustomerProfile> profiles;
		// Like getProfile, only the first criterion that is given is applied. marketing is a
		// primitive flag, so it counts only when it is sent as true.
		if (!isBlank(segment)) {
			profiles = service.getCustomersBySegment(segment, collectionId, size);
		} else if (!isBlank(category)) {
			profiles = service.getCustomersByCategory(category, collectionId, size);
		} else if (!isBlank(brand)) {
			profiles = service.getCustomersByBrand(brand, collectionId, size);
		} else if (marketing) {
			profiles = service.getMarketingOptedInCustomers(collectionId, size);
		} else {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "segment, category, brand or marketing is required", false)).build();
		}
		List<Map<String, Object>> items = new ArrayList<>();
		for (CustomerProfile profile : profiles) {
			items.add(toMap(profile));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		// total is the number of profiles in this answer, which never exceeds size. It is not the
		// number of matching profiles in the collection.
		result.put("total", items.size());
		result.put("profiles", items);
		return Response.ok(result).build();
	}

	/** Creates or updates (by customerId) a profile of the collection; it needs an email or a phone. */
	@POST
	@Path("/{collectionId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response saveProfile(@PathParam("collectionId") int collectionId, Map<String, Object> body) {
		if (!CollectionManager.getInstance().isCollectionExist(collectionId)) {
			return notFound("Collection not found");
		}
		CustomerProfile profile;
		try {
			// A null body leaves profile null, which then fails the email-or-phone check below
			// with 400. convertValue reports a value of the wrong type as
			// IllegalArgumentException, which is turned into a 400 carrying the mapper's message.
			profile = body == null ? null : MAPPER.convertValue(body, CustomerProfile.class);
		} catch (IllegalArgumentException e) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "Invalid customer profile: " + e.getMessage(), false)).build();
		}
		if (profile == null || (isBlank(profile.getEmail()) && isBlank(profile.getPhone()))) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "email or phone is required", false)).build();
		}
		// The collection from the path replaces any collectionId sent in the body, so a profile
		// can only be saved into the collection named by the URL.
		profile.setCollectionId(collectionId);
		CustomerProfileService.getInstance().saveProfile(profile);
		// The answer is built from the same profile object after saveProfile has run, so it
		// reflects whatever state that object holds at that point.
		return Response.ok(toMap(profile)).build();
	}

	/**
	 * Converting to the raw LinkedHashMap class is what needs the unchecked suppression. The
	 * linked map keeps the property order the mapper writes.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(CustomerProfile profile) {
		return MAPPER.convertValue(profile, LinkedHashMap.class);
	}

	private static Response notFound(String message) {
		return Response.status(Response.Status.NOT_FOUND).entity(new CommonResponse(404, message, false)).build();
	}

	/**
	 * Whitespace-only values count as blank, so a query parameter such as "email= " is treated as
	 * absent.
	 */
	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
