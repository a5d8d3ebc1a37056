/*
 * Binds a filterable, multi-select list of ContactItem rows to a RecyclerView, building on
 * FlexibleAdapter's selection handling. The constructor points mItems and allItems at the same
 * list. updateDataSet replaces mItems with a filtered list built from allItems, and flushFilter
 * points mItems back at allItems. Each of the two clears the selection and reports the new count
 * through onDataChanged. ViewHolder forwards taps and long presses to the listener and redraws the
 * selection overlay from the adapter's selection state.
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
import org.talbevan.droidvault.objects.ContactItem;

public class AddContactAdapter extends FlexibleAdapter<AddContactAdapter.ViewHolder,ContactItem>{

    /**
     * Static, which is what lets the static nested ViewHolder read it for typefaces; constructing
     * another adapter replaces it for every instance.
     */
    static PhotoLockApp photoLockApp;

    /**
     * Private flags set by setMode(MODE_SINGLE) and selectAll. They are read only in
     * onBindViewHolder, where any bind while one is set schedules both to be cleared 200 ms later.
     */
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;

    private LayoutInflater mInflater;

    /**
     * onListItemClick returns whether the row should redraw its activated state; onDataChanged
     * receives the number of visible items after filtering or flushing.
     */
    public interface OnItemClickListener {

        boolean onListItemClick(int position, ImageView view);

        void onListItemLongClick(int position);

        void onDataChanged(int itemCount);
    }
    private OnItemClickListener mClickListener;

    Context context;

    /**
     * Unfiltered source for updateDataSet; it is the same list object passed to the constructor,
     * not a copy.
     */
    List<ContactItem> allItems = new ArrayList<>();

    // Pass in the contact list into the constructor
    public AddContactAdapter(Context context, OnItemClickListener clickListener, List<ContactItem> items, PhotoLockApp application) {
        this.mClickListener=clickListener;
        this.mItems=items;
        this.context=context;
        AddContactAdapter.photoLockApp=application;
        this.allItems=items;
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
     * Selected positions index into mItems, so after filtering they resolve against the visible
     * list, not allItems.
     */
    public ArrayList<ContactItem> getSelectedRawElement() {
        ArrayList<ContactItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }

        return returnItems;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void flushFilter() {
        clearSelection();
        mItems = allItems;
        mClickListener.onDataChanged(allItems.size());
        notifyDataSetChanged();
    }

    /**
     * Matching is a case-insensitive substring test on displayName or mobileNumber: the query "AN"
     * matches displayName "Joanna", and an empty query matches every item. Pending mDeletedItems
     * are removed from allItems first. The empty catch absorbs any failure there, such as
     * mDeletedItems already being null.
     */
    @Override
    public void updateDataSet(String newText) {
        // Cleared first because the old selected positions would not line up with the new mItems.
        clearSelection();
        List<ContactItem> filterVisibleItem = new ArrayList<ContactItem>();
        try {
            allItems.removeAll(mDeletedItems);
            mDeletedItems = null;
        }catch (Exception ex){
        }
        String queryText = newText.toLowerCase();
        for (ContactItem item : allItems) {
            if (item.displayName.toLowerCase().contains(queryText)
                    || item.mobileNumber.toLowerCase().contains(queryText)) {
                filterVisibleItem.add(item);
            }
        }
        mItems = filterVisibleItem;
        mClickListener.onDataChanged(filterVisibleItem.size());
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.unlock_contact_list_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactItem item = getItem(position);
        holder.itemView.setActivated(isSelected(position));
        holder.displayName.setText(item.displayName);
        holder.contactNumber.setText(item.getContactNumber(context));
        // Builds a contacts content URI from the item's _id for the photo loader.
        photoLockApp.setContactImageUrl("content://com.android.contacts/contacts/"+item._id,holder.mImageView);
        if (isSelected(position)) {
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.mLayer.setVisibility(View.GONE);
        }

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
    }

    /**
     * Both the avatar and the whole row send clicks to the listener with the holder's current
     * adapter position.
     */
    final static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        AddContactAdapter mAdapter;

        CircleImageView mImageView;

        ImageView mLayer;

        TextView displayName;

        TextView contactNumber;

        public ViewHolder(View view, AddContactAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (CircleImageView) view.findViewById(R.id.contact_icon);
            mLayer = (ImageView) view.findViewById(R.id.locked_contact_item_layer);
            displayName=(TextView)view.findViewById(R.id.display_name);
            contactNumber=(TextView)view.findViewById(R.id.contact_number);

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
            displayName.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_R));
            contactNumber.setTypeface(photoLockApp.getTypeface(PhotoLockApp.Font.ROBO_L));
        }

        /**
         * Flips nothing itself. It copies the adapter's isSelected for this position into the
         * activated state and the overlay, so the listener must update the selection before
         * returning true from onListItemClick.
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

            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                toggleActivation(view.getContext());
        }

        /**
         * A long press always reports to the listener, redraws the row and consumes the event by
         * returning true.
         */
        @Override
        public boolean onLongClick(View view) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
