/*
 * Posts one GamePrediction as JSON to the forecast endpoint. The reply body is ignored, so success
 * only means the server answered 2xx, 3xx, 401 or 422 and the stream could be opened.
 */
package com.solvelin.Solvelin.engine.network;

import android.util.Pair;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.GamePrediction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PredictionsRequest extends NetworkRequest {
    private static final String TAG = PredictionsRequest.class.getName();

    private GamePrediction prediction;

    public PredictionsRequest(GamePrediction prediction) {
        this.prediction = prediction;
    }

    @Override
    public List<Pair<String, String>> getHeaders() {
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        // Declares the body that getBody builds from prediction.toJson().
        headers.add(new Pair<String, String>("Content-type", "application/json"));
        return headers;
    }

    @Override
    byte[] getBody() {
        String json = prediction.toJson();
        return json.getBytes();
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    String getRequestURL() {
        return SolvelinEngine.getEngine().getBaseURL() + "/users/forecast";
    }

    @Override
    public void parseRequest(InputStream is, int statusCode) throws IOException {
    }

    /**
     * If your request is recoverable return true in this method.
     * 
     * @return true only if this request is recoverable
     */
    @Override
    public boolean isErrorRecoverable() {
        return true;
    }

    public GamePrediction getPrediction() {
        return prediction;
    }

}
