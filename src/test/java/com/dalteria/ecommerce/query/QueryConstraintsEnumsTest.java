package com.dalteria.ecommerce.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dalteria.ecommerce.model.ProductEntityType;
import com.fasterxml.jackson.databind.ObjectMapper;

class QueryConstraintsEnumsTest {

	@Test
	void valuesReadFromModelAnswersAreTolerated() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(QueryConstraints$QueryType.COMPARISON, mapper.readValue("\"comparison\"", QueryConstraints$QueryType.class));
		assertEquals(QueryConstraints$QueryType.PRODUCT_SEARCH, mapper.readValue("\"chit-chat\"", QueryConstraints$QueryType.class));
		assertEquals(QueryConstraints$PriceRange$BudgetLevel.MID_RANGE,
				mapper.readValue("\"mid-range\"", QueryConstraints$PriceRange$BudgetLevel.class));
		assertNull(QueryConstraints$PriceRange$BudgetLevel.fromValue("cheapish"));
		assertEquals(ProductEntityType.USE_CASE, ProductEntityType.fromValue("Use_Case"));
		assertNull(ProductEntityType.fromValue("gadget"));
	}
}
