/*
 * Opens the detail page for an app in the lock list. launch passes only the package name, plus a
 * shared transition on the icon, and onCreate reads the icon and label back from PackageManager
 * and closes the screen when the package is gone.
 */
package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.objects.AppInfo;

/**
 * Shows one app of the app lock list: its icon, name and package name.
 */
public class AppDetailActivity extends AppCompatActivity {

    /**
     * launch and onCreate both use this name, so the list icon animates into the detail icon.
     */
    public static final String TRANSITION_NAME = "appIconAnimation";
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    public static void launch(Activity activity, ImageView iconView, AppInfo appInfo) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, iconView, TRANSITION_NAME);
        Intent intent = new Intent(activity, AppDetailActivity.class);
        // Only the package name is passed; the label and icon are read again from PackageManager.
        intent.putExtra(EXTRA_PACKAGE_NAME, appInfo.getPackageName());
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_detail_app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("App Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow acts as back, so the reverse transition plays.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView icon = (ImageView) findViewById(R.id.app_detail_icon);
        // The icon must carry the transition name before the first frame for the shared animation
        // to match.
        ViewCompat.setTransitionName(icon, TRANSITION_NAME);

        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        PackageManager pm = getPackageManager();
        try {
            // Flags 0 ask for the basic ApplicationInfo; this throws NameNotFoundException when
            // the package is not installed.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Icon and label are loaded on the UI thread while the screen is created.
            icon.setImageDrawable(info.loadIcon(pm));
            ((TextView) findViewById(R.id.app_detail_name)).setText(info.loadLabel(pm));
            ((TextView) findViewById(R.id.app_detail_package)).setText(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app was removed since the list was loaded.
            finish();
        }
    }
}
