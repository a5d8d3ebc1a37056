/*
 * Tests the contact vault through MainActivity against Robolectric's contacts provider. Locking
 * moves a contact out of the address book into the app's database, with its photo kept in the
 * app's files and cache, and unlocking writes numbers, e-mails and photo back by type. setUp
 * stores a PIN and a security answer, adds four contacts, answers the unlock screen and opens
 * ContactlockFragment from the drawer. The helpers lay out RecyclerViews to read their rows, wait
 * on the main looper for the lock or unlock progress dialog, and query the provider sorted by the
 * first column with case ignored.
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.AddContactActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.DatabaseHandler;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.fragments.ContactlockFragment;
import org.talbevan.droidvault.objects.LockedContact;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact vault, from the start on contacts put into the device's address book. */
@RunWith(RobolectricTestRunner.class)
public class ContactVaultTest {

    private static final String PHONE = Phone.CONTENT_ITEM_TYPE, EMAIL = Email.CONTENT_ITEM_TYPE;
    /**
     * Values are printed as type=value, the way byType and the stored maps' entrySet print them.
     * Phone types 2 and 3 are mobile and work, and e-mail types 1 and 2 are home and work.
     */
    private static final String BOB_NUMBERS = "[2=555 0101, 3=555 0102]";
    private static final String BOB_EMAILS = "[1=bob@home.test, 2=bob@work.test]";

    private Application app;
    private ActivityController<MainActivity> main;
    private ContactlockFragment vault;
    private RecyclerView vaultList;
    private AddContactActivity add;
    private RecyclerView addList;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        // A PIN and a security answer set earlier.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        SettingUtils.setSecurityQuestion(app, app.getResources().getStringArray(R.array.security_questions)[0], "rex");
        // Bob has a 4-pixel photo, two numbers and two e-mails, alice a 6-pixel photo, and Dave no
        // photo. Carl has only an e-mail, which keeps him off the add screen's list.
        addContact("Bob Brown", 4, PHONE, Phone.TYPE_MOBILE, "555 0101", PHONE, Phone.TYPE_WORK, "555 0102",
                EMAIL, Email.TYPE_HOME, "bob@home.test", EMAIL, Email.TYPE_WORK, "bob@work.test");
        addContact("alice Adams", 6, PHONE, Phone.TYPE_HOME, "555 0201");
        addContact("Dave Day", 0, PHONE, Phone.TYPE_MOBILE, "555 0301");
        addContact("Carl Nonumber", 0, EMAIL, Email.TYPE_OTHER, "carl@mail.test");

        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Answers the unlock activity that MainActivity started with RESULT_OK, as a correct PIN
        // would, so the drawer can be used.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_drawer);
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.contact_lock_drawer_item));
        idle();
        vault = (ContactlockFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_screen_container);
        // Both fields are read once here, after the drawer has put the vault fragment in the main
        // container.
        vaultList = (RecyclerView) vault.getView().findViewById(R.id.locked_contact_recycle_view);
    }

    @Test
    public void contactsItemOpensEmptyVaultAndAddScreenListsContactsWithNumberSorted() throws Exception {
        assertEquals(View.VISIBLE, vault.getView().findViewById(R.id.lock_empty_view).getVisibility());
        assertEquals(0, rows(vaultList).size());
        openAddScreen();
        assertEquals(Arrays.asList("alice Adams", "Bob Brown", "Dave Day"), names(addList));
        // The number is shown without spaces: "555 0201" appears as "5550201".
        assertEquals("5550201", text(rows(addList).get(0), R.id.contact_number));
    }

    @Test
    public void searchesByNameAndByNumber() throws Exception {
        openAddScreen();
        search("bob");
        assertEquals(Arrays.asList("Bob Brown"), names(addList));
        // A search for digits matches on the number, not the name.
        search("0301");
        assertEquals(Arrays.asList("Dave Day"), names(addList));
    }

    @Test
    public void locksTwoFromSearchAndList() throws Exception {
        lockBobAndAlice();
        // Both locked contacts are gone from the address book.
        assertEquals(Arrays.asList("Carl Nonumber", "Dave Day"), addressBook());
        assertEquals(Arrays.asList("alice Adams", "Bob Brown"), names(vaultList));
        // Row 1 is Bob, whose mobile number is the one shown, with its spaces removed.
        assertEquals("5550101", text(rows(vaultList).get(1), R.id.contact_number));
        for (LockedContact c : db().getLockedConatcts()) {
            // The plain photo is kept in the app's own storage.
            assertTrue(c.getDisplayPicture().startsWith("file://" + app.getFilesDir()));
            // Each locked contact's photo can also be read back from the app's image cache under
            // that same file URL.
            assertTrue(((PhotoLockApp) app).getCacheImage(c.getDisplayPicture()) != null);
        }
        // Numbers and e-mails kept in the database as their JSON, read back by type.
        LockedContact bob = db().getLockedConatcts().get(1);
        // Read back from the JSON, Bob's numbers and e-mails keep their types as keys.
        assertEquals(BOB_NUMBERS, bob.getContactSet().entrySet().toString());
        assertEquals(BOB_EMAILS, bob.getEmail().entrySet().toString());
    }

    @Test
    public void rowCallsSmsAndShowsDetail() throws Exception {
        lockBobAndAlice();
        View bob = rows(vaultList).get(1);
        bob.performClick();
        // Clicking the row opens its actions. Since Bob has two numbers, call asks for one through
        // a chooser dialog.
        bob.findViewById(R.id.call_text).performClick();
        choose("555 0102");
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555 0102", call.getDataString());

        bob.performClick();
        bob.findViewById(R.id.sms_text).performClick();
        choose("555 0101");
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        // SMS starts an activity with this MIME type and the chosen number in the "address" extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("555 0101", sms.getStringExtra("address"));

        bob.performClick();
        bob.findViewById(R.id.detail_text).performClick();
        View detail = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Bob Brown", text(detail, R.id.contactName));
        // texts sorts the labels, so the order of the rows in the dialog does not matter.
        assertEquals("[Mobile - 555 0101, Work - 555 0102]", texts(detail.findViewById(R.id.contact_set_container)));
        assertEquals("[Home - bob@home.test, Work - bob@work.test]", texts(detail.findViewById(R.id.email_container)));
    }

    @Test
    public void unlocksBySelection() throws Exception {
        lockBobAndAlice();
        // A long click starts selection with Bob, and a click on row 0 adds alice.
        rows(vaultList).get(1).performLongClick();
        idle();
        rows(vaultList).get(0).performClick();
        // The delete action unlocks the selection. It is found by walking the window's views for
        // its ActionMenuItemView.
        assertTrue(clickActionItem(main.get().getWindow().getDecorView(), R.id.action_delete));
        waitTask();
        assertEquals(View.VISIBLE, vault.getView().findViewById(R.id.lock_empty_view).getVisibility());
        assertEquals(0, db().getLockedConatcts().size());
        assertEquals(Arrays.asList("alice Adams", "Bob Brown", "Carl Nonumber", "Dave Day"), addressBook());
        long bob = contactId("Bob Brown");
        // Bob's numbers and e-mails come back with the same types, and both photos with their
        // original widths.
        assertEquals(BOB_NUMBERS, byType(Phone.CONTENT_URI, bob));
        assertEquals(BOB_EMAILS, byType(Email.CONTENT_URI, bob));
        assertEquals(4, restoredPhotoWidth(bob));
        assertEquals(6, restoredPhotoWidth(contactId("alice Adams")));
    }

    @Test
    public void lockTappedWhileTheListLoadsDoesNothing() throws Exception {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        vault.getView().findViewById(R.id.add_fab).performClick();
        add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Lock is tapped while the contact list's load is still held. Nothing has been selected
        // yet, so nothing is locked.
        add.findViewById(R.id.fab_back).performClick();
        for (Runnable task : background) task.run();
        idle();
        // Once the load runs the list shows all three, and the address book still has four
        // contacts.
        assertEquals(Arrays.asList("alice Adams", "Bob Brown", "Dave Day"), names((RecyclerView) add.findViewById(R.id.unlock_contact_list)));
        assertEquals(4, addressBook().size());
    }

    @Test
    public void unlockGoesOnAfterLeavingTheScreen() throws Exception {
        lockBobAndAlice();
        // Only row 0, alice, is selected.
        rows(vaultList).get(0).performLongClick();
        idle();
        List<Runnable> background = new ArrayList<>();
        // From here on AsyncTasks are held, so the unlock task is still pending when the screen
        // changes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        assertTrue(clickActionItem(main.get().getWindow().getDecorView(), R.id.action_delete));
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_drawer);
        // Opens the photo vault in place of the contacts screen.
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.photo_lock_drawer_item));
        idle();
        for (Runnable task : background) task.run();
        idle();
        // The held unlock still finishes afterwards: alice is back and Bob stays locked.
        assertEquals(Arrays.asList("alice Adams", "Carl Nonumber", "Dave Day"), addressBook());
        assertEquals(1, db().getLockedConatcts().size());
    }

    @Test
    public void lockingWithNothingSelectedSaysSo() throws Exception {
        openAddScreen();
        add.findViewById(R.id.fab_back).performClick();
        idle();
        // With nothing selected, lock only shows this toast and leaves both the address book and
        // the database unchanged.
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, addressBook().size());
        assertEquals(0, db().getLockedConatcts().size());
    }

    @Test
    public void restoreSkipsEmptyAndNullValues() {
        LockedContact eve = new LockedContact();
        eve.setDisplayName("Eve");
        // Eve's entries include an empty number and the text 'null'. Only the type 2 values are
        // written back by saveContact.
        eve.setContactString("{List:[{type:1,number:''},{type:2,number:'555 0909'},{type:3,number:'null'}]}");
        eve.setEmailString("{List:[{type:1,email:'null'},{type:2,email:'eve@work.test'}]}");
        eve.pinInBackground(db());
        // Eve is read back from the database, so saveContact gets the stored row with its id.
        vault.saveContact(db().getLockedConatcts().get(0));
        long id = contactId("Eve");
        assertEquals("[2=555 0909]", byType(Phone.CONTENT_URI, id));
        assertEquals("[2=eve@work.test]", byType(Email.CONTENT_URI, id));
        // Restoring also deletes her row from the database.
        assertEquals(0, db().getLockedConatcts().size());
    }

    /** Bob locked from a search for him, then alice from the whole list once the search is cleared. */
    private void lockBobAndAlice() throws Exception {
        openAddScreen();
        search("bob");
        rows(addList).get(0).performClick();
        add.findViewById(R.id.fab_back).performClick();
        waitTask();
        // Clearing the search shows the remaining contacts; Bob, already locked, is no longer
        // among them.
        search("");
        assertEquals(Arrays.asList("alice Adams", "Dave Day"), names(addList));
        rows(addList).get(0).performClick();
        add.findViewById(R.id.fab_back).performClick();
        waitTask();
        assertEquals(Arrays.asList("Dave Day"), names(addList));
        // Goes back to MainActivity. The pause and resume make the vault show the new locks, which
        // the tests then read.
        add.onBackPressed();
        main.pause().resume();
        idle();
    }

    private void openAddScreen() throws Exception {
        vault.getView().findViewById(R.id.add_fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), intent.getComponent().getClassName());
        add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        addList = (RecyclerView) add.findViewById(R.id.unlock_contact_list);
        // The add screen sets its adapter only once its contacts are loaded, and rows cannot be
        // read before that.
        waitFor(() -> addList.getAdapter() != null);
    }

    private void search(String query) {
        MenuItem item = ((Toolbar) add.findViewById(R.id.add_contact_app_bar)).getMenu().findItem(R.id.action_search);
        // The SearchView only exists as an action view after the item is expanded.
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        idle();
    }

    /** Picks a number in the call / SMS chooser. */
    private void choose(String number) {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!number.equals(list.getAdapter().getItem(i).toString())) i++;
        // Clicks the position with a freshly made view, as a tap on that item would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private static boolean clickActionItem(View view, int id) {
        // Searches depth first and clicks the first ActionMenuItemView whose item id matches.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickActionItem(((ViewGroup) view).getChildAt(i), id)) return true;
        }
        return false;
    }

    /** Waits for the lock / unlock task: its progress dialog is dismissed when it is done. */
    private static void waitTask() throws Exception {
        // Takes the latest dialog to be the task's progress dialog, so the task must already have
        // shown it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 20 seconds. Each round sleeps 5 ms so background threads can run, then
        // runs the due main-looper tasks.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> rows(RecyclerView list) {
        // Laying the list out at 480 by 2000 binds its rows, since
        // findViewHolderForAdapterPosition only returns laid-out rows. Rows beyond 2000 px would
        // give null and throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(text(row, R.id.display_name));
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String texts(View container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            texts.add(((TextView) ((ViewGroup) container).getChildAt(i)).getText().toString());
        }
        // The labels are sorted in natural order, so the result does not depend on row order.
        texts.sort(null);
        return texts.toString();
    }

    private DatabaseHandler db() {
        return ((PhotoLockApp) app).getDatabase();
    }

    /** Puts a contact into the address book, with a photo of that size (0: none) and rows of mimetype, type, value. */
    private void addContact(String name, int photoSize, Object... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact is operation 0; every data row links to it through a back-reference to
        // index 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (int i = 0; i < rows.length; i += 3) {
            // rows comes in triples of mimetype, type into DATA2 and value into DATA1, for example
            // PHONE, TYPE_WORK, "555 0102".
            ops.add(row((String) rows[i]).withValue(Data.DATA2, rows[i + 1]).withValue(Data.DATA1, rows[i + 2]).build());
        }
        if (photoSize > 0) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A square PNG of photoSize pixels. restoredPhotoWidth later checks this width after
            // an unlock.
            Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            ops.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, png.toByteArray()).build());
        }
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder row(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    /** The rows of uri matching where (with arg), each its columns joined by "=", in order. */
    private List<String> query(Uri uri, String where, String arg, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, where,
                arg == null ? null : new String[]{arg}, columns[0] + " COLLATE NOCASE")) {
            while (c.moveToNext()) {
                String row = c.getString(0);
                // Columns are joined with "=", so DATA2 and DATA1 give for example "2=555 0101".
                for (int i = 1; i < columns.length; i++) row += "=" + c.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    private List<String> addressBook() {
        // A null selection lists every contact.
        return query(Contacts.CONTENT_URI, null, null, Contacts.DISPLAY_NAME);
    }

    private long contactId(String name) {
        // Takes the first contact with exactly that name; get(0) throws if there is none.
        return Long.parseLong(query(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME + " = ?", name, Contacts._ID).get(0));
    }

    /** The contact's phone numbers or e-mails as type=value. */
    private String byType(Uri uri, long contactId) {
        return query(uri, Data.CONTACT_ID + " = ?", String.valueOf(contactId), Data.DATA2, Data.DATA1).toString();
    }

    private int restoredPhotoWidth(long contactId) {
        // Decodes the photo now stored on the contact and returns its width in pixels.
        return BitmapFactory.decodeStream(Contacts.openContactPhotoInputStream(app.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId))).getWidth();
    }
}
