/*
 * Asks for an email address and requests a password reset for it through the engine's store. Empty
 * input shows an error dialog without calling the store. Otherwise the store's callback shows an
 * info dialog on success and an error dialog on failure or when no data comes back. Every dialog
 * is shown under the tag "modalDialog", and button clicks dismiss only the dialog currently
 * registered under that tag.
 */
package com.solvelin.Solvelin;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.LoginResponse;
import com.solvelin.Mestis.R;

public class ResetPasswdActivity extends SolvelinActivity implements SolvelinDialogFragment.OnDialogButtonClickedListener {
	private static final String TAG = ResetPasswdActivity.class.getName();


	@Override
	public void onDialogButtonClicked(DialogFragment dialogFragment, int buttonClicked) {
		// A click from any dialog other than the one found under the tag is ignored and that
		// dialog stays open.
		DialogFragment shownFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("modalDialog");
		if (shownFragment == dialogFragment) {
			// remove the dialog fragment
			dialogFragment.dismiss();
		}
	}

	public void showError(String title, String message) {
		// Error dialogs use the GENERIC_ERROR type and a single neutral OK button that leads back
		// to onDialogButtonClicked.
		new SolvelinDialogFragment.Builder()
        .setDialogType(SolvelinDialogFragment.DialogType.GENERIC_ERROR)
        .setMessage(message)
        .setTitle(title)
        .setNeutralButton("OK")
        .create().show(getSupportFragmentManager(), "modalDialog");
	}

	public void showInfo(String title, String message) {
		new SolvelinDialogFragment.Builder()
        .setDialogType(SolvelinDialogFragment.DialogType.UNKNOWN)
        .setMessage(message)
        .setTitle(title)
        .setNeutralButton("OK")
        .create().show(getSupportFragmentManager(), "modalDialog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_passwd);
        final EditText editText = (EditText)findViewById(R.id.new_passwd_username);
        Button newPasswdButton = (Button)this.findViewById(R.id.new_passwd);
        newPasswdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String email = editText.getText().toString();
            	// getText().toString() does not return null, so only the length test matters here;
            	// an address of spaces alone passes it.
            	if (null == email || 0 == email.length()) {
            		showError(getString(R.string.reset_passwd_header), getString(R.string.reset_passwd_empty));
            		return;
            	}
            	
            	SolvelinEngine.getEngine().getStore().resetPassword(email, new Store.StoreCallback<String, LoginResponse>() {

					@Override
					public void dataAvailable(String email, LoginResponse value) {
						// The reset counts as successful only when the response reports success;
						// anything else gets the failure message.
						if (value.isSuccess()) {
							ResetPasswdActivity.this.showInfo(ResetPasswdActivity.this.getString(R.string.reset_passwd_header), ResetPasswdActivity.this.getString(R.string.reset_passwd_ok));
						} else {
							ResetPasswdActivity.this.showError(ResetPasswdActivity.this.getString(R.string.reset_passwd_header), ResetPasswdActivity.this.getString(R.string.reset_passwd_fail));
						}
					}

					@Override
					public void noData(String email) {
						// Getting no data is shown to the user with the same failure message as a
						// rejected request.
						ResetPasswdActivity.this.showError(ResetPasswdActivity.this.getString(R.string.reset_passwd_header), ResetPasswdActivity.this.getString(R.string.reset_passwd_fail));
					}
            		
            	});
            }
        });

	}
	
}
