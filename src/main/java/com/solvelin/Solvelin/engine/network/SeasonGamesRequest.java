/*
 * Fetches the games of one league season with a GET request, using the season's id as the query
 * filter, and parses the JSON array into Game objects. An empty array sets the inherited
 * notChanged flag. getGames returns null until parseRequest has run.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.LeagueSeason;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SeasonGamesRequest extends NetworkRequest {

	private LeagueSeason season;
	private Game[] games;

	public SeasonGamesRequest(LeagueSeason season) {
		this.season = season;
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
		return SolvelinEngine.getEngine().getBaseURL() + "/games.json?league_season_id=" + season.getId();
	}

	@Override
	public void parseRequest(InputStream is, int responseCode) throws IOException {
		games = getMapper().fromJson(new InputStreamReader(is), Game[].class);
		notChanged = games.length == 0;
	}

	public Game[] getGames() {
		return games;
	}
}
