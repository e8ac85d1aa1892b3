/*
 * Keeps user profiles as documents in one search index and in two in-memory maps. One map caches
 * profiles by collection and normalized email; the other links a visitor's pcode to the collection
 * and email it was identified with. The activity methods do nothing until recordPcodeIdentity has
 * linked the pcode. After that they load or create the profile, apply the change, recompute
 * segment and engagement score, and save to both the index and the cache. Queries are OpenSearch
 * bool queries with an optional collectionId filter, and each hit's source is mapped to
 * UserProfile by Jackson. When no client or index is available, reads come back empty and saves
 * only log.
 */
package com.dalteria.analytics.userprofile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The profiles of the users of the document collections (searches, clicks, views, downloads, topics, segment),
 * kept in a search index; the activity of a visitor's pcode goes to the profile of the user it was identified as.
 */
public class UserProfileService {

	private static final SBLogger logger = LogManager.getLogger(UserProfileService.class.getName());
	static final String INDEX = "dalteria_user_profiles";
	/**
	 * Maps every string field dynamically as keyword, so the term filters on segment,
	 * emailNormalized and preferredTopics match exact values. Strings over 2048 characters stay in
	 * the source but are not indexed.
	 */
	private static final String MAPPING = "{\"dynamic_templates\":[{\"strings\":{\"match_mapping_type\":\"string\","
			+ "\"mapping\":{\"type\":\"keyword\",\"ignore_above\":2048}}}]}";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile UserProfileService instance;

	/**
	 * Dates are written as ISO text rather than numbers. Unknown properties are ignored on
	 * reading, so stored fields such as emailNormalized, which save adds, do not break mapping
	 * back to UserProfile.
	 */
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	/** pcode -> collection id and email of the user it was identified as. */
	private final Map<String, Object[]> identities = new ConcurrentHashMap<>();
	/**
	 * Keyed by key(email, collectionId). Profiles are cached here once read, saved or created.
	 */
	private final Map<String, UserProfile> byEmail = new ConcurrentHashMap<>();
	/**
	 * Set after the first index check, so the hasIndex/createIndex round trip runs once per
	 * service.
	 */
	private volatile boolean indexChecked;

	public static UserProfileService getInstance() {
		if (instance == null) {
			synchronized (UserProfileService.class) {
				if (instance == null) {
					instance = new UserProfileService();
				}
			}
		}
		return instance;
	}

	private static String key(String email, int collectionId) {
		return collectionId + "|" + email.trim().toLowerCase(Locale.ROOT);
	}

	/** The user's profile (kept in memory once read), null when the user has none. */
	public UserProfile getByEmail(String email, int collectionId) {
		if (email == null || email.isBlank()) {
			return null;
		}
		// The cache is tried first, and the index only on a miss. putIfAbsent makes concurrent
		// loaders share the first cached instance, which record relies on when it locks the
		// profile.
		UserProfile profile = byEmail.get(key(email, collectionId));
		if (profile == null) {
			profile = loadFromIndex(email, collectionId);
			if (profile != null) {
				UserProfile cached = byEmail.putIfAbsent(key(email, collectionId), profile);
				if (cached != null) {
					profile = cached;
				}
			}
		}
		return profile;
	}

	/** The user's profile as saved in the index. */
	public UserProfile loadFromIndex(String email, int collectionId) {
		// Exact match on the lowercased, trimmed email that save stores in emailNormalized,
		// limited to one hit. The email must not be null.
		List<UserProfile> found = find(QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery("emailNormalized", email.trim().toLowerCase(Locale.ROOT))), collectionId, 1, 0);
		return found.isEmpty() ? null : found.get(0);
	}

	public UserProfile getByProfileId(String profileId) {
		// Passing a null collection skips the collection filter, so the id is looked up across all
		// collections.
		List<UserProfile> found = find(QueryBuilders.boolQuery().filter(QueryBuilders.idsQuery().addIds(profileId)), null, 1, 0);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<UserProfile> getBySegment(String segment, int collectionId, int limit) {
		return find(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("segment", segment)), collectionId, limit, 0);
	}

	/** Users who prefer the topic or have an interest in it. */
	public List<UserProfile> getByTopic(String topic, int collectionId, int limit) {
		// Because the bool query also carries a collection filter, the should clauses would
		// otherwise be optional. Requiring one keeps only users who list the topic or have an
		// interest entry for it.
		return find(QueryBuilders.boolQuery().minimumShouldMatch(1)
				.should(QueryBuilders.termQuery("preferredTopics", topic))
				.should(QueryBuilders.existsQuery("topicInterests." + topic)), collectionId, limit, 0);
	}

	public List<UserProfile> listProfiles(int collectionId, int limit, int offset) {
		return find(QueryBuilders.boolQuery(), collectionId, limit, offset);
	}

	public long countProfiles(int collectionId) {
		SearchResponse response = search(new SearchSourceBuilder().size(0).trackTotalHits(true)
				.query(QueryBuilders.termQuery("collectionId", collectionId)));
		// Answers 0 when there is no client or index, or when the response carries no total.
		return response == null || response.getHits().getTotalHits() == null ? 0 : response.getHits().getTotalHits().value;
	}

	/** Number of users per segment. */
	public Map<String, Long> getSegmentCounts(int collectionId) {
		Map<String, Long> counts = new LinkedHashMap<>();
		SearchResponse response = search(new SearchSourceBuilder().size(0)
				.query(QueryBuilders.termQuery("collectionId", collectionId))
				.aggregation(AggregationBuilders.terms("segments").field("segment").size(100)));
		if (response != null && response.getAggregations() != null
				&& response.getAggregations().get("segments") instanceof Terms terms) {
			terms.getBuckets().forEach(b -> counts.put(b.getKeyAsString(), b.getDocCount()));
		}
		return counts;
	}

	/**
	 * A page of the collection's profiles in a stable order: "profiles", "hasMore" and "nextCursor" (the sort values
	 * to continue after, null at the end).
	 */
	public Map<String, Object> exportProfiles(int collectionId, int pageSize, List<Object> searchAfter) {
		SearchSourceBuilder source = new SearchSourceBuilder().size(pageSize)
				.query(QueryBuilders.termQuery("collectionId", collectionId)).sort("profileId", SortOrder.ASC);
		if (searchAfter != null && !searchAfter.isEmpty()) {
			source.searchAfter(searchAfter.toArray());
		}
		SearchResponse response = search(source);
		List<UserProfile> profiles = new ArrayList<>();
		List<String> next = null;
		if (response != null) {
			for (SearchHit hit : response.getHits().getHits()) {
				profiles.add(mapper.convertValue(hit.getSourceAsMap(), UserProfile.class));
				// Replaced on every hit, so after the loop it holds the sort values of the last
				// profile on the page.
				next = new ArrayList<>();
				for (Object value : hit.getSortValues()) {
					next.add(String.valueOf(value));
				}
			}
		}
		// A full page counts as having more. With 20 profiles and pages of 10, the second page
		// reports true and the third call returns an empty page with hasMore false.
		boolean hasMore = profiles.size() == pageSize;
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("profiles", profiles);
		result.put("hasMore", hasMore);
		result.put("nextCursor", hasMore ? next : null);
		return result;
	}

	public void save(UserProfile profile) {
		// Stamped before conversion, so the stored document carries the new updatedAt.
		profile.setUpdatedAt(Instant.now());
		@SuppressWarnings("unchecked")
		Map<String, Object> doc = mapper.convertValue(profile, Map.class);
		if (profile.getEmail() != null) {
			// emailNormalized exists only in the stored document, for loadFromIndex. The cache is
			// updated before indexing, so it holds the profile even when indexing then fails.
			doc.put("emailNormalized", profile.getEmail().trim().toLowerCase(Locale.ROOT));
			byEmail.put(key(profile.getEmail(), profile.getCollectionId()), profile);
		}
		SearchClient client = client();
		try {
			// Indexing failures and exceptions are only logged. The caller gets no signal.
			if (client == null || !client.indexDocument(INDEX, profile.getProfileId(), mapper.writeValueAsString(doc))) {
				logger.error("Cannot save the user profile " + profile.getProfileId());
			}
		} catch (Exception e) {
			logger.error("Cannot save the user profile " + profile.getProfileId() + ": " + e.getMessage());
		}
	}

	public boolean delete(String profileId) {
		SearchClient client = client();
		// Cache entries with this profile id are dropped even when no client is available, in
		// which case false is returned.
		byEmail.values().removeIf(p -> profileId.equals(p.getProfileId()));
		return client != null && client.deleteDocument(INDEX, profileId);
	}

	/** Records that the visitor of the pcode is the user with the email. */
	public void recordPcodeIdentity(String pcode, String email, int collectionId) {
		if (pcode == null || pcode.isBlank() || email == null || email.isBlank()) {
			return;
		}
		// The link lives only in memory. A later call for the same pcode replaces it, and the
		// customer profile service receives it as well.
		identities.put(pcode, new Object[] { collectionId, email });
		CustomerProfileService.getInstance().recordPcodeIdentity(pcode, email, null, collectionId);
	}

	/** The pcodes recorded for the user, oldest first (kept by the customer profiles). */
	public List<String> getPcodesForEmail(String email, int collectionId) {
		return CustomerProfileService.getInstance().getPcodesForEmail(email, collectionId);
	}

	public void recordSearch(String pcode, String query) {
		record(pcode, profile -> {
			profile.getSearchQueries().add(query);
			profile.setTotalSearches(profile.getTotalSearches() + 1);
		});
	}

	public void recordClick(String pcode, String url) {
		record(pcode, profile -> {
			profile.getClickedUrls().add(url);
			profile.setTotalClicks(profile.getTotalClicks() + 1);
		});
	}

	public void recordDocumentView(String pcode, String url) {
		record(pcode, profile -> {
			profile.getViewedDocumentUrls().add(url);
			profile.setTotalPageViews(profile.getTotalPageViews() + 1);
		});
	}

	public void recordDownload(String pcode, String url) {
		record(pcode, profile -> {
			profile.getDownloadedUrls().add(url);
			profile.setTotalDownloads(profile.getTotalDownloads() + 1);
		});
	}

	/** Applies the activity to the profile of the user the pcode was identified as (created when missing). */
	private void record(String pcode, java.util.function.Consumer<UserProfile> activity) {
		// A pcode without a recorded identity, or a null pcode, makes every activity call a no-op.
		Object[] identity = pcode == null ? null : identities.get(pcode);
		if (identity == null) {
			return;
		}
		int collectionId = (Integer) identity[0];
		String email = (String) identity[1];
		UserProfile profile = getByEmail(email, collectionId);
		if (profile == null) {
			UserProfile created = new UserProfile(email, collectionId);
			// Another thread may have created the profile meanwhile. putIfAbsent keeps whichever
			// instance arrived first, so all updates go to one object.
			profile = byEmail.putIfAbsent(key(email, collectionId), created);
			if (profile == null) {
				profile = created;
			}
		}
		// Locking the shared instance serializes the change, the recomputation and the save for
		// one user, so concurrent activities cannot lose a counter increment.
		synchronized (profile) {
			activity.accept(profile);
			profile.setLastActiveAt(Instant.now());
			profile.computeSegment();
			profile.computeEngagementScore();
			save(profile);
		}
	}

	private List<UserProfile> find(BoolQueryBuilder query, Integer collectionId, int limit, int offset) {
		if (collectionId != null) {
			// The filter is added to the caller's builder, so the builder passed in is changed.
			query.filter(QueryBuilders.termQuery("collectionId", collectionId));
		}
		List<UserProfile> profiles = new ArrayList<>();
		// Offset is clamped to at least 0 and limit to at least 1. A limit of 0 therefore still
		// asks for one profile.
		SearchResponse response = search(new SearchSourceBuilder().query(query).from(Math.max(0, offset)).size(Math.max(1, limit)));
		if (response != null) {
			for (SearchHit hit : response.getHits().getHits()) {
				profiles.add(mapper.convertValue(hit.getSourceAsMap(), UserProfile.class));
			}
		}
		return profiles;
	}

	private SearchResponse search(SearchSourceBuilder source) {
		SearchClient client = client();
		// A missing index yields null rather than an error, and every caller treats null as no
		// results.
		if (client == null || !client.hasIndex(INDEX)) {
			return null;
		}
		try {
			return client.search(source, INDEX);
		} catch (Exception e) {
			logger.error("Search of user profiles failed: " + e.getMessage());
			return null;
		}
	}

	private SearchClient client() {
		SearchClient client;
		try {
			client = SearchClientFactory.getClient();
		} catch (Exception e) {
			logger.error("No search client: " + e.getMessage());
			return null;
		}
		// The first call that obtains a client checks the index and creates it with MAPPING when
		// absent. The lock keeps two threads from both creating it.
		if (!indexChecked && client != null) {
			synchronized (this) {
				if (!indexChecked) {
					if (!client.hasIndex(INDEX)) {
						client.createIndex(INDEX, null, MAPPING);
					}
					indexChecked = true;
				}
			}
		}
		return client;
	}
}
