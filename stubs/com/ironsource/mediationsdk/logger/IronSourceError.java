// Stand-in for the ad SDK's error, which no package registry serves.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public static final int ERROR_NO_NETWORK = 1;

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
