/*
 * Loads every player of one team as a JSON array over GET and maps the array with the shared Gson.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.Team;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerRequest extends NetworkRequest {

    private List<Player> players;
    private Team team;
    
    public PlayerRequest(Team team) {
        super();
        this.team = team;
    }

    @Override
    byte[] getBody() {

        return null;
    }

    @Override
    String getMethod() {
        return "GET";
    }

    @Override
    String getRequestURL() {
        // For example, team id 7 gives <base>/players.json?team_id=7.
        return SolvelinEngine.getEngine().getBaseURL() + "/players.json?team_id=" + team.getId();
    }

    @Override
    public void parseRequest(InputStream is, int statusCode) throws IOException {
        Reader reader = new InputStreamReader(is);
        Player[] players = getMapper().fromJson(reader, Player[].class);

        this.players = new ArrayList<Player>();

        // An empty array counts as not changed; each parse replaces the previous list.
        notChanged = players.length == 0;
        Collections.addAll(this.players, players);
    }
    
    public List<Player> getPlayers() {
        return players;
    }

}
