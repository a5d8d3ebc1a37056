/*
 * Shows a list of promoted apps read from the Parse local datastore and opens an item's link when
 * its row or download button is tapped. The query callback orders the items and raises the shown
 * count of the type-0 item placed first, both locally and on the server. It then gives the list to
 * MoreAppsAdapter, which draws position 0 with a banner layout and every other row with a plain
 * layout. The store app opens links that point to the store site, and the browser opens all
 * others.
 */
package org.talbevan.droidvault.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.DroidEvents;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.CustomItemAnimator;
import org.talbevan.droidvault.objects.LocalMoreAppsItem;
import org.talbevan.droidvault.objects.MoreAppsItem;

public class ActivityMore extends AppCompatActivity {

    /**
     * Used by the adapter to load icon and banner images and to set row typefaces.
     */
    PhotoLockApp application;

    Toolbar toolbar;

    RecyclerView recyclerView;

    /**
     * Set only once the datastore query returns a non-empty list; until then the RecyclerView has
     * no adapter.
     */
    MoreAppsAdapter moreAppsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (PhotoLockApp) getApplication();
        setContentView(R.layout.activity_more_apps);
        toolbar = (Toolbar) findViewById(R.id.more_app_tool_bar);
        setSupportActionBar(toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.more_app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setHasFixedSize(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("More");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Reads only items already pinned to the local datastore. The callback runs after onCreate
        // returns, so the list appears later.
        ParseQuery<LocalMoreAppsItem> query = LocalMoreAppsItem.getQuery();
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<LocalMoreAppsItem>() {
            public void done(List<LocalMoreAppsItem> list, ParseException e) {
                // A null or empty result closes the screen, including when the query fails with e
                // set.
                if (list != null && list.size() != 0) {
                    // Orders all items by type ascending, so types 2, 0, 1 come out as 0, 1, 2.
                    Collections.sort(list, new Comparator<LocalMoreAppsItem>() {
                        public int compare(LocalMoreAppsItem s1,
                                           LocalMoreAppsItem s2) {
                            return s1.getType() - s2.getType();
                        }
                    });
                    // Gathers the type-0 items; removeAll then leaves only the other types in
                    // list, still in type order.
                    ArrayList<LocalMoreAppsItem> myApps = new ArrayList<>();
                    for (LocalMoreAppsItem appsItem : list) {
                        if (appsItem.getType() == 0) {
                            myApps.add(appsItem);
                        }
                    }
                    list.removeAll(myApps);
                    // Lowest count first, so the type-0 item shown least often comes out on top:
                    // counts 5, 2, 9 pick the item with 2.
                    Collections.sort(myApps, new Comparator<LocalMoreAppsItem>() {
                        public int compare(LocalMoreAppsItem s1,
                                           LocalMoreAppsItem s2) {
                            return s1.getCount() - s2.getCount();
                        }
                    });
                    // With no own app (type 0) stored, the list keeps its order and nothing is counted.
                    if (!myApps.isEmpty()) {
                        LocalMoreAppsItem topApp = myApps.get(0);
                        // Raising and pinning the local count lets the lowest-count pick move on:
                        // with counts 2 and 4, the first item keeps the top slot until its count
                        // catches up.
                        topApp.increamentCount();
                        topApp.pinInBackground();
                        // Builds a reference to the server row by the stored object id, fetches
                        // it, and raises that row's count too; a failed fetch skips the server
                        // update.
                        MoreAppsItem realItem = (MoreAppsItem) ParseObject.createWithoutData("MoreAppsItem", topApp.getRealObj());
                        realItem.fetchInBackground(new GetCallback<MoreAppsItem>() {
                            public void done(MoreAppsItem parseObject,
                                             ParseException e) {
                                if (parseObject != null) {
                                    parseObject.increamentCount();
                                    parseObject.saveInBackground();
                                }
                            }
                        });
                        // Final order: the chosen type-0 item, then the other types in type order,
                        // then the remaining type-0 items by count.
                        list.add(0, topApp);
                        myApps.remove(0);
                        list.addAll(myApps);
                    }
                    // The adapter draws position 0 with the banner layout, so the chosen item is
                    // the featured row.
                    moreAppsAdapter = new MoreAppsAdapter(list);
                    recyclerView.setAdapter(moreAppsAdapter);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Shared by every row and download button. onBindViewHolder stores the row's item as the view
     * tag, which is how the tapped item is found here.
     */
    View.OnClickListener installListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocalMoreAppsItem appInfo = (LocalMoreAppsItem) v.getTag();
            DroidEvents.logMoreEvent(appInfo,ActivityMore.this);
            // Links with this prefix go to the store app; all other links open in the browser.
            if (appInfo.getAppUrl().startsWith("https://play.google.com")) {
                openPlayStore(appInfo.getAppUrl());
            } else {
                openAnother(appInfo.getAppUrl());
            }
        }
    };

    /**
     * Takes the launch intent of the com.android.vending package and points it at that package's
     * URL handler activity, with the link as data.
     */
    public void openPlayStore(String appUrl) {
        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage("com.android.vending");
        if (launchIntent == null) {
            // No Play Store app: the link opens in the browser.
            openAnother(appUrl);
            return;
        }
        ComponentName comp = new ComponentName("com.android.vending",
                "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
        launchIntent.setComponent(comp);
        launchIntent.setData(Uri.parse(appUrl));
        startActivity(launchIntent);
    }

    public void openAnother(String appUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        // NEW_TASK starts the viewer in its own task, and SINGLE_TOP reuses a viewer that is
        // already on top.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(browserIntent);
    }

    /**
     * Wraps the list ordered in onCreate. Position 0 has view type 0 and uses the special holder;
     * every other position has type 1.
     */
    class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.ViewHolder> {

        private List<LocalMoreAppsItem> moreAppList;

        public MoreAppsAdapter(List<LocalMoreAppsItem> moreAppList) {
            this.moreAppList = moreAppList;
        }

        public void addApplications(List<LocalMoreAppsItem> random) {
            // Swaps in a new list holding the given items, then redraws all rows.
            this.moreAppList = new ArrayList<LocalMoreAppsItem>();
            moreAppList.addAll(random);
            notifyDataSetChanged();
        }

        @Override
        public MoreAppsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            ViewHolder holder = null;
            Log.e("position", "" + type);
            // Type 0 inflates the banner layout, and ViewHolderSpecial also binds bannerImage and
            // pubName.
            if (type == 0) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_app_special_item, viewGroup, false);
                holder = new ViewHolderSpecial(v, moreAppList.get(type), type);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_app_normal_item, viewGroup, false);
                holder = new ViewHolder(v, moreAppList.get(type), type);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            LocalMoreAppsItem item = moreAppList.get(position);
            viewHolder.appName.setText(item.getAppName());
            application.setImageByUrl(item.getIcon(), viewHolder.appIcon, true);
            viewHolder.shortDescription.setText(item.getShortDescription());
            // Only the position-0 holder is a ViewHolderSpecial with bannerImage and pubName set;
            // other holders leave them null, so they are used only here.
            if (position == 0) {
                application.setImageByUrl(item.getBanner(), viewHolder.bannerImage, true);
                viewHolder.pubName.setText(item.getPubName());
            }
            viewHolder.downloadIcon.setTag(item);
            viewHolder.itemView.setTag(item);
            viewHolder.downloadIcon.setOnClickListener(installListner);
            viewHolder.itemView.setOnClickListener(installListner);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return moreAppList == null ? 0 : moreAppList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        /**
         * Finds the views shared by both layouts and sets their typefaces once, when the holder is
         * created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView appIcon,bannerImage;

            TextView appName,pubName,shortDescription;

            ImageButton downloadIcon;

            public ViewHolder(View itemView, LocalMoreAppsItem appInfo, int pos) {
                super(itemView);
                appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
                appName = (TextView) itemView.findViewById(R.id.app_name);
                downloadIcon  = (ImageButton) itemView.findViewById(R.id.download_icon);
                shortDescription  = (TextView) itemView.findViewById(R.id.more_app_short_description);

                appName.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
                shortDescription.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_L));
            }
        }

        /**
         * Adds the banner image and the publisher name, found only in the special layout.
         */
        public class ViewHolderSpecial extends ViewHolder{

            public ViewHolderSpecial(View itemView, LocalMoreAppsItem appInfo, int pos) {
                super(itemView, appInfo, pos);
                bannerImage  = (ImageView) itemView.findViewById(R.id.banner_drop_shadow);
                pubName  = (TextView) itemView.findViewById(R.id.pub_name);
                pubName.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_M));
            }
        }
    }
}
