/*
 * Loads player seasons as a JSON array over GET, optionally filtered by one team season that is
 * set before the request runs.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.TeamSeason;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerSeasonsRequest extends NetworkRequest {

    private static final String TAG = PlayerSeasonsRequest.class.getName();

    /**
     * Created once and appended to on each parse, unlike PlayerRequest, which replaces its list.
     */
    private List<PlayerSeason> mPlayers;
    private TeamSeason teamSeason;

    public PlayerSeasonsRequest() {
        this.mPlayers = new ArrayList<PlayerSeason>();
    }

    public List<PlayerSeason> getPlayers() {
        return this.mPlayers;
    }

    @Override
    public void parseRequest(InputStream is, int statusCode) throws IOException {
        Reader reader = new InputStreamReader(is);
        PlayerSeason[] players = getMapper().fromJson(reader, PlayerSeason[].class);

        // An empty array counts as not changed.
        notChanged = players.length == 0;
        Collections.addAll(mPlayers, players);
    }

    @Override
    String getRequestURL() {
        String result = SolvelinEngine.getEngine().getBaseURL() + "/player_seasons.json";

        // Without setTeamSeason the URL has no query, so doInBackground appends the timestamp with
        // '?'; with a team season it appends with '&'.
        if (teamSeason != null) {
            result += "?team_season_id=" + teamSeason.getId();
        }

        return result;
    }

    @Override
    byte[] getBody() {
        return null;
    }

    @Override
    String getMethod() {
        return "GET";
    }

    public void setTeamSeason(TeamSeason teamSeason) {
        this.teamSeason = teamSeason;
    }

}
