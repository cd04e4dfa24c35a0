/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser: a profile as the Graph API's JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * This is a class wrapping a JSONObject, whereas in the SDK GraphUser is an interface.
 */
public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    public String getUsername() {
        return json.optString("username", null);
    }
}
