/*
 * Signs a user in by POSTing the user's name and password as form fields to the login base URL and
 * parsing the JSON reply into a LoginResponse.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.LoginResponse;
import com.solvelin.Solvelin.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginRequest extends NetworkRequest {
	
	private User user;
	private LoginResponse response;
	
	public LoginRequest(User user) {
		this.user = user;
	}

	@Override
	byte[] getBody() {
		// After URL encoding, the text is plain ASCII, so getBytes yields the same bytes under any
		// ASCII-compatible default charset. For example, a password a&b is sent as a%26b.
		return ("user_login[email]=" + encode(user.getName()) + "&user_login[password]=" + encode(user.getPassword())).getBytes();
	}

	// Form-encodes a value so that characters like '&' or '+' survive.
	private static String encode(String value) {
		try {
			// String.valueOf turns a null into the text null instead of failing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this fallback to the raw value is
			// not expected to run.
			return String.valueOf(value);
		}
	}

	@Override
	String getMethod() {
		return "POST";
	}

	@Override
	String getRequestURL() {
		return SolvelinEngine.getEngine().getLoginBaseURL() + "/users/sign_in.json" ;
	}

	@Override
	public void parseRequest(InputStream sin, int responseCode) throws IOException {
		response = NetworkRequest.getMapper().fromJson(new InputStreamReader(sin), LoginResponse.class);
	}
	
	public LoginResponse getResponse() {
		// Null until a reply has been parsed.
		return this.response;
	}

}
