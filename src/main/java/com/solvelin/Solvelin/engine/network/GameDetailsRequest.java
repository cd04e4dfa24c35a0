/*
 * Fetches one game's JSON from the main base URL by its id with a GET. The reply is parsed into a
 * Game stamped with the engine's current time as its download time.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GameDetailsRequest extends NetworkRequest {
	
	private Game game;
	
	public GameDetailsRequest(Game game) {
		// Only this game's id is used, to build the URL. parseRequest replaces the field with the
		// parsed copy, so getGame returns the input game until a response has been parsed.
		this.game = game;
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
		return SolvelinEngine.getEngine().getBaseURL() + "/games/" +
                game.getId() + ".json";
	}

	@Override
	public void parseRequest(InputStream sin, int responseCode) throws IOException {
		game = NetworkRequest.getMapper().fromJson(new InputStreamReader(sin), Game.class);
                game.setDownloadedOn(SolvelinEngine.currentTimeMillis());
	}
	
	public Game getGame() {
		return game;
	}

}
