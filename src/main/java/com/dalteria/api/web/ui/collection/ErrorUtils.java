/*
 * Pairs a per-instance success flag and message, with success starting false, with one static
 * error code that every instance and caller shares.
 */
package com.dalteria.api.web.ui.collection;

public class ErrorUtils {

    private boolean success = false;
    private String msg;
    private static int errorCode;

    static {
        if (getErrorCode() != 0) {
            setErrorCode(95);
        }
    }

    public ErrorUtils() {
        super();
    }
    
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

    public static void setErrorCode(int errorCode) {
        ErrorUtils.errorCode = errorCode;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns 3 when the shared code is 0, and 0 for any other code.
     */
    public static int resolveStatus() {
        if (getErrorCode() == 0) {
            return 3;
        }
        return 0;
    }
}
