package org.talbevan.droidvault.commons;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the app's list adapters: the items, a selection of positions, and removal that keeps
 * what it removed in mDeletedItems until startUndoTimer's delay has run out.
 */
public abstract class FlexibleAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    private static final String KEY_SELECTED_POSITIONS = "FlexibleAdapter.selectedPositions";

    /**
     * How long removed items stay in mDeletedItems once startUndoTimer is called, in milliseconds.
     */
    private static final long UNDO_TIMEOUT = 5000L;

    protected List<T> mItems = new ArrayList<T>();

    /**
     * What removeItem and removeItems took out since the bin was last emptied; null when empty.
     */
    protected List<T> mDeletedItems;

    private final List<Integer> mSelectedPositions = new ArrayList<Integer>();

    /**
     * Many positions can be selected until an action mode ends and sets MODE_SINGLE.
     */
    private int mMode = MODE_MULTI;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mEmptyBin = new Runnable() {
        @Override
        public void run() {
            mDeletedItems = null;
        }
    };

    /**
     * Filters the shown items by the given text.
     */
    public abstract void updateDataSet(String param);

    /**
     * MODE_SINGLE keeps at most one position selected, MODE_MULTI allows many.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Selects the position, or deselects it when it is selected. In MODE_SINGLE selecting a position
     * deselects the others. With invalidate the row of the position is rebound; callers passing
     * false update that row themselves.
     */
    public void toggleSelection(int position, boolean invalidate) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        Integer boxed = position;
        if (mSelectedPositions.contains(boxed)) {
            mSelectedPositions.remove(boxed);
        } else {
            if (mMode == MODE_SINGLE) {
                clearSelection();
            }
            mSelectedPositions.add(boxed);
        }
        if (invalidate) {
            notifyItemChanged(position);
        }
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    /**
     * The selected positions, lowest first, as a copy.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> positions = new ArrayList<Integer>(mSelectedPositions);
        Collections.sort(positions);
        return positions;
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public void selectAll() {
        mSelectedPositions.clear();
        for (int i = 0; i < getItemCount(); i++) {
            mSelectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        List<Integer> deselected = new ArrayList<Integer>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int position : deselected) {
            notifyItemChanged(position);
        }
    }

    /**
     * Removes the item at position into mDeletedItems. The position leaves the selection and the
     * selected positions after it move up by one.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        T item = mItems.remove(position);
        if (mDeletedItems == null) {
            mDeletedItems = new ArrayList<T>();
        }
        mDeletedItems.add(item);
        List<Integer> shifted = new ArrayList<Integer>();
        for (int selected : mSelectedPositions) {
            if (selected < position) {
                shifted.add(selected);
            } else if (selected > position) {
                shifted.add(selected - 1);
            }
        }
        mSelectedPositions.clear();
        mSelectedPositions.addAll(shifted);
        notifyItemRemoved(position);
    }

    /**
     * Removes the items at the given positions, from the highest to the lowest so that each
     * position still means the item it meant when the list was given.
     */
    public void removeItems(List<Integer> positions) {
        List<Integer> sorted = new ArrayList<Integer>(positions);
        Collections.sort(sorted, Collections.reverseOrder());
        for (int position : sorted) {
            removeItem(position);
        }
    }

    /**
     * Lets the removed items go once UNDO_TIMEOUT has passed; a later call starts the wait again.
     */
    public void startUndoTimer() {
        mHandler.removeCallbacks(mEmptyBin);
        mHandler.postDelayed(mEmptyBin, UNDO_TIMEOUT);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(KEY_SELECTED_POSITIONS, new ArrayList<Integer>(getSelectedItems()));
    }
}
