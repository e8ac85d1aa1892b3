/*
 * Extends the shared status response with an optional data payload of any type; the class-level
 * NON_NULL setting makes Jackson leave data out of the JSON whenever it is null.
 */
package com.dalteria.searchai.smartfaq;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.api.restjson.collection.CommonResponse;

/**
 * Response wrapper for Smart FAQ Generator APIs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmartFAQGeneratorResponse extends CommonResponse {

    private Object data;

    public SmartFAQGeneratorResponse() {
        super();
    }

    /**
     * Leaves data null, so responses built here serialize with no data field.
     */
    public SmartFAQGeneratorResponse(int statusCode, String message, boolean success) {
        super(statusCode, message, success);
    }

    public SmartFAQGeneratorResponse(int statusCode, String message, boolean success, Object data) {
        super(statusCode, message, success);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
