/*
 * Holds an overview outcome: status, error text and chunk maps.
 */
package com.dalteria.searchai.search;

import java.util.List;
import java.util.Map;

record AIOverviewResult(int status, String error, List<Map<String, Object>> chunks) {
}
