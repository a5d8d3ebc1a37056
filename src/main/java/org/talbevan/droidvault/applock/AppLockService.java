package org.talbevan.droidvault.applock;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.talbevan.droidvault.commons.SettingUtils;

/**
 * Watches the foreground app and puts LockService's PIN overlay over the apps locked in
 * SettingUtils. LockService binds to it to record a successful unlock.
 */
public class AppLockService extends MonitorService {

    private final IBinder mBinder = new LocalBinder();
    /* Package unlocked with the right PIN, until the user leaves it (or the screen goes off) */
    private String mUnlockedPackage;
    /* Package whose overlay was asked for and is not yet hidden or unlocked */
    private String mLockedPackage;

    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removes a pending poll first, so a repeated start doesn't run two polling loops.
        stopMonitor();
        startMonitor();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onPackageChanged(@Nullable String lastPackageName, @NonNull String pkg) {
        // Leaving the unlocked app ends its unlock.
        if (mUnlockedPackage != null && !mUnlockedPackage.equals(pkg)) {
            mUnlockedPackage = null;
        }
        // The overlay of the app just left is closed before another one is asked for.
        if (mLockedPackage != null && mLockedPackage.equals(lastPackageName)) {
            LockService.hide(this, lastPackageName);
            mLockedPackage = null;
        }
        if (!pkg.equals(mUnlockedPackage) && SettingUtils.isAppLock(this, pkg)) {
            mLockedPackage = pkg;
            startService(LockService.getLockIntent(this, pkg));
        }
    }

    /**
     * Called by LockService after the right PIN: the app stays unlocked until the user leaves it
     * or, with the screen-off lock on, until the screen goes off.
     */
    public void unlockApp(String pkg) {
        mUnlockedPackage = pkg;
        if (pkg.equals(mLockedPackage)) {
            mLockedPackage = null;
        }
    }

    @Override
    protected void onScreenOff() {
        if (SettingUtils.getIsScreenOffLock(this)) {
            mUnlockedPackage = null;
            // The next poll after screen-on reports the front app again, so it is locked again.
            invalidateLastPackage();
        }
        super.onScreenOff();
    }

    public static void forceRestart(Context context) {
        stop(context, AppLockService.class);
        start(context, AppLockService.class);
    }

    /* Restarts the service only while it runs, so a settings change takes effect */
    public static void restart(Context context) {
        if (isRunning(context, AppLockService.class)) {
            forceRestart(context);
        }
    }
}
