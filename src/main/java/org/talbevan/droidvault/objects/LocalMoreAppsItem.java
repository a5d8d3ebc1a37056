package org.talbevan.droidvault.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The class name and column keys must match the server class. MoreAppsItem reads the same keys.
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

    /**
     * setCount overwrites clickCount. increamentCount adds to it instead, so concurrent clicks are
     * not lost.
     */
    public void setCount(int count){
        put("clickCount",count);
    }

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
     * realObj is stored as a plain string; this class never parses it.
     */
    public void setRealObj(String stringRealObject){
        put("realObj",stringRealObject);
    }
    public String getRealObj(){
        return getString("realObj");
    }

    /**
     * The subclass must be registered with Parse for the query to return LocalMoreAppsItem
     * instances.
     */
    public static ParseQuery<LocalMoreAppsItem> getQuery() {
        return ParseQuery.getQuery(LocalMoreAppsItem.class);
    }

}
