/*
 * Stores customer profiles and pcode identities in two search indices behind one lazily created
 * instance. Profiles go to PROFILE_INDEX under their customerId, with emailNormalized and
 * phoneNormalized added for exact lookups. Identities go to IDENTITY_INDEX under
 * pcode_collectionId. Every profile lookup runs through findProfiles, which adds the collection
 * filter and calls search, which calls client(), so both indices are created on the first call
 * that reaches the engine. Only getCustomerByEmail is cached, keyed by collection and normalized
 * email, and saveProfile evicts that key. Search and save failures are logged and yield empty
 * results rather than exceptions.
 */
package com.dalteria.ecommerce.customer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

import com.dalteria.ecommerce.customer.AnonymousProfileService.AnonymousProfile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The customer profiles of the collections and the identities (email, phone) known for the visitors' pcodes,
 * kept in two search indices; profiles read by email are cached for a few minutes.
 */
public class CustomerProfileService {

	private static final SBLogger logger = LogManager.getLogger(CustomerProfileService.class.getName());
	static final String PROFILE_INDEX = "dalteria_customer_profiles";
	static final String IDENTITY_INDEX = "dalteria_pcode_identities";
	/** Strings are indexed as keywords so that the lookups match them exactly. */
	private static final String MAPPING = "{\"dynamic_templates\":[{\"strings\":{\"match_mapping_type\":\"string\","
			+ "\"mapping\":{\"type\":\"keyword\",\"ignore_above\":2048}}}]}";
	private static final int CACHE_MINUTES = 5;
	/**
	 * Cap on each merged list in mergeAnonymousProfile; the newest items are kept.
	 */
	private static final int MAX_MERGED = 100;

	private static volatile CustomerProfileService instance;

	/**
	 * Instants are written as ISO-8601 strings, which the keyword template indexes as strings.
	 * Extra stored fields such as emailNormalized are skipped when hits are read back into
	 * CustomerProfile.
	 */
	final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	/**
	 * Key is collectionId, a bar and the normalized email, so case and surrounding spaces share
	 * one entry.
	 */
	private final Map<String, CustomerProfileAge> cache = new ConcurrentHashMap<>();
	/**
	 * volatile for the double-checked index creation in client().
	 */
	private volatile boolean indicesChecked;

	public static CustomerProfileService getInstance() {
		if (instance == null) {
			synchronized (CustomerProfileService.class) {
				if (instance == null) {
					instance = new CustomerProfileService();
				}
			}
		}
		return instance;
	}

	/** Email as compared: trimmed, lower case. */
	static String normalizeEmail(String email) {
		return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
	}

	/** Phone as compared: its digits, with a leading + kept. */
	static String normalizePhone(String phone) {
		if (phone == null) {
			return null;
		}
		String trimmed = phone.trim();
		// Everything but digits is stripped, and a + is kept only when it leads: +33 6 12 gives
		// +33612. Input with no digits gives null, and callers treat that as no phone.
		String digits = trimmed.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? null : (trimmed.startsWith("+") ? "+" : "") + digits;
	}

	public CustomerProfile getCustomerByEmail(String email, int collectionId) {
		// A null email gives a key ending in null, but it is never stored, since only found
		// profiles are cached.
		String key = collectionId + "|" + normalizeEmail(email);
		CustomerProfileAge cached = cache.get(key);
		// Misses are not cached and query the index every time. A hit is the same object for every
		// caller in the window, so changing it without saveProfile changes what later callers see.
		if (cached != null && !cached.differsInMinutes(CACHE_MINUTES)) {
			return cached.profile;
		}
		if (email == null || email.isBlank()) {
			return null;
		}
		// Matches the emailNormalized field that saveProfile writes; documents indexed without it
		// cannot be found here.
		List<CustomerProfile> found = findProfiles(QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery("emailNormalized", normalizeEmail(email))), collectionId, 1);
		CustomerProfile profile = found.isEmpty() ? null : found.get(0);
		if (profile != null) {
			cache.put(key, new CustomerProfileAge(profile));
		}
		return profile;
	}

	public CustomerProfile getCustomerByPhone(String phone, int collectionId) {
		String normalized = normalizePhone(phone);
		if (normalized == null) {
			return null;
		}
		List<CustomerProfile> found = findProfiles(
				QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("phoneNormalized", normalized)), collectionId, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	public CustomerProfile getCustomerByExternalId(String externalId, String platform, int collectionId) {
		if (externalId == null) {
			return null;
		}
		// The platform filter is added only when given, so a null platform matches the external id
		// on any platform.
		BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("externalId", externalId));
		if (platform != null && !platform.isBlank()) {
			query.filter(QueryBuilders.termQuery("platform", platform));
		}
		List<CustomerProfile> found = findProfiles(query, collectionId, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<CustomerProfile> getCustomersBySegment(String segment, int collectionId, int limit) {
		return findProfiles(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("segment", segment)), collectionId, limit);
	}

	public List<CustomerProfile> getMarketingOptedInCustomers(int collectionId, int limit) {
		return findProfiles(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("acceptsMarketing", true)),
				collectionId, limit);
	}

	/** Customers who bought in or prefer the category. */
	public List<CustomerProfile> getCustomersByCategory(String category, int collectionId, int limit) {
		// findProfiles adds a filter clause. Once a filter is present, should clauses no longer
		// have to match, so minimumShouldMatch(1) keeps the category condition from matching every
		// profile of the collection.
		return findProfiles(QueryBuilders.boolQuery().minimumShouldMatch(1)
				.should(QueryBuilders.termQuery("purchasedCategories", category))
				.should(QueryBuilders.termQuery("preferredCategories", category)), collectionId, limit);
	}

	/** Customers who bought or prefer the brand. */
	public List<CustomerProfile> getCustomersByBrand(String brand, int collectionId, int limit) {
		return findProfiles(QueryBuilders.boolQuery().minimumShouldMatch(1)
				.should(QueryBuilders.termQuery("purchasedBrands", brand))
				.should(QueryBuilders.termQuery("preferredBrands", brand)), collectionId, limit);
	}

	/** Saves the profile (giving it an id and its creation time when new). */
	public void saveProfile(CustomerProfile profile) {
		Instant now = Instant.now();
		// Ids and creation times are assigned only once, so saving again replaces the same
		// document and keeps createdAt.
		if (profile.getCustomerId() == null || profile.getCustomerId().isBlank()) {
			profile.setCustomerId(UUID.randomUUID().toString());
		}
		if (profile.getCreatedAt() == null) {
			profile.setCreatedAt(now);
		}
		profile.setUpdatedAt(now);
		@SuppressWarnings("unchecked")
		Map<String, Object> doc = mapper.convertValue(profile, Map.class);
		doc.put("emailNormalized", normalizeEmail(profile.getEmail()));
		doc.put("phoneNormalized", normalizePhone(profile.getPhone()));
		// A missing client or a failed write is only logged. The caller gets no error, and the
		// cache entry is evicted either way.
		if (client() == null || !client().indexDocument(PROFILE_INDEX, profile.getCustomerId(), toJson(doc))) {
			logger.error("Cannot save the customer profile " + profile.getCustomerId());
		}
		cache.remove(profile.getCollectionId() + "|" + normalizeEmail(profile.getEmail()));
	}

	/** Adds what the visitor of the pcode viewed, searched and put in the cart to the customer's profile. */
	public void mergeAnonymousProfile(String pcode, String email, int collectionId) {
		// Nothing is saved unless both an anonymous profile and a customer profile found by email
		// exist. The profile may come from the cache, which saveProfile then evicts.
		AnonymousProfile anonymous = AnonymousProfileService.getInstance().getProfile(pcode);
		CustomerProfile profile = anonymous == null ? null : getCustomerByEmail(email, collectionId);
		if (profile == null) {
			return;
		}
		profile.setViewedProductIds(merge(profile.getViewedProductIds(), anonymous.getViewedProductIds()));
		profile.setSearchQueries(merge(profile.getSearchQueries(), anonymous.getSearchQueries()));
		profile.setCartProductIds(merge(profile.getCartProductIds(), anonymous.getCartProductIds()));
		saveProfile(profile);
	}

	/** The recent items of both lists, the added ones last, without repeats, at most {@value #MAX_MERGED}. */
	static List<String> merge(List<String> existing, List<String> added) {
		// Each item is removed and re-added, so its last occurrence sets its place: [a, b] merged
		// with [b, c] gives [a, b, c]. With more than 100 items, only the last 100 are kept. The
		// sublist is copied so the result does not depend on the larger list.
		LinkedHashSet<String> merged = new LinkedHashSet<>();
		for (List<String> list : List.of(existing == null ? List.<String>of() : existing,
				added == null ? List.<String>of() : added)) {
			for (String item : list) {
				merged.remove(item);
				merged.add(item);
			}
		}
		List<String> result = new ArrayList<>(merged);
		return result.size() > MAX_MERGED ? new ArrayList<>(result.subList(result.size() - MAX_MERGED, result.size()))
				: result;
	}

	/** Records that the visitor of the pcode is the person with the email and/or phone; known values are kept. */
	public void recordPcodeIdentity(String pcode, String email, String phone, int collectionId) {
		if (pcode == null || pcode.isBlank() || client() == null) {
			return;
		}
		// One document per pcode and collection, so a later call updates the same identity.
		String id = pcode + "_" + collectionId;
		Map<String, Object> doc = new java.util.LinkedHashMap<>();
		try {
			// Read first so that a call with only a phone keeps the stored email, and the other
			// way round. A failed read is treated as no identity yet.
			Map<String, Object> existing = client().getDocument(IDENTITY_INDEX, id);
			if (existing != null) {
				doc.putAll(existing);
			}
		} catch (Exception e) {
			logger.debug("No identity yet for " + pcode + ": " + e.getMessage());
		}
		doc.put("pcode", pcode);
		doc.put("collectionId", collectionId);
		// A blank email or a phone without digits leaves the stored value as it was, so this never
		// clears a known identity.
		if (email != null && !email.isBlank()) {
			doc.put("email", normalizeEmail(email));
		}
		if (normalizePhone(phone) != null) {
			doc.put("phone", normalizePhone(phone));
		}
		doc.put("updatedAt", Instant.now().toString());
		client().indexDocument(IDENTITY_INDEX, id, toJson(doc));
	}

	public List<String> getPcodesForEmail(String email, int collectionId) {
		return email == null || email.isBlank() ? List.of() : pcodes("email", normalizeEmail(email), collectionId);
	}

	public List<String> getPcodesForPhone(String phone, int collectionId) {
		String normalized = normalizePhone(phone);
		return normalized == null ? List.of() : pcodes("phone", normalized, collectionId);
	}

	/**
	 * At most 100 pcodes are returned; identities without a pcode field are skipped.
	 */
	private List<String> pcodes(String field, String value, int collectionId) {
		List<String> pcodes = new ArrayList<>();
		for (Map<String, Object> doc : search(IDENTITY_INDEX, QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery(field, value))
				.filter(QueryBuilders.termQuery("collectionId", collectionId)), 100)) {
			if (doc.get("pcode") != null) {
				pcodes.add(String.valueOf(doc.get("pcode")));
			}
		}
		return pcodes;
	}

	private List<CustomerProfile> findProfiles(BoolQueryBuilder query, int collectionId, int limit) {
		List<CustomerProfile> profiles = new ArrayList<>();
		for (Map<String, Object> doc : search(PROFILE_INDEX,
				query.filter(QueryBuilders.termQuery("collectionId", collectionId)), limit)) {
			profiles.add(mapper.convertValue(doc, CustomerProfile.class));
		}
		return profiles;
	}

	private List<Map<String, Object>> search(String index, BoolQueryBuilder query, int limit) {
		List<Map<String, Object>> docs = new ArrayList<>();
		SearchClient client = client();
		// A missing index or a failed search both return an empty list, so callers cannot tell no
		// match from an error.
		if (client == null || !client.hasIndex(index)) {
			return docs;
		}
		try {
			// Asks for at least one hit, so a limit of 0 or less still returns up to one document.
			SearchResponse response = client.search(new SearchSourceBuilder().query(query).size(Math.max(1, limit)), index);
			for (SearchHit hit : response.getHits().getHits()) {
				docs.add(hit.getSourceAsMap());
			}
		} catch (Exception e) {
			logger.error("Search in " + index + " failed: " + e.getMessage());
		}
		return docs;
	}

	/** The search client, with both indices created once; null when the search engine is unreachable. */
	private SearchClient client() {
		SearchClient client;
		try {
			client = SearchClientFactory.getClient();
		} catch (Exception e) {
			logger.error("No search client: " + e.getMessage());
			return null;
		}
		// Index creation runs once per service instance, under the lock, and only after a client
		// was obtained. A failure to get a client returns null, and the check runs on the next
		// call.
		if (!indicesChecked && client != null) {
			synchronized (this) {
				if (!indicesChecked) {
					for (String index : new String[] { PROFILE_INDEX, IDENTITY_INDEX }) {
						if (!client.hasIndex(index)) {
							client.createIndex(index, null, MAPPING);
						}
					}
					indicesChecked = true;
				}
			}
		}
		return client;
	}

	private String toJson(Map<String, Object> doc) {
		try {
			return mapper.writeValueAsString(doc);
		} catch (Exception e) {
			// Wrapped as unchecked, so a serialization failure surfaces from saveProfile and
			// recordPcodeIdentity as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
