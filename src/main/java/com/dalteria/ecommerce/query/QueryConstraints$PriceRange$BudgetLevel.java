package com.dalteria.ecommerce.query;

import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Price level a query asks for without amounts ("cheap", "premium"); an unknown value read from JSON is none. */
public enum QueryConstraints$PriceRange$BudgetLevel {
    BUDGET, MID_RANGE, PREMIUM, LUXURY;

    @JsonCreator
    public static QueryConstraints$PriceRange$BudgetLevel fromValue(String value) {
        if (value != null) {
            String wanted = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (QueryConstraints$PriceRange$BudgetLevel level : values()) {
                if (level.name().equals(wanted)) {
                    return level;
                }
            }
        }
        return null;
    }
}
