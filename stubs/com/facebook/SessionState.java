/*
 * Stand-in for the Facebook Android SDK 3.x class of the same name, which no registry serves with
 * its dependencies. Only what the app calls is here.
 */
package com.facebook;

public enum SessionState {
    /**
     * There are fewer states than in the SDK, which also has CREATED_TOKEN_LOADED, OPENING and
     * CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
