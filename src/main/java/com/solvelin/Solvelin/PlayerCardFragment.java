/*
 * Fills a player card layout from a Player and a PlayerSeason passed as Parcelables. newInstance
 * packs both objects into the arguments, onCreate unpacks them into the fields, and onCreateView
 * reads both without null checks. onCreateView sets the name, the team logo and an asynchronously
 * loaded photo, then fills the rest through populateView overloads. Each overload hides its
 * TextView when the value is empty or equals the Long.MIN_VALUE or Double.MIN_VALUE sentinel, and
 * otherwise formats the value with a string resource. A position icon, mirrored according to the
 * shooting hand, finishes the card, and onResume reports a player-specific ad type to the host.
 */
package com.solvelin.Solvelin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.util.StringUtil;
import com.solvelin.Mestis.R;

import java.text.ParseException;
import java.util.Date;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the
 * {@link PlayerCardFragment#newInstance} factory method to create an instance
 * of this fragment.
 * 
 */
public class PlayerCardFragment extends Fragment {

	private static final String TAG = PlayerCardFragment.class.getName();

	/**
	 * Read from the arguments in onCreate, which runs before onCreateView and onResume use it.
	 */
	PlayerSeason mPlayerSeason;

	/**
	 * Needed by onResume for its id and by onCreateView for name, birth and body data.
	 */
	Player mPlayer;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param playerSeason
	 *            The season statistics of the selected player
	 * @param player
	 *            The selected player
	 * 
	 * @return A new instance of fragment PlayerCardFragment.
	 */
	static PlayerCardFragment newInstance(PlayerSeason playerSeason,
			Player player) {
		PlayerCardFragment f = new PlayerCardFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putParcelable("playerSeason", playerSeason);
		args.putParcelable("player", player);
		f.setArguments(args);

		return f;
	}

	public PlayerCardFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Becomes null when the fragment was created without arguments.
		mPlayerSeason = getArguments() != null ? (PlayerSeason) getArguments()
				.getParcelable("playerSeason") : null;

		mPlayer = getArguments() != null ? (Player) getArguments()
				.getParcelable("player") : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A host activity that is not a SolvelinEventListener simply gets no ad report. The ad
		// type for player id 42 is built from "player_42".
		if (getActivity() instanceof SolvelinEventListener) {
			((SolvelinEventListener)getActivity()).adTypeChanged(
					Ad.Type.fromString("player_"+mPlayer.getId()),
	        		ViewStatistics.ViewTransition.PlayerView, String.valueOf(mPlayer.getId()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        
        // Set header
        ((TextView)getActivity().findViewById(R.id.header_text)).setText(R.string.header_player_card_fragment);
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_player_card,
				container, false);
        
        // Player name
        TextView tv = (TextView) v.findViewById(R.id.player_name);
        tv.setText(mPlayer.getName());
        
        // Team logo
        Team t = SolvelinEngine.getEngine().getStore().getTeam(mPlayerSeason);
        // The logo is left unset when the store cannot resolve a team for this season.
        if (t != null) {
        	ImageView teamLogo = (ImageView) v.findViewById(R.id.team_logo);
        	t.assignLogo(teamLogo);
        }

		// Photo
    	final ImageView playerPhotoView = (ImageView) v.findViewById(R.id.player_photo);
		// The requested size is read before the view has been laid out, while its width and height
		// are still 0. The bitmap is set whenever the store calls back.
		SolvelinEngine.getEngine().getStore().getPlayerPhoto(mPlayerSeason,
				new Store.StoreCallback<PlayerSeason, Bitmap>() {

					@Override
					public void dataAvailable(PlayerSeason ps,
							Bitmap playerPhoto) {
						playerPhotoView.setImageBitmap(playerPhoto);
					}
				}, playerPhotoView.getWidth(), playerPhotoView.getHeight());

		// If the date cannot be parsed, only a warning is logged, and the birth date view keeps
		// whatever text the layout gives it.
		try {
			Date birthDate = StringUtil.parseDateYMD(mPlayer.getDateOfBirth());
			String doB = StringUtil.formatDate(birthDate.getTime());

			// Date of birth
			tv = (TextView) v.findViewById(R.id.player_date_of_birth);
			tv.setText(getString(R.string.player_date_of_birth, doB));
		} catch (ParseException e) {
			Log.w("parsing of player birth date failed", e);
		}

		// Place of birth
		populateView(v, R.id.place_of_birth, R.string.place_of_birth,
				mPlayer.getPlaceOfBirth());

		// Position
		populateView(v, R.id.player_position, mPlayer.getPosition());

		// Goals
		populateView(v, R.id.player_goals_scored, R.string.player_goals,
				mPlayerSeason.getGoalsScored());

		// Plus minus
		populateView(v, R.id.player_plus_minus, R.string.player_plus_minus,
				mPlayerSeason.getPlusMinusDifference());

		// Penalties in minutes
		populateView(v, R.id.player_penalties_in_minutes,
				R.string.player_penalties,
				mPlayerSeason.getPenaltiesInMinutes());

		// Points
		populateView(v, R.id.player_points, R.string.player_points,
				getFilteredLong(mPlayerSeason.getTotalPoints()),
				getFilteredLong(mPlayerSeason.getGoalsScored()),
				getFilteredLong(mPlayerSeason.getAssists()));
		// A primitive long boxes to Long here, so this overload hides the large points view on the
		// MIN_VALUE sentinel. The points row above uses the varargs overload instead, which is
		// always shown.
		populateView(v, R.id.player_points_large, R.string.player_points_plain,
				mPlayerSeason.getTotalPoints());

		// Player description
		populateView(v, R.id.player_description,
				mPlayer.getPlayerDescription());

		// Player contract
		populateView(v, R.id.player_contract, R.string.player_contract,
				mPlayer.getContractStatus());

		// Player height
		populateView(v, R.id.player_height, R.string.player_height,
				mPlayer.getLength());
		// Player weight
		populateView(v, R.id.player_weight, R.string.player_weight,
				mPlayer.getWeight());
		
		// Player games played
		populateView(v, R.id.player_games_played, R.string.player_games_played,
				mPlayerSeason.getGamesPlayed());
		
		// Player Shots
		populateView(v, R.id.player_shots, R.string.player_shots,
				getFilteredLong(mPlayerSeason.getShots()), 
				getFilteredDouble(mPlayerSeason.getShootingPercentage()));
		
		// Player Time played
		populateView(v, R.id.player_time_played, R.string.player_time_played,
				Math.round(mPlayerSeason.getTimePlayed()));
		
		// Player GA
		populateView(v, R.id.player_goals_against, R.string.player_goals_against,
				mPlayerSeason.getGoalsAgainst());
		
		// Player GAA
		populateView(v, R.id.player_goals_against_per_game,
				R.string.player_goals_against_per_game,
				mPlayerSeason.getGoalsAgainstPerGame());
		
		// Player Saves
		populateView(v, R.id.player_saves, R.string.player_saves,
				mPlayerSeason.getSaves());
		
		// Player savings
		populateView(v, R.id.player_saving_percentage, R.string.player_saving_percentage,
				mPlayerSeason.getSavingPercentage());
		
		// Player ShutOuts
		populateView(v, R.id.player_shut_outs, R.string.player_shut_outs,
				mPlayerSeason.getShutOuts());
		
		// Player wins/ties/lost
		populateView(v, R.id.player_wins, R.string.player_wins,
				mPlayerSeason.getWins());
		populateView(v, R.id.player_tied, R.string.player_tied,
				mPlayerSeason.getTied());
		populateView(v, R.id.player_lost, R.string.player_lost,
				mPlayerSeason.getLost());
		
		// Player number
		populateView(v, R.id.player_number, String.valueOf(mPlayerSeason.getUniformNumber()));
				
		// Right-handed/left-handed graphics
		ImageView iv = (ImageView) v.findViewById(R.id.player_hand);
		int playerIcon;
		// Goalies and skaters get different drawables, and the same split decides the mirroring
		// rule below.
		if (mPlayerSeason.getPositionEnum() == PlayerSeason.Position.Goalie) {
			playerIcon = R.drawable.icon_maalivahti;
		} else {
			playerIcon = R.drawable.icon_pelaaja;
		}
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				playerIcon);

		// For Goalie
		if (mPlayerSeason.getPositionEnum() == PlayerSeason.Position.Goalie) {
			// A goalie's icon is mirrored unless the player shoots "L", so "R" or null both mirror
			// it.
			if (!"L".equals(mPlayer.getShoots())) {
				Matrix matrix = new Matrix();
				// A scale of -1 on x flips the icon horizontally; createBitmap returns a new
				// bitmap with the matrix applied.
				matrix.preScale(-1.0f, 1.0f);
				Bitmap mirroredBitmap = Bitmap.createBitmap(icon, 0, 0,
						icon.getWidth(), icon.getHeight(), matrix, false);
				iv.setImageBitmap(mirroredBitmap);
			} else {
				iv.setImageBitmap(icon);
			}
		} else {
			// A skater's icon is mirrored unless the player shoots "R", so "L" or null both mirror
			// it.
			if (!"R".equals(mPlayer.getShoots())) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				Bitmap mirroredBitmap = Bitmap.createBitmap(icon, 0, 0,
						icon.getWidth(), icon.getHeight(), matrix, false);
				iv.setImageBitmap(mirroredBitmap);
			} else {
				iv.setImageBitmap(icon);
			}
		}
		return v;
	}

	/**
	 * Maps the MIN_VALUE sentinel to 0 so composite rows show 0 rather than disappearing.
	 */
	private long getFilteredLong(long value) {
		return  value == Long.MIN_VALUE ? 0 : value;
	}
	
	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative one, and it serves as the
	 * sentinel for a missing value.
	 */
	private double getFilteredDouble(double value) {
		return  value == Double.MIN_VALUE ? 0 : value;
	}
	
	/**
	 * Hides the view for null or empty text; otherwise inserts the value into the stringId format.
	 */
	private void populateView(View parent, int viewId, int stringId,
			String value) {
		TextView tv = (TextView) parent.findViewById(viewId);
		if (StringUtil.isEmpty(value)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(stringId, value));
		}
	}

	/**
	 * Same rule as above, but shows the text as it is, with no format resource.
	 */
	private void populateView(View parent, int viewId, String value) {
		TextView tv = (TextView) parent.findViewById(viewId);
		if (StringUtil.isEmpty(value)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(value);
		}
	}
	
	/**
	 * The comparison unboxes the Long only after the null check has passed, so null cannot cause
	 * an exception here.
	 */
	private void populateView(View parent, int viewId, int stringId, Long value) {
		TextView tv = (TextView) parent.findViewById(viewId);
		if (value == null || value == Long.MIN_VALUE) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(stringId, value));
		}
	}

	private void populateView(View parent, int viewId, int stringId, Double value) {
		TextView tv = (TextView) parent.findViewById(viewId);
		if (value == null || value == Double.MIN_VALUE) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(stringId, value));
		}
	}
	  
	/**
	 * Always visible, since it has no sentinel check. The cast makes getString take the array
	 * elements as separate format arguments, for example (0, 5, 3) when total points are missing,
	 * goals are 5 and assists are 3.
	 */
	private void populateView(View parent, int viewId, int stringId,
			Long... value) {
		TextView tv = (TextView) parent.findViewById(viewId);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(stringId, (Object[])value));
	}

	/**
	 * Hides the view if either value is its sentinel. The shots call filters both values to 0
	 * first, so that row shows zeros instead of hiding.
	 */
	private void populateView(View parent, int viewId, int stringId,
			long longValue, double doubleValue) {
		TextView tv = (TextView) parent.findViewById(viewId);

		if (longValue == Long.MIN_VALUE || doubleValue == Double.MIN_VALUE) {
			tv.setVisibility(View.GONE);
		} else {
			String formatString = getResources().getString(stringId);
			// The format receives the long first and the double second, so the resource's
			// placeholders must follow that order.
			tv.setText(String.format(formatString, longValue, doubleValue));
			tv.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SolvelinEngine.getEngine().getNetworkManager().cancelPendingTasks();
	}

	

}
