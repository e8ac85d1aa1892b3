/*
 * Collects anonymous visitor activity per pcode in one process-wide instance that getInstance
 * creates lazily. Every record method goes through record, which creates the visitor's profile on
 * first activity and adds the item to one list under that profile's lock. The profile map is
 * access-ordered and bounded, so the visitor least recently read or written is dropped beyond
 * MAX_PROFILES. mergeToUserProfile copies the search, click and document lists into the visitor's
 * UserProfile and saves it; viewed products and cart items are not part of that copy.
 */
package com.dalteria.ecommerce.customer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalteria.analytics.userprofile.UserProfile;
import com.dalteria.analytics.userprofile.UserProfileService;


/**
 * What visitors not yet identified (known only by their pcode) did: products viewed and put in the cart, searches,
 * clicks, documents viewed and downloaded; kept in memory for the most recently active visitors, and handed to the
 * visitor's profile once the visitor is identified.
 */
public class AnonymousProfileService {

	/** Items kept per list of a visitor, the most recent. */
	static final int MAX_ITEMS = 50;
	/** Visitors kept, the most recently active. */
	static final int MAX_PROFILES = 50_000;

	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile AnonymousProfileService instance;

	/**
	 * Access order (the true flag) moves an entry to the end on each get or computeIfAbsent hit,
	 * so the eldest entry is the least recently used. The synchronized wrapper guards single map
	 * calls only; the lists inside a profile are guarded by locking the profile.
	 */
	private final Map<String, AnonymousProfile> profiles = Collections
			.synchronizedMap(new LinkedHashMap<>(1024, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, AnonymousProfile> eldest) {
					// Checked after each insertion, so adding the 50,001st visitor removes the
					// least recently used one.
					return size() > MAX_PROFILES;
				}
			});

	public static AnonymousProfileService getInstance() {
		if (instance == null) {
			synchronized (AnonymousProfileService.class) {
				if (instance == null) {
					instance = new AnonymousProfileService();
				}
			}
		}
		return instance;
	}

	/** The visitor's activity, null when none was recorded. */
	public AnonymousProfile getProfile(String pcode) {
		return pcode == null ? null : profiles.get(pcode);
	}

	public void recordProductView(String pcode, String productId) {
		record(pcode, productId, p -> p.viewedProductIds);
	}

	public void recordAddToCart(String pcode, String productId) {
		record(pcode, productId, p -> p.cartProductIds);
	}

	public void recordSearch(String pcode, String query) {
		record(pcode, query, p -> p.searchQueries);
	}

	public void recordClick(String pcode, String url) {
		record(pcode, url, p -> p.clickedUrls);
	}

	public void recordDocumentView(String pcode, String url) {
		record(pcode, url, p -> p.viewedDocumentUrls);
	}

	public void recordDownload(String pcode, String url) {
		record(pcode, url, p -> p.downloadedUrls);
	}

	private void record(String pcode, String item, java.util.function.Function<AnonymousProfile, List<String>> list) {
		// Blank or null values are ignored without creating a profile, so a visitor with no valid
		// activity never takes a slot.
		if (pcode == null || pcode.isBlank() || item == null || item.isBlank()) {
			return;
		}
		// computeIfAbsent runs under the wrapper's lock, so two first records for the same pcode
		// share one profile.
		AnonymousProfile profile = profiles.computeIfAbsent(pcode, AnonymousProfile::new);
		// The lists are plain ArrayLists, so the add and the timestamp are done under the
		// profile's monitor, the same lock mergeToUserProfile takes.
		synchronized (profile) {
			add(list.apply(profile), item);
			profile.lastActiveAt = Instant.now();
		}
	}

	/** Adds the item as the most recent one of the list (once), dropping the oldest beyond {@value #MAX_ITEMS}. */
	static void add(List<String> list, String item) {
		// Removing the item first keeps the list free of repeats and moves a repeated item to the
		// end: [a, b, c] plus b gives [a, c, b]. A 51st item then drops index 0.
		list.remove(item);
		list.add(item);
		while (list.size() > MAX_ITEMS) {
			list.remove(0);
		}
	}

	/** Adds the visitor's searches, clicks, viewed and downloaded documents to the profile of the user with the email. */
	public void mergeToUserProfile(String pcode, String email, int collectionId) {
		// getProfile counts as an access, so a merged visitor becomes the most recently used
		// entry.
		AnonymousProfile anonymous = getProfile(pcode);
		if (anonymous == null || email == null || email.isBlank()) {
			return;
		}
		UserProfileService service = UserProfileService.getInstance();
		UserProfile profile = service.getByEmail(email, collectionId);
		if (profile == null) {
			profile = new UserProfile(email, collectionId);
		}
		// Held while the four lists are read so a concurrent record cannot change them mid-copy;
		// the UserProfile itself is not locked.
		synchronized (anonymous) {
			profile.setSearchQueries(merged(profile.getSearchQueries(), anonymous.searchQueries));
			profile.setClickedUrls(merged(profile.getClickedUrls(), anonymous.clickedUrls));
			profile.setViewedDocumentUrls(merged(profile.getViewedDocumentUrls(), anonymous.viewedDocumentUrls));
			profile.setDownloadedUrls(merged(profile.getDownloadedUrls(), anonymous.downloadedUrls));
		}
		service.save(profile);
	}

	private static List<String> merged(List<String> existing, List<String> added) {
		// Keeps the existing order minus anything in added, then appends added: existing [x, y]
		// and added [y, z] give [x, y, z]. No size cap is applied here.
		List<String> list = new ArrayList<>(existing == null ? List.of() : existing);
		list.removeAll(added);
		list.addAll(added);
		return list;
	}

	/** The activity of one visitor; the lists hold the most recent items last. */
	public static class AnonymousProfile {
		private final String pcode;
		private final Instant createdAt = Instant.now();
		/**
		 * Written under the profile lock but read through the getter without it, hence volatile.
		 */
		private volatile Instant lastActiveAt = createdAt;
		private final List<String> viewedProductIds = new ArrayList<>();
		private final List<String> cartProductIds = new ArrayList<>();
		private final List<String> searchQueries = new ArrayList<>();
		private final List<String> clickedUrls = new ArrayList<>();
		private final List<String> viewedDocumentUrls = new ArrayList<>();
		private final List<String> downloadedUrls = new ArrayList<>();

		AnonymousProfile(String pcode) {
			this.pcode = pcode;
		}

		public String getPcode() {
			return pcode;
		}

		public Instant getCreatedAt() {
			return createdAt;
		}

		public Instant getLastActiveAt() {
			return lastActiveAt;
		}

		public List<String> getViewedProductIds() {
			return viewedProductIds;
		}

		public List<String> getCartProductIds() {
			return cartProductIds;
		}

		public List<String> getSearchQueries() {
			return searchQueries;
		}

		public List<String> getClickedUrls() {
			return clickedUrls;
		}

		public List<String> getViewedDocumentUrls() {
			return viewedDocumentUrls;
		}

		public List<String> getDownloadedUrls() {
			return downloadedUrls;
		}
	}
}
