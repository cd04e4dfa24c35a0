/*
 * Read-only holder for the backend's per-key settings; nothing in the class changes them after
 * creation.
 */
package com.solvelin.Solvelin.model;

/**
 * The backend's settings for this app's API key: whether the client is blocked, the message shown
 * then, and the seconds to wait between big ads.
 */
public class Client {
    private boolean blocked;
    private String message;
    /**
     * Seconds, not milliseconds.
     */
    private long gracePeriodSeconds;

    public boolean isBlocked() {
        return blocked;
    }

    public String getMessage() {
        return message;
    }

    public long getGracePeriodSeconds() {
        return gracePeriodSeconds;
    }
}
