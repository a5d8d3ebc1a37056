/*
 * Hosts the vault's navigation drawer and swaps the main content fragment for each drawer item. On
 * every creation it opens AppLockPinActivity with type 4 to ask for the PIN when a password
 * exists, or otherwise shows a non-cancelable dialog that starts PIN creation with type 0. It also
 * starts or stops AppLockService from the app-lock setting and the password. A Facebook share
 * dialog sets a shared flag that, together with a launch counter kept in SettingUtils, decides
 * whether a share request appears when the photo section opens. Unlock results feed an ad counter,
 * and every activity result is also passed to the Facebook callback manager.
 */
package org.talbevan.droidvault.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.applock.AppLockService;
import org.talbevan.droidvault.commons.SecurityQuestionDialog;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.fragments.AboutFragment;
import org.talbevan.droidvault.fragments.ApplockFragment;
import org.talbevan.droidvault.fragments.BaseFragment;
import org.talbevan.droidvault.fragments.ContactlockFragment;
import org.talbevan.droidvault.fragments.PhotolockFragment;
import org.talbevan.droidvault.fragments.SettingsFragment;
import org.talbevan.droidvault.fragments.VideolockFragment;
import org.talbevan.droidvault.objects.LocalMoreAppsItem;
import org.talbevan.droidvault.privacy.AppLockPinActivity;

/**
 * Main holder of application
 * it will display navigation drawer and perform operation accordingly.
 */
public class MainActivity extends AppCompatAdActivity
        implements NavigationView.OnNavigationItemSelectedListener, SecurityQuestionDialog.SecurityDialogResult {

    PhotoLockApp application;
    private NavigationView mDrawer;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    /**
     * Stays false through the first onResume after onCreate, so the checks in onResume run only on
     * later resumes.
     */
    boolean isSecondResume = false;

    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mUserSawDrawer = false;
    /**
     * Saved and restored, but after recreation currentFragment stays null until the user picks an
     * item, so the instanceof guards in navigate then let any item replace the restored fragment.
     */
    private int mSelectedId;
    BaseFragment currentFragment;

    //private Variables
    private static final String FIRST_TIME = "first_time";
    private static final String SELECTED_ITEM_ID = "selected_item_id";
    /**
     * Result of PIN creation; it falls into the default branch of onActivityResult.
     */
    private static final int REQUEST_CODE_ENABLE = 11;
    /**
     * Result of PIN entry; only this code advances the unlock ad counter.
     */
    private static final int REQUEST_CODE_UNLOCK = 22;

    //Identify the counter after which we will display add
    private final static int UNLOCK_COUNTER_MAX = 5;
    private final static int UNLOCK_AD_COUNT_MAX = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only logs signing key hashes; nothing else depends on it.
        generateHash();

        application = (PhotoLockApp) getApplication();

        // Any non-null password, even an empty one, sends the user to the PIN screen; null means
        // no PIN exists yet.
        if (application.getPassword() != null) {
            Intent intent = new Intent(getApplicationContext(), AppLockPinActivity.class);
            intent.putExtra("type", 4);
            this.startActivityForResult(intent, REQUEST_CODE_UNLOCK);
        } else {
            setPasswordDialog();
        }

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.primary_text));
        setSupportActionBar(mToolbar);
        mDrawer = (NavigationView) findViewById(R.id.main_drawer);
        mDrawer.setNavigationItemSelectedListener(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();


        // On the very first launch the drawer is opened to reveal it and the preference is
        // written, so later launches start with it closed.
        if (!didUserSeeDrawer()) {
            showDrawer();
            markDrawerSeen();
        } else {
            hideDrawer();
        }

        mSelectedId = savedInstanceState == null ? R.id.photo_lock_drawer_item
                : savedInstanceState.getInt(SELECTED_ITEM_ID);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            currentFragment = new ApplockFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.main_screen_container, currentFragment, ApplockFragment.class.getName())
                    .commit();
        }
        // The lock service runs only when the app-lock setting is on and the password is
        // non-empty; otherwise it is stopped.
        if (!SettingUtils.getIsAppLockEnable(this) || TextUtils.isEmpty(application.getPassword()))
            AppLockService.stop(this, AppLockService.class);
        else
            AppLockService.forceRestart(this);

        // this is facebook implementation
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Only a successful share sets the flag that stops both the launch counter in onResume and
        // the share prompt in navigate.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

                SettingUtils.setuserShareApp(MainActivity.this);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });
        mDrawerLayout.findViewById(R.id.drawer_header_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counts cached LocalMoreAppsItem records in the Parse local datastore; the count
                // runs synchronously on the main thread, and a ParseException is only logged, with
                // no toast.
                ParseQuery<LocalMoreAppsItem> query = LocalMoreAppsItem.getQuery();
                query.fromLocalDatastore();


                int count = 0;
                try {
                    count = query.count();
                    if (count > 0)
                        startActivity(new Intent(MainActivity.this, ActivityMore.class));
                    else
                        Toast.makeText(MainActivity.this, "App is not prepaired for more apps now.please try later", Toast.LENGTH_SHORT).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        // The first resume after onCreate is skipped; later ones, such as returning from the PIN
        // screen, prompt for a security question if none is set and count a launch until the user
        // has shared.
        if (isSecondResume) {

            if (!SettingUtils.isSecurityQuestionAdded(this))
                SecurityQuestionDialog.open(this, this, false);

            if (!SettingUtils.isUserShareApp(this)) {
                SettingUtils.increaseAppLaunch(this);
            }
        }
        isSecondResume = true;


    }


    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Non-cancelable, so the only way forward is to create a PIN: the stored password is reset,
     * then the PIN screen opens in type 0.
     */
    public void setPasswordDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.cancelable(false);
        builder.title("Security Alert !!");
        builder.content("please create a pin code to lock application");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                application.resetPassword();
                Intent intent = new Intent(getApplicationContext(), AppLockPinActivity.class);
                intent.putExtra("type", 0);
                MainActivity.this.startActivityForResult(intent, REQUEST_CODE_ENABLE);
                dialog.dismiss();
            }
        });
        builder.positiveText(R.string.lock_mode_positive_ok);
        builder.show();
    }

    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    private boolean didUserSeeDrawer() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Defaults to false, so a fresh install counts as not having seen the drawer.
        mUserSawDrawer = prefs.getBoolean(FIRST_TIME, false);
        return mUserSawDrawer;
    }


    private void markDrawerSeen() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mUserSawDrawer = true;
        preferences.edit().putBoolean(FIRST_TIME, mUserSawDrawer).apply();
    }

    private void showDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    private void hideDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }


    /**
     * This method will navigate according to fragment to selected items
     *
     * @param itemId selected drawer item id
     */
    private void navigate(int itemId) {

        // Closes the drawer for the four lock items even when that item is already shown; About,
        // More and Settings close it only inside their own branches.
        if (itemId == R.id.app_lock_drawer_item || itemId == R.id.photo_lock_drawer_item
                || itemId == R.id.video_lock_drawer_item || itemId == R.id.contact_lock_drawer_item)
            mDrawerLayout.closeDrawer(GravityCompat.START);


        // Each instanceof guard keeps reselecting the current section from rebuilding its
        // fragment.
        if (itemId == R.id.app_lock_drawer_item && !(currentFragment instanceof ApplockFragment)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);

            currentFragment = new ApplockFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, ApplockFragment.class.getName())
                    .commit();

        } else if (itemId == R.id.photo_lock_drawer_item && !(currentFragment instanceof PhotolockFragment)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            currentFragment = new PhotolockFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, PhotolockFragment.class.getName())
                    .commit();
            // The share request appears when a security question exists, the launch counter is
            // above 5 and the user has not shared, e.g. on the sixth counted launch.
            if (SettingUtils.isSecurityQuestionAdded(this) && SettingUtils.getAppLaunchCounter(this) > 5 && !SettingUtils.isUserShareApp(this))
                confirmUserBeforeShare();


        } else if (itemId == R.id.video_lock_drawer_item && !(currentFragment instanceof VideolockFragment)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            currentFragment = new VideolockFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, VideolockFragment.class.getName())
                    .commit();

        } else if (itemId == R.id.contact_lock_drawer_item && !(currentFragment instanceof ContactlockFragment)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            currentFragment = new ContactlockFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, ContactlockFragment.class.getName())
                    .commit();
        } else if (itemId == R.id.drawer_about_item && !(currentFragment instanceof AboutFragment)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            currentFragment = new AboutFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, AboutFragment.class.getName())
                    .commit();
        } else if (itemId == R.id.drawer_more_item) {
            // More apps opens a separate activity instead of a fragment and has no guard, so it
            // runs on every tap; it uses the same local count check as the header logo.
            mDrawerLayout.closeDrawer(GravityCompat.START);

            ParseQuery<LocalMoreAppsItem> query = LocalMoreAppsItem.getQuery();
            query.fromLocalDatastore();


            int count = 0;
            try {
                count = query.count();
                if (count > 0)
                    startActivity(new Intent(this, ActivityMore.class));
                else
                    Toast.makeText(this, "App is not prepaired for more apps now.please try later", Toast.LENGTH_SHORT).show();
            } catch (ParseException e) {
                e.printStackTrace();
            }


        } else if (itemId == R.id.drawer_setting_item) {
            // Settings has no instanceof guard, so reselecting it replaces it with a fresh
            // instance.
            mDrawerLayout.closeDrawer(GravityCompat.START);
            currentFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_screen_container, currentFragment, SettingsFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        mSelectedId = menuItem.getItemId();
        navigate(mSelectedId);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_ITEM_ID, mSelectedId);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the photo fragment can then consume back by returning
        // true from onBackpress before the activity handles it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (currentFragment != null && currentFragment instanceof PhotolockFragment && currentFragment.onBackpress()) {
            return;
        } else
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_UNLOCK:


                // increaseUnLockAdCounter returns the new count, so the ad shows on the sixth
                // unlock and the count restarts; resultCode is not checked.
                if (SettingUtils.increaseUnLockAdCounter(this) > UNLOCK_COUNTER_MAX) {
                    displayAd();
                    SettingUtils.resetUnlockAdCount(this);
                }

                break;
            default:
                break;
        }
        // Forwarding every result lets the share dialog's callbacks fire.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void securityQuestionUpdated(String question, String answer) {

    }

    @Override
    public void securityQuestionCompared(boolean isVerified) {

    }

    /**
     * Not cancelable: Done opens the share dialog, while Not now resets the launch counter to 0,
     * so the request returns only after more than five further counted launches.
     */
    public void confirmUserBeforeShare() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.cancelable(false);
        builder.title("Support Request !!");

        builder.content("Please recommend us on facebook to promote our freemium work.It just take few moments");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                dialog.dismiss();
                openShareLink();


            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                SettingUtils.setAppLaunchCount(MainActivity.this, 0);
                dialog.dismiss();
            }
        });
        builder.positiveText(R.string.done).positiveColor(getResources().getColor(R.color.primary));
        builder.negativeColor(getResources().getColor(R.color.accent));
        builder.negativeText(R.string.not_now);
        builder.show();
    }

    /**
     * Complete facebook implementation.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Shares the app link through the facebook share dialog.
     */
    public void openShareLink() {

        // When the share dialog cannot show link content, nothing happens and the shared flag
        // stays unset.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription(
                            "Feel free about your secrets. " + getString(R.string.app_name) + " will take care of it." + " It gives all in one security packs FREE forever.")
                    .setImageUrl(Uri.parse("http://s14.postimg.org/olouh0fpt/icon.png"))
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=org.talbevan.droidvault"))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * generateHash() will  fetch key hash for facebook implementation
     */
    public void generateHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {

        }
    }
}
