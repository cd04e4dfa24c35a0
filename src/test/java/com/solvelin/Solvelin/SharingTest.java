/*
 * Exercises sharing on the main activity inherited from MainScreenBase. Tests open a game through
 * onGameSelected, click the share logos, and then inspect what was started, shown or toasted. For
 * Twitter, a resolve entry is registered for the Twitter post activity, and the text extra of the
 * next started intent is read. For Facebook, the test clicks a button in the feed dialog; the
 * session state set before that click decides which toast appears. settle, game, signIn, statSent
 * and main come from the base class.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.ViewStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tweets in the game detail, and sharing a game or a prediction to Twitter and Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends MainScreenBase {
    private void openDetail(long gameId) {
        // Settling lets queued work finish before the test looks up the detail views.
        main.onGameSelected(game(gameId));
        settle();
    }

    private void installTwitterApp() {
        // Registers the Twitter post activity as a handler for a plain-text SEND intent, so the
        // app's lookup for a Twitter client finds it.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "").setType("text/plain");
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.name = "com.twitter.android.PostActivity";
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.applicationInfo = new ApplicationInfo();
        twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(send, twitter);
    }

    private String tweeted() {
        // Consumes the next started intent. A second call returns the one after it, or null.
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"), post.getComponent());
        return post.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog shownDialog() {
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or the latest one is already dismissed, so an old
        // dialog is never taken for a new one.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void theCommentsTabListsTheTeamsTweets() {
        openDetail(5);
        main.findViewById(R.id.game_comments_text).performClick();
        ListView tweets = main.findViewById(R.id.game_details_comments_list);
        // The list has an adapter only after the tweets have loaded, so the test waits up to ten
        // seconds for one.
        assertTrue(Screens.runUntil(10000, () -> tweets.getAdapter() != null));
        // Game 5 must give exactly three tweets for the query named in the message.
        assertEquals("#kotkat or #sudet", 3, tweets.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.comments_no_comments).getVisibility());
        View first = tweets.getAdapter().getView(0, null, tweets);
        assertEquals("Kotkafani", ((TextView) first.findViewById(R.id.tweeter)).getText().toString());
        ImageView photo = first.findViewById(R.id.tweeter_photo);
        // The tweeter photo arrives later than the row, so its drawable is polled rather than
        // checked at once.
        assertTrue(Screens.runUntil(10000, () -> photo.getDrawable() != null));

        // Back leaves the detail so game 6 opens its own detail view.
        main.onBackPressed();
        openDetail(6);
        main.findViewById(R.id.game_comments_text).performClick();
        assertTrue("#karhut or #haukat has none", Screens.runUntil(10000,
                () -> main.findViewById(R.id.comments_no_comments).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aTweetFillsTheLeaguesTemplateForTheGamesState() {
        installTwitterApp();
        openDetail(5);
        main.findViewById(R.id.twitterLogo).performClick();
        String text = tweeted();
        assertTrue(text, text.contains("#kotkat - #sudet"));
        assertTrue(text, text.startsWith("#Solvelin #mestis Tilanne pelissä"));
        assertTrue(text, text.contains("ennusti 3-1"));
        // No '$' may remain in the text, so every template marker must have been filled.
        assertFalse(text, text.contains("$"));
    }

    @Test
    public void withoutTheTwitterAppTheDialogAsksToInstallIt() {
        openDetail(5);
        main.findViewById(R.id.twitterLogo).performClick();
        AlertDialog ask = shownDialog();
        assertEquals(main.getString(R.string.error_install_official_twitter_client_to_tweet), shadowOf(ask).getMessage().toString());
        // The install prompt must not also launch anything.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private void shareOnFacebook(int button) {
        main.findViewById(R.id.facebookLogo).performClick();
        AlertDialog feed = shownDialog();
        assertNotNull(feed);
        feed.getButton(button).performClick();
        settle();
    }

    @Test
    public void aFacebookPostGivesTheSuccessToastAndStatistic() {
        // An open active session makes the share show the feed dialog instead of the login toast.
        Session.openActiveSession(main);
        openDetail(5);
        shareOnFacebook(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.publish_succeeded), ShadowToast.getTextOfLatestToast());
        // The statistic records the game id as the string "5".
        assertTrue(statSent(ViewStatistics.ViewTransition.MatchDetailsView, ViewStatistics.Action.MatchDetailsFBShared, "5"));
    }

    @Test
    public void aCancelGivesNoToastAndAnErrorTheFailureToast() {
        Session session = Session.openActiveSession(main);
        openDetail(5);
        // Clears toasts left from opening the detail, so the null check sees only what the cancel
        // did.
        ShadowToast.reset();
        shareOnFacebook(DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowToast.getTextOfLatestToast());

        shareOnFacebook(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.publish_succeeded), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.facebookLogo).performClick();
        AlertDialog feed = shownDialog();
        // Closing the session after the dialog is shown but before its button is pressed sends the
        // publish down the failure path.
        session.closeAndClearTokenInformation();
        // The engine is handed the closed session, so the publish uses it.
        SolvelinEngine.getEngine().setSession(session);
        feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(main.getString(R.string.publish_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutASessionTheToastAsksToLogIn() {
        Session active = Session.getActiveSession();
        // Closes any session left open earlier in this process, so the share meets no session at
        // all.
        if (active != null) active.closeAndClearTokenInformation();
        SolvelinEngine.getEngine().setSession(null);
        openDetail(5);
        main.findViewById(R.id.facebookLogo).performClick();
        settle();
        assertEquals(main.getString(R.string.login_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePredictionIsSavedAndSharedFromItsScreen() {
        signIn();
        installTwitterApp();
        Session.openActiveSession(main);
        main.onGamePredictionPressed(game(6));
        settle();
        // Four home presses and one visitor press must end as 3-0, both in the stored prediction
        // and in the tweet.
        for (int i = 0; i < 4; i++) main.findViewById(R.id.plus_button_home).performClick();
        main.findViewById(R.id.plus_button_visitor).performClick();
        main.findViewById(R.id.tweet_prediction).performClick();
        // The store is keyed by game id and user name, and it is read after the tweet click.
        assertEquals(3, SolvelinEngine.getEngine().getStore().getGamePrediction(6, "matti@example.com").getHomeTeamPoint());
        String text = tweeted();
        assertTrue(text, text.contains("Ennustan lopputulosta #karhut - #haukat 3-0"));

        // The prediction screen's Facebook share uses the same feed dialog and success toast as
        // the game detail.
        main.findViewById(R.id.share_prediction_to_fb).performClick();
        AlertDialog feed = shownDialog();
        feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(main.getString(R.string.publish_succeeded), ShadowToast.getTextOfLatestToast());
    }
}
