/*
 * Lists installed apps with a lock switch on each row and filters them by text. applications is
 * the list shown, and filtering and flushFilter rebuild it from savedApp. onBindViewHolder fills
 * each row from its AppInfo and sets the switch from SettingUtils.isAppLock. Row taps go to the
 * fragment's AnimateActivity and switch taps go to OnLockChangeListner. The static app field is
 * set by the constructor and read by ViewHolder for fonts, so an adapter must be constructed
 * before any holder is created.
 */
package org.talbevan.droidvault.adpaters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.fragments.ApplockFragment;
import org.talbevan.droidvault.objects.AppInfo;

public class ApplicationAdapter extends RecyclerView.Adapter<ApplicationAdapter.ViewHolder> {

    private List<AppInfo> applications = new ArrayList<>();
    private List<AppInfo> savedApp;
    private ApplockFragment mFragment;
    OnLockChangeListner onLockChangeListner;
    /**
     * Static so the static ViewHolder class can reach the typefaces; each new adapter overwrites
     * it.
     */
    static PhotoLockApp app;

    /**
     * The fragment must already be attached to an activity, because the application object is read
     * from it here.
     */
    public ApplicationAdapter(List<AppInfo> applications, ApplockFragment applock, OnLockChangeListner onLockChangeListner) {
        this.applications = applications;
        this.savedApp = applications;
        this.mFragment = applock;
        this.onLockChangeListner = onLockChangeListner;
        app = (PhotoLockApp)mFragment.getActivity().getApplication();
    }

    /**
     * Puts savedApp's entries back into the shown list and redraws.
     */
    public void flushFilter() {
        applications.clear();
        applications.addAll(savedApp);
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on name or package name. For example "MAP" becomes "map"
     * and keeps an app named "Maps" as well as any package containing "map"; an empty string keeps
     * every app.
     */
    public void updateDataSet(String s) {
        applications.clear();
        s = s.toLowerCase();
        for (AppInfo item : savedApp) {
            if (item.getName().toLowerCase().contains(s) || item.getPackageName().toLowerCase().contains(s)) {
                applications.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties only the shown list and redraws.
     */
    public void clearApplications() {
        applications.clear();
        notifyDataSetChanged();
    }

    /**
     * The shown list becomes a fresh copy of the argument, so later changes to the caller's list
     * do not reach the adapter; savedApp is left as it was.
     */
    public void addApplications(List<AppInfo> applications) {
        this.applications = new ArrayList<AppInfo>();
        this.applications.addAll(applications);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder = null;
        // getItemViewType always returns 0, so only the app-row branch runs; the native-ad layout
        // is built only for other view types.
        if (viewType == 0) {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.app_list_item, viewGroup, false);
            viewHolder = new ViewHolder(v,applications.get(viewType),false);
        } else {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.fb_native_list_item, viewGroup, false);
            viewHolder = new ViewHolder(v,null, true);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Listeners are recreated on every bind so they capture this row's AppInfo rather than the
        // item a recycled holder showed before.
        AppInfo appInfo = applications.get(position);
        viewHolder.name.setText(appInfo.getName());
        viewHolder.image.setImageDrawable(appInfo.getIcon());
        viewHolder.subTitle.setText(appInfo.isSystemPackage() ? "System app" : "Third party app");
        // The switch shows the stored lock setting, not state kept in the adapter, so each rebind
        // reflects the latest saved value.
        viewHolder.switchCompat.setChecked(SettingUtils.isAppLock(mFragment.getActivity(), applications.get(position).getPackageName()));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.AnimateActivity(appInfo, viewHolder.image);
            }
        });
        // A click listener instead of a checked-change listener, so setChecked during binding
        // reports nothing; by the time onClick runs the switch has already flipped, so isChecked
        // is the newly requested state.
        viewHolder.switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLockChangeListner.appSwitchClicked(((SwitchCompat) view).isChecked(), appInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return applications == null ? 0 : applications.size();
    }

    public interface OnLockChangeListner {
        void appSwitchClicked(boolean islock, AppInfo app);
    }

    /**
     * One holder class serves both layouts; only the chosen layout's fields are filled and the
     * rest stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView subTitle;
        public ImageView image;
        public SwitchCompat switchCompat;
        public View simpleView;
        ////Ad Views
        ImageView nativeAdIcon;
        TextView nativeAdTitle;
        TextView nativeAdBody;
        Button nativeAdCallToAction;
        private NativeAd nativeAd;


        public ViewHolder(View itemView, AppInfo appInfo, boolean isNativeAd) {
            super(itemView);
            this.simpleView = itemView;
            // With isNativeAd true the holder binds the native-ad views and starts hidden. Otherwise
            // it binds the app row views.
            if (isNativeAd) {
                nativeAdIcon = (ImageView) simpleView.findViewById(R.id.nativeAdIcon);
                nativeAdTitle = (TextView) simpleView.findViewById(R.id.nativeAdTitle);
                nativeAdBody = (TextView) simpleView.findViewById(R.id.nativeAdBody);
                nativeAdCallToAction = (Button) simpleView.findViewById(R.id.nativeAdCallToAction);
                simpleView.setVisibility(View.GONE);
            } else {
                name = (TextView) itemView.findViewById(R.id.app_title);
                subTitle = (TextView) itemView.findViewById(R.id.app_sub_title);
                image = (ImageView) itemView.findViewById(R.id.app_icon);
                switchCompat = (SwitchCompat) itemView.findViewById(R.id.switch_compat);
                // Fonts come from the static app, which the adapter constructor sets.
                name.setTypeface(app.getTypeface(PhotoLockApp.Font.ROBO_R));
                subTitle.setTypeface(app.getTypeface(PhotoLockApp.Font.ROBO_L));
            }
        }
    }


}
