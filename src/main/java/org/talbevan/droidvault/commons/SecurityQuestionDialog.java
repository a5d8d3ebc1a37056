/*
 * Shows a dialog with a question spinner and an answer field that either stores a security answer
 * or checks one against what is stored. The answer is trimmed and saved through SettingUtils under
 * the selected question's text, so setting and verifying must use the same question list for the
 * keys to match. Results go back through the SecurityDialogResult passed to open.
 */
package org.talbevan.droidvault.commons;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.talbevan.droidvault.R;

public class SecurityQuestionDialog
{

	public static Context context;
	/**
	 * Callback for the caller: securityQuestionUpdated fires after a new answer is chosen, and
	 * securityQuestionCompared is only ever called with true, since a wrong answer just shows a
	 * toast.
	 */
	public interface SecurityDialogResult
	{
		void securityQuestionUpdated(String question,String answer);
		void securityQuestionCompared(boolean isVerified);
	}
	public static SecurityDialogResult onUpdate;
	
	/**
	 * Each call overwrites the static context and onUpdate. The click handler uses this call's
	 * context and callback, so each dialog reports to the caller that opened it.
	 */
	public static void open(final Context context,final SecurityDialogResult onUpdate,final boolean isCheck)
	{
		
		SecurityQuestionDialog.context = context;
		SecurityQuestionDialog.onUpdate = onUpdate;
		final EditText answerEdit;
		final Spinner questionSet;
		
		
		
		
		final MaterialDialog materialDialog = new MaterialDialog.Builder(SecurityQuestionDialog.context)
		.title(isCheck ? "Verify security question" : "Set security question")
		.customView(R.layout.secury_question_dialog, false)
		.positiveText(isCheck ? "Verify" : "Update")
		.build();
		
		answerEdit = (EditText) materialDialog.getCustomView().findViewById(R.id.answer_edit);		
		questionSet = (Spinner) materialDialog.getCustomView().findViewById(R.id.question_set);
		
		View positive = materialDialog.getActionButton(DialogAction.POSITIVE);
		positive.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Whitespace-only answers count as empty, and the dialog is not dismissed, so the
				// user can retry.
				if(TextUtils.isEmpty(answerEdit.getText().toString().trim()))
				{
					Toast.makeText(context, "enter a valid answer", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The selected spinner text is both the prompt shown and the preference key
					// the answer is stored under.
					String question = questionSet.getSelectedItem().toString();
					String answer = answerEdit.getText().toString().trim();
					if(isCheck)
					{
						String savedAnswer = SettingUtils.getSecurityAnswer(context, question);
						// A null saved answer means none is stored for this question, so
						// verification fails; the match ignores case, so "Paris" verifies against
						// a stored "paris".
						if(savedAnswer != null && savedAnswer.equalsIgnoreCase(answer))
						{
							onUpdate.securityQuestionCompared(true);
							materialDialog.dismiss();
						}
						else
						{
							Toast.makeText(context, "Invalid answer", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// The caller is notified before the answer is written, so the callback
						// cannot read it back from SettingUtils yet.
						Toast.makeText(context, "Security question added", Toast.LENGTH_SHORT).show();
						onUpdate.securityQuestionUpdated(question, answer);
						SettingUtils.setSecurityQuestion(context, question, answer);
						materialDialog.dismiss();
					}					
				}
				
			}
			});
		
		materialDialog.show();
	}

}
