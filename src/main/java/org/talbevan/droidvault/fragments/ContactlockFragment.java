/*
 * Shows the contacts kept in the app's own database as a list, lets the user call, text or view
 * each one, and writes selected contacts back into the system contacts provider. onResume reloads
 * the list from the application database into a new RemoveContactAdapter, and an empty list shows
 * an empty view and requests a native ad. A long click opens a contextual action mode in which
 * clicks toggle selection. Its delete action drops the rows from the adapter and hands them to
 * UnlockContactTask, which calls saveContact for each one off the UI thread while a horizontal
 * progress dialog counts them. Outside action mode a click toggles a row's hidden panel and closes
 * the panel opened before it.
 */
package org.talbevan.droidvault.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.activity.AddContactActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.adpaters.RemoveContactAdapter;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.FlexibleAdapter;
import org.talbevan.droidvault.objects.LockedContact;

public class ContactlockFragment extends BaseFragment implements RemoveContactAdapter.OnItemClickListener, ActionMode.Callback {
    PhotoLockApp application;
    /**
     * Backing list for the adapter; replaced by the database result in onResume and cleared by
     * setEmptyView(true).
     */
    List<LockedContact> lockedData = new ArrayList<LockedContact>();
    /**
     * Determinate horizontal dialog shared with UnlockContactTask, whose constructor sets its
     * maximum to the number of contacts being written.
     */
    ProgressDialog progressDialog;
    ImageView noContactImage;

    RecyclerView lockCotactList;
    FloatingActionButton addFAB;
    ProgressDialog loadProgress;
    View nativateAdView;
    View emptyView;
    ImageView nativeAdIcon;
    NativeAd nativeAd;
    TextView nativeAdTitle;
    TextView nativeAdBody;
    Button nativeAdCallToAction;
    RemoveContactAdapter mAdapter;
    /**
     * Non-null only while the contextual selection mode is open; onDestroyActionMode resets it to
     * null so the next long click starts a fresh mode.
     */
    private ActionMode mActionMode;
    private static final int INVALID_POSITION = -1;
    /**
     * Last row position passed to onListItemClick outside action mode; INVALID_POSITION until the
     * first such click.
     */
    private int mActivatedPosition = INVALID_POSITION;
    /**
     * The one row panel currently toggled open, so that opening another row can hide it first.
     */
    View lastView = null;
    final int TYPE_HOME = 1;
    final int TYPE_MOBILE = 4;
    final int TYPE_OTHER = 3;
    final int TYPE_WORK = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Used by UnlockContactTask: non-cancelable, with a bar that advances once per contact
        // written.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        loadProgress = new ProgressDialog(getActivity());
        loadProgress.setMessage("loading locked contacts..");
        loadProgress.setCancelable(false);

        // The cast assumes the host activity uses PhotoLockApp as its Application; the title line
        // below likewise assumes a MainActivity host.
        application = (PhotoLockApp) getActivity().getApplication();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Locked Contact");

        lockCotactList = (RecyclerView) view.findViewById(R.id.locked_contact_recycle_view);
        lockCotactList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        lockCotactList.setHasFixedSize(true);

        nativateAdView = view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        noContactImage = (ImageView) view.findViewById(R.id.empty_contact);
        noContactImage.setImageResource(R.mipmap.ic_no_contact);

        addFAB = (FloatingActionButton) view.findViewById(R.id.add_fab);
        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddContactActivity.launch(addFAB, getActivity());
            }
        });
        // Keeps the add button drawn above the list and the empty view that share its parent.
        addFAB.bringToFront();
    }

    /**
     * True shows the empty view, clears the backing list and starts an ad request for the empty
     * screen; false unregisters any ad views and hides the empty view.
     */
    public void setEmptyView(boolean isEnable) {
        if (isEnable) {
            emptyView.setVisibility(View.VISIBLE);
            lockedData.clear();
            loadNative();
        } else {
            if (nativeAd != null) nativeAd.unregisterView();
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the list again on every resume, so contacts added in AddContactActivity appear on
        // return.
        ArrayList<LockedContact> list = application.getDatabase().getLockedConatcts();
        // A null result keeps the previous list rather than handing the adapter null.
        if (list != null) lockedData = list;

        // A new adapter is built on every resume, so any selection state held by the previous
        // adapter is dropped.
        mAdapter = new RemoveContactAdapter(getActivity(), this, lockedData, application);
        lockCotactList.setAdapter(mAdapter);

        // Fewer than one item (an empty list) switches to the empty view; otherwise any ad from an
        // earlier empty state is unregistered.
        if (mAdapter.getItemCount() < 1) setEmptyView(true);
        else setEmptyView(false);
    }

    /**
     * Looks up the four ad child views before the request, because onAdLoaded writes straight into
     * these fields.
     */
    public void loadNative() {
        nativeAdIcon = (ImageView) nativateAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativateAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativateAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativateAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }

    public void loadNativeAd() {
        // Detaches the earlier ad from its call-to-action button before the field is replaced,
        // since onAdLoaded registers that button again for the new ad.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        nativeAd = new NativeAd(getActivity(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("loadNativeAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // Ad loaded callback
                    if (ad == null || nativateAdView == null) {
                        if (nativateAdView != null) nativateAdView.setVisibility(View.GONE);
                        return;
                    }
                    nativateAdView.setVisibility(View.VISIBLE);

                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdCallToAction.setVisibility(View.VISIBLE);

                    nativeAdTitle.setText(nativeAd.getAdTitle());

                    nativeAdBody.setText(nativeAd.getAdBody());
                    // Download and display the ad icon.
                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    // The icon is fetched from its URL through the application's image loader
                    // rather than bundled with the ad.
                    application.setImageByUrl(adIcon.getUrl(), nativeAdIcon, true);

                    // Only the call-to-action button is registered, so it is the one view that
                    // reports ad clicks.
                    nativeAd.registerViewForInteraction(nativeAdCallToAction);
                } catch (Exception e) {
                    // Any failure while filling the views, such as a null icon, hides the whole ad
                    // instead of showing it half filled.
                    nativateAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        });
        // Request an ad
        nativeAd.loadAd();
    }

    @Override
    public boolean onListItemClick(int position,ImageView view,View hideView) {
        boolean isActionMode =  false;
        if (mActionMode != null && position != INVALID_POSITION) {
            toggleSelection(position);
            isActionMode = true;
            if (mActionMode != null) {
                Menu menu = mActionMode.getMenu();
                // The first menu item is the select-all action; its icon reflects the new
                // selection count, e.g. 5 rows with 5 selected shows the select-all icon, 2 of 5
                // the partial icon, 0 the unselect icon.
                MenuItem item = menu.getItem(0);
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(icon);
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(icon);
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_select_some_items);
                    item.setIcon(icon);
                }
            }
        }else {
                // Outside action mode the click only expands or collapses the clicked row's hidden
                // panel.
                if (mAdapter.getItemCount() > 0) {
                    if(position != mActivatedPosition){
                        setActivatedPosition(position);
                    }
                    // Hides the panel opened by an earlier click on a different row before this
                    // one is toggled.
                    if(lastView != null && lastView != hideView) {
                        lastView.setVisibility(View.GONE);
                    }
                    lastView = hideView;
                    // Toggles, so a second click on the same row closes its panel.
                    if(hideView.getVisibility() == View.GONE) {
                        hideView.setVisibility(View.VISIBLE);
                    } else hideView.setVisibility(View.GONE);
                }
        }
        return isActionMode;
    }
    private void setActivatedPosition(int position){
        mActivatedPosition = position;
    }
    @Override
    public void onListItemLongClick(int position) {
        // Starts the mode only once; later long clicks just toggle more rows into the existing
        // selection.
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        toggleSelection(position);
    }
    /**
     * Toggles one row, then ends the mode when nothing is left selected (onDestroyActionMode then
     * restores single mode) or invalidates it so onPrepareActionMode runs again.
     */
    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position,false);
        int count = mAdapter.getSelectedItemCount();

        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_remove_item_list_context, menu);
        // Switches the adapter to multi-selection for as long as the action mode lives.
        mAdapter.setMode(FlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Hides the add button while rows are being selected; onDestroyActionMode shows it again.
        addFAB.setVisibility(View.GONE);
        // False tells the framework the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean isActionMode = true;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // Cycles the selection: all selected clears it; none or only some selected selects
                // every row, e.g. 2 of 3 selected becomes 3 of 3 and the icon shows all selected.
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(icon);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(icon);
                    mAdapter.selectAll();
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable icon = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(icon);
                    mAdapter.selectAll();
                }
                break;
            case R.id.action_delete:
                // The selected contacts are read before removeItems, while the selection still
                // names them, because the task below needs them after the rows are gone.
                ArrayList<LockedContact> itemsToDelete = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // Ends the mode before the empty check so the add button and single mode come back
                // at once.
                mActionMode.finish();
                if(mAdapter.getItemCount() < 1) setEmptyView(true);
                else setEmptyView(false);
                isActionMode = true;
                // Each selected contact is written to the system contacts on a background thread;
                // the dialog maximum is the number of contacts.
                if(itemsToDelete.size() > 0) new UnlockContactTask(itemsToDelete.size()).execute(itemsToDelete);
                else Toast.makeText(getActivity(),"None of these selected..!!",Toast.LENGTH_SHORT).show();
                break;

            default:
                // Unhandled items end the click here with false so the framework may handle them.
                mAdapter.startUndoTimer();
                isActionMode = false;
                break;
        }
        return isActionMode;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        addFAB.setVisibility(View.VISIBLE);
        // Back to single mode and an empty selection, so later clicks open row panels instead of
        // selecting.
        mAdapter.setMode(FlexibleAdapter.MODE_SINGLE);
        mAdapter.clearSelection();
        mActionMode = null;
    }

    /**
     * Returns true only when an open action mode was finished, so the caller knows the back press
     * was consumed.
     */
    public boolean destroyActionModeIfNeeded() {
        boolean isModeDestroyed = false;
        if (mActionMode != null) {
            mActionMode.finish();
            isModeDestroyed = true;
        }
        return isModeDestroyed;
    }

    @Override
    public boolean onBackpress() {
        // Back closes the selection mode first; with no mode open it returns false and leaves the
        // press to the host.
        return destroyActionModeIfNeeded();
    }

    /**
     * Runs on the UnlockContactTask worker thread; builds one batch that inserts a raw contact
     * plus its name, phone, email and photo rows, then unpins the item from the app database once
     * the batch is applied.
     */
    public void saveContact(LockedContact item) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Must stay the first operation: every data row below back-references index 0 to get the
        // new raw contact's id. The null account type and name make it a device-local contact.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (item.getDisplayName() != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            item.getDisplayName()).build());
        }
        HashMap<Integer, String> contactSet = item.getContactSet();
        if (contactSet != null && contactSet.size() > 0) {
            for (Map.Entry<Integer, String> mapEntry : contactSet.entrySet()) {
                int type = mapEntry.getKey();
                String phone = mapEntry.getValue();
                // Entries that are null, empty or the literal text "null" (any case) are skipped,
                // so no blank number rows are written; the map key is stored as the phone type.
                if (phone != null && !phone.equalsIgnoreCase("") && !phone.equalsIgnoreCase("null")) {
                    ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                            .build());
                }
            }
        }

        HashMap<Integer, String> emailSet = item.getEmail();
        if (emailSet != null && emailSet.size() > 0) {
            for (Map.Entry<Integer, String> mapEntry : emailSet.entrySet()) {
                int type = mapEntry.getKey();
                String email = mapEntry.getValue();
                // Same filtering as for phones; the map key becomes the email type.
                if (email != null && !email.equalsIgnoreCase("") && !email.equalsIgnoreCase("null")) {
                    ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                            .build());
                }
            }
        }

        if (item.getDisplayPicture() != null) {
            // The picture is looked up in the application's image cache; when it is missing no
            // photo row is added and the contact is saved without one.
            Bitmap bmp = application.getCacheImage(item.getDisplayPicture());
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect on the bytes written.
                bmp.compress(Bitmap.CompressFormat.PNG, 99, stream);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0).withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(
                                ContactsContract.CommonDataKinds.Photo.PHOTO,
                                stream.toByteArray()).build());
                Log.e("image is not null", "yes");
                try {
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else Log.e("image is null", "yes");

        }

        try {
            // The application's resolver: this runs in UnlockContactTask, while the fragment may
            // already be detached.
            application.getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
            // Reached only when applyBatch returned without throwing, so an item whose batch
            // failed stays in the app database.
            item.unpinInBackground(application.getDatabase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void contactDetail(LockedContact lockedContact) {

    }

    /**
     * Shows every value of the map in a picker and calls or texts the chosen one; HashMap key
     * order sets the row order, so it need not follow the type numbers.
     */
    public void makeOptions(HashMap<Integer, String> map, final boolean isForCall) {
        final ArrayList<String> list = new ArrayList<>();
        for (Integer id : map.keySet()) {
            list.add(map.get(id));
        }
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
        if (isForCall) {
            dialog.title("Choose number to make call");
            dialog.content("Call&data rates may apply." +
                    "Call may be sent using an automatic telephone dialing system.");
        } else {
            dialog.title("Choose number to send sms");
            dialog.content("Text&data rates may apply." +
                    "Text may be sent using an automatic telephone dialing system.");
        }

        dialog.items(list.toArray(new String[list.size()]))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The chosen row's own text is used as the number, so the value string
                        // goes straight into the tel: or SMS intent.
                        if (isForCall)
                            callOnNumber(text.toString());
                        else smsOnNumber(text.toString());
                    }
                })
                .positiveText("Cancel").show();
    }

    @Override
    public void onCallClicked(int position) {
        LockedContact contact = mAdapter.getItem(position);
        HashMap<Integer, String> map = contact.getContactSet();
        // A contact with a number map gets the picker; one without it falls back to its single
        // number, which callOnNumber rejects with a toast when null or empty.
        if (map != null) {
            makeOptions(map, true);
        } else {
            String number = contact.getContactNumber();
            callOnNumber(number);
        }
    }

    @Override
    public void onSmsClicked(int position) {
        LockedContact contact = mAdapter.getItem(position);
        HashMap<Integer, String> map = contact.getContactSet();
        // Same choice between picker and single number as onCallClicked, but for texting.
        if (map != null) {
            makeOptions(map, false);
        } else {
            String number = contact.getContactNumber();
            smsOnNumber(number);
        }
    }

    @Override
    public void onDetailClicked(int position) {
        LockedContact contact = mAdapter.getItem(position);
        HashMap<Integer, String> contactMap = contact.getContactSet();
        HashMap<Integer, String> emailMap = contact.getEmail();

        // Built first and shown last, so the rows below are added to the custom view before the
        // dialog appears.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.contact_detail_dialog, false)
                .positiveText("Close")
                .build();
        materialDialog.setCancelable(true);

        CircleImageView contact_icon = (CircleImageView) materialDialog.getCustomView().findViewById(R.id.contact_icon);
        TextView contactName = (TextView) materialDialog.getCustomView().findViewById(R.id.contactName);
        LinearLayout contact_set_container = (LinearLayout) materialDialog.getCustomView().findViewById(R.id.contact_set_container);
        LinearLayout email_container = (LinearLayout) materialDialog.getCustomView().findViewById(R.id.email_container);

        application.setContactImageUrl(contact.getDisplayPicture(), contact_icon);
        contactName.setText(contact.getDisplayName());
        if (contactMap != null && contactMap.size() > 0) {
            for (Integer type : contactMap.keySet()) {
                // Each row reads as the type label and value, e.g. key Phone.TYPE_MOBILE (2) gives
                // "Mobile - " followed by the number.
                String val = getContactType(type) + " - " + contactMap.get(type);
                addRow(contact_set_container, val);
            }
        } else addRow(contact_set_container, "No contact number found");

        if (emailMap != null && emailMap.size() > 0) {
            for (Integer type : emailMap.keySet()) {
                String val = getEmailType(type) + " - " + emailMap.get(type);
                addRow(email_container, val);
            }
        } else addRow(email_container, "No email found");

        contactName.setTypeface(application.getTypeface(PhotoLockApp.Font.ROBO_R));
        View positive = materialDialog.getActionButton(DialogAction.POSITIVE);
        // The explicit listener makes the Close button dismiss the dialog.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Appends one selectable black text row with wrap-content size and 10 px left and 5 px top
     * padding to the given container.
     */
    public void addRow(LinearLayout linearLayout, String str) {
        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lparams);
        tv.setTextColor(getResources().getColor(R.color.black));
        tv.setPadding(10, 5, 0, 0);
        tv.setTextIsSelectable(true);
        tv.setText(str);
        linearLayout.addView(tv);
    }

    private void callOnNumber(String number) {
        // TextUtils.isEmpty treats null and "" alike, so both show the invalid-number toast and
        // start nothing.
        if (TextUtils.isEmpty(number))
            Toast.makeText(getActivity(), "Invalid number " + number, Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(getActivity(), "calling on " + number, Toast.LENGTH_SHORT).show();
            // ACTION_CALL places the call directly without the dialer's confirmation, which needs
            // the CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            startActivity(callIntent);
        }
    }

    private void smsOnNumber(String number) {
        if (TextUtils.isEmpty(number))
            Toast.makeText(getActivity(), "Invalid number " + number, Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(getActivity(), "sending sms on " + number, Toast.LENGTH_SHORT).show();
            // Opens the messaging app with the number and a starter text passed as the address and
            // sms_body extras.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("smsto:"));
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", new String(number));
            smsIntent.putExtra("sms_body", "type message here");
            startActivity(smsIntent);
        }
    }

    /**
     * Maps a phone type code to a label, e.g. Phone.TYPE_WORK (3) gives "Work"; any code without a
     * case, such as TYPE_OTHER (7), gives "Others".
     */
    public String getContactType(int type) {
        String typeStr;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                typeStr = "Home";
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                typeStr = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                typeStr = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                typeStr = "Fax Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                typeStr = "Fax Home";
                break;
            default:
                typeStr = "Others";
                break;
        }
        return typeStr;
    }

    /**
     * Maps an email type code to a label, e.g. Email.TYPE_HOME (1) gives "Home"; custom, other and
     * unknown codes share "Other".
     */
    public String getEmailType(int type) {
        String typeStr;

        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeStr = "Home";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeStr = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeStr = "Work";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
            default:
                typeStr = "Other";
                break;
        }
        return typeStr;
    }

    /**
     * Inner task that writes each given contact back through saveContact while stepping the shared
     * progress dialog from 1 up to maxSize.
     */
    class UnlockContactTask extends AsyncTask<ArrayList<LockedContact>, Integer, Void> {
        int maxSize = 0;
        int counter = 0;
        // Taken on the UI thread at creation: the fragment may be detached while the task runs.
        final Activity activity = getActivity();

        public UnlockContactTask(int maxSize) {
            this.maxSize = maxSize;
            // The dialog's maximum is set while still on the UI thread, before onPreExecute shows
            // it.
            progressDialog.setMax(maxSize);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value is used: the count of contacts started so far.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(ArrayList<LockedContact>... arrayLists) {
            // Only the first list passed to execute is processed.
            for (LockedContact item : arrayLists[0]) {
                counter++;
                // Copied into a final local so each posted Runnable keeps its own count, e.g. 1,
                // 2, 3 for three contacts, even as counter moves on.
                final int progress = counter;
                // The progress dialog may only be touched on the UI thread, so the update is
                // posted there with this contact's count.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
                // The progress count is posted before the write, so the bar reaches a contact's
                // number as that contact starts, not when it finishes.
                saveContact(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the dialog after every contact has been tried; failures inside saveContact
            // are only logged and do not stop the loop.
            progressDialog.dismiss();
        }
    }

}
