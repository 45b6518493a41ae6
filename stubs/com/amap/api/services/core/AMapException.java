// Stand-in for the AMap search SDK (com.amap.api.services.core.AMapException).
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_INVALID_PARAMS = 1901;
    private final int errorCode;

    public AMapException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return getMessage(); }
}
