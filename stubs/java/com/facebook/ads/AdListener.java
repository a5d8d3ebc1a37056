/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service whose SDK no registry
 * serves. It has no ads to give: every load ends in AdListener.onError with AdError.NO_FILL.
 */
package com.facebook.ads;

/** Told on the main thread how a load ended, and of clicks on a shown ad. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
