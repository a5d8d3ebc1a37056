/*
 * Drives the photo vault end to end under Robolectric with native graphics. setUp writes three
 * small JPEGs into the camera folder and registers each in MediaStore. Each test opens the main
 * screen, switches to the photos section, and walks through the add, lock, preview, unlock and
 * delete screens. It builds each child activity by hand from the intent the previous screen fired.
 * The helpers pause the main screen before a child starts and deliver the child's result before
 * resuming it, as a real launch would. Locking, unlocking and image loads run off the main thread,
 * so waitUntil polls the condition while draining the main looper.
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.AddPhotoActivity;
import org.talbevan.droidvault.activity.ImagePreviewActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.LockedImages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo vault, from the launcher on images put on the device's storage and MediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoVaultTest {

    private PhotoLockApp app;
    /**
     * Files written in setUp, where index i is IMG_i. Tests check that these paths disappear after
     * locking and come back after unlocking.
     */
    private final List<File> originals = new ArrayList<>();
    /**
     * Set by openPhotos. Every other helper reads it, so openPhotos, directly or through
     * lockAllThree, must run first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = (PhotoLockApp) Device.setUp();
        // A stored PIN makes the start take the unlock path instead of the first-start alert and
        // PIN creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returns false when the folder already exists, so this also asserts that each test
        // starts on fresh storage.
        assertTrue(camera.mkdirs());
        for (int i = 0; i < 3; i++) {
            File file = new File(camera, "IMG_" + i + ".jpg");
            // Every image is 48x36, which is how showsImage tells a decoded photo from a
            // placeholder. Only the red channel differs: 0, 60 and 120 for i = 0, 1, 2.
            Bitmap bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(60 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues row = new ContentValues();
            // The DATA column carries the file path, which the add screen lists. The lock test
            // later expects these rows to be gone.
            row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            originals.add(file);
        }
    }

    @Test
    public void photosStartEmptyAndAddScreenListsTheDevicesImages() {
        openPhotos();
        // Before anything is locked, the empty view shows and the vault grid has no items.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.lock_empty_view).getVisibility());
        assertEquals(0, lockedGrid().getAdapter().getItemCount());
        AddPhotoActivity add = openAddScreen();
        RecyclerView grid = add.findViewById(R.id.add_media_grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The child count equals the item count, so all three cells were laid out, not just
        // counted by the adapter.
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void lockingMovesThreeImagesIntoTheVaultAndTheGridShowsThem() {
        lockAllThree();
        // Locked files are moved into this folder under external storage.
        File vault = new File(Environment.getExternalStorageDirectory(), ".EncriptXDroid/.Photo");
        assertTrue(new File(vault, ".nomedia").exists());
        // Three locked images plus the .nomedia marker.
        assertEquals(4, vault.listFiles().length);
        List<LockedImages> locked = app.getDatabase().getLockedImages();
        assertEquals(3, locked.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(originals.get(i).exists());
            // Matches each database entry to its original by the restored path, so the order of
            // getLockedImages does not matter.
            LockedImages image = find(locked, originals.get(i));
            assertEquals(originals.get(i).getName(), image.getImageName());
            assertTrue(new File(image.getImagePath().replace("file:///", "")).exists());
            // The image loader keeps a disk-cache copy under the stored URI, which the grid
            // displays.
            assertNotNull(cached(image.getImagePath()));
        }
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Locking removes the MediaStore rows as well as the files.
            assertEquals(0, rows.getCount());
        }

        RecyclerView grid = lockedGrid();
        // Three columns fit all three cells in one row, so each of them is a laid-out child.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());
        assertEquals(View.GONE, main.get().findViewById(R.id.lock_empty_view).getVisibility());
        final ImageView cell = grid.getChildAt(0).findViewById(R.id.locked_image_item);
        // The grid is only checked as showing photos once the first cell's load has produced a
        // 48x36 bitmap.
        waitUntil(() -> showsImage(cell));
    }

    @Test
    public void previewShowsThePhotoAndUnlockRestoresItToItsPath() {
        lockAllThree();
        LockedImages first = app.getDatabase().getLockedImages().get(0);
        ImagePreviewActivity preview = openPreview(0);
        // The preview receives the stripped file path, not the URI, in its "imagePath" extra.
        assertEquals(first.getImagePath().replace("file:///", ""), preview.getIntent().getStringExtra("imagePath"));
        final ImageView shown = preview.findViewById(R.id.preview_image_view);
        waitUntil(() -> showsImage(shown));

        // Unlocking from the preview finishes it; returnToPhotos asserts this before delivering
        // the result.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock_unlock));
        returnToPhotos(preview);
        File vaultFile = new File(first.getImagePath().replace("file:///", ""));
        // The restore runs in the background, so the test waits for the vault copy to vanish
        // before checking the original path.
        waitUntil(() -> !vaultFile.exists());
        assertTrue(new File(first.getRestoredPath()).length() > 0);
        // Unlocking also drops the disk-cache entry; findInCache yields null when no file is
        // cached.
        assertNull(cached(first.getImagePath()));
        assertEquals(2, app.getDatabase().getLockedImages().size());
        // Both the database and the vault grid shrink from 3 to 2.
        assertEquals(2, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void restoreGoesOnAfterLeavingPhotos() {
        lockAllThree();
        LockedImages first = app.getDatabase().getLockedImages().get(0);
        ImagePreviewActivity preview = openPreview(0);
        List<Runnable> background = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the unlock is still pending when the user
        // leaves the photos section.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock_unlock));
        returnToPhotos(preview);
        NavigationView drawer = main.get().findViewById(R.id.main_drawer);
        // Switching to the video section happens before any queued task has run.
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.video_lock_drawer_item));
        idle();
        // The captured tasks run only now. The restore and the database update must still complete
        // with the photos section gone.
        for (Runnable task : background) task.run();
        idle();
        assertTrue(new File(first.getRestoredPath()).length() > 0);
        assertEquals(2, app.getDatabase().getLockedImages().size());
    }

    @Test
    public void deleteFromThePreviewDeletesThePhoto() {
        lockAllThree();
        LockedImages first = app.getDatabase().getLockedImages().get(0);
        ImagePreviewActivity preview = openPreview(0);
        // Delete asks for confirmation in a MaterialDialog.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_item));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // In this dialog the NEGATIVE action is the one that deletes, as the assertions below
        // show.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        returnToPhotos(preview);
        assertFalse(new File(first.getImagePath().replace("file:///", "")).exists());
        // Deleting does not restore: the original path stays empty as well as the vault copy being
        // removed.
        assertFalse(new File(first.getRestoredPath()).exists());
        assertEquals(2, app.getDatabase().getLockedImages().size());
        assertEquals(2, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void selectAllUnlocksTheSelectionAndATakenPathGoesToRestoredImages() throws Exception {
        lockAllThree();
        File taken = originals.get(1);
        // An empty file at the second original's path makes its restore target already taken.
        assertTrue(taken.createNewFile());
        RecyclerView grid = lockedGrid();
        // A long press on a cell starts selection mode, which puts select-all and delete into the
        // action bar.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        clickActionItem(R.id.action_select_all);
        // Here the action_delete item unlocks the selection, which is why the files come back
        // below.
        clickActionItem(R.id.action_delete);
        final View emptyView = main.get().findViewById(R.id.lock_empty_view);
        waitUntil(() -> emptyView.getVisibility() == View.VISIBLE); // the unlock task has ended
        assertTrue(app.getDatabase().getLockedImages().isEmpty());
        // Images whose paths are free go back to their original locations.
        assertTrue(originals.get(0).exists() && originals.get(2).exists());
        File[] restored = new File(Environment.getExternalStorageDirectory(), "RestoredImages").listFiles();
        // The second image goes to RestoredImages instead, as the only file there.
        assertEquals(1, restored.length);
        assertTrue(restored[0].length() > 0);
        // The empty placeholder at the taken path is left untouched, not overwritten.
        assertEquals(0, taken.length());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void lockingWithNothingSelectedSaysSo() {
        openPhotos();
        AddPhotoActivity add = openAddScreen();
        // Pressing lock with no cell selected only shows a toast: the screen stays open and no
        // file is moved.
        add.findViewById(R.id.fab_lock).performClick();
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(originals.get(0).exists());
    }

    private void openPhotos() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the start finish its posted work, including starting the PIN screen.
        idle();
        // Removes the PIN intent from the queue, so the next getNextStartedActivity returns what
        // the test itself triggers.
        shadowOf(main.get()).getNextStartedActivity(); // the PIN screen, which the PIN tests drive
        NavigationView drawer = main.get().findViewById(R.id.main_drawer);
        // Selects the photos section of the drawer, which builds the vault grid.
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.photo_lock_drawer_item));
        idle();
    }

    private RecyclerView lockedGrid() {
        return main.get().findViewById(R.id.locked_image_recycle_view);
    }

    private AddPhotoActivity openAddScreen() {
        main.get().findViewById(R.id.add_fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the main screen as a real launch would; lockAllThree resumes it once the add
        // screen finishes.
        main.pause();
        final AddPhotoActivity add = Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
        final RecyclerView grid = add.findViewById(R.id.add_media_grid);
        // The device images are listed off the main thread. findViewHolderForAdapterPosition needs
        // every cell laid out, so the test waits until the child count matches the item count.
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount());
        return add;
    }

    private void lockAllThree() {
        openPhotos();
        final AddPhotoActivity add = openAddScreen();
        RecyclerView grid = add.findViewById(R.id.add_media_grid);
        for (int i = 0; i < 3; i++) {
            // Tapping a cell selects it; all three are selected before locking.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        add.findViewById(R.id.fab_lock).performClick();
        // Locking runs in the background and the add screen finishes when it is done.
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // No result intent is delivered here; the grid assertions that follow rely on resuming the
        // main screen alone.
        main.resume();
        idle();
    }

    private ImagePreviewActivity openPreview(int position) {
        // Tapping a vault cell starts the preview for that adapter position.
        lockedGrid().findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        // The main screen is paused before the preview is built, mirroring openAddScreen.
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    }

    private void returnToPhotos(ImagePreviewActivity preview) {
        // The preview must already have finished, for example after unlock or confirmed delete.
        assertTrue(preview.isFinishing());
        // Passes the preview's start intent as the request so the main screen gets the preview's
        // result code and data, as it would on return.
        shadowOf(main.get()).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        main.resume();
        idle();
    }

    private void clickActionItem(int id) {
        // Action items are looked up in the window's view tree. An item that is not shown as an
        // action view is not found, and the assertion fails.
        ActionMenuItemView item = findActionItem(main.get().getWindow().getDecorView(), id);
        assertNotNull(item);
        item.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first ActionMenuItemView with the given menu id, or null
     * when the subtree holds none.
     */
    private static ActionMenuItemView findActionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findActionItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches an original by its absolute path against each entry's restored path.
     */
    private static LockedImages find(List<LockedImages> images, File original) {
        for (LockedImages image : images) {
            if (original.getAbsolutePath().equals(image.getRestoredPath())) {
                return image;
            }
        }
        // An original that was never locked fails the test with its path in the message.
        throw new AssertionError("not locked: " + original);
    }

    /** The file kept in the image loader's disk cache under url (the plain image the vault grid shows). */
    private static File cached(String url) {
        // Yields the cached file, or null when the loader has no disk-cache entry for url.
        return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
    }

    /** The view shows a decoded 48x36 photo, not a placeholder. */
    private static boolean showsImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Any drawable that is not a BitmapDrawable, or a bitmap of another size, counts as not
        // yet shown.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 48
                && ((BitmapDrawable) drawable).getBitmap().getHeight() == 36;
    }

    private static void idle() {
        // Runs every task due on the paused main looper, without advancing time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; AsyncTasks and image loads run on other threads. */
    private static void waitUntil(BooleanSupplier condition) {
        // The condition has 10 seconds of real time to become true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test when the deadline passes before the condition holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // A short sleep gives the background threads time to post their results to the
                // main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more drain runs callbacks posted in the same pass that made the condition true.
        idle();
    }
}
