/*
 * Implements Store on top of the local ORMLite database, which sync keeps current from the
 * backend. The sync fetches only rows newer than the per-key DataTimestamp and saves them.
 * Blocking work runs on a cached thread pool and network requests go through the NetworkManager.
 * Every asynchronous answer passes through answer, which posts to the main thread and turns a null
 * value into noData. Network failures and recoveries are reported to the registered
 * SolvelinEventListeners, which MainActivity turns into dialogs. Game days are chosen from the
 * default season's distinct game dates and remembered in gameDay, so next and previous can step
 * from the last day shown.
 */
package com.solvelin.Solvelin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.solvelin.Solvelin.engine.network.AdsRequest;
import com.solvelin.Solvelin.engine.network.ClientRequest;
import com.solvelin.Solvelin.engine.network.EventPollRequestLoop;
import com.solvelin.Solvelin.engine.network.GameDetailsRequest;
import com.solvelin.Solvelin.engine.network.ImageRequest;
import com.solvelin.Solvelin.engine.network.LeagueSeasonsRequest;
import com.solvelin.Solvelin.engine.network.LeaguesRequest;
import com.solvelin.Solvelin.engine.network.LoginRequest;
import com.solvelin.Solvelin.engine.network.NetworkManager;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.engine.network.NetworkRequestObserver;
import com.solvelin.Solvelin.engine.network.NewsRequest;
import com.solvelin.Solvelin.engine.network.PlayerPhotoRequest;
import com.solvelin.Solvelin.engine.network.PlayerRequest;
import com.solvelin.Solvelin.engine.network.PlayerSeasonsRequest;
import com.solvelin.Solvelin.engine.network.PredictionsRequest;
import com.solvelin.Solvelin.engine.network.RegisterRequest;
import com.solvelin.Solvelin.engine.network.ResetRequest;
import com.solvelin.Solvelin.engine.network.SeasonGamesRequest;
import com.solvelin.Solvelin.engine.network.TeamSeasonRequest;
import com.solvelin.Solvelin.engine.network.TeamsRequest;
import com.solvelin.Solvelin.engine.network.ViewStatisticsRequest;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Client;
import com.solvelin.Solvelin.model.DataTimestamp;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.League;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.LoginResponse;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.RegisterResponse;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.IOUtil;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Store: data comes from the ORMLite database, which the backend's requests keep up to date.
 * Every asynchronous method answers once, on the main thread.
 */
public class NetworkBackedDatabaseStore implements Store {
    /**
     * The tag for the warnings logged when a database query, a tweet search or an image write
     * fails.
     */
    private static final String TAG = NetworkBackedDatabaseStore.class.getName();
    /** A sync younger than this is not repeated unless forced. */
    private static final long RECENT_SYNC_MILLIS = 5 * 60 * 1000L;
    /**
     * The timeout in milliseconds passed to executeSync for every blocking request made through
     * fetch.
     */
    private static final long REQUEST_TIMEOUT = 30000;

    private final SolvelinEngine engine;
    private final Database database;
    private final NetworkManager network;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * An unbounded cached pool, so syncs, queries, image loads and posts each get a thread instead
     * of queueing behind one another.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * A copy-on-write list, so main-thread loops can iterate it while listeners are added or
     * removed.
     */
    private final List<SolvelinEventListener> networkListeners = new CopyOnWriteArrayList<SolvelinEventListener>();
    /**
     * Holds one poll loop per game id. The map is plain, so every access is made while holding its
     * own lock.
     */
    private final Map<Long, EventPollRequestLoop> pollLoops = new HashMap<Long, EventPollRequestLoop>();
    /**
     * Serialises sync, so two syncs never run their requests and saves at once. A second caller
     * waits and then usually finds the data recent.
     */
    private final Object syncLock = new Object();

    /**
     * True from the first unrecoverable failure until onNetworkWorks. It is volatile because
     * background threads write it.
     */
    private volatile boolean networkFailing;
    /**
     * Read and written only inside syncLock, so it needs no volatile.
     */
    private long lastSync;
    /** The game day last answered, in millis; 0 before the first. */
    private volatile long gameDay;

    public NetworkBackedDatabaseStore(SolvelinEngine engine, Context applicationContext) {
        this.engine = engine;
        this.database = new Database(applicationContext);
        this.network = engine.getNetworkManager();
    }

    // ---- answering ----------------------------------------------------------------------------

    private <K, V> void answer(final StoreCallback<K, V> callback, final K key, final V value) {
        // Every answer is delivered on the main thread. A null value becomes noData, so
        // dataAvailable never receives null.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (value == null) {
                    callback.noData(key);
                } else {
                    callback.dataAvailable(key, value);
                }
            }
        });
    }

    /** Runs the request on this thread and tells the listeners when it fails. */
    private boolean fetch(NetworkRequest request) {
        // Blocks the calling thread, so it is called only from background work or from request
        // threads.
        network.executeSync(request, REQUEST_TIMEOUT);
        if (!request.succeeded()) {
            networkFailed(request);
        }
        return request.succeeded();
    }

    /** Runs the request in the background; the result is read on the main thread. */
    private <T extends NetworkRequest> void fetchAsync(final T request, final Result<T> result) {
        // The request runs on the network manager's threads. done receives the request on success
        // and null on error, and each Result here hands its value to answer.
        network.execute(request, new NetworkRequestObserver<T>() {
            @Override
            public void requestComplete(T r) {
                result.done(r);
            }

            @Override
            public void requestError(T r) {
                networkFailed(r);
                result.done(null);
            }
        });
    }

    /**
     * A single callback for fetchAsync. A null argument means the request failed.
     */
    private interface Result<T> {
        /** The request that worked, or null. */
        void done(T request);
    }

    /**
     * Recoverable or cancelled requests are not reported as network failures.
     */
    private void networkFailed(final NetworkRequest request) {
        if (request.isErrorRecoverable() || request.isRequestCancelled()) {
            return;
        }
        // Only the first failure since the network last worked is flagged firstTime. Later
        // failures still reach the listeners, but with firstTime set to false.
        final boolean firstTime = !networkFailing;
        networkFailing = true;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (SolvelinEventListener l : networkListeners) {
                    l.onNetworkError(firstTime, request.getFailure());
                }
            }
        });
    }

    @Override
    public void addNetworkStateListener(SolvelinEventListener listener) {
        // The contains check keeps a listener from being registered twice, so it never gets the
        // same event twice.
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    @Override
    public void removeNetworkStateListener(SolvelinEventListener listener) {
        networkListeners.remove(listener);
    }

    @Override
    public void onNetworkWorks() {
        // Recovery is announced only after a failure, so calling this while the network already
        // works posts nothing.
        if (networkFailing) {
            networkFailing = false;
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (SolvelinEventListener l : networkListeners) {
                        l.onNetworkNormalized();
                    }
                }
            });
        }
    }

    // ---- data sync ----------------------------------------------------------------------------

    @Override
    public void updateData(final boolean forced, final StoreCallback<Object, Boolean> callback) {
        // The whole sync runs in the background. The callback gets true or false, or noData with a
        // null key when the sync fails.
        background.execute(new Runnable() {
            @Override
            public void run() {
                Boolean result = sync(forced);
                // A failed sync also tells every network listener, which for MainActivity opens
                // the retry dialog.
                if (result == null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SolvelinEventListener l : networkListeners) {
                                l.onDataUpdateError();
                            }
                        }
                    });
                }
                // This runs after the error is posted, so listeners hear of the failure before the
                // callback does.
                answer(callback, null, result);
            }
        });
    }

    /** Before the first sync has filled the database, readers wait for it. */
    private void ensureData() {
        // Only on first start does a reader run a sync before querying. sync ignores the
        // recent-sync check then and clears the flag once it succeeds.
        if (engine.isFirstStart()) {
            sync(false);
        }
    }

    /**
     * Leagues, the default league's seasons, then the default season's teams, team seasons,
     * games, player seasons and players. True when anything new was saved, null on failure.
     */
    private Boolean sync(boolean forced) {
        // A second caller waits here. If it arrives after a successful first sync, firstStart is
        // false and lastSync is recent, so it returns false without fetching.
        synchronized (syncLock) {
            // With the 5-minute window, a sync finishing at minute 0 makes an unforced call at
            // minute 3 return false, while a call at minute 6 fetches again.
            if (!forced && !engine.isFirstStart() && lastSync + RECENT_SYNC_MILLIS > System.currentTimeMillis()) {
                return false;
            }
            // Each step's rows and timestamp are saved as soon as they are fetched. When a later
            // step fails and returns null, those saves stay, but lastSync and firstStart are not
            // touched, so the next call retries.
            try {
                boolean changed = false;
                LeaguesRequest leagues = new LeaguesRequest();
                // Leagues come first, because the default league read next decides which seasons
                // are fetched.
                if (!fetchChanges(leagues, "leagues")) return null;
                if (!leagues.notChanged()) {
                    changed |= saved("leagues", database.saveLeagues(leagues.getLeagues()));
                }
                League league = database.getDefaultLeague();
                // Without a default league, or below without a default season, nothing further can
                // be keyed, so the sync counts as failed.
                if (league == null) return null;

                LeagueSeasonsRequest seasons = new LeagueSeasonsRequest(league);
                if (!fetchChanges(seasons, "league_seasons_" + league.getId())) return null;
                if (!seasons.notChanged()) {
                    changed |= saved("league_seasons_" + league.getId(), database.saveLeagueSeasons(seasons.getSeasons()));
                }
                LeagueSeason season = database.getDefaultSeason(league);
                if (season == null) return null;

                TeamsRequest teams = new TeamsRequest();
                if (!fetchChanges(teams, "teams")) return null;
                if (!teams.notChanged()) {
                    changed |= saved("teams", database.saveTeams(teams.getTeams()));
                }

                TeamSeasonRequest teamSeasons = new TeamSeasonRequest();
                teamSeasons.setLeagueSeason(season);
                if (!fetchChanges(teamSeasons, "team_seasons_" + season.getId())) return null;
                if (!teamSeasons.notChanged()) {
                    changed |= saved("team_seasons_" + season.getId(), database.saveTeamSeasons(teamSeasons.getTeams()));
                }

                SeasonGamesRequest games = new SeasonGamesRequest(season);
                if (!fetchChanges(games, "games_" + season.getId())) return null;
                if (!games.notChanged()) {
                    changed |= saved("games_" + season.getId(), database.saveGames(games.getGames()));
                }

                // Player data is fetched per team season of the default season: first its player
                // seasons, then the players of the matching team.
                List<TeamSeason> seasonTeams = database.getTeamSeasons(season);
                if (seasonTeams != null) {
                    for (TeamSeason ts : seasonTeams) {
                        // A null here means the fetch failed, which fails the whole sync.
                        Boolean players = syncPlayerSeasons(ts);
                        if (players == null) return null;
                        changed |= players;

                        Team team = database.getTeam(ts.getTeamId());
                        if (team != null) {
                            PlayerRequest teamPlayers = new PlayerRequest(team);
                            if (!fetchChanges(teamPlayers, "players_" + team.getId())) return null;
                            if (!teamPlayers.notChanged()) {
                                changed |= saved("players_" + team.getId(), database.savePlayers(teamPlayers.getPlayers()));
                            }
                        }
                    }
                }
                // Reached only when every step succeeded. This starts the recent-sync window and
                // ends first-start mode.
                lastSync = System.currentTimeMillis();
                engine.setFirstStart(false);
                return changed;
            } catch (SQLException e) {
                Log.w(TAG, "data update failed", e);
                return null;
            }
        }
    }

    /**
     * Returns null when the fetch fails, false when nothing new was saved, and true otherwise. The
     * timestamp key is per team season.
     */
    private Boolean syncPlayerSeasons(TeamSeason ts) throws SQLException {
        PlayerSeasonsRequest request = new PlayerSeasonsRequest();
        request.setTeamSeason(ts);
        if (!fetchChanges(request, "player_seasons_" + ts.getId())) return null;
        // When the server reports no change, nothing is saved and the result is false.
        return !request.notChanged() && saved("player_seasons_" + ts.getId(), database.savePlayerSeasons(request.getPlayers()));
    }

    /**
     * A fresh DAO lookup on each call. Timestamps are keyed by strings such as "teams" or "games_"
     * plus the season id.
     */
    private Dao<DataTimestamp, String> timestamps() throws SQLException {
        return database.getDao(DataTimestamp.class);
    }

    /** Asks only for rows newer than those stored under the key. */
    private boolean fetchChanges(NetworkRequest request, String key) throws SQLException {
        // A key with no stored row passes null, which asks for everything.
        request.setTimestamp(timestamps().queryForId(key));
        return fetch(request);
    }

    /** Keeps the newest updated_at saved under the key; false when nothing was saved. */
    private boolean saved(String key, long newest) throws SQLException {
        // The save methods return the newest updated_at they saved. Zero or less means nothing was
        // saved, and then no timestamp is written.
        if (newest <= 0) {
            return false;
        }
        DataTimestamp stored = timestamps().queryForId(key);
        // The stored timestamp only ever moves forward. With 150 stored, a newest of 120 still
        // returns true but leaves 150 in place.
        if (stored == null || stored.getTimestamp() < newest) {
            timestamps().createOrUpdate(new DataTimestamp(key, newest));
        }
        return true;
    }

    // ---- game days ----------------------------------------------------------------------------

    private static final String DAY_FORMAT = "yyyy-MM-dd";

    /**
     * Parses a day into local midnight millis. A day that fails to parse becomes 0, the same as
     * "no day".
     */
    private static long dayMillis(String day) {
        try {
            return new SimpleDateFormat(DAY_FORMAT).parse(day).getTime();
        } catch (ParseException e) {
            // A 0 key also makes the next relative call start from today, because answerGameDay
            // treats a gameDay of 0 as unset.
            return 0;
        }
    }

    /**
     * Takes the time from SolvelinEngine.currentTimeMillis rather than the system clock, in the
     * same day format as the stored game dates.
     */
    private static String today() {
        return new SimpleDateFormat(DAY_FORMAT).format(new Date(SolvelinEngine.currentTimeMillis()));
    }

    /**
     * Null when there is no default league, or that league has no default season.
     */
    private LeagueSeason defaultSeason() throws SQLException {
        League league = database.getDefaultLeague();
        return league == null ? null : database.getDefaultSeason(league);
    }

    /** The default season's days that have games, in order. */
    private List<String> gameDays(LeagueSeason season) throws SQLException {
        // The days are distinct and ascending, in the same text form as DAY_FORMAT.
        List<String> days = new ArrayList<String>();
        for (Game g : database.getGameDao().queryBuilder().distinct().selectColumns("game_date")
                .orderBy("game_date", true).where().eq("league_season_id", new SelectArg(season.getId())).query()) {
            days.add(g.getGameDate());
        }
        return days;
    }

    /**
     * Each chooser picks from the sorted day list. The yyyy-MM-dd strings sort the same way as
     * their dates, so compareTo means earlier or later.
     */
    private interface DayChooser {
        /** The day to show from the season's game days, or null. */
        String choose(List<String> days, String from);
    }

    /**
     * Picks only today, and no other day.
     */
    private static final DayChooser TODAY = new DayChooser() {
        @Override
        public String choose(List<String> days, String from) {
            // Null when today has no games, which answers noData with key 0.
            return days.contains(from) ? from : null;
        }
    };

    /** The given day if it has games, else the next day that has, else the previous one. */
    private static final DayChooser NEAREST = new DayChooser() {
        @Override
        public String choose(List<String> days, String from) {
            // With days D1 < D2 < D3: a from between D1 and D2 gives D2, a from after D3 gives D3,
            // and a from equal to D1 gives D1.
            if (days.contains(from)) return from;
            // NEXT and PREVIOUS are declared below this, but they are read only when choose runs,
            // long after class initialisation has finished.
            String next = NEXT.choose(days, from);
            return next != null ? next : PREVIOUS.choose(days, from);
        }
    };

    private static final DayChooser NEXT = new DayChooser() {
        @Override
        public String choose(List<String> days, String from) {
            // The list is ascending, so the first later day found is the nearest one after from.
            for (String d : days) {
                if (d.compareTo(from) > 0) return d;
            }
            return null;
        }
    };

    private static final DayChooser PREVIOUS = new DayChooser() {
        @Override
        public String choose(List<String> days, String from) {
            // Scanning the whole ascending list leaves the last earlier day, which is the nearest
            // one before from.
            String found = null;
            for (String d : days) {
                if (d.compareTo(from) < 0) found = d;
            }
            return found;
        }
    };

    /**
     * Blocking work for all the game-day queries. fromLastDay chooses whether the search starts
     * from the day last answered or from today.
     */
    private void answerGameDay(final DayChooser chooser, final boolean fromLastDay, final StoreCallback<Long, List<Game>> callback) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                // On first start this waits for the initial sync, so the query does not run on an
                // empty database.
                ensureData();
                // Before any day has been answered, gameDay is 0 and the search starts from today.
                String from = fromLastDay && gameDay != 0
                        ? new SimpleDateFormat(DAY_FORMAT).format(new Date(gameDay)) : today();
                List<Game> games = null;
                // Stays 0 when no day is found or the query fails. The answer is then noData(0).
                long key = 0;
                try {
                    LeagueSeason season = defaultSeason();
                    // A missing season or an empty day list gives null, and so no games.
                    String day = season == null ? null : chooser.choose(gameDays(season), from);
                    if (day != null) {
                        games = database.getGamesForDay(day, season);
                        key = dayMillis(day);
                        // Remembered for nextGameDate and previousGameDate, which step from this
                        // day.
                        gameDay = key;
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "game day query failed", e);
                }
                // An empty list of games for a day that was found still goes to dataAvailable.
                // Only null becomes noData.
                answer(callback, key, games);
            }
        });
    }

    @Override
    public void currentGameDate(StoreCallback<Long, List<Game>> callback) {
        answerGameDay(NEAREST, false, callback);
    }

    @Override
    public void nextGameDate(StoreCallback<Long, List<Game>> callback) {
        answerGameDay(NEXT, true, callback);
    }

    @Override
    public void previousGameDate(StoreCallback<Long, List<Game>> callback) {
        answerGameDay(PREVIOUS, true, callback);
    }

    @Override
    public void getTodaysGames(StoreCallback<Long, List<Game>> callback) {
        answerGameDay(TODAY, false, callback);
    }

    /** The day last answered, or the one nearest today before any. */
    @Override
    public void getActiveGameDaysGames(StoreCallback<Long, List<Game>> callback) {
        answerGameDay(NEAREST, true, callback);
    }

    // ---- games --------------------------------------------------------------------------------

    @Override
    public void saveGame(Game game) {
        try {
            // The game row is saved before its events, so saveEvents can read it back from the
            // database.
            database.saveGames(new Game[]{game});
            saveEvents(game);
        } catch (SQLException e) {
            Log.w(TAG, "saving the game failed", e);
        }
    }

    /**
     * Replaces the game's stored events. They refer to a copy of the game read back from the
     * database, so the game and its events never refer to each other.
     */
    private void saveEvents(Game game) throws SQLException {
        // A null event list leaves the stored events alone, while an empty list deletes them all.
        List<Event> events = game.getEvents();
        if (events == null) {
            return;
        }
        Dao<Event, Long> dao = database.getEventDao();
        // The stored copy read here is what each event's foreign key points to. It must exist,
        // which saveGame's save above provides.
        Game stored = database.getGameDao().queryForId(game.getId());
        // All old events of the game are deleted first, so the rows stored are exactly the given
        // list.
        DeleteBuilder<Event, Long> delete = dao.deleteBuilder();
        delete.where().eq("game", new SelectArg(game.getId()));
        delete.delete();
        for (Event e : events) {
            e.setGame(stored);
            dao.create(e);
            // The link is cleared again after each create, so the caller's game and its events are
            // left without references to each other.
            e.setGame(null);
        }
    }

    /**
     * Reads the game and attaches its stored events, with each event's game link cleared to match
     * what saveEvents leaves.
     */
    private Game storedGame(long gameId) throws SQLException {
        Game game = database.getGameDao().queryForId(gameId);
        if (game != null) {
            List<Event> events = database.getEventDao().queryForEq("game", new SelectArg(gameId));
            for (Event e : events) {
                e.setGame(null);
            }
            game.setEvents(events);
        }
        return game;
    }

    @Override
    public void getGame(final long gameId, final StoreCallback<Long, Game> callback, boolean once) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                Game game = null;
                try {
                    // The stored game must exist for the details request to run. If none is
                    // stored, noData is answered without any network call.
                    game = storedGame(gameId);
                    if (game != null) {
                        GameDetailsRequest request = new GameDetailsRequest(game);
                        // When the request fails or brings no game, the stored copy is answered. A
                        // fresh game replaces it and is saved, with its events.
                        if (fetch(request) && request.getGame() != null) {
                            game = request.getGame();
                            saveGame(game);
                        }
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "game query failed", e);
                }
                answer(callback, gameId, game);
            }
        });
    }

    @Override
    public void subscribeGameEvents(Game game, StoreCallback<Long, Game> callback, boolean once) {
        EventPollRequestLoop loop;
        // Finished loops are dropped before the lookup, so a new subscriber never joins a loop
        // that is done.
        synchronized (pollLoops) {
            dropDisposableLoops();
            loop = pollLoops.get(game.getId());
            if (loop == null) {
                loop = new EventPollRequestLoop(game);
                pollLoops.put(game.getId(), loop);
            }
        }
        // The callback is added outside the map lock, so a slow addCallback does not block other
        // subscriptions.
        loop.addCallback(callback, once);
    }

    @Override
    public void unsubscribeGameEvents(long gameId, StoreCallback<Long, Game> callback) {
        synchronized (pollLoops) {
            EventPollRequestLoop loop = pollLoops.get(gameId);
            if (loop != null) {
                loop.removeCallback(callback);
            }
            // Removing the last callback can make the loop disposable, and then it leaves the map
            // here.
            dropDisposableLoops();
        }
    }

    private void dropDisposableLoops() {
        for (Iterator<EventPollRequestLoop> i = pollLoops.values().iterator(); i.hasNext(); ) {
            if (i.next().isDisposable()) {
                i.remove();
            }
        }
    }

    @Override
    public Game getNextGame(TeamSeason team) {
        return database.getNextGame(team);
    }

    // ---- teams and players --------------------------------------------------------------------

    @Override
    public void getTeamsSeasons(final StoreCallback<LeagueSeason, List<TeamSeason>> callback) {
        // Waits for the first sync if needed, then answers the default season as the key with its
        // team seasons.
        background.execute(new Runnable() {
            @Override
            public void run() {
                ensureData();
                LeagueSeason season = null;
                List<TeamSeason> teams = null;
                try {
                    season = defaultSeason();
                    if (season != null) {
                        teams = database.getTeamSeasons(season);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "team season query failed", e);
                }
                // When the season is missing or the query fails, the callback gets noData, keyed
                // by the season or by null.
                answer(callback, season, teams);
            }
        });
    }

    @Override
    public void getPlayersForTeam(final TeamSeason team, final StoreCallback<TeamSeason, List<PlayerSeason>> callback) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                List<PlayerSeason> players = null;
                try {
                    // The sync result is ignored, so a failed fetch still answers whatever player
                    // seasons are stored for the team.
                    syncPlayerSeasons(team);
                    players = database.getTeamPlayers(team);
                } catch (SQLException e) {
                    Log.w(TAG, "player query failed", e);
                }
                // An empty list is answered as noData, just like a failed query.
                answer(callback, team, players == null || players.isEmpty() ? null : players);
            }
        });
    }

    @Override
    public Player getPlayer(long playerId) {
        return database.getPlayer(playerId);
    }

    @Override
    public Team getTeam(long teamId) {
        try {
            return database.getTeam(teamId);
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public Team getTeam(PlayerSeason playerSeason) {
        // Goes from the player season to its team season, then to the team. It is null if either
        // is missing.
        TeamSeason ts = database.getTeamSeason(playerSeason.getTeamSeasonId());
        return ts == null ? null : getTeam(ts.getTeamId());
    }

    @Override
    public List<PlayerSeason> getMvpsForTeam(TeamSeason teamSeason, long limit) {
        return database.getMvpsForTeam(teamSeason, limit);
    }

    @Override
    public League getLeague() {
        try {
            return database.getDefaultLeague();
        } catch (SQLException e) {
            return null;
        }
    }

    // ---- news, images, ads --------------------------------------------------------------------

    @Override
    public void getNews(final String url, final StoreCallback<String, List<RSSItem>> callback) {
        // A failed request gives noData keyed by the feed URL.
        fetchAsync(new NewsRequest(url), new Result<NewsRequest>() {
            @Override
            public void done(NewsRequest request) {
                answer(callback, url, request == null ? null : request.getNews());
            }
        });
    }

    @Override
    public void getImage(final String url, final StoreCallback<String, Bitmap> callback, final int ttl) {
        // An entry in the memory cache is answered without touching the disk or the network. The
        // value is cast to Bitmap, so this key must only ever hold bitmaps.
        Object cached = engine.getCache().get(url);
        if (cached != null) {
            answer(callback, url, (Bitmap) cached);
            return;
        }
        background.execute(new Runnable() {
            @Override
            public void run() {
                // The file is named after the URL's hash in hex, inside the engine's image cache
                // folder.
                File file = new File(engine.getImageCacheFolder(), Integer.toHexString(url.hashCode()));
                Bitmap bitmap = null;
                // ttl is in seconds. With 60, a file written less than a minute ago is decoded. A
                // missing file has lastModified 0 and always falls through to the network.
                if (file.lastModified() + ttl * 1000L > System.currentTimeMillis()) {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                }
                // A stale or unreadable file is replaced by a fresh download.
                if (bitmap == null) {
                    ImageRequest request = new ImageRequest(url);
                    if (fetch(request) && request.getImage() != null) {
                        byte[] image = request.getImage();
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        // The raw bytes are written, not the decoded bitmap. A failed write is
                        // only logged, and the image is still answered.
                        writeFile(file, image);
                    }
                }
                if (bitmap != null) {
                    // The memory cache is filled with the same ttl, so later calls within that
                    // time skip the disk as well.
                    engine.getCache().put(url, bitmap, ttl);
                }
                answer(callback, url, bitmap);
            }
        });
    }

    /**
     * The stream is always closed through IOUtil.closeSilently, even when opening or writing
     * fails.
     */
    private static void writeFile(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "image not cached", e);
        } finally {
            IOUtil.closeSilently(out);
        }
    }

    @Override
    public void getPlayerPhoto(final PlayerSeason playerSeason, final StoreCallback<PlayerSeason, Bitmap> callback, final int width, final int height) {
        fetchAsync(new PlayerPhotoRequest(playerSeason), new Result<PlayerPhotoRequest>() {
            @Override
            public void done(PlayerPhotoRequest request) {
                Bitmap photo = null;
                if (request != null && request.getImage() != null) {
                    photo = BitmapFactory.decodeByteArray(request.getImage(), 0, request.getImage().length);
                    // Scaling happens only when both sizes are positive. Otherwise the photo keeps
                    // its decoded size.
                    if (photo != null && width > 0 && height > 0) {
                        photo = Bitmap.createScaledBitmap(photo, width, height, true);
                    }
                }
                answer(callback, playerSeason, photo);
            }
        });
    }

    @Override
    public void getAds(final StoreCallback<Object, List<Ad>> callback) {
        fetchAsync(new AdsRequest(), new Result<AdsRequest>() {
            @Override
            public void done(AdsRequest request) {
                answer(callback, null, request == null ? null : request.getAds());
            }
        });
    }

    @Override
    public void getAd(final Ad.Type type, final StoreCallback<Ad.Type, Ad> callback) {
        getAds(new StoreCallback<Object, List<Ad>>() {
            @Override
            public void dataAvailable(Object key, List<Ad> ads) {
                Ad found = null;
                // The first ad whose type matches wins. When none matches, found stays null, and
                // answer turns that into noData.
                for (Ad ad : ads) {
                    if (type.getAsString().equals(ad.getAdType())) {
                        found = ad;
                        break;
                    }
                }
                // The inner callback already runs on the main thread, and answer posts once more,
                // so this answer arrives a step later.
                answer(callback, type, found);
            }

            @Override
            public void noData(Object key) {
                // When the ad list cannot be loaded, the callback is told directly, since this
                // already runs on the main thread.
                callback.noData(type);
            }
        });
    }

    // ---- client, statistics, accounts, predictions -------------------------------------------

    @Override
    public void getClient(final StoreCallback<Object, Client> callback) {
        fetchAsync(new ClientRequest(), new Result<ClientRequest>() {
            @Override
            public void done(ClientRequest request) {
                answer(callback, null, request == null ? null : request.getClient());
            }
        });
    }

    /** Sends in the background; a screen going away does not cancel it. */
    private void post(final NetworkRequest request) {
        // Runs on the pool and ignores the outcome. A failure reaches the network listeners only
        // through fetch.
        background.execute(new Runnable() {
            @Override
            public void run() {
                fetch(request);
            }
        });
    }

    @Override
    public void sendStats(List<ViewStatistics> collectedStats) {
        post(new ViewStatisticsRequest(collectedStats));
    }

    /** Searches Twitter for any of the hashtags, with twitter4j's settings (twitter4j.properties). */
    @Override
    public void getTweets(final String[] hashtags, final StoreCallback<String[], List<Tweet>> callback) {
        // The search runs on the background pool and is answered on the main thread, keyed by the
        // hashtag array.
        background.execute(new Runnable() {
            @Override
            public void run() {
                List<Tweet> tweets = null;
                try {
                    StringBuilder query = new StringBuilder();
                    for (String tag : hashtags) {
                        // The hashtags are joined with " OR ", so {"#a", "#b"} becomes "#a OR #b".
                        query.append(query.length() == 0 ? "" : " OR ").append(tag);
                    }
                    tweets = new ArrayList<Tweet>();
                    // Only the first page of search results is read.
                    for (Status status : TwitterFactory.getSingleton().search(new Query(query.toString())).getTweets()) {
                        tweets.add(new Tweet(status.getUser(), status.getText(), status.getCreatedAt()));
                    }
                } catch (TwitterException e) {
                    Log.w(TAG, "tweet search failed", e);
                    // A failed search answers noData, not a partial list.
                    tweets = null;
                }
                answer(callback, hashtags, tweets);
            }
        });
    }

    @Override
    public void login(final User user, final StoreCallback<User, LoginResponse> callback) {
        fetchAsync(new LoginRequest(user), new Result<LoginRequest>() {
            @Override
            public void done(LoginRequest request) {
                answer(callback, user, request == null ? null : request.getResponse());
            }
        });
    }

    @Override
    public void register(final User user, final StoreCallback<User, RegisterResponse> callback) {
        fetchAsync(new RegisterRequest(user), new Result<RegisterRequest>() {
            @Override
            public void done(RegisterRequest request) {
                answer(callback, user, request == null ? null : request.getResponse());
            }
        });
    }

    @Override
    public void resetPassword(final String email, final StoreCallback<String, LoginResponse> callback) {
        fetchAsync(new ResetRequest(email), new Result<ResetRequest>() {
            @Override
            public void done(ResetRequest request) {
                answer(callback, email, request == null ? null : request.getResponse());
            }
        });
    }

    @Override
    public GamePrediction getGamePrediction(long gameId, String uid) {
        return database.getGamePrediction(gameId, uid);
    }

    @Override
    public void getGamePrediction(long gameId, String uid, StoreCallback<Long, GamePrediction> callback) {
        // The database is read on the calling thread, and only the answer is posted to the main
        // thread.
        answer(callback, gameId, database.getGamePrediction(gameId, uid));
    }

    @Override
    public void updateGamePrediction(GamePrediction prediction) {
        // The prediction is saved locally first, so the synchronous getter sees it at once. The
        // upload then runs in the background through post.
        database.saveGamePrediction(prediction);
        post(new PredictionsRequest(prediction));
    }
}
