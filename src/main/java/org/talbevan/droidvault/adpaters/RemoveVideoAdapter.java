/*
 * Shows a grid of locked videos that the user can select, with an overlay and an icon drawn over
 * each selected cell. Taps and long presses on a cell or on its thumbnail go to the
 * OnLockedItemClickListener with the adapter position. The view holder then reads the adapter's
 * selection back to show or hide the overlay. The item list and the selection state are kept by
 * FlexibleAdapter, and getSelectedRawElement turns the selected positions into video objects. Two
 * flags, raised by setMode and selectAll, are cleared a short time after a bind.
 */
package org.talbevan.droidvault.adpaters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.LockedVideoes;

public class RemoveVideoAdapter extends FlexibleAdapter<RemoveVideoAdapter.LockViewHolder, LockedVideoes> {

    private LayoutInflater mInflater;
    private boolean mLastItemInActionMode = false;
    /**
     * Raised before super.selectAll runs and cleared only by the delayed reset in
     * onBindViewHolder.
     */
    private boolean mSelectAll = false;
    private OnLockedItemClickListener mClickListener;
    Context context;
    PhotoLockApp photoLockApp;

    public RemoveVideoAdapter( Context context,OnLockedItemClickListener listener, List<LockedVideoes> allItem,PhotoLockApp app) {
        mClickListener = listener;
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here once the adapter is notified.
        mItems = allItem;
        this.context=context;
        this.photoLockApp=app;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // Only MODE_SINGLE raises the flag, and leaving the mode does not clear it; only the delayed
        // reset in onBindViewHolder clears it.
        if (mode == MODE_SINGLE) {
            mLastItemInActionMode = true;
        }
    }

    @Override
    public void selectAll() {
        mSelectAll = true;
        super.selectAll();
    }

    /**
     * Maps each selected position to its item in mItems, in the order getSelectedItems returns
     * them; a position outside the list makes get throw IndexOutOfBoundsException.
     */
    public ArrayList<LockedVideoes> getSelectedRawElement() {
        ArrayList<LockedVideoes> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }
        return returnItems;
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so onCreateViewHolder ignores viewType and always inflates
        // the same layout.
        return 0;
    }

    @Override
    public void updateDataSet(String param) {

    }

    /**
     * Holds the thumbnail, the overlay layer and the icon for one cell, and passes that cell's
     * clicks on to the adapter's listener.
     */
    static final class LockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        RemoveVideoAdapter mAdapter;
        ImageView mImageView,
                mLayer;
        ImageButton secureIcon;

        public LockViewHolder(View view, RemoveVideoAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_video_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_video_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_video_item_logo);

            // The thumbnail gets its own listeners with the same logic as the cell's, because a
            // clickable child that handles a touch keeps it from reaching itemView.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while the list is being
                    // updated, and it is passed on to the listener unchecked.
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition()))
                        toggleActivation(v.getContext());
                }
            });
            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    // A long press always refreshes the overlay, whatever the listener did, and
                    // returning true consumes the event so no click follows it.
                    toggleActivation(view.getContext());
                    return true;
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }



        /**
         * Sets activation and overlay visibility from the adapter's current selection at this
         * position, so the listener must update the selection before this runs.
         */
        private void toggleActivation(Context mContext) {

            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if(itemView.isActivated()) {
                secureIcon.setVisibility(View.VISIBLE);
                mLayer.setVisibility(View.VISIBLE);
            }
            else {
                secureIcon.setVisibility(View.GONE);
                mLayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition()))
                toggleActivation(view.getContext());
        }

        @Override
        public boolean onLongClick(View view) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once, from the first parent's context, and then reused.
        if (mInflater == null)
            mInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        return new LockViewHolder(mInflater.inflate(R.layout.video_grid_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(LockViewHolder holder, final int position) {
        LockedVideoes item = getItem(position);

        // The cell shows the stored thumbnail path, not the video file.
        photoLockApp.setImageByUrl(item.getThumbPath(),holder.mImageView,false);



        // Activation and overlay are set again on every bind because a recycled holder still
        // carries the previous item's state.
        holder.itemView.setActivated(isSelected(position));

        // Reset the select-all / action-mode flags shortly after binding.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLastItemInActionMode = mSelectAll = false;
                }
            }, 200L);
        }


        if(isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        }
        else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks that the view holder calls with the adapter position of a tapped or long-pressed
     * cell.
     */
    public interface OnLockedItemClickListener {
        // Return true if item must be toggle activated, false otherwise.
        boolean onListItemClick(int position);

        /**
         * Its result is not needed, because the holder refreshes the overlay after every long
         * press.
         */
        void onListItemLongClick(int position);
    }
}
