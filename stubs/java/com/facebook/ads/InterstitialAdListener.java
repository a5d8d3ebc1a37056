/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service whose SDK no registry
 * serves. It has no ads to give: every load ends in AdListener.onError with AdError.NO_FILL.
 */
package com.facebook.ads;

/** An AdListener that is also told when a full-screen ad is shown and closed. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
