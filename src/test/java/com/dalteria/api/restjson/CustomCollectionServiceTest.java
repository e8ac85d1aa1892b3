package com.dalteria.api.restjson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dalteria.api.restjson.collection.CommonResponse;

class CustomCollectionServiceTest {

    @Test
    void malformedRequestsAreRejectedBeforeAnyCollectionIsTouched() {
        assertEquals(400, CustomCollectionService.addDocument("", "api").getStatus());
        assertEquals(400, CustomCollectionService.clearCollection("not json", "api").getStatus());
        var missingId = CustomCollectionService.deleteDocument("{\"uid\":\"a\"}", "api");
        assertEquals(400, missingId.getStatus());
        assertEquals("Invalid request: collectionId is missing", ((CommonResponse) missingId.getEntity()).getMessage());
    }
}
