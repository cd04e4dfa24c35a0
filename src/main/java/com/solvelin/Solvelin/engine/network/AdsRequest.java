/*
 * A GET request for ads.json under the engine's base URL, with no body. parseRequest reads the
 * JSON array response into a list of Ad, which getAds then returns.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Ad;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class AdsRequest extends NetworkRequest {
	private List<Ad> ads;
	@Override
	String getMethod() {
		return "GET";
	}

	@Override
	String getRequestURL() {
		return SolvelinEngine.getEngine().getBaseURL() + "/ads.json";
	}

	@Override
	byte[] getBody() {
		return null;
	}

	@Override
	public void parseRequest(InputStream is, int responseCode)
			throws IOException {
		Ad[] parsedAds = getMapper().fromJson(new InputStreamReader(is), Ad[].class);
		// Arrays.asList returns a fixed-size list backed by the parsed array, so adding or
		// removing elements throws UnsupportedOperationException.
		ads = Arrays.asList(parsedAds);
	}

	/**
	 * Returns null until parseRequest has run.
	 */
	public List<Ad> getAds() {
		return ads;
	}

	@Override
	public boolean isErrorRecoverable() {
		return true;
	}
}
