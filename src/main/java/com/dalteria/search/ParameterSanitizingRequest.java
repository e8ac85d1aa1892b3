/*
 * Wraps an HTTP request so that every parameter lookup reads from one map whose names and values
 * have been passed through sanitize. getParameter, getParameterValues and getParameterNames all go
 * through getParameterMap, which builds that map lazily and caches it in sanitizedParams.
 * Sanitizing normalizes text to NFD, unless URLUTF8Encoder reports bypass mode, and then deletes
 * matches of a fixed sequence of regular expressions held in stringTable. A parameter whose
 * lowercased name equals stringTable[9] is left out of the map.
 */
package com.dalteria.search;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class ParameterSanitizingRequest extends HttpServletRequestWrapper {

    public ParameterSanitizingRequest(SanitizeFilter filter, HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String key) {
        // Outside bypass mode a missing or empty value list gives null; in bypass mode that check
        // is skipped and the first element is read directly.
        boolean bypassed = URLUTF8Encoder.isBypassed();
        String[] values = getParameterMap().get(key);
        if (!bypassed && (values == null || values.length <= 0)) {
            return null;
        }
        return values[0];
    }
    @Override
    public String[] getParameterValues(String key) {
        // Reads the same cached sanitized map as getParameter, so names and values agree across
        // all lookups.
        return getParameterMap().get(key);
    }
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }
    @Override
    public Map<String, String[]> getParameterMap() {
        // The map is built on the first call made while URLUTF8Encoder.isEnabled() is true, then
        // reused; a call made while it is off returns whatever is cached, which is null until a
        // build has happened.
        if (URLUTF8Encoder.isEnabled()) {
	        if ( sanitizedParams == null ) {
	            Map<String, String[]> params = new HashMap<String, String[]>();
	            Map<String, String[]> originalParams = super.getParameterMap();
                if (originalParams != null) {
    	            for ( String key : originalParams.keySet() ) {
    	            	String[] values = originalParams.get(key);
    	            	// The copy keeps each parameter's value count and order, and each value is
    	            	// sanitized on its own.
    	            	String[] sanitizedValues = new String[values.length];
    	            	for ( int i = 0; i < values.length; i++ ) {
    	            		sanitizedValues[i] = sanitize(values[i]);
    	            	}
    	            	// Lowercasing makes the exclusion check case-insensitive, using the
    	            	// default locale's rules.
    	            	String sanityKey = key.toLowerCase();
    	            	if (!sanityKey.equals(stringTable[9]))
    	            	{
    	            		// Names are sanitized as well, so two raw names that sanitize to the
    	            		// same text share one entry, and the one iterated last wins in
    	            		// HashMap's unspecified order.
    	            		params.put(sanitize(key), sanitizedValues);
    	            	}
    	            }
                }
	            sanitizedParams = params;
	        }
        }
        return sanitizedParams;
    }
    private Map<String, String[]> sanitizedParams;

    /**
     * Strips unsafe patterns from a parameter name or value.
     */
	private String sanitize(String unsafe) {
		if (!URLUTF8Encoder.isBypassed()) {
			if (unsafe == null) {
				return null;
			}
			// NFD splits precomposed characters into a base letter plus combining marks, for
			// example "é" into "e" followed by U+0301, so the patterns below see the base letter.
			unsafe = Normalizer.normalize(unsafe, Normalizer.Form.NFD);
		}
        unsafe = unsafe.replaceAll("", "");
        // Each pattern is compiled on every call and applied to the previous result in this fixed
        // order, so removing one match can join text that a later pattern then matches; DOTALL
        // lets '.' cross line breaks.
        unsafe = Pattern.compile(stringTable[2], Pattern.CASE_INSENSITIVE).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[4], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[0], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[3], Pattern.CASE_INSENSITIVE).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[10], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[5], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[6], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[8], Pattern.CASE_INSENSITIVE).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[1], Pattern.CASE_INSENSITIVE).matcher(unsafe).replaceAll("");
        unsafe = Pattern.compile(stringTable[7], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(unsafe).replaceAll("");
        return unsafe;
    }

	private static final String[] stringTable;

	// Decodes the encoded string table.
	static {
		// Fills the 11 slots in order, one per segment read from data, in two passes with
		// different keys and starting lengths.
		String[] strings = new String[11];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 23;
		int position = -1;
		int key = 103;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] item = data.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < item.length; i++) {
				int ch;
				switch (i % 7) {
					case 0: ch = 56; break;
					case 1: ch = 70; break;
					case 2: ch = 109; break;
					case 3: ch = 109; break;
					case 4: ch = 92; break;
					case 5: ch = 111; break;
					default: ch = 10; break;
				}
				// Each char is XORed with key ^ ch, where ch cycles over seven values by index;
				// for example index 0 uses 103 ^ 56 = 95.
				item[i] = (char) (item[i] ^ (key ^ ch));
			}
			strings[count++] = new String(item).intern();
			position += segmentLength;
			if (position < dataLength) {
				// The char just after a segment holds the next segment's length, so lengths sit
				// inline in the data.
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = 8;
			position = -1;
			key = 7;
			lastPart = true;
		}
		stringTable = strings;
	}
}
