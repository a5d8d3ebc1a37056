/*
 * Only types 0 and 4 are told apart here: any other type takes the unlock path, whereas lollipin's
 * own activity also has types that disable, change or confirm the PIN.
 */
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.orangegangsters.lollipin.lib.R;
import com.github.orangegangsters.lollipin.lib.views.KeyboardView;

/**
 * Stand-in for lollipin's AppLockActivity, which no registry serves; written from its callers
 * (AppLockPinActivity, and the "type" extra that MainActivity and SettingsFragment send).
 * Type 0 asks for a new PIN twice and saves it under "pin_code" in the default shared
 * preferences; type 4 checks the typed PIN against that one. The content view must hold
 * pin_code_step_textview, pin_code_round_view, pin_code_forgot_textview and the KeyboardView
 * pin_code_keyboard_view.
 */
public abstract class AppLockActivity extends AppCompatActivity {
    private static final String EXTRA_TYPE = "type";
    private static final int ENABLE_PINLOCK = 0;
    private static final int UNLOCK_PIN = 4;
    /** Preference key of the app's one PIN. */
    private static final String PIN_CODE_KEY = "pin_code";

    private static final int[] DIGIT_BUTTON_IDS = {R.id.pin_code_button_0, R.id.pin_code_button_1,
            R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4,
            R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
            R.id.pin_code_button_8, R.id.pin_code_button_9};

    protected KeyboardView mKeyboardView;
    private TextView mStepTextView;
    private ViewGroup mRoundView;
    private int mType;
    private String mPinCode = "";
    /** The PIN typed at the first step of type 0; null while that step is asked. */
    private String mFirstPinCode;
    private int mAttempts;

    public abstract int getContentView();
    public abstract int getPinLength();
    public abstract void showForgotDialog();
    public abstract void onPinFailure(int attempts);
    public abstract void onPinSuccess(int attempts);
    public abstract void onPasswordSaved(String value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mType = getIntent().getIntExtra(EXTRA_TYPE, UNLOCK_PIN);

        mStepTextView = (TextView) findViewById(R.id.pin_code_step_textview);
        mRoundView = (ViewGroup) findViewById(R.id.pin_code_round_view);
        mKeyboardView = (KeyboardView) findViewById(R.id.pin_code_keyboard_view);

        TextView forgotTextView = (TextView) findViewById(R.id.pin_code_forgot_textview);
        forgotTextView.setVisibility(mType == UNLOCK_PIN ? View.VISIBLE : View.GONE);
        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotDialog();
            }
        });

        for (int i = 0; i < DIGIT_BUTTON_IDS.length; i++) {
            final String digit = String.valueOf(i);
            mKeyboardView.findViewById(DIGIT_BUTTON_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPinCode.length() < getPinLength()) {
                        setPinCode(mPinCode + digit);
                    }
                }
            });
        }
        mKeyboardView.findViewById(R.id.pin_code_button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPinCode.length() > 0) {
                    setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
                }
            }
        });

        // One dot per digit; the padding spaces them.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        mRoundView.removeAllViews();
        for (int i = 0; i < getPinLength(); i++) {
            ImageView dot = new ImageView(this);
            dot.setPadding(padding, 0, padding, 0);
            mRoundView.addView(dot);
        }
        showStep();
        setPinCode("");
    }

    @Override
    public void onBackPressed() {
        // The unlock screen cannot be left without the PIN (or the forgot-PIN path).
        if (mType == UNLOCK_PIN) {
            return;
        }
        super.onBackPressed();
    }

    private void showStep() {
        if (mType == ENABLE_PINLOCK) {
            mStepTextView.setText(mFirstPinCode == null ? R.string.pin_code_step_create
                    : R.string.pin_code_step_enable_confirm);
        } else {
            mStepTextView.setText(R.string.pin_code_step_unlock);
        }
    }

    private void setPinCode(String pinCode) {
        mPinCode = pinCode;
        for (int i = 0; i < mRoundView.getChildCount(); i++) {
            ((ImageView) mRoundView.getChildAt(i)).setImageResource(
                    i < pinCode.length() ? R.drawable.pin_code_dot_full : R.drawable.pin_code_dot_empty);
        }
        if (pinCode.length() == getPinLength()) {
            onPinCodeInputed();
        }
    }

    private void onPinCodeInputed() {
        String pinCode = mPinCode;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (mType == ENABLE_PINLOCK) {
            if (mFirstPinCode == null) {
                mFirstPinCode = pinCode;
            } else if (mFirstPinCode.equals(pinCode)) {
                preferences.edit().putString(PIN_CODE_KEY, pinCode).apply();
                onPasswordSaved(pinCode);
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                // The two PINs differ: start over from the first step.
                mFirstPinCode = null;
            }
            showStep();
            setPinCode("");
            return;
        }
        mAttempts++;
        if (pinCode.equals(preferences.getString(PIN_CODE_KEY, null))) {
            onPinSuccess(mAttempts);
            setResult(RESULT_OK);
            finish();
        } else {
            onPinFailure(mAttempts);
            setPinCode("");
        }
    }
}
