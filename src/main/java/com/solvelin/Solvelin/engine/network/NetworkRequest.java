/*
 * Base class for one HTTP call. Subclasses supply the URL, method, body and headers and parse the
 * response; the manager then records the outcome here. succeeded, failure and requestCancelled are
 * written by the network code and read afterwards by observers, and an optional DataTimestamp is
 * appended to the URL. A shared Gson instance and a SHA-1 hex helper serve the subclasses.
 */
package com.solvelin.Solvelin.engine.network;

import android.util.Pair;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.DataTimestamp;
import com.solvelin.Solvelin.model.Event;
import com.solvelin.Solvelin.util.EventJsonDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class NetworkRequest {

    private static final String TAG = NetworkRequest.class.getName();
    public static final FieldNamingPolicy s_fieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES;
    /**
     * Shared by all requests: a JSON key such as team_id maps to a field named teamId, and Event
     * is read by a custom deserializer.
     */
    private static Gson s_gson = new GsonBuilder().setFieldNamingPolicy(s_fieldNamingPolicy)
            .registerTypeAdapter(Event.class, new EventJsonDeserializer()).create();

    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };

    private Fail failure;
    private boolean succeeded;
    private DataTimestamp timestamp;
    private boolean requestCancelled;
    /**
     * Set by subclasses when the server returns an empty list.
     */
    protected boolean notChanged;

    abstract byte[] getBody();

    abstract String getMethod();

    abstract String getRequestURL();

    public abstract void parseRequest(InputStream is, int statusCode) throws IOException;

    public enum Fail {
        Generic, Timeout
    }

    public void setFailure(Fail fail) {
        this.failure = fail;
    }

    public Fail getFailure() {
        return this.failure;
    }

    public void setRequestCancelled(boolean requestCancelled) {
        this.requestCancelled = requestCancelled;
    }

    public boolean isRequestCancelled() {
        return requestCancelled;
    }

    public static Gson getMapper() {
        return s_gson;
    }

    /** Used for extended header information. */
    public List<Pair<String, String>> getHeaders() {
        return null;
    }

    public void setSucceeded() {
        // Every success also tells the store that the network works, before the flag is set.
        SolvelinEngine.getEngine().getStore().onNetworkWorks();
        this.succeeded = true;
    }

    public boolean succeeded() {
        return this.succeeded;
    }

    public void setTimestamp(DataTimestamp timestamp) {
        this.timestamp = timestamp;
    }

    public boolean notChanged() {
        return notChanged;
    }

    public DataTimestamp getDataTimestamp() {
        return timestamp;
    }

    /**
     * If your request is recoverable return true in this method.
     * 
     * @return true only if this request is recoverable
     */
    public boolean isErrorRecoverable() {
        return false;
    }

    protected String hash(String text) throws NoSuchAlgorithmException {
        return encodeHex(sha1Digest(text));
    }

    private byte[] sha1Digest(String textToEncode) throws NoSuchAlgorithmException {
        // "SHA" selects SHA-1, which yields a 20-byte digest, that is, 40 hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(textToEncode.getBytes());
        return md.digest();
    }

    public static String encodeHex(byte[] data) {
        final int l = data.length;
        // Two characters per byte; 20 bytes become 40 characters.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masks before shifting because data[i] is a signed byte: for 0xAB (-85) the high
            // index is 10, giving 'a', and the low index is 11, giving 'b'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return String.valueOf(out);
    }

}
