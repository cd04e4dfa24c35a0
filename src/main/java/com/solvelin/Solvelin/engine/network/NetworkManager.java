/*
 * Runs NetworkRequest objects over HttpURLConnection, either in the background through an
 * AsyncTask subclass or directly on the calling thread. execute and executeDelayed both end in
 * executeAsync, which registers a BackgroundRequest in mPendingTasks before starting it.
 * doInBackground builds the URL, sends headers and body, and hands the response stream to the
 * request's parseRequest; its finally block then unregisters the task. onPostExecute reports to
 * the observer as complete or as error, based only on whether the request was marked succeeded.
 * executeSync reuses the same BackgroundRequest code with an observer that does nothing, so its
 * caller reads the outcome from the request object itself.
 */
package com.solvelin.Solvelin.engine.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class NetworkManager {
    /**
     * Only two levels exist; Slow doubles the timeout in executeSync and changes nothing else.
     */
    private enum ConnectionSpeed {
        Fast, Slow
    }

    /**
     * Shared by every manager on API 11 and later: 5 core threads, up to 128, and a queue of 10.
     * Once all 128 threads are busy and 10 tasks wait, a new task is rejected, which executeAsync
     * turns into requestError.
     */
    private static Executor executor = new ThreadPoolExecutor(5, 128, 10000, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    private static final String TAG = NetworkManager.class.getName();

    /**
     * Has empty callbacks for executeSync; that caller reads succeeded(), getFailure() and
     * isRequestCancelled() from the request instead.
     */
    private static final NetworkRequestObserver<NetworkRequest> SYNCHRONIZED_OBSERVER = new NetworkRequestObserver<NetworkRequest>() {
        @Override
        public void requestComplete(NetworkRequest requester) {
        }

        @Override
        public void requestError(NetworkRequest requester) {
        }
    };
    /**
     * Vector gives synchronized add and remove, which matters because executeAsync adds on the
     * calling thread while doInBackground removes on a worker thread.
     */
    private final Vector<BackgroundRequest> mPendingTasks = new Vector<BackgroundRequest>();
    /**
     * Only waits out the delay of executeDelayed; the request itself still runs through execute
     * and the shared executor.
     */
    private final ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(7);

    private Context context;
    /**
     * Never changed here, so every request asks for gzip and doInBackground unwraps gzip replies.
     */
    private boolean useGzip = true;
    private boolean networkError;

    public NetworkManager(Context context) {
        this.context = context;
        disableConnectionReuseIfNecessary();
    }

    /**
     * Cancels the requests still running; their observers hear of each as an error.
     */
    public void cancelPendingTasks() {
        // Iterates over a copy because each task removes itself from mPendingTasks in
        // doInBackground, which could break iteration over the live Vector.
        for (BackgroundRequest task : mPendingTasks.toArray(new BackgroundRequest[0])) {
            task.cancelRequest();
        }
    }

    public synchronized void execute(NetworkRequest req, NetworkRequestObserver observer) {
        // Uses a fixed 75000 ms for both connect and read; unlike executeSync, this path does not
        // double it on slow networks.
        executeAsync(req, observer, 75000);
    }

    /**
     * Turns off HTTP keep-alive on pre Froyo devices.
     */
    private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Estimates the connection speed from the connectivity manager.
     */
    private ConnectionSpeed getConnectionSpeed() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // No active network, or background data turned off, counts as Slow.
            if (info == null || !connectivity.getBackgroundDataSetting()) {
                return ConnectionSpeed.Slow;
            }

            int netType = info.getType();
            int netSubtype = info.getSubtype();
            // Only GPRS and EDGE mobile subtypes are Slow; Wi-Fi and every other type, for example
            // a 3G mobile subtype, count as Fast.
            if (netType == ConnectivityManager.TYPE_WIFI) {
                return ConnectionSpeed.Fast;
            } else if (netType == ConnectivityManager.TYPE_MOBILE
                    && (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS || netSubtype == TelephonyManager.NETWORK_TYPE_EDGE)) {
                return ConnectionSpeed.Slow;
            } else {
                return ConnectionSpeed.Fast;
            }
        } catch (Exception e) {
            // Any failure here falls back to Fast, so the timeout stays unchanged.
            Log.d(TAG, "cannot resolve networkspeed", e);
            return ConnectionSpeed.Fast;
        }
    }

    public void executeSync(final NetworkRequest request, long timeout) {

        long adjustedTimeout = timeout;
        // Example: a timeout of 30000 on an EDGE connection becomes 60000 ms.
        if (getConnectionSpeed() == ConnectionSpeed.Slow) {
            adjustedTimeout *= 2;
        }

        // The task is never started through AsyncTask, so its methods run on the calling thread,
        // blocking it for up to adjustedTimeout per connect and per read.
        BackgroundRequest req = new BackgroundRequest(SYNCHRONIZED_OBSERVER, request.getRequestURL(),
                adjustedTimeout);

        try {
            // doInBackground catches its own I/O errors and returns the request; onPostExecute
            // then only calls the no-op observer.
            req.onPostExecute(req.doInBackground(request));
        } catch (CancellationException e) {
            request.setRequestCancelled(true);
        } catch (Exception ex) {
            request.setFailure(NetworkRequest.Fail.Generic);
        }
    }

    private BackgroundRequest executeAsync(NetworkRequest req, NetworkRequestObserver observer,
            long timeout) {
        BackgroundRequest pending = new BackgroundRequest(observer, req.getRequestURL(), timeout);
        // Set before the task starts so that onCancelled can report this request to its observer.
        pending.request = req;
        // Registered before starting, so cancelPendingTasks can reach the task even before
        // doInBackground begins.
        mPendingTasks.add(pending);
        try {
            execute(pending, req);
        } catch (Exception ex) {
            // Not run, for example refused by a full executor: the observer hears of it.
            mPendingTasks.remove(pending);
            observer.requestError(req);
        }

        return pending;
    }

    @SuppressWarnings("unchecked")
    private static <Params, Progress, Result> void execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // Before Honeycomb, AsyncTask.execute already runs tasks in parallel; on later versions
        // execute runs them one at a time, so the shared pool is passed explicitly to keep
        // requests parallel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            task.executeOnExecutor(executor, params);
        }
    }

    public void executeDelayed(final NetworkRequest req, final NetworkRequestObserver observer,
            long delay) {
        // The delay is in milliseconds; the scheduled thread only calls execute, which hands the
        // request to the shared executor right away.
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                execute(req, observer);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Performs one HTTP exchange; the value passed to onPostExecute is the same NetworkRequest,
     * updated in place by parseRequest and setSucceeded.
     */
    private class BackgroundRequest extends AsyncTask<NetworkRequest, Void, NetworkRequest> {
        private HttpURLConnection mConn = null;
        private NetworkRequestObserver observer = null;
        private boolean mForcedClose = false;
        private String url;
        /**
         * Milliseconds, narrowed from long, and used for both connect and read timeouts.
         */
        private int timeout;
        private NetworkRequest request;

        public BackgroundRequest(NetworkRequestObserver observer, String url, long timeout) {
            this.observer = observer;
            this.url = url;
            this.timeout = (int) timeout;
        }

        /**
         * Cancels the task and disconnects an open connection so that a blocked connect or read
         * fails at once; AsyncTask then calls onCancelled instead of onPostExecute.
         */
        void cancelRequest() {
            mForcedClose = true;
            cancel(true);
            if (mConn != null) {
                mConn.disconnect();
            }
        }

        @Override
        protected void onCancelled() {
            // Uses the request field set by executeAsync and reports the cancellation through
            // requestError.
            request.setRequestCancelled(true);
            observer.requestError(request);
        }

        @Override
        protected void onPostExecute(NetworkRequest request) {
            // A response that was not parsed leaves succeeded() false, so it lands in
            // requestError.
            if (request.succeeded()) {
                observer.requestComplete(request);
            } else {
                observer.requestError(request);
            }
        }

        @Override
        protected NetworkRequest doInBackground(NetworkRequest... request) {
            NetworkRequest networkRequest = request[0];

            InputStream is = null;
            String url = networkRequest.getRequestURL();
            // Appends the stored timestamp, for example .../players.json?team_id=3 becomes
            // .../players.json?team_id=3&updated_at=12345, and a URL without a query gets
            // ?updated_at= instead.
            if (networkRequest.getDataTimestamp() != null) {
                long timestamp = networkRequest.getDataTimestamp().getTimestamp();
                String updatedAt;
                if (url.contains("?")) {
                    updatedAt = "&updated_at=";
                } else {
                    updatedAt = "?updated_at=";
                }
                url += updatedAt + timestamp;
            }

            try {
                URL requestURL = new URL(url);
                // Kept in the field so that cancelRequest, called from another thread, can
                // disconnect it.
                mConn = (HttpURLConnection) requestURL.openConnection();
                mConn.setReadTimeout(timeout);
                mConn.setConnectTimeout(timeout);
                mConn.setRequestMethod(networkRequest.getMethod());
                mConn.setRequestProperty("Accept-Charset", "UTF-8");
                // addRequestProperty appends while setRequestProperty replaces; headers from
                // getHeaders use set, so they override Accept-Charset if they name it.
                mConn.addRequestProperty("User-Agent", SolvelinEngine.getEngine().getUserAgent());
                if (useGzip) {
                    mConn.addRequestProperty("Accept-Encoding", "gzip");
                }

                List<Pair<String, String>> extHeaders = networkRequest.getHeaders();
                if (extHeaders != null) {
                    for (Pair<String, String> h : extHeaders) {
                        mConn.setRequestProperty(h.first, h.second);
                    }
                }

                byte[] body = networkRequest.getBody();

                if (body != null) {
                    mConn.setDoOutput(true);
                    // Fixed-length mode sends a Content-Length equal to body.length and streams
                    // the body without buffering it.
                    mConn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = mConn.getOutputStream();
                    os.write(body);
                }

                try {
                    // Blocks until the status line arrives, sending the request first if that has
                    // not happened yet.
                    int statusCode = mConn.getResponseCode();
                    // 401 and 422 carry an answer the request classes parse, like a refused login.
                    if (statusCode == 422 || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        // For 401 and 422 the body comes from the error stream; 2xx and 3xx
                        // replies read the normal stream.
                        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                            is = mConn.getErrorStream();
                            if (is == null) {
                                // A 401 to a streamed body may come without its body here; it
                                // then reads as an empty answer, as in the workaround below.
                                is = new ByteArrayInputStream("{}".getBytes());
                            }
                        } else {
                            is = mConn.getInputStream();
                        }

                        // Matches the header exactly, so only a reply whose Content-Encoding is
                        // gzip is unwrapped.
                        if ("gzip".equals(mConn.getHeaderField("Content-Encoding"))) {
                            is = new GZIPInputStream(is);
                        }

                        networkRequest.parseRequest(is, statusCode);
                        // Reached only after parseRequest returns, so a parse exception leaves the
                        // request unsucceeded.
                        networkRequest.setSucceeded();
                    } else {
                        // error responses are opened but not parsed
                        is = mConn.getErrorStream();
                        if ("gzip".equals(mConn.getHeaderField("Content-Encoding"))) {
                            is = new GZIPInputStream(is);
                        }
                    }

                } catch (SocketException ex) {
                    networkError = true;
                } catch (IOException ex) {
                    // Only this exact message becomes a 401 answer; any other IOException leaves
                    // the request unsucceeded.
                    if ("Received authentication challenge is null".equals(ex.getMessage())) {
                        // workaround allows to activity to operate like there
                        // was 401 http status code returned
                        is = new ByteArrayInputStream("{}".getBytes());
                        networkRequest.parseRequest(is, HttpURLConnection.HTTP_UNAUTHORIZED);
                        networkRequest.setSucceeded();
                    }
                }
            } catch (MalformedURLException e) {
            } catch (Exception e) {
                // the request is returned without being marked as succeeded
            } finally {
                // Runs on every path: closes the stream, unregisters the task, and disconnects
                // unless the task was cancelled, since cancelRequest already disconnects.
                IOUtil.closeSilently(is);
                mPendingTasks.remove(this);
                if (!isCancelled() && mConn != null) {
                    mConn.disconnect();
                }
            }
            return networkRequest;
        }
    }

}
