/*
 * Exercises the more-apps screen and the share prompt through MainActivity and ActivityMore under
 * Robolectric. WithServer runs a local Parse server loaded from a JSON file and waits for the
 * app's background fetch to pin four items into the local datastore. It then checks the three
 * entry points, the list order, click counting, and where a tap leads. WithoutServer checks that
 * every entry point refuses with a toast before any fetch, and tests both buttons of the share
 * dialog. Both classes share the static helpers: resetParse runs between apps because Parse keeps
 * its state in statics, and await polls a condition while draining the main looper.
 */
package org.talbevan.droidvault;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.parse.Parse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.ActivityMore;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.objects.LocalMoreAppsItem;
import org.talbevan.droidvault.stubs.ParseServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * More apps against the Parse server stand-in, and the share prompt.
 * <p>
 * Parse keeps its set-up in statics of Robolectric's sandbox, shared by every test and test class
 * of one JVM: {@code Parse.initialize} in a later app only warns "already initialized" and keeps the
 * first app's local datastore. {@link #resetParse()} (Parse's own package-private
 * {@code Parse.destroy()}) runs before each class here (leftovers of other classes) and after each
 * test, so the next app made by Robolectric initialises Parse afresh, with a datastore in its own
 * (new, empty) data dir.
 */
@RunWith(Enclosed.class)
public class MoreAppsTest {

    /**
     * The toast is compared verbatim, so this text must match the app's string exactly, spelling
     * included.
     */
    private static final String NOT_READY = "App is not prepaired for more apps now.please try later";

    static void resetParse() throws Exception {
        // Reflection is needed because destroy is not public.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // Earlier apps' more-apps fetches still waiting to retry (other tests run with no server)
        // would pin their copies into a later app's datastore once the server is up: drop them.
        Field scheduled = Class.forName("com.parse.ParseExecutors").getDeclaredField("scheduledExecutor");
        scheduled.setAccessible(true);
        ScheduledExecutorService retries = (ScheduledExecutorService) scheduled.get(null);
        // The field can already be null, for instance after an earlier call to this method cleared
        // it.
        if (retries != null) retries.shutdownNow();
        // Clearing the field leaves no stopped executor in place for the next app.
        scheduled.set(null, null);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        // The deadline is 20 seconds from the first poll.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // The check runs only after a false poll. A condition that is true on the first call
            // therefore returns at once without idling the looper.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs callbacks that Parse's background threads posted to the main thread. The
            // short sleep lets those threads progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the create, start and resume steps; this extra idle runs whatever they
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void drawerItem(MainActivity activity, int id) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.main_drawer);
        // Calls the activity's selection handler directly with the menu item, without clicking the
        // drawer view.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int storedItems() throws Exception {
        // Counts only the copies pinned on the device, not the objects on the server.
        return LocalMoreAppsItem.getQuery().fromLocalDatastore().count();
    }

    /** The three ways to the more-apps screen, each giving the started intent or null. */
    static Intent[] openMoreThreeWays(MainActivity activity) {
        Intent[] started = new Intent[3];
        drawerItem(activity, R.id.drawer_more_item);
        // Each read consumes the started intent, so a route that starts nothing gets null and not
        // an earlier route's intent.
        started[0] = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.drawer_header_logo).performClick();
        started[1] = shadowOf(activity).getNextStartedActivity();
        // The third route first switches to the settings screen through the drawer, then clicks
        // its more view.
        drawerItem(activity, R.id.drawer_setting_item);
        activity.findViewById(R.id.more_view).performClick();
        started[2] = shadowOf(activity).getNextStartedActivity();
        return started;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class WithServer {

        /**
         * Started once per class and shared by its tests; they read its stored objects to compare
         * click counts.
         */
        private static ParseServerStub server;

        /** Steady Torch, the least-clicked own app (type 0), which ActivityMore puts on top. */
        private static final String TOP = "Qm2vXc7LhE";

        @BeforeClass
        public static void startServer() throws Exception {
            resetParse();
            // The app's parse_server_url string resource.
            server = ParseServerStub.start("http://127.0.0.1:1337/parse/", new File("stubs/more_apps.json"));
        }

        @AfterClass
        public static void stopServer() {
            server.stop();
        }

        private Application app;

        @Before
        public void setUp() throws Exception {
            app = Device.setUp();
            // A PIN set earlier: no "Security Alert" dialog; the unlock screen is started instead.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        }

        @After
        public void tearDown() throws Exception {
            // Debug logging is static SDK state, so it is switched off again after the test that
            // turned it on.
            FacebookSdk.setIsDebugEnabled(false);
            resetParse();
        }

        private MainActivity startMainAndAwaitFetch() throws Exception {
            MainActivity activity = startMain();
            // Four is the number of items in the seed file. Waiting for all four keeps later
            // queries from seeing a partial list. The launch's own started activities, such as the
            // unlock screen, are then discarded.
            await("the more-apps list to be stored", () -> storedItems() == 4);
            shadowOf(activity).clearNextStartedActivities();
            return activity;
        }

        /**
         * Opens ActivityMore from the drawer and waits until its click on the top app has reached
         * the server, so that no save is still on its way when the next test starts.
         */
        private ActivityMore openActivityMore(MainActivity activity) throws Exception {
            // The count is read before opening, so the wait below detects exactly one increment.
            int before = server.get(TOP).getInt("clickCount");
            drawerItem(activity, R.id.drawer_more_item);
            // Robolectric does not start the activity itself, so it is built from the intent that
            // MainActivity started.
            ActivityMore more = Robolectric.buildActivity(ActivityMore.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);
            // A view holder at position 1 means at least two rows are laid out, which the name
            // checks need.
            await("the list", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
            await("the server count", () -> server.get(TOP).getInt("clickCount") == before + 1);
            return more;
        }

        private static String nameAt(ActivityMore more, int position) {
            RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);
            // Only rows already laid out have a view holder; a missing row makes this throw.
            return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.app_name)).getText().toString();
        }

        @Test
        public void drawerLogoAndSettingsOpenMoreAppsOnceTheListIsStored() throws Exception {
            MainActivity activity = startMainAndAwaitFetch();
            // realObj holds the server object's id. The stored copy's name, link and type must
            // match the server's record, and type 1 marks an app that is not one of the own ones
            // (type 0).
            LocalMoreAppsItem stored = LocalMoreAppsItem.getQuery().fromLocalDatastore()
                    .whereEqualTo("realObj", "Zr9yBw3DkU").getFirst();
            assertEquals("Trail Log", stored.getAppName());
            assertEquals("https://example.com/trail-log", stored.getAppUrl());
            assertEquals(1, stored.getType());

            for (Intent intent : openMoreThreeWays(activity)) {
                // All three routes must have started ActivityMore, none of them returning null.
                assertEquals(ActivityMore.class.getName(), intent.getComponent().getClassName());
            }
        }

        @Test
        public void leastClickedOwnAppOnTopAndCountedLocallyAndOnServer() throws Exception {
            MainActivity activity = startMainAndAwaitFetch();
            // This is the count that ActivityMore increments once when it opens.
            int before = server.get(TOP).getInt("clickCount");
            // Waits for the server count to be before + 1.
            ActivityMore more = openActivityMore(activity);

            assertEquals("Steady Torch", nameAt(more, 0));
            assertEquals("Trail Log", nameAt(more, 1));
            // find, not getFirst: a query racing ActivityMore's background pin once found no item.
            await("the local count", () -> LocalMoreAppsItem.getQuery().fromLocalDatastore()
                    .whereEqualTo("realObj", TOP).find().stream().anyMatch(top -> top.getCount() == before + 1));
        }

        @Test
        public void tappingAnAppLogsItAndOpensPlayStoreOrBrowser() throws Exception {
            // Installs a package under the store's name, with a launcher activity. With the store
            // present, tapping an own app targets the store's URL handler; without it, the tap
            // falls back to a browser view, as the next test shows.
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).installPackage(store);
            ComponentName storeMain = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(storeMain);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(storeMain, launcher);
            // With app-event debug logging on, each logged event appears in the log under the
            // FacebookSDK.AppEvents tag, where the end of the test counts them.
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            ActivityMore more = openActivityMore(startMainAndAwaitFetch());
            RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent play = shadowOf(more).getNextStartedActivity();
            assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", play.getComponent().getClassName());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.steadytorch", play.getDataString());

            // On row 1 the download icon is clicked, not the row; it opens the app's link with
            // ACTION_VIEW.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.download_icon).performClick();
            Intent browser = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://example.com/trail-log", browser.getDataString());

            long logged = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                    .filter(log -> log.msg.contains("More App Install")).count();
            // One More App Install event is logged per tap: two taps, two events.
            assertEquals(2, logged);
        }

        @Test
        public void playStoreLinkOpensInTheBrowserWithoutTheStore() throws Exception {
            // No store package is installed in this test, so the same tap on row 0 gives a plain
            // view intent on the store link.
            ActivityMore more = openActivityMore(startMainAndAwaitFetch());
            ((RecyclerView) more.findViewById(R.id.more_app_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent browser = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.steadytorch", browser.getDataString());
        }

        @Test
        public void listWithoutOwnAppsShowsTheOthers() throws Exception {
            MainActivity activity = startMainAndAwaitFetch();
            // Unpinning every type-0 item leaves only other apps, so the list begins with the
            // first of those.
            for (LocalMoreAppsItem own : LocalMoreAppsItem.getQuery().fromLocalDatastore().whereEqualTo("type", 0).find()) {
                own.unpin();
            }
            drawerItem(activity, R.id.drawer_more_item);
            ActivityMore more = Robolectric.buildActivity(ActivityMore.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            RecyclerView list = (RecyclerView) more.findViewById(R.id.more_app_list);
            // Same wait as in openActivityMore, but without the server count, since ActivityMore
            // is built here directly.
            await("the list", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
            assertEquals("Trail Log", nameAt(more, 0));
            assertEquals("Unit Swap", nameAt(more, 1));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class WithoutServer {

        @BeforeClass
        public static void clearParse() throws Exception {
            // Clears Parse state left by any class that ran earlier in this JVM.
            resetParse();
        }

        private Application app;
        private MainActivity activity;

        @Before
        public void setUp() {
            app = Device.setUp();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
        }

        @After
        public void tearDown() throws Exception {
            resetParse();
        }

        @Test
        public void moreAppsRefusedBeforeAnyFetch() throws Exception {
            MainActivity activity = startMain();
            // With no server running, nothing has been fetched or stored.
            assertEquals(0, storedItems());
            shadowOf(activity).clearNextStartedActivities();
            // Toast records are reset, so the count below covers only the three attempts.
            ShadowToast.reset();

            for (Intent intent : openMoreThreeWays(activity)) {
                assertNull(intent);
            }
            // Each of the three routes shows the refusal toast once and starts nothing.
            assertEquals(3, ShadowToast.shownToastCount());
            assertEquals(NOT_READY, ShadowToast.getTextOfLatestToast());
        }

        /** More than 5 counted launches, a security question set, no share yet; Photos opened. */
        private MaterialDialog openPhotosWithSharePrompt() {
            // The first question in the app's list is used, with a fixed answer.
            String question = app.getResources().getStringArray(R.array.security_questions)[0];
            SettingUtils.setSecurityQuestion(app, question, "blue");
            // Six calls push the launch counter past 5.
            for (int i = 0; i < 6; i++) SettingUtils.increaseAppLaunch(app);
            activity = startMain();
            shadowOf(activity).clearNextStartedActivities();
            drawerItem(activity, R.id.photo_lock_drawer_item);
            // Choosing Photos in the drawer shows the prompt, which must be the latest dialog and
            // open.
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Support Request !!", dialog.getTitleView().getText().toString());
            return dialog;
        }

        @Test
        public void sharePromptDoneStartsFacebookShare() {
            MaterialDialog dialog = openPhotosWithSharePrompt();
            // The positive button leads to the Facebook share activity once the main looper has
            // run.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        }

        @Test
        public void sharePromptNotNowResetsTheCount() {
            MaterialDialog dialog = openPhotosWithSharePrompt();
            // The negative button closes the dialog and sets the launch counter back to 0.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(dialog.isShowing());
            assertEquals(0, SettingUtils.getAppLaunchCounter(app));
        }
    }
}
