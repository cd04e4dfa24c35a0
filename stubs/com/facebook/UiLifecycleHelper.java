/*
 * Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: while its activity is resumed, the
 * callback given here hears the session's state changes. Only what the app calls is here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * This hook, onActivityResult and onSaveInstanceState do nothing here. The SDK's helper
     * restores and saves the session in them and passes activity results to it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null && !Session.callbacks.contains(callback)) {
            Session.callbacks.add(callback);
        }
    }

    public void onPause() {
        Session.callbacks.remove(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
