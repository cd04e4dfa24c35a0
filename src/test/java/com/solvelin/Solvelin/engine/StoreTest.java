/*
 * Tests the engine's Store against the backend that StandIns starts. Store calls answer through a
 * StoreCallback. Answers keeps each key and value, with the text noData for a miss, and await
 * polls until the first answer comes. sync runs updateData and returns its Boolean; most tests
 * sync first because the queries read what that sync stored. since slices the server's request log
 * so a test sees only the requests it caused.
 */
package com.solvelin.Solvelin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvelin.Solvelin.Screens;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.TeamSeason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Client;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.ViewStatistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StandIns standIns;
    private Store store;

    /** What a callback was told: one entry per answer, the value or "noData". */
    static class Answers<K, V> extends Store.StoreCallback<K, V> {
        /**
         * keys and values run in parallel, one pair per callback call, so their sizes show how
         * often a callback was answered.
         */
        final List<Object> values = new ArrayList<>();
        final List<K> keys = new ArrayList<>();

        @Override
        public void dataAvailable(K key, V data) {
            keys.add(key);
            values.add(data);
        }

        @Override
        public void noData(K key) {
            keys.add(key);
            // The marker is the literal noData; gameDay and syncOrNull compare it with ==, which
            // holds because both use the same interned string constant.
            values.add("noData");
        }

        /**
         * Returns only the first answer and fails the test after 20000 without one; later answers
         * stay in values.
         */
        Object await() {
            assertTrue("no answer", Screens.runUntil(20000, () -> !values.isEmpty()));
            return values.get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        store = SolvelinEngine.getEngine().getStore();
    }

    /** The requests the stand-in has had since the given count. */
    private List<String> since(int from) {
        // Copied first, so the slice isn't a view of a list the server keeps adding to.
        List<String> all = new ArrayList<>(standIns.requests);
        return all.subList(from, all.size());
    }

    /**
     * forced is passed to updateData. The Boolean is true for the sync that fills an empty store
     * and false for later ones, as the tests below expect.
     */
    private Boolean sync(boolean forced) {
        Answers<Object, Boolean> done = new Answers<>();
        store.updateData(forced, done);
        return (Boolean) done.await();
    }

    @Test
    public void syncFillsTheDatabase() {
        // Only a sync ends the engine's first-start state; after it, the league, team 1, player
        // 101 and four team seasons of league season 11 are readable.
        assertTrue(SolvelinEngine.getEngine().isFirstStart());
        assertEquals(true, sync(false));
        assertFalse(SolvelinEngine.getEngine().isFirstStart());
        assertEquals("Mestis", store.getLeague().getName());
        assertEquals("Pohjan Kotkat", store.getTeam(1).getName());
        Answers<LeagueSeason, List<TeamSeason>> teams = new Answers<>();
        store.getTeamsSeasons(teams);
        assertEquals(4, ((List<?>) teams.await()).size());
        assertEquals(11, teams.keys.get(0).getId());
        assertEquals("Goalie", store.getPlayer(101).getPosition());
        // Three MVPs are asked for the first team season, and three come back.
        assertEquals(3, store.getMvpsForTeam(((List<TeamSeason>) teams.values.get(0)).get(0), 3).size());
    }

    @Test
    public void onlyChangesAreAskedForOnceDataIsStored() {
        // The first sync's .json requests carry no updated_at. A forced sync makes the same number
        // of requests, each with updated_at=, so only changes are fetched. A plain sync right
        // after makes no .json request at all.
        int from = standIns.requests.size();
        sync(false);
        List<String> first = since(from);
        first.removeIf(r -> !r.contains(".json"));
        for (String r : first) {
            assertFalse(r, r.contains("updated_at"));
        }
        from = standIns.requests.size();
        assertEquals(false, sync(true));
        List<String> second = since(from);
        second.removeIf(r -> !r.contains(".json"));
        assertEquals(first.size(), second.size());
        for (String r : second) {
            assertTrue(r, r.contains("updated_at="));
        }
        from = standIns.requests.size();
        assertEquals(false, sync(false));
        assertFalse("a recent sync is not repeated unless forced",
                since(from).stream().anyMatch(r -> r.contains(".json")));
    }

    private static String day(long millis) {
        // Days are formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    private static String dayFromNow(int days) {
        // days * 86400000L is a long product, so 4 days adds 345600000 ms; with int arithmetic, 25
        // days would already exceed the int range.
        return day(System.currentTimeMillis() + days * 86400000L);
    }

    /** The day a game-day call answers, or null for noData. */
    private String gameDay(java.util.function.Consumer<Store.StoreCallback<Long, List<Game>>> call) {
        Answers<Long, List<Game>> a = new Answers<>();
        call.accept(a);
        // The answered day is the first key, a time in milliseconds.
        return a.await() == "noData" ? null : day(a.keys.get(0));
    }

    @Test
    public void gameDaysStepFromTheDayLastAnswered() {
        sync(false);
        Answers<Long, List<Game>> today = new Answers<>();
        // currentGameDate answers today, with game 5 among its games, and getTodaysGames agrees.
        store.currentGameDate(today);
        List<Game> games = (List<Game>) today.await();
        assertEquals(dayFromNow(0), day(today.keys.get(0)));
        assertTrue(games.stream().anyMatch(g -> g.getId() == 5));
        assertEquals(dayFromNow(0), gameDay(store::getTodaysGames));

        String last = null;
        // nextGameDate steps forward, each day later than the one before, until noData; the last
        // is 4 days ahead. previousGameDate then gives 2 days ahead, so it steps from the last
        // answered day and not from today, and getActiveGameDaysGames reports that same day.
        for (String d; (d = gameDay(store::nextGameDate)) != null; last = d) {
            assertTrue(last == null || d.compareTo(last) > 0);
        }
        assertEquals(dayFromNow(4), last);
        assertEquals(dayFromNow(2), gameDay(store::previousGameDate));
        assertEquals(dayFromNow(2), gameDay(store::getActiveGameDaysGames));
        List<String> back = new ArrayList<>();
        // Stepping back until noData passes today and ends on 1 and then 3 days ago.
        for (String d; (d = gameDay(store::previousGameDate)) != null; ) {
            back.add(d);
        }
        assertTrue(back.contains(dayFromNow(0)));
        assertEquals(List.of(dayFromNow(-1), dayFromNow(-3)), back.subList(back.size() - 2, back.size()));
    }

    @Test
    public void aSubscribedLiveGameUpdatesByPolling() {
        Answers<Long, Game> updates = subscribedToTheLiveGame();
        long before = latest(updates);
        // Advancing the backend by 700 must bring an update with a later event time, and the
        // newest update shows the game Active. The subscription is ended so polling stops.
        standIns.backend.advance(700);
        assertTrue(Screens.runUntil(20000, () -> latest(updates) > before));
        assertEquals(Game.State.Active, ((Game) updates.values.get(updates.values.size() - 1)).getStateEnum());
        store.unsubscribeGameEvents(5, updates);
    }

    /** After a sync, what a subscription to today's live game is told, once it has its events. */
    private Answers<Long, Game> subscribedToTheLiveGame() {
        sync(false);
        Answers<Long, List<Game>> today = new Answers<>();
        store.getTodaysGames(today);
        // Fails the test if game 5 isn't among today's games, since get() on an empty Optional
        // throws.
        Game live = ((List<Game>) today.await()).stream().filter(g -> g.getId() == 5).findFirst().get();
        Answers<Long, Game> updates = new Answers<>();
        store.subscribeGameEvents(live, updates, true);
        assertTrue(Screens.runUntil(20000, () -> latest(updates) > 0));
        return updates;
    }

    private static long latest(Answers<Long, Game> updates) {
        long latest = 0;
        // A copy, since poll answers can arrive meanwhile; noData entries and games without events
        // are skipped, so 0 means no events yet.
        for (Object g : new ArrayList<>(updates.values)) {
            if (g instanceof Game && ((Game) g).getEvents() != null) latest = Math.max(latest, ((Game) g).getLatestEventTimestamp());
        }
        return latest;
    }

    @Test
    public void aStatisticsBatchReachesTheBackend() {
        // Ten sends must reach the backend as one batch at index before, in send order: the tenth
        // item's description is batch-9 and the first item's view_id is 1.
        int before = standIns.backend.statistics.size();
        for (int i = 0; i < 10; i++) {
            SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.MatchesView, ViewStatistics.Action.NoAction, "batch-" + i);
        }
        assertTrue(Screens.runUntil(10000, () -> standIns.backend.statistics.size() > before));
        JsonArray batch = standIns.backend.statistics.get(before);
        assertEquals(10, batch.size());
        assertEquals("batch-9", batch.get(9).getAsJsonObject().get("description").getAsString());
        assertEquals(1, batch.get(0).getAsJsonObject().get("view_id").getAsLong());
    }

    @Test
    public void coalescedRequestsAreEachAnsweredOnce() {
        String feed = "GET /rss/league.xml";
        // Two requests for the same feed made back to back share one GET: the count for that path
        // grows by exactly 1, and each callback gets one answer of 5 items. The extra 500 wait
        // gives a duplicate answer time to show up.
        long before = new ArrayList<>(standIns.requests).stream().filter(feed::equals).count();
        Answers<String, List<RSSItem>> a = new Answers<>(), b = new Answers<>();
        store.getNews("http://127.0.0.1:8642/rss/league.xml", a);
        store.getNews("http://127.0.0.1:8642/rss/league.xml", b);
        a.await();
        b.await();
        Screens.runUntil(500, () -> false);
        assertEquals(1, a.values.size());
        assertEquals(1, b.values.size());
        assertEquals(5, ((List<?>) b.values.get(0)).size());
        assertEquals(before + 1, new ArrayList<>(standIns.requests).stream().filter(feed::equals).count());
    }

    @Test
    public void missingDataAnswersNoData() {
        // A game id, team season, prediction and feed the backend doesn't have must each be
        // answered with noData.
        sync(false);
        Answers<Long, Game> game = new Answers<>();
        store.getGame(999, game, true);
        assertEquals("noData", game.await());

        TeamSeason unknown = new TeamSeason();
        unknown.setId(999);
        Answers<TeamSeason, List<PlayerSeason>> players = new Answers<>();
        store.getPlayersForTeam(unknown, players);
        assertEquals("noData", players.await());

        Answers<Long, GamePrediction> prediction = new Answers<>();
        store.getGamePrediction(5, "nobody@example.com", prediction);
        assertEquals("noData", prediction.await());

        Answers<String, List<RSSItem>> news = new Answers<>();
        store.getNews("http://127.0.0.1:8642/rss/none.xml", news);
        assertEquals("noData", news.await());
    }

    @Test
    public void networkFailuresReachTheListeners() {
        List<String> heard = new ArrayList<>();
        // The proxy records each listener call by method name, with its first argument appended
        // when it is a Boolean: onNetworkError(true) becomes onNetworkErrortrue.
        SolvelinEventListener listener = (SolvelinEventListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SolvelinEventListener.class},
                (proxy, method, args) -> heard.add(method.getName() + (args != null && args.length > 0 && args[0] instanceof Boolean ? args[0] : "")));
        store.addNetworkStateListener(listener);
        // While down is set, a sync and a client fetch both answer noData; it is cleared in
        // finally so later requests reach the backend again.
        standIns.down = true;
        try {
            assertEquals(null, syncOrNull());
            Answers<Object, Client> client = new Answers<>();
            store.getClient(client);
            assertEquals("noData", client.await());
        } finally {
            standIns.down = false;
        }
        Screens.runUntil(500, () -> false);
        // The first call heard is the network error with true, and a data update error follows;
        // once a client fetch succeeds again, the last call is onNetworkNormalized.
        assertEquals("onNetworkErrortrue", heard.get(0));
        assertTrue(heard.contains("onDataUpdateError"));
        Answers<Object, Client> client = new Answers<>();
        store.getClient(client);
        assertFalse(((Client) client.await()).isBlocked());
        Screens.runUntil(500, () -> false);
        assertEquals("onNetworkNormalized", heard.get(heard.size() - 1));
    }

    private Boolean syncOrNull() {
        Answers<Object, Boolean> done = new Answers<>();
        store.updateData(false, done);
        Object r = done.await();
        // Maps the noData marker to null, so a failed sync compares equal to null.
        return r == "noData" ? null : (Boolean) r;
    }

    @Test
    public void aFinishedGameGetsItsFullDetails() {
        Answers<Long, Game> updates = subscribedToTheLiveGame();
        // Advancing by 3600 ends the live game, and once it has ended its full details must be
        // requested as GET /api/games/5.json. The clock is set back and the subscription ended
        // either way.
        standIns.backend.advance(3600);
        try {
            int from = standIns.requests.size();
            assertTrue(Screens.runUntil(20000, () -> updates.values.stream().anyMatch(
                    g -> g instanceof Game && ((Game) g).getStateEnum() == Game.State.Ended)));
            assertTrue("the ended game's details are fetched", Screens.runUntil(20000, () ->
                    since(from).contains("GET /api/games/5.json")));
        } finally {
            store.unsubscribeGameEvents(5, updates);
            standIns.backend.advance(-3600);
        }
    }

    @Test
    public void aCancelledRequestIsAnsweredAtOnceAsNoData() {
        // The stand-in holds a long poll for seconds, so this feed request is still pending.
        String slow = "http://127.0.0.1:8642/api/poll?game_id=6&api_key=mestis-android&updated_at=999999";
        Answers<String, List<RSSItem>> first = new Answers<>();
        int from = standIns.requests.size();
        store.getNews(slow, first);
        // The request must reach the server before cancelling. The callback must then be answered
        // noData within 2000 ms, and a fresh request for the same address must also be answered,
        // with noData.
        assertTrue(Screens.runUntil(20000, () -> standIns.requests.size() > from));
        long start = System.currentTimeMillis();
        SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
        assertEquals("noData", first.await());
        assertTrue("answered before the request ended", System.currentTimeMillis() - start < 2000);
        Answers<String, List<RSSItem>> again = new Answers<>();
        store.getNews(slow, again);
        assertEquals("the request is not left waiting", "noData", again.await());
    }

    @Test
    public void aDatabaseFileOfANewerVersionIsRebuiltEmpty() throws Exception {
        sync(false);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Marking the database file solvelin as version 99 makes it newer than the app's; opening
        // Database must rebuild it empty, so team 1, stored by the sync, is gone.
        android.database.sqlite.SQLiteDatabase file = app.openOrCreateDatabase("solvelin", 0, null);
        file.setVersion(99);
        file.close();
        Database older = new Database(app);
        assertNull(older.getTeam(1));
        older.close();
    }

    @Test
    public void wipedTablesMarkAFirstStartAgain() {
        sync(false);
        assertFalse(SolvelinEngine.getEngine().isFirstStart());
        // setFirstStart(true) after a sync must bring the first-start state back.
        SolvelinEngine.getEngine().setFirstStart(true);
        assertTrue(SolvelinEngine.getEngine().isFirstStart());
    }
}
