/*
 * Stores the more-apps list as locally pinned Parse objects that mirror the server-side
 * MoreAppsItem class under the same column keys. refreshFromServer chains three background steps:
 * it queries the server, copies each result into a new LocalMoreAppsItem, unpins everything under
 * the default pin, then pins the copies. Because each step is an onSuccessTask, a failed step
 * stops the chain, so what was pinned before stays in place.
 */
package org.talbevan.droidvault.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * The Parse class name given here is the one that getQuery and local pinning use for these
 * objects.
 */
@ParseClassName("LocalMoreAppsItem")
public class LocalMoreAppsItem extends ParseObject {

    public void setAppName(String appName) {
        put("appName",appName);
    }

    public String getAppName() {
        return getString("appName");
    }

    public String getAppUrl() {
        return getString("appUrl");
    }

    public void setAppUrl(String appUrl) {
        put("appUrl",appUrl);
    }

    public int getCount(){
        return getInt("clickCount");
    }

    public void setCount(int count){
        put("clickCount",count);
    }

    /**
     * Changes the clickCount value held in this object only. Nothing in this class saves or pins
     * it afterwards.
     */
    public void increamentCount(){
        increment("clickCount");
    }

    public int getType(){
        return getInt("type");
    }

    public void setType(int type){
        put("type",type);
    }

    public String getIcon() {
        return getString("appIcon");
    }

    public void setIcon(String icon) {
        put("appIcon",icon);
    }

    public String getBanner() {
        return getString("appBanner");
    }

    public void setBanner(String banner) {
        put("appBanner",banner);
    }

    public String getShortDescription() {
        return getString("shortDescription");
    }

    public void setShortDescription(String shortDescription) {
        put("shortDescription",shortDescription);
    }

    public String getPubName() {
        return getString("pubName");
    }

    public void setPubName(String pubName) {
        put("pubName",pubName);
    }

    public int getItemType(){
        return getInt("itemType");
    }

    public void setItemType(int itemType){
        put("itemType",itemType);
    }
    /**
     * Holds the objectId of the server MoreAppsItem this copy was made from. refreshFromServer is
     * the code here that sets it.
     */
    public void setRealObj(String stringRealObject){
        put("realObj",stringRealObject);
    }
    public String getRealObj(){
        return getString("realObj");
    }

    public static ParseQuery<LocalMoreAppsItem> getQuery() {
        return ParseQuery.getQuery(LocalMoreAppsItem.class);
    }

    /**
     * Fetches the MoreAppsItem objects from the server in the background and replaces the pinned
     * copies with them. On any failure (no server) what is pinned stays.
     */
    public static void refreshFromServer() {
        // The first continuation fills this list and the second one reads it. The chain's order
        // makes sure the list is complete before it is pinned.
        final List<LocalMoreAppsItem> copies = new ArrayList<>();
        // The query runs in the background and this method returns at once, so a caller can't wait
        // on the refresh through it.
        MoreAppsItem.getQuery().findInBackground().onSuccessTask(new Continuation<List<MoreAppsItem>, Task<Void>>() {
            public Task<Void> then(Task<List<MoreAppsItem>> task) {
                // The ints are copied as they come. The String columns go through orEmpty, so a
                // missing appIcon, for example, is stored as "".
                for (MoreAppsItem item : task.getResult()) {
                    LocalMoreAppsItem copy = new LocalMoreAppsItem();
                    copy.setAppName(orEmpty(item.getAppName()));
                    copy.setAppUrl(orEmpty(item.getAppUrl()));
                    copy.setCount(item.getCount());
                    copy.setType(item.getType());
                    copy.setIcon(orEmpty(item.getIcon()));
                    copy.setBanner(orEmpty(item.getBanner()));
                    copy.setShortDescription(orEmpty(item.getShortDescription()));
                    copy.setPubName(orEmpty(item.getPubName()));
                    copy.setItemType(item.getItemType());
                    // The server object's id is kept, not a reference to the object, because the
                    // local copy is a new, separate ParseObject.
                    copy.setRealObj(item.getObjectId());
                    copies.add(copy);
                }
                // The app pins nothing but these copies under the default pin.
                return unpinAllInBackground();
            }
        }).onSuccessTask(new Continuation<Void, Task<Void>>() {
            public Task<Void> then(Task<Void> task) {
                // Runs only if the unpin succeeded. If the server returned no rows, the old items
                // have already been unpinned, and an empty list is pinned, which leaves the local
                // list empty.
                return pinAllInBackground(copies);
            }
        });
    }

    // Parse refuses null values; a column the server object lacks is stored as empty text.
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

}
