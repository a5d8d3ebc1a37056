/*
 * Wraps one launcher ResolveInfo into the name, package, icon and system flag that the app list
 * shows, and orders entries by name with case ignored. All four values are read once in the
 * constructor and kept final, so the getters never query the PackageManager again.
 */
package org.talbevan.droidvault.objects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * One launchable app of the app lock list, made from a launcher ResolveInfo. Label and icon are
 * loaded once, when made (off the main thread in ApplockFragment).
 */
public class AppInfo implements Comparable<AppInfo> {

    private final String name;
    private final String packageName;
    private final Drawable icon;
    private final boolean systemPackage;

    public AppInfo(Context context, ResolveInfo resolveInfo) {
        PackageManager pm = context.getPackageManager();
        CharSequence label = resolveInfo.loadLabel(pm);
        // A null label becomes the empty string, so compareTo can call compareToIgnoreCase on name
        // without a null check.
        this.name = label == null ? "" : label.toString();
        this.packageName = resolveInfo.activityInfo.packageName;
        this.icon = resolveInfo.loadIcon(pm);
        ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
        // Only the FLAG_SYSTEM bit decides this; an activity without applicationInfo counts as a
        // third-party app.
        this.systemPackage = applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSystemPackage() {
        return systemPackage;
    }

    @Override
    public int compareTo(@NonNull AppInfo another) {
        // Case is ignored, so "beta Mail" sorts between "Alpha Camera" and "Zeta Notes".
        return name.compareToIgnoreCase(another.name);
    }
}
