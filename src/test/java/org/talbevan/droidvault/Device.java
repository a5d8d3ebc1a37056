/*
 * Prepares the Robolectric application for the app's tests. It gives the installed package a
 * signature, grants every permission that package requests, blocks the advertising-id service and
 * registers the two stub providers, then returns the application.
 */
package org.talbevan.droidvault;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.talbevan.droidvault.stubs.ContactsProvider;
import org.talbevan.droidvault.stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** The device's part under Robolectric: a signed, installed app and the system's providers. */
public final class Device {

    private Device() {
    }

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The package record is edited in place, so its signatures must be set before the
        // permissions are read from it below.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01})};
        // Grants exactly the permissions declared in that package record.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // No Google Play services on this device: binding its advertising-id service fails.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Each stub is created under the system's own authority, so resolver calls for media and
        // contacts reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        return app;
    }
}
