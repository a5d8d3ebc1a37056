/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service whose SDK no registry
 * serves. It has no ads to give: every load ends in AdListener.onError with AdError.NO_FILL.
 */
package com.facebook.ads;

/** An ad that can be asked for. */
public interface Ad {
    void loadAd();
}
