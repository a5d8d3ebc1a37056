package org.talbevan.droidvault.activity;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Base of the screens that show a full-screen ad at times through displayAd().
 */
public abstract class AppCompatAdActivity extends AppCompatActivity {

    private static final String INTERSTITIAL_PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    private InterstitialAd interstitialAd;

    /**
     * Asks the ad network for an interstitial and shows it once it has loaded; when none comes the
     * screen stays as it is.
     */
    public void displayAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, INTERSTITIAL_PLACEMENT_ID);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                ((InterstitialAd) ad).show();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("displayAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
