/*
 * Shows one team season's roster as three tappable photo grids: offense, defense and goalies.
 * onCreate reads the TeamSeason that newInstance put into the arguments, and onCreateView inflates
 * the layout and paints the team logo as its background. onActivityCreated sets the activity
 * header and asks the store for the roster asynchronously; the callback hands the list to
 * populateView, which splits players by position and gives each grid its own ImageLazyAdapter.
 * Taps in any grid go to the hosting activity through the listener captured in onAttach. Each
 * adapter builds one view per position, caches it, and swaps in the player photo when the store
 * delivers the bitmap.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Mestis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamPlayersFragment extends SolvelinFragment {

	private static final String TAG = TeamPlayersFragment.class.getName();
	
	/**
	 * Stores the team under the "team" key, which onCreate reads back. Passing it through the
	 * arguments Bundle rather than a constructor lets the platform re-create the fragment with the
	 * same team.
	 */
	static TeamPlayersFragment newInstance(final TeamSeason team) {
		TeamPlayersFragment fragment = new TeamPlayersFragment();
		Bundle args = new Bundle();
		args.putParcelable("team", team);
		fragment.setArguments(args);
		return fragment;
	}
	private TeamSeason mTeam;
	
	/**
	 * Set in onAttach and used by the three grid click handlers and by onResume, so it must be set
	 * before any of those run.
	 */
	private SolvelinEventListener mListener;
	
	/**
	 * Sorts players into three lists with getPositionEnum. A position matching none of the three
	 * cases is passed over by the switch, so that player appears in no grid.
	 */
	void populateView(final View v, final List<PlayerSeason> players) {
		final List<PlayerSeason> offense = new ArrayList<PlayerSeason>();
		final List<PlayerSeason> defense = new ArrayList<PlayerSeason>();
		final List<PlayerSeason> goalies = new ArrayList<PlayerSeason>();

		for(final PlayerSeason player : players) {
			PlayerSeason.Position place = player.getPositionEnum();
			
			switch (place) {
			case Goalie:
				goalies.add(player);
				break;
			case Defense:
				defense.add(player);
				break;
			case Offense:
				offense.add(player);
				break;
			}
		}

		// Takes the team for the logo from the first player, so the roster must hold at least one
		// entry; an empty list makes get(0) throw.
		Team team = SolvelinEngine.getEngine().getStore().getTeam(players.get(0));

		ImageView logo = (ImageView)v.findViewById(R.id.team_logo);
		team.assignLogo(logo);
		
		
		// Each grid gets its own adapter over one position list. Its click handler reads the
		// player from that same adapter, so a tapped index maps back to the list shown in that
		// grid.
		GridView gridView = (GridView)v.findViewById(R.id.team_info_gridview_forwards);
		final ImageLazyAdapter forwardsAdapter = new ImageLazyAdapter(gridView, R.layout.team_players_item, offense);
		gridView.setAdapter(forwardsAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	PlayerSeason playerSeason = forwardsAdapter.getItem(position);
		    	mListener.onPlayerSelected(playerSeason);
			}	
		});
		
		gridView = (GridView)v.findViewById(R.id.team_info_gridview_defense);
		final ImageLazyAdapter  defenseAdapter = new ImageLazyAdapter(gridView, R.layout.team_players_item, defense);
		gridView.setAdapter(defenseAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	PlayerSeason playerSeason = defenseAdapter.getItem(position);
		    	mListener.onPlayerSelected(playerSeason);
			}	
		});
		
		gridView = (GridView)v.findViewById(R.id.team_info_gridview_goalies);
		final ImageLazyAdapter  goaliesAdapter = new ImageLazyAdapter(gridView, R.layout.team_players_item, goalies);
		gridView.setAdapter(goaliesAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	PlayerSeason playerSeason = goaliesAdapter.getItem(position);
		    	mListener.onPlayerSelected(playerSeason);
			}	
		});
		
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTeam stays null when there are no arguments, and onCreateView, onActivityCreated and
        // onResume all dereference it, so the fragment is meant to be created through newInstance.
        mTeam = (TeamSeason) (getArguments() != null ? getArguments().getParcelable("team") : null);
    }

    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.fragment_team_players, container, false);
		Team team = SolvelinEngine.getEngine().getStore().getTeam(mTeam.getTeamId());
		ImageView bg = (ImageView)v.findViewById(R.id.team_logo_background);
		team.assignLogo(bg);
		return v;
	}

    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        // The header TextView belongs to the activity's layout, not this fragment's view, so it is
        // looked up through getActivity once the activity has been created.
        final TextView header = (TextView)getActivity().findViewById(R.id.header_text);
        header.setText(mTeam.getName());
        
        final SolvelinEngine engine = SolvelinEngine.getEngine();
    	// Captures the fragment's view now because the store callback may run later; populateView
    	// fills this same view.
    	final View view = getView();
    	engine.getStore().getPlayersForTeam(mTeam, new Store.StoreCallback<TeamSeason, List<PlayerSeason>>() {
			@Override
			public void dataAvailable(TeamSeason id, List<PlayerSeason> players) {
				populateView(view, players);
			}
    	});
    }
    
    @Override
    public void onAttach (final Activity activity) {
    	super.onAttach(activity);
    	try {
			// Failing here surfaces a host activity without the listener at attach time rather
			// than at the first tap.
			mListener = (SolvelinEventListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPLayerSelectedListener");
		}
    }
    
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	// Cancels any tasks still pending on the engine's shared network manager once this view is
    	// torn down.
    	SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
    }
    @Override
	public void onResume() {
    	super.onResume();
		// Builds the ad key from the team id; for example, team id 7 gives "teams_7_players". This
		// screen then hides the bottom ad and shows the internal one.
		mListener.adTypeChanged(Ad.Type.fromString("teams_"+mTeam.getTeamId()+"_players"), ViewStatistics.ViewTransition.TeamDetailsPlayersView, String.valueOf(mTeam.getTeamId()));
    	this.getMainActivity().setBottomAdVisibility(View.GONE);
    	this.getMainActivity().setInternalAdVisibility(View.VISIBLE);
    }


	public class ImageLazyAdapter extends ArrayAdapter<PlayerSeason> {
        
	    private List<PlayerSeason> mPlayers;
		GridView mView;

		/**
		 * Maps each grid position to the view built for it and keeps that view for the adapter's
		 * lifetime. Because convertView is never used, a position is inflated and its photo
		 * requested only once.
		 */
		private Map<Integer, View> cachedViews;
	    

	    public ImageLazyAdapter(final GridView grid, final int textViewResourceId, final List<PlayerSeason> players) {
	        super(grid.getContext(), textViewResourceId, players);
	        mPlayers = players;
	        mView = grid;
	        cachedViews = new HashMap<Integer, View>();
	    }
	    @Override
	    public PlayerSeason getItem(final int position) {
	    	return mPlayers.get(position);
	    }
	    	
	    @Override
	    public View getView(final int position, final View convertView, final ViewGroup parent) {
	        View v = null;
	        // Runs on the first request for a position: it inflates the item, caches it, fills in
	        // name and number, and starts the photo load. Later requests return the cached view
	        // unchanged.
	        if (cachedViews.get(position) == null) {
	            v = getActivity().getLayoutInflater().inflate(R.layout.team_players_item, null);
	            cachedViews.put(position, v);
	        
		        final PlayerSeason playerSeason = mPlayers.get(position);

		        final TextView tv = (TextView)v.findViewById(R.id.player_icon_text);
		        tv.setText(playerSeason.getPlayerName());

		        TextView numberView = (TextView)v.findViewById(R.id.player_number);
		        numberView.setText(String.valueOf(playerSeason.getUniformNumber()));
		        
		        final ImageView iv = (ImageView)v.findViewById(R.id.player_photo);
		        // Tags the ImageView with its player so the photo callback can check that the
		        // bitmap still belongs to it.
		        iv.setTag(playerSeason);
				// Shows a placeholder until the store delivers the real photo.
				iv.setImageResource(R.drawable.dummy_photo);
		        final Store store = SolvelinEngine.getEngine().getStore();
		        
		        // Passes the ImageView's current width and height as the requested size. Because
		        // the view has just been inflated and not yet laid out, both values are 0 at this
		        // point.
		        store.getPlayerPhoto(
		        		playerSeason,
		        		new Store.StoreCallback<PlayerSeason, Bitmap>() {
							@Override
							public void dataAvailable(PlayerSeason id,
									Bitmap value) {
								Object tag = iv.getTag();
								// Applies the bitmap only when the tag's player id equals the id
								// the callback was made for. It then asks the grid for a new
								// layout so the loaded image is measured.
								if (tag != null && ((PlayerSeason)tag).getPlayerId()== id.getPlayerId()) {
									iv.setImageBitmap(value);
									mView.requestLayout();
								}
							}
	        	
		        		}, iv.getWidth(), iv.getHeight());
	        }
	        else {
	        	// Returns the cached view as is; the text and photo were set when it was first
	        	// built.
	        	v = cachedViews.get(position);
	        }
	        return v;
	    }
	}

}
