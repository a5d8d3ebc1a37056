/*
 * Tests the PIN lock. The cases are first start with no PIN, unlocking on a later start, a
 * forgotten PIN answered through the security question, and setting that question on resume. Each
 * test starts MainActivity and takes the PIN screen intent it fired, checking the intent's type
 * extra: 0 on first start, 4 when a PIN exists. The test then builds that screen by hand. Digits
 * are typed by looking up the PIN library's button ids by name. Input clearing is checked by
 * counting dots drawn with the library's full-dot drawable. A PIN set earlier is written straight
 * into the default shared preferences under "pin_code".
 */
package org.talbevan.droidvault;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.talbevan.droidvault.activity.MainActivity;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.SettingUtils;
import org.talbevan.droidvault.privacy.AppLockPinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start and PIN, unlock, forgotten PIN, security question. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private PhotoLockApp app;
    /**
     * First entry of the security question array. Answers given without picking another question
     * are stored and looked up under it.
     */
    private String firstQuestion;

    @Before
    public void setUp() {
        app = (PhotoLockApp) Device.setUp();
        firstQuestion = app.getResources().getStringArray(R.array.security_questions)[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does. */
    private static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Builds the PIN screen the main screen started, checking its type. */
    private static AppLockPinActivity pinScreen(Activity main, int type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLockPinActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as -1, so a start without a type fails the check.
        assertEquals(type, intent.getIntExtra("type", -1));
        AppLockPinActivity pin = Robolectric.buildActivity(AppLockPinActivity.class, intent).setup().get();
        idle();
        return pin;
    }

    private static void type(Activity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            // Button ids follow the pattern pin_code_button_<digit>, so "1234" clicks buttons 1,
            // 2, 3 and 4 in that order.
            int id = pin.getResources().getIdentifier("pin_code_button_" + digit, "id", pin.getPackageName());
            pin.findViewById(id).performClick();
        }
        idle();
    }

    /**
     * Counts the dots showing the full-dot drawable. Zero after four digits means the screen
     * cleared the input.
     */
    private static int dotsFilled(Activity pin) {
        ViewGroup dots = (ViewGroup) pin.findViewById(
                com.github.orangegangsters.lollipin.lib.R.id.pin_code_round_view);
        int filled = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            if (shadowOf(dot.getDrawable()).getCreatedFromResId()
                    == com.github.orangegangsters.lollipin.lib.R.drawable.pin_code_dot_full) {
                filled++;
            }
        }
        return filled;
    }

    private static MaterialDialog latestDialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Asserts that the latest dialog is still open, not merely created earlier.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Types an answer into the security-question dialog and presses its button. */
    private static void answer(MaterialDialog dialog, String text) {
        ((EditText) dialog.getCustomView().findViewById(R.id.answer_edit)).setText(text);
        // The positive button submits the typed answer; the dialog decides whether to close.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void pinSetEarlier() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pin_code", "1234").commit();
    }

    @Test
    public void firstStartCreatesPinAndShowsDrawer() {
        MainActivity main = startApp().get();
        MaterialDialog alert = latestDialog();
        assertEquals("Security Alert !!", alert.getTitleView().getText().toString());
        // Accepting the alert leads on to the PIN screen that creates a PIN.
        alert.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());

        AppLockPinActivity pin = pinScreen(main, 0);
        type(pin, "1234");
        // The first four digits only record the PIN. The screen stays open with empty dots, asking
        // for it again.
        assertFalse(pin.isFinishing());
        assertEquals(0, dotsFilled(pin));
        type(pin, "1234");
        // The matching second entry finishes the screen with RESULT_OK and stores the PIN.
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("1234", app.getPassword());
        // After creation the main screen shows its drawer open.
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void nextStartUnlocksOnlyWithTheRightPin() {
        pinSetEarlier();
        AppLockPinActivity pin = pinScreen(startApp().get(), 4);
        type(pin, "9999");
        // A wrong PIN clears the dots and keeps the screen open.
        assertFalse(pin.isFinishing());
        assertEquals(0, dotsFilled(pin));
        // Back does not dismiss the unlock screen, so the app cannot be reached by skipping the
        // PIN.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        type(pin, "1234");
        // Only the stored PIN finishes the screen with RESULT_OK.
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void forgotPinWithSavedAnswer() {
        pinSetEarlier();
        // Saves "Rex" as the answer to the first question before the app starts.
        SettingUtils.setSecurityQuestion(app, firstQuestion, "Rex");
        AppLockPinActivity pin = pinScreen(startApp().get(), 4);
        pin.findViewById(com.github.orangegangsters.lollipin.lib.R.id.pin_code_forgot_textview).performClick();
        idle();
        MaterialDialog dialog = latestDialog();
        // A blank answer, here a single space, is rejected with its own toast before any
        // comparison.
        answer(dialog, " ");
        assertEquals("enter a valid answer", ShadowToast.getTextOfLatestToast());
        answer(dialog, "Tom");
        assertEquals("Invalid answer", ShadowToast.getTextOfLatestToast());
        // A wrong answer leaves both the dialog and the PIN screen open.
        assertTrue(dialog.isShowing());
        assertFalse(pin.isFinishing());
        // The lowercase "rex" is accepted against the saved "Rex", so the comparison ignores case.
        // It closes the dialog and finishes the PIN screen.
        answer(dialog, "rex");
        assertFalse(dialog.isShowing());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void forgotPinWithoutAnswer() {
        pinSetEarlier();
        AppLockPinActivity pin = pinScreen(startApp().get(), 4);
        pin.findViewById(com.github.orangegangsters.lollipin.lib.R.id.pin_code_forgot_textview).performClick();
        idle();
        // With no saved answer the forgot link only shows a toast and the PIN screen stays.
        assertEquals("security answer not enabled..!", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
    }

    @Test
    public void securityQuestionAskedOnSecondResume() {
        pinSetEarlier();
        ActivityController<MainActivity> main = startApp();
        // The first start with a PIN set asks for no security question.
        assertNull(ShadowDialog.getLatestDialog());
        // Pausing and resuming the main screen is what brings up the set-question dialog.
        main.pause().resume();
        idle();
        MaterialDialog dialog = latestDialog();
        assertEquals("Set security question", dialog.getTitleView().getText().toString());
        answer(dialog, "Rex");
        assertEquals("Security question added", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The answer is stored under the first question and the added flag is set.
        assertEquals("Rex", SettingUtils.getSecurityAnswer(app, firstQuestion));
        assertTrue(SettingUtils.isSecurityQuestionAdded(app));
    }
}
