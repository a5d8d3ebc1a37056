package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.facebook.crypto.Crypto;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.adpaters.AddVideoAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.GridSpacing;
import org.talbevan.droidvault.objects.LockedVideoes;
import org.talbevan.droidvault.objects.VideoItem;

/**
 * Lists the device's videos; the selected ones are moved into the hidden vault folder (encrypted
 * when Conceal is available) with a JPEG thumbnail beside them, recorded in the database and
 * removed from the device's media. The lock steps are AddPhotoActivity's.
 */
public class AddVideoActivity extends AppCompatAdActivity implements AddVideoAdapter.OnItemClickListener {

    public static final String TRANSITION_NAME = "fabAnimation";

    static final String VIDEO_VAULT_FOLDER = "/.EncriptXDroid/.Video";

    Toolbar mToolBar;

    RecyclerView videoGrid;

    FloatingActionButton fabLock;

    AddVideoAdapter videoAdapter;

    PhotoLockApp lockApp;

    List<VideoItem> allVideos = new ArrayList<>();

    MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video);
        lockApp = (PhotoLockApp) getApplication();
        mToolBar = (Toolbar) findViewById(R.id.add_video_app_bar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setTitle("Choose Videos");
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
        videoGrid = (RecyclerView) findViewById(R.id.add_video_grid);
        videoGrid.setLayoutManager(new GridLayoutManager(this, 3));
        videoGrid.addItemDecoration(new GridSpacing(3, 10, true));
        videoGrid.setHasFixedSize(true);
        new LoadVideosTask().execute();
    }

    public static void launch(Activity activity, View view) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, view, TRANSITION_NAME);
        Intent intent = new Intent(activity, AddVideoActivity.class);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The device's videos, newest first.
     */
    public List<VideoItem> getAllVideos() {
        List<VideoItem> videos = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE};
        Cursor cur = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cur == null) {
            return videos;
        }
        while (cur.moveToNext()) {
            String path = cur.getString(1);
            if (path == null) {
                continue;
            }
            VideoItem item = new VideoItem();
            item._id = cur.getString(0);
            item.fullVideoPath = path;
            // AddVideoAdapter makes the grid's thumbnail from the video itself.
            item.thumbNailPath = path;
            item.videoName = cur.getString(2);
            item.folderName = cur.getString(3);
            item.dateCreated = cur.getString(4);
            item.size = cur.getString(5);
            videos.add(item);
        }
        cur.close();
        return videos;
    }

    @Override
    public boolean onListItemClick(int position, ImageView imageView) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        videoAdapter.toggleSelection(position, false);
        return true;
    }

    @Override
    public void onListItemLongClick(int position) {
        videoAdapter.toggleSelection(position, false);
    }

    public void lockFabClicked() {
        if (videoAdapter == null || videoAdapter.getSelectedItemCount() == 0) {
            Toast.makeText(this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<VideoItem> itemsToLock = videoAdapter.getSelectedRawElement();
        videoAdapter.removeItems(videoAdapter.getSelectedItems());
        videoAdapter.startUndoTimer();
        new LockVideoTask().execute(itemsToLock);
    }

    /**
     * Saves a frame of the video as a JPEG beside its vault file and caches it; the url that
     * setImageByUrl loads it by. The url is given even when no frame could be had.
     */
    private String saveThumbnail(File video, File locked) {
        File thumb = new File(locked.getParentFile(), locked.getName() + ".jpg");
        String thumbUrl = "file://" + thumb.getAbsolutePath();
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return thumbUrl;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(out);
        }
        AddPhotoActivity.cacheImage(lockApp, thumbUrl, thumb);
        return thumbUrl;
    }

    class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            return getAllVideos();
        }

        @Override
        protected void onPostExecute(List<VideoItem> videos) {
            super.onPostExecute(videos);
            allVideos = videos;
            videoAdapter = new AddVideoAdapter(AddVideoActivity.this, AddVideoActivity.this, allVideos, lockApp);
            videoGrid.setAdapter(videoAdapter);
            displayAd();
        }
    }

    class LockVideoTask extends AsyncTask<ArrayList<VideoItem>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new MaterialDialog.Builder(AddVideoActivity.this)
                    .content("Locking videos..")
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(ArrayList<VideoItem>... params) {
            Crypto crypto = AddPhotoActivity.newCrypto(AddVideoActivity.this);
            for (VideoItem item : params[0]) {
                File original = new File(item.fullVideoPath);
                File locked = AddPhotoActivity.copyIntoVault(lockApp, crypto, original, VIDEO_VAULT_FOLDER);
                if (locked == null) {
                    continue;
                }
                LockedVideoes video = new LockedVideoes();
                video.setVideoName(item.videoName);
                video.setRestoredPath(original.getAbsolutePath());
                // VideolockFragment and VideoPreviewActivity open this plain path.
                video.setActualVideoPath(locked.getAbsolutePath());
                video.setThumbPath(saveThumbnail(original, locked));
                video.pinInBackground(lockApp.getDatabase());
                AddPhotoActivity.deleteOriginal(AddVideoActivity.this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item._id, original);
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
