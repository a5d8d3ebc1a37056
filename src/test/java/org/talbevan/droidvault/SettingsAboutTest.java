/*
 * Tests the settings and about sections reached from the drawer. Each test starts MainActivity,
 * optionally with a stored PIN, and picks a drawer item. It then clicks rows and checks the
 * intents the activity started, the toasts it showed, and the values SettingUtils or the device
 * policy manager report. Started intents come from Robolectric's queue, so open first drains
 * everything the start itself queued. Switching to another section and back rebuilds a section, so
 * it rereads stored state such as the admin status or the saved question.
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.widget.LikeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.app.UninstallReceiver;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.privacy.AppLockPinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and About, from the launcher through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = Device.setUp();
    }

    /** Starts the app as the launcher does (with a PIN set earlier, or none) and opens a drawer item. */
    private void open(boolean withPin, int drawerItem) {
        if (withPin) {
            // Without this PIN the start takes the first-start path and the settings subtitle
            // reads as if no PIN is set.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        navigate(drawerItem);
        // Forget what the start itself opened (the unlock screen).
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    private void navigate(int drawerItem) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.main_drawer);
        // Selecting an item through the activity's own listener swaps the shown section, as
        // tapping it in the drawer would.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(drawerItem));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        row(id).performClick();
        idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        // Share and mail rows wrap their intent in a chooser; the helper asserts the wrapper and
        // returns the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertMarket(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Store rows open a market details URI for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void preventUninstallRequestsAndRemovesDeviceAdmin() {
        open(true, R.id.drawer_setting_item);
        ComponentName admin = new ComponentName(activity, UninstallReceiver.class);
        // Turning the switch on asks the system to add UninstallReceiver as device admin.
        row(R.id.prevent_setting_view).findViewById(R.id.setting_switch).performClick();
        Intent request = next();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user accepts: the device now holds the receiver as admin; Settings shows it on.
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Simulates the user accepting the request by marking the receiver as an active admin.
        shadowOf(dpm).setActiveAdmin(admin);
        navigate(R.id.drawer_about_item);
        // Leaving and reopening settings makes the switch reread the admin state, so it shows on.
        navigate(R.id.drawer_setting_item);
        View adminSwitch = row(R.id.prevent_setting_view).findViewById(R.id.setting_switch);
        assertTrue(((Checkable) adminSwitch).isChecked());
        // Turning the switch off removes the admin directly, without starting any screen.
        adminSwitch.performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(null, next());
    }

    @Test
    public void setPasswordOpensPinScreenAndSubtitleReadsEnabled() {
        open(false, R.id.drawer_setting_item);
        TextView subtitle = (TextView) row(R.id.set_password_view).findViewById(R.id.setting_sub_title);
        // With no PIN stored, the subtitle asks for one.
        assertEquals("pin code required", subtitle.getText().toString());
        click(R.id.set_password_view);
        Intent pinIntent = next();
        assertEquals(AppLockPinActivity.class.getName(), pinIntent.getComponent().getClassName());
        // Setting a password opens the PIN screen in its creation type, 0.
        assertEquals(0, pinIntent.getIntExtra("type", -1));

        AppLockPinActivity pin = Robolectric.buildActivity(AppLockPinActivity.class, pinIntent).setup().get();
        // The same four digits are entered twice because creation asks for confirmation.
        for (int round = 0; round < 2; round++) {
            for (int digit : new int[]{R.id.pin_code_button_5, R.id.pin_code_button_2,
                    R.id.pin_code_button_8, R.id.pin_code_button_0}) {
                pin.findViewById(digit).performClick();
            }
        }
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The subtitle only updates once the PIN screen's OK result reaches the main screen.
        shadowOf(activity).receiveResult(pinIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals("pin code enabled", subtitle.getText().toString());
        // The digits 5, 2, 8, 0 were saved as the PIN "5280".
        assertEquals("5280", ((PhotoLockApp) app).getPassword());
    }

    @Test
    public void securityQuestionRowSavesAnAnswer() {
        open(true, R.id.drawer_setting_item);
        // The security question row opens the same set-question dialog the main screen shows on
        // resume.
        click(R.id.security_question_view);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set security question", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.getCustomView().findViewById(R.id.answer_edit)).setText("Rex");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Security question added", ShadowToast.getTextOfLatestToast());
        assertTrue(SettingUtils.isSecurityQuestionAdded(activity));
        assertFalse(dialog.isShowing());
        navigate(R.id.drawer_about_item);
        // Rebuilding the section shows the saved state in the row's subtitle.
        navigate(R.id.drawer_setting_item);
        assertEquals(activity.getString(R.string.security_ques_added), ((TextView) row(R.id.security_question_view)
                .findViewById(R.id.setting_sub_title)).getText().toString());
    }

    @Test
    public void settingsSwitchesStoreAndRowsSendIntents() {
        open(true, R.id.drawer_setting_item);
        // App lock counts as on until switched off; with a PIN the switch shows it on.
        View appLock = row(R.id.app_lock_setting_view).findViewById(R.id.setting_switch);
        // With a PIN stored and app lock never switched off, the switch starts checked.
        assertTrue(((Checkable) appLock).isChecked());
        appLock.performClick();
        // Each click flips the stored app-lock flag, off and then back on.
        assertFalse(SettingUtils.getIsAppLockEnable(activity));
        appLock.performClick();
        assertTrue(SettingUtils.getIsAppLockEnable(activity));
        row(R.id.screen_off_view).findViewById(R.id.setting_switch).performClick();
        // Screen-off lock starts off, so one click stores it as on.
        assertTrue(SettingUtils.getIsScreenOffLock(activity));

        click(R.id.rate_view);
        assertMarket(next());
        click(R.id.share_view);
        Intent shared = chosen(next());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text ends with this app's store details link.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void aboutShowsVersionLikeAndSharesOnFacebook() throws Exception {
        open(true, R.id.drawer_about_item);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The version row shows the package versionName with a leading "v".
        assertEquals("v" + info.versionName, ((TextView) row(R.id.app_version)).getText().toString());
        // Pins the expected text for this build to "v1.0".
        assertEquals("v1.0", ((TextView) row(R.id.app_version)).getText().toString());
        assertTrue(row(R.id.page_like) instanceof LikeView);

        click(R.id.about_facebook);
        Intent fb = next();
        // The sharing button starts the SDK's own activity rather than a chooser.
        assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
        // The link sits inside nested bundles of the extras, so they are flattened before
        // searching.
        assertTrue(describe(fb.getExtras()).contains("https://www.facebook.com/samplepage"));
    }

    @Test
    public void aboutGooglePlusShareNeedsTheApp() {
        open(true, R.id.drawer_about_item);
        click(R.id.about_google);
        // Without the package installed, the row only shows a toast and starts nothing.
        assertEquals("Googple+ not installed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());

        // Registers the package with the package manager, so the same click now shares.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.apps.plus");
        click(R.id.about_google);
        Intent share = chosen(next());
        // The share is aimed at that package only and carries text naming this app.
        assertEquals("com.google.android.apps.plus", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }

    @Test
    public void aboutFeedbackPlayStoreAndShare() {
        open(true, R.id.drawer_about_item);
        click(R.id.about_ic_feedback);
        Intent mail = chosen(next());
        // Feedback opens a mail chooser whose first recipient is the support address.
        assertEquals("support@mailbox.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.about_google_paly_item);
        assertMarket(next());
        click(R.id.about_share);
        assertEquals(Intent.ACTION_SEND, chosen(next()).getAction());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, feedback is refused with a toast before any intent is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.about_ic_feedback);
        assertEquals("Internet Connection unavailable..!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());
    }

    @Test
    public void playStoreRowsWithoutAStoreSaySo() {
        open(true, R.id.drawer_about_item);
        // Makes startActivity fail when no activity resolves the intent, as on a device without a
        // store app.
        shadowOf(app).checkActivities(true);
        click(R.id.about_google_paly_item);
        assertEquals("Play Store not installed", ShadowToast.getTextOfLatestToast());
        navigate(R.id.drawer_setting_item);
        // Clears the earlier toast so the next check can only pass on a toast from the rate row.
        ShadowToast.reset();
        click(R.id.rate_view);
        assertEquals("Play Store not installed", ShadowToast.getTextOfLatestToast());
    }

    /** All values of a bundle, nested bundles included. */
    private static String describe(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Writes each entry as key=value; in keySet order, recursing into nested bundles so
            // their values appear inline.
            text.append(key).append('=').append(value instanceof Bundle ? describe((Bundle) value) : value).append(';');
        }
        return text.toString();
    }
}
