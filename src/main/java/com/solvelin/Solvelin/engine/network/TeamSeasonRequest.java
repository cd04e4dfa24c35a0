/*
 * Lists team seasons with a GET request and collects the parsed results in a list held on the
 * instance. The request can be narrowed to one league season. setLeagueSeason must be called
 * before the URL is built, or the filter is left out. An empty reply sets the inherited notChanged
 * flag.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.TeamSeason;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamSeasonRequest extends NetworkRequest {
    private static final String TAG = TeamSeasonRequest.class.getName();
    /**
     * Starts as an empty list, not null, so getTeams never returns null, even before parsing.
     * Parsing adds to this list rather than replacing it, so a second parseRequest on the same
     * instance keeps the earlier entries.
     */
    private List<TeamSeason> mTeams = new ArrayList<>();
    private LeagueSeason leagueSeason;

    public List<TeamSeason> getTeams() {
        return mTeams;
    }

    @Override
    public void parseRequest(InputStream is, int responseCode) throws IOException {
        final TeamSeason[] teams = getMapper().fromJson(new InputStreamReader(is),
                                                        TeamSeason[].class);
        notChanged = teams.length == 0;
        Collections.addAll(mTeams, teams);
    }

    @Override
    String getRequestURL() {
        String url = SolvelinEngine.getEngine().getBaseURL() + "/team_seasons.json";
        if (leagueSeason != null) {
            // With no season set, the bare endpoint is requested with no query string.
            url += "?league_season_id=" + leagueSeason.getId();
        }
        return url;
    }

    @Override
    byte[] getBody() {
        return null;
    }

    @Override
    String getMethod() {
        return "GET";
    }

    public void setLeagueSeason(LeagueSeason leagueSeason) {
        this.leagueSeason = leagueSeason;
    }
}
