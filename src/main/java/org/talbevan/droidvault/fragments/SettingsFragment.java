/*
 * Builds and drives the settings screen. onViewCreated finds each row (title, subtitle and switch,
 * with the same ids in every row), fills its text and typefaces, and wires switches and clicks to
 * stored preferences, the lock service, device-admin activation, the PIN screen, the store page,
 * sharing and the more-apps screen. onResume re-reads the device-admin state into the prevent
 * switch and requests a new native ad. onActivityResult refreshes the PIN subtitle when the PIN
 * screen returns. All fields are assigned in onViewCreated, so onResume and onActivityResult
 * depend on it having run first.
 */
package org.talbevan.droidvault.fragments;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.parse.ParseException;
import com.parse.ParseQuery;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.ActivityMore;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.app.UninstallReceiver;
import org.talbevan.droidvault.applock.AppLockService;
import org.talbevan.droidvault.commons.SecurityQuestionDialog;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.commons.Utils;
import org.talbevan.droidvault.objects.LocalMoreAppsItem;
import org.talbevan.droidvault.privacy.AppLockPinActivity;

public class SettingsFragment  extends BaseFragment{

    /**
     * Row containers: since every row reuses the ids setting_title, setting_sub_title and
     * setting_switch, each child lookup must be done on its own row view, not on the fragment
     * root.
     */
    View appLockView,preventView;
    TextView appLockTitle;
    DevicePolicyManager devicePolicyManager;
    SwitchCompat appLockSwitch, preventSwitch;
    /**
     * Names UninstallReceiver as the device-admin component, used both to query active admin state
     * and to request activation.
     */
    ComponentName demoDeviceAdmin;
    PhotoLockApp application;
    TextView preventTitle, preventSubTitle;

    TextView screenOffTitle, screenOffSubTitle;
    TextView securityTitle, securitySubTitle;
    TextView setPasswordTitle, setPasswordSubTitle;

    TextView rateTitle, rateSubTitle;
    TextView shareTitle, shareSubTitle;
    TextView moreTitle, moreSubTitle;
    View screenOffView,securityView,setPasswordView;
    View rateView;
    View moreView,shareView;
    SwitchCompat screenOffSwitch;


    /**
     * The current ad; each loadNativeAd call replaces it after unregistering the previous ad's
     * view.
     */
    NativeAd nativeAd;
    View nativateAdView;
    TextView nativeAdTitle;
    TextView nativeAdBody;
    Button nativeAdCallToAction;
    ImageView nativeAdIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched once per view creation and shared by the prevent switch, onResume and
        // removeDeviceAdmin.
        devicePolicyManager = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        demoDeviceAdmin = new ComponentName(getActivity(), UninstallReceiver.class);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Settings");

        application =(PhotoLockApp)getActivity().getApplication();
        appLockView = view.findViewById(R.id.app_lock_setting_view);
        appLockTitle = (TextView)appLockView.findViewById(R.id.setting_title);
        appLockView.findViewById(R.id.setting_sub_title).setVisibility(View.GONE);
        appLockSwitch = (SwitchCompat)appLockView.findViewById(R.id.setting_switch);
        // Shows on only when the stored flag is set and a PIN exists, so a stored flag without a
        // PIN shows off. It is set before the listener below is attached, so opening the screen
        // does not restart or stop the service.
        appLockSwitch.setChecked(SettingUtils.getIsAppLockEnable(getActivity()) && application.getPassword() != null);
        appLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Lock is enabled only when turned on with a non-empty password. Any other case
                // stores it off, stops the service and forces the switch back off. When b was true, that
                // setChecked(false) fires this listener again with false, which runs the stop
                // branch a second time.
                if(b && !TextUtils.isEmpty(application.getPassword())){
                    SettingUtils.setIsAppLockEnable(getActivity(), b);
                    AppLockService.forceRestart(getActivity());
                }else{
                    SettingUtils.setIsAppLockEnable(getActivity(), false);
                    AppLockService.stop(getActivity(), AppLockService.class);
                    appLockSwitch.setChecked(false);
                }
            }
        });

        nativateAdView = view.findViewById(R.id.native_ad_view);

        preventView = view.findViewById(R.id.prevent_setting_view);
        preventTitle = (TextView)preventView.findViewById(R.id.setting_title);
        preventSubTitle = (TextView)preventView.findViewById(R.id.setting_sub_title);
        preventSwitch = (SwitchCompat)preventView.findViewById(R.id.setting_switch);

        // Initial state is set before the listener is attached, so opening the screen never
        // requests or removes admin rights.
        if(devicePolicyManager != null && devicePolicyManager.isAdminActive(demoDeviceAdmin)){
            preventSwitch.setChecked(true);
        }else{
            preventSwitch.setChecked(false);
        }
        // onResume also calls setChecked on this switch, and a real change fires this listener: if
        // activation was declined, on turns to off and removeDeviceAdmin runs for a component that
        // is not active.
        preventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // This only opens the system activation screen. onResume sets the switch
                    // back from the admin state the user picked there.
                    addDeviceAdmin();
                }else{
                    removeDeviceAdmin();
                }
            }
        });

        screenOffView = view.findViewById(R.id.screen_off_view);
        screenOffTitle = (TextView)screenOffView.findViewById(R.id.setting_title);
        screenOffSubTitle = (TextView)screenOffView.findViewById(R.id.setting_sub_title);
        screenOffSwitch = (SwitchCompat)screenOffView.findViewById(R.id.setting_switch);
        // Set before the listener is attached, so the initial value neither saves nor restarts the
        // service.
        screenOffSwitch.setChecked(SettingUtils.getIsScreenOffLock(getActivity()));

        screenOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle saves the value and restarts the lock service so it picks up the new
                // setting.
                SettingUtils.setIsScreenOffLock(getActivity(), b);
                AppLockService.restart(getActivity());
            }
        });

        securityView = view.findViewById(R.id.security_question_view);
        securityTitle = (TextView)securityView.findViewById(R.id.setting_title);
        securitySubTitle = (TextView)securityView.findViewById(R.id.setting_sub_title);
        securityView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        setPasswordView = view.findViewById(R.id.set_password_view);
        setPasswordTitle = (TextView)setPasswordView.findViewById(R.id.setting_title);
        setPasswordSubTitle = (TextView)setPasswordView.findViewById(R.id.setting_sub_title);
        setPasswordView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        // Only null counts as no PIN here. The lock switch listener also treats an empty string as
        // no PIN.
        if(application.getPassword() != null){
            setPasswordSubTitle.setText("pin code enabled");
        }else{
            setPasswordSubTitle.setText("pin code required");
        }

        setPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored PIN is cleared before the PIN screen opens, so leaving that screen
                // without finishing leaves no PIN at all.
                application.resetPassword();
                Intent intent = new Intent(getActivity(), AppLockPinActivity.class);
                intent.putExtra("type", 0);
                // The request code routes the result to onActivityResult, which re-reads the PIN
                // and updates this row's subtitle.
                startActivityForResult(intent, REQUEST_CODE_ENABLE);
            }
        });

        rateView = view.findViewById(R.id.rate_view);
        rateTitle = (TextView)rateView.findViewById(R.id.setting_title);
        rateSubTitle = (TextView)rateView.findViewById(R.id.setting_sub_title);
        rateView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        shareView = view.findViewById(R.id.share_view);
        shareTitle = (TextView)shareView.findViewById(R.id.setting_title);
        shareSubTitle = (TextView)shareView.findViewById(R.id.setting_sub_title);
        shareView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        moreView = view.findViewById(R.id.more_view);
        moreTitle = (TextView)moreView.findViewById(R.id.setting_title);
        moreSubTitle = (TextView)moreView.findViewById(R.id.setting_sub_title);
        moreView.findViewById(R.id.setting_switch).setVisibility(View.GONE);

        // Texts and typefaces are applied only after every row view has been looked up above.
        appLockTitle.setText(getString(R.string.enable_app_lock_title));
        preventTitle.setText(getString(R.string.prevent_uninstall_title));
        preventSubTitle.setText(getString(R.string.prevent_uninstall_sub_title));

        setPasswordTitle.setText(getString(R.string.set_password_title));
        screenOffTitle.setText(getString(R.string.screen_off_title));
        screenOffSubTitle.setText(getString(R.string.screen_off_sub_title));

        securityTitle.setText(getString(R.string.security_title));
        // The subtitle is read once here; it is not refreshed in onResume or onActivityResult
        // after the dialog saves an answer.
        securitySubTitle.setText(SettingUtils.isSecurityQuestionAdded(getActivity()) ? getString(R.string.security_ques_added) : getString(R.string.security_ques_required));

        rateTitle.setText(getString(R.string.rate_title));
        shareTitle.setText(getString(R.string.share_title));
        moreTitle.setText(getString(R.string.more_title));
        rateSubTitle.setText(getString(R.string.rate_sub_title));
        shareSubTitle.setText(getString(R.string.share_sub_title));
        moreSubTitle.setText(getString(R.string.more_sub_title));

        // Titles use ROBO_R and subtitles use ROBO_L; the app lock row has no subtitle because it
        // was hidden earlier.
        appLockTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        screenOffTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        screenOffSubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
        securityTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        securitySubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
        preventTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        preventSubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
        rateTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        shareTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        moreTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        rateSubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
        shareSubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
        moreSubTitle.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));


        securityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports to its callback when the answer is saved: MainActivity is the one.
                SecurityQuestionDialog.open(getActivity(), (MainActivity) getActivity(), false);
            }
        });

        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
                // Launched as a new task so the store opens outside this app's back stack.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Play Store not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(getActivity());
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts only entries already cached in the Parse local datastore, so no network
                // is used. count() runs synchronously on the UI thread.
                ParseQuery<LocalMoreAppsItem> query=LocalMoreAppsItem.getQuery();
                query.fromLocalDatastore();
                try {
                    int count = query.count();
                    // Zero cached entries shows a toast instead of opening the list; a
                    // ParseException is only printed and the user sees nothing.
                    if(count>0){
                        startActivity(new Intent(getActivity(),ActivityMore.class));
                    }else{
                        Toast.makeText(getActivity(),"App is not prepaired for more apps now.please try later",Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only asks the system to show its activation screen for UninstallReceiver, with the
     * explanation text shown to the user. The result is not awaited; onResume reads whether the
     * admin became active.
     */
    public void addDeviceAdmin(){
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "We need to have some admin permission to make your data more secure");
        startActivity(intent);
    }

    /**
     * Revokes the admin right directly with no confirmation. It builds the same component that
     * demoDeviceAdmin holds.
     */
    public void removeDeviceAdmin(){
        ComponentName devAdminReceiver = new ComponentName(getActivity(), UninstallReceiver.class);
        devicePolicyManager.removeActiveAdmin(devAdminReceiver);
    }

    /**
     * Returns false for every back press and does no handling of its own.
     */
    @Override
    public boolean onBackpress() {
        return false;
    }


    /**
     * Matched in onActivityResult to recognise the PIN screen started from the set-password row.
     */
    private static final int REQUEST_CODE_ENABLE = 22;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE:
                // A cancelled PIN screen leaves no PIN, since the old one was cleared on the way in.
                setPasswordSubTitle.setText(application.getPassword() != null ? "pin code enabled" : "pin code required");
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs after returning from the system activation screen. Because the listener is
        // attached, a changed value fires it again, as noted on that listener.
        preventSwitch.setChecked(devicePolicyManager != null && devicePolicyManager.isAdminActive(demoDeviceAdmin));
        // Runs on every resume, so each return to this screen starts a new ad request.
        loadNative();

    }

    /**
     * Looks up the ad child views again on each call before starting the request that fills them.
     */
    public void loadNative(){
        nativeAdIcon = (ImageView)nativateAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView)nativateAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView)nativateAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativateAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }

    public void loadNativeAd(){
        // Drops the previous ad's interaction binding before the field is replaced, so the button
        // is not left registered to an old ad.
        if(nativeAd != null){
            nativeAd.unregisterView();
        }
        // Each call creates a new ad object, which the listener below reads through the field
        // nativeAd rather than through its ad argument.
        nativeAd = new NativeAd(getActivity(), "YOUR_PLACEMENT_ID");
        AdListener nativeAdListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Failures are only logged; the ad view keeps whatever visibility it had before.
                Log.e("loadNativeAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // The ad is shown only when the callback's ad and the container both exist.
                    // Only the call-to-action button is registered for clicks.
                    if(ad != null && nativateAdView != null){
                        nativateAdView.setVisibility(View.VISIBLE);
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        nativeAdCallToAction.setVisibility(View.VISIBLE);
                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        NativeAd.Image adIcon = nativeAd.getAdIcon();
                        // The icon loads through the application's URL image helper. A null icon
                        // throws here and falls to the catch below.
                        application.setImageByUrl(adIcon.getUrl(), nativeAdIcon, true);
                        nativeAd.registerViewForInteraction(nativeAdCallToAction);
                    }else if (nativateAdView != null) {
                        nativateAdView.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    // Any exception while filling the views hides the whole ad container, so a
                    // half-filled ad is not shown.
                    nativateAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        };
        nativeAd.setAdListener(nativeAdListener);
        // Loading is asynchronous; the listener above runs later with the result.
        nativeAd.loadAd();
    }

}
