/*
 * Video form of the add-media screen. It lists MediaStore videos, and for each selected video it
 * copies the file into the video vault, writes a JPEG frame next to the vault file and caches it,
 * saves a LockedVideoes record holding the vault path, the restore path and the thumbnail url, and
 * then deletes the original.
 */
package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.facebook.crypto.Crypto;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.adpaters.AddVideoAdapter;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.LockedVideoes;
import org.talbevan.droidvault.objects.VideoItem;

/**
 * Lists the device's videos; the selected ones are locked into the video vault folder with a JPEG
 * thumbnail beside them.
 */
public class AddVideoActivity extends AddMediaActivity<VideoItem> implements AddVideoAdapter.OnItemClickListener {

    /**
     * Appended to the external storage root by newVaultFile.
     */
    static final String VIDEO_VAULT_FOLDER = "/.EncriptXDroid/.Video";

    /**
     * Set in newAdapter and read by getSelectedRawElement.
     */
    AddVideoAdapter videoAdapter;

    public AddVideoActivity() {
        // Toolbar title and locking text for the base class.
        super("Choose Videos", "Locking videos..");
    }

    public static void launch(Activity activity, View view) {
        // Uses the generic launch, which shares the lock button's transition.
        launch(activity, view, AddVideoActivity.class);
    }

    @Override
    Uri mediaUri() {
        // Device videos on external storage.
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    VideoItem newItem(Cursor cur) {
        VideoItem item = new VideoItem();
        // The indices follow the projection order of getAllMedia.
        item._id = cur.getString(0);
        item.fullVideoPath = cur.getString(1);
        // AddVideoAdapter makes the grid's thumbnail from the video itself.
        item.thumbNailPath = item.fullVideoPath;
        item.videoName = cur.getString(2);
        // Column 3 is the bucket display name that getAllMedia requests.
        item.folderName = cur.getString(3);
        item.dateCreated = cur.getString(4);
        item.size = cur.getString(5);
        return item;
    }

    @Override
    FlexibleAdapter<?, VideoItem> newAdapter(List<VideoItem> items) {
        // The activity is both the context and the click listener.
        videoAdapter = new AddVideoAdapter(this, this, items, lockApp);
        return videoAdapter;
    }

    @Override
    ArrayList<VideoItem> getSelectedRawElement() {
        return videoAdapter.getSelectedRawElement();
    }

    @Override
    public boolean onListItemClick(int position, ImageView imageView) {
        // A click and a long click both toggle the selection.
        return toggleItem(position);
    }

    @Override
    public void onListItemLongClick(int position) {
        toggleItem(position);
    }

    @Override
    void lockItem(VideoItem item, Crypto crypto) {
        File original = new File(item.fullVideoPath);
        File locked = copyIntoVault(crypto, original, VIDEO_VAULT_FOLDER);
        // When the copy fails, nothing is recorded and the original video is kept.
        if (locked == null) {
            return;
        }
        LockedVideoes video = new LockedVideoes();
        video.setVideoName(item.videoName);
        video.setRestoredPath(original.getAbsolutePath());
        // VideolockFragment and VideoPreviewActivity open this plain path.
        video.setActualVideoPath(locked.getAbsolutePath());
        // The frame is taken from the original, since the vault copy may be encrypted; the
        // original is still present at this point.
        video.setThumbPath(saveThumbnail(original, locked));
        video.pinInBackground(lockApp.getDatabase());
        // Deleted only after the copy, the thumbnail and the record are done.
        deleteOriginal(item._id, original);
    }

    /**
     * Saves a frame of the video as a JPEG beside its vault file and caches it; the url that
     * setImageByUrl loads it by. The url is given even when no frame could be had.
     */
    private String saveThumbnail(File video, File locked) {
        // The thumbnail's name is the vault file's name plus ".jpg", so "._encript1001.mp4" gives
        // "._encript1001.mp4.jpg".
        File thumb = new File(locked.getParentFile(), locked.getName() + ".jpg");
        String thumbUrl = "file://" + thumb.getAbsolutePath();
        // MINI_KIND asks for a small frame; a null result means the video could not be decoded.
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return thumbUrl;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            // Compressed as JPEG at quality 90.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(out);
        }
        // Cached under thumbUrl, where setImageByUrl looks before it tries the file.
        cacheImage(thumbUrl, thumb);
        return thumbUrl;
    }
}
