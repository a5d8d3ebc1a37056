/*
 * Shows the locked videos as a three-column grid. The user can open one in a preview screen or
 * select several and restore them, and an empty-state view with a native ad appears when the list
 * is empty. onResume reloads the records from the app database and rebuilds the adapter. A long
 * click starts a contextual action mode that puts the adapter into multi-selection until the mode
 * finishes. Restoring removes items from the adapter first; then UnlockVideoTask writes each file
 * to its restore path on a background thread, deletes the locked copy, asks the media scanner to
 * index the result and unpins the record, while a shared progress dialog counts the items.
 */
package org.talbevan.droidvault.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.AddVideoActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.activity.VideoPreviewActivity;
import org.talbevan.droidvault.adpaters.RemoveVideoAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.GridSpacing;
import org.talbevan.droidvault.objects.LockedVideoes;

/**
 * Acts as its own adapter click listener and action mode callback, so selection state lives in
 * mAdapter and mActionMode together; mActionMode is non-null exactly while the contextual bar is
 * open.
 */
public class VideolockFragment extends BaseFragment implements RemoveVideoAdapter.OnLockedItemClickListener, ActionMode.Callback {

    RecyclerView lockedVideoList;
    RemoveVideoAdapter mAdapter;
    /**
     * Replaced on every onResume by a fresh list from the database, so it is never edited in place
     * here.
     */
    List<LockedVideoes> lockedVideos = new ArrayList<>();
    PhotoLockApp application;
    RecyclerView.LayoutManager layoutManager;

    /**
     * One dialog shared by every UnlockVideoTask; its max is set in each task's constructor.
     */
    ProgressDialog progressDialog;
    View emptyView;
    private static final int INVALID_POSITION = -1;
    /**
     * Starts at -1 so the first preview click always counts as a change of activated position.
     */
    private int mActivatedPosition = INVALID_POSITION;
    /**
     * Request code that onActivityResult matches to recognise results coming back from the preview
     * screen.
     */
    private static final int ACTION_PREVIEW = 124;

    FloatingActionButton addFAB;
    private ActionMode mActionMode;
    /**
     * Kept so the previous ad can be unregistered before a new one is created or the empty view is
     * hidden.
     */
    NativeAd nativeAd;

    TextView nativeAdTitle, nativeAdBody;
    Button nativeAdCallToAction;
    ImageView nativeAdIcon;
    View nativateAdView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A horizontal, non-cancellable dialog, so the user cannot dismiss it while files are
        // being restored.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        // The app object supplies the database, the image cache and file decryption that the task
        // below relies on.
        application = (PhotoLockApp) getActivity().getApplication();

        lockedVideoList = (RecyclerView) view.findViewById(R.id.locked_video_recycle_view);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        lockedVideoList.addItemDecoration(new GridSpacing(3, 10, true));
        lockedVideoList.setHasFixedSize(true);
        lockedVideoList.setItemAnimator(new DefaultItemAnimator());
        lockedVideoList.setLayoutManager(layoutManager);

        nativateAdView = view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        addFAB = (FloatingActionButton) view.findViewById(R.id.add_fab);

        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddVideoActivity.launch(getActivity(), addFAB);
            }
        });
        // Keeps the add button drawn above the grid and the ad view.
        addFAB.bringToFront();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Locked Videoes");
    }

    /**
     * Builds a new adapter over the current lockedVideos, then shows the empty view and ad only if
     * that adapter holds no items.
     */
    private void initAdapter() {
        mAdapter = new RemoveVideoAdapter(getActivity(), this, lockedVideos, application);
        lockedVideoList.setAdapter(mAdapter);
        if (mAdapter.getItemCount() < 1) {
            emptyListEnable(true);
        } else {
            emptyListEnable(false);
        }
    }

    /**
     * Showing the empty view always starts a fresh ad load, so each call with true requests a new
     * ad.
     */
    public void emptyListEnable(boolean enable) {
        if (enable) {
            emptyView.setVisibility(View.VISIBLE);
            loadNative();
        } else {
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }

            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the ad's child views each time so the listener below writes into the current
     * layout.
     */
    public void loadNative() {
        nativeAdIcon = (ImageView) nativateAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativateAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativateAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativateAdView
                .findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }

    /**
     * Unregisters any earlier ad before replacing the field; the listener reads nativeAd, so it
     * always fills the views from the newest ad.
     */
    public void loadNativeAd() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        nativeAd = new NativeAd(getActivity(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Log.e("loadNativeAdError", error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // A missing ad or view hides the ad area instead of showing empty fields.
                    if (ad == null || nativateAdView == null) {
                        if (nativateAdView != null)
                            nativateAdView.setVisibility(View.GONE);
                        return;
                    }
                    nativateAdView.setVisibility(View.VISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdCallToAction.setVisibility(View.VISIBLE);
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdBody.setText(nativeAd.getAdBody());
                    // Download and display the ad icon.
                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    // The icon is loaded by URL through the application's image loader into
                    // nativeAdIcon.
                    application.setImageByUrl(adIcon.getUrl(), nativeAdIcon, true);
                    // Only the call-to-action button is registered, so only it reacts as an ad
                    // click.
                    nativeAd.registerViewForInteraction(nativeAdCallToAction);
                } catch(Exception e) {
                    // Any failure while filling the views hides the ad area rather than leaving it
                    // half filled.
                    nativateAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means videos added in AddVideoActivity appear as soon as this screen
        // returns.
        lockedVideos = application.getDatabase().getLockedVideos();
        initAdapter();

    }

    private void setActivatedPosition(int position) {
        mActivatedPosition = position;
    }

    /**
     * Returns true when the click changed the selection and false when it opened a preview or did
     * nothing.
     */
    @Override
    public boolean onListItemClick(int position) {
        boolean isInActionMode = false;
        // If the CAB is opened, a click selects or deselects the clicked item.
        // Otherwise the click opens the video preview.
        if (mActionMode != null && position != RecyclerView.NO_POSITION) {
            toggleSelection(position);
            // toggleSelection finishes the mode when the last item is deselected, and
            // onDestroyActionMode then nulls mActionMode, so the menu must not be touched.
            if (mActionMode == null)
                return true;
            Menu menu = mActionMode.getMenu();
            MenuItem menuItem = menu.getItem(0);
            // The select-all icon follows the count; with 5 items, 5 selected shows the
            // all-selected icon, 2 the some-selected icon, and 0 the unselected icon.
            if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                menuItem.setIcon(itemIcon);
            } else if (mAdapter.getSelectedItemCount() == 0) {
                Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                menuItem.setIcon(itemIcon);
            } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_select_some_items);
                menuItem.setIcon(itemIcon);
            }
            isInActionMode = true;

        } else {
            // With no items there is nothing to preview, so the click is ignored.
            if (mAdapter.getItemCount() > 0) {
                if (position != mActivatedPosition) {
                    setActivatedPosition(position);
                }
                final Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);

                String path = mAdapter.getItem(position).getVideoPath();
                intent.putExtra("videoPath", path);
                // The index comes back in the result so onActivityResult can remove the same
                // adapter item.
                intent.putExtra("index", position);
                intent.putExtra("isLocked", true);

                startActivityForResult(intent, ACTION_PREVIEW);
            }
            isInActionMode = false;

        }
        return isInActionMode;
    }

    /**
     * The first long click opens the contextual bar; later long clicks only toggle their item.
     */
    @Override
    public void onListItemLongClick(int position) {
        if (mActionMode == null) {
            // Start the CAB with this fragment as the ActionMode.Callback
            mActionMode = ((AppCompatActivity)getActivity()).
                    startSupportActionMode(VideolockFragment.this);
        }
        toggleSelection(position);
    }

    /**
     * Toggle the selection state of an item.
     * <p>
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * Note that the selection must already be started (actionMode must not be null).
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        // Toggles the item's state in the adapter; a count of 0 afterwards closes the mode, and
        // any other count invalidates it so onPrepareActionMode runs again.
        mAdapter.toggleSelection(position, false);
        final int count = mAdapter.getSelectedItemCount();
        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        int menuId = R.menu.menu_remove_item_list_context;

        // Multi-selection is switched on here and switched back to single selection in
        // onDestroyActionMode, so the two always come as a pair.
        mode.getMenuInflater().inflate(menuId, menu);
        // setAdapter as multi selection
        mAdapter.setMode(FlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on every invalidate, keeping the add button hidden for the whole mode; returning
        // false reports that the menu itself was not changed.
        addFAB.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:


                // The same button toggles; if everything is selected it clears the selection,
                // otherwise it selects every item.
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {

                    Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(itemIcon);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(itemIcon);
                    mAdapter.selectAll();
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(itemIcon);
                    mAdapter.selectAll();
                }

                return true;
            case R.id.action_delete:
                // The selected records are captured before removeItems, because removal changes
                // positions and the selection.
                ArrayList<LockedVideoes> list = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // Finishing the mode clears the selection through onDestroyActionMode, which is
                // why the list was copied first.
                mActionMode.finish();

                if (list.size() > 0) {
                    // The task's size sets the progress dialog maximum, so the count of the list
                    // passed in matches it.
                    new UnlockVideoTask(list.size()).execute(list);
                } else {
                    Toast.makeText(getActivity(), "None of these selected..!!", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                // Unhandled menu items are reported as not consumed.
                mAdapter.startUndoTimer();
                return false;
        }

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e("destroy action", "yes");
        // Reverses what onCreateActionMode and onPrepareActionMode changed, then clears
        // mActionMode so a later long click starts a new mode.
        addFAB.setVisibility(View.VISIBLE);
        // setAdapter as single selection
        mAdapter.setMode(FlexibleAdapter.MODE_SINGLE);
        // Deselect all items
        mAdapter.clearSelection();
        mActionMode = null;
    }

    /**
     * Returns true when a mode was open and has been closed, letting the caller treat the back
     * press as handled.
     */
    public boolean destroyActionModeIfNeeded() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * Back first closes the contextual bar; only when none is open does it return false.
     */
    @Override
    public boolean onBackpress() {
        return destroyActionModeIfNeeded();
    }

    private void deleteVideo(String path) {

        // A missing file is skipped silently; the result of delete is not checked.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Restores a list of locked videos one by one on a worker thread; the constructor and the pre
     * and post steps run on the UI thread.
     */
    class UnlockVideoTask extends AsyncTask<ArrayList<LockedVideoes>, Integer, Void> {
        int allItems = 0;

        /**
         * Counts items handled so far and becomes the progress value; for 3 items the dialog shows
         * 1, 2, then 3.
         */
        int counter = 0;
        // Taken on the UI thread at creation: the fragment may be detached while the task runs.
        final Activity activity = getActivity();

        public UnlockVideoTask(int size) {
            progressDialog.setMax(size);
            allItems = size;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(ArrayList<LockedVideoes>... arrayLists) {
            final ArrayList<LockedVideoes> filesToLocked = arrayLists[0];
            for (LockedVideoes videoItem : filesToLocked) {
                counter++;
                // Copied into a final local so each posted Runnable reports its own item's count,
                // not the counter's later value.
                final int progress = counter;

                // Progress is posted through runOnUiThread with this item's count.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
                String restoredPath = videoItem.getRestoredPath();
                // An occupied restore path is swapped for a timestamped one, so an existing file
                // there is not overwritten.
                restoredPath = getUniqueFilePath(restoredPath);
                // The thumbnail is evicted from the image cache before the locked files go away.
                application.removeFromCache(videoItem.getThumbPath());
                String videoPath = videoItem.getVideoPath();
                // Only after a successful write is the locked copy deleted, the new file scanned
                // and the record unpinned; a failed item keeps its locked file and record.
                if (moveFile(videoPath, restoredPath)) {
                    deleteVideo(videoPath);
                    refreshFile(new File(restoredPath));
                    videoItem.unpinInBackground(application.getDatabase());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the running count posted from doInBackground.
            progressDialog.setProgress(values[0]);
        }

        /**
         * Returns the given path unchanged when no file exists there; otherwise it returns a new
         * name in a folder on external storage, built from the current time in milliseconds.
         */
        private String getUniqueFilePath(String restoredPath) {
            File restoredFileCheck = new File(restoredPath);
            if (restoredFileCheck.exists()) {
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/RestoredImages");
                // Creates the folder if it is missing; the result is not checked.
                myDir.mkdirs();
                Long timestamp = System.currentTimeMillis();
                String fname = "restored_image" + timestamp + ".mp4";
                File file = new File(myDir, fname);
                // Any file already at this timestamped name is deleted so the returned path is
                // free.
                if (file.exists()) {
                    file.delete();
                }
                restoredPath = file.getAbsolutePath();
            }
            return restoredPath;
        }


        /**
         * Sends a media scanner broadcast for the restored file so media apps can list it.
         */
        public void refreshFile(final File file) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    activity.sendBroadcast(mediaScanIntent);
                }
            });
        }

        /**
         * Writes inpath to outpath and returns false if an IO, crypto-initialisation or keychain
         * exception occurs; other exceptions are not caught here.
         */
        private boolean moveFile(String inpath, String outpath) {
            FileInputStream in = null;
            FileOutputStream out = null;
            Boolean isSucess = true;

            try {

                File inputFile = new File(inpath);
                File outFile = new File(outpath);
                in = new FileInputStream(inputFile);
                out = new FileOutputStream(outFile);
                // The keychain is backed by the activity's shared preferences, so it reads the key
                // stored for this app.
                Crypto crypto = new Crypto(
                        new SharedPrefsBackedKeyChain(activity),
                        new SystemNativeCryptoLibrary());

                // When native crypto is unavailable the bytes are copied unchanged in 1024-byte
                // chunks until read returns no more.
                if (!crypto.isAvailable()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    in = null;

                    out.close();
                    out = null;
                } else {
                    // Otherwise the application's decriptFile receives the Crypto instance, the
                    // input file and the open output stream.
                    application.decriptFile(crypto, inputFile, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isSucess = false;
            } catch (CryptoInitializationException e) {
                e.printStackTrace();
                isSucess = false;
            } catch (KeyChainException e) {
                e.printStackTrace();
                isSucess = false;
            } finally {
                // Both streams are closed here on every path; in the plain copy they were already
                // closed and nulled.
                IoUtils.closeSilently(in);
                IoUtils.closeSilently(out);
            }

            return isSucess;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The adapter items were removed before the task started, so the empty check here
            // reflects the restored list.
            progressDialog.dismiss();

            if (mAdapter.getItemCount() < 1) {
                emptyListEnable(true);
            } else {
                emptyListEnable(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only preview results are handled, and only when the preview reported RESULT_OK with
        // extras.
        if (requestCode == ACTION_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int curruntPosition = extras.getInt("index");
                    ArrayList<LockedVideoes> list = new ArrayList<LockedVideoes>();
                    // The record is read by index before removeItem, since removal shifts later
                    // positions.
                    list.add(mAdapter.getItem(curruntPosition));

                    mAdapter.removeItem(curruntPosition);
                    mAdapter.startUndoTimer();

                    // "isDelete" from the preview means the file at the returned path is deleted
                    // rather than restored.
                    // A deleted video's record goes here; the restore task unpins a restored one
                    // once its file is back.
                    if (extras.getBoolean("isDelete")) {
                        // The deletion uses the path returned by the preview, and the record is
                        // unpinned right away because no restore task runs for it.
                        deleteVideo(extras.getString("videoPath"));
                        list.get(0).unpinInBackground(application.getDatabase());
                    } else if (list.size() > 0) {
                        // A single restore gets size 1, so the dialog max matches the one item.
                        new UnlockVideoTask(1).execute(list);
                    }
                }
            }
        }
        // Runs for every result, including other request codes, keeping the empty view in step
        // with the adapter.
        if (mAdapter.getItemCount() < 1) {
            emptyListEnable(true);
        } else {
            emptyListEnable(false);
        }
    }


}
