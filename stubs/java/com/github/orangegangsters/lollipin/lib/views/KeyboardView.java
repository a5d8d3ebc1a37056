package com.github.orangegangsters.lollipin.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.github.orangegangsters.lollipin.lib.R;

/**
 * Stand-in for lollipin's KeyboardView, which no registry serves; written from its callers
 * (AppLockPinActivity and the app's activity_pin_code_custom layout). It holds the PIN pad of
 * layout view_pin_code_keyboard: keys pin_code_button_0 to pin_code_button_9 and the clear key
 * pin_code_button_clear; AppLockActivity listens to the keys.
 */
public class KeyboardView extends LinearLayout {

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_pin_code_keyboard, this, true);
    }
}
