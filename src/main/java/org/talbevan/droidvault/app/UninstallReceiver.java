package org.talbevan.droidvault.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component behind Settings' "prevent uninstall": while it is an active admin the
 * app cannot be uninstalled.
 */
public class UninstallReceiver extends DeviceAdminReceiver {
}
