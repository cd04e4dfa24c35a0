/*
 * Requests the list of all leagues as JSON from the main base URL and parses it into a League
 * array. An empty list marks the response as not changed.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.League;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LeaguesRequest extends NetworkRequest {
	private String baseUrl;

	private League[] leagues;

	public LeaguesRequest() {
		// The base URL is captured once here rather than on each getRequestURL call.
		this.baseUrl = SolvelinEngine.getEngine().getBaseURL();
	}

	public League[] getLeagues() {
		return this.leagues;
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
		return baseUrl + "/leagues.json";
	}

	public void parseRequest(InputStream sin, int responseCode)
			throws IOException {
		this.leagues = NetworkRequest.getMapper().fromJson(new InputStreamReader(sin),
				League[].class);
		super.notChanged = this.leagues.length == 0;
	}
}
