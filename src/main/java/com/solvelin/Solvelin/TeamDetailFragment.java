/*
 * Shows one team's detail page: its logo, its top three scorers and its next game, plus links to
 * the roster, news and the next game. Each link is forwarded to the host activity through
 * SolvelinEventListener. The TeamSeason travels in the fragment arguments, so the fragment must be
 * built with newInstance; onCreate unpacks it and every later callback reads mTeam. Team, game and
 * player data are read directly from the engine's store, except player photos, which arrive
 * through store callbacks. On resume the page hides the bottom ad, shows the internal one and
 * reports an ad type specific to the team.
 */
package com.solvelin.Solvelin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Mestis.R;

import java.util.List;

public class TeamDetailFragment extends SolvelinFragment {

	@SuppressWarnings("unused")
	private static final String TAG = TeamDetailFragment.class.getName();

	private SolvelinEventListener mListener;
	private TeamSeason mTeam;
	/**
	 * Decides what a tap on a podium spot opens; it starts false, so taps open the player.
	 */
	private boolean mFavorite = false;

	static TeamDetailFragment newInstance(TeamSeason team) {
		TeamDetailFragment f = new TeamDetailFragment();

		Bundle args = new Bundle();
		// Stored as a Parcelable in the arguments, so the team is still there when the fragment is
		// recreated from them.
		args.putParcelable("team", team);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mTeam stays null, and onResume, onCreateView and onActivityCreated
		// would then throw on it.
		mTeam = getArguments() != null ? (TeamSeason) getArguments().getParcelable("team") : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		getMainActivity().setBottomAdVisibility(View.GONE);
		getMainActivity().setInternalAdVisibility(View.VISIBLE);
		// The ad type key is built from the team id, so team 7 gives "teams_7"; the same id is
		// also passed as the statistic text.
		mListener.adTypeChanged(Ad.Type.fromString("teams_" + mTeam.getTeamId()),
				ViewStatistics.ViewTransition.TeamDetailsView, String.valueOf(mTeam.getTeamId()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Looked up once per view; the next-game link and the text below both use this same value,
		// which may be null.
		final Game nextGame = SolvelinEngine.getEngine().getStore().getNextGame(mTeam);
		
		View v = inflater.inflate(R.layout.fragment_team_detail, container, false);
		
		v.findViewById(R.id.team_detail_team_link).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onRosterSelected(mTeam);
			}
		});
		
		v.findViewById(R.id.team_detail_news_link).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onTeamNewsSelected(mTeam);
			}
		});
		
		v.findViewById(R.id.team_details_next_game_link).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no next game the link does nothing.
				if (nextGame != null) {
					mListener.onGameSelected(nextGame);
				}
			}
		});

		ImageView logoBackground = (ImageView) v.findViewById(R.id.team_logo_background);
		Team team = SolvelinEngine.getEngine().getStore().getTeam(mTeam.getTeamId());
		team.assignLogo(logoBackground);

		// Asks the store for the team's top players with a limit of 3; the podium is filled only
		// when at least three come back, so with fewer all three spots keep their layout defaults.
		List<PlayerSeason> topPlayers = SolvelinEngine.getEngine().getStore().getMvpsForTeam(mTeam, 3L);
		if (topPlayers != null && topPlayers.size() >= 3) {
			PlayerSeason ps1 = topPlayers.get(0);
			PlayerSeason ps2 = topPlayers.get(1);
			PlayerSeason ps3 = topPlayers.get(2);

			populatePodium(v, ps1, R.id.team_first_scorer, R.id.team_first_scorer_name,
					R.id.team_first_scorer_photo, R.id.team_first_scorer_points);
			populatePodium(v, ps2, R.id.team_second_scorer, R.id.team_second_scorer_name,
					R.id.team_second_scorer_photo, R.id.team_second_scorer_points);
			populatePodium(v, ps3, R.id.team_third_scorer, R.id.team_third_scorer_name,
					R.id.team_third_scorer_photo, R.id.team_third_scorer_points);
		}
		
		TextView nextGameView = (TextView) v.findViewById(R.id.team_details_next_game);
		if (nextGame != null) {
			Team homeTeam = SolvelinEngine.getEngine().getStore().getTeam(nextGame.getHomeTeamId());
			Team awayTeam = SolvelinEngine.getEngine().getStore().getTeam(nextGame.getAwayTeamId());
			// Joins the reformatted date, the start time and the home and away names, with spaces
			// and a dash between the names.
			String text = StringUtil.formatYMDtoDM(nextGame.getGameDate())
					+ " " + nextGame.getGameStartTime() + " " 
					+ homeTeam.getName() + " - " + awayTeam.getName();
			nextGameView.setText(text);
		} else {
			nextGameView.setText(R.string.team_detail_no_next_game);
		}

		return v;
	}

	/**
	 * Fills one podium spot with the player's name and points, requests the photo from the store
	 * and makes the whole spot clickable.
	 */
	private void populatePodium(View view, PlayerSeason playerSeason, int podiumRes, int nameRes, int photoRes,
			int pointsRes) {
		TextView nameField = (TextView) view.findViewById(nameRes);
		nameField.setText(playerSeason.getPlayerName());

		TextView pointsField = (TextView) view.findViewById(pointsRes);
		// Points get a trailing p, so 12 points shows as "12p".
		pointsField.setText(String.valueOf(playerSeason.getTotalPoints()) + "p");

		final ImageView photoField = (ImageView) view.findViewById(photoRes);
		SolvelinEngine.getEngine().getStore().getPlayerPhoto(playerSeason,
				new Store.StoreCallback<PlayerSeason, Bitmap>() {
			@Override
			public void dataAvailable(PlayerSeason id, Bitmap value) {
				photoField.setImageBitmap(value);
			}
		}, photoField.getWidth(), photoField.getHeight());

		view.findViewById(podiumRes).setOnClickListener(new ScorerClickListener(playerSeason));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView header = (TextView) getActivity().findViewById(R.id.header_text);
		header.setText(mTeam.getName());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement SolvelinEventListener, since every link and podium click
			// goes through mListener.
			mListener = (SolvelinEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPLayerSelectedListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Asks the engine's network manager to cancel its pending tasks when the view goes away.
		SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
	}

	/**
	 * Remembers the player for one podium spot; a tap opens that player or the team, depending on
	 * mFavorite at the time of the tap.
	 */
	private class ScorerClickListener implements View.OnClickListener {
		private PlayerSeason ps;

		public ScorerClickListener(PlayerSeason ps) {
			this.ps = ps;
		}

		@Override
		public void onClick(View v) {
			if (!mFavorite) {
				mListener.onPlayerSelected(ps);
			} else {
				mListener.onTeamSelected(mTeam);
			}
		}
	}

}
