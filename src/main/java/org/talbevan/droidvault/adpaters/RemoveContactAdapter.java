/*
 * Shows locked contacts as a selectable list built on FlexibleAdapter, which holds mItems and the
 * selected positions. onBindViewHolder fills in the name, number and picture, shows the overlay
 * for selected rows and hides the option strip (hideView) on every bind. Taps and long presses go
 * to OnItemClickListener first. The holder then mirrors the adapter's selection, so a row's look
 * changes only if the listener updated the selection before returning. The call, SMS and detail
 * actions report the position and then hide the option strip. getSelectedRawElement maps the
 * selected positions back to LockedContact objects.
 */
package org.talbevan.droidvault.adpaters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.LockedContact;

public class RemoveContactAdapter extends FlexibleAdapter<RemoveContactAdapter.ViewHolder, LockedContact> {

    /**
     * Single mode raises mLastItemInActionMode; the next binds post a 200 ms runnable that clears
     * it together with mSelectAll.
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
        // All rows share one layout, so the view type is always 0.
        return 0;
    }

    @Override
    public void selectAll() {
        // The flag goes up before delegating so it is already set while the base class runs.
        mSelectAll = true;
        super.selectAll();
    }

    /**
     * Positions arrive in getSelectedItems order and index mItems directly; no selection gives an
     * empty list.
     */
    public ArrayList<LockedContact> getSelectedRawElement() {
        ArrayList<LockedContact> returnItems = new ArrayList<>();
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
     * Static because the static ViewHolder reads typefaces from it in its constructor; each new
     * adapter replaces the value, and one must exist before any holder is made.
     */
    static PhotoLockApp photoLockApp;
    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;
    Context context;

    /**
     * allItem is used as mItems without copying it.
     */
    public RemoveContactAdapter(Context context, OnItemClickListener cl, List<LockedContact> allItem, PhotoLockApp photoLockApplication) {
        mClickListener = cl;
        mItems = allItem;
        this.context = context;
        photoLockApp = photoLockApplication;
    }

    /**
     * onListItemClick also receives the row's option strip view; returning true makes the holder
     * refresh its selection look. Each of the three action callbacks is followed by hiding that
     * strip.
     */
    public interface OnItemClickListener {
        boolean onListItemClick(int pos, ImageView imageView,View view);

        void onListItemLongClick(int pos);

        void onCallClicked(int pos);

        void onSmsClicked(int pos);

        void onDetailClicked(int pos);
    }

    @Override
    public RemoveContactAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is made once from the first parent and reused.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new RemoveContactAdapter.ViewHolder(mInflater.inflate(R.layout.lock_contact_list_item,
                parent, false), this);
    }

    @Override
    public void onBindViewHolder(RemoveContactAdapter.ViewHolder holder, final int position) {
        final LockedContact item = getItem(position);
        holder.itemView.setActivated(isSelected(position));
        holder.displayName.setText(item.getDisplayName());
        holder.contactNumber.setText(item.getContactNumber());
        // Hiding the option strip on every bind keeps a recycled row from showing a strip opened
        // on another contact.
        holder.hideView.setVisibility(View.GONE);
        // Loading the contact picture into the circular view is left to the application object.
        photoLockApp.setContactImageUrl(item.getDisplayPicture(), holder.mImageView);
        // Only the overlay marks selection here; there is no lock icon in this row layout.
        if (isSelected(position)) {
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.mLayer.setVisibility(View.GONE);
        }
        // Each row bound while either flag is up posts a runnable that clears both 200 ms later;
        // repeats only redo the same reset.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }
    }

    /**
     * Holds one row's views and sends its clicks through the adapter's listener.
     */
    final static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        TextView displayName, contactNumber, call, detail,sms;
        View hideView;
        RemoveContactAdapter mAdapter;
        CircleImageView mImageView;
        ImageView mLayer;

        public ViewHolder(View view, RemoveContactAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (CircleImageView) view.findViewById(R.id.contact_icon);
            mLayer = (ImageView) view.findViewById(R.id.locked_contact_item_layer);
            displayName = (TextView) view.findViewById(R.id.display_name);
            contactNumber = (TextView) view.findViewById(R.id.contact_number);
            hideView = view.findViewById(R.id.option_view);
            call = (TextView) view.findViewById(R.id.call_text);
            detail = (TextView) view.findViewById(R.id.detail_text);
            sms = (TextView) view.findViewById(R.id.sms_text);
            // The image tap matches the row tap and passes both the image and the option strip,
            // because the clickable image would otherwise keep taps from reaching itemView.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView, hideView))
                        toggleActivation(v.getContext());
                }
            });
            // Each action reads getAdapterPosition when clicked, so it reports the row's current
            // position even after rows above it have moved.
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onCallClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
                }
            });
            sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onSmsClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
                }
            });
            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onDetailClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
                }
            });
            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The listener runs first so the following refresh sees the selection it set.
                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    toggleActivation(view.getContext());
                    return true;
                }
            });
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // sms keeps its layout font; the other texts get the ROBO_R, ROBO_L and ROBO_M
            // typefaces from the static photoLockApp.
            displayName.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_R));
            contactNumber.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_L));
            call.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_M));
            detail.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_M));
        }

        /**
         * Reads isSelected for the current position and shows the overlay only for a selected row,
         * matching onBindViewHolder.
         */
        private void toggleActivation(Context mContext) {
            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if (itemView.isActivated()) {
                mLayer.setVisibility(View.VISIBLE);
            } else {
                mLayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView, hideView)) {
                toggleActivation(view.getContext());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true so the long press is consumed and no plain click follows.
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
