/*
 * Reads one contact's phone numbers and email addresses from the Android contacts provider, keyed
 * by the contact row id in _id. getContactNumber caches only the first phone number in
 * mobileNumber. getContactSet and getEmailAddress each return a JSON object of the form
 * {"List":[{"type":..., ...}]}, the same shape that LockedContact parses back into type-keyed
 * maps. Every method needs _id set first.
 */
package org.talbevan.droidvault.objects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem
{
	public Long     _id;
	public String   displayName;
	/**
	 * Starts null so that getContactNumber can tell "not looked up yet" apart from a cached
	 * number.
	 */
	public String   mobileNumber=null;
	public String lookUpKey;

	private static final Uri NUMBER_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/**
	 * A number that is already cached returns without a query. If the contact has no phone rows,
	 * the field stays null, null is returned, and the next call queries again.
	 */
	public String getContactNumber(Context context)
	{
		if(mobileNumber!=null){
			return mobileNumber;
		}
		String id = _id.toString();

		// Only the NUMBER column is requested, which keeps the cursor to a single column per phone
		// row.
		Cursor cur = context.getContentResolver().query(NUMBER_CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

		// only the first number is cached
		if (cur.moveToNext()) {
			// The concatenation makes the cached value a non-null String, so the replaceAll on the
			// next line can run on it.
			mobileNumber = "" + cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// Only space characters are removed, so "+1 555 0100" becomes "+15550100", while
			// dashes and brackets stay as they are.
			mobileNumber=mobileNumber.replaceAll(" ","");
		}

		cur.close();
		return mobileNumber;
	}

	/**
	 * Every phone row becomes one {"type","number"} entry. A contact with no phones yields
	 * {"List":[]}. An entry whose put throws is skipped and the loop goes on.
	 */
	public JSONObject getContactSet(Context context){
		Cursor phones = context.getContentResolver().query(NUMBER_CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { _id.toString() }, null);
		JSONObject contactList=new JSONObject();
		JSONArray list=new JSONArray();

		while (phones.moveToNext())
		{
			int phoneType =phones.getInt(
					phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			String phone =phones.getString(phones.getColumnIndex
					(ContactsContract.CommonDataKinds.Phone.NUMBER));
			JSONObject obj=new JSONObject();
			try {
				obj.put("type",phoneType);
				obj.put("number", "" + phone);
				list.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			contactList.put("List",list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The cursor is closed only after the whole loop has run, because the JSON is built
		// straight from its rows.
		phones.close();
		return contactList;
	}

	/**
	 * Works like getContactSet but reads the Email table and uses the key "email". The address
	 * comes from the Email DATA column.
	 */
	public JSONObject getEmailAddress(Context context){
		Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new
				String[]{_id.toString()}, null);
		JSONObject contactList=new JSONObject();
		JSONArray list=new JSONArray();

		while (emails.moveToNext())
		{
			int emailType =emails.getInt(
					emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			String email =emails.getString(emails.getColumnIndex
					(ContactsContract.CommonDataKinds.Email.DATA));
			JSONObject obj=new JSONObject();
			try {
				obj.put("type",emailType);
				obj.put("email", "" + email);
				list.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			contactList.put("List",list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		emails.close();
		return contactList;
	}

}
