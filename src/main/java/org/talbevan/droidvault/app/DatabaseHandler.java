/*
 * Stores locked photos, videos and contacts in three SQLite tables of one database, each table
 * keyed by an integer _Id. Every table has the same operations: add one row, add a list by calling
 * add once per item, delete one row by id, delete all rows, and read all rows back as objects.
 * Deleting all rows drops the table and then calls onCreate to recreate it empty. Reads map
 * columns by index, so the column order in onCreate's statements and the getters must stay in
 * step. Every write method opens the writable database itself and closes it before returning.
 */
package org.talbevan.droidvault.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.objects.LockedContact;
import org.talbevan.droidvault.objects.LockedImages;
import org.talbevan.droidvault.objects.LockedVideoes;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only runs onCreate, so existing
     * tables keep their old columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DroidVault";

    private static final String TABLE_PHOTO = "LockedPhoto";
    private static final String TABLE_VIDEO = "LockedVideo";
    private static final String TABLE_CONTACT = "LockedContact";



    /**
     * Shared by all three tables; INTEGER PRIMARY KEY makes it the SQLite rowid, so insert assigns
     * it when the values leave it out.
     */
    private static final String KEY_ID = "_Id";

    private static final String KEY_PHOTO_NAME = "imageName";
    private static final String KEY_PHOTO_RESTORE_PATH = "restorePath";
    private static final String KEY_PHOTO_IMAGE_PATH = "imagePath";


    private static final String KEY_VIDEO_NAME = "videoName";
    /**
     * Has the same column name as the photo table's restore path, which is allowed because the two
     * live in different tables.
     */
    private static final String KEY_VIDEO_RESTORE_PATH = "restorePath";
    private static final String KEY_VIDEO_PATH = "videoPath";
    private static final String KEY_VIDEO_THUMB_PATH = "videoThumbPath";

    /**
     * Kept apart from _Id: this holds the contact's own id as stored in LockedContact, while _Id
     * is this table's row key.
     */
    private static final String KEY_CONTACT_ID = "contactId";
    private static final String KEY_CONTACT_DISPLAY_NAME = "displayName";
    private static final String KEY_CONTACT_NUMBER = "number";
    private static final String KEY_CONTACT_PROFILE_PIC = "profilePic";
    private static final String KEY_CONTACT_EMAIL_SET = "emailSet";
    private static final String KEY_CONTACT_CONTACT_SET  = "contactSet";


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Building the helper does not open or create the database; SQLiteOpenHelper does that on the
     * first getWritableDatabase or getReadableDatabase call, which is also when onCreate runs.
     */
    public static void init(Context context){
        new DatabaseHandler(context);
    }

    /**
     * Creates whichever tables are missing, so a deleteAll that drops one table can call it again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        // Under IF NOT EXISTS an existing table keeps whatever columns it already has, while the
        // reads below expect the columns in the order written here.
        String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PHOTO + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PHOTO_NAME + " TEXT,"
                + KEY_PHOTO_RESTORE_PATH + " TEXT,"+ KEY_PHOTO_IMAGE_PATH + " TEXT" + ")";

        String CREATE_VIDEO_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEO + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_VIDEO_NAME + " TEXT,"
                + KEY_VIDEO_RESTORE_PATH + " TEXT,"+ KEY_VIDEO_PATH + " TEXT,"
                + KEY_VIDEO_THUMB_PATH + " TEXT" + ")";

        // contactId is stored as INTEGER, and the email and contact sets are each stored as one
        // string taken from getEmailString and getContactString.
        String CREATE_CONTACT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CONTACT_ID + " INTEGER,"
                + KEY_CONTACT_DISPLAY_NAME + " TEXT,"+ KEY_CONTACT_NUMBER + " TEXT,"
                + KEY_CONTACT_PROFILE_PIC + " TEXT," + KEY_CONTACT_EMAIL_SET + " TEXT,"
                + KEY_CONTACT_CONTACT_SET + " TEXT" + ")";




        db.execSQL(CREATE_PHOTO_TABLE);
        db.execSQL(CREATE_VIDEO_TABLE);
        db.execSQL(CREATE_CONTACT_TABLE);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreate(db);

    }



    public void addImages(LockedImages lockedImages) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PHOTO_NAME, lockedImages.getImageName());
        values.put(KEY_PHOTO_RESTORE_PATH, lockedImages.getRestoredPath());
        values.put(KEY_PHOTO_IMAGE_PATH, lockedImages.getImagePath());

        // insert returns the new row id, or -1 on failure, and that result is dropped here; the
        // row's _Id comes from SQLite, not from the object.
        db.insert(TABLE_PHOTO, null, values);
        db.close();
    }

    /**
     * No transaction wraps the loop, so each item opens, writes and closes the database on its
     * own; an empty list writes nothing.
     */
    public void addManyImages(List<LockedImages> myCollections)
    {
        for(LockedImages l:myCollections)
            addImages(l);
    }

    public void deleteAllImages() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Dropping the table and creating it again removes every row, and because no AUTOINCREMENT
        // is used, _Id values can start over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
        // onCreate runs on this same open database before it is closed, so only the dropped table
        // is made again.
        onCreate(db);
        db.close();
    }


    public void deleteImage(LockedImages lockedImages) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row whose _Id matches the object's id; if no row matches, nothing changes.
        db.delete(TABLE_PHOTO, KEY_ID + " = ?",
                new String[] { String.valueOf(lockedImages.getId()) });
        db.close();
    }

    public  ArrayList<LockedImages> getLockedImages() {
        ArrayList<LockedImages> lockedImages = new ArrayList<LockedImages>();
        String selectQuery = "SELECT  * FROM " + TABLE_PHOTO;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Walking from the last row back to the first returns rows in reverse of the cursor's
        // order; on an empty table moveToLast fails and the list stays empty.
        if (cursor.moveToLast()) {
            do {
                LockedImages lockedImage = new LockedImages();

                // Indexes 0 to 3 follow the columns of CREATE_PHOTO_TABLE: _Id, name, restore
                // path, image path.
                lockedImage.setId(cursor.getInt(0));
                lockedImage.setImageName(cursor.getString(1));
                lockedImage.setRestoredPath(cursor.getString(2));
                lockedImage.setActualImagePath(cursor.getString(3));

                lockedImages.add(lockedImage);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedImages;
    }



    public void addVideos(LockedVideoes lockedVideo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_NAME, lockedVideo.getVideoName());
        values.put(KEY_VIDEO_RESTORE_PATH, lockedVideo.getRestoredPath());
        values.put(KEY_VIDEO_PATH, lockedVideo.getVideoPath());
        values.put(KEY_VIDEO_THUMB_PATH , lockedVideo.getThumbPath());

        db.insert(TABLE_VIDEO, null, values);
        db.close();
    }

    public void addManyVideos(List<LockedVideoes> myCollections)
    {
        for(LockedVideoes l:myCollections)
            addVideos(l);
    }

    public void deleteAllVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
        onCreate(db);
        db.close();
    }


    public void deleteVideo(LockedVideoes lockedVideoes) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_VIDEO, KEY_ID + " = ?",
                new String[] { String.valueOf(lockedVideoes.getId()) });
        db.close();
    }

    public  ArrayList<LockedVideoes> getLockedVideos() {
        ArrayList<LockedVideoes> lockedVideos = new ArrayList<LockedVideoes>();
        String selectQuery = "SELECT  * FROM " + TABLE_VIDEO;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToLast()) {
            do {
                LockedVideoes lockedVideo = new LockedVideoes();

                // Indexes 0 to 4 follow the column order of CREATE_VIDEO_TABLE, with the thumb
                // path last.
                lockedVideo.setId(cursor.getInt(0));
                lockedVideo.setVideoName(cursor.getString(1));
                lockedVideo.setRestoredPath(cursor.getString(2));
                lockedVideo.setActualVideoPath(cursor.getString(3));
                lockedVideo.setThumbPath(cursor.getString(4));
                lockedVideos.add(lockedVideo);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedVideos;
    }

    public void addContact(LockedContact lockedContact) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, lockedContact.getContactId());
        values.put(KEY_CONTACT_DISPLAY_NAME, lockedContact.getDisplayName());
        values.put(KEY_CONTACT_NUMBER, lockedContact.getContactNumber());
        values.put(KEY_CONTACT_PROFILE_PIC , lockedContact.getDisplayPicture());
        values.put(KEY_CONTACT_EMAIL_SET , lockedContact.getEmailString());
        values.put(KEY_CONTACT_CONTACT_SET , lockedContact.getContactString());

        db.insert(TABLE_CONTACT, null, values);
        db.close();
    }

    public void addManyContacts(List<LockedContact> myCollections)
    {
        for(LockedContact l:myCollections)
            addContact(l);
    }

    /**
     * Uses the same drop-and-recreate approach as deleteAllImages, applied to the contact table.
     */
    public void deleteAllContact() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
        onCreate(db);
        db.close();
    }


    public void deleteContact(LockedContact lockedContact) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACT, KEY_ID + " = ?",
                new String[] { String.valueOf(lockedContact.getId()) });
        db.close();
    }

    public  ArrayList<LockedContact> getLockedConatcts() {
        ArrayList<LockedContact> lockedContacts = new ArrayList<LockedContact>();
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACT;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToLast()) {
            do {
                LockedContact contact = new LockedContact();


                // Index 1 is read as an int for contactId; indexes 2 to 6 follow the remaining
                // columns of CREATE_CONTACT_TABLE in order.
                contact.setId(cursor.getInt(0));
                contact.setContactId(cursor.getInt(1));
                contact.setDisplayName(cursor.getString(2));
                contact.setContactNumber(cursor.getString(3));
                contact.setdisplayPicture(cursor.getString(4));
                contact.setEmailString(cursor.getString(5));
                contact.setContactString(cursor.getString(6));


                lockedContacts.add(contact);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedContacts;
    }

}
