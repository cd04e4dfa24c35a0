/*
 * Entry screen reached after the splash. On first creation it records the app version name and
 * closes any Facebook session it can find, then sends a user who already has a token or Facebook
 * login straight to MainActivity. Otherwise it shows a terms checkbox with a link and three
 * buttons that each start another activity and finish this one.
 */
package com.solvelin.Solvelin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.facebook.Session;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Mestis.R;

/**
 * Allows the user to read the terms and conditions. 
 */
public class WelcomeActivity extends SolvelinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // The version doubles as a run-once marker: once set, later creations skip this block,
	    // unless the package lookup fails and it stays null.
	    if (SolvelinEngine.getEngine().getVersion() == null) {
	    	try {
	    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				SolvelinEngine.getEngine().setVersion(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Session session = SolvelinEngine.getEngine().getSession();

			// The session comes from the engine first, then the active one, then the cache if none
			// is open.
			if (session == null) {
				session = Session.getActiveSession();
				if (session == null || !session.isOpened())
					session = Session.openActiveSessionFromCache(getApplicationContext());
			}
			// Whatever was found is closed and its tokens cleared before being stored back, so the
			// engine ends up holding a closed session or null.
			if (session != null)
				session.closeAndClearTokenInformation();
		    SolvelinEngine.getEngine().setSession(session);
	    }
	    
		User user = SolvelinEngine.getEngine().getUser();
		// Either a stored token or the Facebook flag counts as logged in.
		if (user != null && (user.hasToken() || user.isFacebook())) {
    		// User already logged on
    		Intent mainActivity = new Intent(this, MainActivity.class);
    		SolvelinEngine.getEngine().startActivity(mainActivity, this, MainActivity.class);
    		finish();
    	}

	    setContentView(R.layout.welcome); 
	    
	    final CheckBox agreed = (CheckBox)findViewById(R.id.login_agree);
	        
	    agreed.setMovementMethod(LinkMovementMethod.getInstance());
	    // The terms URL is formatted into the HTML string, and LinkMovementMethod lets its link be
	    // tapped.
	    agreed.setText(Html.fromHtml(getResources().getString(R.string.login_agree_text, SolvelinEngine.getEngine().getSolvelinTermsUrl())));
	    
	    boolean termsAccepted = SolvelinEngine.getEngine().isTermsApproved();
	    // A previous approval pre-checks the box.
	    agreed.setChecked(termsAccepted);
	        
	    Button continueLogin = (Button) findViewById(R.id.continue_login_button);
	    Button continueNoLogin = (Button) findViewById(R.id.continue_no_login_button);
	    Button resetPasswd = (Button) findViewById(R.id.reset_passwd);
	    
	    continueLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (agreed.isChecked()) {
	    			storeAgreement();
	    			Intent login = new Intent(WelcomeActivity.this, LoginActivity.class);
	    			// LoginActivity is told through this extra that the terms were accepted.
	    			login.putExtra("agreed", true);
			    	SolvelinEngine.getEngine().startActivity(login, WelcomeActivity.this, LoginActivity.class);
	    			WelcomeActivity.this.finish();
	    		} else {
	    			Toast.makeText(agreed.getContext(), getString(R.string.terms_must_be_accepted), 2000).show();
	    		}
			}	    	
	    });

	    continueNoLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (agreed.isChecked()) {
					storeAgreement();
	    			Intent mainActivity = new Intent(WelcomeActivity.this, MainActivity.class);
	    			SolvelinEngine.getEngine().startActivity(mainActivity, WelcomeActivity.this, MainActivity.class);
	    			WelcomeActivity.this.finish();
	    		} else {
	    			Toast.makeText(agreed.getContext(), getString(R.string.terms_must_be_accepted), 2000).show();
	    		}
			}	    	
	    });
	    
	    resetPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the password needs no agreement; approval is only saved if the box is
				// checked.
				if (agreed.isChecked()) {
					storeAgreement();
				}
    			Intent resetPasswd = new Intent(WelcomeActivity.this, ResetPasswdActivity.class);
    			SolvelinEngine.getEngine().startActivity(resetPasswd, WelcomeActivity.this, ResetPasswdActivity.class);
    			WelcomeActivity.this.finish();
			}	    	
	    });
	}
	
	/**
	 * Only ever sets approval to true, so unchecking the box later does not revoke a stored
	 * approval.
	 */
	private void storeAgreement() {
		SolvelinEngine.getEngine().setTermsApproved(true);			
	}
}
