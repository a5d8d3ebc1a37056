/*
 * Reads the more-apps entries held on the Parse server. LocalMoreAppsItem.refreshFromServer
 * queries them and copies their fields into local objects.
 */
package org.talbevan.droidvault.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The Parse class of the more-apps list. It uses the same column keys as LocalMoreAppsItem.
 */
@ParseClassName("MoreAppsItem")
public class MoreAppsItem extends ParseObject {

    public String getAppName() {
        return getString("appName");
    }

    public String getAppUrl() {
        return getString("appUrl");
    }

    /**
     * The click counter lives in the "clickCount" column, not in a column named after the getter.
     */
    public int getCount(){
        return getInt("clickCount");
    }

    /**
     * Changes the value in this object only. Nothing here saves it to the server.
     */
    public void increamentCount(){
        increment("clickCount");
    }

    public int getType(){
        return getInt("type");
    }

    public String getIcon() {
        return getString("appIcon");
    }

    public String getBanner() {
        return getString("appBanner");
    }

    public String getShortDescription() {
        return getString("shortDescription");
    }

    public String getPubName() {
        return getString("pubName");
    }

    public int getItemType(){
        return getInt("itemType");
    }


    /**
     * refreshFromServer uses this query to fetch every MoreAppsItem without a filter.
     */
    public static ParseQuery<MoreAppsItem> getQuery() {
        return ParseQuery.getQuery(MoreAppsItem.class);
    }

}
