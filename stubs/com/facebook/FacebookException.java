/*
 * Stand-in for the Facebook Android SDK 3.x class of the same name.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only the message constructor is here, while the SDK's class also takes a cause, format
     * arguments or nothing.
     */
    public FacebookException(String message) {
        super(message);
    }
}
