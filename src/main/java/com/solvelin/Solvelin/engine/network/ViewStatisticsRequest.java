/*
 * Uploads a list of view statistics as a signed form POST and ignores the reply body. The
 * statistics are serialised to JSON and stamped with the current engine time, and a hash ties the
 * payload to the engine secret.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.ViewStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ViewStatisticsRequest extends NetworkRequest {
    private List<ViewStatistics> stats;

    public ViewStatisticsRequest(List<ViewStatistics> stats) {
        this.stats = stats;
    }

    @Override
    byte[] getBody() {
        try {
            final String json = getMapper().toJson(stats);
            final long timestamp = SolvelinEngine.currentTimeMillis();
            // The hash input is the JSON text, then the timestamp, then the secret, joined with no
            // separators; the receiver must rebuild exactly this string to check it. The secret
            // goes only into the hash input, never into the body.
            final String req =
                    "json=" + json + "&timestamp=" + timestamp + "&hash=" + hash(
                            json + timestamp + SolvelinEngine.getEngine().getSecret());

            return req.getBytes();
        } catch (NoSuchAlgorithmException e) {
            // The NoSuchAlgorithmException from hash is rethrown unchecked, because getBody
            // declares no checked exceptions.
            throw new IllegalStateException("unknown algorithm", e);
        }
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    String getRequestURL() {
        return SolvelinEngine.getEngine().getBaseURL() + "/view_statistics.json";
    }

    @Override
    public void parseRequest(InputStream is, int responseCode) throws IOException {
        // nothing
    }

    @Override
    public boolean isErrorRecoverable() {
        // Failures of this upload are reported as recoverable, whatever the response code.
        return true;
    }
}
