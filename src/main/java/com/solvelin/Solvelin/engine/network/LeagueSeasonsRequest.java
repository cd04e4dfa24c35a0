/*
 * Requests the seasons of one league from the main base URL and parses the JSON array into
 * LeagueSeason objects.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.League;
import com.solvelin.Solvelin.model.LeagueSeason;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LeagueSeasonsRequest extends NetworkRequest {

	private String baseUrl;
	private League league;

	private LeagueSeason[] seasons;

	public LeagueSeasonsRequest(League league) {
		// The base URL is read once, at construction.
		this.baseUrl = SolvelinEngine.getEngine().getBaseURL();
		this.league = league;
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
		return baseUrl + "/league_seasons.json?league_id=" + league.getId();
	}

	public LeagueSeason[] getSeasons() {
		return this.seasons;
	}

	public void parseRequest(InputStream sin, int responseCode)
			throws IOException {
		this.seasons = NetworkRequest.getMapper().fromJson(
				new InputStreamReader(sin), LeagueSeason[].class);
		// An empty array, such as for a league with no seasons, sets the inherited notChanged flag
		// to true.
		super.notChanged = this.seasons.length == 0;
	}
}
