/*
 * Robolectric tests that open each part of the main screen and check what it shows with the data
 * the StandIns backend serves. They cover the games list and calendar, game detail tabs,
 * prediction, teams, roster, player cards, statistics, news, settings and some single components.
 * The tests build on MainScreenBase for setup and lookups. They step the date by touching the date
 * button or calling onSwipe, call backend.advance to move the live game on, and read the texts on
 * screen with Screens.texts.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Solvelin.view.components.GameEventsComponent;
import com.solvelin.Solvelin.view.components.NewsAdapter;
import com.solvelin.Solvelin.view.components.PushButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Each screen of the main screen with the backend stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends MainScreenBase {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private String dateShown() {
        return ((TextView) main.findViewById(R.id.games_calendar_date)).getText().toString();
    }

    private static String date(int daysFromNow) {
        // Formats a day a number of days from now, the same way the calendar shows it. DAY is a
        // long, so daysFromNow * DAY is computed in long; for example, -1 gives yesterday.
        return StringUtil.formatDateWeekday(System.currentTimeMillis() + daysFromNow * DAY);
    }

    private void touchDateButton(boolean right) {
        View button = main.findViewById(R.id.games_calendar_date);
        // A touch two pixels in from the right edge steps forward and two in from the left steps
        // back; y = 5 keeps the touch inside the button.
        float x = right ? button.getWidth() - 2 : 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; settle then lets the new day
        // load.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        settle();
    }

    private List<String> texts() {
        return Screens.texts(main);
    }

    @Test
    public void gamesListShowsEachGameByItsState() {
        assertEquals(date(0), dateShown());
        List<String> today = texts();
        Game live = game(5);
        // Either the formatted state of the live game or any text starting with Period passes, so
        // the check does not depend on the exact clock value.
        assertTrue(today.contains(main.getString(R.string.overview_game_state, live.getPeriodCalculatedFromGameTime(), live.getTimePlayedString()))
                || today.stream().anyMatch(t -> t.startsWith("Period ")));
        assertTrue(today.contains(live.getLastEventString()));
        // The game that starts soon shows the prediction prompt instead of a score.
        assertTrue("the game starting soon asks for a prediction", today.contains(main.getString(R.string.game_status_solvelin_predict)));
        // One step back shows yesterday's closed game with its 2-0 score.
        touchDateButton(false);
        List<String> yesterday = texts();
        assertEquals(date(-1), dateShown());
        assertTrue(yesterday.contains(main.getString(R.string.game_status_closed)));
        assertTrue(yesterday.contains("2-0"));
    }

    @Test
    public void dateButtonAndSwipesStepThroughGameDays() {
        // A right tap moves from today to the next day shown, which with this data is two days
        // ahead. The swipes then go on to four days ahead and back to two.
        touchDateButton(true);
        assertEquals(date(2), dateShown());
        ((GamesTabFragment) shown()).onSwipe(2, 2000f, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        settle();
        assertEquals(date(4), dateShown());
        ((GamesTabFragment) shown()).onSwipe(1, 2000f, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        settle();
        assertEquals(date(2), dateShown());
        View button = main.findViewById(R.id.games_calendar_date);
        long t = SystemClock.uptimeMillis();
        float middle = button.getWidth() / 2f;
        // A lone ACTION_UP in the middle, with no down before it, is enough to return to today.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, middle, 5, 0));
        settle();
        assertEquals("the middle goes back to today", date(0), dateShown());
    }

    @Test
    public void liveRowsUpdateByPolling() {
        // The live game's last event text, taken before the backend moves the game on.
        String before = game(5).getLastEventString();
        assertTrue(texts().contains(before));
        // advance(700) moves the backend's live game on. Through polling alone, the list must drop
        // the old text within the 30000 limit.
        standIns.backend.advance(700);
        assertTrue(Screens.runUntil(30000, () -> !texts().contains(before)));
    }

    @Test
    public void theBottomAdFollowsTheDayShown() {
        com.bellemex.widget.SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        // Today uses the current sid and a later day the upcoming sid. From the upcoming day two
        // steps back are needed to reach a past day and its past sid.
        assertEquals(main.getString(R.string.games_current_bottom_advert_sid), bottom.getSid());
        touchDateButton(true);
        assertEquals(main.getString(R.string.games_upcoming_bottom_advert_sid), bottom.getSid());
        touchDateButton(false);
        touchDateButton(false);
        assertEquals(main.getString(R.string.games_past_bottom_advert_sid), bottom.getSid());
    }

    @Test
    public void gameDetailShowsItsFourTabsAndOwnPrediction() {
        signIn();
        // A prediction for game 5 is put into the store so the detail can show it as the user's
        // own, 3 and 1.
        SolvelinEngine.getEngine().getStore().updateGamePrediction(new GamePrediction("matti@example.com", 5, 3, 1, 1, 3, true));
        // Going to another tab and back makes the games list show again before the row is clicked.
        tabs().setCurrentTab(1);
        tabs().setCurrentTab(0);
        settle();
        ListView list = main.findViewById(R.id.game_overview_list);
        // The rows before the header count are not games, so the search for game 5 starts after
        // them.
        int row = list.getHeaderViewsCount();
        while (((Game) list.getAdapter().getItem(row)).getId() != 5) row++;
        // The click opens the detail, whose header joins the two team names with a hyphen.
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
        assertEquals("Pohjan Kotkat-Saaren Sudet", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        assertEquals(main.getString(R.string.prediction_game_state, 3L, 1L), ((TextView) main.findViewById(R.id.oma_veikkaus)).getText().toString());
        assertTrue(((ListView) main.findViewById(R.id.game_event_list)).getAdapter().getCount() > 0);

        // The players tab shows lineup 4.
        main.findViewById(R.id.game_players_text).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lineup_4).getVisibility());

        // The preview tab gets its adapter only after its news has loaded, so the code waits
        // before counting two items.
        main.findViewById(R.id.game_preview_text).performClick();
        assertTrue(Screens.runUntil(10000, () -> ((ListView) main.findViewById(R.id.preview_news_list)).getAdapter() != null));
        assertEquals(2, ((ListView) main.findViewById(R.id.preview_news_list)).getAdapter().getCount());

        main.findViewById(R.id.game_comments_text).performClick();
        settle();
        assertTrue(main.findViewById(R.id.game_details_comments_list) != null);
        // The comments label takes the selected-tab color, which marks it as the active one of the
        // four tabs.
        assertEquals(main.getResources().getColor(R.color.tab_selected_text_color),
                ((TextView) main.findViewById(R.id.game_comments_text)).getCurrentTextColor());
    }

    @Test
    public void predictionStaysWithinZeroToNineAndIsSavedOnLeaving() {
        signIn();
        main.onGamePredictionPressed(game(6));
        settle();
        View plusHome = main.findViewById(R.id.plus_button_home);
        // Eleven presses would pass 9, so home stops at 9; the single minus then leaves 8.
        for (int i = 0; i < 11; i++) plusHome.performClick();
        main.findViewById(R.id.minus_button_home).performClick();
        main.findViewById(R.id.minus_button_visitor).performClick();
        main.findViewById(R.id.plus_button_visitor).performClick();
        TextView home = main.findViewById(R.id.number_box_home).findViewById(R.id.number);
        TextView away = main.findViewById(R.id.number_box_visitor).findViewById(R.id.number);
        assertEquals("8", home.getText().toString());
        assertEquals("0", away.getText().toString());

        // Another game's prediction opened in another tab leaves this one with its own game.
        tabs().setCurrentTab(1);
        // Opening game 5's prediction from the teams tab must leave the prediction on the games
        // tab with its own game, 6.
        main.onGamePredictionPressed(game(5));
        settle();
        tabs().setCurrentTab(0);
        settle();
        // One more plus takes home from 8 to 9.
        main.findViewById(R.id.plus_button_home).performClick();

        // Leaving with back saves the prediction in the store. It is also sent to the backend,
        // keyed by the user name, a hyphen and the game id.
        main.onBackPressed();
        settle();
        GamePrediction saved = SolvelinEngine.getEngine().getStore().getGamePrediction(6, "matti@example.com");
        assertEquals(9, saved.getHomeTeamPoint());
        assertEquals(0, saved.getAwayTeamPoint());
        assertTrue(Screens.runUntil(10000, () -> standIns.backend.predictions.containsKey("matti@example.com-6")
                && standIns.backend.predictions.get("matti@example.com-6").get("home_team_point").getAsLong() == 9));
    }

    @Test
    public void teamsListPutsTheFavouriteFirstThenByFans() {
        signIn();
        User user = SolvelinEngine.getEngine().getUser();
        // Team 4 becomes the favourite. With an ad grace period of 0, the top ad is in place by
        // the time the list is checked.
        user.setFavoriteTeam(4);
        SolvelinEngine.getEngine().setUser(user);
        SolvelinEngine.getEngine().setAdGracePeriodSeconds(0);
        tabs().setCurrentTab(1);
        settle();
        ListAdapter teams = ((ListView) main.findViewById(R.id.teams_list)).getAdapter();
        long[] order = new long[4];
        // The teams are the last four adapter items; i + count - 4 skips anything placed before
        // them.
        for (int i = 0; i < 4; i++) order[i] = ((TeamSeason) teams.getItem(i + teams.getCount() - 4)).getTeamId();
        // The favourite comes first, and the rest follow in the order the test name gives, by
        // fans.
        assertEquals("[4, 1, 2, 3]", java.util.Arrays.toString(order));
        assertTrue(texts().contains(main.getString(R.string.team_overview_position, 4L, 18L)));
        // The top ad heads the list; a tap on it opens no team.
        ListView list = main.findViewById(R.id.teams_list);
        assertEquals(1, list.getHeaderViewsCount());
        // Position 0 is the ad header, and clicking it must leave the teams list shown.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shown() instanceof TeamsTabFragment);
    }

    @Test
    public void teamPageShowsTopScorersAndLinks() {
        TeamSeason team = team(1);
        main.onTeamSelected(team);
        settle();
        // The store's three top scorers of the team are the reference for the names and points
        // shown; the points are shown with a p suffix.
        List<PlayerSeason> top = SolvelinEngine.getEngine().getStore().getMvpsForTeam(team, 3);
        assertEquals(top.get(0).getPlayerName(), ((TextView) main.findViewById(R.id.team_first_scorer_name)).getText().toString());
        assertEquals(top.get(2).getTotalPoints() + "p", ((TextView) main.findViewById(R.id.team_third_scorer_points)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.team_details_next_game)).getText().toString().contains("Pohjan Kotkat"));
        main.findViewById(R.id.team_first_scorer).performClick();
        settle();
        assertTrue(shown() instanceof PlayerCardFragment);
        main.onBackPressed();
        settle();
        // The next-game link leads to that game's detail.
        main.findViewById(R.id.team_details_next_game_link).performClick();
        settle();
        assertTrue(shown() instanceof GameDetailFragment);
    }

    @Test
    public void rosterIsSplitByPositionAndOpensPlayerCards() {
        main.onRosterSelected(team(1));
        // The roster fills its grids later, so the code waits for the goalie grid and its adapter.
        assertTrue(Screens.runUntil(10000, () -> main.findViewById(R.id.team_info_gridview_goalies) != null
                && ((GridView) main.findViewById(R.id.team_info_gridview_goalies)).getAdapter() != null));
        // The backend's roster for team 1 has six forwards, four defenders and one goalie.
        assertEquals(6, ((GridView) main.findViewById(R.id.team_info_gridview_forwards)).getAdapter().getCount());
        assertEquals(4, ((GridView) main.findViewById(R.id.team_info_gridview_defense)).getAdapter().getCount());
        GridView goalies = main.findViewById(R.id.team_info_gridview_goalies);
        assertEquals(1, goalies.getAdapter().getCount());
        // getView builds a row for the click, because the grid may not have laid out any children
        // yet.
        goalies.performItemClick(goalies.getAdapter().getView(0, null, goalies), 0, 0);
        settle();
        assertTrue(shown() instanceof PlayerCardFragment);
        // A goalie's card shows saves and hides goals scored; a forward's card below does the
        // reverse.
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_saves).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.player_goals_scored).getVisibility());
        main.onBackPressed();
        settle();
        GridView forwards = main.findViewById(R.id.team_info_gridview_forwards);
        forwards.performItemClick(forwards.getAdapter().getView(0, null, forwards), 0, 0);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.player_saves).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_goals_scored).getVisibility());
    }

    @Test
    public void statisticsShowStandingsAndOpenTheLandscapeTable() {
        tabs().setCurrentTab(2);
        settle();
        LinearLayout rows = main.findViewById(R.id.standings_container);
        int teamRows = 0;
        // Counts only children that contain a team name, so rows of any other kind are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.standings_team_name) != null) teamRows++;
        }
        assertEquals(4, teamRows);
        TextView first = rows.getChildAt(0).findViewById(R.id.standings_team_name);
        // 0xffff0000 is opaque red in ARGB.
        assertEquals("a team with predicted games unplayed is red", 0xffff0000, first.getCurrentTextColor());
        main.findViewById(R.id.statistics_button_more_standings).performClick();
        Intent landscape = shadowOf(main).getNextStartedActivity();
        assertEquals(LandscapeStandingsActivity.class.getName(), landscape.getComponent().getClassName());
        // The started intent is built into the landscape activity so that its own table can be
        // checked.
        LandscapeStandingsActivity table = Robolectric.buildActivity(LandscapeStandingsActivity.class, landscape).setup().get();
        assertTrue(Screens.runUntil(10000, () -> ((LinearLayout) table.findViewById(R.id.standings_container)).getChildCount() > 0));
        // Child 1 holds the first team, at position 1, and the landscape table shows the won
        // column.
        View row = ((LinearLayout) table.findViewById(R.id.standings_container)).getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.standings_team_won).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.standings_team_pos)).getText().toString());
    }

    @Test
    public void newsShowsTheLeagueFeedAndTeamNewsWithTheTeamsAds() {
        tabs().setCurrentTab(3);
        settle();
        ListView list = main.findViewById(android.R.id.list);
        int headers = list.getHeaderViewsCount();
        // Five league feed items come after the list headers.
        assertEquals(5, list.getAdapter().getCount() - headers);
        // Clicking the first item after the headers opens its link with a view intent.
        list.performItemClick(list.getChildAt(headers), headers, 0);
        assertEquals("http://127.0.0.1:8642/news/league-12.html", shadowOf(main).getNextStartedActivity().getDataString());

        main.onTeamNewsSelected(team(1));
        // Team news loads later; four items are expected after the headers.
        assertTrue(Screens.runUntil(10000, () -> {
            ListView l = main.findViewById(android.R.id.list);
            return l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() == 4;
        }));
        ListView teamNews = main.findViewById(android.R.id.list);
        // The last item is an ad row that wraps ad 5, so the team's ad is placed in the feed.
        Object last = teamNews.getAdapter().getItem(teamNews.getAdapter().getCount() - 1);
        assertTrue(last instanceof NewsAdapter.AdRSSItem);
        assertEquals(5, ((NewsAdapter.AdRSSItem) last).getAd().getId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.internal_ad).getVisibility());
    }

    @Test
    public void aNewsItemShowsAsAPage() {
        // team(1) waits until the team seasons are loaded; the item is then opened with the
        // store's team 1.
        main.onNewsItemSelected(item(), team(1) != null ? SolvelinEngine.getEngine().getStore().getTeam(1) : null);
        settle();
        WebView page = main.findViewById(R.id.news_content_view);
        // The page's HTML is read from the last loadDataWithBaseURL call. The title is wrapped in
        // h2 and the description is kept as given.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>T</h2>"));
        assertTrue(html.contains("<p>text</p>"));
        assertEquals(main.getString(R.string.header_news_item_fragment), ((TextView) main.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void settingsShowTheNameAndSetTheFavouriteTeam() {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("matti@example.com", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        GridView grid = settings.findViewById(R.id.team_selector_grid);
        assertTrue(Screens.runUntil(10000, () -> grid.getAdapter() != null));
        // A team season whose team the store lacks still gets a cell.
        android.database.sqlite.SQLiteDatabase db = settings.openOrCreateDatabase("solvelin", 0, null);
        db.delete("team", "id = ?", new String[]{String.valueOf(((TeamSeason) grid.getAdapter().getItem(3)).getTeamId())});
        db.close();
        assertNotNull(grid.getAdapter().getView(3, null, grid));
        long teamId = ((TeamSeason) grid.getAdapter().getItem(1)).getTeamId();
        // Tapping a cell makes that cell's team the user's favourite.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(teamId, SolvelinEngine.getEngine().getUser().getFavoriteTeam());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("a second tap clears it", Long.MIN_VALUE, SolvelinEngine.getEngine().getUser().getFavoriteTeam());
        // The selection is reported as a statistic; a null description accepts any description.
        assertTrue(statSent(ViewStatistics.ViewTransition.SettingsFavoriteTeamSelected, ViewStatistics.Action.NoAction, null));
    }

    @Test
    public void theRosterShowsTheTeamsOwnAd() {
        main.onRosterSelected(team(1));
        View internalAd = main.findViewById(R.id.internal_ad);
        assertTrue(Screens.runUntil(10000, internalAd::hasOnClickListeners));
        internalAd.performClick();
        // The roster of team 1 shows own ad 3, which opens its click link.
        assertEquals("http://127.0.0.1:8642/ads/click/3", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEventRowOfNoKnownTeamShowsNoLogo() {
        // A goal of team 1 and a penalty of team 999; row 0 is expected to get a logo.
        GameEventsComponent events = new GameEventsComponent(main);
        Event goal = new Event();
        goal.setType(Event.Type.Goal.toInt());
        goal.setTeamId(1);
        Event penalty = new Event();
        penalty.setType(Event.Type.Penalty.toInt());
        penalty.setTeamId(999);
        events.setEvents(java.util.Arrays.asList(penalty, goal));
        View row = events.getAdapter().getView(0, null, events);
        android.widget.ImageView logo = row.findViewById(R.id.event_logo);
        assertTrue(Screens.runUntil(10000, () -> logo.getDrawable() != null));
        // Reusing the same row view for the other row must clear the old logo rather than keep it.
        events.getAdapter().getView(1, row, events);
        // A short wait, so that a late logo load would have had time to show up.
        Screens.runUntil(1000, () -> false);
        assertNull(logo.getDrawable());
    }

    @Test
    public void aPressedPushButtonKeepsItsStateBackground() {
        PushButton button = new PushButton(main);
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        // Red for the pressed state, grey for every other state.
        states.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(0xffcc0000));
        states.addState(new int[0], new android.graphics.drawable.ColorDrawable(0xff888888));
        button.setBackgroundDrawable(states);
        // After a down touch the background must still be the state list, not replaced by one of
        // its colors.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(button.getBackground() instanceof android.graphics.drawable.StateListDrawable);
    }

    @Test
    public void liveEventsReachTheEventsListShownAfterChangingTabs() {
        main.onGameSelected(game(5));
        settle();
        // Going to players and back to events rebuilds the events list, and live events must reach
        // the new list.
        main.findViewById(R.id.game_players_text).performClick();
        main.findViewById(R.id.game_events_text).performClick();
        settle();
        ListView events = main.findViewById(R.id.game_event_list);
        int before = events.getAdapter().getCount();
        // advance(700) adds events, and polling must bring them into the list within the 30000
        // limit.
        standIns.backend.advance(700);
        assertTrue(Screens.runUntil(30000, () -> ((ListView) main.findViewById(R.id.game_event_list)).getAdapter().getCount() > before));
    }
}
