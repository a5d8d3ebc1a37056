/*
 * Shows video thumbnails in a selectable grid built on FlexibleAdapter, which holds the item list
 * (mItems) and the selected positions. onCreateViewHolder inflates one grid cell per holder, and
 * onBindViewHolder loads the thumbnail through the application's Picasso instance and shows the
 * lock icon and overlay when the position is selected. Taps and long presses in a ViewHolder go to
 * OnItemClickListener first. The holder then re-reads the selection from the adapter, so a cell's
 * look changes only if the listener updated the selection before returning. getSelectedRawElement
 * turns the selected positions back into VideoItem objects.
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
import org.talbevan.droidvault.commons.VideoRequestHandler;
import org.talbevan.droidvault.objects.VideoItem;

public class AddVideoAdapter extends
        FlexibleAdapter<AddVideoAdapter.ViewHolder, VideoItem> {

    /**
     * Entering single mode raises mLastItemInActionMode; onBindViewHolder clears it again through
     * a runnable delayed by 200 ms.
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
        // Every cell uses the same layout, so one view type, 0, is reported.
        return 0;
    }

    /**
     * mSelectAll is raised before delegating so the flag is already set while the base class runs.
     */
    @Override
    public void selectAll() {
        mSelectAll = true;
        super.selectAll();
    }

    /**
     * Positions come in the order getSelectedItems returns them and index mItems directly, so they
     * must match the current list; no selection gives an empty list.
     */
    public ArrayList<VideoItem> getSelectedRawElement() {
        ArrayList<VideoItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }
        return returnItems;
    }

    @Override
    public void updateDataSet(String param) {

    }

    /**
     * Its picassoInstance loads the thumbnails in onBindViewHolder.
     */
    PhotoLockApp photoLockApp;
    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    /**
     * Both flags are raised by setMode or selectAll and cleared together by the delayed runnable
     * in onBindViewHolder, the only place that reads them.
     */
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;
    Context context;

    /**
     * allItem becomes mItems without a copy, so later changes to the caller's list show up in the
     * adapter.
     */
    public AddVideoAdapter(Context context, OnItemClickListener cl, List<VideoItem> allItem, PhotoLockApp photoLockApplication) {
        mClickListener = cl;
        mItems = allItem;
        this.context = context;
        photoLockApp = photoLockApplication;
    }

    /**
     * onListItemClick returns true when the tapped cell should refresh its selection look; a long
     * press always triggers that refresh.
     */
    public interface OnItemClickListener {
        boolean onListItemClick(int pos, ImageView imageView);

        void onListItemLongClick(int pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent and reused for every later cell.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.video_grid_item,
                parent, false), this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        VideoItem item = getItem(position);
        // The URI is built from VideoRequestHandler.SCHEME_VIEDEO, a colon and the thumbnail path;
        // the same black image shows while loading and on failure.
        photoLockApp.picassoInstance.load(VideoRequestHandler.SCHEME_VIEDEO + ":" + item.thumbNailPath).placeholder(R.mipmap.ic_black_image).error(R.mipmap.ic_black_image).into(holder.mImageView);
        holder.itemView.setActivated(isSelected(position));

        // While either flag is up, a runnable posted on the image view clears both after 200 ms;
        // each cell bound in that window posts its own runnable, which only repeats the reset.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }
        // Hiding both views in the unselected case matters because a recycled holder may still
        // show the previous item's selection.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one grid cell's views and sends its clicks back through the adapter's listener.
     */
    final static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        ImageButton secureIcon;
        AddVideoAdapter mAdapter;
        ImageView mImageView, mLayer;

        public ViewHolder(View view, AddVideoAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_video_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_video_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_video_item_logo);
            // The thumbnail gets the same handlers as itemView because, as a clickable child, it
            // would otherwise keep taps from reaching the cell's own listeners.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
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
         * Toggles nothing itself: it reads isSelected for the current adapter position and mirrors
         * it in the activated state, icon and overlay, matching onBindViewHolder.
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
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView)) {
                toggleActivation(view.getContext());
            }
        }

        /**
         * Returns true so the long press is consumed and no ordinary click follows it.
         */
        @Override
        public boolean onLongClick(View view) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
