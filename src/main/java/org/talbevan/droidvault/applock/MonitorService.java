/*
 * Polls for the foreground package every 100 ms through a Handler and reports each change to
 * subclasses via onPackageChanged. A receiver registered in onCreate starts polling on screen-on
 * and stops it on screen-off; subclasses can also call startMonitor and stopMonitor directly.
 * mLastPackageName holds the previous poll result, so only changes are reported, and
 * invalidateLastPackage clears it so the next poll reports again. onDestroy stops polling and
 * unregisters the receiver. Static helpers start, stop or check a concrete subclass.
 */
package org.talbevan.droidvault.applock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public abstract class MonitorService extends Service {

    private static final String TAG = MonitorService.class.getSimpleName();

    /**
     * The gap in milliseconds between the end of one poll and the next.
     */
    private static final int DELAY_MILLIS = 100;

    private ActivityManager mActivityManager;
    private Handler mHandler;
    private ScreenReceiver mScreenReceiver;
    private MonitorRunnable mMonitorRunnable;
    /**
     * Starts as null, so the first poll always reports a change with a null previous package.
     */
    private String mLastPackageName = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
        mMonitorRunnable = new MonitorRunnable();

        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mScreenReceiver = new ScreenReceiver();

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(mScreenReceiver, screenIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        // Restarted by the system after being killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopMonitor();

        unregisterReceiver(mScreenReceiver);

        log("onDestroy");
    }

    /**
     * An empty hook; subclasses may override it to record messages.
     */
    protected void log(String s) {
    }

    private String getTopPackageName() {
        // From Lollipop on, returns the first running process that has exactly one package, or ""
        // when none has; earlier versions use the top activity of the most recent task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList.length == 1) {
                    return process.pkgList[0];
                }
            }

            return "";
        } else {
            return mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
    }

    protected void onScreenOn() {
        startMonitor();
    }

    protected void onScreenOff() {
        stopMonitor();
    }

    private class MonitorRunnable implements Runnable {

        @Override
        public void run() {
            String packageName = getTopPackageName();

            // An empty result is compared like any other package, so a switch to "" is also
            // reported.
            if (!packageName.equals(mLastPackageName)) {
                log("pkg " + mLastPackageName + " > " + packageName);
                onPackageChanged(mLastPackageName, packageName);
            }

            mLastPackageName = packageName;

            // Each run schedules the next one, forming a loop that only stopMonitor's
            // removeCallbacks ends.
            mHandler.postDelayed(mMonitorRunnable, DELAY_MILLIS);
        }
    }

    private final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            }
        }
    }

    protected abstract void onPackageChanged(@Nullable String lastPackageName, @NonNull String pkg);

    protected final void startMonitor() {
        mHandler.post(mMonitorRunnable);
    }

    protected final void stopMonitor() {
        mHandler.removeCallbacks(mMonitorRunnable);
    }


    /**
     * With the stored package cleared, the next poll reports the current package even if it has
     * not changed.
     */
    protected void invalidateLastPackage() {
        mLastPackageName = null;
    }





    /* MonitorService class utils */
    public static void start(Context c, Class<? extends MonitorService> s) {
        Intent i = new Intent(c, s);
        c.startService(i);
    }

    public static void stop(Context c, Class<? extends MonitorService> s) {
        Intent i = new Intent(c, s);
        c.stopService(i);
    }

    public static boolean isRunning(Context context, Class<? extends MonitorService> svc) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against every running service the ActivityManager returns.
        for (ActivityManager.RunningServiceInfo si : am.getRunningServices(Integer.MAX_VALUE)) {
            if (svc.getName().equals(si.service.getClassName()))
                return true;
        }
        return false;
    }


}
