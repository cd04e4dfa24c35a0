/*
 * Abstract Android layout that fetches ad descriptions from a server, keeps them in a queue, turns
 * the chosen one into an HTML page with media hooks, and reports each outcome to subclass hooks
 * and an optional EventListener. run() puts updateTask on a single-thread executor: it stops the
 * current media, fetches through onUpdate when the queue is empty, then onRun polls the queue and
 * loads the polled ad. prefetch() follows the same fetch path but only reports a status code.
 * adInfo, html, videos and audios are shared fields that handle() rewrites, so the page always
 * follows the ad that last passed through handle().
 */
package com.bellemex.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bellemex.media.AudioPlayer;
import com.bellemex.media.MediaPlayerListener;
import com.bellemex.server.MediaService;
import com.bellemex.util.AdExecutor;
import com.bellemex.util.AdInfo;
import com.bellemex.util.AdQueue;
import com.bellemex.util.Charsets;
import com.bellemex.util.Constants;
import com.bellemex.util.DeviceInfoCache;
import com.bellemex.util.FileCache;
import com.bellemex.util.FileDownloader;
import com.bellemex.util.HttpManager;
import com.bellemex.util.LocationManager;
import com.bellemex.util.Logg;
import com.bellemex.views.WSVideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import com.google.gson.JsonParseException;

/**
 * Subclasses must implement dismiss and may override onLoad, onNoAd and onShow. All callbacks
 * reach them through adExecutor rather than being called directly from the fetching thread.
 */
public abstract class Ad extends LinearLayout {

    private static final String TAG = "Ad";

    protected static final int UPDATE_FREQUENCY_ON_ERROR = 60;
    /**
     * Path placed after the server host by formatUrl; the parameter names below are the query keys
     * of that same request URL.
     */
    private static final String URL_PATH = "map/engine/sdk";
    private static final String URL_PARAMETER_SID = "sid";
    private static final String URL_PARAMETER_COORDINATES = "coordinates";
    private static final String URL_PARAMETER_VER = "ver";
    private static final String URL_PARAMETER_MODE = "mode";
    private static final String URL_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";
    private static final String URL_PARAMETER_DEVICE_MODEL = "deviceModel";
    private static final String URL_PARAMETER_DEVICE_VERSION = "deviceVersion";
    private static final String URL_PARAMETER_DEVICE_OS_PLATFORM = "deviceOsPlatform";
    private static final String URL_PARAMETER_DEVICE_LOCALE = "deviceLocale";
    private static final String URL_PARAMETER_OPERATOR = "operator";
    private static final String URL_PARAMETER_COUNTRY_CODE = "countryCode";
    private static final String URL_PARAMETER_SCREEN_WIDTH = "screenWidth";
    private static final String URL_PARAMETER_SCREEN_HEIGHT = "screenHeight";
    private static final String URL_PARAMETER_CONNECTION_TYPE = "connectionType";
    private static final String URL_PARAMETER_UUID = "uuid";
    private static final String URL_PARAMETER_OPEN_UDID = "openUdid";

    /**
     * Ads that are ready to show. onUpdate and onPrefetch add to it while holding its lock and
     * skip the add when it is full; onRun drains it one ad per run.
     */
    private AdQueue adQueue;
    /**
     * The ad most recently parsed or polled. handle() and VideoHandler read whatever this holds at
     * call time, so every writer changes which ad the page and media refer to.
     */
    AdInfo adInfo;
    /**
     * Media of an ad are downloaded into this cache before the ad may enter the queue.
     */
    FileCache cache;
    /**
     * Set only by handle() for video ads; an audio or plain ad leaves the previous list in place.
     */
    protected List<AdInfo.Video> videos;
    protected List<AdInfo.Audio> audios;

    /**
     * Handler of the media now in use; terminateMedia stops and clears it, but only while it is
     * playing.
     */
    protected MediaHandler mediaHandler;
    protected EventListener eventListener;
    /**
     * Built with this Ad; every load, no-ad, show, prefetch-status and listener event is handed to
     * it rather than run inline.
     */
    protected AdExecutor adExecutor;

    /**
     * Sid sent with every ad request
     */
    String sid;
    /**
     * Complete page built by handle(): the ad code wrapped in HTML_TEMPLATE, with the media
     * placeholders replaced by JS calls.
     */
    String html;
    /**
     * Handed to HttpManager.get in postRequest; this class does not assign it.
     */
    String userAgent;
    /**
     * One-thread scheduler for delayed update tasks and timeouts, created on first use and again
     * after a shutdown.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Tasks submitted by run() and prefetch() go here, so they execute one at a time in submission
     * order.
     */
    ExecutorService singleThreadExecutor;

    /**
     * The ad code is the only format argument, so a percent sign inside the code is inserted as it
     * stands.
     */
    private static final String HTML_TEMPLATE = "<html><head></head><body style='margin:0px;'>%s</body></html>";

    /**
     * Holds "&name=value" pairs appended to every request URL. Nothing in this class clears it, so
     * calling addRequestParam twice with the same name sends that name twice.
     */
    private StringBuilder userDefinedParams = new StringBuilder();

    /**
     * Written by timeoutTask on the scheduler thread and read by UpdateTaskWithTimeout on another
     * thread, hence the synchronized accessors.
     */
    private boolean timedOut = false;

    /**
     * Ad refresh interval expressed in seconds.
     */
    protected int updateFrequency = 0;

    /**
     * Marks this Ad as closed
     */
    protected boolean isClosed = false;

    /**
     * Asynchronous tasks
     */
    final Runnable updateTask = new Runnable() {
        // Media of the previous ad is stopped first so it cannot keep playing over the next one. A
        // network fetch happens only when the queue is empty, so prefetched ads are used before
        // new ones are requested. Any exception along the way ends as a no-ad report.
        public void run() {
            Logg.d(TAG, "Run updateTask");
            terminateMedia();
            try {
                if (adQueue.isEmpty()) {
                    Logg.d(TAG, "Queue empty");
                    onUpdate();
                }
                else {
                    Logg.d(TAG, "Queue not empty");
                }
                // A scheduled run cancelled with interruption skips loading here, but an ad
                // fetched just before stays queued for the next run.
                if (!Thread.currentThread().isInterrupted()) {
                    onRun();
                } else {
                    Logg.d(TAG, "Update task interrupted");
                }
                Logg.d(TAG, "Run updateTask - DONE");
            } catch (Exception e) {
                Logg.e(TAG, e.getMessage(), e);
                runOnNoAdTask();
            }
        }
    };

    final Runnable prefetchTask = new Runnable() {
        // Location and device info are refreshed before onPrefetch so the request URL carries
        // current values. onPrefetch reports its own status, so only exceptions it does not catch
        // end here, and they are just logged.
        public void run() {
            Logg.d(TAG, "Run prefetchTask");
            try {
                LocationManager.get().requestLocationUpdate(getContext());
                DeviceInfoCache.get(getContext()).refresh(getContext());
                onPrefetch();
            } catch (Exception e) {
                Logg.e(TAG, e.getMessage(), e);
            }
        }
    };

    private Runnable timeoutTask = new Runnable() {
        // The flag is set before no-ad is reported, so an UpdateTaskWithTimeout whose fetch
        // returns later sees it and skips both onRun and a second no-ad report.
        public void run() {
            setTimedOut(true);
            Logg.w(TAG, "Ad timed out");
            runOnNoAdTask();
        }
    };

    private final Runnable onNoAdTask = new Runnable() {
        // The listener event is queued on adExecutor first, then the subclass hook runs.
        public void run() {
            publishOnNoAd();
            onNoAd();
        }
    };

    private final Runnable onLoadTask = new Runnable() {
        public void run() {
            publishOnLoad();
            onLoad();
        }
    };

    private final Runnable onShowTask = new Runnable() {
        public void run() {
            onShow();
        }
    };

    /*********************************************************************************
     *
     * Constructors
     *
     *********************************************************************************/

    public Ad(Context context, AttributeSet attrs) {
        // The sid is read from the host app's own resource namespace; with no attributes sid stays
        // null until setSid is called.
        super(context, attrs);

        if (attrs != null) {
            String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
            sid = attrs.getAttributeValue(namespace, URL_PARAMETER_SID);

            //XML attribute value can point to resource - e.g. "@string/wsWidget_sid"
            if (sid != null && sid.startsWith("@")) {
                // Only a numeric resource id after the "@" parses, e.g. "@123" becomes
                // getString(123); any other text after "@" makes Integer.parseInt throw
                // NumberFormatException out of the constructor.
                sid = context.getResources().getString(Integer.parseInt(sid.substring(1)));
            }
        }
        // Runs after the sid lookup on every constructor path, so the queue, cache and executor
        // exist before any task can be submitted.
        init(context);
    }

    public Ad(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        adQueue = new AdQueue();
        cache = FileCache.getFileCache(context);
        adExecutor = new AdExecutor(this);
    }


    /*********************************************************************************
     *
     * Methods
     *
     *********************************************************************************/

    /**
     * Pre-fetch new ad and store it in the queue.
     */
    public void prefetch() {
        // Uses the same single-thread executor as run(), so a prefetch submitted before run()
        // finishes first and the ad it queued is the one updateTask then takes.
        runPrefetchTask();
    }

    /**
     * Submit the update task, which takes an ad from the queue or requests a new one
     * from the server when the queue is empty.
     */
    public void run() {
        Logg.d(TAG, "run");

        // Cleared so media that starts after a reopen is not stopped at once by
        // MediaHandler.onStart.
        isClosed = false;

        getSingleThreadExecutor().submit(updateTask);
    }

    /**
     * Called when ad is shown
     */
    void onShow() {
        // Subclasses override this, nothing to do here
    }

    /**
     * Get sid.
     *
     * @return sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * Set sid.
     *
     * @param sid Sid
     */
    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Get eventListener.
     *
     * @return eventListener
     */
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Set EventListener.
     *
     * @param eventListener EventListener
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Add extra request param.
     *
     * @param name  Parameter name
     * @param value Parameter value
     */
    public void addRequestParam(String name, String value) {
        // Name and value are each encoded before being appended, e.g. ("k y", "a&b") appends
        // "&k+y=a%26b". A null name or value makes URLEncoder.encode throw NullPointerException,
        // which this catch does not handle.
        try {
            String encodedName = URLEncoder.encode(name, Charsets.UTF_8);
            String encodedValue = URLEncoder.encode(value, Charsets.UTF_8);
            userDefinedParams.append("&").append(encodedName).append("=").append(encodedValue);
        } catch (UnsupportedEncodingException e) {
            Logg.e(TAG, "Encoding failed - " + e.getMessage());
        }
    }

    /**
     * Clean the Ad queue.
     */
    public void clearAdQueue() {
        // Discards prefetched ads, so the next update task must request a fresh one from the
        // server.
        adQueue.clear();
    }

    public abstract void dismiss();


    /*********************************************************************************
     *
     * Utility methods
     *
     *********************************************************************************/

    /**
     * Get {@link ScheduledExecutorService} to be used for delayed operations.
     *
     * @return ScheduledExecutorService
     */
    final ScheduledExecutorService getScheduler() {
        // Recreated when missing or shut down, so a caller that shut the scheduler down still gets
        // a working one next time.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        return scheduler;
    }

    /**
     * Get {@link ExecutorService} to be used for threads execution
     *
     * @return ExecutorService
     */
    final ExecutorService getSingleThreadExecutor() {
        // Recreated when missing or shut down; tasks submitted to an old executor are not moved to
        // the new one.
        if (singleThreadExecutor == null || singleThreadExecutor.isShutdown()) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        return singleThreadExecutor;
    }

    /**
     * Create HTML template with parameter html code inserted in it
     *
     * @param code The HTML code used to fill template
     * @return Formatted HTML template
     */
    String formatHtml(String code) {
        // For example, code "<b>x</b>" yields "<html><head></head><body
        // style='margin:0px;'><b>x</b></body></html>".
        return String.format(HTML_TEMPLATE, code);
    }

    /*********************************************************************************
     *
     * Business methods
     *
     *********************************************************************************/

    /**
     * Format url for server request based on the parameters provided
     *
     * @return formatted URL to be sent to WS server
     * @throws UnsupportedEncodingException
     */
    String formatUrl() throws UnsupportedEncodingException {
        //Build the URL
        String coordinates = LocationManager.get().getCoordinates();
        // Device values are read from the cache as they stand; callers refresh it first (onUpdate
        // and prefetchTask do) so the request carries current data.
        DeviceInfoCache deviceInfo = DeviceInfoCache.get(getContext());
        Uri.Builder b = new Uri.Builder();
        // encodedAuthority takes the host string without escaping, so a value such as "host:8080"
        // passes through unchanged; appendQueryParameter percent-encodes every value it is given.
        b.scheme(AdManager.getServerScheme())
            .encodedAuthority(AdManager.getServerHost())
            .path(URL_PATH)
            .appendQueryParameter(URL_PARAMETER_SID, sid)
            .appendQueryParameter(URL_PARAMETER_COORDINATES, coordinates)
            .appendQueryParameter(URL_PARAMETER_VER, Constants.VERSION)
            .appendQueryParameter(URL_PARAMETER_MODE, Constants.MODE)
            .appendQueryParameter(URL_PARAMETER_DEVICE_MANUFACTURER, deviceInfo.getDeviceManufacturer())
            .appendQueryParameter(URL_PARAMETER_DEVICE_MODEL, deviceInfo.getDeviceModel())
            .appendQueryParameter(URL_PARAMETER_DEVICE_VERSION, deviceInfo.getDeviceVersion())
            .appendQueryParameter(URL_PARAMETER_DEVICE_OS_PLATFORM, deviceInfo.getDeviceOSPlatform())
            .appendQueryParameter(URL_PARAMETER_DEVICE_LOCALE, deviceInfo.getDeviceLocale())
            .appendQueryParameter(URL_PARAMETER_OPERATOR, deviceInfo.getOperator())
            .appendQueryParameter(URL_PARAMETER_COUNTRY_CODE, deviceInfo.getCountryCode())
            .appendQueryParameter(URL_PARAMETER_SCREEN_WIDTH, deviceInfo.getScreenWidth())
            .appendQueryParameter(URL_PARAMETER_SCREEN_HEIGHT, deviceInfo.getScreenHeight())
            .appendQueryParameter(URL_PARAMETER_CONNECTION_TYPE, deviceInfo.getConnectionType());
        // uuid is optional and is added only when the cache holds one.
        String uuid = null;
        if (deviceInfo.getUuid() != null) {
            uuid = URLEncoder.encode(deviceInfo.getUuid(), Charsets.UTF_8);
        }
        // getOpenUdid must not return null, since URLEncoder.encode rejects null and would end the
        // fetch with an exception.
        String openUdid = URLEncoder.encode(deviceInfo.getOpenUdid(), Charsets.UTF_8);
        if (uuid != null) {
            b.appendQueryParameter(URL_PARAMETER_UUID, uuid);
        }
        if (openUdid != null) {
            b.appendQueryParameter(URL_PARAMETER_OPEN_UDID, openUdid);
        }
        return b.build().toString();
    }


    /**
     * Post a request to a URL and return the response
     *@param url The URL to post
     * @return the response as a String
     */
    String postRequest(String url) {
        // Returns null when the URL is blank or posting throws IOException; onUpdate turns that
        // null into NoAdException and onPrefetch into a network-error status.
        String adJson = null;
        try {
            if (!StringUtils.isBlank(url)) {
                HttpManager httpManager = HttpManager.get(getContext(), userAgent);
                adJson = httpManager.postRequest(url);
            }
        } catch (IOException e) {
            Logg.e(TAG, "Problem posting request to server");
        }
        return adJson;
    }

    /**
     * Request an ad from the Bellemex server. This builds the request URL from the current settings
     * and the user defined parameters and then executes the request
     *
     * @return the response from the Bellemex server, or null if the request failed
     * @throws java.io.IOException Thrown if there is a communication error with the Bellemex server
     */
    String requestAd() throws IOException {
        Logg.d(TAG, "Request new ad");
        // The caller's parameters are appended after build() because addRequestParam has already
        // encoded them, e.g. "...&openUdid=x" plus "&k=v" gives "...&openUdid=x&k=v". The only
        // IOException that can leave here is the UnsupportedEncodingException from formatUrl,
        // because postRequest catches its own.
        StringBuilder url = new StringBuilder();
        url.append(formatUrl()).append(userDefinedParams.toString());
        return postRequest(url.toString());
    }

    /**
     * Handle NoAd, error and ok messages from the server
     *
     * @throws org.json.JSONException
     */
    void handle() throws JSONException, NoAdException {
        // Status is compared ignoring case. A null, no-ad, error or unknown status throws
        // NoAdException, so only an ok response changes updateFrequency, html and the media lists.
        String status = adInfo.getStatus();
        if (status == null) {
            throw new NoAdException("Ad response status should be 'ok' but was null");
        }
        if (status.equalsIgnoreCase(AdInfo.STATUS_NO_AD)) {
            throw new NoAdException();
        } else if (status.equalsIgnoreCase(AdInfo.STATUS_ERROR)) {
            throw new NoAdException(adInfo.getErrorText());
        } else if (status.equalsIgnoreCase(AdInfo.STATUS_OK)) {
            updateFrequency = adInfo.getUpdateFrequency();
            html = formatHtml(adInfo.getCode());
            // isVideo and isAudio test the same content type, so one ad fills only one of the two
            // media lists.
            if (isVideo()) {
                videos = adInfo.getContentObject().getVideos();

                /* Replace the play placeholder of every video with the JS call */
                for (AdInfo.Video video : videos) {
                    String videoName = video.getName();
                    String replace = "/*SDK Video play " + videoName + "*/";
                    html = html.replace(replace, "ad.playVideoJS('" + videoName + "');");

                }

            }
            if (isAudio()) {
                audios = adInfo.getContentObject().getAudios();
                // Audio with a null name is skipped. For the name "jingle" with src "s.mp3", the
                // play marker becomes "ad.playAudioJS('s.mp3', 'jingle');" and the pause marker
                // becomes "ad.pauseAudioJS('s.mp3');".
                for (AdInfo.Audio audio : audios) {
                    String audioName = audio.getName();
                    if (audioName != null) {
                        html = html.replace("/*SDK Audio play " + audioName + "*/", "ad.playAudioJS('" + audio.getSrc() + "', '" + audioName + "');");
                        html = html.replace("/*SDK Audio pause " + audioName + "*/", "ad.pauseAudioJS('" + audio.getSrc() + "');");
                    }
                }
            }
        } else {
            throw new NoAdException("Ad response status should be 'ok' but was " + status);
        }
    }

    /**
     * Check if current ad has video content
     * @return true if content type is html video
     */
    protected boolean isVideo(){
        return StringUtils.equalsIgnoreCase(adInfo.getContentType(), AdInfo.CONTENT_TYPE_VIDEO);
    }

    /**
     * Check if current ad has audio content
     * @return true if content type is html audio
     */
    protected boolean isAudio(){
        return StringUtils.equalsIgnoreCase(adInfo.getContentType(), AdInfo.CONTENT_TYPE_AUDIO);
    }


    /*********************************************************************************
     *
     * Task management methods
     *
     *********************************************************************************/

    final void runOnBackgroundThread(Runnable task) {
        // On the main thread the task gets a new thread so network work stays off the UI thread;
        // on any other thread, including one without a Looper, it runs inline and the caller waits
        // for it.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }


    /**
     * Schedule update task
     *
     * @param delay After how many seconds is the task executed
     * @return Scheduled update task
     */
    final ScheduledFuture<?> runUpdateTask(int delay) {
        // Runs on the scheduler, not the single-thread executor, so it can overlap with tasks from
        // run() or prefetch(). Cancelling the returned future with interruption makes updateTask
        // skip onRun.
        return getScheduler().schedule(updateTask, delay, TimeUnit.SECONDS);
    }

    /**
     * Run update task with timeout associated with it
     *
     * @param timeout Timeout value in seconds
     */
    final void runUpdateTaskWithTimeout(int timeout) {
        // Unlike updateTask this path always fetches, even when the queue already holds ads, and
        // it does not stop current media first.
        runOnBackgroundThread(new UpdateTaskWithTimeout(timeout));
    }

    final void runPrefetchTask() {
        getSingleThreadExecutor().submit(prefetchTask);
    }

    final void runOnLoadTask() {
        adExecutor.execute(onLoadTask);
    }

    final void runOnShowTask() {
        adExecutor.execute(onShowTask);
    }

    final void runOnNoAdTask() {
        adExecutor.execute(onNoAdTask);
    }

    final void runOnPrefetchStatusTask(int status) {
        // The status travels through adExecutor twice: once for this task and once more for the
        // listener call inside publishOnPrefetchStatus.
        adExecutor.execute(new OnPrefetchStatusTask(status));
    }

    /*********************************************************************************
     *
     * Callbacks
     *
     *********************************************************************************/

    /**
     * Take the next ad from the queue and start loading it
     */
    private void onRun() {
        Logg.d(TAG, "onRun");
        try {
            isClosed = false;
            // Polling here rather than reusing the fetched ad means a prefetched ad is shown
            // before one fetched in this same run.
            adInfo = adQueue.poll();
            if (adInfo == null) {
                // Nothing was queued, for example when the media download failed.
                throw new NoAdException();
            }
            // The page, media and timing follow the ad taken, not the last one fetched.
            handle();
            // Load is reported only after handle() accepted the polled ad, so subclasses see html
            // and media lists that match it.
            runOnLoadTask();
        } catch (Exception e) {
            Logg.e(TAG, e.getMessage(), e);
            runOnNoAdTask();
        }
    }

    /**
     * Method used to execute an (auto)update.
     */
    void onUpdate() throws IOException, JSONException, NoAdException {
        Logg.d(TAG, "onUpdate");
        // Location and device info are refreshed so formatUrl sends current values.
        LocationManager.get().requestLocationUpdate(getContext());
        DeviceInfoCache.get(getContext()).refresh(getContext());
        String adJson = requestAd();
        Logg.d(TAG, "Ad JSON = " + adJson);
        if (adJson == null) {
            throw new NoAdException();
        }
        // adInfo now points at the new ad even if it never reaches the queue; onRun replaces it
        // again with the polled ad.
        adInfo = new AdInfo(adJson);
        // Validating before queueing keeps error and no-ad responses out of the queue, since
        // handle() throws for them.
        handle();
        // The full check and the add happen under one lock shared with onPrefetch, so two fetches
        // cannot both pass the check and overfill the queue. A full queue drops the fetched ad
        // without any report.
        synchronized (adQueue) {
            if (!adQueue.isFull()) {
                if (adInfo.hasMediaContent()) {
                    // A media ad is queued only if all its files were cached; otherwise it is
                    // dropped and onRun finds nothing new.
                    if (downloadMediaFiles(adInfo)) {
                        adQueue.add(adInfo);
                    }
                } else {
                    adQueue.add(adInfo);
                }
            }
        }
    }

    void onPrefetch() {
        Logg.d(TAG, "onPrefetch");
        int status = EventListener.PREFETCH_OK;
        // The ad now shown is kept so the finally block can restore it after handle() has
        // rewritten the shared fields for the prefetched one.
        AdInfo current = adInfo;
        try {
            // Checked before the request to avoid a network call; checked again under the lock
            // because another fetch may fill the queue in the meantime.
            if (adQueue.isFull()) {
                status = EventListener.PREFETCH_FAILED_QUEUE_FULL;
            } else {
                String adJson = requestAd();
                Logg.d(TAG, "Ad JSON = " + adJson);
                if (adJson != null) {
                    adInfo = new AdInfo(adJson);
                    handle();
                    synchronized (adQueue) {
                        if (!adQueue.isFull()) {
                            if (adInfo.hasMediaContent()) {
                                if (downloadMediaFiles(adInfo)) {
                                    adQueue.add(adInfo);
                                } else {
                                    status = EventListener.PREFETCH_FAILED_DOWNLOAD;
                                }
                            } else {
                                adQueue.add(adInfo);
                            }
                        } else {
                            status = EventListener.PREFETCH_FAILED_QUEUE_FULL;
                        }
                    }
                }  else {
                    status = EventListener.PREFETCH_FAILED_NETWORK_ERROR;
                }
            }
        } catch (NoAdException e) {
            // A parse failure and a no-ad response both report PREFETCH_FAILED_NO_AD; a null
            // response or IOException reports a network error.
            status = EventListener.PREFETCH_FAILED_NO_AD;
        } catch (JSONException | JsonParseException e) {
            status = EventListener.PREFETCH_FAILED_NO_AD;
        } catch (IOException e) {
            status = EventListener.PREFETCH_FAILED_NETWORK_ERROR;
        } finally {
            // handle() runs again on the restored ad to rebuild html, updateFrequency and the
            // media lists for it. With nothing shown yet (current null), adInfo stays at the
            // prefetched ad.
            if (current != null && current != adInfo) {
                // The fetched ad waits in the queue; the one shown keeps its page and media.
                adInfo = current;
                try {
                    handle();
                } catch (Exception e) {
                    Logg.e(TAG, e.getMessage(), e);
                }
            }
            // Inside finally, so a status is reported on every path, including exceptions not
            // caught above.
            runOnPrefetchStatusTask(status);
        }
    }

    /**
     * Returns true only when at least one non-empty media URL was downloaded and none failed. It
     * stops at the first failure, so with videos [a ok, b failed] it returns false after b and
     * never tries the audio. A null content object, or media whose sources are all empty, also
     * gives false.
     */
    private boolean downloadMediaFiles(AdInfo adInfo) {
        Logg.d(TAG, "downloadMediaFiles");
        boolean status = false;
        AdInfo.ContentObject co = adInfo.getContentObject();
        if (co != null) {
            FileDownloader downloader = new FileDownloader(cache);
            if (co.hasVideo()) {
                List<AdInfo.Video> videos = co.getVideos();
                for (AdInfo.Video video : videos) {
                    String url = video.getSrc();
                    if (StringUtils.isNotEmpty(url)) {
                        status = downloader.downloadAndCache(url);
                        if (!status) {
                            return false;
                        }
                    }
                }
            }

            if (co.hasAudio()) {
                List<AdInfo.Audio> audios = co.getAudios();
                for (AdInfo.Audio audio : audios) {
                    String url = audio.getSrc();
                    if (StringUtils.isNotEmpty(url)) {
                        status = downloader.downloadAndCache(url);
                        if (!status) {
                            return false;
                        }
                    }
                }
            }

        }
        return status;
    }

    /**
     * Called when the ad finishes loading successfully.
     * Not called if on prefetch
     */
    void onLoad() {
        // Subclasses override this, nothing to do here
    }

    /**
     * Called when there is no ad available.
     */
    void onNoAd() {
        // Subclasses override this, nothing to do here
    }


    /**
     * Synchronized on this Ad, pairing with setTimedOut so the flag written on the scheduler
     * thread is seen by the update thread.
     */
    private synchronized boolean timedOut() {
        return timedOut;
    }

    private synchronized void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /*********************************************************************************
     *
     * Tasks
     *
     *********************************************************************************/

    class VideoHandler extends MediaHandler {

        private static final String TAG = "VideoHandler";

        protected WSVideoView videoView;

        public VideoHandler(final String name, final MediaService mediaService) {
            super(name, mediaService);
        }

        @Override
        public void play(final String path) {
            // The path argument is ignored; the video is found by mediaName in whatever adInfo
            // holds now.
            Logg.d(TAG, "VideoHandler play - mediaName = " + mediaName);
            AdInfo.Video video = findVideo(mediaName);
            enableVideoView(video);
        }

        /**
         * Case-insensitive match, first hit wins; returns null when no video has that name, and
         * enableVideoView then only logs.
         */
        private AdInfo.Video findVideo(final String name) {
            AdInfo.Video result = null;
            List<AdInfo.Video> videos = adInfo.getContentObject().getVideos();
            for (AdInfo.Video video : videos) {
                if (video.getName().equalsIgnoreCase(name)) {
                    result = video;
                    break;
                }
            }
            Logg.d(TAG, "findVideo - result = " + result);
            return result;
        }

        @Override
        public void pause() {
        }

        @Override
        public void stop() {
            Logg.d(TAG, "VideoHandler stop");
            publishOnMediaCompleted();
            // A stop through this method publishes completion but sends no MediaService report,
            // unlike onStoppedByUser and onCompletion.
            disableVideoView();
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            if (videoView != null) {
                result = videoView.isPlaying();
            }
            Logg.d(TAG, "VideoHandler isPlaying = " + result);
            return result;
        }

        @Override
        public void onStart() {
            super.onStart();
            mediaService.videoStart(mediaName);
        }

        @Override
        public void onStoppedByUser(final int stopTimeInMillis) {
            super.onStoppedByUser(stopTimeInMillis);
            publishOnMediaCompleted();
            disableVideoView();
            // Integer division truncates to whole seconds, e.g. 2999 ms becomes "2".
            String duration = Integer.toString(stopTimeInMillis / 1000);
            mediaService.videoStopped(mediaName, duration);
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            publishOnMediaCompleted();
            disableVideoView();
            mediaService.videoPlayedToEnd(mediaName);
        }

        @Override
        public void onError() {
            super.onError();
            disableVideoView();
        }

        protected void enableVideoView(final AdInfo.Video video) {
            Logg.d(TAG, "enableVideoView");
            if (video != null) {
                videoView = new WSVideoView(getContext(), video);
                // Registering this handler routes the view's onStart, onCompletion,
                // onStoppedByUser and onError back here.
                videoView.setMediaPlayerListener(this);
            } else {
                Logg.e(TAG, "enableVideoView - No video to play");
            }
        }

        protected void disableVideoView() {
            Logg.d(TAG, "disableVideoView");
            if (videoView != null) {
                // Stops playback, detaches this handler as listener, then drops the view so
                // isPlaying reports false afterwards.
                videoView.stop();
                videoView.setMediaPlayerListener(null);
                videoView = null;
            }
        }

    }

    /**
     * Plays audio by src through one AudioPlayer that it creates on first play and reuses, and
     * reports start, pause and completion to MediaService.
     */
    class AudioHandler extends MediaHandler {

        private AudioPlayer audioPlayer = null;

        public AudioHandler(final String name, final MediaService mediaService) {
            super(name, mediaService);
        }

        @Override
        public void play(String path) {
            Logg.d(TAG, "AudioHandler play - src = " + path);
            try {
                if (audioPlayer == null) {
                    // Initialize
                    audioPlayer = new AudioPlayer(getContext());
                    audioPlayer.setMediaPlayerListener(this);
                }
                // Reset before every play so a new track replaces whatever the reused player held.
                audioPlayer.reset();
                audioPlayer.play(path, mediaName);
            } catch (Exception e) {
                Logg.e(TAG, "Problem setting up media player: ", e);
            }
        }

        @Override
        public void pause() {
            if (audioPlayer != null) {
                audioPlayer.pause();
            }
        }

        @Override
        public void stop() {
            Logg.d(TAG, "AudioHandler stop");
            try {
                // Completion is published only when a player existed. The player is then
                // discarded, so the next play builds a fresh one.
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    publishOnMediaCompleted();
                    audioPlayer.setMediaPlayerListener(null);
                    audioPlayer = null;
                }
            } catch (Exception e) {
                Logg.e(TAG, "Exception when releasing media player", e);
            }
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            if (audioPlayer != null) {
                result = audioPlayer.isPlaying();
            }
            Logg.d(TAG, "AudioHandler isPlaying = " + result);
            return result;
        }

        @Override
        public void onStart() {
            super.onStart();
            mediaService.audioStart(mediaName);
        }

        @Override
        public void onPause(int playTime) {
            super.onPause(playTime);
            // Play time in milliseconds is reported in whole seconds, e.g. 4500 becomes "4".
            mediaService.audioPaused(mediaName, Integer.toString(playTime / 1000));
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            publishOnMediaCompleted();
            mediaService.audioPlayedToEnd(mediaName);
        }
    }

    /**
     * Base listener that turns player callbacks into EventListener events; subclasses call super
     * and then add their MediaService reports.
     */
    abstract class MediaHandler implements MediaPlayerListener {
        protected String mediaName;
        protected final MediaService mediaService;

        public MediaHandler(final String mediaName, final MediaService mediaService) {
            this.mediaName = mediaName;
            this.mediaService = mediaService;
        }

        public abstract void play(String path);
        public abstract void pause();
        public abstract void stop();
        public abstract boolean isPlaying();

        /**
         * @see com.bellemex.media.MediaPlayerListener#onBuffering()
         */
        @Override
        public void onBuffering() {
        }

        /**
         * @see com.bellemex.media.MediaPlayerListener#onStart()
         */
        @Override
        public void onStart() {
            Logg.d(TAG, "MediaHandler - onStart - " + mediaName);
            // If the ad was closed before playback began, the media is stopped at once; the
            // started event is still published after that.
            if (isClosed)
                stop();
            publishOnMediaStarted();
        }

        /**
         * @see com.bellemex.media.MediaPlayerListener#onPause(int)
         */
        @Override
        public void onPause(final int playTime) {
            Logg.d(TAG, "MediaHandler - onPause - " + mediaName);
        }

        /**
         * @see com.bellemex.media.MediaPlayerListener#onStoppedByUser(int)
         */
        @Override
        public void onStoppedByUser(final int playTime) {
            Logg.d(TAG, "MediaHandler - onStoppedByUser - " + mediaName);
        }

        /**
         * @see com.bellemex.media.MediaPlayerListener#onCompletion()
         */
        @Override
        public void onCompletion() {
            Logg.d(TAG, "MediaHandler - onCompletion - " + mediaName);
        }

        /**
         * @see com.bellemex.media.MediaPlayerListener#onError()
         */
        @Override
        public void onError() {
        }
    }

    protected void terminateMedia() {
        Logg.d(TAG, "terminateMedia - mediaHandler = " + mediaHandler);
        // An idle handler is left in place; only a playing one is stopped and cleared. updateTask
        // calls this at the start of every run.
        if (mediaHandler != null && mediaHandler.isPlaying()) {
            mediaHandler.stop();
            mediaHandler = null;
        }
    }


    /**
     * Listener used by the clients within the Android app to get notified about certain events related
     * to the ad update process. The listener can be added by using <code>setEventListener</code>.
     */
    public interface EventListener {

        /**
         * Codes passed to onPrefetchStatus: PREFETCH_OK means the prefetched ad was queued, and
         * each failure code names why it was not.
         */
        public static final int PREFETCH_OK = 0;
        public static final int PREFETCH_FAILED_QUEUE_FULL = 1;
        public static final int PREFETCH_FAILED_DOWNLOAD = 2;
        public static final int PREFETCH_FAILED_NETWORK_ERROR = 3;
        public static final int PREFETCH_FAILED_NO_AD = 4;

        /**
         * The triggered event when the ad has finished loading successfully.
         *
         * @param sid id of ad which was load
         */
        void onLoad(String sid);

        /**
         * This event is triggered when no ad is available.
         *
         * @param sid id of ad which was load
         */
        void onNoAd(String sid);

        /**
         * Notification of the result of the prefetch operation initiated by the application
         *
         * @param status the status code for the prefetch operation
         */
        void onPrefetchStatus(int status);

        /**
         * The triggered event when a media starts playing.
         *
         * @param sid id of the ad from which media was started
         */
        void onMediaStarted(String sid);

        /**
         * The triggered event when a media is completed or stopped.
         *
         * @param sid id of the ad of completed media
         */
        void onMediaCompleted(String sid);

        /**
         * The triggered event when an ad is closed.
         *
         * @param sid id of the ad which is closing
         */
        void onClose(String sid);
    }

    private void publishOnLoad() {
        adExecutor.execute(new Runnable() {
            public void run() {
                // The listener and sid are read when the runnable executes, not when it was
                // queued, so a listener set or cleared in between decides the outcome.
                if (eventListener != null) {
                    eventListener.onLoad(sid);
                }
            }
        });
    }

    private void publishOnNoAd() {
        adExecutor.execute(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onNoAd(sid);
                }
            }
        });
    }

    private void publishOnPrefetchStatus(final int status) {
        adExecutor.execute(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onPrefetchStatus(status);
                }
            }
        });
    }

    private void publishOnMediaStarted() {
        Logg.d(TAG, "publishOnMediaStarted - eventListener = " + eventListener);
        adExecutor.execute(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onMediaStarted(sid);
                }
            }
        });
    }

    private void publishOnMediaCompleted() {
        Logg.d(TAG, "publishOnMediaCompleted - eventListener = " + eventListener);
        adExecutor.execute(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onMediaCompleted(sid);
                }
            }
        });
    }

    protected void publishOnClose() {
        Logg.d(TAG, "publishOnClose - eventListener = " + eventListener);
        adExecutor.execute(new Runnable() {
            public void run() {
                if (eventListener != null) {
                    eventListener.onClose(sid);
                }
            }
        });
    }

    /**
     * Carries the status into adExecutor so it can be reported after onPrefetch has restored the
     * shown ad.
     */
    private class OnPrefetchStatusTask implements Runnable {
        private int status;

        public OnPrefetchStatusTask(final int status) {
            this.status = status;
        }

        public void run() {
            publishOnPrefetchStatus(status);
        }
    }

    /**
     * Fetches one ad under a time limit. If the fetch outlasts the limit, timeoutTask reports
     * no-ad and this task stays silent, so no-ad is reported once either way.
     */
    private final class UpdateTaskWithTimeout implements Runnable {

        int timeout;

        public UpdateTaskWithTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public void run() {
            // Scheduled before the fetch starts so the limit covers the whole network round trip.
            ScheduledFuture<?> future = getScheduler().schedule(timeoutTask, timeout, TimeUnit.SECONDS);
            try {
                Logg.d(TAG, "UpdateTaskWithTimeout - run - timeout = " + timeout);
                setTimedOut(false);
                onUpdate();
                // Cancelled without interruption; if the timer fired between the fetch returning
                // and this cancel, timedOut() is already true and onRun is skipped.
                future.cancel(false);
                // For example, with a 5 s limit and an 8 s fetch, no-ad is sent at 5 s, onRun is
                // skipped at 8 s, and the fetched ad stays queued for a later run.
                if (!timedOut()) {
                    onRun();
                }
            } catch (Exception e) {
                future.cancel(true);
                Logg.e(TAG, e.getMessage(), e);
                // When the timeout already reported no-ad, a later fetch error is only logged.
                if (!timedOut()) {
                    runOnNoAdTask();
                }
            }
        }
    }
}
