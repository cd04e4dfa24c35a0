/*
 * Builds the share text for one game and hands it to the official Twitter app, all from inside the
 * constructor. getTweetParsed picks one of eight league templates from the game state and whether
 * game-view text applies, then fills it through ShareTextHelper with the game and both teams'
 * hashtags. tweet searches the installed ACTION_SEND handlers for the Twitter post activity and
 * launches it directly; if none is found or the launch fails, it shows an alert instead.
 */
package com.solvelin.Solvelin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.League;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.util.ShareTextHelper;
import com.solvelin.Mestis.R;

import java.util.List;

public class Tweeter {
	
	private Game mGame;
    private String TAG = "Tweeter";
		
	/**
	 * Constructing the object shares at once; there is nothing to call afterwards.
	 */
	public Tweeter(final Context context, Game game, boolean fromPredictionView) {
		
		mGame = game;
		tweet(context, getTweetParsed(fromPredictionView));
	}

    private String getTweetParsed(boolean fromPredictionView) {
    	// When the store has no league, the text stays empty and is still passed to tweet.
    	String predefinedTweet = "";
		League league  = SolvelinEngine.getEngine().getStore().getLeague();
    
		if (league != null) {
			int state = mGame.getState();
			
			String ownPredictedHome = null;
			String ownPredictedAway = null;
			
			// Without an own prediction, both strings stay null, and ShareTextHelper decides from
			// those nulls and fromPredictionView which template set to use.
			if (mGame.getOwnPrediction() != null) {
	  			ownPredictedHome = String.valueOf(mGame.getOwnPrediction().getHomeTeamPoint());
	  			ownPredictedAway = String.valueOf(mGame.getOwnPrediction().getAwayTeamPoint());
			}

			ShareTextHelper textHelper = new ShareTextHelper();
			boolean useGameViewTweetTexts = textHelper.useGameViewText(fromPredictionView, ownPredictedHome, ownPredictedAway);
	
      		// State 0 uses the planned templates only while the game is more than two hours away.
      		// A state 0 game within two hours falls through to the last else and gets the
      		// prediction templates.
      		if (state == 0 && !mGame.isPlayedIn2Hours()) {
      			if (useGameViewTweetTexts) {
      				predefinedTweet = league.getTwGamePlanned();
      			}
      			else {
      				predefinedTweet = league.getTwPredictionPlanned();
      			}
      		}
      		else if (state == 1) {
      			if (useGameViewTweetTexts) {
      				predefinedTweet = league.getTwGameActive();
      			}
      			else {
      				predefinedTweet = league.getTwPredictionActive();
      			}
      		}
      		else if (state == 2 || state == 3) {
      			if (useGameViewTweetTexts) {
      				predefinedTweet = league.getTwGameClosed();
      			}
      			else {
      				predefinedTweet = league.getTwPredictionClosed();
      			}
      		}
      		else {
      			if (useGameViewTweetTexts) {
      				predefinedTweet = league.getTwGamePrediction();
      			}
      			else {
      				predefinedTweet = league.getTwPredictionPrediction();      				
      			}
      		}
      		
      		predefinedTweet = textHelper.setTitleTextParams(predefinedTweet, mGame, getTeamHashtags(mGame));

		}
		return predefinedTweet;
	}
    
    /**
     * Returns the home team's hashtag at index 0 and the away team's at index 1. Both teams must
     * be found in the store, because their results are dereferenced.
     */
    static String[] getTeamHashtags(Game game) {
		Team home  = SolvelinEngine.getEngine().getStore().getTeam(game.getHomeTeamId());
		Team away  = SolvelinEngine.getEngine().getStore().getTeam(game.getAwayTeamId());
		String[] hashtags = new String[2];
		hashtags[0] = home.getTwitterHashtag();
		hashtags[1] = away.getTwitterHashtag();
		return hashtags;
	}
	
  private void tweet(final Context context, String text) {
		try {
	        Intent share = new Intent(Intent.ACTION_SEND);
	        share.putExtra(Intent.EXTRA_TEXT, text);
	        share.setType("text/plain");
	        
	        PackageManager manager = context.getPackageManager();
	        // Lists every activity that accepts plain-text ACTION_SEND and picks the Twitter post
	        // activity by its class name alone.
	        List<ResolveInfo> list = manager.queryIntentActivities(share, 0);
	        int len = list.size();
	        for (int i = 0; i < len; i++) {
	            final ResolveInfo app = list.get(i);
	
	            if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
	                ActivityInfo activity = app.activityInfo;
	                // Builds an explicit component from the match's package and class, so only
	                // that activity receives the share.
	                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
	                Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.addCategory(Intent.CATEGORY_LAUNCHER);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                intent.setComponent(name);
	                intent.putExtra(Intent.EXTRA_TEXT, text);
	
                    SolvelinEngine.getEngine().startActivity(intent, context, null);

                    // Returning here skips the alert below, which is reached only when no activity
                    // matched or the launch threw ActivityNotFoundException.
                    return;
	            }
	        }
		} catch (ActivityNotFoundException e){
			// Intent to twitter failed
		}

	    // Shows a non-cancelable dialog asking for the official Twitter client; its single OK
	    // button only dismisses it.
	    AlertDialog.Builder adb=new AlertDialog.Builder(context);
	    adb.setMessage(context.getString(R.string.error_install_official_twitter_client_to_tweet));
	    adb.setCancelable(false);
	    adb.setNeutralButton(R.string.ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	    adb.show();
	}
}
