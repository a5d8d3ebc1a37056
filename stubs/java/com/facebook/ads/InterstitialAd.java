/*
 * Stand-in for Facebook Audience Network (com.facebook.ads), an ad service whose SDK no registry
 * serves. It has no ads to give: every load ends in AdListener.onError with AdError.NO_FILL.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Asks for an ad; the answer, always no fill, reaches the listener on the main thread. */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Shows the loaded ad; with no ad loaded there is nothing to show. */
    public boolean show() {
        return false;
    }

    /** Drops the listener, so an answer still on its way is not delivered. */
    public void destroy() {
        listener = null;
    }
}
