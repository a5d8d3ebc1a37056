package org.talbevan.droidvault.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.Parse;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.commons.VideoRequestHandler;
import org.talbevan.droidvault.objects.LocalMoreAppsItem;
import org.talbevan.droidvault.objects.MoreAppsItem;

/**
 * The application object every screen casts getApplication() to: the app's PIN, its database,
 * fonts, image loaders and the Conceal encryption of locked files.
 */
public class PhotoLockApp extends Application {

    /**
     * Key of the app's one PIN in the default shared preferences; the PIN screen writes the same
     * key.
     */
    private static final String PIN_CODE_KEY = "pin_code";

    /**
     * encriptFile and decriptFile must use the same entity, or a locked file cannot be read back.
     */
    private static final Entity CRYPTO_ENTITY = new Entity("DroidVault");

    public enum Font {
        ROBO_R("robo_r.ttf"), ROBO_L("robo_l.ttf"), ROBO_M("robo_m.ttf");

        private final String assetName;

        Font(String assetName) {
            this.assetName = assetName;
        }
    }

    public Picasso picassoInstance;

    private DatabaseHandler databaseHandler;
    private ImageLoader imageLoader;
    private final Map<Font, Typeface> typefaces = new EnumMap<Font, Typeface>(Font.class);

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        databaseHandler = new DatabaseHandler(this);
        picassoInstance = new Picasso.Builder(this)
                .addRequestHandler(new VideoRequestHandler()).build();

        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton; a new application object binds it to itself.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        ParseObject.registerSubclass(LocalMoreAppsItem.class);
        ParseObject.registerSubclass(MoreAppsItem.class);
        // The local datastore must be enabled through the configuration; Parse.enableLocalDatastore
        // before initialize(Configuration) is ignored.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        LocalMoreAppsItem.refreshFromServer();
    }

    /**
     * @return the PIN saved on the PIN screen, or null before one is set.
     */
    public String getPassword() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(PIN_CODE_KEY, null);
    }

    public void resetPassword() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(PIN_CODE_KEY).apply();
    }

    public DatabaseHandler getDatabase() {
        return databaseHandler;
    }

    /**
     * Each font is read from assets the first time it is asked for and kept afterwards.
     */
    public Typeface getTypeface(Font font) {
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), font.assetName);
            typefaces.put(font, typeface);
        }
        return typeface;
    }

    /**
     * The disk cache is always looked up first. With cacheOnDisk false a miss decodes the file
     * itself without copying it into the cache: the locked grids pass false, since their thumbnails
     * are saved to the cache under the locked file's url when it is locked.
     */
    public void setImageByUrl(String url, ImageView imageView, boolean cacheOnDisk) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_black_image)
                .showImageForEmptyUri(R.mipmap.ic_no_image)
                .showImageOnFail(R.mipmap.ic_no_image)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true)
                .build();
        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Loads content://com.android.contacts/contacts/<id> (the contact's photo, through UIL's
     * downloader) or a file:// url; both are kept in the disk cache, where getCacheImage finds
     * them.
     */
    public void setContactImageUrl(String url, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_no_contact)
                .showImageForEmptyUri(R.mipmap.ic_no_contact)
                .showImageOnFail(R.mipmap.ic_no_contact)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader.displayImage(url, imageView, options);
    }

    public boolean saveToCache(String url, InputStream inputStream, IoUtils.CopyListener listener)
            throws IOException {
        return imageLoader.getDiskCache().save(url, inputStream, listener);
    }

    /**
     * @return the image saved in the disk cache under url, or null when none is there.
     */
    public Bitmap getCacheImage(String url) {
        File file = DiskCacheUtils.findInCache(url, imageLoader.getDiskCache());
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void removeFromCache(String url) {
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
    }

    /**
     * Encrypts in into file with the entity decriptFile reads; in is closed.
     */
    public void encriptFile(Crypto crypto, InputStream in, File file)
            throws IOException, CryptoInitializationException, KeyChainException {
        OutputStream fileStream = new FileOutputStream(file);
        try {
            OutputStream out = crypto.getCipherOutputStream(fileStream, CRYPTO_ENTITY);
            IoUtils.copyStream(in, out, null);
            // Closing the cipher stream writes the authentication tag at the end of the file.
            out.close();
        } finally {
            in.close();
            fileStream.close();
        }
    }

    /**
     * Decrypts a file that encriptFile wrote into out; out is closed.
     */
    public void decriptFile(Crypto crypto, File file, OutputStream out)
            throws IOException, CryptoInitializationException, KeyChainException {
        InputStream fileStream = new FileInputStream(file);
        try {
            InputStream in = crypto.getCipherInputStream(fileStream, CRYPTO_ENTITY);
            IoUtils.copyStream(in, out, null);
            in.close();
        } finally {
            fileStream.close();
            out.close();
        }
    }
}
