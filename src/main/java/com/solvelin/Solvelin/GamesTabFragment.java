/*
 * Shows one day's games in a list and lets the user step between game dates with calendar buttons
 * or horizontal swipes, sliding the old list out as the new one arrives. Every date request goes
 * to the engine's store with a GamesCallback. That callback sorts the games, gives them to the
 * adapter, starts any pending slide, and then picks a bottom ad from the team seasons' next games.
 * The adapter attaches the user's stored predictions and subscribes each game to updates, which
 * return through the shared callback and replace the matching row. Pausing or destroying the view
 * unsubscribes all games and empties the list, and resuming fetches the list again.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.engine.Store.StoreCallback;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.util.SimpleBellemexEventListener;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Solvelin.util.SwipeDetector;
import com.solvelin.Solvelin.view.components.CalenderDateButton;
import com.solvelin.Mestis.R;
import com.bellemex.widget.SimpleAd;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GamesTabFragment extends SolvelinFragment implements SwipeDetector.SimpleSwipeListener
{
	private static final String TAG = GamesTabFragment.class.getName();
	private View mView;

	/**
	 * Filled from string resources in onAttach. They are static, so every instance of this
	 * fragment shares the last values read; GamesCallback chooses among these three for the bottom
	 * ad.
	 */
	private static String mGamesCurrentAdSid;
	private static String mGamesPastAdSid;
	private static String mGamesUpcomingAdSid;

	private GameOverviewListAdapter mListAdapter;
	private ListView mList;
	private SolvelinEventListener mListener;

	private SwipeDetector mSwipeDetector;
	private View.OnTouchListener mTouchListener;
	private ViewSwitcher mSwitcher;

	private Animation mSlideInLeft;
	private Animation mSlideOutLeft;
	private Animation mSlideInRight;
	private Animation mSlideOutRight;

	/**
	 * Set by animLeft or animRight and cleared by animStart or animCancel, so only a date
	 * navigation plays a slide. A fetch from onResume or navigateToToday replaces the list with no
	 * animation.
	 */
	private boolean mAnimate;
	private ImageView mImgView;

	/**
	 * True once any game in the current list carries an own prediction. clearGames resets it, and
	 * populateViewWithGameStatus uses it to decide whether Prediction rows show predicted scores
	 * or the "X-X" placeholder.
	 */
	private boolean mDayHasPredictions;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try
		{
			mListener = (SolvelinEventListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnGameSelectedListener");
		}

		mGamesCurrentAdSid = activity.getString(R.string.games_current_bottom_advert_sid);
		mGamesPastAdSid = activity.getString(R.string.games_past_bottom_advert_sid);
		mGamesUpcomingAdSid = activity.getString(R.string.games_upcoming_bottom_advert_sid);

		// The detector is fed from the list's touch listener below and reports back through
		// onSwipe.
		mSwipeDetector = new SwipeDetector(activity, this);
		mTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mSwipeDetector.onTouchEvent(event);
				// Returning false leaves the event unconsumed, so the ListView still scrolls and
				// handles item clicks while swipes are watched.
				return false;
			}
		};

		mSlideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
		mSlideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
		mSlideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
		mSlideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.tab_fragment_games, container, false);

		mSwitcher = (ViewSwitcher)mView.findViewById(R.id.game_anim_flipper);

		mList = (ListView)mView.findViewById(R.id.game_overview_list);
		mList.setOnTouchListener(mTouchListener);

		mImgView = (ImageView)mView.findViewById(R.id.game_anim_view);

		// The header ad is added before the adapter is set further down, an order that ListView
		// requires on older Android releases.
		if (SolvelinEngine.getEngine().isAdGracePeriodOver())
		{
			// Initialize an ad and add it to the listview.
			SimpleAd topAd = new SimpleAd(getActivity());
			getMainActivity().addAdParams(topAd);

			topAd.setSid(getString(R.string.games_top_advert_sid));
			topAd.setGoneOnNoAd(true);
			topAd.setExpandDirection("down");
			topAd.setVideoParent(getMainActivity().getVideoAdParent());
			topAd.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			topAd.setEventListener(new SimpleBellemexEventListener(topAd, "GAMES TOP"));

			topAd.run();

			mList.addHeaderView(topAd);
		}

		CalenderDateButton date = (CalenderDateButton)mView.findViewById(R.id.games_calendar_date);
		date.setListener(new CalenderDateButton.CalenderDateButtonPressListener()
		{
			@Override
			public void onButtonReleased(int button)
			{
				// 1 = previous date, 3 = next date, 2 = today
				if (button == 1)
					navigateToPreviousDate();
				else if (button == 3)
					navigateToNextDate();
				else if (button == 2)
					navigateToToday();
			}
		});

		mListAdapter = new GameOverviewListAdapter(mList);
		mList.setAdapter(mListAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Positions count header views, so the ad header's index is removed. Tapping the
				// ad header itself gives index -1, and getGame then returns null.
				Game g = mListAdapter.getGame(i - mList.getHeaderViewsCount());
				mListener.onGameSelected(g);
			}
		});

		return mView;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		getMainActivity().setActionButtonsVisible(true);
		// onPause empties the adapter, so each resume reloads the active game day from the store.
		fetchGameState();
		getMainActivity().setInternalAdVisibility(View.GONE);
		getMainActivity().setBottomAdVisibility(View.VISIBLE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getMainActivity().setActionButtonsVisible(false);
		// Also unsubscribes every listed game from store updates.
		mListAdapter.clearGames();
	}

	@Override
	public void onSwipe(int direction, float velocity, MotionEvent cancelEvent)
	{
		// Direction 1 goes to the previous date, 2 to the next one.
		if (direction == 1)
		{
			// The cancel event is passed to the list first so it drops any press or scroll in
			// progress before its content is replaced.
			mList.onTouchEvent(cancelEvent);
			navigateToPreviousDate();
		}
		else if (direction == 2)
		{
			mList.onTouchEvent(cancelEvent);
			navigateToNextDate();
		}
	}

	@Override
	public void onSingleTap()
	{
	}

	/**
	 * Copies the current list into the image view before a new date is requested. Removing the
	 * switcher animations here lets the following animLeft or animRight change the displayed child
	 * instantly.
	 */
	private void animPrepare()
	{
		mImgView.setImageBitmap(getViewBitmap(mList));
		mSwitcher.setOutAnimation(null);
		mSwitcher.setInAnimation(null);

		// Stops any slide still running from an earlier navigation before a new one is set up.
		mSlideInLeft.cancel();
		mSlideOutLeft.cancel();
		mSlideInRight.cancel();
		mSlideOutRight.cancel();
	}

	private void animStart()
	{
		if (mAnimate)
		{
			// Moves from the last child back to the one before it, playing the in and out
			// animations chosen by animLeft or animRight. The flag is then cleared so later data
			// loads do not slide again.
			mSwitcher.showPrevious();
			mAnimate = false;
		}
	}

	private void animLeft()
	{
		mAnimate = true;

		// Jumps to the last child with no animation, since animPrepare cleared the animations. The
		// slide directions are set only afterwards and are used by animStart: for an earlier date
		// the old view leaves to the right and the new one enters from the left.
		mSwitcher.setDisplayedChild(mSwitcher.getChildCount() - 1);
		mSwitcher.setOutAnimation(mSlideOutRight);
		mSwitcher.setInAnimation(mSlideInLeft);
	}

	private void animRight()
	{
		mAnimate = true;

		// Mirror of animLeft for a later date: the old view leaves to the left and the new one
		// enters from the right.
		mSwitcher.setDisplayedChild(mSwitcher.getChildCount() - 1);
		mSwitcher.setOutAnimation(mSlideOutLeft);
		mSwitcher.setInAnimation(mSlideInRight);
	}

	/**
	 * Called when the store reports no data for the requested date. It drops the pending slide and
	 * returns the switcher to its first child without animation.
	 */
	private void animCancel()
	{
		mAnimate = false;

		mSwitcher.setOutAnimation(null);
		mSwitcher.setInAnimation(null);

		mSlideInLeft.cancel();
		mSlideOutLeft.cancel();
		mSlideInRight.cancel();
		mSlideOutRight.cancel();
		mSwitcher.setDisplayedChild(0);
	}

	private void navigateToNextDate()
	{
		animPrepare();
		SolvelinEngine.getEngine().getStore().nextGameDate(new GamesCallback());
		animRight();
	}

	private void navigateToPreviousDate()
	{
		animPrepare();
		SolvelinEngine.getEngine().getStore().previousGameDate(new GamesCallback());
		animLeft();
	}

	/**
	 * Unlike the previous and next date methods, this takes no snapshot and sets no slide, so the
	 * list is replaced in place.
	 */
	private void navigateToToday()
	{
		SolvelinEngine.getEngine().getStore().currentGameDate(new GamesCallback());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		TextView header = (TextView)getActivity().findViewById(R.id.header_text);
		header.setText(R.string.fragment_header_games);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The layout is being torn down, and GamesCallback reads mView, so pending network work is
		// cancelled and the games' update subscriptions are dropped here.
		SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
		if (mListAdapter != null)
			mListAdapter.clearGames();
	}

	/**
	 * Holds the games for the shown date. The methods that change the list synchronize on it, and
	 * the callers below call notifyDataSetChanged afterwards.
	 */
	private class GameOverviewListAdapter extends BaseAdapter
	{
		private final List<Game> games;
		private final LayoutInflater mInflater;

		public GameOverviewListAdapter(View parent)
		{
			games = new ArrayList<Game>();
			mInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return games.size();
		}

		@Override
		public Object getItem(int i)
		{
			return getGame(i);
		}

		private Game getGame(int i)
		{
			// Returns null for any index outside the list, including the negative index that
			// results when a header view is clicked.
			return i > -1 && i < games.size() ? games.get(i) : null;
		}

		@Override
		public long getItemId(int i)
		{
			// Row ids are positions, not game ids.
			return i;
		}

		@Override
		public View getView(int i, View recycleView, ViewGroup viewGroup)
		{
			View v;
			Game g = getGame(i);
			if (g != null)
			{
				v = recycleView;
				if (v == null)
				{
					v = mInflater.inflate(R.layout.game_overview_row, viewGroup, false);
				}
				populateViewWithGameStatus(v, g, false);
			}
			else
			{
				v = null;
			}
			return v;
		}

		/**
		 * Replaces only the first stored game whose id matches. A game that is not in the list is
		 * ignored, and a null game does nothing.
		 */
		public void updateGame(Game game)
		{
			if (game != null)
			{
				synchronized (games)
				{
					for (int i = 0; i < games.size(); i++)
					{
						Game oldGame = games.get(i);
						if (oldGame != null)
						{
							if (game.getId() == oldGame.getId())
							{
								games.set(i, game);
								break;
							}
						}
					}
				}
			}
		}

		public void setGames(List<Game> games)
		{
			// clearGames locks the same list again; Java monitors are reentrant, so the nested
			// lock cannot deadlock. Clearing first unsubscribes the previous day's games before
			// the new ones are subscribed.
			synchronized (this.games)
			{
				clearGames();
				this.games.addAll(games);
				User user = SolvelinEngine.getEngine().getUser();
				for (Game g : games)
				{
					if (user != null)
					{
						GamePrediction pred = SolvelinEngine.getEngine().getStore().getGamePrediction(g.getId(), user.getName());
						if (pred != null)
							g.setOwnPrediction(pred);
					}
					// ORed for each game, so one predicted game makes the flag true for the whole
					// day. A prediction the game already carries counts even when there is no
					// user.
					mDayHasPredictions |= g.getOwnPrediction() != null;
					// All games share the single callback instance, which clearGames passes again
					// when unsubscribing.
					SolvelinEngine.getEngine().getStore().subscribeGameEvents(g, callback, true);
				}

			}
		}

		public void clearGames()
		{
			synchronized (games)
			{
				for (Game game : games)
				{
					SolvelinEngine.getEngine().getStore().unsubscribeGameEvents(game.getId(), callback);
				}
				games.clear();
				mDayHasPredictions = false;
			}
		}
	}

	/**
	 * Besides filling the row, this writes back to the game: a default score, the own prediction,
	 * time played and corrected scores, which are then saved through the store.
	 */
	private View populateViewWithGameStatus(View view, Game game, boolean showGameDateWhenGameNotToday)
	{
		TextView scoreText = (TextView)view.findViewById(R.id.score);
		TextView gameStatus = (TextView)view.findViewById(R.id.status);
		TextView latestEventText = (TextView)view.findViewById(R.id.latestEvent);
		latestEventText.setVisibility(View.GONE);
		long period = game.getPeriodCalculatedFromGameTime();
		String score = game.getScore();
		String gameTime = game.getTimePlayedString();
		String predScore = game.getPredictionAsString();
		// When isPlayedIn2Hours is true, the row uses the Prediction text and styles instead of
		// the game's own state.
		Game.State gameState = game.isPlayedIn2Hours() ? Game.State.Prediction : game.getStateEnum();
		User user = SolvelinEngine.getEngine().getUser();
		// Defaulting and storing "0-0" keeps the getScore().equals calls in the Active and Ended
		// branches from seeing null.
		if (score == null)
		{
			score = "0-0";
			game.setScore(score);
		}
		if (user != null)
		{
			GamePrediction gamePred = SolvelinEngine.getEngine().getStore().getGamePrediction(game.getId(), user.getName());
			if (gamePred != null)
				game.setOwnPrediction(gamePred);
		}

		boolean showLatestEvent;
		String gameStatusText;
		switch (gameState)
		{
			// Any unlisted state is handled like Unknown and shows the period and time played.
			default:
			case Unknown:
				gameStatusText = view.getContext().getString(R.string.overview_game_state, period, gameTime);
				showLatestEvent = true;
				break;
			case Planned:
				gameStatusText = view.getContext().getString(R.string.game_status_solvelin_planned);
				showLatestEvent = false;
				// For planned games the score column shows the start time instead of a score, and
				// the event line shows the venue.
				score = game.getGameStartTime();
				latestEventText.setVisibility(View.VISIBLE);
				latestEventText.setText(game.getVenue());
				break;
			case Active:
				boolean saveGame = false;
				// A last event newer than the recorded time played moves the clock forward. For
				// example, if timePlayed is 1200 and the last event has timestamp 1260, time
				// played becomes 1260 and the game is marked for saving.
				if (game.getLastEvent() != null && game.getLastEvent().getTimestamp() > game.getTimePlayed())
				{
					Event lastEvent = game.getLastEvent();
					game.setTimePlayed(lastEvent.getTimestamp());
					gameTime = game.getTimePlayedString();
					saveGame = true;
				}
				score = game.getScoreByState();
				Log.d(TAG, "game.getScoreByState returned " + score);

				if (!game.getScore().equals(score))
				{
					game.setScore(score);
					saveGame = true;
				}
				// The game is saved at most once, even when both the time and the score changed.
				if (saveGame)
					getSolvelinEngine().getStore().saveGame(game);

				gameStatusText = view.getContext().getString(R.string.overview_game_state, period, gameTime);
				showLatestEvent = true;
				break;
			case Ended:
			case Closed:
				// Finished games take their score from checkEventScore and are saved only when it
				// differs from the stored score.
				score = game.checkEventScore();
				if (!game.getScore().equals(score))
				{
					game.setScore(score);
					getSolvelinEngine().getStore().saveGame(game);
				}
				gameStatusText = view.getContext().getString(R.string.game_status_closed);
				showLatestEvent = true;
				break;
			case Prediction:
				// A predicted score is shown only if this game has one and at least one game that
				// day has an own prediction. Otherwise the row shows "X-X" with the planned text,
				// the start time and the venue if there is one.
				if (predScore != null && mDayHasPredictions)
				{
					gameStatusText = view.getContext().getString(R.string.game_status_solvelin_predicts);
					score = predScore;
					latestEventText.setVisibility(View.VISIBLE);
					latestEventText.setText(game.getGameStartTime() + " " + game.getVenue());
				}
				else
				{
					gameStatusText = view.getContext().getString(R.string.game_status_solvelin_predict);
					score = "X-X";
					latestEventText.setVisibility(View.VISIBLE);
					String eventLine = view.getContext().getString(R.string.game_status_solvelin_planned) + " " + game.getGameStartTime();
					String venue = game.getVenue();
					if (venue != null)
						eventLine += " " + venue;
					latestEventText.setText(eventLine);
				}
				showLatestEvent = false;
				break;
		}
		gameStatus.setTextAppearance(view.getContext(), getStatusStyle(gameState));
		gameStatus.setText(gameStatusText);
		scoreText.setTextAppearance(view.getContext(), getScoreStyle(gameState));
		scoreText.setText(score);
		// For states that allow it, a non-null latest event overwrites the event line set above.
		// Otherwise the line keeps the text from the state branch or stays hidden.
		if (showLatestEvent && game.getLastEventString() != null)
		{
			latestEventText.setVisibility(View.VISIBLE);
			latestEventText.setText(game.getLastEventString());
		}

		ImageView homeTeamLogo = (ImageView)view.findViewById(R.id.homeTeamLogo);
		ImageView awayTeamLogo = (ImageView)view.findViewById(R.id.awayTeamLogo);
		Team homeTeam = SolvelinEngine.getEngine().getStore().getTeam(game.getHomeTeamId());
		Team awayTeam = SolvelinEngine.getEngine().getStore().getTeam(game.getAwayTeamId());
		if (homeTeam != null)
		{
			homeTeam.assignLogo(homeTeamLogo);
			TextView homeTextView = (TextView)view.findViewById(R.id.homeTeam);
			if (homeTextView != null)
			{
				homeTextView.setText(homeTeam.getName());
			}
		}
		else
		{
			// With no known home team, the event line is set to a fixed info string. Both logos
			// get a blank 100x100 alpha-only bitmap, and a known away team then replaces its logo
			// just below.
			homeTeamLogo.setImageDrawable(null);
			latestEventText.setVisibility(View.VISIBLE);
			latestEventText.setText(getString(R.string.game_info_tasauskierros));

			Bitmap blankLogo = Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8);
			homeTeamLogo.setImageBitmap(blankLogo);
			awayTeamLogo.setImageBitmap(blankLogo);
		}
		if (awayTeam != null)
		{
			awayTeam.assignLogo(awayTeamLogo);
			TextView awayTextView = (TextView)view.findViewById(R.id.awayTeam);
			if (awayTextView != null)
			{
				awayTextView.setText(awayTeam.getName());
			}
		}

		return view;
	}

	/**
	 * Maps the five states onto three score styles, with unlisted states sharing the closed style.
	 * getStatusStyle applies the same grouping to status styles.
	 */
	private static int getScoreStyle(Game.State state)
	{
		int style;
		switch (state)
		{
			default:
				// Shouldn't happen.
			case Ended:
			case Closed:
				style = R.style.overview_score_closed;
				break;
			case Prediction:
			case Planned:
				style = R.style.overview_score_planned;
				break;
			case Active:
			case Unknown:
				style = R.style.overview_score_active;
				break;
		}
		return style;
	}

	private static int getStatusStyle(Game.State state)
	{
		int style;
		switch (state)
		{
			default:
				// Shouldn't happen.
			case Ended:
			case Closed:
				style = R.style.overview_status_closed;
				break;
			case Prediction:
			case Planned:
				style = R.style.overview_status_planned;
				break;
			case Active:
			case Unknown:
				style = R.style.overview_status_active;
				break;
		}
		return style;
	}

	/**
	 * Get a bitmap of the specified view
	 * @param v View for which a bitmap is requested.
	 * @return Bitmap of the given view, or null if a bitmap could not be acquired.
	 */
	private Bitmap getViewBitmap(View v)
	{
		Bitmap bitmap = null;
		v.clearFocus();
		v.setPressed(false);

		// Caching is switched on temporarily with a transparent background, and the earlier
		// settings are put back after the copy.
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A cache built with a non-zero background colour is discarded so the rebuild uses the
		// transparent one.
		if (color != 0)
		{
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		
		if (cacheBitmap == null)
		{
			Log.e(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
			bitmap = null;
		}
		else
		{
			// The cached bitmap is copied because destroyDrawingCache on the next line releases
			// the cache.
			bitmap = Bitmap.createBitmap(cacheBitmap);

			v.destroyDrawingCache();
			v.setWillNotCacheDrawing(willNotCache);
			v.setDrawingCacheBackgroundColor(color);
		}

		return bitmap;
	}

	/**
	 * Receives a date in milliseconds and that date's games. It serves all date navigation and the
	 * fetch on resume, and noData cancels any pending slide.
	 */
	private class GamesCallback extends StoreCallback<Long, List<Game>>
	{
		@Override
		public void dataAvailable(Long selectedDate, List<Game> games)
		{
			final TextView dateView = (TextView)mView.findViewById(R.id.games_calendar_date);

			dateView.setText(StringUtil.formatDateWeekday(selectedDate));

			// Games involving the user's favourite team come first, ordered by id between
			// themselves, and the rest follow by start time string. For example, with favourite 7,
			// a 19:00 game with home team 7 sorts before a 17:00 game between teams 3 and 4. With
			// no user the favourite id is Long.MIN_VALUE, so only a team with that id would count.
			Collections.sort(games, new Comparator<Game>()
			{
				User u = SolvelinEngine.getEngine().getUser();
				long favoriteTeam = u == null ? Long.MIN_VALUE : u.getFavoriteTeam();

				@Override
				public int compare(Game lhs, Game rhs)
				{
					boolean lhsFav = lhs.getAwayTeamId() == favoriteTeam || lhs.getHomeTeamId() == favoriteTeam;
					boolean rhsFav = rhs.getAwayTeamId() == favoriteTeam || rhs.getHomeTeamId() == favoriteTeam;
					return lhsFav && rhsFav ? Long.valueOf(lhs.getId()).compareTo(rhs.getId()) : lhsFav ? -1 : rhsFav ? 1 :
							lhs.getGameStartTime().compareTo(rhs.getGameStartTime());
				}
			});

			mListAdapter.setGames(games);
			mListAdapter.notifyDataSetChanged();
			// Runs after the adapter holds the new games, so the slide reveals the new list.
			animStart();

			// Retrieve the team seasons to pick the bottom ad.
			SolvelinEngine.getEngine().getStore().getTeamsSeasons(new StoreCallback<LeagueSeason, List<TeamSeason>>()
			{

				@Override
				public void dataAvailable(LeagueSeason id, List<TeamSeason> value)
				{
					// Long.MAX_VALUE means no upcoming game was found. The loop keeps the earliest
					// parsable next-game date across all team seasons and skips dates that fail to
					// parse.
					long nextGameDateLong = Long.MAX_VALUE;
					// find the closest upcoming game.
					for (TeamSeason teamSeason : value)
					{
						Game nextGame = SolvelinEngine.getEngine().getStore().getNextGame(teamSeason);
						if (nextGame != null)
						{
							String gd = nextGame.getGameDate();
							try
							{
								Date d = StringUtil.parseDateYMD(gd);
								nextGameDateLong = Math.min(nextGameDateLong, d.getTime());
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}
						}
					}

					// Find out which ad to show. The algorithm is as follows:
					// If we have no upcoming games, show Past games' advertisement
					// If the upcoming game is on the date currently looked at, show
					// "Current date"'s ad
					// if the date currently looked at is in the past, show "Past games"'s ad.
					// Otherwise, show upcoming games ad.

					String adSid;
					if (nextGameDateLong != Long.MAX_VALUE)
					{
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(selectedDate);
						long selectedDateMs = c.getTimeInMillis();
						// Both dates are compared as formatted day strings, so the time of day
						// does not matter. For example, if the selected date and the earliest next
						// game fall on the same day, the current-date ad is chosen even when that
						// moment has passed.
						String selectedDate = StringUtil.formatDateWeekday(selectedDateMs);
						c.setTimeInMillis(nextGameDateLong);
						String nextGameDate = StringUtil.formatDateWeekday(c.getTimeInMillis());
						boolean isInPast = SolvelinEngine.currentTimeMillis() > selectedDateMs;
						boolean isNextGameDate = nextGameDate.equals(selectedDate);

						if (isNextGameDate)
							adSid = mGamesCurrentAdSid;
						else if (isInPast)
							adSid = mGamesPastAdSid;
						else
							adSid = mGamesUpcomingAdSid;
					}
					else
						adSid = mGamesPastAdSid;

					// The team seasons can arrive after the user has left this tab, and the bottom
					// ad is only changed while this fragment is visible.
					if (isVisible())
						getMainActivity().setBottomAdSid(adSid);
				}
			});

		}

		@Override
		public void noData(Long id)
		{
			animCancel();
		}
	}

	/**
	 * A single instance so that unsubscribeGameEvents receives the same callback object that
	 * subscribeGameEvents registered.
	 */
	private final StoreCallback<Long, Game> callback = new StoreCallback<Long, Game>()
	{
		@Override
		public void dataAvailable(Long id, Game value)
		{
			gameUpdated(value);
		}
	};

	private void gameUpdated(Game game)
	{
		mListAdapter.updateGame(game);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests the active game day's games. No slide is set up here, so the list is replaced
	 * without animation.
	 */
	private void fetchGameState()
	{
		SolvelinEngine engine = getSolvelinEngine();
		Store store = engine.getStore();
		store.getActiveGameDaysGames(new GamesCallback());
	}

	private SolvelinEngine getSolvelinEngine()
	{
		return SolvelinEngine.getEngine();
	}
}
