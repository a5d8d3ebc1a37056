/*
 * Binds a multi-select grid of ImageItem thumbnails to a RecyclerView, building on
 * FlexibleAdapter's selection handling. Taps and long presses on the thumbnail or the cell go
 * through ViewHolder to the listener. Selected cells show both secureIcon and the mLayer overlay.
 * getSelectedRawElement turns the selected positions back into ImageItem objects. Search has no
 * effect, since updateDataSet has an empty body.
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
import org.talbevan.droidvault.objects.ImageItem;

public class AddPhotoAdapter extends FlexibleAdapter<AddPhotoAdapter.ViewHolder,ImageItem>{

    /**
     * Private flags set by setMode(MODE_SINGLE) and selectAll; onBindViewHolder only schedules
     * their reset 200 ms after a bind.
     */
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;

    private LayoutInflater mInflater;

    /**
     * The result of onListItemClick decides whether the tapped cell redraws its selected state;
     * the thumbnail view is passed along with the position.
     */
    public interface OnItemClickListener {

        boolean onListItemClick(int position,ImageView icon);

        void onListItemLongClick(int position);
    }
    private OnItemClickListener mClickListener;

    Context context;

    PhotoLockApp photoLockApp;

    /**
     * mItems refers to the caller's list directly; this adapter keeps no separate unfiltered list.
     */
    public AddPhotoAdapter(Context context, OnItemClickListener clickListener,List<ImageItem> items,PhotoLockApp photoLockApp) {
        this.mClickListener=clickListener;
        this.mItems=items;
        this.context=context;
        this.photoLockApp=photoLockApp;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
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
     * them.
     */
    public ArrayList<ImageItem> getSelectedRawElement() {
        ArrayList<ImageItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }

        return returnItems;
    }

    /**
     * One view type for every cell.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Takes a query but leaves mItems untouched, so the grid always shows the full list.
     */
    @Override
    public void updateDataSet(String newText) {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.photo_grid_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageItem item = getItem(position);
        photoLockApp.setImageByUrl("file:///" + item.thumbNailPath,holder.mImageView,true);
        holder.itemView.setActivated(isSelected(position));
        if (mSelectAll || mLastItemInActionMode) {
            // By using postDelayed we avoid that the items corresponding to the
            // pressed ViewHolder
            // (which is now in actionMode) is changed in background.
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }
        // The icon and the overlay are shown or hidden together, which also resets any state left
        // in a recycled holder.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    /**
     * The thumbnail and the whole cell both route clicks to the listener with the holder's current
     * adapter position.
     */
    final static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        AddPhotoAdapter mAdapter;
        ImageView mImageView;

        ImageButton secureIcon;

        ImageView mLayer;

        public ViewHolder(View view, AddPhotoAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_image_item);
            mLayer=(ImageView)view.findViewById(R.id.locked_image_item_layer);
            secureIcon=(ImageButton)view.findViewById(R.id.locked_image_item_logo);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(),mImageView))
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
         * Copies the adapter's current isSelected for this position into the activated state, the
         * icon and the overlay; the listener must change the selection before this runs for the
         * cell to flip.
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

            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                toggleActivation(view.getContext());
        }

        /**
         * A long press always reports to the listener, redraws the cell and consumes the event.
         */
        @Override
        public boolean onLongClick(View view) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
