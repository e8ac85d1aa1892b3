/*
 * Holds an outcome flag, false until setSuccess(true), and a message, with no behavior beyond its
 * accessors.
 */
package com.dalteria.api.web.ui.collection;

public class AmazonS3ErrorUtils {

    private boolean success = false;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
