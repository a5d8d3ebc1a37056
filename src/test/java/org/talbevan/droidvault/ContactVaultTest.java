package org.talbevan.droidvault;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.AddContactActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.fragments.ContactlockFragment;
import org.talbevan.droidvault.objects.ContactItem;
import org.talbevan.droidvault.objects.LockedContact;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, the contact vault, from the start on contacts put into the device's address book. */
@RunWith(RobolectricTestRunner.class)
// Native graphics' BitmapFactory.decodeFile (PhotoLockApp.getCacheImage) needs
// --add-opens java.base/java.io on JDK 17; the legacy shadows read real PNG sizes too.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ContactVaultTest {

    private Application app;
    private ActivityController<MainActivity> main;
    private ContactlockFragment vault;
    private long bobId;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        // A PIN and a security answer set earlier.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        SettingUtils.setSecurityQuestion(app, app.getResources().getStringArray(R.array.security_questions)[0], "rex");
        bobId = addContact("Bob Brown", photo(4), Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, "555 0101",
                Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK, "555 0102", Email.CONTENT_ITEM_TYPE, Email.TYPE_HOME,
                "bob@home.test", Email.CONTENT_ITEM_TYPE, Email.TYPE_WORK, "bob@work.test");
        addContact("alice Adams", photo(6), Phone.CONTENT_ITEM_TYPE, Phone.TYPE_HOME, "555 0201");
        addContact("Dave Day", null, Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, "555 0301");
        addContact("Carl Nonumber", null, Email.CONTENT_ITEM_TYPE, Email.TYPE_OTHER, "carl@mail.test");

        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent pin = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).receiveResult(pin, Activity.RESULT_OK, null);
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_drawer);
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.contact_lock_drawer_item));
        idle();
        vault = (ContactlockFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_screen_container);
    }

    @Test
    public void contactsItemOpensEmptyVaultAndAddScreenListsContactsWithNumberSorted() throws Exception {
        assertEquals(View.VISIBLE, vault.getView().findViewById(R.id.lock_empty_view).getVisibility());
        assertEquals(0, names(vaultList()).size());
        AddContactActivity add = openAddScreen();
        assertEquals(Arrays.asList("alice Adams", "Bob Brown", "Dave Day"), names(addList(add)));
        assertEquals("5550201", text(rows(addList(add)).get(0), R.id.contact_number));
    }

    @Test
    public void searchesByNameAndByNumber() throws Exception {
        AddContactActivity add = openAddScreen();
        search(add, "bob");
        assertEquals(Arrays.asList("Bob Brown"), names(addList(add)));
        search(add, "0301");
        assertEquals(Arrays.asList("Dave Day"), names(addList(add)));
    }

    @Test
    public void locksTwoFromSearchAndList() throws Exception {
        lockBobAndAlice();
        assertEquals(Arrays.asList("Carl Nonumber", "Dave Day"), addressBookNames());
        List<View> rows = rows(vaultList());
        assertEquals(Arrays.asList("alice Adams", "Bob Brown"), names(vaultList()));
        assertEquals("5550101", text(rows.get(1), R.id.contact_number));
        for (LockedContact c : db().getLockedConatcts()) {
            assertTrue(c.getDisplayPicture().startsWith("file://"));
            assertNotNull(((PhotoLockApp) app).getCacheImage(c.getDisplayPicture()));
        }
    }

    @Test
    public void rowCallsSmsAndShowsDetail() throws Exception {
        lockBobAndAlice();
        View bob = rows(vaultList()).get(1);
        bob.performClick();
        bob.findViewById(R.id.call_text).performClick();
        choose("555 0102");
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555 0102", call.getData().toString());

        bob.performClick();
        bob.findViewById(R.id.sms_text).performClick();
        choose("555 0101");
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("555 0101", sms.getStringExtra("address"));

        bob.performClick();
        bob.findViewById(R.id.detail_text).performClick();
        MaterialDialog detail = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bob Brown", text(detail.getCustomView(), R.id.contactName));
        assertEquals(new HashSet<>(Arrays.asList("Mobile - 555 0101", "Work - 555 0102")),
                new HashSet<>(texts((LinearLayout) detail.findViewById(R.id.contact_set_container))));
        assertEquals(new HashSet<>(Arrays.asList("Home - bob@home.test", "Work - bob@work.test")),
                new HashSet<>(texts((LinearLayout) detail.findViewById(R.id.email_container))));
    }

    @Test
    public void unlocksBySelection() throws Exception {
        lockBobAndAlice();
        rows(vaultList()).get(1).performLongClick();
        idle();
        rows(vaultList()).get(0).performClick();
        clickActionItem(main.get().getWindow().getDecorView(), R.id.action_delete);
        waitTask();
        assertEquals(View.VISIBLE, vault.getView().findViewById(R.id.lock_empty_view).getVisibility());
        assertEquals(0, db().getLockedConatcts().size());
        assertEquals(Arrays.asList("alice Adams", "Bob Brown", "Carl Nonumber", "Dave Day"), addressBookNames());
        long bob = contactId("Bob Brown");
        assertEquals(map(Phone.TYPE_MOBILE, "555 0101", Phone.TYPE_WORK, "555 0102"), byType(Phone.CONTENT_URI, bob));
        assertEquals(map(Email.TYPE_HOME, "bob@home.test", Email.TYPE_WORK, "bob@work.test"), byType(Email.CONTENT_URI, bob));
        assertEquals(4, restoredPhotoWidth(bob));
        assertEquals(6, restoredPhotoWidth(contactId("alice Adams")));
    }

    @Test
    public void lockingWithNothingSelectedSaysSo() throws Exception {
        AddContactActivity add = openAddScreen();
        add.findViewById(R.id.fab_back).performClick();
        idle();
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, addressBookNames().size());
        assertEquals(0, db().getLockedConatcts().size());
    }

    @Test
    public void numbersAndEmailsKeptAsJsonAndReadBackByType() {
        ContactItem item = new ContactItem();
        item._id = bobId;
        LockedContact locked = new LockedContact();
        locked.setContactSet(item.getContactSet(app));
        locked.setEmailId(item.getEmailAddress(app));
        locked.pinInBackground(db());
        LockedContact read = db().getLockedConatcts().get(0);
        assertEquals(locked.getContactString(), read.getContactString());
        assertEquals(locked.getEmailString(), read.getEmailString());
        assertEquals(map(Phone.TYPE_MOBILE, "555 0101", Phone.TYPE_WORK, "555 0102"), read.getContactSet());
        assertEquals(map(Email.TYPE_HOME, "bob@home.test", Email.TYPE_WORK, "bob@work.test"), read.getEmail());
    }

    @Test
    public void restoreSkipsEmptyAndNullValues() throws Exception {
        LockedContact eve = new LockedContact();
        eve.setDisplayName("Eve");
        eve.setContactString("{\"List\":[{\"type\":1,\"number\":\"\"},{\"type\":2,\"number\":\"555 0909\"},"
                + "{\"type\":3,\"number\":\"null\"}]}");
        eve.setEmailString("{\"List\":[{\"type\":1,\"email\":\"null\"},{\"type\":2,\"email\":\"eve@work.test\"}]}");
        eve.pinInBackground(db());
        vault.saveContact(db().getLockedConatcts().get(0));
        long id = contactId("Eve");
        assertEquals(map(Phone.TYPE_MOBILE, "555 0909"), byType(Phone.CONTENT_URI, id));
        assertEquals(map(Email.TYPE_WORK, "eve@work.test"), byType(Email.CONTENT_URI, id));
        assertEquals(0, db().getLockedConatcts().size());
    }

    /** Bob locked from a search for him, then alice from the whole list once the search is cleared. */
    private void lockBobAndAlice() throws Exception {
        AddContactActivity add = openAddScreen();
        search(add, "bob");
        rows(addList(add)).get(0).performClick();
        add.findViewById(R.id.fab_back).performClick();
        waitTask();
        search(add, "");
        assertEquals(Arrays.asList("alice Adams", "Dave Day"), names(addList(add)));
        rows(addList(add)).get(0).performClick();
        add.findViewById(R.id.fab_back).performClick();
        waitTask();
        assertEquals(Arrays.asList("Dave Day"), names(addList(add)));
        add.onBackPressed();
        main.pause().resume();
        idle();
    }

    private AddContactActivity openAddScreen() throws Exception {
        vault.getView().findViewById(R.id.add_fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), intent.getComponent().getClassName());
        final AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return addList(add).getAdapter() != null;
            }
        });
        return add;
    }

    private void search(AddContactActivity add, String query) {
        MenuItem item = ((Toolbar) add.findViewById(R.id.add_contact_app_bar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        idle();
    }

    /** Picks a number in the call / SMS chooser. */
    private void choose(String number) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (number.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no " + number + " in the chooser");
    }

    private static boolean clickActionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickActionItem(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** Waits for the lock / unlock task: its progress dialog is dismissed when it is done. */
    private void waitTask() throws Exception {
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView vaultList() {
        return (RecyclerView) vault.getView().findViewById(R.id.locked_contact_recycle_view);
    }

    private static RecyclerView addList(AddContactActivity add) {
        return (RecyclerView) add.findViewById(R.id.unlock_contact_list);
    }

    private static List<View> rows(RecyclerView list) {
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

    private static List<String> texts(LinearLayout container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private org.talbevan.droidvault.app.DatabaseHandler db() {
        return ((PhotoLockApp) app).getDatabase();
    }

    private static byte[] photo(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts a contact into the address book: rows given as mimetype, type, value. */
    private long addContact(String name, byte[] photo, Object... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (int i = 0; i < rows.length; i += 3) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, rows[i]).withValue(Data.DATA2, rows[i + 1]).withValue(Data.DATA1, rows[i + 2]).build());
        }
        if (photo != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        return Long.parseLong(app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    private List<String> addressBookNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private long contactId(String name) {
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            assertTrue(name + " in the address book", c.moveToFirst());
            return c.getLong(0);
        }
    }

    private Map<Integer, String> byType(android.net.Uri uri, long contactId) {
        Map<Integer, String> values = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{Data.DATA2, Data.DATA1},
                Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null)) {
            while (c.moveToNext()) values.put(c.getInt(0), c.getString(1));
        }
        return values;
    }

    private int restoredPhotoWidth(long contactId) {
        try (Cursor c = app.getContentResolver().query(android.net.Uri.withAppendedPath(android.content.ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY),
                new String[]{Photo.PHOTO}, null, null, null)) {
            assertTrue(c.moveToFirst());
            byte[] blob = c.getBlob(0);
            return BitmapFactory.decodeByteArray(blob, 0, blob.length).getWidth();
        }
    }

    private static Map<Integer, String> map(Object... typeValues) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < typeValues.length; i += 2) map.put((Integer) typeValues[i], (String) typeValues[i + 1]);
        return map;
    }
}
