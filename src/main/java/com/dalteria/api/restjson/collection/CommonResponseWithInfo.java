/*
 * Extends CommonResponse with a map of extra details sent alongside the status code and message.
 */
package com.dalteria.api.restjson.collection;

import java.util.HashMap;
import java.util.Map;

public class CommonResponseWithInfo extends CommonResponse {

    private Map<String, Object> info = new HashMap<String, Object>();

    public CommonResponseWithInfo() {
    }

    /**
     * Passes status last to the parent constructor, reordering the arguments; the given map
     * replaces the default empty one, even when null.
     */
    public CommonResponseWithInfo(Boolean status, int stausCode, String message, Map<String, Object> info) {
        super(stausCode, message, status);
        this.info = info;
    }

    /**
     * Sets the inherited fields directly and does not set status.
     */
    public CommonResponseWithInfo(int statusCode, String message, Map<String, Object> info) {
        this.statusCode = statusCode;
        this.message = message;
        this.info = info;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

}
