/*
 * Landscape screen with the detailed league standings table. onCreate sets the layout and asks the
 * engine's store for every team's season entry. The callback switches the StandingsComponent to
 * detailed mode and fills it with that list. Each onResume sends a standings view-statistics
 * event.
 */
package com.solvelin.Solvelin;

import android.os.Bundle;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.view.components.StandingsComponent;
import com.solvelin.Mestis.R;

import java.util.List;

 public class LandscapeStandingsActivity extends SolvelinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.landscape_standings);

        final StandingsComponent view = (StandingsComponent)findViewById(R.id.standings_component);

        // The component is declared final so the anonymous callback can reach it; detailed mode is
        // set before the rows are populated.
        SolvelinEngine.getEngine().getStore().getTeamsSeasons(new Store.StoreCallback<LeagueSeason,List<TeamSeason>>() {
			@Override
			public void dataAvailable(LeagueSeason id, List<TeamSeason> value) {
				view.setDetailedMode(true);
				view.populateViewWithTeamStatistics(view, value);
			}
		});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only after onCreate, so each return to the screen is
        // reported again.
        SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.StatisticsStandings, ViewStatistics.Action.NoAction, null);
    }

}
