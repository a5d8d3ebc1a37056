/*
 * Drives the video vault end to end in Robolectric. setUp writes three small files as camera
 * videos, registers them in the MediaStore and gives each a decodable frame. It then starts
 * MainActivity with a PIN already saved and opens the videos section from the drawer. The helpers
 * chain into scenarios: openAddScreen waits for the add grid to bind, and lockTwo locks two videos
 * and resumes the main screen. preview and returnFrom stand in for the system when the preview is
 * started for a result and then finishes. Each test then checks files on external storage,
 * MediaStore rows, the app database and the views.
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.talbevan.droidvault.activity.AddVideoActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.activity.VideoPreviewActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.LockedVideoes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video vault, from the launcher on videos the test puts on the device. */
@RunWith(RobolectricTestRunner.class)
public class VideoVaultTest {

    private PhotoLockApp app;
    /**
     * Kept so the tests can pause and resume the main screen after another activity closes.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Filled in setUp's order, so index i holds clip<i>.mp4.
     */
    private final List<File> videos = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The cast fails with ClassCastException unless the Application returned is a
        // PhotoLockApp.
        app = (PhotoLockApp) Device.setUp();
        // A PIN set earlier; the drawer was seen on that first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pin_code", "1234").putBoolean("first_time", true).commit();
        // This is the album the videos are restored to; failedRestoreKeepsTheVideoLocked deletes
        // it to make a restore fail.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 3; i++) {
            File video = new File(camera, "clip" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                // The bytes are not a real video. Only the file's path and presence matter,
                // because dimensions, duration and frame come from the shadow retriever.
                out.write(("video " + i).getBytes());
            }
            videos.add(video);
            // The shadow retriever answers by data-source path, so each path must be registered
            // before the app reads it.
            giveFrame(video.getAbsolutePath());
            ContentValues row = new ContentValues();
            row.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
            row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // DATE_ADDED values of 1000, 1001 and 1002 give clip2 the newest date, then clip1,
            // then clip0.
            row.put(MediaStore.Video.Media.DATE_ADDED, 1000 + i);
            app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        // Built only after the preferences are committed and the rows inserted, so the first start
        // already sees a saved PIN and the three videos.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.main_drawer);
        // Selects the videos section as a tap on its drawer item would, without opening the
        // drawer.
        drawer.getMenu().performIdentifierAction(R.id.video_lock_drawer_item, 0);
        idle();
    }

    /** The device's decoder: a 64x48 frame in the middle of a 2 s video at path. */
    private static void giveFrame(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // 1,000,000 microseconds is 1 s, half of the 2000 ms duration given above.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, frame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, moving the clock on (Picasso's dispatcher batches its results with a
     * delay), until the condition holds; background tasks run on their own threads.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall-clock time. Each pass moves the looper clock 20 ms so
        // delayed messages fire, then sleeps 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private RecyclerView vaultGrid() {
        return (RecyclerView) main.findViewById(R.id.locked_video_recycle_view);
    }

    private static View cell(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not bound, so a
        // missing cell throws NullPointerException here.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private AddVideoActivity openAddScreen() throws Exception {
        main.findViewById(R.id.add_fab).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // is read only once.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AddVideoActivity.class.getName(), started.getComponent().getClassName());
        final AddVideoActivity add = Robolectric.buildActivity(AddVideoActivity.class, started).setup().get();
        final RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_media_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The grid counts as ready once it has an adapter and one child view per item;
                // before the adapter is set, the null check keeps this from throwing.
                return grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount();
            }
        });
        return add;
    }

    /** Locks the two newest videos (clip2, clip1) from the add screen and comes back to the grid. */
    private List<LockedVideoes> lockTwo() throws Exception {
        final AddVideoActivity add = openAddScreen();
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_media_grid);
        // Selects the first two cells, which by the dates in setUp are clip2 and clip1, before
        // tapping the lock button.
        cell(grid, 0).performClick();
        cell(grid, 1).performClick();
        add.findViewById(R.id.fab_lock).performClick();
        // Locking ends when the add screen starts finishing; until then the work may still be
        // running on background threads.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // Pausing and resuming reruns main's onResume, as happens when the add screen closes over
        // it.
        mainController.pause().resume();
        idle();
        // Read straight from the app database, so each entry carries both the vault path and the
        // original path the tests check.
        return app.getDatabase().getLockedVideos();
    }

    private VideoPreviewActivity preview(int position) throws Exception {
        cell(vaultGrid(), position).performClick();
        // The preview is started for a result, so its intent sits in the for-result queue, not the
        // plain started queue.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoPreviewActivity.class, started).setup().get();
    }

    /** Hands the preview's result back to the main screen, as the system does when it finishes. */
    private void returnFrom(VideoPreviewActivity preview, Intent started) {
        assertTrue(preview.isFinishing());
        // receiveResult routes the preview's result code and data to main's onActivityResult for
        // the intent that started it. Without this, main never learns of an unlock or delete.
        shadowOf(main).receiveResult(started, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();
    }

    /** Opens the preview of the video at position, taps unlock and hands the result back. */
    private void unlockFromPreview(int position) throws Exception {
        VideoPreviewActivity preview = preview(position);
        // Saved before the menu tap, because returnFrom needs the exact intent that started the
        // preview.
        Intent started = preview.getIntent();
        shadowOf(preview).clickMenuItem(R.id.action_lock_unlock);
        returnFrom(preview, started);
    }

    @Test
    public void emptyVideosScreenAndAddScreenListsDeviceVideos() throws Exception {
        // Nothing is locked yet, so the empty view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lock_empty_view).getVisibility());
        AddVideoActivity add = openAddScreen();
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_media_grid);
        // One cell for each of the three rows inserted in setUp.
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void lockedVideosLeaveTheDeviceAndShowInTheGrid() throws Exception {
        List<LockedVideoes> locked = lockTwo();
        assertEquals(2, locked.size());
        for (LockedVideoes video : locked) {
            File original = new File(video.getRestoredPath());
            assertFalse(original.exists());
            // The locked pair must be clip1 and clip2 (indexes 1 and 2); clip0 stays on the
            // device.
            assertTrue(original.equals(videos.get(1)) || original.equals(videos.get(2)));
            File vault = new File(video.getVideoPath());
            assertTrue(vault.getParent().endsWith(".EncriptXDroid/.Video"));
            assertTrue(new File(vault.getParentFile(), ".nomedia").exists());
            assertTrue(vault.exists());
            assertTrue(video.getThumbPath().startsWith("file://"));
            // The thumbnail's file uri must point to a non-empty file, and the app must also hold
            // that image in its cache.
            assertTrue(new File(Uri.parse(video.getThumbPath()).getPath()).length() > 0);
            assertNotNull(app.getCacheImage(video.getThumbPath()));
        }
        Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // Only clip0's row is left once two of the three videos are locked.
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals(2, vaultGrid().getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.lock_empty_view).getVisibility());
    }

    @Test
    public void previewShowsThumbnailAndTapPlaysTheVideo() throws Exception {
        List<LockedVideoes> locked = lockTwo();
        for (LockedVideoes video : locked) {
            // The vault copies live at new paths, so they need frames of their own before the
            // preview decodes one.
            giveFrame(video.getVideoPath());
        }
        VideoPreviewActivity preview = preview(0);
        final ImageView view = (ImageView) preview.findViewById(R.id.preview_video_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });
        // 64 is the width giveFrame uses, so the drawable is the decoded frame.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        view.performClick();
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Expects grid position 0 to be the first video in the database list.
        assertEquals(Uri.fromFile(new File(locked.get(0).getVideoPath())), play.getData());
        assertTrue(play.getType().startsWith("video/"));
    }

    @Test
    public void unlockAndDeleteFromThePreview() throws Exception {
        final List<LockedVideoes> locked = lockTwo();
        unlockFromPreview(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Restoring runs in the background, so wait until the original file is back.
                return new File(locked.get(0).getRestoredPath()).exists();
            }
        });
        assertFalse(new File(locked.get(0).getVideoPath()).exists());
        // One of the two locked videos remains.
        assertEquals(1, vaultGrid().getAdapter().getItemCount());

        VideoPreviewActivity preview = preview(0);
        Intent started = preview.getIntent();
        shadowOf(preview).clickMenuItem(R.id.action_delete_item);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // In this dialog the negative button is the one the test taps to go ahead; the checks
        // below show both files gone and the database empty.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        returnFrom(preview, started);
        assertFalse(new File(locked.get(1).getVideoPath()).exists());
        assertFalse(new File(locked.get(1).getRestoredPath()).exists());
        assertEquals(0, app.getDatabase().getLockedVideos().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lock_empty_view).getVisibility());
    }

    @Test
    public void failedRestoreKeepsTheVideoLocked() throws Exception {
        List<LockedVideoes> locked = lockTwo();
        // The album the videos came from is gone, so the restore can't write there.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip0.mp4").delete();
        // delete() on a folder succeeds only when it is empty, which is why clip0 is removed
        // first. The assert makes sure the album is really gone.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").delete());
        unlockFromPreview(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the latest dialog, shown during the unlock, to close. If no dialog had
                // been shown, getLatestDialog would give null and this would throw
                // NullPointerException.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // After the failed restore, the vault file and both database rows are still there.
        assertTrue(new File(locked.get(0).getVideoPath()).exists());
        assertEquals(2, app.getDatabase().getLockedVideos().size());
    }

    @Test
    public void unlockBySelection() throws Exception {
        final List<LockedVideoes> locked = lockTwo();
        // A long click starts the selection with cell 0, and a plain click then adds cell 1.
        cell(vaultGrid(), 0).performLongClick();
        cell(vaultGrid(), 1).performClick();
        // Looked up by the id action_delete even though it unlocks here; it is only on screen
        // while a selection is active, hence the null check.
        View unlock = main.findViewById(R.id.action_delete);
        assertNotNull(unlock);
        unlock.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold at once: both originals are back and the database is empty.
                return new File(locked.get(0).getRestoredPath()).exists()
                        && new File(locked.get(1).getRestoredPath()).exists()
                        && app.getDatabase().getLockedVideos().isEmpty();
            }
        });
        assertFalse(new File(locked.get(0).getVideoPath()).exists());
        assertFalse(new File(locked.get(1).getVideoPath()).exists());
        assertEquals(0, vaultGrid().getAdapter().getItemCount());
    }
}
