/*
 * Checks what Game derives from the server's JSON and that Game and RSSItem survive parceling.
 * Each test parses a small JSON string through the app's network mapper into a Game and asserts
 * what its accessors compute: state, score, clock, period, prediction phase and lineup lookup. The
 * last test writes a Bundle holding a Game and an RSSItem into a Parcel, reads a new Bundle back
 * and compares their fields. Robolectric provides the Android Bundle and Parcel classes these
 * tests run against.
 */
package com.solvelin.Solvelin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.solvelin.Solvelin.engine.network.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static Game game(String json) {
        // Every test Game is built by the same mapper the network code uses, so the keys in the
        // strings (game_date, time_played, lineups and so on) must match the JSON names it
        // expects.
        return NetworkRequest.getMapper().fromJson(json, Game.class);
    }

    /** A planned game starting the given minutes from now. */
    private static Game startingIn(long minutes) {
        // minutes * 60000 converts minutes to milliseconds, so 180 gives 10,800,000 ms. Date and
        // time are then formatted separately in the default time zone as game_date and
        // game_start_time, and the seconds are dropped.
        Date start = new Date(System.currentTimeMillis() + minutes * 60000);
        return game("{\"id\":1,\"state\":0,\"game_date\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(start)
                + "\",\"game_start_time\":\"" + new SimpleDateFormat("HH:mm").format(start) + "\"}");
    }

    @Test
    public void stateCodesMapToStates() {
        // The array index is the state code: 0 Planned, 1 Active, 2 Ended, 3 Closed, 4 Cancelled.
        Game.State[] expected = {Game.State.Planned, Game.State.Active, Game.State.Ended, Game.State.Closed, Game.State.Cancelled};
        for (int code = 0; code < expected.length; code++) {
            assertEquals(expected[code], game("{\"state\":" + code + "}").getStateEnum());
        }
        // Codes outside 0..4, whether below (-2) or above (9), must give Unknown.
        assertEquals(Game.State.Unknown, game("{\"state\":-2}").getStateEnum());
        assertEquals(Game.State.Unknown, game("{\"state\":9}").getStateEnum());
    }

    @Test
    public void scoresComeFromTheLatestGoal() {
        // The events are out of order. Id 3 has the highest timestamp (900) but is type 2 with
        // 0-0. The newest type 1 event is id 2 at 800 with 1-1, and id 1 at 300 has 1-0.
        String goals = "{\"state\":1,\"score\":\"0-0\",\"events\":["
                + "{\"id\":1,\"type\":1,\"timestamp\":300,\"scores_home\":1,\"scores_away\":0},"
                + "{\"id\":3,\"type\":2,\"timestamp\":900,\"scores_home\":0,\"scores_away\":0},"
                + "{\"id\":2,\"type\":1,\"timestamp\":800,\"scores_home\":1,\"scores_away\":1}]}";
        Game g = game(goals);
        // The score comes from the newest type 1 event (1-1). It is not taken from the first goal
        // listed (1-0), from the newest event of any type (0-0) or from the score field (0-0).
        assertEquals("1-1", g.checkEventScore());
        assertEquals("1-1", g.getScoreByState());
        // The latest timestamp and the last event are taken over all types, so both point at id 3
        // at 900.
        assertEquals(900, g.getLatestEventTimestamp());
        assertEquals(3, g.getLastEvent().getId());

        // With no events, the score field is used (a Closed game here).
        assertEquals("2-1", game("{\"state\":3,\"score\":\"2-1\"}").checkEventScore());
        // No events and no score field give 0-0.
        assertEquals("0-0", game("{\"state\":1}").checkEventScore());
        // A Planned game shows 0-0 whatever its score field says.
        assertEquals("0-0", game("{\"state\":0,\"score\":\"3-3\"}").getScoreByState());
        assertNull(game("{}").getLastEvent());
        assertEquals(0, game("{}").getLatestEventTimestamp());

        // The prediction reads home-away, and with either half missing the string is null.
        assertEquals("3-2", game("{\"predicted_home_goals\":3,\"predicted_away_goals\":2}").getPredictionAsString());
        assertNull(game("{\"predicted_home_goals\":3}").getPredictionAsString());
    }

    @Test
    public void timePlayedGivesClockAndPeriod() {
        // 754 seconds is 12 minutes 34 seconds, shown with a dot as 12.34.
        assertEquals("12.34", game("{\"time_played\":754}").getTimePlayedString());
        // Each pair is {seconds played, expected period}. 1200 s is still period 1 and 1201 is
        // period 2, so a boundary belongs to the earlier period. 3700 is past 3600 and gives 4.
        long[][] periods = {{0, 1}, {1200, 1}, {1201, 2}, {2400, 2}, {3599, 3}, {3700, 4}};
        for (long[] p : periods) {
            assertEquals(p[1], game("{\"time_played\":" + p[0] + "}").getPeriodCalculatedFromGameTime());
        }
    }

    @Test
    public void startTimeDecidesPredictionPhase() {
        // Three hours ahead lies outside the two-hour window, but predictions are still open.
        Game later = startingIn(180);
        assertFalse(later.isPlayedIn2Hours());
        assertTrue(later.isPredictionAllowed());
        assertFalse(later.shouldHaveStarted());

        Game soon = startingIn(60);
        assertTrue(soon.isPlayedIn2Hours());
        assertTrue(soon.isPredictionAllowed());

        // Thirty minutes after the start the game is outside the window, predictions are closed,
        // and it should have started.
        Game late = startingIn(-30);
        assertFalse(late.isPlayedIn2Hours());
        assertFalse(late.isPredictionAllowed());
        assertTrue(late.shouldHaveStarted());

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Only game_date is compared with today's date, and 2001-01-01 stands for any past day.
        assertTrue(game("{\"game_date\":\"" + today + "\"}").isPlayedToday());
        assertFalse(game("{\"game_date\":\"2001-01-01\"}").isPlayedToday());
    }

    @Test
    public void lineupIsFoundByTeamPositionAndLine() {
        Game g = game("{\"lineups\":["
                + "{\"player_id\":7,\"position\":\"X\",\"line_up_type\":1,\"team_type\":0},"
                + "{\"player_id\":8,\"position\":\"C\",\"line_up_type\":2,\"team_type\":0},"
                + "{\"player_id\":9,\"position\":\"C\",\"line_up_type\":2,\"team_type\":1}]}");
        assertEquals(8, g.getLineUp(Lineup.Team.Home, Lineup.Position.Center, 2).getPlayerId());
        assertEquals(9, g.getLineUp(Lineup.Team.Away, Lineup.Position.Center, 2).getPlayerId());
        assertNull(g.getLineUp(Lineup.Team.Home, Lineup.Position.Center, 1));
        assertNull(game("{}").getLineUp(Lineup.Team.Home, Lineup.Position.Goalie, 1));
    }

    /**
     * Android rebuilds a Bundle from a Parcel in the same way, so each Parcelable must restore
     * itself from exactly what its writeToParcel wrote.
     */
    private static Bundle throughParcel(Bundle in) {
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // Reading has to start at position 0, where writing began.
        p.setDataPosition(0);
        Bundle out = Bundle.CREATOR.createFromParcel(p);
        // A Bundle unparcels its contents lazily, so the class loader must be set before
        // getParcelable can find the Game and RSSItem classes.
        out.setClassLoader(GameTest.class.getClassLoader());
        p.recycle();
        return out;
    }

    @Test
    public void gameAndNewsItemSurviveABundle() {
        // primary_player_id is the JSON string "12", yet getPlayerId must give the int 12 after
        // the round trip.
        Game g = game("{\"id\":42,\"home_team_id\":1,\"away_team_id\":2,\"state\":1,\"score\":\"1-0\","
                + "\"events\":[{\"id\":5,\"type\":1,\"timestamp\":61,\"scores_home\":1,\"scores_away\":0,\"primary_player_id\":\"12\"}]}");
        g.setOwnPrediction(new GamePrediction("matti@example.com", 42, 2, 1, 1, 3, true));
        RSSItem item = new RSSItem();
        item.setTitle("Title");
        item.setLink("http://127.0.0.1/a");
        item.setDescription("<p>text</p>");

        Bundle args = new Bundle();
        args.putParcelable("game", g);
        args.putParcelable("newsitem", item);
        Bundle back = throughParcel(args);

        Game g2 = back.getParcelable("game");
        assertEquals(42, g2.getId());
        assertEquals(2, g2.getAwayTeamId());
        assertEquals(Game.State.Active, g2.getStateEnum());
        assertEquals(12, g2.getEvents().get(0).getPlayerId());
        assertEquals("1-0", g2.checkEventScore());
        // The own prediction set before parceling must come back inside the Game with its home
        // points (3).
        assertEquals(3, g2.getOwnPrediction().getHomeTeamPoint());

        RSSItem item2 = back.getParcelable("newsitem");
        assertEquals("Title", item2.getTitle());
        assertEquals("http://127.0.0.1/a", item2.getLink());
        assertEquals("<p>text</p>", item2.getDescription());
    }
}
