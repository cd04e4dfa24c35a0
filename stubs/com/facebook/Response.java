/*
 * Stand-in for the Facebook Android SDK 3.x Response of a Graph request.
 */
package com.facebook;

public class Response {
    private final FacebookException error;

    /**
     * Only an error is held. getError gives a FacebookException here, whereas the SDK's Response
     * gives a FacebookRequestError.
     */
    Response(FacebookException error) {
        this.error = error;
    }

    /** Null when the request worked. */
    public FacebookException getError() {
        return error;
    }
}
