/*
 * Shares a game to the user's Facebook wall through a feed dialog, and constructing the object
 * starts the share at once. publish looks for a session in a fixed order: the engine's session
 * first, then the SDK's active session if it is opened, and last the cached session. If none is
 * found, it shows a login toast and stops. Otherwise it fills the feed fields from ShareTextHelper
 * and the two team names in the store. A completion listener then reports the outcome with toasts
 * and records a view statistic on success.
 */
package com.solvelin.Solvelin;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.FacebookShareHelper;
import com.solvelin.Solvelin.util.ShareTextHelper;
import com.solvelin.Mestis.R;

/**
 * This class handles posting a message about a game to the user's
 * Facebook wall.
 */
public class FaceBookPublisher {
  /**
   * Package-private, and the share starts as soon as the object is built, so callers only ever
   * write "new FaceBookPublisher(...)".
   */
  FaceBookPublisher(Context context, Game game, boolean isPrediction) {
    publish(context, game, isPrediction);
  }

  public void publish(final Context context, final Game game, final boolean isPrediction) {
    Session session = SolvelinEngine.getEngine().getSession();
    if (session == null) {
      session = Session.getActiveSession();
      // An active session that exists but is not opened is replaced by one restored from the cache
      // rather than used as it is.
      if (session == null || !session.isOpened()) {
        session = Session.openActiveSessionFromCache(context);
        if (session == null) {
          showToast(context.getString(R.string.login_login), context);
          return;
        }
      }
    }

    ShareTextHelper helper = new ShareTextHelper();
    // isPrediction picks which texts and links come back; the title is still a template until its
    // team-name parameters are filled in below.
    FacebookShareHelper fbShare = helper.getTextsAndLinks(isPrediction, game);

    Team homeTeam = SolvelinEngine.getEngine().getStore().getTeam(game.getHomeTeamId());
    Team awayTeam = SolvelinEngine.getEngine().getStore().getTeam(game.getAwayTeamId());

    // Home name comes first and away name second; setTitleTextParams is given them in that order.
    String[] teamNames = new String[] { homeTeam.getName(), awayTeam.getName() };
    String title = helper.setTitleTextParams(fbShare.mTitle, game, teamNames);

    Bundle parameters = new Bundle();
    parameters.putString("name", title);
    parameters.putString("description", fbShare.mText);
    parameters.putString("caption", fbShare.mSubtitle);
    parameters.putString("picture", fbShare.mImageURL);
    parameters.putString("link", fbShare.mImageLink);

    WebDialog.FeedDialogBuilder builder =
        new WebDialog.FeedDialogBuilder(context, session, parameters);

    WebDialog dialog =
        builder
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
              @Override
              public void onComplete(Bundle values, FacebookException error) {
                // A success counts only when a post id comes back; a null error without a post id
                // shows no toast and records nothing.
                if (error == null) {
                  final String postId = values.getString("post_id");
                  if (postId != null) {
                    SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.MatchDetailsView, ViewStatistics.Action.MatchDetailsFBShared, String.valueOf(game.getId()));
                    showToast(context.getString(R.string.publish_succeeded), context);
                  }
                } else if (!(error instanceof FacebookOperationCanceledException)) {
                  showToast(context.getString(R.string.publish_failed), context);
                }
              }
            }).build();
    dialog.show();
  }

  /**
   * Long toast centred horizontally, shared by both outcomes and the missing-login case.
   */
  protected static void showToast(String message, Context context) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
    toast.show();
  }
}
