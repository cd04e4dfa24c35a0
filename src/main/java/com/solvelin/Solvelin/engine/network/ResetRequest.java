/*
 * Sends a POST that asks the server to reset the password for one email address, and reads the
 * JSON reply into a LoginResponse held on the instance. The body is form-encoded in UTF-8 and is
 * posted under the login base URL, not the data base URL. getResponse returns null until
 * parseRequest has run.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.LoginResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResetRequest extends NetworkRequest {
	private String email;
	private LoginResponse response;

	public ResetRequest(String email) {
		this.email = email;
	}

	@Override
	byte[] getBody() {
		try {
			// Form-encoded like the login and registration bodies, so '+' or '&' survive.
			String body = "user_login[email]=" + URLEncoder.encode(email, "UTF-8");
			return body.getBytes();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must provide UTF-8, so this branch is not reached in practice.
			// The exception is rethrown unchecked because getBody declares no checked exceptions.
			throw new IllegalStateException("No UTF-8 encoding found", e);
		}
	}

	@Override
	String getMethod() {
		return "POST";
	}

	@Override
	String getRequestURL() {
		return SolvelinEngine.getEngine().getLoginBaseURL() + "/users/reset.json";
	}

	@Override
	public void parseRequest(InputStream is, int responseCode) throws IOException {
		response = getMapper().fromJson(new InputStreamReader(is), LoginResponse.class);
	}

	public LoginResponse getResponse() {
		return response;
	}
}
