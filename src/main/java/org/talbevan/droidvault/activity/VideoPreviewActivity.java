/*
 * Shows a preview of one video and returns the user's choice to the activity that started it.
 * onCreate reads videoPath, index and isLocked from the saved state or the launching intent. An
 * unlocked video is loaded straight into imageView. A locked video goes through VideoDecoder,
 * which calls showLockedVideo on a background thread to write a copy into a cache file kept in
 * tempVideo. Tapping the image opens that copy, or the original path, in an external player. The
 * menu and the delete dialog finish with RESULT_OK and the extras isDelete, index and videoPath,
 * or with RESULT_CANCELED, and onDestroy removes tempVideo.
 */
package org.talbevan.droidvault.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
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
import org.talbevan.droidvault.commons.VideoRequestHandler;

public class VideoPreviewActivity extends AppCompatAdActivity {

    /**
     * Path of the video on storage; for a locked video it is the input file that showLockedVideo
     * passes to decriptFile.
     */
    String videoPath;
    /**
     * Position of the video in the caller's list; it is only handed back in the result extras and
     * defaults to 0.
     */
    int indexValue=0;

    /**
     * Decides between direct loading and the VideoDecoder path, and also the menu icon, the player
     * URI and whether onDestroy deletes tempVideo.
     */
    boolean isLockedVideoPreview;

    Toolbar mToolbar;
    ImageView imageView;

    PhotoLockApp application;

    ProgressDialog progressDialog;

    /**
     * Cache file named by getUniqueFilePath and filled by showLockedVideo; it stays null for
     * unlocked videos and when the crypto library is not available.
     */
    File tempVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        // Not cancelable, so the user waits until VideoDecoder's onPostExecute dismisses it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Decoding video..! It will take just some moments");

        application=(PhotoLockApp) getApplication();
        imageView=(ImageView)findViewById(R.id.preview_video_view);
        mToolbar = (Toolbar) findViewById(R.id.image_preview_app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Video Preview");
        // Up navigation finishes with RESULT_CANCELED, so the caller receives no extras.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // A saved bundle wins over the intent, so a recreated activity keeps the values written by
        // onSaveInstanceState; with neither source, index stays 0 and isLocked stays false.
        if(savedInstanceState!=null){
            videoPath=savedInstanceState.getString("videoPath");
            indexValue=savedInstanceState.getInt("index");
            isLockedVideoPreview=savedInstanceState.getBoolean("isLocked",false);
        }else{
            if(getIntent()!=null && getIntent().getExtras()!=null){
                videoPath=getIntent().getStringExtra("videoPath");
                indexValue=getIntent().getIntExtra("index",0);
                isLockedVideoPreview=getIntent().getBooleanExtra("isLocked",false);
            }
        }

        // Every creation in locked mode, including after recreation, starts a new VideoDecoder and
        // so writes a new temp file, because tempVideo itself is not saved.
        if(!isLockedVideoPreview){

            showUnlockedVideo();

        }else{
            new VideoDecoder().execute();

        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Intent.ACTION_VIEW);
                Uri data;
                // Uses a plain file URI for videoPath when the video is unlocked or when no copy
                // was made.
                if(isLockedVideoPreview && tempVideo!=null){
                    // The decrypted copy is private to the app: the player reads it through
                    // FileProvider with a one-off read grant.
                    data= FileProvider.getUriForFile(VideoPreviewActivity.this, getPackageName()+".fileprovider", tempVideo);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else{
                    data = Uri.fromFile(new File(videoPath));
                }
                intent.setDataAndType(data, "video/*");
                // onActivityResult ignores this request code and the player's result; it only
                // calls displayAd.
                startActivityForResult(intent,1993);
            }
        });
    }


    /**
     * Stores the three values under the same keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("videoPath",videoPath);
        outState.putInt("index",indexValue);
        outState.putBoolean("isLocked",isLockedVideoPreview);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview,menu);
        if(isLockedVideoPreview){
            // Swaps the icon of the second menu item, picked by position, for the unlock icon when
            // the video is locked.
            menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_menu_unlock));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isConsume=true;

        int id = item.getItemId();

        // Lock/unlock does no work here: it finishes with RESULT_OK and isDelete false, leaving
        // the caller to act on index and videoPath.
        if (id == R.id.action_lock_unlock) {
            Bundle bundle=new Bundle();
            bundle.putBoolean("isDelete", false);
            bundle.putInt("index",indexValue);
            bundle.putString("videoPath",videoPath);
            Intent intent=new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK,intent);
            finish();

        } else {
            if(id==R.id.action_delete_item){
                deleteConfirmation();
            }else{
                isConsume=super.onOptionsItemSelected(item);
            }
        }
        return isConsume;
    }

    /**
     * Asks before deleting. The positive button carries the cancel label and finishes with
     * RESULT_CANCELED. The negative button carries the delete label and finishes with RESULT_OK
     * and isDelete true. displayAd runs as soon as the dialog is shown, not after a choice is
     * made.
     */
    public void deleteConfirmation(){
        MaterialDialog.Builder builder=new MaterialDialog.Builder(this);
        builder.cancelable(true);
        builder.title("Confirmation !");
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
                Bundle bundle=new Bundle();
                bundle.putBoolean("isDelete",true);
                bundle.putInt("index",indexValue);
                bundle.putString("videoPath",videoPath);
                Intent intent=new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        builder.content("Do you really want to delete this video ?")
                .positiveText(R.string.cancel)
                .negativeText(R.string.delete)
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.accent)).show();
        displayAd();
    }

    /**
     * Wraps showLockedVideo so the work runs off the main thread while the non-cancelable
     * progressDialog blocks input; onPreExecute and onPostExecute run on the main thread.
     */
    class VideoDecoder extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            showLockedVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on VideoDecoder's background thread, so every view update is posted with runOnUiThread.
     * Without the crypto library it loads videoPath as it is. Otherwise it writes the decriptFile
     * output for videoPath into a fresh cache file and loads that file. A missing input shows a
     * toast, and any of the four caught exceptions ends with the ic_no_video image.
     */
    public void showLockedVideo(){
        Crypto crypto;
        crypto = new Crypto(
                new SharedPrefsBackedKeyChain(this),
                new SystemNativeCryptoLibrary());

        if(!crypto.isAvailable()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    application.picassoInstance.load(VideoRequestHandler.SCHEME_VIEDEO+":"
                            +videoPath).into(imageView);
                }
            });
        }else{
            // tempVideo is assigned before the input is checked, so onDestroy also removes a file
            // left behind by a failed write.
            tempVideo = new File(getUniqueFilePath());
            File encryptedFile = new File(videoPath);
            if(!encryptedFile.exists()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoPreviewActivity.this,"Video does not exist..!",Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                try {
                    FileOutputStream outStream = new FileOutputStream(tempVideo);
                    application.decriptFile(crypto, encryptedFile, outStream);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            application.picassoInstance.load(VideoRequestHandler.SCHEME_VIEDEO
                                    +":"+tempVideo.getAbsolutePath()).into(imageView);
                        }
                    });
                    // Returning here skips the fallback image below, which is reached only after
                    // one of the caught exceptions.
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageResource(R.mipmap.ic_no_video);
                    }
                });
            }
        }

    }

    public void showUnlockedVideo(){
        application.picassoInstance.load(VideoRequestHandler.SCHEME_VIEDEO+":"
                +videoPath).into(imageView);
    }

    /**
     * Builds a path under .EncriptXDroid inside the app cache, creating the folder and an empty
     * .nomedia file there first; a failure to create .nomedia is only logged. The name comes from
     * the current time, e.g. 12345 ms gives ._encript12345.mp4. Two calls in the same millisecond
     * get the same name, and any file already there is deleted first.
     */
    private String getUniqueFilePath() {
        File myDir = new File(getCacheDir(), ".EncriptXDroid");
        myDir.mkdirs();
        File noMediaFile = new File(myDir.getAbsolutePath(), ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Long timeMillis = System.currentTimeMillis();
        String fname = "._encript" + timeMillis + ".mp4";
        File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        // Deletes the copy only for locked previews, the only case in which tempVideo can be set.
        if(tempVideo!=null && isLockedVideoPreview) {
            if(tempVideo.exists()) tempVideo.delete();
        }
        super.onDestroy();
    }

    /**
     * Reached when the player started from the image click listener returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        displayAd();
    }
}
