/*
 * Stand-in for the device's MediaStore (Robolectric has no media provider): a ContentProvider for
 * the authority "media" keeping the external images and videos in an in-memory SQLite database.
 * It answers query, insert, update and delete on content://media/external/images/media and
 * content://media/external/video/media and on their item uris (.../<_id>). Register it in a test
 * or the start example with Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 * Columns: _id, _data, _display_name, bucket_display_name, date_added, mime_type, _size; as
 * MediaStore does, an insert fills _display_name, bucket_display_name, date_added and _size from
 * the file at _data when they are not given.
 */
package org.talbevan.droidvault.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Each call matches the uri to one of two SQLite tables, and an item uri (.../<_id>) narrows the
 * caller's selection to that row through an added "_id = ?" condition whose argument is put after
 * the caller's arguments. Unlike the device's MediaStore, it serves only the external images and
 * video collections: any other uri makes query, insert, update and delete throw
 * IllegalArgumentException, and getType gives null.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String TABLE_IMAGES = "images";
    private static final String TABLE_VIDEOS = "videos";

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "external/images/media/#", IMAGE_ID);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEOS);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
    }

    private static final String COLUMNS = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "_data TEXT,"
            + "_display_name TEXT,"
            + "bucket_display_name TEXT,"
            + "date_added INTEGER,"
            + "mime_type TEXT,"
            + "_size INTEGER";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: the database lives in memory for as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_IMAGES + " (" + COLUMNS + ")");
                db.execSQL("CREATE TABLE " + TABLE_VIDEOS + " (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case IMAGES:
            case IMAGE_ID:
                return TABLE_IMAGES;
            case VIDEOS:
            case VIDEO_ID:
                return TABLE_VIDEOS;
            default:
                return null;
        }
    }

    private static boolean isItem(int match) {
        return match == IMAGE_ID || match == VIDEO_ID;
    }

    /**
     * The caller's selection, narrowed to the uri's _id for an item uri.
     */
    private static String where(Uri uri, int match, String selection) {
        if (!isItem(match)) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    /**
     * The caller's selection arguments, with the uri's _id last for an item uri.
     */
    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (!isItem(match)) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    private static int matchOrThrow(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matchOrThrow(uri);
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection,
                where(uri, match, selection), whereArgs(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case IMAGE_ID:
                return "vnd.android.cursor.item/image";
            case VIDEOS:
                return "vnd.android.cursor.dir/video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/video";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matchOrThrow(uri);
        if (isItem(match)) {
            throw new IllegalArgumentException("Insert into a collection uri, not " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            if (!row.containsKey("bucket_display_name") && file.getParentFile() != null) {
                row.put("bucket_display_name", file.getParentFile().getName());
            }
            if (!row.containsKey("_size") && file.exists()) {
                row.put("_size", file.length());
            }
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = helper.getWritableDatabase().insert(table(match), null, row);
        if (id < 0) {
            return null;
        }
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matchOrThrow(uri);
        int count = helper.getWritableDatabase().delete(table(match), where(uri, match, selection), whereArgs(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matchOrThrow(uri);
        int count = helper.getWritableDatabase().update(table(match), values, where(uri, match, selection), whereArgs(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
