/*
 * Wraps another Store so that identical requests made at the same time reach it only once. For
 * keyed methods, the first caller's request goes to the delegate with a GenericCallback. Later
 * callers with the same key are queued in pendingRequests. When the delegate answers, the
 * GenericCallback removes the key and passes the result to every queued callback. The map's own
 * monitor guards both registering and delivering. Other methods pass straight through, and the two
 * subscription methods only take the lock.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to make store thread safe.
 */
public class ThreadSafeStore implements Store {
	/**
	 * Maps a request key to the callbacks waiting for it. A key being present means a delegate
	 * call for it is still in flight, and the key stays until that call reports data or no data.
	 */
	private final Map<String, ArrayList<? extends StoreCallback> > pendingRequests = new HashMap<String, ArrayList<? extends StoreCallback> >();
	/**
	 * Does the actual work; this class only filters and fans out the callbacks handed to it.
	 */
	private Store delegate;

	public ThreadSafeStore(Store delegate) {
		this.delegate = delegate;
	}
	/**
	 * @see Store
	 */
	@Override
	public void updateData(boolean silently, StoreCallback<Object, Boolean> callback) {
		synchronized (pendingRequests) {
			// The key is fixed, so concurrent updateData calls share one delegate call, and the
			// silently flag of any caller that joins a pending call is not used.
			GenericCallback<Object, Boolean> realCb = checkForPendingRequests("updateData", callback, pendingRequests);
			if(realCb != null) {
				// It runs under the lock; a callback made on another thread blocks until this call
				// returns.
				delegate.updateData(silently, realCb);
			}
		}
	}

	/**
	 * No deduplication or locking here; each call, like the other plain forwards below, goes
	 * straight to the delegate with the caller's own callback.
	 */
	@Override
	public void getAd(Ad.Type adType,
			StoreCallback<Ad.Type, Ad> callback) {
		delegate.getAd(adType, callback);
	}

	@Override
	public void getAds(StoreCallback<Object, List<Ad>> storeCallback) {
		delegate.getAds(storeCallback);
	}

	@Override
	public void login(User user, StoreCallback<User, LoginResponse> callback) {
		delegate.login(user, callback);
	}

	@Override
	public void register(User user, StoreCallback<User, RegisterResponse> callback) {
		delegate.register(user, callback);
	}

	@Override
	public void resetPassword(String email, StoreCallback<String, LoginResponse> callback) {
		delegate.resetPassword(email, callback);
	}

	@Override
	public void removeNetworkStateListener(SolvelinEventListener listener) {
		delegate.removeNetworkStateListener(listener);

	}

	@Override
	public void addNetworkStateListener(SolvelinEventListener listener) {
		delegate.addNetworkStateListener(listener);
	}

	@Override
	public void onNetworkWorks() {
		delegate.onNetworkWorks();
	}

	@Override
	public void sendStats(List<ViewStatistics> stats) {
		delegate.sendStats(stats);
	}

	@Override
	public void getTodaysGames(
			StoreCallback<Long, List<Game>> storeCallback) {
		delegate.getTodaysGames(storeCallback);
	}

	@Override
	public void getClient(StoreCallback<Object, Client> storeCallback) {
		delegate.getClient(storeCallback);
	}

	@Override
	public void saveGame(Game game) {
		delegate.saveGame(game);
	}

	@Override
	public void getImage(String url, StoreCallback<String, Bitmap> callback, int ttl) {
		// Two getImage calls for the same url while the first is pending make one
		// delegate.getImage, and both callbacks receive the same bitmap. The ttl of the second
		// call is not used.
		String requestKey = "image_" + url;
		synchronized (pendingRequests) {
			GenericCallback<String, Bitmap> realCb = checkForPendingRequests(requestKey, callback, pendingRequests);
			if(realCb != null) {
				delegate.getImage(url, realCb, ttl);
			}
		}
	}

	@Override
	public void getPlayersForTeam(TeamSeason team,
			StoreCallback<TeamSeason, List<PlayerSeason>> storeCallback) {
		// The key uses only the team id, so a null team throws NullPointerException before the
		// lock is taken.
		String requestKey = "teamplayers_" + team.getId();
		synchronized (pendingRequests) {
			GenericCallback<TeamSeason, List<PlayerSeason>> realCb = checkForPendingRequests(requestKey, storeCallback, pendingRequests);
			if(realCb != null) {
				delegate.getPlayersForTeam(team, realCb);
			}
		}
	}

	@Override
	public void getTeamsSeasons(StoreCallback<LeagueSeason, List<TeamSeason>> callback) {
		synchronized (pendingRequests) {
			// A single fixed key, so every concurrent caller waits on one team-season load.
			GenericCallback<LeagueSeason, List<TeamSeason>> realCb = checkForPendingRequests("teams", callback, pendingRequests);
			if(realCb != null) {
				delegate.getTeamsSeasons(realCb);
			}
		}
	}

	@Override
	public void getPlayerPhoto(PlayerSeason player,
			StoreCallback<PlayerSeason, Bitmap> photoRequest, int maxWidth,
			int maxHeight) {
		// The key holds only the player id, so the maxWidth and maxHeight of the call that started
		// the request decide the bitmap every joined caller gets.
		String requestKey = "photo_" + player.getId();
		synchronized (pendingRequests) {
			GenericCallback<PlayerSeason, Bitmap> realCb = checkForPendingRequests(requestKey, photoRequest, pendingRequests);
			if(realCb != null) {
				delegate.getPlayerPhoto(player, realCb, maxWidth, maxHeight);
			}
		}
	}
	/**
	 * Checks if a request is pending or creates a new one.
	 * @param <K> Request type K.
	 * @param <V> Request type V.
	 * @param requestKey key under which callback is saved.
	 * @param storeCallback The callback to register.
	 * @param pendingRequests Map of callbacs.
	 * @return Either a new callback to go as a parameter to delegate or null if there was a similar
	 * pending request.
	 */
	@SuppressWarnings("unchecked")
	private static <K, V> GenericCallback<K, V> checkForPendingRequests(String requestKey,
			StoreCallback<K, V> storeCallback,
			Map<String, ArrayList<? extends StoreCallback> > pendingRequests) {
		// Callers must already hold the lock on pendingRequests. The unchecked cast only holds if
		// each key is always used with the same K and V types, which the fixed key prefixes per
		// method ensure.
		GenericCallback<K, V> realCb = null;

		ArrayList<StoreCallback<K, V>> pendingStoreCallbacks = (ArrayList<StoreCallback<K, V>>)pendingRequests.get(requestKey);
		if(pendingStoreCallbacks == null) {
			pendingStoreCallbacks = new ArrayList<StoreCallback<K,V>>();
			pendingRequests.put(requestKey, pendingStoreCallbacks);
			pendingStoreCallbacks.add(storeCallback);
			// The new callback keeps the key and the map so it can remove the entry and notify the
			// whole list when the delegate finishes.
			realCb = new GenericCallback<K, V>(requestKey, pendingRequests);
		} else { // Only add callback if there is a current request.
			// Joins the in-flight request; the null result makes the caller skip the delegate.
			pendingStoreCallbacks.add(storeCallback);
		}
		return realCb;
	}
	/**
	 * @see {@link Store#getTeam(long)}
	 */
	@Override
	public Team getTeam(long teamId) {
		// Synchronous lookups are forwarded without the lock.
		return delegate.getTeam(teamId);
	}

	/**
	 * @see {@link Store#getTeam(PlayerSeason)}
	 */
	@Override
	public Team getTeam(PlayerSeason player) {
		return delegate.getTeam(player);
	}

	@Override
	public void updateGamePrediction(GamePrediction prediction) {
		delegate.updateGamePrediction(prediction);
	}

	@Override
	public void getGamePrediction(
			long gameId,
			String userId,
			StoreCallback<Long, GamePrediction> gamePredictionCallback) {
		delegate.getGamePrediction(gameId, userId, gamePredictionCallback);
	}

	@Override
	public GamePrediction getGamePrediction(long gameId, String userId) {
		return delegate.getGamePrediction(gameId, userId);
	}

	@Override
	public Player getPlayer(long id) {
		return delegate.getPlayer(id);
	}

	@Override
	public List<PlayerSeason> getMvpsForTeam(TeamSeason team, long limit) {
		return delegate.getMvpsForTeam(team, limit);
	}

	@Override
	public Game getNextGame(TeamSeason ts) {
		return delegate.getNextGame(ts);
	}

	@Override
	public League getLeague() {
		return delegate.getLeague();
	}

	@Override
	public void getTweets(String[] searchKeys,
			StoreCallback<String[], List<Tweet>> callback) {
		// Arrays.toString makes the key depend on the array contents rather than its identity, so
		// {"a","b"} becomes "[a, b]" and equal arrays from different callers share one request.
		String requestKey = "getTweets_" + Arrays.toString(searchKeys);
		synchronized (pendingRequests) {
			GenericCallback<String[], List<Tweet>> realCb = checkForPendingRequests(requestKey, callback, pendingRequests);
			if(realCb != null) {
				delegate.getTweets(searchKeys, realCb);
			}
		}
	}

	@Override
	public void getGame(long gameId, StoreCallback<Long, Game> gameCallback, boolean forceUpdate) {
		// The forceUpdate of a caller that joins a pending getGame is not used.
		String requestKey = "getGame_" + gameId;
		synchronized (pendingRequests) {
			GenericCallback<Long, Game> realCb = checkForPendingRequests(requestKey, gameCallback, pendingRequests);
			if(realCb != null) {
				delegate.getGame(gameId, realCb, forceUpdate);
			}
		}
	}

	@Override
	public void getNews(
			String teamName,
			StoreCallback<String, List<RSSItem>> storeCallback) {
		String requestKey = "getNews_" + teamName;
		synchronized (pendingRequests) {
			GenericCallback<String, List<RSSItem>> realCb = checkForPendingRequests(requestKey, storeCallback, pendingRequests);
			if(realCb != null) {
				delegate.getNews(teamName, realCb);
			}
		}
	}

	@Override
	public void nextGameDate(
			StoreCallback<Long, List<Game>> gamesCallback) {
		// Each game-day method has its own fixed key, so next, current, previous and active
		// requests never merge with each other.
		String requestKey = "next_game_day";
		synchronized (pendingRequests) {
			GenericCallback<Long, List<Game>> realCb = checkForPendingRequests(requestKey, gamesCallback, pendingRequests);
			if(realCb != null) {
				delegate.nextGameDate(realCb);
			}
		}
	}

	@Override
	public void currentGameDate(
			StoreCallback<Long, List<Game>> gamesCallback) {
		String requestKey = "today_game_day";
		synchronized (pendingRequests) {
			GenericCallback<Long, List<Game>> realCb = checkForPendingRequests(requestKey, gamesCallback, pendingRequests);
			if(realCb != null) {
				delegate.currentGameDate(realCb);
			}
		}
	}

	@Override
	public void previousGameDate(
			StoreCallback<Long, List<Game>> gamesCallback) {
		String requestKey = "prev_game_day";
		synchronized (pendingRequests) {
			GenericCallback<Long, List<Game>> realCb = checkForPendingRequests(requestKey, gamesCallback, pendingRequests);
			if(realCb != null) {
				delegate.previousGameDate(realCb);
			}
		}
	}

	@Override
	public void getActiveGameDaysGames(
			StoreCallback<Long, List<Game>> gamesCallback) {
		String requestKey = "act_game_day";
		synchronized (pendingRequests) {
			GenericCallback<Long, List<Game>> realCb = checkForPendingRequests(requestKey, gamesCallback, pendingRequests);
			if(realCb != null) {
				delegate.getActiveGameDaysGames(realCb);
			}
		}
	}

	@Override
	public void subscribeGameEvents(Game game, StoreCallback<Long, Game> gameCallback, boolean silent) {
		// Subscriptions are not deduplicated; holding the lock only serializes them with request
		// registration and result delivery.
		synchronized (pendingRequests) {
			delegate.subscribeGameEvents(game, gameCallback, silent);
		}
	}

	@Override
	public void unsubscribeGameEvents(long gameId, StoreCallback<Long, Game> gameCallback) {
		synchronized (pendingRequests) {
			delegate.unsubscribeGameEvents(gameId, gameCallback);
		}
	}

	/**
	 * Generic store callback.
	 * @param <K> Key.
	 * @param <V> Value.
	 */
	private static class GenericCallback<K, V> extends StoreCallback<K, V> {
		/**
		 * Names the entry in the shared map that this callback empties once the delegate finishes.
		 */
		private final String requestKey;
		private final Map<String, ArrayList<? extends StoreCallback> > pendingRequests;

		public GenericCallback(String requestKey, Map<String, ArrayList<? extends StoreCallback> > pendingRequests) {
			this.requestKey = requestKey;
			this.pendingRequests = pendingRequests;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void dataAvailable(K key, V data) {
			synchronized (pendingRequests) {
				// The entry is removed before the loop, so a callback that asks again for the same
				// key on this thread re-enters the lock and starts a fresh delegate call instead
				// of joining the finished one.
				List<StoreCallback<K, V>> requests = (List<StoreCallback<K, V>>) pendingRequests.remove(requestKey);
				for(StoreCallback<K, V> callback: requests) {
					callback.dataAvailable(key, data);
				}
			}
		}
		@SuppressWarnings("unchecked")
		@Override
		public void noData(K key) {
			synchronized (pendingRequests) {
				// Same order as dataAvailable: remove the entry first, then tell every waiting
				// callback that no data came.
				List<StoreCallback<K, V>> requests = (List<StoreCallback<K, V>>) pendingRequests.remove(requestKey);
				for(StoreCallback<K, V> callback: requests) {
					callback.noData(key);
				}
			}

		}

	}
}
