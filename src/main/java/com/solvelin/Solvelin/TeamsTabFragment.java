/*
 * Lists the league's team seasons with the user's favorite team first and the rest by fan count,
 * optionally topped by an ad header. onCreateView inflates the layout, and onActivityCreated sets
 * the header and requests the team seasons. The store callback builds a sorted adapter, adds a
 * SimpleAd header once the engine's ad grace period is over, restores the last scroll position,
 * and routes row taps to the hosting activity's listener. onPause writes the scroll position into
 * static fields, and the next instance restores it from them.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.util.SimpleBellemexEventListener;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Mestis.R;
import com.bellemex.widget.SimpleAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamsTabFragment extends SolvelinFragment {

	private static final String TAG = TeamsTabFragment.class.getName();

	/**
	 * These are static, so the scroll state outlives this fragment instance and is shared by every
	 * instance. The initial 0 and 0 mean the top of the list.
	 */
	private static int mListPos;
	private static int mItemPos;
	
	private LayoutInflater mInflater;
	private SolvelinEventListener mListener;
	private ListView mList;
	private View mHeaderView;
	
	public TeamsTabFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reverse of the players screen: the internal ad is hidden and the bottom ad is shown
		// with the teams placement id.
		this.getMainActivity().setInternalAdVisibility(View.GONE);
		this.getMainActivity().setBottomAdVisibility(View.VISIBLE);
        this.getMainActivity().setBottomAdSid(getString(R.string.teams_bottom_advert_sid));
	}
	@Override
	public void onAttach(final Activity activity) {
	    super.onAttach(activity);
       	try {
       		mListener = (SolvelinEventListener)activity;
    	} catch (ClassCastException e) {
    	    throw new ClassCastException(activity.toString() + " must implement OnTeamSelectedListener");
    	}
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.tab_fragment_teams, container, false);
        mInflater = inflater;
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        final TextView header = (TextView) getActivity().findViewById(R.id.header_text);
        header.setText(R.string.fragment_header_teams);

        final SolvelinEngine engine = SolvelinEngine.getEngine();
    	engine.getStore().getTeamsSeasons(new Store.StoreCallback<LeagueSeason, List<TeamSeason>>() {
			@Override
			public void dataAvailable(LeagueSeason id, final List<TeamSeason> teams) {
		    	// The callback may arrive after the fragment has left its activity; getActivity is
		    	// then null and nothing is built.
		    	final FragmentActivity activity = TeamsTabFragment.this.getActivity();
		    	if (activity != null) {
		    		final TeamsListAdapter adapter = new TeamsListAdapter(activity.getApplicationContext());

		    		// When there is no user, Long.MIN_VALUE stands in as the favorite id, so the
		    		// favorite branches of the comparator only fire for a team whose id equals it.
		    		long favoriteTeam;
		    		final User user = SolvelinEngine.getEngine().getUser();
		       		if (user != null) {
		       			favoriteTeam = user.getFavoriteTeam();
		       		}
		       		else {
		       			favoriteTeam = Long.MIN_VALUE;
		       		}
		    		// Sorts a copy, which leaves the list handed over by the store in its original
		    		// order.
		    		List<TeamSeason> orderedTeams = new ArrayList<TeamSeason>(teams);
		    		final long favoriteTeamId = favoriteTeam;
		    		// A team whose id is the favorite sorts first; any other pair sorts by fan
		    		// count, highest first. For example, lhs with 120 fans and rhs with 80 give 80
		    		// - 120 = -40, so lhs comes first.
		    		Collections.sort(orderedTeams, new Comparator<TeamSeason>() {
						@Override
						public int compare(TeamSeason lhs, TeamSeason rhs) {
							int i;
				    		if (lhs.getTeamId()==favoriteTeamId) {
				    			i = -1;
				    		}
				    		else if (rhs.getTeamId()==favoriteTeamId) {
				    			i = 1;
				    		}
				    		else {
								// Looks up both Team objects on every comparison to read their fan
								// counts.
								Team lhsTeam = engine.getStore().getTeam(lhs.getTeamId());
								Team rhsTeam = engine.getStore().getTeam(rhs.getTeamId());
								i = rhsTeam.getFans() - lhsTeam.getFans();
				    		}
							return i;
						}
					});
		    		for (TeamSeason team : orderedTeams) {
		    			adapter.add(team);
		    		}

		    		// The view may already be gone by the time the data arrives, in which case the
		    		// list is left unset.
		    		final View view = TeamsTabFragment.this.getView();
		    		if (view != null) {
		    			mList = (ListView) view.findViewById(R.id.teams_list);
		    			
		    			// The ad header is added only after the engine's grace period, and before
		    			// setAdapter, which older platform versions require for ListView header
		    			// views.
		    			if (SolvelinEngine.getEngine().isAdGracePeriodOver()) {
		                        final SimpleAd topAd = new SimpleAd(TeamsTabFragment.this.getActivity());
		                        TeamsTabFragment.this.getMainActivity().addAdParams(topAd);
		                        topAd.setSid(getString(R.string.teams_top_advert_sid));
		                        // Lets the ad collapse when no ad is served, so the list is not
		                        // topped by an empty gap.
		                        topAd.setGoneOnNoAd(true);
		                        topAd.setExpandDirection("down");
		                        topAd.setVideoParent(TeamsTabFragment.this.getMainActivity().getVideoAdParent());
		                        // Uses AbsListView.LayoutParams because a view added as a ListView
		                        // header is laid out by the list.
		                        topAd.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		                        topAd.setEventListener(new SimpleBellemexEventListener(topAd, "TEAMS TOP"));
		                        topAd.run();
		                        mList.addHeaderView(topAd);
		                        mHeaderView = topAd;
		    			}
		    			else {
		    				mHeaderView = null;
		    			}
		    			
		    			mList.requestLayout();
		    		    mList.setAdapter(adapter);
		    		    // Restores the scroll state saved by storeListPos: the first visible list
		    		    // position and the pixel offset of that row's top.
		    		    mList.setSelectionFromTop(mListPos, mItemPos);
		    		    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				            	// Click positions count header views, so the header count is
				            	// subtracted. With the ad header present, tapping position 3
				            	// selects adapter item 2. The ad header itself is no team.
				            	if (position < mList.getHeaderViewsCount()) {
				            		return;
				            	}
				            	TeamSeason team = (TeamSeason)adapter.getItem(position - mList.getHeaderViewsCount());
				            	mListener.onTeamSelected(team);
				            }
				        });
		    		}
		    	}			
			}
		});
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// mList is null if the store callback never built the list; storeListPos then keeps the
    	// earlier values.
    	storeListPos(mList);
    }

    private void storeListPos(final ListView list) {
        // Save scroll position
        if (list != null) {
        	// Takes the top offset of the first visible child, which is negative when that row is
        	// partly scrolled off. A row 30 px above the top gives -30, and setSelectionFromTop
        	// with -30 puts it back there.
        	mListPos = list.getFirstVisiblePosition();
            final View itemView = list.getChildAt(0);
            mItemPos = itemView == null ? 0 : itemView.getTop();
        }
    }
    
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	// Cancels any tasks still pending on the engine's shared network manager once this view is
    	// torn down.
    	SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
    }
    /**
     * Passes resource id 0 to the superclass because getView inflates teams_row itself. Rows are
     * added one by one in sorted order after construction.
     */
    private class TeamsListAdapter extends ArrayAdapter<TeamSeason> {
        private LayoutInflater mInflater;
        public TeamsListAdapter(final Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(final int position, final View v, final ViewGroup parent) {
            View row;
            // Reuses the recycled row when one is given, so every field below is reset on each
            // call.
            if (v == null) {
                row = mInflater.inflate(R.layout.teams_row, parent, false);
            }
            else {
            	row = v;
            }

            final TeamSeason teamSeason = this.getItem(position);
            
            final Team team = SolvelinEngine.getEngine().getStore().getTeam(teamSeason.getTeamId());

            ImageView logo = (ImageView)row.findViewById(R.id.team_logo);
            TextView teamName = (TextView)row.findViewById(R.id.team_name);
            TextView fans = (TextView)row.findViewById(R.id.team_fans);
            TextView pos = (TextView)row.findViewById(R.id.team_position);
            TextView player = (TextView)row.findViewById(R.id.team_best_player);

            TextView nextGameText = (TextView)row.findViewById(R.id.team_next_game);

            team.assignLogo(logo);
            teamName.setText(teamSeason.getName());
            fans.setText(getString(R.string.team_fans_format, team.getFans()));
            pos.setText(getString(R.string.team_overview_position, teamSeason.getRank(), teamSeason.getPoints()));
            
			// Asks for at most one MVP for the team; when there is none, the line is removed with
			// GONE.
			final List<PlayerSeason> mvpsForTeam = SolvelinEngine.getEngine().getStore().getMvpsForTeam(teamSeason, 1L);
			if (mvpsForTeam != null && !mvpsForTeam.isEmpty()) {
				final PlayerSeason mvp = mvpsForTeam.get(0); 
				String mvpName = mvp.getPlayerName();
				long mvpPoints = mvp.getTotalPoints();
                
                player.setText(getString(R.string.team_mvp, mvpName, mvpPoints));
                player.setVisibility(View.VISIBLE);
            } else {
            	player.setVisibility(View.GONE);
            }
            final Game nextGame = SolvelinEngine.getEngine().getStore().getNextGame(teamSeason);
            if (nextGame != null) {
                final String teamNameStr = team.getName();
                final String homeTeamName = SolvelinEngine.getEngine().getStore().getTeam(nextGame.getHomeTeamId()).getName();
                final String awayTeamName = SolvelinEngine.getEngine().getStore().getTeam(nextGame.getAwayTeamId()).getName();
                
                // Picks the opponent by comparing names. If this team's name equals the home
                // team's name, the opponent is the away team; otherwise it is the home team.
                String opponent = teamNameStr.equals(homeTeamName) ? awayTeamName : homeTeamName; 
                String date = StringUtil.formatYMDtoDMY(nextGame.getGameDate());
                nextGameText.setText(getString(R.string.team_next_game, opponent, date));
                nextGameText.setVisibility(View.VISIBLE);
            } else {
            	// INVISIBLE, unlike the GONE used for the MVP line, keeps the row's space for the
            	// next-game line even when there is no game.
            	nextGameText.setVisibility(View.INVISIBLE);
            }
			return row;
        }
    }
}
