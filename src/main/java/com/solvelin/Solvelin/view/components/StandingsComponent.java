/*
 * Builds a standings table as one inflated row per team inside the container of a view the caller
 * passes in, after sorting the given list in place. Detailed mode orders teams by rank and shows
 * logos and the full set of actual results. The other mode orders by predicted results and shows
 * only position, name, games and points, recoloring rows whose predictions differ from what has
 * been played. Logos come from the engine's shared store, looked up by team id. The mode flag is
 * read when the table is filled, so setDetailedMode has to be called first.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Mestis.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reusable element for viewing a table of standings.
 */
public class StandingsComponent extends LinearLayout {
    /**
     * Defaults to false, the compact predicted view.
     */
    private boolean detailedMode;
    /**
     * Zero-based row positions that get a divider before them in compact mode.
     */
    private List<Integer> separatorIndices = new ArrayList<Integer>();

    public StandingsComponent(Context context) {
        super(context);
        init();
    }

    public StandingsComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.standings_layout, this, true);

        // With these two values, a twelve-team table gets dividers before the ninth and eleventh
        // rows.
        separatorIndices.add(8);
        separatorIndices.add(10);
    }

    /**
     * Collections.sort reorders the caller's list itself, so the caller sees the new order after
     * this returns.
     */
    public void populateViewWithTeamStatistics(View view, List<TeamSeason> teams) {
        if (detailedMode) {
            Collections.sort(teams, new Comparator<TeamSeason>() {
                @Override
                public int compare(TeamSeason lhs, TeamSeason rhs) {
                    // Ascending by rank, so rank 1 comes first.
                    return lhs.getRank() < rhs.getRank() ? -1 : (lhs.getRank() > rhs.getRank() ? 1 : 0);
                }
            });
        } else {
            Collections.sort(teams, new Comparator<TeamSeason>() {
                @Override
                public int compare(TeamSeason lhs, TeamSeason rhs) {
                    // Descending by predicted points, then by predicted wins, predicted goal
                    // difference and predicted goals for. For example, two teams on 30 points with
                    // 9 and 10 wins put the 10-win team first.
                    if (lhs.getPredictedPoints() > rhs.getPredictedPoints())
                        return -1;
                    else if (lhs.getPredictedPoints() < rhs.getPredictedPoints())
                        return 1;
                    else if (lhs.getPredictedGamesWon() > rhs.getPredictedGamesWon())
                        return -1;
                    else if (lhs.getPredictedGamesWon() < rhs.getPredictedGamesWon())
                        return 1;
                    else if ((lhs.getPredictedGoalsFor() - lhs.getPredictedGoalsAgainst()) > (rhs.getPredictedGoalsFor() - rhs.getPredictedGoalsAgainst()))
                        return -1;
                    else if ((lhs.getPredictedGoalsFor() - lhs.getPredictedGoalsAgainst()) < (rhs.getPredictedGoalsFor() - rhs.getPredictedGoalsAgainst()))
                        return 1;
                    else if (lhs.getPredictedGoalsFor() > rhs.getPredictedGoalsFor())
                        return -1;
                    else if (lhs.getPredictedGoalsFor() < rhs.getPredictedGoalsFor())
                        return 1;

                    // When every predicted value ties, the team with the lower rank goes first.
                    return (int) (lhs.getRank() - rhs.getRank());
                }
            });
        }

        LinearLayout container = (LinearLayout) view.findViewById(R.id.standings_container);
        // Clearing first means a repeated call replaces the rows instead of adding a second copy.
        container.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < teams.size(); i++) {
            TeamSeason t = teams.get(i);
            Team team = SolvelinEngine.getEngine().getStore().getTeam(t.getTeamId());

            View child = inflater.inflate(R.layout.team_standings_row, null);
            TextView teamPos = (TextView) child.findViewById(R.id.standings_team_pos);
            TextView teamName = (TextView) child.findViewById(R.id.standings_team_name);
            TextView teamScore = (TextView) child.findViewById(R.id.standings_team_points);
            TextView teamGames = (TextView) child.findViewById(R.id.standings_team_games);
            TextView teamWins = (TextView) child.findViewById(R.id.standings_team_won);
            TextView teamTies = (TextView) child.findViewById(R.id.standings_team_tied);
            TextView teamLosses = (TextView) child.findViewById(R.id.standings_team_lost);
            TextView teamGoalsMade = (TextView) child.findViewById(R.id.standings_team_goals_for);
            TextView teamGoalsTaken = (TextView) child.findViewById(R.id.standings_team_goals_against);
            TextView teamLp = (TextView) child.findViewById(R.id.standings_team_lp);
            TextView teamPpg = (TextView) child.findViewById(R.id.standings_team_points_per_game);
            ImageView logo = (ImageView) child.findViewById(R.id.standings_team_logo);

            // Detail columns are filled only in this mode; otherwise they keep their layout
            // defaults and are hidden below.
            if (detailedMode) {
                team.assignSmallLogo(logo);
                teamWins.setText(String.valueOf(t.getGamesWon()));
                teamTies.setText(String.valueOf(t.getGamesTied()));
                teamLosses.setText(String.valueOf(t.getGamesLost()));
                teamGoalsMade.setText(String.valueOf(t.getGoalsFor()));
                teamGoalsTaken.setText(String.valueOf(t.getGoalsAgainst()));
                // This column is the sum of overtime wins and penalty-shot wins, e.g. 2 + 1 shows
                // 3.
                teamLp.setText(String.valueOf(t.getOverTimeWon() + t.getPenaltyShotsWon()));
                // Gives at most two decimals: 2.3333 shows "2.33", 2.5 shows "2.5" and 2.0 shows
                // "2".
                teamPpg.setText(new DecimalFormat("#.##").format(t.getPointsPerGame()));
            }

            // Each row is freshly inflated, so this sets the column visibility on every row in
            // both modes.
            int visibility = detailedMode ? View.VISIBLE : View.GONE;
            logo.setVisibility(visibility);
            teamWins.setVisibility(visibility);
            teamTies.setVisibility(visibility);
            teamLosses.setVisibility(visibility);
            teamGoalsMade.setVisibility(visibility);
            teamGoalsTaken.setVisibility(visibility);
            teamLp.setVisibility(visibility);
            teamPpg.setVisibility(visibility);

            // Actual games and points go in first; compact mode may replace them just below.
            teamPos.setText(String.valueOf(t.getRank()));
            teamName.setText(t.getName());
            teamGames.setText(String.valueOf(t.getGamesPlayed()));
            teamScore.setText(String.valueOf(t.getPoints()));

            // For example, 20 games played with 22 predicted counts as having predicted games, and
            // the row turns red showing 22 and the predicted points.
            boolean hasPredictedGame = t.getGamesPlayed() < t.getPredictedGamesPlayed();
            if (!detailedMode && hasPredictedGame) {
                //team has predicted games not yet played - show the predicted values
                teamPos.setTextColor(Color.RED);
                teamName.setTextColor(Color.RED);
                teamGames.setTextColor(Color.RED);
                teamScore.setTextColor(Color.RED);

                teamGames.setText(String.valueOf(t.getPredictedGamesPlayed()));
                teamScore.setText(String.valueOf(t.getPredictedPoints()));
            }

            boolean statsDiffer = t.getGamesWon() != t.getPredictedGamesWon() ||
                    t.getGamesLost() != t.getPredictedGamesLost() ||
                    t.getGamesTied() != t.getPredictedGamesTied();
            // This needs !hasPredictedGame, so it never applies to a row already turned red. It
            // catches teams whose predicted wins, losses or ties differ from their actual ones
            // even though the game counts match.
            if (!detailedMode && !hasPredictedGame && statsDiffer) {
                //predicted results differ from the actual ones
                teamPos.setTextColor(Color.GREEN);
                teamName.setTextColor(Color.GREEN);
                teamGames.setTextColor(Color.GREEN);
                teamScore.setTextColor(Color.GREEN);

                teamGames.setText(String.valueOf(t.getPredictedGamesPlayed()));
                teamScore.setText(String.valueOf(t.getPredictedPoints()));
            }

            // The divider is added before the row, so in detailed mode every row, including the
            // first, has one above it.
            if (separatorIndices.contains(i) || detailedMode)
                addSeparator(container);

            container.addView(child);
        }
    }

    /**
     * FILL_PARENT with FIT_XY stretches the divider image across the full width of the container.
     */
    private void addSeparator(LinearLayout container) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        imageView.setImageResource(R.drawable.divider_long);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(imageView);
    }

    /**
     * Has no effect on a table already filled; it applies at the next
     * populateViewWithTeamStatistics call.
     */
    public void setDetailedMode(boolean detailedMode) {
        this.detailedMode = detailedMode;
    }
}
