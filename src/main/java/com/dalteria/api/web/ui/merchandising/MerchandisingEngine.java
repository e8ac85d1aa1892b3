/*
 * Evaluates merchandising rules against a search query and collects the outcome in a
 * MerchandisingDirectives builder. For each rule, evaluateRules first checks status and dates with
 * isLive, unless it is previewing. It then finds the matching keyword with matchedTerm and records
 * pins, hides or promote boosts according to the rule type, and lists every matching rule as
 * applied. Matching compares normalized text: trimmed, lower-cased, with runs of whitespace
 * collapsed to a single space. Pin-versus-hide conflicts are detected once all rules are in.
 */
package com.dalteria.api.web.ui.merchandising;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the merchandising rules whose keywords match a query into the directives applied to its results: boosts and
 * promoted products, products pinned to positions (first rule wins a position), hidden products, and the conflicts
 * between pins and hides.
 */
public class MerchandisingEngine {

	/**
	 * Holds no fields, so one shared instance serves every caller; all state lives in the per-call
	 * builder.
	 */
	private static final MerchandisingEngine instance = new MerchandisingEngine();

	public static MerchandisingEngine getInstance() {
		return instance;
	}

	/**
	 * The directives of the rules matching the query, in the order of the rules; with includeInactive (previews) the
	 * rules apply whatever their status and dates.
	 */
	public MerchandisingDirectives evaluateRules(List<MerchandisingRule> rules, String query, boolean includeInactive) {
		MerchandisingDirectives.Builder builder = new MerchandisingDirectives.Builder();
		for (MerchandisingRule rule : rules == null ? List.<MerchandisingRule>of() : rules) {
			// Instant.now() is read once per rule, so rules in one call can be judged against
			// slightly different times.
			if (rule == null || !includeInactive && !isLive(rule, Instant.now())) {
				continue;
			}
			String term = matchedTerm(rule.getMatchType(), rule.getKeywords(), query);
			if (term == null) {
				continue;
			}
			// A null rule type becomes "", so the equalsIgnoreCase checks below fail instead of
			// throwing.
			String type = rule.getRuleType() == null ? "" : rule.getRuleType();
			List<String> targetIds = new ArrayList<>();
			for (MerchandisingRule.Target target : rule.getTargets() == null ? List.<MerchandisingRule.Target>of()
					: rule.getTargets()) {
				if (target.getProductId() == null) {
					continue;
				}
				// A pin target without a position is neither pinned nor hidden, but it still goes
				// into targetIds.
				if (type.equalsIgnoreCase(MerchandisingRule.TYPE_PIN) && target.getPosition() != null) {
					// Rules are walked in list order, so earlier rules claim positions first.
					builder.pinIfFree(target.getPosition(),
							new MerchandisingDirectives.PinAssignment(rule.getId(), target.getProductId(), target.getPosition()));
				} else if (type.equalsIgnoreCase(MerchandisingRule.TYPE_HIDE)) {
					builder.hide(target.getProductId(), new MerchandisingDirectives.HideAssignment(rule.getId()));
				}
				// Every target with a product id lands in targetIds whatever the rule type, but
				// only promote rules pass the list on.
				targetIds.add(target.getProductId());
			}
			if (type.equalsIgnoreCase(MerchandisingRule.TYPE_PROMOTE)) {
				List<MerchandisingDirectives.BoostSpec> boosts = new ArrayList<>();
				for (MerchandisingRule.Boost boost : rule.getBoosts() == null ? List.<MerchandisingRule.Boost>of()
						: rule.getBoosts()) {
					for (String value : boost.getValues() == null ? List.<String>of() : boost.getValues()) {
						// One BoostSpec is made per value. For example, a boost on field brand
						// with values [x, y] and weight 5 yields two specs, each with factor 1.5.
						boosts.add(new MerchandisingDirectives.BoostSpec(boost.getField(), value, boost.getWeight(),
								factor(boost.getWeight())));
					}
				}
				builder.addPromote(new MerchandisingDirectives.PromoteDirective(rule.getId(), rule.getName(), boosts, targetIds));
			}
			// The applied entry records the keyword that matched, or "" for a rule without
			// keywords.
			builder.addApplied(new MerchandisingDirectives.AppliedRule(rule.getId(), rule.getName(), rule.getRuleType(),
					rule.getMatchType(), term));
		}
		// Conflicts are checked only after every rule is in, so a hide from a later rule is still
		// compared with earlier pins.
		return builder.detectPinVsHideConflicts().build();
	}

	/** Score multiplier of a boost weight: 1 plus a tenth per weight point (weight 0 changes nothing). */
	static double factor(int weight) {
		// Negative weights clamp to 0: factor(-3) = 1.0, factor(5) = 1.5 and factor(20) = 3.0.
		return 1.0 + Math.max(0, weight) / 10.0;
	}

	/**
	 * The keyword of the rule that matches the query: exact (the whole query), phrase (within the query) or, for any
	 * other match type, keyword (all its words among the query's words); case and spacing are ignored. A rule without
	 * keywords matches every query (the term is then ""). Null when nothing matches.
	 */
	static String matchedTerm(String matchType, List<String> keywords, String query) {
		// This check comes before the query is read, so a keywordless rule matches even a null
		// query.
		if (keywords == null || keywords.isEmpty()) {
			return "";
		}
		String q = normalize(query);
		// An empty or null query yields [""] as its only word.
		List<String> queryWords = List.of(q.split(" "));
		for (String keyword : keywords) {
			String k = normalize(keyword);
			// Keywords that normalize to "" are skipped, so they cannot match.
			if (k.isEmpty()) {
				continue;
			}
			boolean match;
			if (MerchandisingRule.MATCH_EXACT.equalsIgnoreCase(matchType)) {
				match = q.equals(k);
			} else if (MerchandisingRule.MATCH_PHRASE.equalsIgnoreCase(matchType)) {
				// Padding both sides with spaces restricts matches to whole words: "red shoe"
				// matches "big red shoe sale", but "red sho" does not.
				match = (" " + q + " ").contains(" " + k + " ");
			} else {
				// Word order and extra query words do not matter here: keyword "shoe red" matches
				// the query "red running shoe".
				match = queryWords.containsAll(List.of(k.split(" ")));
			}
			if (match) {
				// The keyword is returned as the rule spells it, not in its normalized form.
				return keyword;
			}
		}
		return null;
	}

	private static String normalize(String text) {
		return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
	}

	/** Whether the rule is active and the time is within its start date and expiry (bounds not given or unreadable are open). */
	static boolean isLive(MerchandisingRule rule, Instant now) {
		if (!rule.isActive()) {
			return false;
		}
		Instant start = parse(rule.getStartDate());
		Instant expires = parse(rule.getExpires());
		// The start is inclusive and the expiry exclusive: at exactly the start instant the rule
		// is live, and at exactly the expiry instant it is not.
		return (start == null || !now.isBefore(start)) && (expires == null || now.isBefore(expires));
	}

	/** An ISO instant, or an ISO date (its start, UTC); null when empty or unreadable. */
	static Instant parse(String date) {
		if (date == null || date.isBlank()) {
			return null;
		}
		try {
			// Strings of up to 10 characters are read as yyyy-MM-dd dates at UTC midnight; longer
			// ones are read as ISO instants ending in Z.
			return date.length() <= 10 ? LocalDate.parse(date.trim()).atStartOfDay(ZoneOffset.UTC).toInstant()
					: Instant.parse(date.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
