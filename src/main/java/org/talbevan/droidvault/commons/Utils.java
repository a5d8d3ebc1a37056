/*
 * Collects stateless helpers for an Android app: unit conversion, network and SDK checks, version
 * lookups, feedback and share intents, soft keyboard control and circular reveal animations. Each
 * method works only on the Context, View or Activity passed in, and the reveal helpers fall back
 * to plain visibility changes below Lollipop using hasLollipop. The feedback helper depends on
 * isNetConnected to choose between opening a mail chooser and showing a toast.
 */
package org.talbevan.droidvault.commons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.talbevan.droidvault.R;

/**
 * Utility Class to add animation,space etc.
 *
 */
public final class Utils
{

    private static int colorAccent = -1;
    /**
     * Private constructor, so the class serves only as a holder for static methods.
     */
    private Utils()
    {
    }

    /**
     * Scales dp by screen density and rounds: 16dp at density 1.5 gives 24px, and 5dp at 1.5 gives
     * 7.5, rounded to 8.
     */
    public static int dpToPx(Context context, float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }
    
    public static boolean isNetConnected(Context ctx)
    {
    	ConnectivityManager cm =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The null check must come first, since with no active network getActiveNetworkInfo
        // returns null; the network must then be both available and connected.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    public static final String DATE_TIME = "dd MMM yyyy HH:mm:ss z";

    public static String formatDate(Date date) 
    {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state; month
        // names and zone text follow the device's default locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME, Locale.getDefault());
        return dateFormat.format(date);
    }
    
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }   

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Prefixes "v", so a version name of 1.2 yields "v1.2"; if the package cannot be
            // found, the platform's unknown-name string is returned instead.
            versionName="v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            versionName = context.getString(android.R.string.unknownName);
        }

        return versionName;
    }
    
    public static void feedback(Context ctx)
    {
    	if(Utils.isNetConnected(ctx))
    	{
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);     
	    	emailIntent.setType("plain/text");
	    	// NEW_TASK is also set on the chooser below, since starting an activity from a
	    	// non-Activity context requires it.
	    	emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mailbox.example"});
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for "+ctx.getString(R.string.app_name));
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please write your feedback here");
	    	ctx.startActivity(Intent.createChooser(emailIntent, "@Feedback...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	}
    	else
    	{
    		Toast.makeText(ctx, "Internet Connection unavailable..!", Toast.LENGTH_LONG).show();
    	}
    }

    public static void share(Context ctx)
    {
    	//prepare message
    	String ApkName = ctx.getString(R.string.app_name);
		
    	
		// The store link is built from the running package name, so it follows the installed
		// application id.
		String sharingStr = ApkName+" is a nice tool to hide your images,videos,contact and applications. "
				+ "Its an ultimate All-In-One security pack for Free "
				+ " https://play.google.com/store/apps/details?id="
				+ ctx.getPackageName();
		
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"Feel free about your secrets. "
						+ ctx.getString(R.string.app_name)
						+ " will take care of it.");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingStr);
		Intent i = Intent.createChooser(sharingIntent, "Share DroidVault using");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
    }

    public static int getVersionCode(Context context) {
        int code=0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Left at 0 when the package lookup fails, so callers see 0 as an unknown version.
            code= pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return code;
    }
    public static void hideSoftInput(final Activity activity) {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        if(activity.getCurrentFocus()!=null){
            // The Runnable is run at once on the calling thread, not posted to a queue.
            Runnable task = new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            };
            task.run();
        }
    }

    public static void hideSoftInputFrom(final Context context, final View view) {
        Runnable task = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        };
        task.run();
    }

    public static void showSoftInput(final Context context, final View view) {
        Runnable task = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        task.run();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void reveal(final View view, final int cx, final int cy){
        if (!Utils.hasLollipop()) {
            view.setVisibility(View.VISIBLE);
        } else {
            // The end radius is the larger of width and height measured from (cx, cy); the view is
            // made visible before the animation starts so the reveal is drawn.
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, Math.max(view.getWidth(), view.getHeight()));
            view.setVisibility(View.VISIBLE);
            animator.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void unReveal(final View view, final int cx, final int cy){
        if (!Utils.hasLollipop()) {
            // Below Lollipop there is no circular reveal, so the view is hidden at once.
            view.setVisibility(View.GONE);
        } else {
            // Shrinks from a radius equal to the view's width down to 0, and hides the view only
            // when the animation ends, so it stays visible while the animation runs.
            int initialRadius = view.getWidth();
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

}
