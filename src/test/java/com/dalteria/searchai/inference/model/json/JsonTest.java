/*
 * Checks the JSON parser and writer used for safetensors-style headers. Object keys keep document
 * order. Integers become Long or BigInteger by size, decimals become BigDecimal by default and
 * JSON null becomes a shared sentinel. Pretty output parses back to an equal map, and compact
 * output reproduces the input text.
 */
package com.dalteria.searchai.inference.model.json;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {
    @Test
    void parsesSafetensorsStyleHeaderAndWritesItBack() {
        String text = "{\"__metadata__\":{\"format\":\"pt\"},\"w\":{\"dtype\":\"F32\",\"shape\":[2,3],"
                + "\"data_offsets\":[0,24]},\"x\":[1.5,-2e3,true,null,\"a\\\"\\u00e9\\n\",18446744073709551616]}";
        Map<String, Object> map = Json.parseMap(text);

        // Keys come back in the order the document gives them.
        assertEquals(List.of("__metadata__", "w", "x"), List.copyOf(map.keySet()));
        Map<?, ?> w = (Map<?, ?>) map.get("w");
        assertEquals(List.of(2L, 3L), w.get("shape"));
        List<?> x = (List<?>) map.get("x");
        assertEquals(new BigDecimal("1.5"), x.get(0));
        assertEquals(new BigDecimal("-2e3"), x.get(1));
        assertEquals(Boolean.TRUE, x.get(2));
        // JSON null maps to one shared instance rather than Java null, so identity is checked.
        assertSame(Json.Null.INSTANCE, x.get(3));
        assertEquals("a\"\u00e9\n", x.get(4));
        // 2^64 does not fit in a long, so it becomes a BigInteger.
        assertEquals(new BigInteger("18446744073709551616"), x.get(5));

        assertEquals(map, Json.parse(Json.stringify(map, true)));
        // Compact output matches the input except that é is written raw and -2e3 comes out in
        // BigDecimal form as -2E+3.
        assertEquals(text.replace("\\u00e9", "\u00e9").replace("-2e3", "-2E+3"), Json.stringify(map, false));
    }

    @Test
    void optionsSelectDoublesForDecimals() {
        // With BigDecimal switched off, 0.25 parses to a Double.
        Object value = Json.parse("[0.25]", Json.ParseOptions.defaults().decimalsAsBigDecimal(false));
        assertEquals(List.of(0.25), value);
    }
}
