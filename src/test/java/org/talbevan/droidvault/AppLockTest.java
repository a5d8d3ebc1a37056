/*
 * Robolectric tests that drive MainActivity's app list, search, refresh, lock switches and detail
 * screen, and the AppLockService and LockService pair that puts a PIN overlay over a locked app.
 * setUp installs three launchable packages through the shadow package manager. The helpers advance
 * the main looper with idle, poll the list rows until they match, take started services from the
 * shadow application and set the foreground process through the shadow ActivityManager. Tests that
 * need the lock service first call startLockService, which stores a PIN and a lock before starting
 * MainActivity.
 */
package org.talbevan.droidvault;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.talbevan.droidvault.activity.AppDetailActivity;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.applock.AppLockService;
import org.talbevan.droidvault.applock.LockService;
import org.talbevan.droidvault.commons.SettingUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app list and the lock service, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String MAIL = "com.example.mail", NOTES = "com.example.notes";
    /** The installed apps' names in the list's order: case ignored, this app left out. */
    private static final String[] ALL = {"Alpha Camera", "beta Mail", "Zeta Notes"};
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = Device.setUp();
        // The apps are installed out of order and with mixed case so that the list's sort is
        // checked. Only the camera carries the system flag.
        install(NOTES, "Zeta Notes", false);
        install(MAIL, "beta Mail", false);
        install("com.example.camera", "Alpha Camera", true);
    }

    private void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        // The package gets a launcher activity with a MAIN and LAUNCHER filter, because AppInfo
        // rows are made from launcher ResolveInfos; an installed package alone would not show up
        // in the list.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private void pin() {
        // Writes the PIN straight into the default preferences under "pin_code". The lock-switch
        // and overlay tests need it there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "2580").commit();
    }

    private void idle(long millis) {
        // Runs the main-looper tasks that fall due within millis and moves the clock forward, so
        // delayed posts fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the launcher activity and waits for the App Lock screen's list to load. */
    private List<String> start() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return rows(ALL);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Names shown in the app list, once they are the expected ones (or after 10 s). */
    private List<String> rows(String... expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // The list loads on a background task, so this polls for up to 10 seconds. Each round
        // idles 20 ms, reads every child row's app_title and stops once the names equal expected.
        // On timeout it returns the last names read, and the caller's assertEquals then shows
        // them.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle(20);
            names.clear();
            ViewGroup list = (ViewGroup) main.findViewById(R.id.app_list);
            for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.app_title));
            if (names.equals(Arrays.asList(expected))) break;
        }
        return names;
    }

    private View row(String name) {
        // Picks the child at the name's index in ALL. This holds only while all three apps are
        // listed in that order and each row is a laid-out child.
        return ((ViewGroup) main.findViewById(R.id.app_list)).getChildAt(Arrays.asList(ALL).indexOf(name));
    }

    /** The next started service of the given class, skipping others. */
    private Intent started(Class<?> service) {
        // Takes started intents one at a time. Intents of other services are consumed and dropped,
        // so a later call only sees services started after the one returned.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    private void front(String pkg) {
        // Makes pkg the only running process. The 150 ms idle lets the lock service's pending
        // tasks see the new foreground app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[]{pkg});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        idle(150);
    }

    /** MainActivity with a PIN starts AppLockService; the system runs it and binds LockService to it. */
    private AppLockService startLockService() throws InterruptedException {
        pin();
        // MAIL is locked before the start, so the service has a locked app to watch.
        SettingUtils.addAppLock(app, MAIL, true);
        start();
        Intent intent = started(AppLockService.class);
        assertNotNull(intent);
        // Robolectric does not run started services by itself. The test builds one from the
        // captured intent and registers its binder, so that binding to AppLockService reaches this
        // same instance.
        AppLockService service = Robolectric.buildService(AppLockService.class, intent).create().startCommand(0, 0).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class), service.onBind(intent));
        return service;
    }

    private View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is the window view that holds lock_container; null means no overlay is
        // shown.
        for (View v : windows.getViews()) if (v.findViewById(R.id.lock_container) != null) return v;
        return null;
    }

    private void type(View pad, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit taps the key whose id name is "number_code_" followed by that digit,
            // looked up by name at run time.
            pad.findViewById(app.getResources().getIdentifier("number_code_" + c, "id", app.getPackageName())).performClick();
        }
    }

    @Test
    public void listsLaunchableAppsSortedWithoutOwnPackage() throws Exception {
        // Only NOTES is locked, so its switch is on and Mail's is off.
        SettingUtils.addAppLock(app, NOTES, true);
        assertEquals(Arrays.asList(ALL), start());
        // The subtitle follows the system flag that install set.
        assertEquals("System app", text(row("Alpha Camera"), R.id.app_sub_title));
        assertEquals("Third party app", text(row("beta Mail"), R.id.app_sub_title));
        assertTrue(((CompoundButton) row("Zeta Notes").findViewById(R.id.switch_compat)).isChecked());
        assertFalse(((CompoundButton) row("beta Mail").findViewById(R.id.switch_compat)).isChecked());
    }

    @Test
    public void searchFiltersByNameOrPackage() throws Exception {
        start();
        SearchView search = (SearchView) main.findViewById(R.id.app_searchview);
        // The upper-case "MAIL" matches "beta Mail", so the filter ignores case. "example.notes"
        // matches a package name, not a label.
        search.setQuery("MAIL", false);
        assertEquals(Arrays.asList("beta Mail"), rows("beta Mail"));
        search.setQuery("example.notes", false);
        assertEquals(Arrays.asList("Zeta Notes"), rows("Zeta Notes"));
        // Clearing the query brings every row back.
        search.setQuery("", false);
        assertEquals(Arrays.asList(ALL), rows(ALL));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        start();
        // Maps is installed after the first load, so it shows only if the refresh reads the
        // packages again; it sorts between "beta Mail" and "Zeta Notes".
        install("com.example.maps", "Maps", false);
        // The pull's end: SwipeRefreshLayout calls its listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.findViewById(R.id.swipe_container), "mListener").onRefresh();
        String[] all = {"Alpha Camera", "beta Mail", "Maps", "Zeta Notes"};
        assertEquals(Arrays.asList(all), rows(all));
    }

    @Test
    public void lockSwitchWithPinStoresLockAndRestartsService() throws Exception {
        pin();
        start();
        // Drops the services that MainActivity started at launch, so started() below can only find
        // one started by the switch.
        shadowOf(app).clearStartedServices();
        row("beta Mail").findViewById(R.id.switch_compat).performClick();
        assertTrue(SettingUtils.isAppLock(app, MAIL));
        assertNotNull(started(AppLockService.class));
    }

    @Test
    public void lockSwitchWithoutPinIsRefused() throws Exception {
        start();
        row("beta Mail").findViewById(R.id.switch_compat).performClick();
        assertFalse(SettingUtils.isAppLock(app, MAIL));
        // Without a stored PIN the switch stores no lock and shows this toast.
        assertEquals("please create a pin code to lock applications", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensDetailScreen() throws Exception {
        start();
        row("beta Mail").performClick();
        // The detail activity is built by hand from the intent that the row click started.
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = detail.findViewById(android.R.id.content);
        assertEquals("beta Mail", text(screen, R.id.app_detail_name));
        assertEquals(MAIL, text(screen, R.id.app_detail_package));
        assertNotNull(((ImageView) detail.findViewById(R.id.app_detail_icon)).getDrawable());
    }

    @Test
    public void lockedAppGetsOverlayUnlockedUntilLeft() throws Exception {
        startLockService();
        front(MAIL);
        Intent lock = started(LockService.class);
        assertEquals(MAIL, lock.getStringExtra(LockService.EXTRA_PACKAGENAME));
        Robolectric.buildService(LockService.class, lock).create().startCommand(0, 0);
        idle(100);
        View overlay = overlay();
        assertNotNull(overlay);

        // A wrong PIN runs an animation on the keypad, empties the first dot and leaves the
        // overlay in place.
        type(overlay, "1111");
        assertNotNull(overlay.findViewById(R.id.pin_code_keyboard_view).getAnimation());
        assertEquals(R.drawable.pin_code_round_empty, shadowOf(overlay.findViewById(R.id.round_pin_1).getBackground()).getCreatedFromResId());
        assertNotNull(overlay());
        type(overlay, "2580");
        // After the right PIN the overlay is gone within 500 ms. While MAIL stays in front, no new
        // lock request follows.
        idle(500);
        assertNull(overlay());
        assertNull(started(LockService.class));
        // Switching to NOTES, which is not locked in this test, and back to MAIL asks for the PIN
        // again, so an unlock lasts only until the app is left.
        front(NOTES);
        front(MAIL);
        assertEquals(MAIL, started(LockService.class).getStringExtra(LockService.EXTRA_PACKAGENAME));
    }

    @Test
    public void lockRequestWhileTheOverlayHidesTakesAFreshPin() throws Exception {
        startLockService();
        front(MAIL);
        // The service instance is kept so that onStartCommand can be called on it directly below.
        LockService lock = Robolectric.buildService(LockService.class, started(LockService.class)).create().startCommand(0, 0).get();
        idle(100);
        type(overlay(), "2580");
        // Another locked app comes to the front while the unlocked overlay is still hiding.
        lock.onStartCommand(LockService.getLockIntent(app, NOTES), 0, 0);
        idle(100);
        // The second request has to take a whole new PIN entry, and the overlay then goes away.
        type(overlay(), "2580");
        idle(500);
        assertNull(overlay());
    }

    @Test
    public void leavingTheListWhileItLoadsIsSafe() {
        List<Runnable> background = new ArrayList<>();
        // Queued AsyncTasks are collected in background instead of run, so they can finish after
        // the screen has changed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen switches to Settings while the app-list load is still held.
        CompoundButton appLock = settingsSwitch(R.id.app_lock_setting_view);
        // The held load now finishes with its screen gone. The test passes if nothing throws and
        // the Settings switch is still shown.
        for (Runnable task : background) task.run();
        idle(10);
        assertTrue(appLock.isShown());
    }

    @Test
    public void backOnOverlayGoesHome() throws Exception {
        startLockService();
        front(MAIL);
        Robolectric.buildService(LockService.class, started(LockService.class)).create().startCommand(0, 0);
        idle(100);
        View overlay = overlay();
        // Clears earlier activity starts, so the home intent is the next one read.
        shadowOf(app).clearNextStartedActivities();
        overlay.requestFocus();
        // A full back press takes both a down and an up event on the focused overlay.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back opens the home screen, and the overlay is removed within 500 ms.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        idle(500);
        assertNull(overlay());
    }

    @Test
    public void bootStartsServiceOnlyWithAppLockOn() {
        // With no setting changed, boot starts AppLockService, so app lock counts as on by
        // default.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertNotNull(started(AppLockService.class));
        SettingUtils.setIsAppLockEnable(app, false);
        // Once app lock is turned off, the same broadcast starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertNull(started(AppLockService.class));
    }

    private CompoundButton settingsSwitch(int rowId) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.main_drawer);
        // Calls the drawer listener as a tap on the settings item would, so the settings screen
        // opens in the main container.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_setting_item));
        idle(10);
        // Every settings row holds a setting_switch; rowId chooses the row.
        return (CompoundButton) main.findViewById(rowId).findViewById(R.id.setting_switch);
    }

    @Test
    public void settingsEnableAppLockSwitch() throws Exception {
        pin();
        start();
        CompoundButton appLock = settingsSwitch(R.id.app_lock_setting_view);
        assertTrue(appLock.isChecked());
        while (shadowOf(app).getNextStoppedService() != null) ;
        appLock.performClick();
        assertFalse(SettingUtils.getIsAppLockEnable(app));
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        // Turning the switch back on stores the setting and starts the service again.
        appLock.performClick();
        assertTrue(SettingUtils.getIsAppLockEnable(app));
        assertNotNull(started(AppLockService.class));
    }

    @Test
    public void screenOffLockRelocksOnScreenOff() throws Exception {
        AppLockService service = startLockService();
        // Turns on screen-off lock through its own switch in Settings.
        settingsSwitch(R.id.screen_off_view).performClick();
        assertTrue(SettingUtils.getIsScreenOffLock(app));
        front(MAIL);
        assertNotNull(started(LockService.class));
        // Unlocks MAIL through the service directly. While MAIL stays in front, no lock request
        // follows.
        service.unlockApp(MAIL);
        idle(150);
        assertNull(started(LockService.class));
        // Turning the screen off and on drops the unlock, so MAIL, which is still in front, is
        // locked again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(150);
        assertEquals(MAIL, started(LockService.class).getStringExtra(LockService.EXTRA_PACKAGENAME));
    }
}
