/*
 * Keeps one game's data current by repeatedly polling a server and handing each result to
 * registered store callbacks. A loop starts from a cached Game. addCallback sends that cached
 * copy, may load the full game through the Store, and then starts polling with firePollRequest.
 * Each PollRequest runs on the shared NetworkManager and reports to a PollRequestObserver, which
 * merges the parsed game into the cached one, saves it, notifies callbacks and schedules the next
 * poll. The isRequestPending flag, guarded by the loop's monitor, stops a second poll or full-game
 * fetch from starting while one is outstanding.
 */
package com.solvelin.Solvelin.engine.network;

import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventPollRequestLoop {

    private static final String TAG = EventPollRequestLoop.class.getName();

    /**
     * Selects endpoint and timing. LongPollPushApi goes to the poll service at once and adds
     * updated_at once a timestamp is known. PollPushApi uses the same poll URL but is delayed like
     * PollGameApi. PollGameApi reads the games JSON from the main base URL.
     */
    enum PollType {
        LongPollPushApi,
        PollPushApi,
        PollGameApi,
    }

    private class PollRequestObserver extends NetworkRequestObserver<PollRequest> {

        private PollRequestObserver() {

        }

        /**
         * With no cached game yet, the parsed game is adopted as it is. Otherwise its fields are
         * copied into the cached object, so anyone holding that object sees the update.
         */
        @Override
        public void requestComplete(PollRequest request) {
            Game game = request.getGame();

            // Copy the newly fetched fields into the existing game object.
            if (EventPollRequestLoop.this.game == null) {
                EventPollRequestLoop.this.game = game;
            } else {

                // The parsed game is null when parseRequest saw an empty body, and then the cache
                // is left untouched and nothing is saved.
                if (game != null) {
                    copyGameAttributes(game, EventPollRequestLoop.this.game);

                    // Use the events that are nicely parsed.
                    EventPollRequestLoop.this.game.setEvents(game.getEvents());

                    // Save the game onto the data store.
                    SolvelinEngine engine = SolvelinEngine.getEngine();
                    Store store = engine.getStore();
                    store.saveGame(EventPollRequestLoop.this.game);
                }
            }

            // The flag must be cleared before fetching or firing again, because both do nothing
            // while a request is pending.
            synchronized (EventPollRequestLoop.this) {
                isRequestPending = false;
            }
            // requestMore becomes false once the game has ended, closed or been cancelled.
            boolean requestMore = true;
            if (EventPollRequestLoop.this.game != null) {
                // If the game has ended, fetch full details and stop polling.
                Game.State gameStatus = EventPollRequestLoop.this.game.getStateEnum();
                boolean isGameFinished = gameStatus == Game.State.Ended
                        || gameStatus == Game.State.Closed
                        || gameStatus == Game.State.Cancelled;

                requestMore = !isGameFinished;
                if (isGameFinished) {
                    // A finished game gets one forced full fetch through the Store, so listeners
                    // also receive the final details. That fetch needs the pending flag to be
                    // cleared first.
                    fetchFullGameObj(true);
                }

                notifyListeners(EventPollRequestLoop.this.game);
            }

            // Reset successive fail count.
            EventPollRequestLoop.this.successiveFailCount = 0;
            // An empty callback list also stops polling here. firePollRequest separately refuses
            // final-state games and games not played today.
            if (!callbacks.isEmpty() && requestMore) {
                // Poll for the next update.
                firePollRequest(preferredPollType);
            }
        }

        @Override
        public void requestError(PollRequest request) {
            synchronized (EventPollRequestLoop.this) {
                isRequestPending = false;
            }

            // Only a successful response resets this counter.
            ++EventPollRequestLoop.this.successiveFailCount;

            // After a failure, fall back to polling the game API.
            if (EventPollRequestLoop.this.successiveFailCount < 1) {
                firePollRequest(preferredPollType);
            } else {
                firePollRequest(PollType.PollGameApi);
            }

            // Let the listeners know that no data arrived.
            for (Store.StoreCallback<Long, Game> callback : callbacks) {
                callback.noData(gameId);
            }
        }
    }

    /**
     * One GET against either the poll service or the games JSON. parseRequest writes the parsed
     * game here and updates the loop's lastReceivedTimeStamp for the observer and the next
     * request.
     */
    private class PollRequest extends NetworkRequest {

        private Game game;
        private PollType pollType;

        public PollRequest(PollType pollType) {
            this.pollType = pollType;
        }

        /**
         * We don't need to post any data to the server.
         */
        @Override
        byte[] getBody() {
            return null;
        }

        @Override
        String getMethod() {
            // The fire time is recorded whenever the method is read. firePollRequest and
            // isDisposable measure elapsed time from it.
            lastRequestFired = SolvelinEngine.currentTimeMillis();
            return "GET";
        }

        @Override
        String getRequestURL() {
            String url;
            if (pollType == PollType.PollGameApi) {
                url = baseUrl + "/games/" + gameId + ".json";
            } else {
                url = pollBaseUrl +
                        "/poll?game_id=" + gameId + "&api_key=" +
                        SolvelinEngine.getEngine().getAPIKey();

            }

            // updated_at is added only for long polls once a timestamp is known, after the query
            // string the poll URL already has. For example, a stored timestamp of 42 appends
            // &updated_at=42.
            if (lastReceivedTimeStamp > 0 && pollType == PollType.LongPollPushApi) {
                url += "&updated_at=" + lastReceivedTimeStamp;
            }

            return url;
        }

        @Override
        public void parseRequest(InputStream sin, int responseCode) throws IOException {
            // A stream with no bytes available counts as an empty body, so game stays null and the
            // observer skips merging.
            if (sin.available() == 0) {
                // Skip slurping when the input is empty.
                return;
            }

            this.game = NetworkRequest.getMapper().fromJson(new InputStreamReader(sin), Game.class);
            long latestTimestamp = game.getLatestEventTimestamp();
            // Storing 1 records that a response arrived even though it carried no event time.
            // Because updated_at is sent only when the value is above 0, the next long poll sends
            // updated_at=1. An existing nonzero timestamp is kept.
            if (latestTimestamp == 0) {
                // If nothing newer is found and no newer timestamp is available,
                // don't report a zero!
                if (EventPollRequestLoop.this.lastReceivedTimeStamp == 0) {
                    EventPollRequestLoop.this.lastReceivedTimeStamp = 1;
                }
            } else {
                EventPollRequestLoop.this.lastReceivedTimeStamp = latestTimestamp;
            }

            this.game.setEventsPopuppable(true);
        }

        public Game getGame() {
            return this.game;
        }

        @Override
        public boolean isErrorRecoverable() {
            return true;
        }
    }

    /**
     * These are shared by all loops and filled once by the first constructor. A null manager means
     * that setup has not run yet.
     */
    private static NetworkManager manager;
    private static String pollBaseUrl;
    private static String baseUrl;

    private Long gameId;
    private final List<Store.StoreCallback<Long, Game>> callbacks = new ArrayList<Store.StoreCallback<Long, Game>>();

    /**
     * Guarded by this loop's monitor. It is true while a poll request or Store fetch is
     * outstanding.
     */
    private boolean isRequestPending = false;

    private Game game;

    /**
     * The latest event timestamp seen. It is 0 before any parsed response and 1 when responses so
     * far carried none.
     */
    private long lastReceivedTimeStamp;

    /**
     * Holds 0 before any request, so the first delayed poll finds a large difference and fires at
     * once.
     */
    private long lastRequestFired;

    private int successiveFailCount;

    private final PollType preferredPollType;

    /**
     * Initializes the loop for the given game.
     */
    public EventPollRequestLoop(Game game) {

        this.game = game;
        this.gameId = game.getId();

        final SolvelinEngine engine = SolvelinEngine.getEngine();

        if (manager == null) {
            manager = engine.getNetworkManager();
            pollBaseUrl = engine.getPollBaseURL();
            baseUrl = engine.getBaseURL();

            // Maps each Game field by its JSON name under the mapper's naming policy, so
            // copyGameAttributes can match serialized keys back to fields.
            final Field[] gameFields = Game.class.getDeclaredFields();
            gameFieldHashMap = new HashMap<String, Field>(gameFields.length);
            for (final Field field : gameFields) {
                gameFieldHashMap.put(NetworkRequest.s_fieldNamingPolicy.translateName(field), field);
            }
        }

        // API level 10 and below use short polling instead of long polling.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.preferredPollType = PollType.PollPushApi;
        } else {
            this.preferredPollType = PollType.LongPollPushApi;
        }
    }

    /**
     * Gives the definition of whether the request loop is labelled to be
     * disposable.
     */
    public boolean isDisposable() {
        // A loop with no callbacks becomes disposable more than 300 seconds after its last
        // request. For example, if it last fired at time t, it is disposable once the clock passes
        // t + 300000 ms.
        return getCallbackCount() == 0
                && lastRequestFired + 300 * 1000 < System
                .currentTimeMillis();
    }

    private static HashMap<String, Field> gameFieldHashMap = null;

    /**
     * Fires a poll request unless one is pending or the game is not being played.
     */
    public synchronized void firePollRequest(PollType pollType) {
        Game.State gameStatus = this.game.getStateEnum();
        // Polling happens only for a game played today that has not ended, closed or been
        // cancelled, and only while nothing else is pending.
        final boolean fireRequest = this.game.isPlayedToday() && gameStatus != Game.State.Ended && gameStatus != Game.State.Closed && gameStatus != Game.State.Cancelled && !isRequestPending;
        if (fireRequest) {
            this.isRequestPending = true;
            if (pollType == PollType.LongPollPushApi) {
                manager.execute(new PollRequest(pollType), new PollRequestObserver());
            } else {
                // Short polls wait 30 s while the game is active or unknown, and 120 s otherwise.
                // If more than twice that wait has passed since the last request, the poll fires
                // at once. For example, an active game last polled 70 s ago (more than 60 s) fires
                // now, while one polled 40 s ago is delayed a full 30 s.
                long duration = this.game.getStateEnum() == Game.State.Active
                        || this.game.getStateEnum() == Game.State.Unknown
                        ? 30 * 1000
                        : 120 * 1000;
                long difference = SolvelinEngine.currentTimeMillis()
                        - lastRequestFired;
                if (difference > 2 * duration) {
                    manager.execute(new PollRequest(pollType), new PollRequestObserver());
                } else {
                    manager.executeDelayed(new PollRequest(pollType),
                            new PollRequestObserver(), duration);
                }

            }
        }
    }

    public int getCallbackCount() {
        return this.callbacks.size();
    }

    /**
     * Remove the callback since there is no point receiving update events.
     */
    public synchronized void removeCallback(Store.StoreCallback<Long, Game> callback) {
        // Once the list is empty, completed polls stop scheduling more and isDisposable can become
        // true.
        this.callbacks.remove(callback);
    }

    /**
     * Registers the callback and immediately delivers the cached game, if any. It then calls
     * fetchFullGameObj, which either loads through the Store or goes straight to polling.
     */
    public synchronized void addCallback(Store.StoreCallback<Long, Game> callback, boolean eventsRequired) {
        this.callbacks.add(callback);
        // Send the cached copy for now.
        if (this.game != null) {
            callback.dataAvailable(this.gameId, this.game);
        }

        fetchFullGameObj(eventsRequired);
    }

    /**
     * Serializes src to JSON only to learn which keys it produces. Each matching field is then
     * copied by reflection from src to dst, and fields whose keys are absent from the tree keep
     * their old values in dst.
     */
    private void copyGameAttributes(Game src, Game dst) {
        final JsonObject jo = NetworkRequest.getMapper().toJsonTree(src)
                .getAsJsonObject();

        final Set<Map.Entry<String, JsonElement>> entries = jo.entrySet();
        final Iterator<Map.Entry<String, JsonElement>> iter = entries.iterator();
        boolean isAccessible = false;
        while (iter.hasNext()) {
            final Map.Entry<String, JsonElement> entry = iter.next();
            final String name = entry.getKey();
            try {
                if (gameFieldHashMap.containsKey(name)) {
                    final Field field = gameFieldHashMap.get(name);
                    // Accessibility is switched on only for this copy and switched off again if it
                    // was off before.
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                        isAccessible = true;
                    }
                    field.set(dst, field.get(src));
                    if (isAccessible) {
                        field.setAccessible(false);
                        isAccessible = false;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListeners(Game game) {
        for (Store.StoreCallback<Long, Game> cb : callbacks) {
            cb.dataAvailable(gameId, game);
        }
    }

    /**
     * The Store loads the game before polling when forceRefresh is set, and also for active or
     * unknown games, for ended or closed games with no last-event string, and for planned games
     * that are played today or should have started. In every other case polling starts directly.
     */
    private void fetchFullGameObj(boolean forceRefresh) {
        Game.State gameStatus = this.game.getStateEnum();
        final boolean isGameWithEvents = gameStatus == Game.State.Active
                || gameStatus == Game.State.Unknown
                || gameStatus == Game.State.Ended
                || gameStatus == Game.State.Closed;
        final boolean gameWithoutEventThatShouldStart =
                (this.game.isPlayedToday() || this.game.shouldHaveStarted())
                        && this.game.getStateEnum() == Game.State.Planned;

        final boolean sendGameRequest = (isGameWithEvents
                && (this.game.getStateEnum() == Game.State.Active
                || this.game.getStateEnum() == Game.State.Unknown || this.game
                .getLastEventString() == null))
                || (forceRefresh || gameWithoutEventThatShouldStart);
        if (sendGameRequest) {
            // The flag is checked and set in one synchronized block, so a poll cannot slip in
            // between. If something is already outstanding, this call does nothing.
            synchronized (this) {
                if (this.isRequestPending) {
                    return;
                }
                this.isRequestPending = true;
            }
            SolvelinEngine.getEngine().getStore()
                    .getGame(gameId, new Store.StoreCallback<Long, Game>() {
                        @Override
                        public void dataAvailable(Long retrievalId, Game data) {
                            // The loaded game replaces the cached object outright, unlike the
                            // field-by-field merge used for polls.
                            EventPollRequestLoop.this.game = data;
                            if (EventPollRequestLoop.this.game.getStateEnum() == Game.State.Active) {
                                List<Event> events = EventPollRequestLoop.this.game.getEvents();
                                EventPollRequestLoop.this.game.setEvents(events);

                            }
                            // The flag is cleared before firePollRequest, because that method does
                            // nothing while a request is pending.
                            synchronized (EventPollRequestLoop.this) {
                                EventPollRequestLoop.this.isRequestPending = false;
                                firePollRequest(preferredPollType);
                            }

                            notifyListeners(EventPollRequestLoop.this.game);
                        }

                        @Override
                        public void noData(Long retrievalId) {
                            synchronized (EventPollRequestLoop.this) {
                                EventPollRequestLoop.this.isRequestPending = false;
                                firePollRequest(preferredPollType);
                            }
                        }
                    }, true);
        } else {
            firePollRequest(preferredPollType);
        }
    }
}
