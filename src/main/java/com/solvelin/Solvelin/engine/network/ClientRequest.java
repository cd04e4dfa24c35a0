/*
 * A GET request, with no body, for the client record named by the engine's API key. The JSON
 * response is parsed into a Client that getClient returns.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ClientRequest extends NetworkRequest {
	private Client client;
	@Override
	String getMethod() {
		return "GET";
	}

	@Override
	String getRequestURL() {
		// A base URL B and API key K give B/clients/K.json, with the key inserted as is.
		return SolvelinEngine.getEngine().getBaseURL() + "/clients/" +SolvelinEngine.getEngine().getAPIKey()+".json";
	}

	@Override
	byte[] getBody() {
		return null;
	}

	@Override
	public void parseRequest(InputStream is, int responseCode)
			throws IOException {
		client = getMapper().fromJson(new InputStreamReader(is), Client.class);
	}

	/**
	 * Returns null until parseRequest has run.
	 */
	public Client getClient() {
		return client;
	}

}
