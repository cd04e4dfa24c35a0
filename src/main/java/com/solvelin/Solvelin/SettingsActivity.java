/*
 * Reads the current user from the engine at creation, then waits for the store's team-season list
 * before it builds the logo grid, so the adapter and both grid listeners exist only after that
 * callback runs. The adapter keeps its own copy of the favorite team id. Every change writes the
 * new id to both the User object and the adapter, so the highlighted logo and the user's choice
 * stay in step. Each favorite change made by a tap or a selection also sends a view statistic
 * through sendFavoriteSelectedStat.
 */
package com.solvelin.Solvelin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Mestis.R;

import java.util.List;
import java.util.Locale;

/**
 * Settings screen: shows the signed-in user's name and a grid of team logos for choosing a
 * favorite team. The logout button ends the screen with MainActivity.RESULT_LOGOUT.
 */
public class SettingsActivity extends SolvelinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		Button b = (Button) findViewById(R.id.logout_button);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(MainActivity.RESULT_LOGOUT);
				finish();
			}
		});
		final GridView teamsGrid = (GridView) findViewById(R.id.team_selector_grid);
		TextView username = (TextView) findViewById(R.id.username);
		// Captured once for the username and the first highlight; the listeners below fetch the
		// user again when an event happens, so they act on whatever user the engine holds at that
		// time.
		final User user = SolvelinEngine.getEngine().getUser();
		if (user != null) {
			username.setText(user.getName());
		}

		Store store = SolvelinEngine.getEngine().getStore();
		store.getTeamsSeasons(new Store.StoreCallback<LeagueSeason, List<TeamSeason>>() {
			public void dataAvailable(LeagueSeason id, List<TeamSeason> value) {

				// The grid is filled only here, inside the store callback, so it stays empty until
				// the store delivers the list.
				final TeamAdapter adapter = new TeamAdapter(teamsGrid, SettingsActivity.this, value);
				teamsGrid.setAdapter(adapter);
				// Without a user the adapter's favorite keeps its default of 0, so no logo is
				// highlighted unless a team has id 0.
				if (user != null) {
					adapter.setFavorite(user.getFavoriteTeam());
				}

				teamsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						User u = SolvelinEngine.getEngine().getUser();
						if (u != null) {
							long teamId = adapter.getItem(position).getTeamId();
							// Tapping the current favorite clears the selection
							if (adapter.getFavorite() == teamId) {
								// Long.MIN_VALUE is the no-favorite value, the same one
								// onNothingSelected writes below.
								teamId = Long.MIN_VALUE;
							}
							u.setFavoriteTeam(teamId);
							adapter.setFavorite(teamId);
							// Invalidating makes the grid rebuild every cell, so getView works out
							// each logo's selected state again from the new favorite.
							adapter.notifyDataSetInvalidated();
							// Handing the user back to the engine stores the changed favorite; the
							// selection listener below changes only the in-memory user and adapter
							// and does not redraw.
							SolvelinEngine.getEngine().setUser(u);
							sendFavoriteSelectedStat(teamId);
						}
					}
				});

				teamsGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						User u = SolvelinEngine.getEngine().getUser();
						if (u != null) {
							long teamId = adapter.getItem(position).getTeamId();
							u.setFavoriteTeam(teamId);
							adapter.setFavorite(teamId);
							sendFavoriteSelectedStat(teamId);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						User u = SolvelinEngine.getEngine().getUser();
						if (u != null) {
							u.setFavoriteTeam(Long.MIN_VALUE);
							adapter.setFavorite(Long.MIN_VALUE);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Builds the statistic text from the uuid, the team id and the engine time divided by 1000
	 * with two decimals; Locale.US keeps the decimal point a dot. For a time of 1234567 and team
	 * 42 the text ends "42 1234.57", and a cleared favorite prints -9223372036854775808.
	 */
	private void sendFavoriteSelectedStat(long teamId) {
		String desc = String.format(Locale.US, "%s %d %.2f",
				SolvelinEngine.getEngine().getUuid(), teamId, SolvelinEngine.currentTimeMillis() / 1000.0);
		SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.SettingsFavoriteTeamSelected,
				ViewStatistics.Action.NoAction, desc);
	}

	/**
	 * Holds the team seasons for the grid and draws each one as a team logo whose selected state
	 * marks the favorite.
	 */
	private class TeamAdapter extends ArrayAdapter<TeamSeason> {

		private LayoutInflater mInflater;
		private GridView grid;
		private long favorite;

		public TeamAdapter(GridView grid, Context context, List<TeamSeason> teams) {
			// A resource id of 0 is enough here because getView inflates its own layout and never
			// uses the default one.
			super(context, 0);
			mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.grid = grid;
			for (TeamSeason team : teams) {
				add(team);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View newView = convertView;
			TeamSeason teamSeason = getItem(position);
			// The logo comes from the store's Team for the season's team id, looked up again on
			// every bind.
			Team team = SolvelinEngine.getEngine().getStore().getTeam(teamSeason.getTeamId());
			if (newView == null) {
				// Inflated only when there is no recycled cell to reuse.
				newView = mInflater.inflate(R.layout.favorite_team_item, parent, false);
			}
			// If the store has no Team for this id, the cell is returned as it is.
			if (team != null) {

				ImageView logo = (ImageView) newView.findViewById(R.id.team_logo);
				logo.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_team_selector));
				// Selected is set on every bind, true or false, which clears any highlight a
				// recycled cell kept from an earlier team.
				logo.setSelected(favorite == team.getId());

				team.assignLogo(logo);
			}
			return newView;
		}

		public void setFavorite(long favorite) {
			this.favorite = favorite;
		}

		public long getFavorite() {
			return favorite;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, not only on first creation, so coming back from another screen
		// counts as a new settings view.
		SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.SettingsView,
				ViewStatistics.Action.NoAction, null);
	}

}
