/*
 * Declares every data operation the app performs, covering players, teams, games, news, images,
 * ads, predictions, accounts and statistics. Asynchronous methods report back through
 * StoreCallback. Each callback is typed by a request key and a value, and the key comes back with
 * the result so one callback can tell which request answered, for example a game id as Long
 * together with its Game. Network-state listeners are registered here so the Store can report
 * errors and recovery to them.
 */
package com.solvelin.Solvelin.engine;

import android.graphics.Bitmap;

import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Client;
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

import java.util.List;

/**
 * Data access for the app. Methods taking a StoreCallback deliver results through it instead of
 * returning them; the others return directly. SolvelinEngine wraps its implementation in
 * ThreadSafeStore.
 */
public interface Store {

    void getPlayersForTeam(TeamSeason team, StoreCallback<TeamSeason, List<PlayerSeason>> callback);

    Player getPlayer(long playerId);

    Team getTeam(long teamId);

    Team getTeam(PlayerSeason playerSeason);

    void currentGameDate(StoreCallback<Long, List<Game>> callback);

    void nextGameDate(StoreCallback<Long, List<Game>> callback);

    void previousGameDate(StoreCallback<Long, List<Game>> callback);

    /**
     * SolvelinEngine.updateData calls this with a callback that ignores its result.
     */
    void updateData(boolean forced, StoreCallback<Object, Boolean> callback);

    Game getNextGame(TeamSeason team);

    void getNews(String url, StoreCallback<String, List<RSSItem>> callback);

    void getImage(String url, StoreCallback<String, Bitmap> callback, int size);

    void addNetworkStateListener(SolvelinEventListener networkEventsListener);

    void removeNetworkStateListener(SolvelinEventListener networkEventsListener);

    void onNetworkWorks();

    void getAds(StoreCallback<Object, List<Ad>> callback);

    void getTodaysGames(StoreCallback<Long, List<Game>> callback);

    void getActiveGameDaysGames(StoreCallback<Long, List<Game>> callback);

    void saveGame(Game game);

    void getGame(long gameId, final StoreCallback<Long, Game> callback, boolean once);

    void subscribeGameEvents(Game game, StoreCallback<Long, Game> callback, boolean once);

    /**
     * Takes the game id and the callback so a subscription made through subscribeGameEvents can be
     * matched and removed.
     */
    void unsubscribeGameEvents(final long gameId, final StoreCallback<Long, Game> callback);

    /**
     * SolvelinEngine passes a batch here and then switches to a new list, so the engine never
     * modifies the list received afterwards.
     */
    void sendStats(List<ViewStatistics> collectedStats);

    void getTweets(String[] statsTopTeamTweetsHandles, StoreCallback<String[], List<Tweet>> callback);

    void getTeamsSeasons(StoreCallback<LeagueSeason, List<TeamSeason>> callback);

    void getPlayerPhoto(PlayerSeason playerSeason, StoreCallback<PlayerSeason, Bitmap> callback, int width, int height);

    void getClient(StoreCallback<Object, Client> callback);

    void getAd(Ad.Type type, StoreCallback<Ad.Type, Ad> callback);

    List<PlayerSeason> getMvpsForTeam(TeamSeason teamSeason, long limit);

    GamePrediction getGamePrediction(long gameId, String uid);

    /**
     * Asynchronous counterpart of the direct getGamePrediction above, with the game id as the
     * request key.
     */
    void getGamePrediction(long gameId, String uid, StoreCallback<Long, GamePrediction> storeCallback);

    void updateGamePrediction(GamePrediction gamePrediction);

	void login(User user, StoreCallback<User, LoginResponse> callback);

	League getLeague();

	void register(User user, StoreCallback<User, RegisterResponse> storeCallback);

	void resetPassword(final String email, StoreCallback<String, LoginResponse> callback);

    /**
     * dataAvailable must be implemented. noData defaults to doing nothing, so a caller overrides
     * it only if it needs to react to an empty result for the given request key.
     */
    abstract class StoreCallback<K,V> {
        public abstract void dataAvailable(K requestId, V data);
        public void noData(K requestId)    {
        }
    }

}
