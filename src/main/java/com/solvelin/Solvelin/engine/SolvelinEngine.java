/*
 * Holds the app-wide services and settings, built once from the application context. The
 * constructor reads config.properties to build the server URLs and keys, configures the ad
 * manager, creates the network manager and cache folders, and records itself as the instance that
 * getEngine returns. Small pieces of persistent state (user, install id, first start, terms,
 * version, favorite-team flag) live in separate SharedPreferences files. Results from the
 * network-backed Store arrive through callbacks. View statistics are buffered under a lock and
 * handed to the Store in batches.
 */
package com.solvelin.Solvelin.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.bellemex.widget.AdManager;
import com.facebook.Session;
import com.solvelin.Solvelin.engine.network.NetworkManager;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.spaceprogram.kittycache.KittyCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SolvelinEngine {

    /**
     * Set at the end of the constructor, so getEngine returns null until an engine has been
     * constructed and afterwards returns the most recently constructed one.
     */
    private static SolvelinEngine instance;

    private static final String TAG = SolvelinEngine.class.getName();
    private final Context mApplicationContext;
    private User user;
    private String uuid;
    /**
     * Starts as the no-op listener so callers can invoke events without a null check;
     * setSolvelinEventListener keeps it non-null.
     */
    private SolvelinEventListener solvelinEventListener = EMPTY_LISTENER;
    private Session mSession;
    /**
     * Minimum spacing in seconds between big ads; the default of 300 is five minutes.
     */
    private long mAdGracePeriodSeconds = 300;
    /**
     * Zero means no big ad shown yet, so isAdGracePeriodOver returns true until
     * setLastBigAdTimestamp is first called.
     */
    private long mLastBigAdTimestamp = 0L;
    /**
     * Raised by pushActivity and lowered by popActivity, so it stays balanced only if callers pair
     * them.
     */
    private int activitiesRefCount = 0;

    /**
     * Shared no-op listener whose methods all do nothing; it is used instead of null.
     */
    private static SolvelinEventListener EMPTY_LISTENER = new SolvelinEventListener() {
        @Override
        public void onTeamSelected(TeamSeason teamSeason) {

        }

        @Override
        public void onPlayerSelected(PlayerSeason playerSeason) {

        }

        @Override
        public void onRosterSelected(TeamSeason teamSeason) {

        }

        @Override
        public void onTeamNewsSelected(TeamSeason teamSeason) {

        }

        @Override
        public void onGameSelected(Game game) {

        }

        @Override
        public void onNewsItemSelected(RSSItem item, Team team) {

        }

        @Override
        public void adTypeChanged(Ad.Type type, ViewStatistics.ViewTransition transition, String values) {

        }

        @Override
        public void onNetworkError(boolean firstTime, NetworkRequest.Fail fail) {

        }

        @Override
        public void onNetworkNormalized() {

        }

        @Override
        public void onDataUpdateError() {

        }

        @Override
        public void onAdClicked(Ad selectedAd, ViewStatistics.ViewTransition viewTransition) {

        }

        @Override
        public void onGamePredictionPressed(Game game) {

        }
    };

    private static long startTime = System.currentTimeMillis();

    private Properties mProperties;
    private String mBaseURL;
    private String mLoginBaseUrl;
    private final String mPollBaseURL;
    private String mOldBaseURL;
    private String mNewsBaseURL;
    private String termsUrl;
    private final String secret;
    private String apiKey;
    private String facebookAppId;
    private String appHashtag;

    private Store mStore;
    private NetworkManager mNetworkManager;
    private LogoLoader mLogoLoader;
    private KittyCache mCache;
    private File imageCacheDir;
    private final File adCacheDir;
    /**
     * Zero-length array used only as the monitor that guards collectedStats and collectingStarted.
     */
    private final Object[] statsCollectionLock = new Object[0];
    private List<ViewStatistics> collectedStats = new ArrayList<ViewStatistics>();
    /**
     * Start of the current statistics batch, reset each time a batch is sent.
     */
    private long collectingStarted = System.currentTimeMillis();

    AtomicInteger activitiesLaunched = new AtomicInteger(0);


    public String getSolvelinTermsUrl() {
        return termsUrl;
    }

    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    public KittyCache getCache() {
        return mCache;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    public String getLoginBaseURL() {
        return mLoginBaseUrl;
    }
    
    public String getPollBaseURL() {
    	return mPollBaseURL;
    }

    /**
     * Creates the Store on first call, wrapping the network-backed database store in
     * ThreadSafeStore, and returns that same instance afterwards.
     */
    public Store getStore() {
        if (mStore == null) {
            final NetworkBackedDatabaseStore store = new NetworkBackedDatabaseStore(this, mApplicationContext);
            mStore = new ThreadSafeStore(store);
        }

        return mStore;
    }

    public File getImageCacheFolder() {
        return imageCacheDir;
    }

    public File getAdCacheFolder() {
        return adCacheDir;
    }


    /**
     * A missing or unreadable config.properties ends construction with a RuntimeException. A
     * failed package lookup falls back to a fixed user agent.
     */
    public SolvelinEngine(Context applicationContext) {

        mApplicationContext = applicationContext;
        Resources resources = mApplicationContext.getResources();
        final AssetManager assets = resources.getAssets();

        try {
            final InputStream inputStream = assets.open("config.properties");
            mProperties = new Properties();
            mProperties.load(inputStream);
            inputStream.close();
            mBaseURL =
                    mProperties.get("protocol") +
                            mProperties.getProperty("hostname") +
                            ":" +
                            mProperties.getProperty("port") +
                            mProperties.getProperty("hostpath");

            // Same host, port and path as the base URL, but with the scheme taken from
            // loginprotocol.
            mLoginBaseUrl =
                    mProperties.get("loginprotocol") +
                    		mProperties.getProperty("hostname") +
                            ":" +
                            mProperties.getProperty("port") +
                            mProperties.getProperty("hostpath");
            
            // Uses the normal protocol, port and path, but with the host from pollhostname.
            mPollBaseURL =
                    mProperties.get("protocol") +
                    mProperties.getProperty("pollhostname") +
                            ":" +
                            mProperties.getProperty("port") +
                            mProperties.getProperty("hostpath");
            
            mOldBaseURL = mProperties.get("protocol") + mProperties.getProperty("old_hostname");
            mNewsBaseURL = mProperties.get("protocol") + mProperties.getProperty("news_hostname");
            termsUrl = mProperties.getProperty("terms");
            secret = mProperties.getProperty("secret");
            apiKey = mProperties.getProperty("apikey");
            facebookAppId = mProperties.getProperty("facebookappid");
            appHashtag = mProperties.getProperty("apphashtag");
            AdManager.setServerScheme(mProperties.getProperty("adscheme"));
            AdManager.setServerHost(mProperties.getProperty("adhost"));
        } catch (IOException e) {
            throw new RuntimeException("cannot read application settings");
        }


        mNetworkManager = new NetworkManager(applicationContext);

        mLogoLoader = new LogoLoader();
        mCache = new KittyCache(5000);

        imageCacheDir = new File(mApplicationContext.getCacheDir(), "images");
        imageCacheDir.mkdirs();
        adCacheDir = new File(mApplicationContext.getCacheDir(), "ads");
        adCacheDir.mkdirs();

        // Published only after the config, network manager and cache folders are set up, but
        // before userAgent is assigned.
        instance = this;
        try {
            final PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            String appname = packageInfo.applicationInfo.loadLabel(mApplicationContext.getPackageManager()).toString();
            String version = packageInfo.versionName;
            String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            String device = Build.MODEL;
            // Yields, for example, "MyApp/2.1 (Android;Pixel 4; 30)" for label MyApp, versionName
            // 2.1, model Pixel 4 and SDK 30.
            userAgent = appname + "/" + version + " (Android;" + device + "; " + androidVersion + ")";
        } catch (Exception e) {
            userAgent = "solvelin_android";
        }
    }

    private String userAgent;

    public static SolvelinEngine getEngine() {
        return instance;
    }

    /**
     * Updates the in-memory user and also persists it to the "user" preferences so getUser can
     * restore it after a restart.
     */
    public void setUser(User user) {
        this.user = user;
        final SharedPreferences sp = mApplicationContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        User.write(sp, user);
    }

    /**
     * Reads from preferences only while the field is null, so a read that yields null is retried
     * on the next call.
     */
    public User getUser() {
        if (user == null) {
            final SharedPreferences sp = mApplicationContext.getSharedPreferences("user", Context.MODE_PRIVATE);

            user = User.read(sp);
        }

        return user;
    }

    /**
     * The id is created once per install and then reused. It is a random UUID in upper case with
     * "A" appended, which makes 37 characters. It is stored in the "uuid" preferences and cached
     * in the field.
     */
    public String getUuid() {
        if (uuid == null) {
            final SharedPreferences sp = mApplicationContext.getSharedPreferences("uuid", Context.MODE_PRIVATE);
            uuid = sp.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString().toUpperCase() + "A";
                sp.edit().putString("uuid", uuid).commit();
            }
        }
        return uuid;
    }

    /**
     * Goes through getEngine() rather than this, and the callback discards the result, so callers
     * get no signal when the update finishes.
     */
    public void updateData(boolean force) {
        SolvelinEngine.getEngine().getStore().updateData(force, new Store.StoreCallback<Object, Boolean>() {
            @Override
            public void dataAvailable(Object key, Boolean data) {
			}
        });

    }

    /**
     * Defaults to true until setFirstStart(false) has been stored.
     */
    public boolean isFirstStart() {
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("firstStart", true);
    }

    public void setFirstStart(boolean firstStart) {
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("firstStart", firstStart).commit();
    }

    /**
     * Each call records one event. A batch is sent to the Store only during a call, once it holds
     * 10 events or when more than 60000 ms have passed since collectingStarted. For example, nine
     * events within a minute stay buffered, and the tenth sends all ten. A lone event sent after a
     * quiet minute is flushed at once. Replacing the list rather than clearing it leaves the sent
     * batch untouched.
     */
    public void sendViewStatistics(ViewStatistics.ViewTransition viewId, ViewStatistics.Action actionId, String description) {
        final ViewStatistics viewStatistics = new ViewStatistics();
        viewStatistics.setCount(1);
        viewStatistics.setActionId(actionId.getActionId());
        viewStatistics.setViewId(viewId.getViewId());
        viewStatistics.setDate(System.currentTimeMillis() / 1000);
        viewStatistics.setDescription(description);

        synchronized (statsCollectionLock) {
            collectedStats.add(viewStatistics);
            // Stats are sent in batches of ten, or once a minute has passed since the batch started
            boolean send = !collectedStats.isEmpty() &&
                    ((collectedStats.size() >= 10) || (collectingStarted + 60000 < System.currentTimeMillis()));
            if (send) {
                SolvelinEngine.getEngine().getStore().sendStats(collectedStats);
                collectedStats = new ArrayList<ViewStatistics>();
                collectingStarted = System.currentTimeMillis();
            }
        }
    }

    public String getAPIKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Passing null restores the no-op listener.
     */
    public void setSolvelinEventListener(SolvelinEventListener solvelinEventListener) {
        if (solvelinEventListener == null)
            this.solvelinEventListener = EMPTY_LISTENER;
        else
            this.solvelinEventListener = solvelinEventListener;
    }


    public String getString(int resId, Object... params) {
        return mApplicationContext.getString(resId, params);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isTermsApproved() {
        return mApplicationContext.getSharedPreferences("terms", Context.MODE_PRIVATE).getBoolean("agreed", false);
    }

    public void setTermsApproved(boolean approved) {
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("terms", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("agreed", approved);
        editor.commit();
    }

    /**
     * Width in pixels of the default display of the application context's window manager.
     */
    public int getDisplayWidth() {
        final WindowManager wm = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public void pushActivity(Class<? extends Activity> activity) {
        activitiesRefCount++;
    }

    public void popActivity(Class<? extends Activity> activity) {
        activitiesRefCount--;
    }

    public void startActivity(Intent intent, Context context, Class<? extends Activity> activity) {
        context.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode, Activity context, Class<? extends Activity> activity) {
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the favorite team at most once per install, guarded by "favoriteSent" in the "app"
     * preferences. Long.MIN_VALUE is treated as no team chosen, and then nothing is sent or
     * flagged. The description reads as uuid, team id and seconds with two decimals, for example
     * "…A 42 1234.56". The flag is set as soon as the event is queued, even though
     * sendViewStatistics may still be holding it in a batch.
     */
    public void sendFavoriteTeam() {
        final SharedPreferences preferences = mApplicationContext.getSharedPreferences("app", Context.MODE_PRIVATE);
        final boolean favoriteSent = preferences.getBoolean("favoriteSent", false);
        if (!favoriteSent) {
            final User user = getUser();
            if (user != null) {
                if (user.getFavoriteTeam() != Long.MIN_VALUE) {
                    final String desc = String.format(Locale.US, "%s %d %.2f",
                            getUuid(), user.getFavoriteTeam(), currentTimeMillis() / 1000.0);
                    sendViewStatistics(ViewStatistics.ViewTransition.SettingsFavoriteTeamSelected,
                            ViewStatistics.Action.NoAction,
                            desc);
                    preferences.edit().putBoolean("favoriteSent", true).commit();
                }
            }
        }
    }

    public void setAdGracePeriodSeconds(long adGracePeriodSeconds) {
            mAdGracePeriodSeconds = adGracePeriodSeconds;
    }

    public void setLastBigAdTimestamp() {
        mLastBigAdTimestamp = currentTimeMillis();
    }

    /**
     * Integer division truncates elapsed time to whole seconds. With the default of 300, 299.9 s
     * after the last big ad gives 299 and returns false, while 300.0 s returns true.
     */
    public boolean isAdGracePeriodOver() {
        return ((currentTimeMillis() - mLastBigAdTimestamp) / 1000) >= mAdGracePeriodSeconds;
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }

    public String getVersion() {
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("version", Context.MODE_PRIVATE);
        return sharedPreferences.getString("version", null);
    }

    /**
     * Clears the whole "version" preferences file before writing, so only the "version" key
     * survives. getVersion returns null until this has run.
     */
    public void setVersion(String version) {
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("version", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.putString("version", version);
        editor.commit();
    }
}
