/*
 * Keeps one identifier per installation, held in a static field and stored in the shared
 * preferences named by DeviceInfoCache. syncContext must run first: getOpenUDIDInContext returns
 * null until it has. The id is read from the preferences, or made once from ANDROID_ID or random
 * bits and then saved. Both methods are synchronized, so concurrent first calls create and store
 * only one id.
 */
package com.bellemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * A stable identifier for this installation, kept in DeviceInfoCache's preferences. It is made
 * once from ANDROID_ID, or from random bits where the device has none.
 */
public class OpenUDID {
    /** ANDROID_ID that many devices of one old model share. */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * Null until syncContext has run, and it never changes after that within the process.
     */
    private static String openUdid;

    public static synchronized void syncContext(Context context) {
        // A later call does no preference or settings lookup, so the Context it receives is used
        // only by the first call.
        if (openUdid != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(DeviceInfoCache.PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(DeviceInfoCache.PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ANDROID_ID, or the shared one above, is replaced, so two devices never get
            // that same value as their id.
            if (id == null || BAD_ANDROID_ID.equals(id)) {
                // Long.toHexString drops leading zeros and writes a negative value as its 16-digit
                // two's-complement form, so the id is 1 to 16 hex digits long.
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            // commit writes synchronously, so the id is on disk before openUdid is set. Later
            // starts then read it back instead of making a new one.
            prefs.edit().putString(DeviceInfoCache.PREF_KEY, id).commit();
        }
        openUdid = id;
    }

    public static synchronized String getOpenUDIDInContext() {
        return openUdid;
    }
}
