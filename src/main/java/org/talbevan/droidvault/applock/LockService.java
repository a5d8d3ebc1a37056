/*
 * Shows a full-screen PIN pad as an overlay window on top of the foreground app, and hides it once
 * four digits match the application's stored password or the user presses Back. Callers start it
 * with the intent from getLockIntent, which carries the target package. onStartCommand then either
 * inflates and animates the overlay through showView or, if the overlay is already up, only
 * rebuilds the pad. Digit presses flow through numberCodeListener into setPasscodeCircle, which
 * fills the circles and compares the PIN when it reaches four digits. mViewState tracks visibility
 * across the show and hide animations, and mServiceState tracks a binding to AppLockService that
 * unlocks the target package after a match.
 */
package org.talbevan.droidvault.applock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;

public class LockService extends Service implements View.OnKeyListener {


    private static final String CLASSNAME = LockService.class.getName();
    /**
     * Marks a lock request; finish(false) sends the user to the home screen only when the pending
     * intent carried this action.
     */
    public static final String ACTION_COMPARE = CLASSNAME + ".action.compare";
    public static final String EXTRA_PACKAGENAME = CLASSNAME + ".extra.target_packagename";
    /**
     * Private, so it is only sent through hide(); onStartCommand treats any other action as a lock
     * request.
     */
    private static final String ACTION_HIDE = CLASSNAME + ".action.hide";
    /**
     * Sets both the number of PIN circles and the exact length at which setPasscodeCircle triggers
     * the comparison.
     */
    public static final int MAX_PASSWORD_LENGTH = 4;

    /**
     * Kept so cancelAnimations can detach its listener and cancel it; it is set to null once
     * hiding completes or is cancelled.
     */
    private Animation mAnimHide;

    private Animation mAnimShow;
    private AppLockService mAppLockService;
    ArrayList<Button> mButtons;
    /**
     * The most recent lock intent; beforeInflate reads its action when the overlay is next built.
     */
    private Intent mIntent;
    private WindowManager.LayoutParams mLayoutParams;
    View mLockPasswordView;
    /* View that will be seen as locker */
    private ViewGroup mLockView;
    /**
     * The package being locked; it is null until the first lock request, and hide requests naming
     * another package are ignored.
     */
    private String mPackageName;
    /* The actual view thats inflated and added to window manager */
    private View mRootView;
    /* Current state of view in window */
    private ViewState mViewState = ViewState.HIDDEN;
    PhotoLockApp photoLockApp;
    View pinKeyContainer;
    ArrayList<ImageView> roundCircleViews;
    Typeface typeface;


    private WindowManager mWindowManager;
    /**
     * Covers the binding to AppLockService; unlockApp is only called in BOUND, and onDestroy
     * unbinds in every state except NOT_BOUND.
     */
    private ServiceState mServiceState = ServiceState.NOT_BOUND;

    /* States for lock view */
    private enum ViewState {
        /* List of view states */
        SHOWING, SHOWN, HIDING, HIDDEN
    }

    private enum ServiceState {
        NOT_BOUND, BINDING, BOUND, UNBINDING
    }

    /**
     * Casts the binder to AppLockService.LocalBinder to reach the service instance. A disconnect
     * sets UNBINDING rather than NOT_BOUND, so onDestroy still calls unbindService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLockService.LocalBinder b = (AppLockService.LocalBinder) iBinder;
            mAppLockService = b.getInstance();
            mServiceState = ServiceState.BOUND;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mServiceState = ServiceState.UNBINDING;
        }
    };

    /**
     * Only builds the intent; the caller must start the service with it for the overlay to appear.
     */
    public static Intent getLockIntent(Context context, String packageName) {
        Intent i = new Intent(context, LockService.class);
        i.setAction(ACTION_COMPARE);
        i.putExtra(EXTRA_PACKAGENAME, packageName);
        return i;
    }

    /**
     * Starts this service with the hide action; onStartCommand hides the overlay only if no target
     * is set or the target equals pkg.
     */
    public static void hide(Context context, String pkg) {
        Intent i = new Intent(context, LockService.class);
        i.setAction(ACTION_HIDE);
        i.putExtra(EXTRA_PACKAGENAME, pkg);
        context.startService(i);
    }

    public void onCreate() {
        super.onCreate();
        // The application object supplies getPassword, which the entered PIN is compared against.
        this.photoLockApp = (PhotoLockApp) getApplication();
    }

    /* Rebuilds the lock view when the configuration changes while it is visible */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // showView removes the current root view and inflates a fresh one, so entered digits are
        // cleared.
        if (mViewState == ViewState.SHOWING || mViewState == ViewState.SHOWN) {
            showView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         
        // Also unbinds while BINDING or UNBINDING, since bindService was already called in those
        // states.
        if (mServiceState != ServiceState.NOT_BOUND) {
            unbindService(mConnection);
            mServiceState = ServiceState.NOT_BOUND;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back comes as a key-down and a key-up; only the release leaves.
                if (event.getAction() == KeyEvent.ACTION_UP) finish(false);
                break;
        }
        // Every key event is consumed, so keys other than Back have no effect while the overlay
        // has focus.
        return true;
    }

    /**
     * Digits entered so far; showPasswordView and a failed comparison reset it to "".
     */
    protected String mPinCode = "";


    View.OnClickListener numberCodeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Input is taken only below 4 digits. Reaching 4 triggers the compare, which either
            // hides the view or resets the PIN to "", and every new pad starts from "", so
            // length 4 never lasts.
            if (LockService.this.mPinCode.length() < MAX_PASSWORD_LENGTH) {
                // The back key drops the last digit, so "12" becomes "1"; on an empty PIN it stays
                // "". Neither path can reach four digits, so no comparison runs.
                if (v.getId() == R.id.number_code_back) {
                    if (!LockService.this.mPinCode.isEmpty()) {
                        LockService.this.setPasscodeCircle(LockService.this.mPinCode.substring(0, LockService.this.mPinCode.length() - 1));
                        return;
                    } else {
                        LockService.this.setPasscodeCircle("");
                        return;
                    }
                }
                // The digit is taken from the button's label, not its id; for example "123" plus a
                // press on "4" gives "1234", which triggers the comparison.
                LockService.this.setPasscodeCircle(LockService.this.mPinCode + ((Button) v).getText());
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY keeps the system from restarting the service
        // with one after a kill.
        if (intent != null) {
            if (ACTION_HIDE.equals(intent.getAction())) {
                String target = intent.getStringExtra(EXTRA_PACKAGENAME);
                // If no target has been recorded yet, any hide request is honoured.
                if (mPackageName == null || mPackageName.equals(target)) {
                    finish(true);
                }
            } else {
                // Stored before showView so that beforeInflate reads this intent's action and
                // binds based on the new target.
                mIntent = intent;
                mPackageName = intent.getStringExtra(EXTRA_PACKAGENAME);
                if (mViewState == ViewState.HIDING) {
                    // Detaching and cancelling the hide animation keeps its end listener from
                    // calling onViewHidden and removing the view that is about to be shown.
                    cancelAnimations();
                }
                if (mViewState == ViewState.HIDDEN || mViewState == ViewState.HIDING) {
                    showView();
                } else {
                    // When the overlay is already showing or shown, only the PIN pad is rebuilt;
                    // the window, layout params and mAction stay as they are.
                    afterInflate();
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Called after the entered PIN matched. Unlocks the target app when bound
     * to the locker service and hides the lock view.
     */
    private void exitSuccessCompare() {
        // No unlock is requested for a missing target or for this app's own package; the overlay
        // simply hides.
        if (mPackageName == null || mPackageName.equals(this.getPackageName())) {
            finish(true);
        } else {
            // If the binding has not completed yet, the unlock is skipped, but the overlay still
            // hides.
            if (mServiceState == ServiceState.BOUND) {
                mAppLockService.unlockApp(mPackageName);
            }
            finish(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String mAction;

    /**
     * hideOnly is false only for the Back key. In that case, a lock request launches the home
     * screen so the locked app is not revealed; a true value only hides.
     */
    private void finish(boolean hideOnly) {

        if (!hideOnly) {
            if (ACTION_COMPARE.equals(mAction)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
        hideView();
    }


    private int getScreenOrientation() {
        // Applied to the overlay's layout params in beforeInflate, so the lock window is always
        // portrait.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }




    /* Starts the hide animation, or finishes hiding right away if the view
     * is already hidden or hiding */
    private void hideView() {
        // onViewHidden still runs here so the service stops even when nothing is visible.
        if (mViewState == ViewState.HIDING || mViewState == ViewState.HIDDEN) {
            // Already hidden or hiding
            onViewHidden();
            return;
        }

        if (mViewState == ViewState.SHOWING) {
            // Animation still running
            cancelAnimations();
        }

        mViewState = ViewState.HIDING;
        hideViewAnimate();
    }

    /* Animate hiding of view */
    private void hideViewAnimate() {
        // The hide animation runs for 300 ms. Its end callback posts onViewHidden as a later
        // message on the current thread's looper rather than calling it inline.
        mAnimHide = AnimationUtils.loadAnimation(this, R.anim.fab_out);
        mAnimHide.setDuration(300);
        mAnimHide.setFillEnabled(true);
        mAnimHide.setDetachWallpaper(false);
        mAnimHide.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onViewHidden();
                    }
                });
            }
        });
        mLockView.startAnimation(mAnimHide);
    }

    private void cancelAnimations() {
        // Only the animation that matches the current state is cancelled; clearing its listener
        // first stops its end callback from changing mViewState.
        if (mViewState == ViewState.HIDING && mAnimHide != null) {
            mAnimHide.setAnimationListener(null);
            mAnimHide.cancel();
            mAnimHide = null;
        } else if (mViewState == ViewState.SHOWING && mAnimShow != null) {
            mAnimShow.setAnimationListener(null);
            mAnimShow.cancel();
            mAnimShow = null;
        }
    }

    private void onViewHidden() {
        // The guard prevents removing the root view twice when hideView runs on an already hidden
        // overlay; stopSelf runs in every case.
        if (mViewState != ViewState.HIDDEN) {
            mViewState = ViewState.HIDDEN;
            mWindowManager.removeView(mRootView);
        }
        mAnimHide = null;
        stopSelf();
    }

    private View inflateRootView() {
        // Also sets mWindowManager, which showView uses right after this call to add the view.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        setTheme(R.style.AppTheme);
        View rootView = inflater.inflate(R.layout.activity_locker, null);
        // The key listener and focusability let the Back key reach onKey.
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        // The child that is animated and that receives the PIN pad in showPasswordView.
        mLockView = (ViewGroup) rootView.findViewById(R.id.lock_container);
        return rootView;
    }

    private void afterInflate() {
        showPasswordView();
    }

    /* Reads the action of the pending intent, binds to the app lock service
     * when needed and prepares the window layout params for the lock view.
     */
    private boolean beforeInflate() {
        // Returns true only when the pending intent has a non-null action; only then are new
        // layout params built and mAction updated.
        boolean prepared = false;
        if (mIntent != null) {
            mAction = mIntent.getAction();
            if (mAction != null) {
                // Bind to the app lock service only when locking another app's package
                if (!this.getPackageName().equals(mPackageName)) {
                    Intent intent = new Intent(LockService.this, AppLockService.class);
                    if (mServiceState == ServiceState.NOT_BOUND) {
                        mServiceState = ServiceState.BINDING;
                        // With flag 0 there is no BIND_AUTO_CREATE, so the connection completes
                        // only if AppLockService is running or starts later.
                        bindService(intent, mConnection, 0);
                    }
                }
                int windowManagerFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                // A full-screen translucent TYPE_PHONE overlay window, placed above other apps'
                // windows.
                mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, windowManagerFlags, PixelFormat.TRANSLUCENT);
                mLayoutParams.screenOrientation = getScreenOrientation();
                prepared = true;
            }
        }
        return prepared;
    }

    private boolean showPasswordView() {
        // Discards any previous pad and resets the PIN, so each request starts with no digits and
        // four empty circles.
        mLockView.removeAllViews();
        mPinCode = "";
        this.mLockPasswordView = LayoutInflater.from(this).inflate(R.layout.app_unlock_pin_test, null);
        RelativeLayout.LayoutParams pswrdParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLockView.addView(this.mLockPasswordView, pswrdParams);
        initDecor(mLockPasswordView);
        return true;
    }

    /**
     * Collects the four circles in display order, which matches the indices used by
     * setPasscodeCircle, and wires ten digit buttons plus the back key to one shared listener.
     */
    private void initDecor(View view) {
        this.mButtons = new ArrayList<>();
        this.roundCircleViews = new ArrayList<>();

        pinKeyContainer = view.findViewById(R.id.pin_code_keyboard_view);

        roundCircleViews.add((ImageView) view.findViewById(R.id.round_pin_1));
        roundCircleViews.add((ImageView) view.findViewById(R.id.round_pin_2));
        roundCircleViews.add((ImageView) view.findViewById(R.id.round_pin_3));
        roundCircleViews.add((ImageView) view.findViewById(R.id.round_pin_4));

        // The typeface is loaded from assets again each time a pad is built.
        typeface = Typeface.createFromAsset(getAssets(), "robo_l.ttf");

        mButtons.add((Button) view.findViewById(R.id.number_code_0));
        mButtons.add((Button) view.findViewById(R.id.number_code_1));
        mButtons.add((Button) view.findViewById(R.id.number_code_2));
        mButtons.add((Button) view.findViewById(R.id.number_code_3));
        mButtons.add((Button) view.findViewById(R.id.number_code_4));
        mButtons.add((Button) view.findViewById(R.id.number_code_5));
        mButtons.add((Button) view.findViewById(R.id.number_code_6));
        mButtons.add((Button) view.findViewById(R.id.number_code_7));
        mButtons.add((Button) view.findViewById(R.id.number_code_8));
        mButtons.add((Button) view.findViewById(R.id.number_code_9));
       

        view.findViewById(R.id.number_code_back).setOnClickListener(this.numberCodeListener);
        for (Button button : mButtons) {
            button.setOnClickListener(this.numberCodeListener);
            button.setTypeface(this.typeface);
        }
    }

    /**
     * Circle i is filled when i is less than the PIN length; for "12", circles 0 and 1 are full
     * and circles 2 and 3 are empty. A length of exactly MAX_PASSWORD_LENGTH triggers the
     * comparison.
     */
    private void setPasscodeCircle(String pinCode) {
        this.mPinCode = pinCode;
        for (int i = 0; i < MAX_PASSWORD_LENGTH; i++) {
            if (this.mPinCode.length() - 1 >= i) {
                this.roundCircleViews.get(i).setBackgroundResource(R.drawable.pin_code_round_full);
            } else {
                this.roundCircleViews.get(i).setBackgroundResource(R.drawable.pin_code_round_empty);
            }
        }
        if (pinCode.length() == MAX_PASSWORD_LENGTH) {
            passscodeInputed();
        }
    }

    private void passscodeInputed() {
        // The comparison ignores case; a match unlocks and hides the overlay, otherwise the pad
        // shakes.
        if (this.mPinCode.equalsIgnoreCase(this.photoLockApp.getPassword())) {
            exitSuccessCompare();
            return;
        }
        invalidPasswordAnimation();
    }

    public void invalidPasswordAnimation() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        pinKeyContainer.startAnimation(shake);
        // Clearing the PIN empties the circles and cannot trigger another comparison, because the
        // length is zero.
        setPasscodeCircle("");
    }

    /* Initializes animation for show, then actual inflating and addition to window
     * manager is done. In end, animation is set to show view 
     */
    private void showView() {
        // This removes the previous window's view before a fresh root is added, so the overlay is
        // never added twice.
        if (mViewState == ViewState.HIDING || mViewState == ViewState.SHOWING) {
            // Animation running already, cancel out previous animation
            cancelAnimations();
        }

        if (mViewState != ViewState.HIDDEN) {
            // Pass view is shown. Remove pass view and add animation to show lock
            mWindowManager.removeView(mRootView);
        }

        // Order matters: beforeInflate creates mLayoutParams and inflateRootView sets
        // mWindowManager, and both are needed by addView.
        beforeInflate();
        mRootView = inflateRootView();
        mWindowManager.addView(mRootView, mLayoutParams);

        afterInflate();
        // The state becomes SHOWN only when the 50 ms show animation ends.
        mViewState = ViewState.SHOWING;
        showViewAnimate();
    }

    private void showViewAnimate() {
        mAnimShow = AnimationUtils.loadAnimation(this, R.anim.fab_in);
        mAnimShow.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onViewShown();
            }
        });

        mAnimShow.setDuration(50);
        mAnimShow.setFillEnabled(true);
        mLockView.startAnimation(mAnimShow);
    }

    private void onViewShown() {
        mViewState = ViewState.SHOWN;
        mAnimShow = null;
    }


    /* Base class for Animation listeners. Need to override on Animation End */
    private static abstract class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    }

}
