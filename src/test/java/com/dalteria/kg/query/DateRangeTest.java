package com.dalteria.kg.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalteria.kg.query.DocumentQueryConstraints.DateRange;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DateRangeTest {
    private static final LocalDate TODAY = LocalDate.of(2024, 5, 15); // a Wednesday

    private static DateRange relative(String expression) {
        return new DateRange(null, null, expression, null).toAbsolute(TODAY);
    }

    @Test
    void turnsRelativeExpressionsIntoDatesUpToToday() {
        assertEquals(new DateRange("2024-04-15", "2024-05-15", null, "last 30 days"), relative("last 30 days"));
        assertEquals(new DateRange("2024-05-01", "2024-05-15", null, "This Month"), relative("This Month"));
        assertEquals(new DateRange("2023-01-01", "2023-12-31", null, "last year"), relative("last year"));
        assertEquals(new DateRange("2024-05-06", "2024-05-12", null, "previous week"), relative("previous week"));
        DateRange unknown = new DateRange(null, null, "after the merger", null);
        assertSame(unknown, unknown.toAbsolute(TODAY));
    }
}
