package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.facebook.crypto.Crypto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.adpaters.AddPhotoAdapter;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.ImageItem;
import org.talbevan.droidvault.objects.LockedImages;

/**
 * Lists the device's images; the selected ones are locked into the photo vault folder.
 */
public class AddPhotoActivity extends AddMediaActivity<ImageItem> implements AddPhotoAdapter.OnItemClickListener {

    /**
     * Vault folder under external storage.
     */
    static final String PHOTO_VAULT_FOLDER = "/.EncriptXDroid/.Photo";

    /**
     * Set in newAdapter; getSelectedRawElement relies on it, and that is only reached once an
     * adapter exists.
     */
    AddPhotoAdapter photoAdapter;

    public AddPhotoActivity() {
        // Toolbar title and locking text for the base class.
        super("Choose Photos", "Locking photos..");
    }

    public static void launch(Activity activity, View view) {
        // Uses the generic launch, so the caller's view animates into the lock button.
        launch(activity, view, AddPhotoActivity.class);
    }

    @Override
    Uri mediaUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    ImageItem newItem(Cursor cur) {
        ImageItem item = new ImageItem();
        // The indices follow the projection order of getAllMedia.
        item._id = cur.getString(0);
        item.fullImagePath = cur.getString(1);
        // The grid uses the full image itself as its thumbnail.
        item.thumbNailPath = item.fullImagePath;
        item.imageName = cur.getString(2);
        item.folderName = cur.getString(3);
        item.dateCreated = cur.getString(4);
        item.size = cur.getString(5);
        return item;
    }

    @Override
    FlexibleAdapter<?, ImageItem> newAdapter(List<ImageItem> items) {
        // The activity is both the context and the click listener.
        photoAdapter = new AddPhotoAdapter(this, this, items, lockApp);
        return photoAdapter;
    }

    @Override
    ArrayList<ImageItem> getSelectedRawElement() {
        return photoAdapter.getSelectedRawElement();
    }

    @Override
    public boolean onListItemClick(int position, ImageView icon) {
        // A click and a long click do the same thing: toggle the selection.
        return toggleItem(position);
    }

    @Override
    public void onListItemLongClick(int position) {
        toggleItem(position);
    }

    /**
     * Into the vault, its plain image cached under the record's url (the vault file may be
     * encrypted), recorded, and the original deleted.
     */
    @Override
    void lockItem(ImageItem item, Crypto crypto) {
        // The path is not null, because getAllMedia skipped rows without one.
        File original = new File(item.fullImagePath);
        File locked = copyIntoVault(crypto, original, PHOTO_VAULT_FOLDER);
        // When the copy fails, nothing is recorded and the original stays.
        if (locked == null) {
            return;
        }
        // PhotolockFragment strips "file:///" from this to get the vault file's path.
        String imageUrl = "file:///" + locked.getAbsolutePath();
        // The cache is filled from the original, because the vault copy may be encrypted.
        cacheImage(imageUrl, original);
        LockedImages image = new LockedImages();
        image.setImageName(item.imageName);
        image.setRestoredPath(original.getAbsolutePath());
        image.setActualImagePath(imageUrl);
        image.pinInBackground(lockApp.getDatabase());
        // The original goes last, only after the vault copy exists and the record has been handed
        // over.
        deleteOriginal(item._id, original);
    }
}
