/*
 * Holds one locked contact together with its phone and email sets, which are stored as JSON
 * objects of the form {"List":[...]} built by ContactItem. Each set can be given as a JSONObject
 * or as text that is parsed on entry. It comes back as text for storage, or as a map from type to
 * value for display. pinInBackground and unpinInBackground pass the object to DatabaseHandler to
 * add or delete it.
 */
package org.talbevan.droidvault.objects;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talbevan.droidvault.app.DatabaseHandler;

public class LockedContact{
    /**
     * The local row id. It is separate from contactId, which is the id of the contact in the
     * contacts provider.
     */
    int id;
    long contactId;
    String displayName;
    String contactNo;
    /**
     * Needs the {"List":[{"type","email"}]} shape for getEmail to parse it. getEmailString needs
     * it set first, through setEmailId or setEmailString.
     */
    JSONObject emailSet;
    String profilePic;
    JSONObject contactSet;

    public void setId(int _id){
        this.id=_id;
    }
    public int getId(){
        return id;
    }
    public void setContactId(long contactId){
        this.contactId=contactId;
    }
    /**
     * The long field is autoboxed into a Long on return.
     */
    public Long getContactId(){
        return contactId;
    }
    public void setDisplayName(String displayName){
        this.displayName=displayName;
    }
    public String getDisplayName(){
        return displayName;
    }
    public void setContactNumber(String contacNumber){
        this.contactNo=contacNumber;
    }
    public String getContactNumber(){
        return contactNo;
    }
    public void setdisplayPicture(String profilePicPath){
        this.profilePic=profilePicPath;
    }
    public String getDisplayPicture(){
        return profilePic;
    }
    public void setEmailId (JSONObject emailJSON){
        this.emailSet=emailJSON;
    }
    public String getEmailString(){
        return emailSet.toString();
    }
    /**
     * If the text is not valid JSON, the exception is printed and emailSet keeps its earlier
     * value.
     */
    public void setEmailString(String email){
        try {
            this.emailSet=new JSONObject(email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A later entry with a type already seen overwrites the earlier one. For example, two type-1
     * entries "a@x" and "b@x" give {1="b@x"}. If parsing fails partway through, the map holds the
     * entries read before the failure.
     */
    public HashMap<Integer,String> getEmail(){
        HashMap<Integer,String> map=new HashMap<Integer, String>();
        try {
            JSONArray objArr= emailSet.getJSONArray("List");
            for(int i=0;i<objArr.length();i++){
                JSONObject obj=( JSONObject )objArr.get(i);
                map.put(obj.getInt("type"),obj.getString("email"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
    public void setContactSet(JSONObject contactJSON){
        this.contactSet=contactJSON;
    }
    /**
     * Parses contactSet in the same way that getEmail parses emailSet, but reads the "number" key.
     * Two numbers of the same type keep only the last one.
     */
    public HashMap<Integer,String> getContactSet(){
        HashMap<Integer,String> map=new HashMap<Integer, String>();
        try {
            JSONArray objArr= contactSet.getJSONArray("List");
            for(int i=0;i<objArr.length();i++){
                JSONObject obj=( JSONObject )objArr.get(i);
                map.put(obj.getInt("type"), obj.getString("number"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
    public String getContactString(){
        return contactSet.toString();
    }
    /**
     * If the text fails to parse, contactSet keeps its earlier value.
     */
    public void setContactString(String contactString){
        try {
            this.contactSet=new JSONObject(contactString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls DatabaseHandler.deleteContact directly with this object. Nothing in this method moves
     * the work off the calling thread.
     */
    public void unpinInBackground(DatabaseHandler mDb){
        mDb.deleteContact(this);
    }
    public void pinInBackground(DatabaseHandler mDb){
        mDb.addContact(this);
    }
}
