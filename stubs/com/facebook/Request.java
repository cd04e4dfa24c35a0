/*
 * Stand-in for the Facebook Android SDK 3.x Request. The Graph API is not rebuilt: the "me"
 * request answers, on the main thread, the profile in the stand-in's data file
 * (stubs/data/facebook_me.json), or an error when the session is not open. Only what the app
 * calls is here.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        // executeAsync returns nothing here, whereas the SDK's returns the RequestAsyncTask
        // running the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                FacebookException error = null;
                if (session == null || !session.isOpened()) {
                    error = new FacebookException("session is not open");
                } else {
                    try {
                        user = new GraphUser(new JSONObject(readProfile()));
                    } catch (Exception e) {
                        error = new FacebookException("profile request failed: " + e);
                    }
                }
                callback.onCompleted(user, new Response(error));
            }
        });
    }

    private static String readProfile() {
        InputStream in = Request.class.getResourceAsStream("/stubdata/facebook_me.json");
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.next();
    }
}
