/*
 * Stores the app's settings, security answers, locked-app flags and counters in one private
 * SharedPreferences file. Package names and question texts are used directly as keys beside the
 * fixed setting keys, so getLockedApps has to tell them apart by value type and by leaving out
 * known boolean keys. Every write goes through commit, which writes synchronously before
 * returning.
 */
package org.talbevan.droidvault.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.objects.AppItem;

public class SettingUtils
{
	/**
	 * Every method reads and writes this one preferences file; renaming it would leave all
	 * existing stored values behind.
	 */
	private static final String myPrefName = "allSettings";
	
	private static final String isAppLockEnable = "isAppLockOn";
	private static final String isVibrationEnable = "isScreenOffLock";
	private static final String isScreenOffLock = "isScreenOffLock";
	private static final String mUnlockAdKey = "unlockAdKey";
	private static final String appLaunchCounter = "appLauchCounter";
	private static final String isAppSharedByUser = "appShareKey";
	
	
	public static void setIsAppLockEnable(Context context,boolean isOn)
	{
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putBoolean(isAppLockEnable, isOn).commit();
	}
	
	public static boolean getIsAppLockEnable(Context context)
	{
		// Defaults to true, so app lock is on until the user turns it off.
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getBoolean(isAppLockEnable, true);
	}
	
	public static void setIsScreenOffLock(Context context,boolean isOn)
	{
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putBoolean(isScreenOffLock, isOn).commit();
	}
	
	public static boolean getIsScreenOffLock(Context context)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getBoolean(isScreenOffLock, false);
	}
	
	public static void setSecurityQuestion(Context context,String questionKey,String answer)
	{
		// The question text itself is the key, so answers share one namespace with package names
		// and the fixed setting keys.
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putString(questionKey, answer).commit();
	}
	
	public static String getSecurityAnswer(Context context,String questionkey)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getString(questionkey, null);
	}
	
	/**
	 * True as soon as any question in the security_questions array has an answer stored; the loop
	 * stops at the first hit.
	 */
	public static boolean isSecurityQuestionAdded(Context context)
	{
		String[] questionKeys = context.getResources().getStringArray(R.array.security_questions);
		for(String item : questionKeys)
		{
			if(getSecurityAnswer(context, item) != null)
			{
				return true;
			}
		}
		return false;
	}
	

	public static Set<String> getLockedApps(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE);
		// Only the true flags that addAppLock stores: answers and counters are not booleans, and
		// the boolean settings are left out by key.
		Set<String> lockedApps = new HashSet<String>();
		for(Map.Entry<String, ?> entry : sp.getAll().entrySet())
		{
			String key = entry.getKey();
			// Example: a package stored as true by addAppLock passes, the int counters and string
			// answers fail the Boolean check, and isAppLockOn fails the key check.
			if(Boolean.TRUE.equals(entry.getValue()) && !key.equals(isAppLockEnable)
					&& !key.equals(isScreenOffLock) && !key.equals(isAppSharedByUser))
			{
				lockedApps.add(key);
			}
		}
		return lockedApps;
	}

	public static List<AppItem> getLockedAppItems(Context context)
	{
		List<AppItem> items = new ArrayList<AppItem>();
		Set<String> lockedPackages = getLockedApps(context);
		for(String packageName : lockedPackages)
		{
			items.add(new AppItem(packageName));
		}
		return items;
	}
	
	public static boolean isAppLock(Context context,String packageName)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getBoolean(packageName, false);
	}

	/**
	 * Unlocking removes the key rather than storing false, so only locked packages remain as true
	 * entries for getLockedApps.
	 */
	public static void addAppLock(Context context,String packageName,boolean isEnable)
	{
		SharedPreferences.Editor edit = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit();
		if(isEnable)
		{
			edit.putBoolean(packageName, isEnable);
		}
		else
		{
			edit.remove(packageName);
		}

		edit.commit();
	}
	
	public static boolean isVibrationEnabled(Context context)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getBoolean(isVibrationEnable, false);
	}
	
	public static int increaseUnLockAdCounter(Context context)
	{
		// Read, add one, write: a stored 4 becomes 5 and 5 is returned; a missing count starts
		// from 0.
		int totalUnlock = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getInt(mUnlockAdKey, 0);
		totalUnlock += 1;
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putInt(mUnlockAdKey, totalUnlock).commit();
		return totalUnlock;
	}
	
	public static void resetUnlockAdCount(Context context)
	{
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putInt(mUnlockAdKey,0).commit();
	}
	
	/**
	 * Increments the stored launch count and returns the value it had before: a stored 3 becomes 4
	 * and 3 is returned. A maxCount of 0 resets the stored count to 0 and returns -1; any other
	 * maxCount only matters as being non-zero.
	 */
	public static int setAppLaunchCount(Context context,int maxCount)
	{
		int launchCount = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getInt(appLaunchCounter, 0);
		launchCount += 1;
		if(maxCount == 0)
			launchCount = 0;
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putInt(appLaunchCounter, launchCount).commit();
		return --launchCount;
	}
	
	public static void increaseAppLaunch(Context context)
	{
		int launchCount = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getInt(appLaunchCounter, 0);
		launchCount += 1;
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putInt(appLaunchCounter, launchCount).commit();
	}
	
	public static void resetAppLaunch(Context context)
	{
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putInt(appLaunchCounter,0).commit();
	}
	
	public static int getAppLaunchCounter(Context context)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getInt(appLaunchCounter, 0);
	}
	
	public static boolean isUserShareApp(Context context)
	{
		return context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).getBoolean(isAppSharedByUser, false);
	}
	
	public static void setuserShareApp(Context context)
	{
		// Only ever stores true; nothing here clears the flag.
		context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE).edit().putBoolean(isAppSharedByUser, true).commit();
	}
}
