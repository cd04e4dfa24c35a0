/*
 * Robolectric tests of MainActivity's tab stacks, navigation callbacks, ads, error dialogs and
 * activity results, each run on the screen that MainScreenBase starts before every test. The tests
 * call MainActivity's listener methods directly and then call settle to let queued work run. They
 * read the top fragment with shown and the title with header. Ad and statistics checks go through
 * statSent, which pushes out the statistics batch and searches what the backend received.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen as the app starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenBase {
    // ---- tabs ---------------------------------------------------------------------------------

    @Test
    public void eachTabKeepsItsOwnStack() {
        // The app opens on the games tab.
        assertTrue(shown() instanceof GamesTabFragment);
        assertEquals("Games", header());
        // Selecting a game pushes its detail onto the games tab's own stack.
        main.onGameSelected(game(5));
        settle();
        assertTrue(shown() instanceof GameDetailFragment);

        // Switching to the teams tab shows that tab's root, not the game detail.
        tabs().setCurrentTab(1);
        settle();
        assertTrue(shown() instanceof TeamsTabFragment);
        assertEquals("Teams", header());
        main.onTeamSelected(team(1));
        settle();
        assertTrue(shown() instanceof TeamDetailFragment);

        tabs().setCurrentTab(0);
        settle();
        assertTrue("the games tab kept its detail", shown() instanceof GameDetailFragment);
        // Back pops only the games tab's stack, back to its root.
        main.onBackPressed();
        settle();
        assertTrue(shown() instanceof GamesTabFragment);

        tabs().setCurrentTab(1);
        settle();
        assertTrue(shown() instanceof TeamDetailFragment);
        tabs().setCurrentTab(1);
        settle();
        assertTrue("choosing the tab again returns to its root", shown() instanceof TeamsTabFragment);
        // With the teams tab at its root, back has nothing left to pop and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsButtonShowsOnTheGamesRootAndOpensSettings() {
        // The button is visible on the games root and opens SettingsActivity for a result.
        View settings = main.findViewById(R.id.settings_button);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // On the statistics tab the same button is hidden, so its visibility follows the shown
        // fragment.
        tabs().setCurrentTab(2);
        settle();
        assertTrue(shown() instanceof StatisticsTabFragment);
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void selectionsOpenTheirScreens() {
        TeamSeason team = team(1);
        // Each row pairs an action with the exact fragment class it must show. The steps run in
        // order on one stack, so the news item opened last lies on top of the team news.
        Object[][] steps = {
                {(Runnable) () -> main.onGamePredictionPressed(game(5)), GamePredictionFragment.class},
                {(Runnable) () -> main.onRosterSelected(team), TeamPlayersFragment.class},
                {(Runnable) () -> main.onPlayerSelected(SolvelinEngine.getEngine().getStore().getMvpsForTeam(team, 1).get(0)), PlayerCardFragment.class},
                {(Runnable) () -> main.onTeamNewsSelected(team), NewsTabFragment.class},
                {(Runnable) () -> main.onNewsItemSelected(item(), null), NewsItemFragment.class},
        };
        // Runs each action, lets the fragment transaction finish, then compares classes with
        // getClass, so a subclass would not pass.
        for (Object[] step : steps) {
            ((Runnable) step[0]).run();
            settle();
            assertEquals(step[1], shown().getClass());
        }
        // The news item fragment receives the RSSItem from item() as a Parcelable argument under
        // the key newsitem.
        assertEquals("T", shown().getArguments().<RSSItem>getParcelable("newsitem").getTitle());
        assertNotNull("the page's white text has a dark frame", main.findViewById(R.id.team_logo_background).getBackground());
        // Back returns to the team news, which keeps team id 1 as a long argument under the key
        // team.
        main.onBackPressed();
        settle();
        assertEquals(1L, shown().getArguments().getLong("team"));
        assertEquals("News", header());
    }

    // ---- ads ----------------------------------------------------------------------------------

    @Test
    public void theOwnAdOfTheTypeShowsAndOpensItsLink() {
        // Ad type teams_2 is set on the team details view with description 2. The ad's click
        // listener is attached later, so the code waits for it before clicking.
        main.adTypeChanged(Ad.Type.fromString("teams_2"), ViewStatistics.ViewTransition.TeamDetailsView, "2");
        View internalAd = main.findViewById(R.id.internal_ad);
        assertTrue(Screens.runUntil(10000, internalAd::hasOnClickListeners));
        assertNotNull(((android.widget.ImageView) internalAd).getDrawable());
        internalAd.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The click opens the ad's click link with ACTION_VIEW.
        assertEquals("http://127.0.0.1:8642/ads/click/2", open.getDataString());
        // Both the showing and the click are reported as statistics, each carrying the description
        // 2.
        assertTrue(statSent(ViewStatistics.ViewTransition.TeamDetailsView, ViewStatistics.Action.AdShown, "2"));
        assertTrue(statSent(ViewStatistics.ViewTransition.TeamDetailsView, ViewStatistics.Action.AdClicked, "2"));

        // Type teams_3 has no own ad, so the image must be cleared rather than left over from
        // teams_2.
        main.adTypeChanged(Ad.Type.fromString("teams_3"), ViewStatistics.ViewTransition.TeamDetailsView, "3");
        settle();
        assertNull("no own ad of that type", ((android.widget.ImageView) internalAd).getDrawable());
    }

    @Test
    public void aClickedAdOpensItsLink() {
        // An ad built by hand with an id and a redirect link is enough for onAdClicked; nothing
        // about the ad is loaded from the backend.
        Ad ad = new Ad();
        ad.setId(7);
        ad.setRedirectUrl("http://127.0.0.1:8642/ads/click/7");
        main.onAdClicked(ad, ViewStatistics.ViewTransition.TeamDetailsNewsView);
        assertEquals("http://127.0.0.1:8642/ads/click/7", shadowOf(main).getNextStartedActivity().getDataString());
        // The click statistic carries the ad id, 7, as its description.
        assertTrue(statSent(ViewStatistics.ViewTransition.TeamDetailsNewsView, ViewStatistics.Action.AdClicked, "7"));
    }

    @Test
    public void theBottomAdRunsWithTheScreensSid() {
        com.bellemex.widget.SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        // The games tab may start with either the current or the upcoming sid, and both are
        // accepted.
        assertTrue(bottom.getSid().equals(main.getString(R.string.games_current_bottom_advert_sid))
                || bottom.getSid().equals(main.getString(R.string.games_upcoming_bottom_advert_sid)));
        tabs().setCurrentTab(3);
        settle();
        // The news tab switches the same bottom ad to the news sid.
        assertEquals(main.getString(R.string.news_bottom_advert_sid), bottom.getSid());
        // Hiding the bottom ad hides its whole frame, not only the ad view.
        main.setBottomAdVisibility(View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_ad_frame).getVisibility());
    }

    // ---- errors -------------------------------------------------------------------------------

    DialogFragment dialog(String tag) {
        // Finds a dialog by its fragment tag, or returns null when none is added.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void networkAndDataErrorsShowDialogsUntilTheNetworkWorks() {
        // With the backend down, a forced update must bring up both the data dialog and the
        // network dialog.
        standIns.down = true;
        try {
            SolvelinEngine.getEngine().updateData(true);
            assertTrue(Screens.runUntil(10000, () -> dialog("dataDialog") != null));
            assertNotNull(dialog("networkDialog"));
        } finally {
            standIns.down = false;
        }
        // The request count taken before the retry, so the retry's own requests can be seen.
        int before = standIns.requests.size();
        ((android.app.AlertDialog) dialog("dataDialog").getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the data dialog's positive button retries the sync. With the backend answering
        // again, both dialogs go away and more requests have been made.
        assertTrue("the retry syncs again", Screens.runUntil(10000, () -> dialog("networkDialog") == null));
        assertNull(dialog("dataDialog"));
        assertTrue(standIns.requests.size() > before);
    }

    // ---- results ------------------------------------------------------------------------------

    @Test
    public void loggingOutInSettingsReturnsToTheWelcomeScreen() {
        // A signed-in user is needed so that the logout has something to clear.
        signIn();
        main.findViewById(R.id.settings_button).performClick();
        // Result code 323 from settings is handled as a logout: the user is cleared,
        // WelcomeActivity is started and the main screen finishes.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 323, null);
        assertNull(SolvelinEngine.getEngine().getUser());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signingInFromThePredictionShowsItSignedIn() {
        // Game 6's prediction, opened with no user, dims the area above it and offers a sign-in
        // button.
        main.onGamePredictionPressed(game(6));
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dimmed_view_up).getVisibility());
        View close = main.findViewById(R.id.close_prediction);
        // getLocationInWindow fills x at index 0 and y at index 1. The button's top y plus its
        // height must not pass the decor view's height.
        int[] at = new int[2];
        close.getLocationInWindow(at);
        assertTrue("the Close button lies within the window",
                close.getHeight() > 0 && at[1] + close.getHeight() <= main.getWindow().getDecorView().getHeight());
        main.findViewById(R.id.sign_in).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The user is set straight into the engine and then a cancelled result is delivered. The
        // prediction must still come back signed in, with the dimming gone, although the result
        // code is RESULT_CANCELED.
        signIn();
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(shown() instanceof GamePredictionFragment);
        assertEquals(View.GONE, main.findViewById(R.id.dimmed_view_up).getVisibility());
        // Back then leaves the prediction and returns to the games root.
        main.onBackPressed();
        settle();
        assertTrue(shown() instanceof GamesTabFragment);
    }
}
