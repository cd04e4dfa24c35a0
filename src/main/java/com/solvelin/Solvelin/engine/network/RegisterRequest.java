/*
 * Registers a user by posting a form-encoded body to the login base URL, signed with a SHA-1 hash
 * over name, password, timestamp and the engine secret. The reply is parsed as a success or a
 * failure object depending on the status code, and getResponse returns that object, or null before
 * any parse.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.RegisterResponse;
import com.solvelin.Solvelin.model.RegisterResponseFailed;
import com.solvelin.Solvelin.model.RegisterResponseSuccess;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

public class RegisterRequest extends NetworkRequest {

    private RegisterResponse response;
    private final User user;

    public RegisterRequest(User user) {
        this.user = user;
    }

    @Override
    byte[] getBody() {
        // Read on every call, so each call to getBody builds a new timestamp and hash.
        long timestamp = SolvelinEngine.currentTimeMillis();

        // The hash covers the raw values, while the form carries them URL-encoded.
        String hashString = user.getName() + user.getPassword() + timestamp
                + SolvelinEngine.getEngine().getSecret();
        try {
            String hash = hash(hashString);

            // form values are URL-encoded so that '&', '=' or '+' cannot corrupt the body
            String postData = "user[email]=" + URLEncoder.encode(String.valueOf(user.getName()), "UTF-8") + "&";
            postData += "user[password]=" + URLEncoder.encode(String.valueOf(user.getPassword()), "UTF-8") + "&";
            // The hash is 40 lower-case hex characters and the timestamp a plain number, so
            // neither needs encoding.
            postData += "hash=" + hash + "&";
            postData += "timestamp=" + timestamp;

            if (user.isFacebook()) {
                postData += "&user[is_facebook_token]=true";
            }

            return postData.getBytes();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No Sha1 algo found", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("No UTF-8 encoding found", e);
        }
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    String getRequestURL() {
        return SolvelinEngine.getEngine().getLoginBaseURL() + "/users.json";
    }

    @Override
    public void parseRequest(InputStream is, int statusCode) throws IOException {
        String input = StringUtil.readToString(is);
        ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes());

        Reader reader;
        // 2xx replies map to RegisterResponseSuccess; 401 and 422, which doInBackground also
        // passes here, map to RegisterResponseFailed, and the "{}" workaround becomes a failed
        // response with default fields.
        if (statusCode < 300) {
            reader = new InputStreamReader(bais);
            response = getMapper().fromJson(reader, RegisterResponseSuccess.class);
        } else {
            reader = new InputStreamReader(bais);
            response = getMapper().fromJson(reader, RegisterResponseFailed.class);
        }
    }

    public RegisterResponse getResponse() {
        return response;
    }
}
