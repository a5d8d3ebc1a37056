/*
 * Shows locked images in a selectable grid built on FlexibleAdapter, which holds mItems and the
 * selected positions. onBindViewHolder loads each image through the application object and shows
 * the lock icon and overlay on selected cells. Taps and long presses go to
 * OnLockedItemClickListener first. The holder then mirrors the adapter's selection, so the
 * listener must update it before returning for the cell to change. getSelectedRawElement returns
 * the selected LockedImages.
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
import org.talbevan.droidvault.objects.LockedImages;

public class RemovePhotoAdapter extends
        FlexibleAdapter<RemovePhotoAdapter.LockViewHolder, LockedImages> {


    /**
     * Loads each cell's image in onBindViewHolder.
     */
    PhotoLockApp photoLockApp;

    /**
     * Single mode raises mLastItemInActionMode, which a runnable posted from onBindViewHolder
     * clears 200 ms later.
     */
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        if (mode == MODE_SINGLE) {
            mLastItemInActionMode = true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // One grid layout, so a single view type 0.
        return 0;
    }

    @Override
    public void selectAll() {
        // Raised before delegating so the flag is set while the base class runs.
        mSelectAll = true;
        super.selectAll();
    }

    /**
     * Each selected position indexes mItems directly, in getSelectedItems order; an empty
     * selection gives an empty list.
     */
    public ArrayList<LockedImages> getSelectedRawElement() {
        ArrayList<LockedImages> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }
        return returnItems;
    }

    @Override
    public void updateDataSet(String param) {

    }

    private LayoutInflater mInflater;
    private OnLockedItemClickListener mClickListener;
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;
    Context context;

    /**
     * allItem becomes mItems without a copy, so the caller and adapter share one list.
     */
    public RemovePhotoAdapter(Context context, OnLockedItemClickListener cl, List<LockedImages> allItem, PhotoLockApp photoLockApplication) {
        mClickListener = cl;
        mItems = allItem;
        this.context = context;
        photoLockApp = photoLockApplication;
    }

    /**
     * Both callbacks get only the position; a true result from onListItemClick makes the holder
     * refresh its look, while a long press always refreshes.
     */
    public interface OnLockedItemClickListener {
        boolean onListItemClick(int pos);

        void onListItemLongClick(int pos);

    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created from the first parent and reused for later cells.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new LockViewHolder(mInflater.inflate(R.layout.photo_grid_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(LockViewHolder holder, final int position) {
        LockedImages item = getItem(position);
        photoLockApp.setImageByUrl(item.getImagePath(), holder.mImageView, false);

        // The activated state is set from the selection so a recycled cell drops the previous
        // item's look.
        holder.itemView.setActivated(isSelected(position));

        // Cells bound while either flag is up each post a runnable that clears both after 200 ms.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }
        // Hiding both views with GONE clears selection marks left on a recycled cell.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    final static class LockViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        ImageButton secureIcon;
        RemovePhotoAdapter mAdapter;
        ImageView mImageView, mLayer;

        public LockViewHolder(View view, RemovePhotoAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_image_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_image_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_image_item_logo);
            // The image tap repeats the cell's own click path, since the clickable image would
            // otherwise keep taps from reaching itemView.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition()))
                        toggleActivation(v.getContext());
                }
            });
            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    toggleActivation(view.getContext());
                    return true;
                }
            });
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Sets nothing itself; it mirrors isSelected for the current adapter position in the
         * activated state, icon and overlay.
         */
        private void toggleActivation(Context mContext) {
            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if (itemView.isActivated()) {
                secureIcon.setVisibility(View.VISIBLE);
                mLayer.setVisibility(View.VISIBLE);
            } else {
                secureIcon.setVisibility(View.GONE);
                mLayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition())) {
                toggleActivation(view.getContext());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The listener runs before the refresh so the refresh sees the selection it set;
            // returning true consumes the long press.
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
