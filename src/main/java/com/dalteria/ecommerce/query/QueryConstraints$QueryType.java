package com.dalteria.ecommerce.query;

import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonCreator;

/** What a product query asks for; an unknown value read from JSON is a product search. */
public enum QueryConstraints$QueryType {
    PRODUCT_SEARCH, COMPARISON, RECOMMENDATION, INFORMATIONAL;

    @JsonCreator
    public static QueryConstraints$QueryType fromValue(String value) {
        if (value != null) {
            String wanted = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (QueryConstraints$QueryType type : values()) {
                if (type.name().equals(wanted)) {
                    return type;
                }
            }
        }
        return PRODUCT_SEARCH;
    }
}
