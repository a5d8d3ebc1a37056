/*
 * Shows the app's PIN lock screen on top of the lollipin AppLockActivity base, with a custom
 * layout, a four-digit PIN and a replaced clear-key icon. For a forgotten PIN it opens a security
 * question dialog when one is stored, and closes the lock screen once the answer is verified.
 */
package org.talbevan.droidvault.privacy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

import org.talbevan.droidvault.R;
import org.talbevan.droidvault.app.PhotoLockApp;
import org.talbevan.droidvault.commons.SecurityQuestionDialog;
import org.talbevan.droidvault.commons.SettingUtils;

public class AppLockPinActivity extends AppLockActivity implements SecurityQuestionDialog.SecurityDialogResult{
     PhotoLockApp lockApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       lockApp = (PhotoLockApp) this.getApplication();

        // Reads the inherited mKeyboardView, so this must follow super.onCreate.
        final View keyboardButtonClear = mKeyboardView.findViewById(R.id.pin_code_button_clear);
        final ImageView imageViewClear = (ImageView) keyboardButtonClear.findViewById(R.id.keyboard_button_imageview);
        imageViewClear.setImageResource(R.mipmap.ic_delete_lock);
    }

    @Override
    public void onPinFailure(int attempts) {

    }

    @Override
    public void onPinSuccess(int attempts) {

    }

    @Override
    public int getPinLength() {
        // The base class treats a PIN as complete at four digits.
        return 4;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_pin_code_custom;
    }

    @Override
    public void showForgotDialog() {
        if (SettingUtils.isSecurityQuestionAdded(this)){
            // This activity is passed as the result listener, so the dialog's outcome comes back
            // through securityQuestionCompared.
            SecurityQuestionDialog.open(this, this, true);
        }else {
            Toast.makeText(AppLockPinActivity.this, "security answer not enabled..!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPasswordSaved(String value) {

    }

    @Override
    public void securityQuestionCompared(boolean isVerified) {
        if (isVerified){
            // Finishing removes the lock screen without a PIN being entered.
            finish();
        }

    }

    @Override
    public void securityQuestionUpdated(String question, String answer) {
    }
}
