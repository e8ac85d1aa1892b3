/*
 * Wraps one message string, given at construction and readable through getMessage.
 */
package com.dalteria.api.restjson.collection;

public class SuccessResponse {


    private String message;

    public SuccessResponse(String message){
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
