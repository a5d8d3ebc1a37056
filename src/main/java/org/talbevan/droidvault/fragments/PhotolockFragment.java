/*
 * Shows the user's locked images from the app database in a three-column grid and lets the user
 * preview, restore or delete them. onViewCreated builds the views and the progress dialog once,
 * and each onResume reloads the list from the database and builds a new adapter around it. A long
 * press enters a multi-select action mode whose menu can select all or hand the selection to
 * UnlockImageTask. That task decrypts (or plainly copies) each file back to a restore path off the
 * UI thread. The task shares mAdapter and progressDialog with the fragment, and every change in
 * item count ends in emptyListEnable, which swaps between the grid and an empty view carrying a
 * native ad.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.AddPhotoActivity;
import org.talbevan.droidvault.activity.ImagePreviewActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.adpaters.RemovePhotoAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.GridSpacing;
import org.talbevan.droidvault.objects.LockedImages;

/**
 * Acts both as the adapter's tap listener and as the action mode callback, so item taps and
 * selection-menu events arrive at the same object and share mActionMode and mAdapter.
 */
public class PhotolockFragment extends BaseFragment implements RemovePhotoAdapter.OnLockedItemClickListener, ActionMode.Callback {

    /**
     * Request code for the preview screen; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int ACTION_PREVIEW = 124;
    /**
     * Sentinel meaning no position; mActivatedPosition starts with it and onListItemClick checks
     * taps against it.
     */
    private static final int INVALID_POSITION = -1;

    RecyclerView lockedImageList;
    RecyclerView.LayoutManager layoutManager;
    RemovePhotoAdapter mAdapter;
    PhotoLockApp application;
    /**
     * Replaced by the database list on every onResume; it is empty only until the first resume.
     */
    List<LockedImages> lockedImages = new ArrayList<>();
    /**
     * Remembers the last item opened for preview; it is written in onListItemClick and compared
     * there before each preview.
     */
    private int mActivatedPosition = INVALID_POSITION;

    /**
     * Non-null only while selection mode is active; onDestroyActionMode nulls it, and the tap,
     * long-press and back handlers use that null test to tell which mode they are in.
     */
    private ActionMode mActionMode;
    View emptyView;
    FloatingActionButton addFAB;
    ProgressDialog progressDialog;

    /**
     * The ad currently shown; its view is unregistered before a new ad replaces it and whenever
     * the list becomes non-empty.
     */
    NativeAd nativeAd;
    ImageView nativeAdIcon;
    TextView nativeAdTitle;
    ViewGroup nativateAdView;
    TextView nativeAdBody;
    Button nativeAdCallToAction;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.photo_lock_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Horizontal and determinate so it can count restored files, and not cancellable so it
        // stays up until onPostExecute dismisses it; each task sets its maximum.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Locked Photos");
        application = (PhotoLockApp) getActivity().getApplication();
        lockedImageList = (RecyclerView) view.findViewById(R.id.locked_image_recycle_view);
        // The grid has three columns, and the spacing decoration is given the same count 3.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        lockedImageList.addItemDecoration(new GridSpacing(3,10,true));
        lockedImageList.setHasFixedSize(true);
        lockedImageList.setItemAnimator(new DefaultItemAnimator());
        lockedImageList.setLayoutManager(layoutManager);

        nativateAdView = (ViewGroup) view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        addFAB = (FloatingActionButton) view.findViewById(R.id.add_fab);
        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddPhotoActivity.launch(getActivity(),addFAB);
            }
        });

        // Keeps the button drawn above the grid and the empty view that share its parent.
        addFAB.bringToFront();

    }

    /**
     * A new adapter is built on each call, so returning from another screen shows the current
     * database contents rather than patching the old list.
     */
    private void initAdapter(){
        mAdapter = new RemovePhotoAdapter(getActivity(),this,lockedImages,application);
        lockedImageList.setAdapter(mAdapter);
        if (mAdapter.getItemCount() < 1){
            emptyListEnable(true);
        }
        else {
            emptyListEnable(false);
        }
    }

    /**
     * Passing true shows the empty view and starts an ad request; passing false releases the ad's
     * click registration and hides the empty view.
     */
    public void emptyListEnable(boolean enable){

      if (enable){
          emptyView.setVisibility(View.VISIBLE);
          loadNative();
      }
        else {

          if (nativeAd != null){
              nativeAd.unregisterView();
          }
          emptyView.setVisibility(View.GONE);
      }
    }
    /**
     * Looks up the ad's child views inside the ad container before each request, then requests the
     * ad.
     */
    public void loadNative(){
        nativeAdIcon = (ImageView) nativateAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativateAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativateAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativateAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
   }

    /**
     * Drops the previous ad's view registration first so that only one ad at a time is bound to
     * the button.
     */
    public void loadNativeAd(){
        if (nativeAd != null){
            nativeAd.unregisterView();
        }
        nativeAd = new NativeAd(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

              // Load errors are only logged; the ad container keeps whatever visibility it had.
              Log.e("loadNativeAdError",adError.getErrorMessage());
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // Any exception while filling in the ad hides the container instead of letting the
                // callback fail.
                try {
                // The callback can arrive at any time after the request, so the container is
                // checked for null before it is shown.
                if (ad != null && nativateAdView != null){
                    nativateAdView.setVisibility(View.VISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdCallToAction.setVisibility(View.VISIBLE);
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdBody.setText(nativeAd.getAdBody());

                    // Download and display the ad icon.


                        NativeAd.Image adIcon = nativeAd.getAdIcon();
                        application.setImageByUrl(adIcon.getUrl(),nativeAdIcon,true);


                    // Only the call-to-action button is registered to receive ad clicks.
                    nativeAd.registerViewForInteraction(nativeAdCallToAction);

                } else {
                    if (nativateAdView != null)
                        nativateAdView.setVisibility(View.GONE);
                }
                }
                catch (Exception e){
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
        // Reloading on each resume picks up images that were added or removed on other screens.
        lockedImages = application.getDatabase().getLockedImages();

            initAdapter();

    }


    private void setActivatedPosition(final int position) {
        mActivatedPosition = position;
    }
    @Override
    public boolean onListItemClick(final int position) {

        if (mActionMode != null && position != INVALID_POSITION) {
            toggleSelection(position);
            // toggleSelection may have finished the action mode
            if (mActionMode == null) {
                return true;
            } else {
                // The first menu item's icon tracks the selection: with 5 items, 5 selected gives
                // the select-all icon and 2 selected gives the select-some icon.
                Menu menu = mActionMode.getMenu();
                MenuItem menuItem = menu.getItem(0);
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
            }
            return true;
        } else {
            // Stops a tap on an empty grid from reading an item that does not exist.
            if (mAdapter.getItemCount() > 0) {
                if (position != mActivatedPosition) {
                    setActivatedPosition(position);
                }
                Intent imagePreview = new Intent(getActivity(), ImagePreviewActivity.class);
                String path = mAdapter.getItem(position).getImagePath().replace("file:///", "");
                imagePreview.putExtra("imagePath", path);
                // The index comes back in the result so onActivityResult knows which grid item to
                // remove.
                imagePreview.putExtra("index", position);
                imagePreview.putExtra("isLocked", true);
                startActivityForResult(imagePreview, ACTION_PREVIEW);

            }
        }

        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
       // Only the first long press starts the action mode; later ones just toggle the item they
       // land on.
       if (mActionMode == null){
           mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
       }
        toggleSelection(position);
    }

    /**
     * Deselecting the last item finishes the mode, which runs onDestroyActionMode and nulls
     * mActionMode; otherwise invalidate makes the mode call onPrepareActionMode again.
     */
    private void toggleSelection(int position){
        mAdapter.toggleSelection(position,false);
        int count = mAdapter.getSelectedItemCount();
        if (count == 0){
            mActionMode.finish();
        }
        else {
            mActionMode.invalidate();

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // onListItemClick changes the icon of the item at index 0 of this menu, so the select-all
        // item must come first.
        mode.getMenuInflater().inflate(R.menu.menu_remove_item_list_context,menu);
        // The adapter is put in MODE_MULTI for as long as the action mode lasts; onDestroyActionMode
        // sets it back to MODE_SINGLE.
        mAdapter.setMode(FlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Hides the add button while selecting; returning false tells the mode that the menu
        // itself was not changed.
        addFAB.setVisibility(View.GONE);
        return false;
    }
    @SuppressWarnings("deprecation")
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Select-all toggles: if all items are selected it clears them, and if none or only some
        // are selected it selects every item. For example, 3 of 5 selected leads to selectAll and
        // the select-all icon.
        switch (item.getItemId()) {
            case R.id.action_select_all:
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(itemIcon);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                }
                else if(mAdapter.getSelectedItemCount() == 0) {
                   Drawable itemIcon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(itemIcon);
                   mAdapter.selectAll();
                }
                else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()){
                    Drawable itemIcon =  getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(itemIcon);
                    mAdapter.selectAll();
                }
                return true;

            case R.id.action_delete:
                // The selected records are captured before finish, because onDestroyActionMode
                // clears the adapter's selection.
                ArrayList<LockedImages> itemsToDelete = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                mActionMode.finish();
                // The captured records are restored off the UI thread, and the dialog's maximum is
                // set to their count.
                if (itemsToDelete.size() > 0)
                new UnlockImageTask(itemsToDelete.size()).execute(itemsToDelete);
                else
                    Toast.makeText(getActivity(),"None of these selected..!!",Toast.LENGTH_SHORT).show();
                return true;

            default:
                mAdapter.startUndoTimer();
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e("destroy action", "yes");
        addFAB.setVisibility(View.VISIBLE);
        mAdapter.setMode(FlexibleAdapter.MODE_SINGLE);
        mAdapter.clearSelection();
        mActionMode = null;
    }

    /**
     * Lets the host's back handling close selection mode first; true means the back press was used
     * for that.
     */
    public boolean destroyActionModeIfNeeded(){
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }else {
            return false;
        }
    }
    @Override
    public boolean onBackpress() {
        return destroyActionModeIfNeeded();
    }

    /**
     * Paths that do not exist are skipped.
     */
    private void deleteImage(String path){
        File file = new File(path);
        if (file.exists()){
        file.delete();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_PREVIEW && resultCode == Activity.RESULT_OK){

            // With RESULT_OK the intent is read at once, so the preview must return data along
            // with it.
            Bundle extras = data.getExtras();
            if (extras != null){
                int index = extras.getInt("index");
                ArrayList<LockedImages> itemsToDelete = new ArrayList<LockedImages>();
                itemsToDelete.add(mAdapter.getItem(index));
                mAdapter.removeItem(index);
                mAdapter.startUndoTimer();
                if (extras.getBoolean("isDelete")){
                    deleteImage(extras.getString("imagePath"));
                    itemsToDelete.get(0).deleteInBackground(application.getDatabase());
                }
                else {
                 // The restore task removes the record once the image is back.
                 if (itemsToDelete.size() > 0)
                    new UnlockImageTask(1).execute(itemsToDelete);
                }
            }
        }
        if (mAdapter.getItemCount() < 1){
            emptyListEnable(true);
        }
        else {
            emptyListEnable(false);
        }
    }
    /**
     * For each record the task picks a destination path, writes the decrypted file there, and then
     * deletes the encrypted source, notifies the media scanner and unpins the record. Records
     * whose move fails keep their file and database entry.
     */
    class UnlockImageTask extends AsyncTask<ArrayList<LockedImages>,Integer,Void>{
         int allItems = 0;
         int counter = 0;
         // Taken on the UI thread at creation: the fragment may be detached while the task runs.
         final Activity activity = getActivity();

        /**
         * Runs on the UI thread, so the dialog's maximum is set before onPreExecute shows it.
         */
        public UnlockImageTask(int allItems) {
        progressDialog.setMax(allItems);
        this.allItems = allItems;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<LockedImages>... arrayLists) {
            ArrayList<LockedImages> filesToLocked = arrayLists[0];
            for (LockedImages imageItem : filesToLocked){
                // Progress counts from 1, so with 3 records the dialog shows 1, 2 and 3, each set
                // just before that record's file is moved.
                counter++;
                final int progress = counter;
                String newFilePath = imageItem.getRestoredPath();
                String finalPath = getUniqueFilePath(newFilePath);
                // The dialog may only be touched on the UI thread, so each update is posted
                // through the activity captured at creation.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
                // Drops any cached image for the old path so the grid does not reuse it.
                application.removeFromCache(imageItem.getImagePath());
                String curFilePath = imageItem.getImagePath().replace("file:///", "");
                boolean moveResult = moveFile(curFilePath,finalPath);
                // The source is deleted and the record unpinned only after a successful write, so
                // a failure leaves the locked copy in place.
                if (moveResult){
                    deleteImage(curFilePath);
                    refreshFile(new File(finalPath));
                    imageItem.unpinInBackground(application.getDatabase());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        /**
         * If the restore path is already taken, the file goes instead to a RestoredImages folder
         * on external storage, named restored_image plus the current time in milliseconds plus
         * .jpg. A file already at that name is deleted first.
         */
        private String getUniqueFilePath(String newFilePath) {
            File toCheck = new File(newFilePath);
            if (toCheck.exists()) {
                String ext_storage_state = Environment.getExternalStorageDirectory()
                        .toString();
                File myDir = new File(ext_storage_state + "/RestoredImages");
                myDir.mkdirs();
                Long time = System.currentTimeMillis();
                String fname = "restored_image" + time + ".jpg";
                File file = new File (myDir, fname);
                if (file.exists ()) file.delete ();
                newFilePath = file.getAbsolutePath();
            }
            return newFilePath;
        }

        // Tell the media scanner about the new file so that it is immediately available to the user.

        public void refreshFile(final File file) {
            // The broadcast is sent through the activity captured at creation, so it does not
            // depend on the fragment still being attached.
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
         * Writes the source's contents to outputPath without deleting the source; the caller
         * removes it. It returns false on any I/O, crypto setup or key error.
         */
        private boolean moveFile(String inputPath, String outputPath) {

            boolean result = true;
            InputStream in = null;
            FileOutputStream out = null;

            try {

                File inFile = new File(inputPath);
                File outFile = new File(outputPath);
                in = new FileInputStream(inFile);
                out = new FileOutputStream(outFile);
                Crypto crypto = new Crypto(
                        new SharedPrefsBackedKeyChain(activity),
                        new SystemNativeCryptoLibrary()
                );
                // When native crypto is unavailable, the bytes are copied unchanged in 1 KB
                // chunks; otherwise the app decrypts inFile into out.
                if (!crypto.isAvailable()){
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                    in.close();

                    out.close();
                }

                else {
                    application.decriptFile(crypto,inFile,out);
                }



            }  catch (IOException e) {
                e.printStackTrace();
                result = false;
            } catch (CryptoInitializationException e) {
                e.printStackTrace();
                result = false;
            } catch (KeyChainException e) {
                e.printStackTrace();
                result = false;
            } finally {
                // Both streams are closed here on every path, including after an exception or
                // after the plain copy has already closed them.
                IoUtils.closeSilently(in);
                IoUtils.closeSilently(out);
            }

            return result;

        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after the last record; it dismisses the dialog and updates the
            // empty view to match the adapter's item count.
            progressDialog.dismiss();
            if (mAdapter.getItemCount() < 1){
                emptyListEnable(true);
            }
            else {
                emptyListEnable(false);
            }
        }
    }
}
