/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service whose SDK no registry
 * serves. It has no ads to give: every load ends in AdListener.onError with AdError.NO_FILL.
 */
package com.facebook.ads;

/** Why an ad did not load. */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
