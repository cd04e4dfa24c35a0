/*
 * The registration answer for the accepted case: isSuccess reports the stored flag, getAuthToken
 * hands back the token, and failCause always gives NoCause.
 */
package com.solvelin.Solvelin.model;

/**
 * Answer to a registration that the backend accepted; it carries the new user's token.
 */
public class RegisterResponseSuccess implements RegisterResponse {
    private boolean success;
    private String authToken;

    @Override
    public boolean isSuccess() {
        return success;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public RegisterResponse.Cause failCause() {
        return Cause.NoCause;
    }
}
