/*
 * Restarts the app lock service on any broadcast it receives, but only while the app-lock setting
 * is enabled; the intent's action is never checked.
 */
package org.talbevan.droidvault.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.talbevan.droidvault.applock.AppLockService;
import org.talbevan.droidvault.commons.SettingUtils;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(SettingUtils.getIsAppLockEnable(context)){
            AppLockService.forceRestart(context);
        }

    }
}
