/*
 * Shows the device's photos or videos in a grid and moves the selected ones into a vault folder,
 * with subclasses supplying the media uri, the item built from each row, the adapter and the
 * per-item locking. onCreate sets up the toolbar, the lock button and a three-column grid, then
 * LoadMediaTask queries the media off the UI thread and installs the adapter when it finishes.
 * Pressing the lock button takes the selected items out of the grid and hands them to
 * LockMediaTask, which calls lockItem for each one in the background and then finishes the screen
 * with RESULT_OK. Subclasses build their lockItem from copyIntoVault, cacheImage and
 * deleteOriginal.
 */
package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.GridSpacing;

/**
 * The add-photo and add-video screens: the device's media of one kind (mediaUri) in a grid; the
 * selected items are moved into a hidden vault folder (encrypted when Conceal is available),
 * recorded in the database and removed from the device's media.
 */
public abstract class AddMediaActivity<T> extends AppCompatAdActivity {

    /**
     * launch and onCreate both use this name, so the caller's view animates into the lock button.
     */
    public static final String TRANSITION_NAME = "fabAnimation";

    Toolbar mToolBar;

    RecyclerView mediaGrid;

    FloatingActionButton fabLock;

    /**
     * Stays null until LoadMediaTask has finished, so lockFabClicked has to check for null.
     */
    FlexibleAdapter<?, T> mediaAdapter;

    PhotoLockApp lockApp;

    /**
     * Created in LockMediaTask.onPreExecute and dismissed in its onPostExecute.
     */
    MaterialDialog progressDialog;

    private final String screenTitle;

    private final String lockingText;

    /**
     * Subclasses pass the toolbar title and the text shown while locking.
     */
    AddMediaActivity(String screenTitle, String lockingText) {
        this.screenTitle = screenTitle;
        this.lockingText = lockingText;
    }

    /** The device's media of this screen's kind, such as MediaStore.Images.Media.EXTERNAL_CONTENT_URI. */
    abstract Uri mediaUri();

    /** An item of the grid from a row of mediaUri: _id, _data, _display_name, bucket, date added, size. */
    abstract T newItem(Cursor cur);

    /**
     * Called once, on the UI thread, with the list that getAllMedia returned.
     */
    abstract FlexibleAdapter<?, T> newAdapter(List<T> items);

    /**
     * Read by lockFabClicked before the selected rows are removed from the grid.
     */
    abstract ArrayList<T> getSelectedRawElement();

    /** Moves one item into the vault and records it; runs in the background. */
    abstract void lockItem(T item, Crypto crypto);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_media);
        lockApp = (PhotoLockApp) getApplication();
        mToolBar = (Toolbar) findViewById(R.id.add_media_app_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setTitle(screenTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller that nothing was locked.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        fabLock = (FloatingActionButton) findViewById(R.id.fab_lock);
        ViewCompat.setTransitionName(fabLock, TRANSITION_NAME);
        fabLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockFabClicked();
            }
        });
        mediaGrid = (RecyclerView) findViewById(R.id.add_media_grid);
        mediaGrid.setLayoutManager(new GridLayoutManager(this, 3));
        // The 3 here matches the span count of the layout manager above.
        mediaGrid.addItemDecoration(new GridSpacing(3, 10, true));
        mediaGrid.setHasFixedSize(true);
        // The grid stays empty until the query returns.
        new LoadMediaTask().execute();
    }

    /**
     * The subclasses' own launch methods call this with their class; the view passed in shares
     * TRANSITION_NAME with the lock button.
     */
    static void launch(Activity activity, View view, Class<? extends AddMediaActivity> screen) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, view, TRANSITION_NAME);
        Intent intent = new Intent(activity, screen);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The device's media of this kind, newest first.
     */
    public List<T> getAllMedia() {
        List<T> items = new ArrayList<>();
        // newItem reads these columns by index, so the order matters: 0 id, 1 file path, 2 name, 3
        // bucket, 4 date added, 5 size.
        String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE};
        Cursor cur = getContentResolver().query(mediaUri(), projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // When the resolver gives no cursor, the grid is simply empty.
        if (cur == null) {
            return items;
        }
        while (cur.moveToNext()) {
            // Rows without a file path are skipped, because lockItem builds a File from that path.
            if (cur.getString(1) != null) {
                items.add(newItem(cur));
            }
        }
        cur.close();
        return items;
    }

    /**
     * NO_POSITION comes from a view that is no longer bound; false is then handed back through the
     * click callbacks.
     */
    boolean toggleItem(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        mediaAdapter.toggleSelection(position, false);
        return true;
    }

    public void lockFabClicked() {
        // Before the load finishes there is no adapter, and that case shows the same toast as an
        // empty selection.
        if (mediaAdapter == null || mediaAdapter.getSelectedItemCount() == 0) {
            Toast.makeText(this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The items are captured before their rows leave the grid.
        ArrayList<T> itemsToLock = getSelectedRawElement();
        mediaAdapter.removeItems(mediaAdapter.getSelectedItems());
        mediaAdapter.startUndoTimer();
        // The list becomes params[0] of doInBackground.
        new LockMediaTask().execute(itemsToLock);
    }

    /**
     * A new file in the given vault folder of external storage, named after the time and keeping
     * the source's extension. The folder is made, with an empty .nomedia, when missing.
     */
    static File newVaultFile(String vaultFolder, String sourceName) {
        // The callers' folder constants start with "/", so the folder is appended to the storage
        // root as a subpath.
        File dir = new File(Environment.getExternalStorageDirectory() + vaultFolder);
        dir.mkdirs();
        // A .nomedia file stops the media scanner from indexing the folder; createNewFile leaves
        // an existing one alone.
        File noMedia = new File(dir, ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The dot > 0 check means "clip.mp4" keeps ".mp4", while "photo" and a name that starts
        // with a dot, such as ".x", get no extension.
        int dot = sourceName.lastIndexOf('.');
        String ext = dot > 0 ? sourceName.substring(dot) : "";
        long stamp = System.currentTimeMillis();
        File file;
        // If the name for stamp 1000 is already taken, stamp 1001 is tried next, and so on until a
        // free name turns up.
        do {
            file = new File(dir, "._encript" + stamp++ + ext);
        } while (file.exists());
        return file;
    }

    /**
     * Writes the source into a new file of the vault folder, encrypted through the application
     * when crypto is available, else as it is. The source stays; null when the copy failed.
     */
    File copyIntoVault(Crypto crypto, File source, String vaultFolder) {
        File target = newVaultFile(vaultFolder, source.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // When Conceal's native library cannot be used, the bytes are copied as they are.
            if (crypto.isAvailable()) {
                // encriptFile closes in itself; the closeSilently in finally then does nothing
                // harmful.
                lockApp.encriptFile(crypto, in, target);
            } else {
                out = new FileOutputStream(target);
                IoUtils.copyStream(in, out, null);
            }
            return target;
        } catch (IOException | CryptoInitializationException | KeyChainException e) {
            e.printStackTrace();
            // The partial target is removed, and the null return makes lockItem skip the record
            // and keep the original.
            target.delete();
            return null;
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    /**
     * Puts the plain image file into the image cache under url, where the vault grid looks.
     */
    void cacheImage(String url, File image) {
        InputStream in = null;
        try {
            in = new FileInputStream(image);
            // The listener returns true, so the copy is never aborted; a failure is only printed,
            // and locking goes on.
            lockApp.saveToCache(url, in, new IoUtils.CopyListener() {
                @Override
                public boolean onBytesCopied(int current, int total) {
                    return true;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    /**
     * Deletes the original file and its row of the device's media (mediaUri + "/" + mediaId), and
     * tells the media scanner.
     */
    void deleteOriginal(String mediaId, File original) {
        // The file is deleted first, then its MediaStore row by id, and the scan broadcast makes
        // the gallery drop the path.
        original.delete();
        getContentResolver().delete(Uri.withAppendedPath(mediaUri(), mediaId), null, null);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(original));
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Runs the query off the UI thread and installs the adapter on it.
     */
    class LoadMediaTask extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected List<T> doInBackground(Void... params) {
            return getAllMedia();
        }

        @Override
        protected void onPostExecute(List<T> items) {
            super.onPostExecute(items);
            // From this point lockFabClicked can lock items.
            mediaAdapter = newAdapter(items);
            mediaGrid.setAdapter(mediaAdapter);
            displayAd();
        }
    }

    class LockMediaTask extends AsyncTask<List<T>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user stays on the screen until every item is
            // done.
            progressDialog = new MaterialDialog.Builder(AddMediaActivity.this)
                    .content(lockingText)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(List<T>... params) {
            // A single Crypto instance is shared by every item in this run.
            Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(AddMediaActivity.this),
                    new SystemNativeCryptoLibrary());
            // An item whose copy fails returns early from lockItem, and the loop goes on to the
            // next one.
            for (T item : params[0]) {
                lockItem(item, crypto);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // RESULT_OK tells the caller that the vault changed.
            setResult(RESULT_OK);
            finish();
        }
    }
}
