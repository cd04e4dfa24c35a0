/*
 * Fetches a URL's response body as one string with a fixed User-Agent header, through one shared
 * instance created on first use.
 */
package com.bellemex.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpManager {
	
	private static HttpManager instance;
	
	public static final String TAG = "HttpManager";
	
	private String userAgent;
	
	private final static int DEFAULT_BUFFER_SIZE = 8192;

	
	/**
	 * Only the first call creates the instance, so its user agent holds for the process and later
	 * arguments are ignored.
	 */
	public static HttpManager get(Context context, String userAgent) {
		if (instance == null) {
			instance = new HttpManager(context, userAgent);
		}
		return instance;
	}
	
	private HttpManager(Context context, String userAgent) {
		// A null agent is stored as an empty string, so the header is always set.
		if(userAgent == null) {
			userAgent = "";
		}
		this.userAgent = userAgent;
	}


	/**
	 * Nothing is written to the request, so the connection keeps its default method; read errors
	 * propagate to the caller.
	 */
	public String postRequest(String url) throws IOException {
		Logg.d(TAG, "url: " + url);
		BufferedReader reader = null;
		try {
			StringBuilder buffer = new StringBuilder();
			URL u = new URL(url);

			URLConnection urlConnection = u.openConnection();
		
			urlConnection.setRequestProperty("User-Agent", userAgent);
		
			InputStream inputStream = urlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream), DEFAULT_BUFFER_SIZE);
			String line;
			// readLine strips line endings, so a body of "a", newline, "b" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			return buffer.toString();
		} finally {
			if (reader != null) {
				try {
					// A failed close is logged, not thrown, so it cannot hide the body already
					// returned or an earlier exception.
					reader.close();
				} catch (Exception e) {
					Logg.e(TAG, "Error closing reader in request ad method", e);
				}
			}
		}
	}

}
