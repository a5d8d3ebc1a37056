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
import android.widget.ImageView;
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
import org.talbevan.droidvault.adpaters.AddPhotoAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.GridSpacing;
import org.talbevan.droidvault.objects.ImageItem;
import org.talbevan.droidvault.objects.LockedImages;

/**
 * Lists the device's images; the selected ones are moved into the hidden vault folder (encrypted
 * when Conceal is available), recorded in the database and removed from the device's media.
 * The static helpers here hold the lock steps that AddVideoActivity shares.
 */
public class AddPhotoActivity extends AppCompatAdActivity implements AddPhotoAdapter.OnItemClickListener {

    public static final String TRANSITION_NAME = "fabAnimation";

    /**
     * Vault folder under external storage, the one AddContactActivity keeps contact photos in.
     */
    static final String PHOTO_VAULT_FOLDER = "/.EncriptXDroid/.Photo";

    Toolbar mToolBar;

    RecyclerView imageGrid;

    FloatingActionButton fabLock;

    AddPhotoAdapter photoAdapter;

    PhotoLockApp lockApp;

    List<ImageItem> allImages = new ArrayList<>();

    MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);
        lockApp = (PhotoLockApp) getApplication();
        mToolBar = (Toolbar) findViewById(R.id.add_photo_app_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setTitle("Choose Photos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        imageGrid = (RecyclerView) findViewById(R.id.add_photo_grid);
        imageGrid.setLayoutManager(new GridLayoutManager(this, 3));
        imageGrid.addItemDecoration(new GridSpacing(3, 10, true));
        imageGrid.setHasFixedSize(true);
        new LoadImagesTask().execute();
    }

    public static void launch(Activity activity, View view) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, view, TRANSITION_NAME);
        Intent intent = new Intent(activity, AddPhotoActivity.class);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The device's images, newest first.
     */
    public List<ImageItem> getAllImages() {
        List<ImageItem> images = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cur == null) {
            return images;
        }
        while (cur.moveToNext()) {
            String path = cur.getString(1);
            if (path == null) {
                continue;
            }
            ImageItem item = new ImageItem();
            item._id = cur.getString(0);
            item.fullImagePath = path;
            item.thumbNailPath = path;
            item.imageName = cur.getString(2);
            item.folderName = cur.getString(3);
            item.dateCreated = cur.getString(4);
            item.size = cur.getString(5);
            images.add(item);
        }
        cur.close();
        return images;
    }

    @Override
    public boolean onListItemClick(int position, ImageView icon) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        photoAdapter.toggleSelection(position, false);
        return true;
    }

    @Override
    public void onListItemLongClick(int position) {
        photoAdapter.toggleSelection(position, false);
    }

    public void lockFabClicked() {
        if (photoAdapter == null || photoAdapter.getSelectedItemCount() == 0) {
            Toast.makeText(this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ImageItem> itemsToLock = photoAdapter.getSelectedRawElement();
        photoAdapter.removeItems(photoAdapter.getSelectedItems());
        photoAdapter.startUndoTimer();
        new LockImageTask().execute(itemsToLock);
    }

    static Crypto newCrypto(Context context) {
        return new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
    }

    /**
     * A new file in the given vault folder of external storage, named after the time and keeping
     * the source's extension. The folder is made, with an empty .nomedia, when missing.
     */
    static File newVaultFile(String vaultFolder, String sourceName) {
        File dir = new File(Environment.getExternalStorageDirectory() + vaultFolder);
        dir.mkdirs();
        File noMedia = new File(dir, ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int dot = sourceName.lastIndexOf('.');
        String ext = dot > 0 ? sourceName.substring(dot) : "";
        long stamp = System.currentTimeMillis();
        File file;
        do {
            file = new File(dir, "._encript" + stamp++ + ext);
        } while (file.exists());
        return file;
    }

    /**
     * Writes the source into a new file of the vault folder, encrypted through the application
     * when crypto is available, else as it is. The source stays; null when the copy failed.
     */
    static File copyIntoVault(PhotoLockApp app, Crypto crypto, File source, String vaultFolder) {
        File target = newVaultFile(vaultFolder, source.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            if (crypto.isAvailable()) {
                app.encriptFile(crypto, in, target);
            } else {
                out = new FileOutputStream(target);
                IoUtils.copyStream(in, out, null);
            }
            return target;
        } catch (IOException | CryptoInitializationException | KeyChainException e) {
            e.printStackTrace();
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
    static void cacheImage(PhotoLockApp app, String url, File image) {
        InputStream in = null;
        try {
            in = new FileInputStream(image);
            app.saveToCache(url, in, new IoUtils.CopyListener() {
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
    static void deleteOriginal(Context context, Uri mediaUri, String mediaId, File original) {
        original.delete();
        context.getContentResolver().delete(Uri.withAppendedPath(mediaUri, mediaId), null, null);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(original));
        context.sendBroadcast(mediaScanIntent);
    }

    class LoadImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {

        @Override
        protected List<ImageItem> doInBackground(Void... params) {
            return getAllImages();
        }

        @Override
        protected void onPostExecute(List<ImageItem> images) {
            super.onPostExecute(images);
            allImages = images;
            photoAdapter = new AddPhotoAdapter(AddPhotoActivity.this, AddPhotoActivity.this, allImages, lockApp);
            imageGrid.setAdapter(photoAdapter);
            displayAd();
        }
    }

    /**
     * Locks each image: into the vault, its plain image cached under the record's url (the vault
     * file may be encrypted), recorded, and the original deleted.
     */
    class LockImageTask extends AsyncTask<ArrayList<ImageItem>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new MaterialDialog.Builder(AddPhotoActivity.this)
                    .content("Locking photos..")
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(ArrayList<ImageItem>... params) {
            Crypto crypto = newCrypto(AddPhotoActivity.this);
            for (ImageItem item : params[0]) {
                File original = new File(item.fullImagePath);
                File locked = copyIntoVault(lockApp, crypto, original, PHOTO_VAULT_FOLDER);
                if (locked == null) {
                    continue;
                }
                // PhotolockFragment strips "file:///" from this to get the vault file's path.
                String imageUrl = "file:///" + locked.getAbsolutePath();
                cacheImage(lockApp, imageUrl, original);
                LockedImages image = new LockedImages();
                image.setImageName(item.imageName);
                image.setRestoredPath(original.getAbsolutePath());
                image.setActualImagePath(imageUrl);
                image.pinInBackground(lockApp.getDatabase());
                deleteOriginal(AddPhotoActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item._id, original);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
