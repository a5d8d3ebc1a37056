/*
 * Lists the device contacts that have a phone number, sorted by name, and lets the user select
 * some of them to lock. LoadContactTask reads the contacts in the background when the screen
 * resumes. It then builds the adapter and clears isLoading, and only after that does typing in the
 * search view filter the list. Tapping the FAB removes the selected contacts from the list and
 * starts LockContact. For each contact, LockContact builds a LockedContact with its number, name,
 * email, contact set and photo, pins it to the app's Parse database, and deletes the contact from
 * the system address book.
 */
package org.talbevan.droidvault.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.adpaters.AddContactAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.ContactItem;
import org.talbevan.droidvault.objects.LockedContact;

public class AddContactActivity extends AppCompatAdActivity implements AddContactAdapter.OnItemClickListener, SearchView.OnQueryTextListener {

    Toolbar mToolBar;

    RecyclerView contactListView;

    AddContactAdapter contactAdapter;

    PhotoLockApp lockApp;

    /**
     * Saved into the instance state only when it holds a real position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private final static String STATE_ACTIVATED_POSITION = "add_contact_position";

    /**
     * Shared with LockContact, which sets its maximum to the number of contacts being locked in
     * each run.
     */
    ProgressDialog progressDialog;

    FloatingActionButton fabLock;

    /**
     * Used both by launch() and by the FAB, so the shared-element transition links the calling
     * view to the FAB.
     */
    public static final String TRANSITION_NAME = "fabAnimation";

    ProgressBar progressBar;

    private final static Uri CONTACT_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

    View emptyView;

    List<ContactItem> allList = new ArrayList<>();

    /**
     * Stays true until the adapter exists, so search input is ignored while contactAdapter may
     * still be null.
     */
    boolean isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        mToolBar = (Toolbar) findViewById(R.id.add_contact_app_bar);
        setSupportActionBar(mToolBar);
        lockApp = (PhotoLockApp) getApplication();
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fabLock = (FloatingActionButton) findViewById(R.id.fab_back);
        fabLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockFabClicked();
            }
        });
        ViewCompat.setTransitionName(fabLock, TRANSITION_NAME);
        emptyView = findViewById(R.id.lock_empty_view);
        getSupportActionBar().setTitle("Choose Contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        contactListView = (RecyclerView) findViewById(R.id.unlock_contact_list);
        contactListView.setLayoutManager(new LinearLayoutManager(this));
        contactListView.setHasFixedSize(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when there is no contact list or no adapter, so returning to the screen
        // keeps the current list and selection; with zero contacts it reloads on every resume.
        if (allList == null || allList.size() <= 0 || contactAdapter == null) {
            new LoadContactTask().execute();
        }
    }


    public void initAdapter() {
        contactAdapter = new AddContactAdapter(this, this, allList, lockApp);
        contactListView.setAdapter(contactAdapter);
        // With no contacts at all, the empty view is shown.
        if (contactAdapter.getItemCount() < 1) {
            setEmptyView();
        }
    }


    public static void launch(View view, Activity activity) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity, view, TRANSITION_NAME);
        Intent intent = new Intent(activity, AddContactActivity.class);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * Queries the contacts that have HAS_PHONE_NUMBER equal to 1, then runs one phone query per
     * contact for its number. Any exception stops the scan and returns the contacts collected so
     * far.
     */
    public List<ContactItem> getAllContact() {
        ArrayList<ContactItem> completeList = new ArrayList<ContactItem>();
        String contactProjection[] = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LOOKUP_KEY};
        try {
            ContentProviderClient providerClient = getContentResolver().acquireContentProviderClient(CONTACT_CONTENT_URI);
            Cursor cur = providerClient.query(
                    CONTACT_CONTENT_URI, contactProjection, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                    new String[]{"1"}, null);

            if (cur.moveToFirst()) {
                int _idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int contactNameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int lookUpKeyIndex = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                do {
                    ContactItem contactItem = new ContactItem();
                    contactItem._id = cur.getLong(_idIndex);
                    contactItem.displayName = cur.getString(contactNameIndex);
                    contactItem.lookUpKey = cur.getString(lookUpKeyIndex);

                    // Only the first phone row is used, with spaces removed: "555 0100" becomes
                    // "5550100".
                    Cursor phoneCursor = providerClient.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactItem._id.toString()}, null);

                    if (phoneCursor.moveToNext()) {
                        contactItem.mobileNumber = "" + phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactItem.mobileNumber = contactItem.mobileNumber.replaceAll(" ", "");
                    }
                    phoneCursor.close();
                    completeList.add(contactItem);
                } while (cur.moveToNext());
            }
            cur.close();
            providerClient.release();
        } catch (Exception e) {
        }
        return completeList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter stores its own state, such as the selection, in the same bundle.
        if (contactAdapter != null) {
            contactAdapter.onSaveInstanceState(outState);
        }
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_contact, menu);
        // The search view sends each change of text to onQueryTextChange.
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = false;
        // Returns false while loading, so no filtering happens. Once loaded, empty text restores
        // the full list and any other text filters it.
        if (isLoading) {
            handled = false;
        } else {
            if (newText.isEmpty()) {
                contactAdapter.flushFilter();
            } else {
                contactAdapter.updateDataSet(newText);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.e("MAX", "onQueryTextSubmit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setActivatedPosition(int position) {
        mActivatedPosition = position;
    }


    @Override
    public boolean onListItemClick(int postion, ImageView view) {
        boolean handled = false;
        if (postion != ListView.INVALID_POSITION) {
            toggleSelection(postion);
            handled = true;
        } else {
            if (contactAdapter.getItemCount() > 0
                    && postion != mActivatedPosition) {
                setActivatedPosition(postion);
            }
        }
        return handled;
    }

    @Override
    public void onListItemLongClick(int postion) {
        toggleSelection(postion);
    }

    private void toggleSelection(int position) {
        contactAdapter.toggleSelection(position, false);
    }

    public void lockFabClicked() {
        if (contactAdapter == null) {
            // The contact list is still loading: nothing can be selected yet.
            return;
        }
        // The selected contacts are read before removeItems drops them from the adapter.
        ArrayList<ContactItem> itemsToDelete = contactAdapter.getSelectedRawElement();
        contactAdapter.removeItems(contactAdapter.getSelectedItems());
        // After a search the adapter shows a filtered copy: the locked contacts also leave the
        // whole list (the adapter's allItems), or clearing the search shows them again.
        allList.removeAll(itemsToDelete);
        contactAdapter.startUndoTimer();
        // The progress dialog's maximum is the number selected; with nothing selected, only a
        // toast appears.
        if (itemsToDelete.size() > 0) {
            new LockContact(itemsToDelete.size()).execute(itemsToDelete);
        } else {
            Toast.makeText(this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        fabLock.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    public void setEmptyView() {
         emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataChanged(int count) {
        // Called by the adapter when its row count changes: the empty view shows only at zero
        // rows.
        emptyView.setVisibility((count > 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a new file path for a contact photo in a hidden folder. The file name comes from the
     * current time in milliseconds, e.g. 123456 gives "._encript123456.jpg". Any existing file
     * with that name is deleted first.
     */
    private String getUniqueFilePath(){
        // The plain photo stays in the app's own storage, out of other apps' reach.
        File myDir = new File(getFilesDir(), ".EncriptXDroid/.Photo");
        myDir.mkdirs();
        // A .nomedia file makes the media scanner skip the folder, so gallery apps don't list
        // these photos.
        File noMediaFile = new File(myDir.getAbsolutePath(), ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Long timestamp = System.currentTimeMillis();
        String fname = "._encript" + timestamp.toString() + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }


    /**
     * Locks the given contacts one at a time on a background thread while the shared progress
     * dialog counts them.
     */
    class LockContact extends AsyncTask<ArrayList<ContactItem>, Integer, Void> {

        int counter = 0;

        int maxCount = 0;

        public LockContact(int contactSize) {
            maxCount = contactSize;
            // Resets the dialog to 0 of maxCount before onPreExecute shows it.
            progressDialog.setMax(maxCount);
            progressDialog.setProgress(counter);
        }

        @Override
        protected Void doInBackground(ArrayList<ContactItem>... params) {
            ArrayList<ContactItem> contactsToLock = params[0];
            for (ContactItem contactItem : contactsToLock) {

                counter++;
                final int progress = counter;
                // Progress is posted to the UI thread before each contact is handled, so the
                // dialog shows 1 of N while the first contact is being processed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
                LockedContact lockedContact = new LockedContact();
                // Number, email and contact set are read from the provider here, while the contact
                // still exists, since it is deleted at the end of this pass.
                lockedContact.setContactNumber(contactItem.getContactNumber(AddContactActivity.this));
                lockedContact.setDisplayName(contactItem.displayName);
                lockedContact.setEmailId(contactItem.getEmailAddress(AddContactActivity.this));
                lockedContact.setContactSet(contactItem.getContactSet(AddContactActivity.this));
                lockedContact.setContactId(contactItem._id);
                try {
                    String uniquePath = getUniqueFilePath();
                    InputStream inputStream = openDisplayPhoto(contactItem._id);
                    IoUtils.CopyListener copyListener = new IoUtils.CopyListener() {
                        @Override
                        public boolean onBytesCopied(int current, int total) {
                            return true;
                        }
                    };
                    if(inputStream != null){
                        lockedContact.setdisplayPicture("file://"+uniquePath);
                        moveFile(inputStream,uniquePath);
                        // The disk cache doesn't close the stream it is given.
                        InputStream photoStream = new FileInputStream(uniquePath);
                        try {
                            lockApp.saveToCache("file://"+uniquePath,photoStream,copyListener);
                        } finally {
                            IoUtils.closeSilently(photoStream);
                        }
                    }else{
                        lockedContact.setdisplayPicture("content://com.android.contacts/contacts/"+contactItem._id);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The photo was not saved: the contact stays in the address book.
                    continue;
                }
                // Deleting by lookup key comes last, after the LockedContact is built and handed
                // to pinInBackground.
                lockedContact.pinInBackground(lockApp.getDatabase());
                deleteContact(contactItem.lookUpKey);
            }
            return null;
        }

        /**
         * Copies in 1024-byte chunks until read returns 0 or less, overwriting destPath. Both
         * streams are closed even when the copy fails.
         */
        private void moveFile(InputStream inStream, String destPath) throws IOException {
            FileOutputStream out = null;
            File destFile = new File(destPath);
            try {
                out = new FileOutputStream(destFile);
                int read = 0;
                byte[] buffer = new byte[1024];
                while ((read = inStream.read(buffer)) > 0) {
                    out.write(buffer,0,read);
                }
            } finally {
                inStream.close();
                if (out != null) out.close();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        /**
         * Closes the dialog, shows an ad, and shows the empty view if locking left no contacts.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            displayAd();
            if(contactAdapter.getItemCount() < 1){
                setEmptyView();
            }
        }
    }

    /**
     * The platform call returns null when the contact has no photo, which LockContact checks for.
     */
    public InputStream openDisplayPhoto(long contactId) {
        return ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }


    public void deleteContact(String lookupKey) {
        // A lookup URI finds the contact by its lookup key, which can still match after the
        // contact's row id changes.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        System.out.println("The uri is " + uri.toString());
        getContentResolver().delete(uri, null, null);
    }

    /**
     * Loads and sorts the contact list off the UI thread, then builds the adapter on the UI
     * thread.
     */
    class LoadContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            allList = getAllContact();
            Collections.sort(allList, new Comparator<ContactItem>() {
                public int compare(ContactItem s1, ContactItem s2) {
                    // Case is ignored, so "anna" sorts before "Bob".
                    return s1.displayName.compareToIgnoreCase(s2.displayName);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter is created before isLoading turns false, so search input never reaches a
            // null adapter.
            initAdapter();
            isLoading = false;
            displayAd();
        }

    }
}
