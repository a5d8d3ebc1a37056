/*
 * Logs two custom analytics events through the Facebook AppEventsLogger, each with a small Bundle
 * of string parameters: a more-apps install with the app's name and package, and a native ad with
 * its place.
 */
package org.talbevan.droidvault.app;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.talbevan.droidvault.objects.LocalMoreAppsItem;

public class DroidEvents {
    public static final  String NATIVE_AD = "Admob Native Ad";
    public static final String EVENT_MORE_APP = "More App Install";

    private static Bundle getMoreAppBundle(LocalMoreAppsItem moreAppsItem) {

        Bundle bundle = new Bundle();
        bundle.putString("App Name",moreAppsItem.getAppName());
        // The Package parameter holds the value of getAppUrl.
        bundle.putString("Package",moreAppsItem.getAppUrl());
        return bundle;
    }

    private static Bundle getNativeAdBundle(String place) {
        Bundle bundle = new Bundle();
        bundle.putString("Place",place);
        return bundle;
    }

    public static void logMoreEvent(LocalMoreAppsItem moreAppsItem,Context context) {
        // A new logger is built from the given context on each call.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(EVENT_MORE_APP, getMoreAppBundle(moreAppsItem));
    }

    public static void logNativeAd(Context context,String place) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(NATIVE_AD, getNativeAdBundle(place));
    }
}
