/*
 * Drives the app's screens and the ad SDK under Robolectric against the ad server that StandIns
 * starts. It checks what that server saw (ad requests by sid, tracking, clicks) and the dialogs,
 * views, players and calendar rows the SDK produced. setUp starts the servers and gives every
 * media source a 20-second length. setAd records each ad it replaces in changed, and main records
 * each screen in opened, so restoreAds can close those screens and write the old ads back after
 * every test. Static helpers walk the view tree to an ad, its loaded page and that page's
 * JavaScript bridge. Tests pass Screens.runUntil a condition of false just to let its time limit
 * run out.
 */
package com.solvelin.Solvelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bellemex.util.AdInfo;
import com.bellemex.util.AudioPlayer;
import com.bellemex.views.AdWebView;
import com.bellemex.widget.Ad;
import com.bellemex.widget.AdManager;
import com.bellemex.widget.SimpleAd;
import com.bellemex.widget.SplashAd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.BellemexSplashActivity;
import com.solvelin.Solvelin.MainActivity;
import com.solvelin.Solvelin.Screens;
import com.solvelin.Solvelin.WelcomeActivity;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.util.SimpleBellemexEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdServer;
import standin.StandIns;

/**
 * The ad SDK's jobs in the running app, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Set from StandIns.start() before each test; ads is its ad server, whose ads, requests,
     * tracking and clicks the tests read.
     */
    StandIns standIns;
    AdServer ads;
    /**
     * One entry per setAd call: the sid, and the JSON text the server held for it just before, or
     * null when it held none.
     */
    private final List<String[]> changed = new ArrayList<>();
    /**
     * Every MainActivity opened through main(), so restoreAds can take each through the rest of
     * its lifecycle.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        ads = standIns.adServer;
        // Any media source without its own info reports a 20000 ms length and no preparation
        // delay, so a track plays for 20 seconds of looper time; the audio tests rely on that
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    /** Closes the main screens, so their ads stop, and puts the stand-in's ads back as its data has them. */
    @After
    public void restoreAds() {
        // A screen the test already destroyed is skipped; the others go through pause, stop and
        // destroy in that order.
        for (ActivityController<MainActivity> screen : opened) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // Written back in the order the changes were made; a null text takes the sid's ad away
        // again, as it was missing before.
        for (String[] c : changed) {
            ads.setAd(c[0], c[1] == null ? null : JsonParser.parseString(c[1]).getAsJsonObject());
        }
    }

    private void setAd(String sid, String json) {
        // Saves the current ad as text before replacing it, a copy that later changes to the
        // server's JsonObject can't alter. A null json leaves the sid with no ad, so it answers as
        // having none.
        JsonObject before = ads.ad(sid);
        changed.add(new String[]{sid, before == null ? null : before.toString()});
        ads.setAd(sid, json == null ? null : JsonParser.parseString(json).getAsJsonObject());
    }

    // ---- finding the ads on the screen ---------------------------------------------------------

    static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        // Pre-order, depth-first walk that includes v itself and appends every match to found,
        // which is also returned; callers pass a fresh list each time.
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Matches the sid string resource against each SimpleAd's sid under the window's decor view
     * and returns the first match. It gives null when no such ad exists yet, which tests use to
     * wait for a tab to build its banner or to show it never did.
     */
    static SimpleAd banner(Activity a, int sid) {
        for (SimpleAd ad : find(a.getWindow().getDecorView(), SimpleAd.class, new ArrayList<>())) {
            if (a.getString(sid).equals(ad.getSid())) return ad;
        }
        return null;
    }

    /** The web view of the ad that holds its page. */
    static AdWebView page(View ad) {
        // An ad may hold more than one AdWebView; its page is the first one that has had HTML
        // loaded through loadDataWithBaseURL. Until that happens this answers null, which is why
        // tests wait for page(...) != null.
        for (AdWebView w : find(ad, AdWebView.class, new ArrayList<>())) {
            if (shadowOf(w).getLastLoadDataWithBaseURL() != null) return w;
        }
        return null;
    }

    /** Calls the ad's JavaScript bridge as its page would. */
    static void js(WebView page, String method, String... args) throws Exception {
        // The bridge is the object the ad registered under the name ad. Every argument is a
        // String, so the lookup asks for a method with that many String parameters; getMethod
        // finds only public methods.
        Object bridge = shadowOf(page).getJavascriptInterface("ad");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // The page can reach only methods carrying @JavascriptInterface, so a method without it
        // would be callable here yet never from the page.
        assertNotNull("open to the page", m.getAnnotation(JavascriptInterface.class));
        // The bridge's class need not be public, so reflective access is opened before the call.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private Dialog splashDialog() {
        // getLatestDialog keeps returning the last dialog after it is dismissed, so a dialog
        // counts only while it is showing; null means none is up.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private List<String> tracked(String operation) {
        List<String> names = new ArrayList<>();
        // toArray takes a snapshot, since the server can record tracking calls while the app runs.
        // Each entry is a map; a match yields its media name, with a colon and playTime appended
        // when present, e.g. jingle:3.
        for (Object t : ads.tracking.toArray()) {
            Map<?, ?> q = (Map<?, ?>) t;
            if (operation.equals(q.get("operation"))) names.add(q.get("mediaName") + (q.containsKey("playTime") ? ":" + q.get("playTime") : ""));
        }
        return names;
    }

    // ---- the splash ad --------------------------------------------------------------------------

    @Test
    public void theSplashAdShowsAndStartsThePreloadThenTheWelcomeScreenFollows() {
        // A full splash run: the dialog shows with the ad's page, the loaded ad lets the engine
        // leave its first-start state, and the welcome screen comes next.
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        assertTrue(Screens.runUntil(10000, () -> splashDialog() != null));
        assertTrue(shadowOf(page(splashDialog().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("Mestis"));
        assertTrue("the loaded ad starts the preload", Screens.runUntil(20000, () -> !SolvelinEngine.getEngine().isFirstStart()));
        assertEquals(WelcomeActivity.class, Screens.next(splash, 20000).getClass());
    }

    @Test
    public void thePagesCloseCallLeadsOn() throws Exception {
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        assertTrue(Screens.runUntil(10000, () -> splashDialog() != null));
        // closeJS through the bridge must end the splash within 500, far less than the 20000 the
        // first splash test waits, so the close call and not a timer leads on.
        js(page(splashDialog().getWindow().getDecorView()), "closeJS");
        assertEquals(WelcomeActivity.class, Screens.next(splash, 500).getClass());
    }

    @Test
    public void noSplashAdLeadsOnAtOnce() {
        // With no ad for the splash sid 1001, the welcome screen must follow within 3000 and no
        // splash dialog may be showing.
        setAd("1001", null);
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        assertEquals(WelcomeActivity.class, Screens.next(splash, 3000).getClass());
        assertNull(splashDialog());
    }

    @Test
    public void playingMediaKeepsTheSplashUpUntilItEnds() {
        // An html+audio ad whose autoPlay audio starts with the splash; setUp gives that audio
        // 20000 ms.
        setAd("1001", "{\"status\":\"ok\",\"contentType\":\"html+audio\",\"updateFrequency\":1,\"code\":\"<p>Listen</p>\","
                + "\"contentObject\":{\"audio\":{\"autoPlay\":{\"src\":\"@ROOT@/media/jingle.mp3\"}}}}");
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        assertTrue(Screens.runUntil(10000, () -> splashDialog() != null));
        // Lets the limit of 10000 run out; the dialog must still be up and the splash not
        // finishing, because the 20000 ms audio hasn't ended.
        Screens.runUntil(10000, () -> false);
        assertNotNull("still up after its display time while the audio plays", splashDialog());
        assertFalse(splash.isFinishing());
        // Once the audio ends the splash leads on, and the server must have heard that autoPlay
        // played to its end.
        assertEquals(WelcomeActivity.class, Screens.next(splash, 20000).getClass());
        assertTrue(tracked("audioPlayedToEnd").contains("autoPlay"));
    }

    @Test
    public void aSplashAdWithoutDisplayTimeStaysItsDefaultTime() throws Exception {
        // The answer gives only status, type and code, so the splash has to fall back on AdInfo's
        // default show time.
        setAd("1001", "{\"status\":\"ok\",\"contentType\":\"html\",\"code\":\"<p>No time given</p>\"}");
        Robolectric.buildActivity(BellemexSplashActivity.class).setup();
        assertTrue(Screens.runUntil(10000, () -> splashDialog() != null));
        // A real sleep followed by running every due main-looper task; the dialog must still be
        // showing after it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(splashDialog());
    }

    @Test
    public void aFailedMediaDownloadMeansNoAd() {
        // The first file fails, the last one loads: the ad is still incomplete.
        setAd("1001", "{\"status\":\"ok\",\"contentType\":\"html+audio\",\"code\":\"<p>x</p>\","
                + "\"contentObject\":{\"audio\":{\"autoPlay\":{\"src\":\"@ROOT@/media/missing.mp3\"},"
                + "\"jingle\":{\"src\":\"@ROOT@/media/jingle.mp3\"}}}}");
        // One failed file is enough: the splash leads to the welcome screen within 8000 and no
        // dialog is showing then.
        Activity splash = Robolectric.buildActivity(BellemexSplashActivity.class).setup().get();
        assertEquals(WelcomeActivity.class, Screens.next(splash, 8000).getClass());
        assertNull(splashDialog());
    }

    @Test
    public void aMalformedAnswerIsNoAdToAPrefetch() {
        // updateFrequency holds a word where a number belongs, so an otherwise valid answer must
        // be refused: a prefetch of sid 1099 reports PREFETCH_FAILED_NO_AD.
        setAd("1099", "{\"status\":\"ok\",\"code\":\"<p>x</p>\",\"updateFrequency\":\"often\"}");
        assertEquals(Ad.EventListener.PREFETCH_FAILED_NO_AD, prefetch(new SplashAd(RuntimeEnvironment.getApplication(), "1099")));
    }

    /** Prefetches an ad for the ad view and answers the status it reports. */
    private static int prefetch(Ad ad) {
        // Collects every status the listener hears; the polling condition below reads it.
        final List<Integer> status = new ArrayList<>();
        ad.setEventListener(new SimpleBellemexEventListener(null, "test") {
            @Override
            public void onPrefetchStatus(int s) {
                status.add(s);
            }
        });
        ad.prefetch();
        // Only the first status is returned; the assert fails the test when none arrives within
        // 10000.
        assertTrue(Screens.runUntil(10000, () -> !status.isEmpty()));
        return status.get(0);
    }

    @Test
    public void thePagesBridgeIsOpenToIt() throws Exception {
        Robolectric.buildActivity(BellemexSplashActivity.class).setup();
        assertTrue(Screens.runUntil(10000, () -> splashDialog() != null));
        // Counts the bridge class's own methods whose names end in JS; each must be annotated and
        // there must be exactly four. Adding one to the page's API or leaving one unannotated
        // fails here. Inherited methods aren't counted, as getDeclaredMethods lists only the
        // class's own.
        Object bridge = shadowOf(page(splashDialog().getWindow().getDecorView())).getJavascriptInterface("ad");
        int open = 0;
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().endsWith("JS")) {
                assertNotNull(m.getName(), m.getAnnotation(JavascriptInterface.class));
                open++;
            }
        }
        assertEquals(4, open);
    }

    // ---- banners ------------------------------------------------------------------------------

    private MainActivity main() {
        // setup takes the screen through create, start and resume before it is recorded for
        // restoreAds.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(screen);
        MainActivity main = screen.get();
        // Lets 4000 pass so the screen's first loads can run before the test inspects it.
        Screens.runUntil(4000, () -> false);
        return main;
    }

    @Test
    public void bannersShowInTheScreensAndGoWithoutAnAd() {
        MainActivity main = main();
        // The games tab's top banner must become visible with a loaded page showing ad-1.png, and
        // the bottom banner must load a page too.
        SimpleAd top = banner(main, R.string.games_top_advert_sid);
        assertTrue(Screens.runUntil(10000, () -> top.getVisibility() == View.VISIBLE && page(top) != null));
        assertTrue(shadowOf(page(top)).getLastLoadDataWithBaseURL().data.contains("ad-1.png"));
        SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        assertTrue(Screens.runUntil(10000, () -> page(bottom) != null));

        main.findViewById(android.R.id.tabhost);
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        SimpleAd statsTop = main.findViewById(R.id.stats_top_ad);
        assertTrue("no ad for its sid", Screens.runUntil(10000, () -> statsTop.getVisibility() == View.GONE));
    }

    @Test
    public void thePageExpandsCollapsesAndClosesItsBanner() throws Exception {
        MainActivity main = main();
        SimpleAd top = banner(main, R.string.games_top_advert_sid);
        assertTrue(Screens.runUntil(10000, () -> top.getVisibility() == View.VISIBLE && page(top) != null));
        AdWebView page = page(top);
        // The collapsed banner height set in layout params, and the page's own height measured
        // with both specs 0, which is MeasureSpec.UNSPECIFIED with size 0, so it reports the
        // height the page wants.
        int collapsed = page.getLayoutParams().height;
        page.measure(0, 0);
        int collapsedPage = page.getMeasuredHeight();
        // expandJS must raise both values; the 1000 pause lets the resize run before they are
        // read.
        js(page, "expandJS");
        Screens.runUntil(1000, () -> false);
        int expanded = page.getLayoutParams().height;
        assertTrue(expanded > collapsed);
        page.measure(0, 0);
        assertTrue("the page itself grows", page.getMeasuredHeight() > collapsedPage);
        // collapseJS must bring the layout height back below the expanded one, and closeJS must
        // hide the whole banner within 3000.
        js(page, "collapseJS");
        Screens.runUntil(1000, () -> false);
        assertTrue(page.getLayoutParams().height < expanded);
        js(page, "closeJS");
        assertTrue(Screens.runUntil(3000, () -> top.getVisibility() == View.GONE));
    }

    @Test
    public void aBannerIsRefreshedEveryUpdateFrequency() {
        setAd("1002", "{\"status\":\"ok\",\"contentType\":\"html\",\"updateFrequency\":1,\"code\":\"<p>Fresh</p>\"}");
        main();
        // Within 20000 the server must get at least two more requests for sid 1002 than it had
        // when main() returned. The request list is copied each time, because the server adds to
        // it while the app runs.
        int before = (int) new ArrayList<>(ads.requests).stream().filter("1002"::equals).count();
        assertTrue(Screens.runUntil(20000, () -> new ArrayList<>(ads.requests).stream().filter("1002"::equals).count() >= before + 2));
    }

    @Test
    public void noTopAdsWhileTheGracePeriodLasts() {
        // A loaded bottom banner starts no grace period: the next tab still gets its top ad.
        setAd("1002", null);
        MainActivity main = main();
        SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        // The bottom banner loads first, then 1000 passes before the teams tab (index 1) is shown;
        // its top banner must still appear.
        assertTrue(Screens.runUntil(10000, () -> page(bottom) != null));
        Screens.runUntil(1000, () -> false);
        android.widget.TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        assertTrue(Screens.runUntil(10000, () -> banner(main, R.string.teams_top_advert_sid) != null));
        SimpleAd teamsTop = banner(main, R.string.teams_top_advert_sid);

        // A loaded top ad starts it: no other tab's top ad follows while it lasts.
        assertTrue(Screens.runUntil(10000, () -> page(teamsTop) != null));
        Screens.runUntil(1000, () -> false);
        // Tab 3 never builds its top banner at all, and tab 2's stats_top_ad stays GONE, each
        // checked after 3000.
        tabs.setCurrentTab(3);
        Screens.runUntil(3000, () -> false);
        assertNull(banner(main, R.string.news_top_advert_sid));
        tabs.setCurrentTab(2);
        Screens.runUntil(3000, () -> false);
        assertEquals(View.GONE, main.findViewById(R.id.stats_top_ad).getVisibility());
    }

    // ---- media --------------------------------------------------------------------------------

    @Test
    public void aVideoPlaysInTheAppAndIsTracked() throws Exception {
        // An image that can't be read decodes to none, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MainActivity main = main();
        SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        // The bottom banner here uses the games_current_bottom sid, and its loaded page is the one
        // that plays the video.
        assertEquals(main.getString(R.string.games_current_bottom_advert_sid), bottom.getSid());
        assertTrue(Screens.runUntil(10000, () -> page(bottom) != null));
        // An ad prefetched meanwhile waits in the queue: the one shown keeps its video.
        setAd("1003", "{\"status\":\"ok\",\"contentType\":\"html\",\"code\":\"<p>Prefetched</p>\"}");
        // A prefetch for the same view must report PREFETCH_OK while the shown page stays in
        // place.
        assertEquals(Ad.EventListener.PREFETCH_OK, prefetch(bottom));
        // playVideoJS must open the area from getVideoAdParent with a VideoView that starts
        // playing.
        js(page(bottom), "playVideoJS", "trailer");
        ViewGroup parent = main.getVideoAdParent();
        assertTrue(Screens.runUntil(3000, () -> parent.getVisibility() == View.VISIBLE));
        VideoView video = find(parent, VideoView.class, new ArrayList<>()).get(0);
        assertTrue(video.isPlaying());
        // A separately prepared MediaPlayer, whose source trailer lasts 2000 ms, is handed to the
        // VideoView's prepared and then completion listeners. Start and end must each reach the
        // server's tracking, and completion hides the video area.
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("trailer"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.setDataSource("trailer");
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(Screens.runUntil(5000, () -> tracked("videoStart").contains("trailer")));
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertTrue(Screens.runUntil(5000, () -> tracked("videoPlayedToEnd").contains("trailer")));
        assertTrue(Screens.runUntil(3000, () -> parent.getVisibility() == View.GONE));

        js(page(bottom), "playVideoJS", "trailer");
        assertTrue(Screens.runUntil(3000, () -> parent.getVisibility() == View.VISIBLE));
        // The first ImageView in the video area is its close button. Its drawable must have a real
        // width, which with invalid image data refused means its image was decoded. A touch-down
        // at 1,1 closes it: videoStopped is tracked and the area is already GONE when that
        // arrives.
        ImageView close = find(parent, ImageView.class, new ArrayList<>()).get(0);
        assertTrue("the close button has its image", close.getDrawable().getIntrinsicWidth() > 0);
        close.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Screens.runUntil(5000, () -> tracked("videoStopped").size() > 0));
        assertEquals(View.GONE, parent.getVisibility());
        // forceUpdate must now show the prefetched ad. Any of the banner's AdWebViews may hold it,
        // since page() returns the first loaded one, which could still be the old page.
        bottom.forceUpdate();
        assertTrue(Screens.runUntil(5000, () -> find(bottom, AdWebView.class, new ArrayList<>()).stream()
                .anyMatch(w -> shadowOf(w).getLastLoadDataWithBaseURL() != null && shadowOf(w).getLastLoadDataWithBaseURL().data.contains("Prefetched"))));
    }

    @Test
    public void audioPlaysPausesAndIsTracked() throws Exception {
        MainActivity main = main();
        // No grace period between big ads, so the teams screen gets its top ad.
        SolvelinEngine.getEngine().setAdGracePeriodSeconds(0);
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Screens.runUntil(3000, () -> false);
        // The teams tab's top banner loads an ad whose page calls the bridge with the audio's
        // address and its name, jingle.
        SimpleAd top = banner(main, R.string.teams_top_advert_sid);
        assertTrue(Screens.runUntil(10000, () -> page(top) != null));
        String html = shadowOf(page(top)).getLastLoadDataWithBaseURL().data;
        String src = "http://127.0.0.1:8642/media/jingle.mp3";
        assertTrue("the page plays the audio by its name", html.contains("ad.playAudioJS('" + src + "', 'jingle');"));
        // Playing must track audioStart for jingle. After 3000 more, pauseAudioJS with only the
        // address must track audioPaused, recorded with a play time.
        js(page(top), "playAudioJS", src, "jingle");
        assertTrue(Screens.runUntil(5000, () -> tracked("audioStart").contains("jingle")));
        Screens.runUntil(3000, () -> false);
        js(page(top), "pauseAudioJS", src);
        assertTrue(Screens.runUntil(5000, () -> tracked("audioPaused").size() > 0));
        assertTrue(tracked("audioPaused").get(0).startsWith("jingle:"));
        // Playing again must reach audioPlayedToEnd within 60000, enough for the 20000 ms length
        // setUp gives every source.
        js(page(top), "playAudioJS", src, "jingle");
        assertTrue(Screens.runUntil(60000, () -> tracked("audioPlayedToEnd").contains("jingle")));
    }

    @Test
    public void theAudioPlayerStartsEachTrackFromItsBeginningAndHearsAnErrorOnce() {
        List<String> heard = new ArrayList<>();
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        // Each state change is recorded as its state and time, the time in whole seconds: after 5
        // s of looper time, a pause reports MEDIA_STATE_PAUSED 5.
        player.setOnAudioStateChangedListener((state, time) -> heard.add(state + " " + time));
        player.play("http://127.0.0.1:8642/media/jingle.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        player.pause();
        assertEquals("MEDIA_STATE_PAUSED 5", heard.get(heard.size() - 1));
        // Playing another address must start from its beginning, under 1000 ms, and not resume at
        // the 5 s the first track reached.
        player.play("http://127.0.0.1:8642/media/other.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("from its beginning", player.getCurrentPosition() < 1000);

        heard.clear();
        // With invalid-state calls emulated, one error from the player followed by up to five
        // main-looper tasks must give exactly one state callback.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, heard.size());
    }

    @Test
    public void anEmptyAnswerReadsAsItsDefaults() {
        // An empty answer string must read as AdInfo's defaults: default update frequency and show
        // time, transparent, no click-to-continue, vibration or media, and no videos or audios.
        AdInfo empty = new AdInfo("");
        assertEquals(AdInfo.DEFAULT_UPDATE_FREQUENCY, empty.getUpdateFrequency());
        assertEquals(AdInfo.DEFAULT_SHOW_TIME, empty.getShowTime());
        assertTrue(empty.isTransparent());
        assertFalse(empty.isClickToContinue() || empty.hasVibration() || empty.hasMediaContent());
        assertEquals(0, empty.getVideoCount() + empty.getAudioCount());
    }

    // ---- calendar -----------------------------------------------------------------------------

    @Test
    public void anAdAddsItsEventToTheCalendar() throws Exception {
        // Registers DeviceCalendar for the calendar authority; creating it runs onCreate, which
        // empties the inserted list left by any earlier test.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        // An earlier, closed screen used the calendar first: the dialogs show on the screen of the ad.
        com.bellemex.util.CalendarManager.get(Robolectric.buildActivity(Activity.class).setup().get(), "earlier");
        // The day shown takes the upcoming games' bottom ad, the one with the calendar link.
        setAd("1003", ads.ad("1005").toString());
        MainActivity main = main();
        SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        assertTrue(Screens.runUntil(10000, () -> page(bottom) != null
                && shadowOf(page(bottom)).getLastLoadDataWithBaseURL().data.contains("SDK Calendar")));
        String link = shadowOf(page(bottom)).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"(/\\*SDK Calendar [^\"]*)\".*", "$1");
        // Three in a row: each click answer must give its connection back.
        for (int i = 0; i < 3; i++) {
            // Each round needs a new click on the server and a showing dialog that names the feed.
            // The dialog's context is unwrapped through ContextWrapper base contexts until an
            // Activity is reached, which must be the main screen. The first two rounds answer with
            // the negative button, the third with the positive one.
            int clicks = ads.clicks.size();
            shadowOf(page(bottom)).getWebViewClient().shouldOverrideUrlLoading(page(bottom), link);
            assertTrue("fetch " + i, Screens.runUntil(20000, () -> ads.clicks.size() > clicks && ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("\"Mestis games\"")));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            android.content.Context shownOn = ask.getContext();
            while (!(shownOn instanceof Activity)) shownOn = ((android.content.ContextWrapper) shownOn).getBaseContext();
            assertEquals(main, shownOn);
            ask.getButton(i < 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.runUntil(1000, () -> false);
        }
        // Only the accepted round adds rows: the event in calendar 7, the one visible calendar
        // DeviceCalendar reports, and a reminder of 15 minutes.
        assertTrue(Screens.runUntil(10000, () -> DeviceCalendar.inserted.size() == 2));
        List<android.content.ContentValues> inserted = DeviceCalendar.inserted;
        assertEquals("Saaren Sudet - Järvi-Karhut", inserted.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(7L, (long) inserted.get(0).getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(15L, (long) inserted.get(1).getAsLong(CalendarContract.Reminders.MINUTES));

        // A feed with no name, its event with no times: asked for unnamed, and added.
        shadowOf(page(bottom)).getWebViewClient().shouldOverrideUrlLoading(page(bottom), link.replace("game.ics", "unnamed.ics"));
        assertTrue(Screens.runUntil(20000, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("these events")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer adds one more row, so the list reaches 3.
        assertTrue(Screens.runUntil(10000, () -> inserted.size() == 3));
        assertEquals("Season party", inserted.get(2).getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void anAdPageGetsNoLocationAndItsLinksDoNotBreakTheApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The page is built on the application, not an activity, which the link checks below
        // depend on.
        AdWebView page = new AdWebView(app);
        boolean[] granted = {true};
        // granted starts true, so the check passes only if the prompt's callback is called with
        // allow false.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8642", (origin, allow, retain) -> granted[0] = allow);
        assertFalse("not without the user's consent", granted[0]);

        WebViewClient client = shadowOf(page).getWebViewClient();
        String calendar = "/*SDK Calendar http://127.0.0.1:8642/media/game.ics http://127.0.0.1:8642/map/engine/click?id=c*/";
        // With no calendar listener set, the calendar link must still be consumed, and loading it
        // as a resource must not throw either.
        assertTrue("no calendar listener", client.shouldOverrideUrlLoading(page, calendar));
        client.onLoadResource(page, calendar);
        // A link with only the feed address and no click address must not reach the listener,
        // which fails the test if it is called.
        page.setOnCalendarEventListener((url, click) -> fail("no click address"));
        client.shouldOverrideUrlLoading(page, "/*SDK Calendar http://127.0.0.1:8642/media/game.ics*/");
        client.onLoadResource(page, "/*SDK Calendar http://127.0.0.1:8642/media/game.ics*/");

        // A web link is consumed and opened as a new activity; the page's context is the
        // application, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8642/news"));
        assertTrue("outside an activity", (shadowOf(app).getNextStartedActivity().getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // From here, starting an activity that nothing can handle throws; a link with an unknown
        // scheme must still be consumed without that escaping.
        shadowOf(app).checkActivities(true);
        assertTrue("no app opens it", client.shouldOverrideUrlLoading(page, "mestis-none://game"));
    }

    /** The device's calendar: one visible calendar, and the rows inserted into it. */
    public static class DeviceCalendar extends android.content.ContentProvider {
        /**
         * Shared by every instance and every test; onCreate clears it when a test registers the
         * provider.
         */
        static final List<android.content.ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri or selection, answers one calendar row with id 7 and
            // VISIBLE 1.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.VISIBLE});
            calendars.addRow(new Object[]{7L, 1});
            return calendars;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Keeps the values and answers the uri with the new count appended, e.g. .../2 for the
            // second row.
            inserted.add(values);
            return android.net.Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- file cache and location --------------------------------------------------------------

    @Test
    public void theFileCacheCanBeSizedAndCleared() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Sets the cache size to 1 and reads it back from the FileCache. The bottom banner's file
        // then lands in the external cache dir, which clearFileCache must empty. The size is set
        // to 30 at the end.
        AdManager.setFileCacheSize(app, 1);
        assertEquals(1, com.bellemex.util.FileCache.getFileCache(app).getMaxSize());
        MainActivity main = main();
        SimpleAd bottom = main.findViewById(R.id.bottom_ad);
        assertTrue("the video ad's file is downloaded", Screens.runUntil(10000, () -> page(bottom) != null));
        File dir = app.getExternalCacheDir();
        // listFiles answers null when the dir can't be listed, so that is checked before its
        // length.
        assertTrue(Screens.runUntil(5000, () -> dir.listFiles() != null && dir.listFiles().length > 0));
        AdManager.clearFileCache(app);
        assertTrue(Screens.runUntil(5000, () -> dir.listFiles().length == 0));
        AdManager.setFileCacheSize(app, 30);
    }

    @Test
    public void aLocationUpdateReachesTheNextAdRequest() {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Network provider on, GPS off.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        SimpleAd ad = new SimpleAd(RuntimeEnvironment.getApplication());
        ad.setSid("1098");
        // A first request for sid 1098 is counted before any location exists.
        ad.run();
        int before = standIns.requests.size();
        assertTrue(Screens.runUntil(10000, () -> standIns.requests.size() > before));
        // A fresh network location with accuracy 25 is delivered, and 1000 passes before the next
        // run.
        Location here = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(60.45);
        here.setLongitude(22.27);
        here.setAccuracy(25f);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        Screens.runUntil(1000, () -> false);
        int next = standIns.requests.size();
        ad.run();
        assertTrue(Screens.runUntil(10000, () -> standIns.requests.size() > next));
        // One of the requests after the second run must carry the coordinates as latitude and
        // longitude joined by a URL-encoded comma (%2C); on failure the message shows the latest
        // request.
        assertTrue(standIns.requests.get(standIns.requests.size() - 1), new ArrayList<>(standIns.requests).stream().skip(next)
                .anyMatch(r -> r.contains("coordinates=60.45%2C22.27")));
    }
}
