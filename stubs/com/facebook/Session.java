/*
 * Stand-in for the Facebook Android SDK 3.x Session. Signing in to Facebook is not rebuilt: a
 * session is opened by the stand-in LoginButton with a token made here, kept in this app's own
 * preferences as the "cache", and its state changes are told to the callbacks of the resumed
 * UiLifecycleHelpers. Only what the app calls is here.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String CACHE = "facebook_session";
    /**
     * This is 60 days in milliseconds (5,184,000,000), a long so the product does not overflow
     * int. The SDK takes the expiry from Facebook's answer instead.
     */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;
    /**
     * All sessions share one static list of callbacks here, whereas the SDK keeps them per Session
     * through addCallback.
     */
    static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private final Context context;
    private final String accessToken;
    private final Date expirationDate;
    private SessionState state = SessionState.OPENED;

    private Session(Context context, String accessToken, Date expirationDate) {
        this.context = context.getApplicationContext();
        this.accessToken = accessToken;
        this.expirationDate = expirationDate;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Opens the session kept by an earlier sign-in, or answers null when there is none. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String token = cache.getString("token", null);
        if (token == null) {
            return null;
        }
        activeSession = new Session(context, token, new Date(cache.getLong("expires", 0)));
        return activeSession;
    }

    /** Signs in: a new token, kept in the cache, and the callbacks told of the open session. */
    public static Session openActiveSession(Context context) {
        Session session = new Session(context, "stand-in-" + UUID.randomUUID(),
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME));
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
                .putString("token", session.accessToken)
                .putLong("expires", session.expirationDate.getTime()).commit();
        activeSession = session;
        session.tell(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public void closeAndClearTokenInformation() {
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().commit();
        if (!state.isClosed()) {
            state = SessionState.CLOSED;
            tell(state);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    private void tell(SessionState state) {
        for (StatusCallback cb : new ArrayList<StatusCallback>(callbacks)) {
            cb.call(this, state, null);
        }
    }
}
