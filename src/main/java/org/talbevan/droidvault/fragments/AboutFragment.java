/*
 * Shows the About screen: it sets the title, the version text and the fonts, and wires five
 * tappable items to one click listener that routes by view id. The routes are feedback, a Facebook
 * link-share dialog, a text share aimed at one installed package, the Play Store listing and a
 * generic share. onViewCreated creates the callback manager and registers the share dialog's
 * callback on it. Dialog results come back through onActivityResult, which forwards them to that
 * manager so the toast callbacks run. onViewCreated must therefore run before any click or result
 * arrives.
 */
package org.talbevan.droidvault.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.Utils;

public class AboutFragment extends BaseFragment {
    TextView versionText,playStoreText,shareText,privacyText;
    /**
     * Kept so the shared typefaces can be fetched from the application object.
     */
    PhotoLockApp appliaction;
    LikeView pageLikeButton;
    /**
     * Receives the share dialog's results forwarded from onActivityResult and dispatches them to
     * the callback registered on shareDialog.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        versionText=(TextView)view.findViewById(R.id.app_version);
        playStoreText=(TextView)view.findViewById(R.id.play_store_text);
        shareText=(TextView)view.findViewById(R.id.share_text);
        privacyText=(TextView)view.findViewById(R.id.privacy_text);
        // The cast requires the host's application class to be PhotoLockApp, or it throws
        // ClassCastException.
        appliaction =(PhotoLockApp)getActivity().getApplication();
        // All five items share one listener that switches on the view id, so a new item needs both
        // a registration here and a case in clickListener.
        view.findViewById(R.id.about_facebook).setOnClickListener(clickListener);
        view.findViewById(R.id.about_google).setOnClickListener(clickListener);
        view.findViewById(R.id.about_ic_feedback).setOnClickListener(clickListener);
        view.findViewById(R.id.about_google_paly_item).setOnClickListener(clickListener);
        view.findViewById(R.id.about_share).setOnClickListener(clickListener);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("About");
        // The version name comes from Utils; only the typefaces below depend on the application
        // object.
        versionText.setText(Utils.getVersionName(getActivity()));
        versionText.setTypeface(appliaction.getTypeface(PhotoLockApp.Font.ROBO_L));
        playStoreText.setTypeface(appliaction.getTypeface(PhotoLockApp.Font.ROBO_M));
        shareText.setTypeface(appliaction.getTypeface(PhotoLockApp.Font.ROBO_M));
        privacyText.setTypeface(appliaction.getTypeface(PhotoLockApp.Font.ROBO_L));
        pageLikeButton=(LikeView)view.findViewById(R.id.page_like);
        pageLikeButton.setObjectIdAndType("https://www.facebook.com/samplepage",
                LikeView.ObjectType.PAGE);
        // The manager must exist before registerCallback below, and before onActivityResult
        // dereferences it.
        callbackManager = CallbackManager.Factory.create();
        shareDialog=new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

                // Any exception while showing the toast is swallowed, so a late callback cannot
                // crash the host.
                try {
                    Toast.makeText(getActivity(),"Thanks for share app on facebook !",Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
            }
            @Override
            public void onCancel() {
                try {
                    Toast.makeText(getActivity(),"Please try again to make post to encourage our work.It just take few moments.",Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are only logged; the user gets no message.
                error.printStackTrace();
            }
        });
    }

    public void shareFb(){
        // If the dialog cannot show link content, the tap does nothing and shows no message.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription("Feel free about your secrets. "+getString(R.string.app_name)+" will take care of it. It gives all in one security packs FREE forever.")
                    .setImageUrl(Uri.parse("http://s14.postimg.org/sample/icon.png"))
                    .setContentUrl(Uri.parse("https://www.facebook.com/samplepage"))
                    .build();
            // The outcome returns through onActivityResult into callbackManager, which triggers
            // the callback set in onViewCreated.
            shareDialog.show(linkContent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters and the fragment
        // manager adds the view.
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public boolean onBackpress() {
        // Returning false leaves the back press to the activity.
        return false;
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.about_ic_feedback:
                    Utils.feedback(getActivity());
                    break;
                case R.id.about_facebook:
                    shareFb();
                    break;
                case R.id.about_google:
                    shareGplus();
                    break;
                case R.id.about_google_paly_item:
                    try {
                        // The market scheme is resolved by an installed store app; if none handles
                        // it, ActivityNotFoundException is caught and a toast is shown.
                        startActivity(new Intent(Intent.ACTION_VIEW, ((Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName())))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "Play Store not installed", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.about_share:
                    Utils.share(getActivity().getApplicationContext());
                    break;
            }
        }
    };
    public void shareGplus() {
        String shareMessage= getString(R.string.app_name)+" is a nice tool to hide your images,videos,contact and applications. Its an ultimate All-In-One security pack for Free "
                + " https://play.google.com/store/apps/details?id="+ getActivity().getApplicationContext().getPackageName();
        PackageManager pm = getActivity().getPackageManager();
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The returned info is discarded; the call serves only as a probe that throws
            // NameNotFoundException.
            pm.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            shareIntent.setPackage("com.google.android.apps.plus");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Feel free about your secrets. "+ getString(R.string.app_name)+" will take care of it.");
            // Because the intent is pinned to one package, the chooser offers only that package's
            // matching activities.
            startActivity(Intent.createChooser(shareIntent, "Share with"));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getActivity(), "Googple+ not installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, share results would never reach the registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
