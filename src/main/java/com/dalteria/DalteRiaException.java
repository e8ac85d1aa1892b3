/*
 * Checked exception whose constructors pass straight to Exception. It also holds a static, mutable
 * string-table reference that ApplicationException and SBLogger-related code read and replace
 * through the static getter and setter.
 */
package com.dalteria;

import com.dalteria.index.SBLogger;

public class DalteRiaException extends Exception {
    private static String[] strings;

    public DalteRiaException() {
    }

    public DalteRiaException(String message) {
        super(message);
    }

    public DalteRiaException(String message, Throwable cause) {
        super(message, cause);
    }

    public DalteRiaException(Throwable cause) {
        super(cause);
    }

    protected DalteRiaException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);

        // Only this four-argument constructor touches the shared table: it installs a five-slot
        // array when SBLogger holds none.
        if (SBLogger.getStrings() == null) {
            setStrings(new String[5]);
        }

    }

    public static String[] getStrings() {
        return strings;
    }

    public static void setStrings(String[] strings) {
        DalteRiaException.strings = strings;
    }

    static {
        if (getStrings() != null) {
            setStrings(new String[5]);
        }

    }
}
