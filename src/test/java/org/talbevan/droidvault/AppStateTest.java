/*
 * Tests the state that PhotoLockApp keeps for every screen: the PIN read from the default
 * preferences and its reset, an image cache keyed by URL, and the unlock count in "allSettings"
 * that leads to an ad request on the sixth unlock. startApp launches MainActivity and runs the
 * pending main-looper tasks, so its first decision, the unlock screen or the PIN dialog, has been
 * made.
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: PhotoLockApp's one PIN and image cache, and the unlock count behind ads. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    private PhotoLockApp app;

    @Before
    public void setUp() {
        app = (PhotoLockApp) Device.setUp();
    }

    private static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void pinKeptUntilForgotten() {
        // The PIN screen saved it earlier.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "2580").commit();
        assertEquals("2580", app.getPassword());
        app.resetPassword();
        assertNull(app.getPassword());
        // Without a PIN the next start asks for a new one instead of unlocking.
        MainActivity main = startApp();
        // Without a PIN no unlock activity starts, and a dialog titled "Security Alert !!" is
        // shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Security Alert !!",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void cacheSavedReadAndRemoved() throws Exception {
        String url = "file:///sdcard/.vault/photo.jpg";
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6 by 4 PNG lets the test check that the cached bitmap decodes to the same size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Nothing is cached under the URL before saveToCache.
        assertNull(app.getCacheImage(url));
        assertTrue(app.saveToCache(url, new ByteArrayInputStream(png.toByteArray()), null));
        Bitmap cached = app.getCacheImage(url);
        assertNotNull(cached);
        assertEquals(6, cached.getWidth());
        assertEquals(4, cached.getHeight());
        app.removeFromCache(url);
        // After removeFromCache the same URL gives null again.
        assertNull(app.getCacheImage(url));
    }

    @Test
    public void sixthUnlockAsksForAdAndResetsCount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "2580").commit();
        MainActivity main = startApp();
        // With a PIN, the activity MainActivity starts is the unlock screen. Its intent is reused
        // to deliver six OK results.
        Intent unlock = shadowOf(main).getNextStartedActivity();
        for (int i = 1; i <= 6; i++) {
            // Before each result no "displayAdError" log exists, so the first five unlocks only
            // add to the count.
            assertTrue(ShadowLog.getLogsForTag("displayAdError").isEmpty());
            shadowOf(main).receiveResult(unlock, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The ad stand-in has none to give: the request ends in the screen's error log.
        assertEquals(1, ShadowLog.getLogsForTag("displayAdError").size());
        // After the sixth unlock the count under "unlockAdKey" is back to 0; -1 would mean nothing
        // is stored.
        assertEquals(0, app.getSharedPreferences("allSettings", Context.MODE_PRIVATE).getInt("unlockAdKey", -1));
    }
}
