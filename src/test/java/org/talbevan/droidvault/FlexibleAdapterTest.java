/*
 * Drives the list adapters' shared selection and removal logic on four named images. One test
 * checks that toggled positions come back in ascending order, that select-all and clear work, and
 * that mode 1 keeps a single selection. The other checks that removal shifts the remaining items
 * and selections and keeps the removed items in a deleted list. It also checks that this list is
 * dropped only once the undo timer elapses after its last restart.
 */
package org.talbevan.droidvault;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talbevan.droidvault.adpaters.RemovePhotoAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.objects.LockedImages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selection and removal rules of the list adapters' base, through the locked-photo grid's adapter. */
@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {

    /** The real adapter; the subclass only reads what removal keeps. */
    static class Adapter extends RemovePhotoAdapter {
        Adapter(PhotoLockApp app, List<LockedImages> items) {
            super(app, null, items, app);
        }

        /**
         * Exposes the adapter's protected deleted list, which is null once the undo timer has
         * fired.
         */
        List<LockedImages> deleted() {
            return mDeletedItems;
        }
    }

    private final List<LockedImages> images = new ArrayList<>();
    private Adapter adapter;

    @Before
    public void setUp() {
        PhotoLockApp app = (PhotoLockApp) Device.setUp();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "d.jpg"}) {
            LockedImages image = new LockedImages();
            image.setImageName(name);
            images.add(image);
        }
        adapter = new Adapter(app, images);
    }

    @Test
    public void selectionKeepsPositionsInOrderAndModeOneKeepsOne() {
        // Toggling 3, 0, 2 and then 3 again leaves 0 and 2, which are returned ascending although
        // they were added out of order.
        adapter.toggleSelection(3, false);
        adapter.toggleSelection(0, false);
        adapter.toggleSelection(2, false);
        adapter.toggleSelection(3, false);
        assertEquals(Arrays.asList(0, 2), adapter.getSelectedItems());
        assertTrue(adapter.isSelected(2));
        assertFalse(adapter.isSelected(3));
        // Element 1 of the selected raw elements is the image at position 2, so raw elements
        // follow the sorted positions.
        assertEquals("c.jpg", adapter.getSelectedRawElement().get(1).getImageName());

        adapter.selectAll();
        assertEquals(4, adapter.getSelectedItemCount());
        adapter.clearSelection();
        assertEquals(0, adapter.getSelectedItemCount());

        // In mode 1, selecting 3 replaces the earlier selection of 1 instead of adding to it.
        adapter.setMode(1);
        adapter.toggleSelection(1, false);
        adapter.toggleSelection(3, false);
        assertEquals(Arrays.asList(3), adapter.getSelectedItems());
    }

    @Test
    public void removedItemsStayUntilTheUndoTimerLetsThemGo() {
        LockedImages removedA = images.get(0);
        LockedImages removedC = images.get(2);
        adapter.toggleSelection(0, false);
        adapter.toggleSelection(2, false);
        adapter.toggleSelection(3, false);
        // Positions 0 and 2 are removed while 3 is also selected. The selection on 3 becomes 1
        // because two items before it are gone.
        adapter.removeItems(Arrays.asList(0, 2));
        assertEquals(2, adapter.getItemCount());
        assertEquals("b.jpg", adapter.getItem(0).getImageName());
        assertEquals("d.jpg", adapter.getItem(1).getImageName());
        assertEquals(Arrays.asList(1), adapter.getSelectedItems());
        assertEquals(2, adapter.deleted().size());
        assertTrue(adapter.deleted().containsAll(Arrays.asList(removedA, removedC)));

        adapter.startUndoTimer();
        // After 4 seconds the timer has not fired yet, so the next removal joins the same list (2
        // + 1 = 3).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        adapter.removeItem(0);
        assertEquals(3, adapter.deleted().size());
        // Restarting the timer cancels the earlier countdown: 4 seconds after the restart (8 after
        // the first start) the list is still there, and 6 seconds after the restart it is null.
        adapter.startUndoTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, adapter.deleted().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(adapter.deleted());
    }
}
