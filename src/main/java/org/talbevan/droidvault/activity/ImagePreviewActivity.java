/*
 * Shows one vault image full-screen and reports the user's choice back to the caller as an
 * activity result. The path, index and locked flag come from the launching intent extras or, after
 * recreation, from the saved state bundle, and onCreate then picks the plain or the decrypting
 * display path. For a locked image, the encrypted file is decrypted with the Facebook crypto
 * library into a timestamped file in a hidden cache folder, shown from there, and that file is
 * deleted in onDestroy. The lock/unlock menu item and the delete dialog both finish with RESULT_OK
 * and a bundle carrying isDelete, index and imagePath, so the caller tells the two actions apart
 * by isDelete.
 */
package org.talbevan.droidvault.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;

/**
 * ImagePreviewActivity.java will display image in full preview mode
 */
public class ImagePreviewActivity extends AppCompatAdActivity {


    PhotoLockApp application;

    String imagePath;
    /**
     * Only echoed back in result bundles, so the caller can locate the item it launched the
     * preview for; it defaults to 0 when neither bundle supplies it.
     */
    int indexValue = 0;
    boolean isLockedImagePreview;
    Toolbar mToolbar;
    ImageView imageView;
    /**
     * Decrypted copy of a locked image, assigned only when native crypto is available; onDestroy
     * deletes it.
     */
    File tempImage;

    public static final String TRANSITION_NAME = "imagePreview";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        application = (PhotoLockApp) getApplication();
        imageView = (ImageView) findViewById(R.id.preview_image_view);
        ViewCompat.setTransitionName(imageView, TRANSITION_NAME);

        mToolbar = (Toolbar) findViewById(R.id.image_preview_app_bar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Image Preview");

        // Up navigation returns RESULT_CANCELED with no data, so the caller gets no lock or delete
        // request.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Saved state is read first so recreation keeps the same image; if neither bundle exists,
        // imagePath stays null and the image is treated as unlocked.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
            indexValue = savedInstanceState.getInt("index");
            isLockedImagePreview = savedInstanceState.getBoolean("isLocked", false);
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                imagePath = getIntent().getStringExtra("imagePath");
                indexValue = getIntent().getIntExtra("index", 0);
                isLockedImagePreview = getIntent().getBooleanExtra("isLocked", false);
            }
        }
        if (!isLockedImagePreview)
            showUnlockedImage();
        else
            showLockedImage();
        displayAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        outState.putString("imagePath", imagePath);
        outState.putInt("index", indexValue);
        outState.putBoolean("isLocked", isLockedImagePreview);
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        // Assumes the lock/unlock action is the second item (index 1) of menu_image_preview; a
        // locked preview swaps its icon to the unlock icon.
        if (isLockedImagePreview)
            menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_menu_unlock));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_lock_unlock) {

            // isDelete false marks this as a lock/unlock request rather than a delete; the result
            // does not say which of the two, only which item.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDelete", false);
            bundle.putInt("index", indexValue);
            bundle.putString("imagePath", imagePath);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.action_delete_item) {
            deleteConfirmation();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * deleteConfirmation() will display permission dialog before delete it.
     */
    public void deleteConfirmation() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.cancelable(true);
        builder.title("Confirmation !");
        // The positive button is labelled cancel and backs out with RESULT_CANCELED; the negative
        // button is labelled delete and returns isDelete true. Either choice closes the preview.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isDelete", true);
                bundle.putInt("index", indexValue);
                bundle.putString("imagePath", imagePath);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        builder.content("Do you really want to delete this image ?")
                .positiveText(R.string.cancel)
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.accent))
                .negativeText(R.string.delete).show();
        // The ad is requested as soon as the dialog opens, before the user has chosen.
        displayAd();
    }

    /**
     * showLockedImage() will display the locked image in preview mode.
     * The encrypted file is decrypted into a temporary file, which is then displayed.
     */
    public void showLockedImage() {

        // Keys are held by a keychain backed by shared preferences, and the system-loaded native
        // library does the cipher work.
        Crypto crypto = new Crypto(new
                SharedPrefsBackedKeyChain(this), new SystemNativeCryptoLibrary());

        // Check for whether the crypto functionality is available
        // This might fail if Android does not load libraries correctly.
        if (!crypto.isAvailable()) {
            // Without native crypto, the stored file is loaded as-is, with no decryption step.
            application.setImageByUrl("file:///" + imagePath, imageView, true);
        } else {

            // Assigned before the existence check, so onDestroy may meet a path that was never
            // written; its exists() check covers that.
            tempImage = new File(getUniqueFilePath());
            /**
             * we have to display locked files so we have decrypt data
             */
            final File encryptedFile = new File(imagePath);
            if (!encryptedFile.exists()) {
                Toast.makeText(this, "Image does not exist..!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    FileOutputStream tempImageOutputStream = new FileOutputStream(
                            tempImage);
                    // Decryption writes into the temp file's stream; on success the method
                    // returns, so only a thrown exception reaches the placeholder image below.
                    application.decriptFile(crypto, encryptedFile, tempImageOutputStream);
                    application.setImageByUrl("file:///" + tempImage.getAbsolutePath(), imageView, true);
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (CryptoInitializationException e) {
                    e.printStackTrace();
                } catch (KeyChainException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageView.setImageResource(R.mipmap.ic_no_image);
            }


        }
    }

    /**
     * showUnlockedImage() will display image after storage url
     */
    public void showUnlockedImage() {
        application.setImageByUrl("file:///" + imagePath, imageView, true);
    }

    /**
     * getUniqueFilePath() will return a unique path for the decrypted temporary image
     * inside a hidden folder in the app's private cache directory (marked with .nomedia).
     *
     * @return absolute path of the temporary file
     */
    private String getUniqueFilePath() {
        final File myDir = new File(getCacheDir(), ".EncriptXDroid");
        // The .nomedia marker stops the media scanner from indexing decrypted copies;
        // createNewFile simply returns false when the marker already exists.
        myDir.mkdirs();
        File nomediaFile = new File(myDir.getAbsolutePath(), ".nomedia");
        try {
            nomediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The name comes from the millisecond clock, e.g. 1500000000000 gives
        // "._encript1500000000000.jpg"; a leftover file with that name is deleted so the
        // decryption starts from an empty file.
        Long tsLong = System.currentTimeMillis();
        final String fname = "._encript" + tsLong + ".jpg";
        final File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }

    /**
     * onDestroy() will delete temporary decrpted image
     */
    @Override
    protected void onDestroy() {

        // Unlocked previews never create a temporary copy, so only locked previews clean up.
        if (tempImage != null && isLockedImagePreview) {
            if (tempImage.exists())
                tempImage.delete();
        }
        super.onDestroy();
    }
}
