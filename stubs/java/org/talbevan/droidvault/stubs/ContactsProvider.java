/*
 * Answers only the uris added to MATCHER and throws IllegalArgumentException for any other.
 * Android's contacts provider serves many more uris and joins raw contacts into aggregate
 * contacts, which this one never does.
 */
package org.talbevan.droidvault.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Stand-in for the device's contacts provider (Robolectric has none): an in-memory SQLite address
 * book of raw contacts and their data rows (names, phone numbers and e-mails with types, photos),
 * answering the queries and writes the app makes. Each raw contact is its own contact, so a
 * contact's _id is its raw contact's _id; its lookup key is "0r" and that id. Registered as the
 * device's part with Robolectric.buildContentProvider(ContactsProvider.class)
 * .create(ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int DATA = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (" + RawContacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + RawContacts.ACCOUNT_TYPE + " TEXT, " + RawContacts.ACCOUNT_NAME + " TEXT, "
                + Contacts.DISPLAY_NAME + " TEXT, " + Contacts.HAS_PHONE_NUMBER + " INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (" + Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Data.RAW_CONTACT_ID + " INTEGER NOT NULL, " + Data.MIMETYPE + " TEXT");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(", ").append(Data.DATA15).append(" BLOB)").toString());
        db.execSQL("CREATE VIEW contacts AS SELECT " + Contacts._ID + ", " + Contacts.DISPLAY_NAME + ", "
                + Contacts.HAS_PHONE_NUMBER + ", '0r' || " + Contacts._ID + " AS " + Contacts.LOOKUP_KEY
                + " FROM raw_contacts");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, " + Data.RAW_CONTACT_ID + " AS " + Data.CONTACT_ID
                + " FROM data");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return query("contacts", null, null, projection, selection, selectionArgs, sortOrder);
            case PHONES:
                return query("data_view", Data.MIMETYPE + " = ?", new String[]{Phone.CONTENT_ITEM_TYPE},
                        projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return query("data_view", Data.MIMETYPE + " = ?", new String[]{Email.CONTENT_ITEM_TYPE},
                        projection, selection, selectionArgs, sortOrder);
            case CONTACT_PHOTO:
                return query("data_view", Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE},
                        projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported query uri " + uri);
        }
    }

    private Cursor query(String table, String where, String[] whereArgs, String[] projection,
                         String selection, String[] selectionArgs, String sortOrder) {
        String[] args = selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs);
        return db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insert("raw_contacts", RawContacts.ACCOUNT_NAME, values);
                return id < 0 ? null : ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                long id = db.insert("data", null, values);
                if (id < 0) return null;
                updateContact(values.getAsLong(Data.RAW_CONTACT_ID));
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unsupported insert uri " + uri);
        }
    }

    /**
     * Recomputes the contact's display name (structured name, else first phone number, else first
     * e-mail, as the real provider ranks them) and whether it has a phone number.
     */
    private void updateContact(long rawContactId) {
        String first = "(SELECT " + Data.DATA1 + " FROM data WHERE " + Data.RAW_CONTACT_ID + " = ?1 AND "
                + Data.MIMETYPE + " = ?%d ORDER BY " + Data._ID + " LIMIT 1)";
        db.execSQL("UPDATE raw_contacts SET " + Contacts.DISPLAY_NAME + " = COALESCE("
                        + String.format(first, 2) + ", " + String.format(first, 3) + ", " + String.format(first, 4) + "), "
                        + Contacts.HAS_PHONE_NUMBER + " = EXISTS(SELECT 1 FROM data WHERE " + Data.RAW_CONTACT_ID
                        + " = ?1 AND " + Data.MIMETYPE + " = ?3) WHERE " + RawContacts._ID + " = ?1",
                new Object[]{rawContactId, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                        Email.CONTENT_ITEM_TYPE});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes only through a lookup uri and removes the rows outright; the platform provider
        // also deletes through contact, raw contact and data uris.
        if (MATCHER.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unsupported delete uri " + uri);
        }
        String contactWhere = DatabaseUtils.concatenateWhere(Contacts.LOOKUP_KEY + " = ?", selection);
        String[] args = new String[]{uri.getLastPathSegment()};
        if (selectionArgs != null) args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
        db.beginTransaction();
        try {
            db.delete("data", Data.RAW_CONTACT_ID + " IN (SELECT " + Contacts._ID + " FROM contacts WHERE "
                    + contactWhere + ")", args);
            int count = db.delete("raw_contacts", RawContacts._ID + " IN (SELECT " + Contacts._ID
                    + " FROM contacts WHERE " + contactWhere + ")", args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, whereas the platform provider updates contacts and data rows.
        throw new UnsupportedOperationException("Update is not supported: " + uri);
    }

    /**
     * No MIME types are served; callers that check a content uri's type get null.
     */
    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's contacts provider returns a MIME type for its
        // content uris.
        return null;
    }
}
