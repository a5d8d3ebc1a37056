/*
 * Lists launchable apps and lets the user turn a lock on or off per app. onViewCreated builds the
 * list with an adapter and starts InitializeApplicationsTask. The task clears the data on the UI
 * thread, queries launcher activities in the background and drops this app's own entries. It then
 * sorts the list, hands it to the adapter and clears isLoading. While isLoading is true, search
 * input and pull-to-refresh are ignored. A switch change is saved and the lock service restarted
 * only when a password exists.
 */
package org.talbevan.droidvault.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.AppDetailActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.adpaters.ApplicationAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.applock.AppLockService;
import org.talbevan.droidvault.commons.CustomItemAnimator;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.objects.AppInfo;

public class ApplockFragment extends BaseFragment implements ApplicationAdapter.OnLockChangeListner,SearchView.OnQueryTextListener {
    SearchView appSearchView;
    PhotoLockApp application;
    /**
     * Filled by the background task, then passed to the adapter through addApplications once
     * loading ends.
     */
    private ArrayList<AppInfo> applicationList = new ArrayList<AppInfo>();
    private RecyclerView installedAppList;
    private ApplicationAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progressBar;
    /**
     * Starts true so that search is ignored until the first load finishes; the task sets it at
     * start and clears it at the end.
     */
    boolean isLoading=true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("App Lock");
        application =(PhotoLockApp)getActivity().getApplication();
        appSearchView=(SearchView)view.findViewById(R.id.app_searchview);
        installedAppList = (RecyclerView)view.findViewById(R.id.app_list);
        installedAppList.setLayoutManager(new LinearLayoutManager(getActivity()));
        installedAppList.setItemAnimator(new CustomItemAnimator());
        installedAppList.setHasFixedSize(true);
        mAdapter = new ApplicationAdapter(applicationList,this,this);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        // Stays visible until onPostExecute hides it after the first load.
        progressBar.setVisibility(View.VISIBLE);
        installedAppList.setAdapter(mAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh reloads the whole list from scratch through a new
                        // task, unless a load is still running: its end stops the spinner.
                        if (!isLoading) new InitializeApplicationsTask().execute();}});
        appSearchView.setOnQueryTextListener(this);
        new InitializeApplicationsTask().execute();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // While loading, the query is left to default handling and the adapter's filter is
        // untouched.
        if(isLoading){
            return false;
        }else{
            // An empty query restores the full list; any other text filters it.
            if (newText.isEmpty()) {
                mAdapter.flushFilter();
            } else {
                mAdapter.updateDataSet(newText);
            }
            return true;
        }

    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed with no action, since filtering already follows each text change.
        return true;
    }

    @Override
    public boolean onBackpress() {
        return false;
    }

    private class InitializeApplicationsTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the flag and cleared rows take
            // effect at once.
            isLoading=true;
            applicationList.clear();
            // Empties the adapter so stale rows disappear during a reload.
            mAdapter.clearApplications();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            applicationList.clear();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns one entry per launcher activity, so an app with several launcher activities
            // yields several entries.
            // The application, not getActivity(): the fragment may be detached before this ends.
            List<ResolveInfo> ril = application.getPackageManager().queryIntentActivities(mainIntent, 0);
            for (ResolveInfo ri : ril) {
                AppInfo appInfo=new AppInfo(application,ri);
                // The comparison ignores case; this app never lists itself.
                if(!appInfo.getPackageName().equalsIgnoreCase(application.getPackageName())){
                    applicationList.add(appInfo);
                }
            }
           // Orders by AppInfo's natural ordering.
           Collections.sort(applicationList);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; it hides both the first-load bar and the refresh spinner.
            progressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            installedAppList.setVisibility(View.VISIBLE);
            mAdapter.addApplications(applicationList);
            super.onPostExecute(aVoid);
            // Cleared last, after the adapter holds data, so search and refresh resume only on a
            // populated list.
            isLoading=false;
        }
    }
    public void AnimateActivity(AppInfo appInfo, ImageView iconView){
        AppDetailActivity.launch(getActivity(), iconView,appInfo);
    }
    @Override
    public void appSwitchClicked(boolean isEnable,AppInfo appInfo) {
        // With no password set, nothing is stored and only a toast is shown.
        if(application.getPassword()!=null){
            SettingUtils.addAppLock(getActivity(), appInfo.getPackageName(), isEnable);
            // The service is restarted after each stored change.
            AppLockService.forceRestart(getActivity());
        }else{
            Toast.makeText(getActivity(),"please create a pin code to lock applications",Toast.LENGTH_SHORT).show();
        }
    }
}
