/*
 * Handles sign-in: if the engine already holds a user with a token, that user goes straight to the
 * main screen. Otherwise the activity shows Facebook login, account creation behind a terms
 * checkbox, and a button that opens a second copy of this activity in existing-account mode.
 * Launching with any intent data puts it in that mode: the create button becomes a login button
 * and the Facebook and terms controls are hidden. Facebook session changes reach
 * onSessionStateChange through the UiLifecycleHelper callback, which fetches the Graph user, maps
 * it to a User and registers it with the store. Every success path ends in loginSucceeded, which
 * saves the user in the engine, starts MainActivity, sets result 113 and finishes.
 */
package com.solvelin.Solvelin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.LoginResponse;
import com.solvelin.Solvelin.model.RegisterResponse;
import com.solvelin.Solvelin.model.RegisterResponseSuccess;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Mestis.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SolvelinActivity implements SolvelinDialogFragment.OnDialogButtonClickedListener {
	public static final String TAG = LoginActivity.class.getName();
	
	/**
	 * Created at the top of onCreate, before the early logged-in branch, so onResume, onPause,
	 * onActivityResult and onSaveInstanceState can always forward to it.
	 */
	private UiLifecycleHelper fbUIHelper;
    /**
     * Survives recreation through PENDING_PUBLISH_KEY in the saved state, and is cleared when the
     * session reports OPENED_TOKEN_UPDATED.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * Assigned only when the login layout is inflated; it stays null when onCreate takes the
     * already-logged-in path.
     */
    public LoginButton loginButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 
        fbUIHelper = new UiLifecycleHelper(LoginActivity.this, callback);
        fbUIHelper.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
            pendingPublishReauthorization = 
                savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
    	
        // A stored user that has a token skips the screen: loginSucceeded finishes this activity
        // and no layout is ever set.
        User user = SolvelinEngine.getEngine().getUser(); 
        if (user != null && user.hasToken()) {
    		loginSucceeded(user);
    	} else {
    		// A leftover open Facebook session is closed and cleared only when there is no user at
    		// all, falling back to the SDK's active session when the engine holds none; a user
    		// without a token keeps its session.
    		if (user == null) {
	    		Session session = SolvelinEngine.getEngine().getSession();
	    		if (session == null) session = Session.getActiveSession();
	   	        if (session != null && (session.isOpened())) {
	   	          session.closeAndClearTokenInformation();
	   	          SolvelinEngine.getEngine().setSession(null);
	   	        }
    		}
    		
    		setContentView(R.layout.login_activity);
	        loginButton = (LoginButton) findViewById(R.id.login_facebook);
	        List<String> permissions = new ArrayList<String>();
	        // Email is the only read permission requested; the Graph user's email later becomes
	        // the user name.
	        permissions.add("email");
	        loginButton.setReadPermissions(permissions);
	        loginButton.setBackgroundResource(R.drawable.button_blue);
	        
	        Button btnCreate = (Button) findViewById(R.id.login_create);
	        Button btnExisting = (Button) findViewById(R.id.login_existing);
	        CheckBox agreed = (CheckBox) findViewById(R.id.login_agree);
	        // The listener keeps the checkbox so it can refuse to register until the terms are
	        // accepted.
	        btnCreate.setOnClickListener(new CreateAccountListener(agreed));
	        agreed.setMovementMethod(LinkMovementMethod.getInstance());
	        // The terms text is HTML with the terms URL filled in, and LinkMovementMethod makes
	        // the link in it tappable.
	        agreed.setText(Html.fromHtml(getResources().getString(R.string.login_agree_text,SolvelinEngine.getEngine().getSolvelinTermsUrl())));
	        
	        btnExisting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	 		        Intent gotoLogin = new Intent(v.getContext(), LoginActivity.class);
			        // Uri.EMPTY is non-null, so the check further down in the new instance
			        // switches it into existing-account mode.
			        Uri data = Uri.EMPTY;
			        gotoLogin.setData(data);
					// Request code 112 pairs with the check in onActivityResult, so this screen
					// closes when the child instance logs in.
					SolvelinEngine.getEngine().startActivityForResult(gotoLogin,112,LoginActivity.this, LoginActivity.class);
				}
	        });
	        
	        boolean bAgreed = false;
	        if (getIntent() != null) {
	        	Uri data = getIntent().getData();
	        	// Any non-null data, including Uri.EMPTY, selects existing-account mode.
	        	if (data != null) {
	        		loginButton.setVisibility(View.GONE);
	        		btnCreate.setOnClickListener(new LoginListener());
	        		agreed.setVisibility(View.INVISIBLE);
	        		btnExisting.setVisibility(View.GONE);
	        		TextView description = (TextView) findViewById(R.id.login_description_text);
	        		description.setText(R.string.login_action_description_existing);
	        		btnCreate.setText(R.string.login_login);
	        	}
	        	// An explicit "agreed" extra wins; otherwise the engine's stored terms approval
	        	// decides the initial checkbox state.
	        	bAgreed = getIntent().getBooleanExtra("agreed",false);
	        }
	        if (bAgreed == false) {
	        	bAgreed = SolvelinEngine.getEngine().isTermsApproved();
	        }
	        agreed.setChecked(bAgreed);
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        fbUIHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fbUIHelper.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK finish its login flow, which then reaches
        // onSessionStateChange through the callback.
        fbUIHelper.onActivityResult(requestCode, resultCode, data);
        // The child instance sets 113 in gotoMainActivity after logging in, so this parent
        // finishes instead of reappearing behind the main screen.
        if (requestCode == 112 && resultCode == 113) {
        	finish();
        }
    }

    public void showError(String title, String message) {
		// The "modalDialog" tag it is shown under is how onDialogButtonClicked and the register
		// callbacks find it later.
		SolvelinDialogFragment newFragment = new SolvelinDialogFragment.Builder()
												.setDialogType(SolvelinDialogFragment.DialogType.GENERIC_ERROR)
												.setMessage(message)
												.setTitle(title)
												.setNeutralButton("OK")
												.create();
		newFragment.show(getSupportFragmentManager(), "modalDialog");    	
    }
	@Override
	public void onDialogButtonClicked(DialogFragment dialog, int which) {
		// Check that dialog is the one shown
		DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("modalDialog");
		// The dialog is dismissed only if the clicked one is the fragment currently under the tag.
		if (frag == dialog) {
			dialog.dismiss();
		}
	}
    
	private void gotoMainActivity () {    		
	    Intent gotoMain = new Intent(this, MainActivity.class);
	    SolvelinEngine.getEngine().startActivity(gotoMain,this, MainActivity.class);
	    // Result 113 tells a parent instance waiting on request 112 to finish as well.
	    setResult(113);
	}
	
    public void loginSucceeded(User user) {
        	// Storing the user first means a later onCreate finds it and skips this screen when it
        	// has a token.
        	SolvelinEngine.getEngine().setUser(user);
    		gotoMainActivity();
            finish();
    }

	@Override
	// Data saved here:
	// 	1. fb sessions
	//  2. pending facebook publishing permissions
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        fbUIHelper.onSaveInstanceState(outState); // saves user session
	}
	
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Instance field initializers run before onCreate, so this is already set when it is passed to
     * UiLifecycleHelper.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	
    @SuppressWarnings("deprecation")
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	// The /me request runs asynchronously; mapping and registration happen in onCompleted.
        	Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @SuppressWarnings("deprecation")
				@Override
                public void onCompleted(GraphUser user, Response response) {
                    // Results for a session that is no longer the active one skip mapping and
                    // registration, though the error check below still runs.
                    if (session == Session.getActiveSession()) {
                        if (user != null) {
                        	// Convert facebook user to Solvelin user
                			User solvelinUser = new User();
                			solvelinUser.setFacebook(true);
                			
            				String email = null;
            				try {
            					// A missing key throws JSONException and leaves email null, so the
            					// name falls back to the Facebook username.
            					email = user.getInnerJSONObject().getString("email");
            				} catch (JSONException e) {
            				}

            				if (email != null) {
            					solvelinUser.setName(email);
            				} else{ 
                    			solvelinUser.setName(user.getUsername());
            				}
                			// gender mapping
                			String gender = null;
            				try {
            					gender = user.getInnerJSONObject().getString("gender");
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}           			
                			// A missing gender leaves sex unset; any value other than male or
                			// female maps to UNKNOWN.
                			if (gender != null) {
                    			if ( gender.equalsIgnoreCase("male")) {
                    				solvelinUser.setSex(User.Sex.MALE);
                    			} else if ( gender.equalsIgnoreCase("female") ) {
                    				solvelinUser.setSex(User.Sex.FEMALE);
                    			} else {
                    				solvelinUser.setSex(User.Sex.UNKNOWN);
                    			}
                			}
                			
                			// birthday mapping
            				String dob = null;
            				try {
            					dob = user.getInnerJSONObject().getString("birthday");
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            				
            				if (dob != null) {
            					// The year is taken from the third slash-separated field, so
            					// "12/31/1980" gives 1980; a value such as "1980" splits into one
            					// field and sets no year.
            					String [] dobFields = dob.split("/");
            					if (dobFields.length == 3) {
	            					try {
	            						int year = Integer.parseInt(dobFields[2]);
	            						solvelinUser.setYearOfBirth(year);
	            					} catch (NumberFormatException ne) {
	            						
	            					}
            					}
            				}
            				
							// token from fb backend
                			String accessToken = session.getAccessToken();
                			if (accessToken != null) {
                				// The Facebook access token serves as both the token and the
                				// password sent to the backend.
                				solvelinUser.setToken(accessToken);
								solvelinUser.setPassword(accessToken);
                			}
							
                			// token expiration date
                			Date tokenExpires = session.getExpirationDate();
                			if (tokenExpires != null) {
                				// The expiry is stored as epoch milliseconds.
                				solvelinUser.setTokenExpires(tokenExpires.getTime());
                			}
                			try {
								// The hometown value is read as text and parsed again to get its
								// name; any JSON failure leaves hometown unset.
								String hometownJson = user.getInnerJSONObject().getString("hometown");
								JSONObject hometownObject = new JSONObject(hometownJson);
								String hometown = hometownObject.getString("name");
								solvelinUser.setHometown(hometown);
							} catch (JSONException e) {
							}
							
							// The session is stored before registering so the failure callbacks
							// can close it through the engine.
							SolvelinEngine.getEngine().setSession(session);
                			SolvelinEngine.getEngine().getStore().register(solvelinUser, new Store.StoreCallback<User, RegisterResponse>() {
                													@Override
                													public void dataAvailable(User user, RegisterResponse response) {
                														SolvelinDialogFragment dialog = (SolvelinDialogFragment) getSupportFragmentManager().findFragmentByTag("modalDialog");
                														// A visible modal dialog is dismissed before the
                														// outcome is shown.
                														if (dialog != null && dialog.isVisible()) {
                															dialog.dismiss();
                														}
                														if (response.isSuccess()) {
                															// No auth token is copied from the response here;
                															// the user keeps the Facebook token set above.
                															loginSucceeded(user);
                															if (dialog != null && dialog.isVisible()) {
                																dialog.dismiss();
                															}
                														} else {
                															// On a backend rejection the user is cleared and the
                															// session closed, so the next Facebook login starts
                															// fresh.
                															showError(getString(R.string.registration_failed_facebook_title),getString(R.string.registration_failed_facebook_solvelin_backend));
                			            									SolvelinEngine.getEngine().setUser(null);
                			            									Session session = SolvelinEngine.getEngine().getSession();	
                			            									if (session != null) {
                			            										session.closeAndClearTokenInformation();
                			            									}                                														  
                														}
                													}

                													@Override
                													public void noData(User user) {
                														SolvelinDialogFragment dialog = (SolvelinDialogFragment) getSupportFragmentManager().findFragmentByTag("modalDialog");
                														if (dialog != null && dialog.isVisible()) {
                															dialog.dismiss();
                														}
                														// No response at all gets the same cleanup as a
                														// rejection, with a generic retry message.
                														showError(getString(R.string.registration_failed_facebook_title),getString(R.string.registration_failed_try_again));
																		SolvelinEngine.getEngine().setUser(null);
																		Session session = SolvelinEngine.getEngine().getSession();	
																		if (session != null) {
																			session.closeAndClearTokenInformation();
																		}                													
             														}
                								});
                        }
                   
                    }
                    // A Graph request error is reported and cleaned up the same way.
                    if (response.getError() != null) {
                    	showError(getString(R.string.registration_failed_facebook_title),getString(R.string.registration_failed_try_again));
						SolvelinEngine.getEngine().setUser(null);
						Session session = SolvelinEngine.getEngine().getSession();	
						if (session != null) {
							session.closeAndClearTokenInformation();
						}                    	
                    }
                }
            });
        	request.executeAsync();
        } else if (state.isClosed()) {
        	// A closed session only clears the engine's user.
        	SolvelinEngine.getEngine().setUser(null);
        }

        if (pendingPublishReauthorization && 
        		state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
        }
    }

    /**
     * Registers a new account from the typed name and password; a null checkbox skips the terms
     * check.
     */
    private class CreateAccountListener implements View.OnClickListener {
    	
    	CheckBox agreed = null;
    	public CreateAccountListener (CheckBox agreed) {
    		this.agreed = agreed;
    	}
		@Override
		public void onClick(View view) {
			if (agreed != null) {
				if (!agreed.isChecked()) {
					// Returning here means nothing is sent to the store until the box is ticked.
					showError("",getString(R.string.terms_must_be_accepted));
					return;
				}
			}
			
			EditText editUserName = (EditText)findViewById(R.id.loginUserName);
			EditText editPassword = (EditText)findViewById(R.id.loginPassword);
			User user = new User();
			user.setName(editUserName.getText().toString());
			user.setPassword(editPassword.getText().toString());
			
			// A non-cancelable spinner blocks input until the store calls back; every callback
			// branch dismisses it before showing anything.
			final ProgressDialog dialog = new ProgressDialog(view.getContext());
			dialog.setTitle("");
			dialog.setMessage(getString(R.string.logging_in));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			final String failTitle = getString(R.string.registration_failed_title);
			SolvelinEngine.getEngine().getStore().register(user, new Store.StoreCallback<User, RegisterResponse>() {
				@Override
				public void dataAvailable(User user,
						RegisterResponse response) {
					// Success requires a RegisterResponseSuccess that reports success; copying its
					// auth token gives the stored user a token, which makes later launches skip
					// this screen.
					if (response instanceof RegisterResponseSuccess && ((RegisterResponseSuccess)response).isSuccess()) { 
						user.setToken(((RegisterResponseSuccess)response).getAuthToken());
						dialog.dismiss();
						loginSucceeded(user);
					} else {
						dialog.dismiss();
						// Each known fail cause gets its own message; any other cause falls to the
						// generic retry text.
						switch (response.failCause()) {
					       case InvalidEmail:
					    	   showError(failTitle, getString(R.string.registration_failed_invalid_email));
					    	   break;
					       case DuplicateEmail:
					    	   showError(failTitle, getString(R.string.registration_failed_duplicate_email));
					    	   break;
					       case Email:
				    		   showError(failTitle, getString(R.string.registration_failed_check_email));
				    		   break;
					       case Password:
				    		   showError(failTitle, getString(R.string.registration_failed_check_password));
						       break;
					       case PasswordTooSimple:
					    	   showError(failTitle, getString(R.string.registration_failed_password_too_simple));
						       break;
					       default:
					    	   showError(failTitle, getString(R.string.registration_failed_try_again));
					           break;
						}
					}
				}

				@Override
				public void noData(User user) {
					dialog.dismiss();
					showError(failTitle, getString(R.string.registration_failed_try_again));
				}
			});
		}
    }
    
    /**
     * Replaces CreateAccountListener in existing-account mode: it logs in with the typed
     * credentials and does no terms check.
     */
    private class LoginListener implements View.OnClickListener {
    	public LoginListener ( ) {
    	}
		@Override
		public void onClick(View view) {
			EditText editUserName = (EditText)findViewById(R.id.loginUserName);
			EditText editPassword = (EditText)findViewById(R.id.loginPassword);
			User user = new User();
			user.setName(editUserName.getText().toString());
			user.setPassword(editPassword.getText().toString());
			
			final ProgressDialog dialog = new ProgressDialog(view.getContext());
			dialog.setTitle("");
			dialog.setMessage(getString(R.string.logging_in));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			final String failTitle = getString(R.string.login_failed_title);
			SolvelinEngine.getEngine().getStore().login(user, new Store.StoreCallback<User, LoginResponse>() {

				@Override
				public void dataAvailable(User user, LoginResponse response) {
					dialog.dismiss();
					if (response.isSuccess()) {
						user.setToken(response.getAuthToken());
						loginSucceeded(user);	        		
					} else {
							// Any unsuccessful response is reported as a mismatched email or
							// password, whatever its cause.
							showError(failTitle, getString(R.string.email_or_password_does_not_match));
					}
				}

				@Override
				public void noData(User user) {
					// A missing response shows the retry error and then removes the spinner.
					showError(failTitle, getString(R.string.login_failed_try_again));	        	        	
					dialog.dismiss();
				}
			});

		}
    }
}
