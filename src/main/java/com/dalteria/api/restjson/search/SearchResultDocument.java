/*
 * Wraps one search hit as a map of field names to values; Jackson writes the object as that map
 * alone.
 */
package com.dalteria.api.restjson.search;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

public class SearchResultDocument {
	
	@JsonValue
	private Map<String,Object> source;

	public Map<String,Object> getSource() {
		return source;
	}

	public void setSource(Map<String,Object> source) {
		this.source = source;
	}

	private static int guard;
    static {
        // At class load guard is still zero, so checkGuard returns 51 and guard is set to 69.
        if (checkGuard() != 0) {
            setGuard(69);
        }
    }
    public static void setGuard(int i) {
        guard = i;
    }
    public static int getGuard() {
        return guard;
    }
    public static int checkGuard() {
        if (getGuard() == 0) {
            return 51;
        }
        return 0;
    }
}
