/*
 * Masks personal data by passing the text through a fixed sequence of regex passes. Each pass
 * replaces its matches with a bracketed type tag and counts them per type. The order matters: each
 * pass sees the tags left by the earlier ones in place of the text they replaced. So e-mails go
 * first, then SSNs, then cards, and phones come last. The switch flags are plain fields without
 * synchronization.
 */
package com.dalteria.searchai.agents.safety;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds personal data in text (e-mail addresses, phone numbers, US social security numbers, payment card numbers
 * that pass the Luhn check) and masks it with a placeholder of its kind, such as [EMAIL]. E-mail, phone and SSN
 * masking can each be switched off; card numbers are always masked.
 */
public class PiiFilter {

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	private static final Pattern SSN = Pattern.compile("\\b(?!000|666|9\\d\\d)\\d{3}-(?!00)\\d{2}-(?!0000)\\d{4}\\b");
	/**
	 * Matches 13 to 19 digits with optional single spaces or dashes between them. mask then keeps
	 * only candidates that pass luhn, so other long numbers stay visible.
	 */
	private static final Pattern CARD = Pattern.compile("\\b\\d(?:[ -]?\\d){12,18}\\b");
	private static final Pattern PHONE = Pattern.compile(
			"(?<![\\w-])(?:\\+\\d{1,3}[ .-]?)?(?:\\(\\d{2,4}\\)[ .-]?|\\d{2,4}[ .-])\\d{3,4}[ .-]\\d{3,4}(?![\\w-])");

	private boolean maskEmails = true;
	private boolean maskPhones = true;
	private boolean maskSsn = true;

	/** What the filter found and the text with it masked. */
	public static class FilterResult {
		private final String maskedText;
		private final Map<String, Integer> counts;

		FilterResult(String maskedText, Map<String, Integer> counts) {
			this.maskedText = maskedText;
			this.counts = counts;
		}

		public String getMaskedText() {
			return maskedText;
		}

		public boolean containsPii() {
			return getPiiCount() > 0;
		}

		public int getPiiCount() {
			// The sum over all types, e.g. two EMAIL and one PHONE give 3.
			return counts.values().stream().mapToInt(Integer::intValue).sum();
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("containsPii", containsPii());
			map.put("piiCount", getPiiCount());
			// Copied so that a caller changing the returned map cannot alter this result.
			map.put("types", new LinkedHashMap<>(counts));
			return map;
		}
	}

	/** Masks the personal data of the text; a null text gives an empty result. */
	public FilterResult filter(String text) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			// A null or empty text comes back as it was, with no counts, so getMaskedText can
			// return null.
			return new FilterResult(text, counts);
		}
		String result = text;
		if (maskEmails) {
			result = mask(result, EMAIL, "EMAIL", counts);
		}
		if (maskSsn) {
			result = mask(result, SSN, "SSN", counts);
		}
		result = mask(result, CARD, "CREDIT_CARD", counts);
		if (maskPhones) {
			result = mask(result, PHONE, "PHONE", counts);
		}
		return new FilterResult(result, counts);
	}

	public boolean containsPii(String text) {
		return filter(text).containsPii();
	}

	private static String mask(String text, Pattern pattern, String type, Map<String, Integer> counts) {
		Matcher m = pattern.matcher(text);
		StringBuilder sb = new StringBuilder();
		int found = 0;
		while (m.find()) {
			// A card candidate that fails Luhn is written back unchanged; quoteReplacement keeps
			// any $ or backslash in it literal.
			if (pattern == CARD && !luhn(m.group())) {
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			m.appendReplacement(sb, "[" + type + "]");
			found++;
		}
		m.appendTail(sb);
		if (found > 0) {
			// merge adds to an existing count, so the same type found in two passes would
			// accumulate.
			counts.merge(type, found, Integer::sum);
		}
		return sb.toString();
	}

	/** True when the digits pass the Luhn checksum of payment card numbers. */
	private static boolean luhn(String number) {
		// Walks from the rightmost digit and doubles every second one, subtracting 9 when the
		// result exceeds 9. Example: 79927398713 gives 42 for the plain digits plus 28 for the
		// doubled ones, 70 in all, which passes.
		String digits = number.replaceAll("[ -]", "");
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	public void setMaskEmails(boolean maskEmails) {
		this.maskEmails = maskEmails;
	}

	public void setMaskPhones(boolean maskPhones) {
		this.maskPhones = maskPhones;
	}

	public void setMaskSsn(boolean maskSsn) {
		this.maskSsn = maskSsn;
	}
}
