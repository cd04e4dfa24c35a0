/*
 * Read-only login result; check isSuccess first, since a failed answer carries no token.
 */
package com.solvelin.Solvelin.model;

/**
 * Answer to a login or a password reset. A failed login answers without success and token.
 */
public class LoginResponse {
    private boolean success;
    private String authToken;

    public boolean isSuccess() {
        return success;
    }

    public String getAuthToken() {
        return authToken;
    }
}
