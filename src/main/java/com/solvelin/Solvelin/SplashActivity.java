/*
 * Shows the splash layout, reports an app-start statistic and asks the store for the client
 * record, then after five seconds moves on to the ad splash screen. The client callback can stop
 * that move: a blocked client sets clientFlagRaised and shows a dialog whose only button finishes
 * this activity. The flag is read only when the delayed runnable fires, so it stops navigation
 * only if the client data arrived within those five seconds.
 */
package com.solvelin.Solvelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.Client;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Mestis.R;

public class SplashActivity extends SolvelinActivity {

	private static final String TAG = SplashActivity.class.getName();

	private boolean clientFlagRaised= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);
		SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.AppStart,
				ViewStatistics.Action.NoAction, SolvelinEngine.getEngine().getUuid());

		SolvelinEngine.getEngine().getStore().getClient(new Store.StoreCallback<Object, Client>() {
			@Override
			public void dataAvailable(Object id, final Client client) {
			
				if (client.isBlocked()) {
					// Set before the dialog is built, so the pending timeout sees it and does not
					// open the ad splash.
					clientFlagRaised = true;
					AlertDialog.Builder ab = new AlertDialog.Builder(SplashActivity.this);
					ab.setMessage(client.getMessage());
					ab.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					// Not cancelable, so Back cannot dismiss the block message and carry on.
					ab.setCancelable(false);
					ab.show();
				}
				// Runs for blocked and unblocked clients alike.
				SolvelinEngine.getEngine().setAdGracePeriodSeconds(client.getGracePeriodSeconds());
			}
		});

		// Let's check if we already have a user or not so that
		// we can send user's favorite team as stat data to the server.
		User user = SolvelinEngine.getEngine().getUser();
		if (user != null) {
			SolvelinEngine.getEngine().sendFavoriteTeam();
		}

		// Close the splash after timeout unless the client is blocked
		startTimeout();

	}

	private void startTimeout() {
		findViewById(R.id.splash).postDelayed(new Runnable() {
			@Override
			public void run() {
				// A splash left with Back opens nothing.
				if (!clientFlagRaised && !isFinishing()) {
					gotoSplashAd();
				}
			}
		}, 5000L);
	}
	
	private void gotoSplashAd() {

		Intent bellemexSplash = new Intent(getApplicationContext(), BellemexSplashActivity.class);
		SolvelinEngine.getEngine().startActivity(bellemexSplash, this, BellemexSplashActivity.class);
		// Finishing takes the splash off the back stack, so Back from the next screen does not
		// return here.
		finish();
		
	}
}
