/*
 * Shows one game's detail screen: a header with team names and logos, a score line, the user's own
 * prediction, share buttons and four content tabs. newInstance puts the Game in the arguments, and
 * onCreate reads it back into mGame, which every later step reads. onActivityCreated wires the
 * header, the buttons and a TabSelectorListener per tab, and selects the events tab straight away.
 * onResume subscribes a store callback that replaces mGame and refreshes the events list and
 * score, and onPause unsubscribes that same callback. Because mGame is replaced on update, later
 * tab clicks and shares always use the newest game data.
 */
package com.solvelin.Solvelin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store.StoreCallback;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.GamePrediction;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.ViewStatistics.Action;
import com.solvelin.Solvelin.model.ViewStatistics.ViewTransition;
import com.solvelin.Solvelin.view.components.GameCommentsComponent;
import com.solvelin.Solvelin.view.components.GameEventsComponent;
import com.solvelin.Solvelin.view.components.NewsAdapter;
import com.solvelin.Solvelin.view.components.PlayersOnFieldComponent;
import com.solvelin.Mestis.R;

import java.util.Collection;
import java.util.List;

/**
 * This class handles the game detail view and handles initializing
 * the data connections.
 */
public class GameDetailFragment extends SolvelinFragment {
  private static final String TAG = GameDetailFragment.class.getName();
  /**
   * Taken from the hosting activity in onActivityCreated; used for prediction presses and news
   * item selection.
   */
  private SolvelinEventListener mListener;
  private Game mGame;
  /**
   * Kept in a field so onPause can unsubscribe the exact instance onResume subscribed.
   */
  private StoreCallback<Long, Game> callback;
  
  static GameDetailFragment newInstance(Game game) {
    GameDetailFragment f = new GameDetailFragment();

    Bundle args = new Bundle();
    args.putParcelable("game", game);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // mGame stays null when the fragment was created without arguments; newInstance always
    // supplies them.
    this.mGame = getArguments() != null ? (Game) getArguments().getParcelable("game") : null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.fragment_game_detail, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    final View view = getView();
    // A new callback is made on every resume, and it captures the view of that resume.
    callback = new StoreCallback<Long, Game>() {

      @Override
      public void dataAvailable(Long id, Game value) {
        mGame = value;
        // Looked up now, because the events tab may have been left and chosen again since.
        GameEventsComponent eventComp = (GameEventsComponent) view.findViewById(R.id.game_event_list);
        if (eventComp != null) {
          eventComp.setEvents(value.getEvents());
        }
        // The score line is rebuilt on every update, so a state change such as a game starting
        // shows without reopening the screen.
        updateScoreText();
        view.invalidate();        
      }
    };
    
    // Subscribes by the current game; the callback's dataAvailable may then replace mGame with a
    // newer copy.
    SolvelinEngine.getEngine().getStore().subscribeGameEvents(mGame, callback, true);
    // Both ad areas are hidden while this screen is resumed.
    getMainActivity().setInternalAdVisibility(View.GONE);
    getMainActivity().setBottomAdVisibility(View.GONE);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // callback is null only if onResume never ran, so there is nothing to unsubscribe.
    if (callback != null) {
      SolvelinEngine.getEngine().getStore().unsubscribeGameEvents(mGame.getId(), callback);  
    }
  }
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentActivity activity = getActivity();

    // mListener stays null when the activity does not implement SolvelinEventListener.
    if (activity instanceof SolvelinEventListener) {
      this.mListener = (SolvelinEventListener) activity;
    }

    TextView header = (TextView) activity.findViewById(R.id.header_text);
    ImageView homeTeamLogo = (ImageView) activity.findViewById(R.id.homeTeamLogo);
    ImageView awayTeamLogo = (ImageView) activity.findViewById(R.id.awayTeamLogo);

    // Teams are resolved from the store by the ids held in the game, not carried in the Game
    // itself.
    Team homeTeam = SolvelinEngine.getEngine().getStore().getTeam(mGame.getHomeTeamId());
    Team awayTeam = SolvelinEngine.getEngine().getStore().getTeam(mGame.getAwayTeamId());

    homeTeam.assignLogo(homeTeamLogo);
    awayTeam.assignLogo(awayTeamLogo);
    
    header.setText(homeTeam.getName() + "-" + awayTeam.getName());
    
    
    TextView eventsTabButton = (TextView) activity.findViewById(R.id.game_events_text);
    TextView playersTabButton = (TextView) activity.findViewById(R.id.game_players_text);
    TextView previewTabButton = (TextView) activity.findViewById(R.id.game_preview_text);
    TextView commentsTabButton = (TextView) activity.findViewById(R.id.game_comments_text);

    LinearLayout tabContent = (LinearLayout) activity.findViewById(R.id.game_tab_contents);
    LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    int selectedColor = getResources().getColor(R.color.tab_selected_text_color);
    // Read from the comments tab before any tab is highlighted, so it is the unselected colour
    // that tabs return to.
    int defaultColor = commentsTabButton.getCurrentTextColor();
    
    ImageView tulosvetoBackground = (ImageView) activity.findViewById(R.id.game_detail_tulosveto);
    tulosvetoBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onGamePredictionPressed(mGame);
      }
    });

    // Without an own prediction, the prediction text view keeps whatever its layout gives it.
    GamePrediction pred = mGame.getOwnPrediction();
    if(pred != null)
    {
      TextView textView = (TextView) activity.findViewById(R.id.oma_veikkaus);
      String text =
          activity.getString(R.string.prediction_game_state, pred.getHomeTeamPoint(), pred.getAwayTeamPoint());
      textView.setText(text);
    }

    
    // Each listener receives the other three tab buttons so it can reset their colour when its own
    // tab is chosen.
    TabSelectorListener eventsTabClickListener =
        new TabSelectorListener(inflater, selectedColor, defaultColor, tabContent, R.layout.game_details_events, Action.MatchDetailsEventsShown, playersTabButton, previewTabButton, commentsTabButton);
    eventsTabButton.setOnClickListener(eventsTabClickListener);
    // Calling onClick directly shows the events tab first, and it also sends the
    // MatchDetailsEventsShown statistic, just like a real tap would.
    eventsTabClickListener.onClick(eventsTabButton);
    playersTabButton.setOnClickListener(new TabSelectorListener(inflater, selectedColor, defaultColor,
        tabContent, R.layout.game_details_players, Action.MatchDetailsRostersShown, eventsTabButton, previewTabButton, commentsTabButton));
    previewTabButton.setOnClickListener(new TabSelectorListener(inflater, selectedColor, defaultColor,
        tabContent, R.layout.game_details_preview, Action.MatchDetailsPregamesShown, eventsTabButton, playersTabButton, commentsTabButton));
    commentsTabButton.setOnClickListener(new TabSelectorListener(inflater, selectedColor, defaultColor,
        tabContent, R.layout.game_details_comments, Action.MatchDetailsCommentsShown, eventsTabButton, playersTabButton, previewTabButton));
    // Sets the initial score; later updates come from the store callback in onResume.
    updateScoreText();

    final ImageView tweet = (ImageView) activity.findViewById(R.id.twitterLogo);
    tweet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new Tweeter(tweet.getContext(), mGame, false);    
      }
    });
    
    final ImageView share = (ImageView) activity.findViewById(R.id.facebookLogo);
    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads mGame at click time, so the newest game is shared; false selects the
        // non-prediction texts.
        new FaceBookPublisher(v.getContext(), mGame, false);
      }
    });
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
  }

  /**
   * Loads the given layout into the tab area, highlights the clicked tab
   * and fills in whichever components the layout contains.
   */
  private class TabSelectorListener implements View.OnClickListener {
    /**
     * Tab buttons that are reset to defaultColor when this listener's tab is selected.
     */
    private final TextView[] otherViews;
    private final LinearLayout tabContent;
    private final LayoutInflater inflater;
    private final int selectedColor;
    private final int defaultColor;
    /**
     * Layout resource inflated into tabContent on each click.
     */
    private final int viewToLoad;
    /**
     * Statistic action sent each time this tab is shown.
     */
    private final Action action;

    public TabSelectorListener(LayoutInflater inflater, int selectedColor, int defaultColor, LinearLayout tabContent, int viewToLoad, Action action, TextView... otherViews) {
      this.inflater = inflater;
      this.tabContent = tabContent;
      this.defaultColor = defaultColor;
      this.selectedColor = selectedColor;
      this.viewToLoad = viewToLoad;
      this.action = action;
      this.otherViews = otherViews;
    }

    @Override
    public void onClick(View v) {
      // Inflating with tabContent as parent but not attached gives the new view that container's
      // layout params before the old content is removed.
      View view = inflater.inflate(this.viewToLoad, tabContent, false);
      tabContent.removeAllViews();
      for (TextView other : otherViews) {
        other.setTextColor(defaultColor);
      }

      ((TextView) v).setTextColor(selectedColor);
      tabContent.addView(view);

      // Each lookup returns null when the loaded layout lacks that component, so one listener
      // class serves all four tab layouts.
      GameEventsComponent eventComp = (GameEventsComponent) view.findViewById(R.id.game_event_list);
      if (eventComp != null) {
        Collection<Event> events = mGame.getEvents();
        // Events can be null before the store has delivered them; the list is then left empty
        // until the resume callback fills it.
        if (events != null) {
          eventComp.setEvents(events);    
        }
      }

      GameCommentsComponent commentsComp =
          (GameCommentsComponent) view.findViewById(R.id.game_details_comments_list);
      if (commentsComp != null) {
        // Comments are found by the teams' hashtags; the spinner and no-comments views are handed
        // over for the component to toggle.
        String[] hashtags = Tweeter.getTeamHashtags(mGame);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.comments_spinner);
        TextView noComments = (TextView) view.findViewById(R.id.comments_no_comments);
        commentsComp.updateComments(hashtags, progressBar, noComments, getActivity());
      }

      // Each lineup view is given its slot number from 1 to 4 together with the game.
      PlayersOnFieldComponent lineup1 = (PlayersOnFieldComponent) view.findViewById(R.id.lineup_1);
      if (lineup1 != null) {
        lineup1.setGame(mGame, 1);
      }
      PlayersOnFieldComponent lineup2 = (PlayersOnFieldComponent) view.findViewById(R.id.lineup_2);
      if (lineup2 != null) {
        lineup2.setGame(mGame, 2);
      }
      PlayersOnFieldComponent lineup3 = (PlayersOnFieldComponent) view.findViewById(R.id.lineup_3);
      if (lineup3 != null) {
        lineup3.setGame(mGame, 3);
      }
      PlayersOnFieldComponent lineup4 = (PlayersOnFieldComponent) view.findViewById(R.id.lineup_4);
      if (lineup4 != null) {
        lineup4.setGame(mGame, 4);
      }

      final ListView previewsList = (ListView) view.findViewById(R.id.preview_news_list);
      if (previewsList != null) {
        String previews = mGame.getRssFeed();
        final TextView noPreview = (TextView) view.findViewById(R.id.preview_no_preview);
        // With no feed, the no-preview message is shown at once and nothing is loaded.
        if (previews != null) {
          final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.preview_spinner);
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setIndeterminate(true);
          noPreview.setVisibility(View.GONE);
          // The result arrives through the callback; until then the spinner is visible and the
          // no-preview text hidden.
          SolvelinEngine.getEngine().getStore().getNews(previews, new StoreCallback<String, List<RSSItem>>() {
            @Override
            public void dataAvailable(String id, final List<RSSItem> value) {
              NewsAdapter adapter =
                  new NewsAdapter(previewsList.getContext(), R.layout.news_row, value, mListener, ViewTransition.TeamDetailsNewsView);
              previewsList.setAdapter(adapter);
              previewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // Uses the list captured when the adapter was built, so positions match the rows
                  // shown.
                  mListener.onNewsItemSelected(value.get(position), null);
                }
              });
              previewsList.setVisibility(View.VISIBLE);
              progressBar.setVisibility(View.GONE);
              // An empty result still shows the list, and also shows the no-preview message
              // beneath it.
              if(value.size() == 0)
              {
                noPreview.setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void noData(String id) {
              previewsList.setVisibility(View.GONE);
              progressBar.setVisibility(View.GONE);
              noPreview.setVisibility(View.VISIBLE);
            }
          });
        }
        else
        {
          noPreview.setVisibility(View.VISIBLE);
        }
      }
      // Sent on every tab selection, including the automatic one in onActivityCreated.
      SolvelinEngine.getEngine().sendViewStatistics(ViewTransition.MatchDetailsView, action, String.valueOf(mGame.getId()));
    }
  }

  private void updateScoreText() {
    FragmentActivity a = getActivity();
    // The store callback can fire after the fragment has left its activity; the score is then
    // skipped instead of being looked up.
    if(a != null) {
      TextView score = (TextView) getActivity().findViewById(R.id.score);
      // Planned games show the start time, while Active, Ended and Closed games show the score
      // from checkEventScore.
      switch (mGame.getStateEnum()) {
        case Planned:
          score.setText(mGame.getGameStartTime());
          break;
        case Active:
        case Ended:
        case Closed:
          score.setText(mGame.checkEventScore());
          break;
        case Unknown:
          // For an Unknown state, a null score leaves the previous text in place.
          if (mGame.getScore() != null) {
            score.setText(mGame.getScore());
          }
          break;
      }
    }
  }
}
