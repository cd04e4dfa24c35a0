/*
 * Fetches the full team list with a GET request and parses the JSON array into Team objects. An
 * empty array sets the inherited notChanged flag, and getTeams returns null until parseRequest has
 * run.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Team;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TeamsRequest extends NetworkRequest {
	private Team[] teams;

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
		return SolvelinEngine.getEngine().getBaseURL() + "/teams.json";
	}

	@Override
	public void parseRequest(InputStream is, int responseCode) throws IOException {
		teams = getMapper().fromJson(new InputStreamReader(is), Team[].class);
		notChanged = teams.length == 0;
	}

	public Team[] getTeams() {
		return teams;
	}
}
