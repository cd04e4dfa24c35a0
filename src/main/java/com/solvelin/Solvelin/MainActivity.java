/*
 * Hosts the main screen's four tabs, each with its own stack of fragments shown in the single
 * R.id.realtabcontent container. Stacks are created lazily with a root fragment; only the top of
 * the current tab's stack is attached, and the others stay detached so their state survives. The
 * engine reports selections through the SolvelinEventListener methods, which push new screens.
 * Back pops a screen, and re-clicking a tab pops back to its root. The activity also loads the
 * app's own ad through the Store, starts the bottom SimpleAd, and shows or dismisses the error
 * dialogs. It handles the settings logout result and the return from signing in.
 */
package com.solvelin.Solvelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.bellemex.widget.SimpleAd;
import com.facebook.Session;
import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.Player;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;
import com.solvelin.Solvelin.view.components.ReclickableTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: tabs for games, teams, statistics and news, each with its own stack of
 * screens in one fragment container, the header, the internal (own) ad and the bottom ad.
 */
public class MainActivity extends SolvelinActivity implements SolvelinEventListener,
        ReclickableTabHost.NavigateBackToRootListener, SolvelinDialogFragment.OnDialogButtonClickedListener {

    /**
     * The request code for SettingsActivity. onActivityResult acts on it only together with
     * RESULT_LOGOUT.
     */
    static final int REQUEST_SETTINGS = 322;
    /** SettingsActivity's result for logging out. */
    static final int RESULT_LOGOUT = 323;
    /** GamePredictionFragment's request for signing in. */
    static final int REQUEST_SIGN_IN = 234;

    /**
     * Index i of TABS, TAB_LABELS and TAB_VIEWS describes the same tab, and rootOf tests TABS in
     * the same order. Reordering one array means reordering all of them.
     */
    private static final String[] TABS = {"games", "teams", "statistics", "news"};
    private static final int[] TAB_LABELS = {R.string.fragment_header_games, R.string.fragment_header_teams,
            R.string.fragment_header_statistics, R.string.fragment_header_news};
    private static final ViewStatistics.ViewTransition[] TAB_VIEWS = {ViewStatistics.ViewTransition.MatchesView,
            ViewStatistics.ViewTransition.TeamsView, ViewStatistics.ViewTransition.StatisticsView, ViewStatistics.ViewTransition.NewsView};
    /**
     * Fragment manager tags for the two error dialogs. showDialog looks a tag up first, so at most
     * one dialog of each kind is shown.
     */
    private static final String NETWORK_DIALOG = "networkDialog";
    private static final String DATA_DIALOG = "dataDialog";

    /**
     * Maps a tab tag to its screens: index 0 is the tab's root and the last element is the one
     * shown. Once created, a stack always holds at least its root, because pops only happen when
     * the size is above 1.
     */
    private final Map<String, List<Fragment>> stacks = new HashMap<String, List<Fragment>>();
    /**
     * Null until the first showTab call. leaveCurrent relies on that to detach nothing the first
     * time.
     */
    private String currentTab;
    /**
     * Counts every fragment added, so each gets a distinct tag: "screen1", "screen2", and so on.
     */
    private int fragmentCount;

    private ReclickableTabHost tabHost;
    private SimpleAd bottomAd;
    private ImageView internalAd;
    /**
     * The sid the bottom ad was last started with. It is compared in setBottomAdSid so a repeated
     * sid does not restart the ad.
     */
    private String bottomAdSid;
    /** The own ad type last asked for; answers for older types are dropped. */
    private String internalAdType;
    /** The game whose prediction screen sent the user to sign in. */
    private Game predictionGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        internalAd = (ImageView) findViewById(R.id.internal_ad);
        bottomAd = (SimpleAd) findViewById(R.id.bottom_ad);
        // The bottom ad is given its parameters and the video parent before anything can call
        // setBottomAdSid, which runs it.
        addAdParams(bottomAd);
        bottomAd.setVideoParent(getVideoAdParent());

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch goes through the engine with REQUEST_SETTINGS, so the logout result
                // comes back to onActivityResult here.
                SolvelinEngine.getEngine().startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class),
                        REQUEST_SETTINGS, MainActivity.this, SettingsActivity.class);
            }
        });

        tabHost = (ReclickableTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Each tab's own content is an empty view. The real screens go into R.id.realtabcontent,
        // managed through the stacks.
        TabHost.TabContentFactory empty = new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(MainActivity.this);
            }
        };
        // Tags come from TABS and labels from TAB_LABELS at the same index.
        for (int i = 0; i < TABS.length; i++) {
            tabHost.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(getString(TAB_LABELS[i])).setContent(empty));
        }
        // A tab change is turned into showTab, which swaps in the top of that tab's stack.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                showTab(tabId);
            }
        });
        // Adding the first tab already makes tab 0 current, so setCurrentTab(0) does not fire the
        // change listener. showTab is therefore called directly to put the first screen in place.
        tabHost.setCurrentTab(0);
        showTab(TABS[0]);
        tabHost.setNavigateBackToRootListener(this);

        // The engine and the store now hold this activity. onDestroy drops both registrations
        // again.
        SolvelinEngine.getEngine().setSolvelinEventListener(this);
        SolvelinEngine.getEngine().getStore().addNetworkStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations are removed here, so the store's network callbacks no longer reach a
        // destroyed activity.
        SolvelinEngine.getEngine().getStore().removeNetworkStateListener(this);
        SolvelinEngine.getEngine().setSolvelinEventListener(null);
    }

    // ---- tabs and their stacks ----------------------------------------------------------------

    private static Fragment rootOf(String tab) {
        // Any tag other than the first three gets the news root.
        if (TABS[0].equals(tab)) return new GamesTabFragment();
        if (TABS[1].equals(tab)) return new TeamsTabFragment();
        if (TABS[2].equals(tab)) return new StatisticsTabFragment();
        return new NewsTabFragment();
    }

    /**
     * Creates a missing stack with the tab's root fragment. It never returns an empty list, so
     * top() is always valid on its result.
     */
    private List<Fragment> stack(String tab) {
        List<Fragment> stack = stacks.get(tab);
        if (stack == null) {
            stack = new ArrayList<Fragment>();
            stack.add(rootOf(tab));
            stacks.put(tab, stack);
        }
        return stack;
    }

    /**
     * The last element is the screen shown for that stack.
     */
    private static Fragment top(List<Fragment> stack) {
        return stack.get(stack.size() - 1);
    }

    /** Detaches the shown screen, so no view of it stays in the container. */
    private FragmentTransaction leaveCurrent() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Before the first tab is shown there is nothing to detach.
        if (currentTab != null) {
            t.detach(top(stack(currentTab)));
        }
        return t;
    }

    /**
     * Commits the transaction and puts the fragment in the container, either reattaching it or
     * adding it.
     */
    private void show(FragmentTransaction t, Fragment f) {
        // A fragment that was left by leaveCurrent, or that lies under a popped screen, is only
        // detached and keeps its state, so it is attached again. Any other fragment is new and is
        // added with the next unique tag.
        if (f.isDetached()) {
            t.attach(f);
        } else {
            t.add(R.id.realtabcontent, f, "screen" + (++fragmentCount));
        }
        t.commit();
        // The commit is run at once, so the next push, pop or tag lookup sees the fragments in
        // their new state and not a pending one.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void showTab(String tab) {
        // Re-selecting the current tab does nothing here. Popping to the root on a re-click
        // happens in navigateBackToRoot instead.
        if (tab.equals(currentTab)) {
            return;
        }
        // The old tab's top is detached before currentTab changes, because leaveCurrent reads
        // currentTab.
        FragmentTransaction t = leaveCurrent();
        currentTab = tab;
        show(t, top(stack(tab)));
        // One view statistic is sent, for the TAB_VIEWS entry at the tab's index.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                SolvelinEngine.getEngine().sendViewStatistics(TAB_VIEWS[i], ViewStatistics.Action.NoAction, null);
            }
        }
    }

    /**
     * Adds the fragment on top of the current tab's stack and shows it, after detaching the screen
     * it covers. currentTab must already be set, which onCreate ensures.
     */
    private void push(Fragment f) {
        // The old top is detached in the same transaction that shows the new fragment, so only one
        // screen is ever in the container.
        FragmentTransaction t = leaveCurrent();
        stack(currentTab).add(f);
        show(t, f);
    }

    /** Removes the shown screen of the current tab and shows the one below it. */
    private void pop() {
        // The caller must make sure the stack holds more than its root: onBackPressed checks the
        // size, and the sign-in branch requires a prediction screen on top.
        List<Fragment> stack = stack(currentTab);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The top screen is removed rather than detached, so its state is discarded. The screen
        // below was detached by push, so show() reattaches it.
        t.remove(stack.remove(stack.size() - 1));
        // The fragment now on top was detached when the popped one was pushed, so show()
        // reattaches it.
        show(t, top(stack));
    }

    @Override
    public void navigateBackToRoot() {
        // Called when the current tab is clicked again. At the root nothing changes.
        List<Fragment> stack = stack(currentTab);
        if (stack.size() > 1) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Every screen above the root is removed in one transaction. For a stack of 4, three
            // are removed and index 0 is reattached.
            while (stack.size() > 1) {
                t.remove(stack.remove(stack.size() - 1));
            }
            show(t, stack.get(0));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks down the current tab's stack. Only at the root does it fall through to
        // the activity's default handling.
        if (stack(currentTab).size() > 1) {
            pop();
        } else {
            super.onBackPressed();
        }
    }

    // ---- what the screens ask for -------------------------------------------------------------

    @Override
    public void onGameSelected(Game game) {
        // A null game is ignored, and nothing is pushed.
        if (game != null) {
            push(GameDetailFragment.newInstance(game));
        }
    }

    @Override
    public void onGamePredictionPressed(Game game) {
        // The game is kept so that the sign-in result in onActivityResult can rebuild this screen.
        predictionGame = game;
        push(GamePredictionFragment.newInstance(game));
    }

    @Override
    public void onTeamSelected(TeamSeason team) {
        push(TeamDetailFragment.newInstance(team));
    }

    @Override
    public void onRosterSelected(TeamSeason team) {
        push(TeamPlayersFragment.newInstance(team));
    }

    @Override
    public void onTeamNewsSelected(TeamSeason team) {
        // The Team is looked up synchronously from the store. When the store has no team for the
        // id, nothing is pushed.
        Team t = SolvelinEngine.getEngine().getStore().getTeam(team.getTeamId());
        if (t != null) {
            push(NewsTabFragment.createInstance(t));
        }
    }

    @Override
    public void onPlayerSelected(PlayerSeason playerSeason) {
        // The Player is read synchronously by id. If it is missing, no player card is pushed.
        Player player = SolvelinEngine.getEngine().getStore().getPlayer(playerSeason.getPlayerId());
        if (player != null) {
            push(PlayerCardFragment.newInstance(playerSeason, player));
        }
    }

    @Override
    public void onNewsItemSelected(RSSItem item, Team team) {
        push(NewsItemFragment.newInstance(item, team));
    }

    public ViewGroup getVideoAdParent() {
        return (ViewGroup) findViewById(R.id.video_ad_parent);
    }

    public void setActionButtonsVisible(boolean visible) {
        findViewById(R.id.settings_button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setInternalAdVisibility(int visibility) {
        internalAd.setVisibility(visibility);
    }

    public void setBottomAdVisibility(int visibility) {
        findViewById(R.id.bottom_ad_frame).setVisibility(visibility);
    }

    /** A new sid starts the bottom ad with it. */
    public void setBottomAdSid(String sid) {
        // The sid must not be null. Only a different sid restarts the ad, so calling this
        // repeatedly with the same value has no effect.
        if (!sid.equals(bottomAdSid)) {
            bottomAdSid = sid;
            bottomAd.setSid(sid);
            bottomAd.run();
        }
    }

    // ---- own ads ------------------------------------------------------------------------------

    /** Shows the app's own ad of the type in the internal ad, and records the page view. */
    @Override
    public void adTypeChanged(final Ad.Type type, final ViewStatistics.ViewTransition transition, String values) {
        final Store store = SolvelinEngine.getEngine().getStore();
        // Stamps the type of the latest request. Both nested callbacks compare against it, so when
        // type A is asked for and then type B, an answer for A that arrives late is dropped.
        internalAdType = type.getAsString();
        // The previous image and its click target are cleared at once, so the old ad cannot be
        // clicked while the new one loads.
        internalAd.setImageDrawable(null);
        internalAd.setOnClickListener(null);
        SolvelinEngine.getEngine().sendViewStatistics(transition, ViewStatistics.Action.NoAction, values);
        // Two steps: first the Ad for the type, then its image. Each step rechecks the stamp,
        // because another adTypeChanged call may have run in between.
        store.getAd(type, new Store.StoreCallback<Ad.Type, Ad>() {
            @Override
            public void dataAvailable(Ad.Type key, final Ad ad) {
                // A newer type was requested while this one loaded, so no image is fetched for it.
                if (!type.getAsString().equals(internalAdType)) {
                    return;
                }
                // The 60 is the image's time to live, which NetworkBackedDatabaseStore reads as
                // seconds for both its memory cache and its file cache.
                store.getImage(ad.getImgUrl(), new Store.StoreCallback<String, Bitmap>() {
                    @Override
                    public void dataAvailable(String url, Bitmap image) {
                        // The stamp is checked again, since the image load may outlast a later
                        // type change. The AdShown statistic is sent only when the image is
                        // actually set.
                        if (type.getAsString().equals(internalAdType)) {
                            internalAd.setImageBitmap(image);
                            SolvelinEngine.getEngine().sendViewStatistics(transition, ViewStatistics.Action.AdShown, String.valueOf(ad.getId()));
                            internalAd.setOnClickListener(new OpenUrlOnClickListener(MainActivity.this, ad.getRedirectUrl(),
                                    transition, ViewStatistics.Action.AdClicked, String.valueOf(ad.getId())));
                        }
                    }
                }, 60);
            }
        });
    }

    @Override
    public void onAdClicked(Ad advert, ViewStatistics.ViewTransition transition) {
        // Uses the same listener as the own ad, so the statistic and the browser launch stay
        // identical. onClick does not read its View, so null is passed.
        new OpenUrlOnClickListener(this, advert.getRedirectUrl(), transition, ViewStatistics.Action.AdClicked,
                String.valueOf(advert.getId())).onClick(null);
    }

    /**
     * Sends the statistic, then opens the URL in a browser.
     */
    public static class OpenUrlOnClickListener implements View.OnClickListener {
        /**
         * Fixed at construction, so every click sends the same transition, action and description.
         */
        private final MainActivity activity;
        private final String url;
        private final ViewStatistics.ViewTransition transition;
        private final ViewStatistics.Action action;
        private final String description;

        public OpenUrlOnClickListener(MainActivity activity, String url, ViewStatistics.ViewTransition transition,
                                      ViewStatistics.Action action, String description) {
            this.activity = activity;
            this.url = url;
            this.transition = transition;
            this.action = action;
            this.description = description;
        }

        @Override
        public void onClick(View v) {
            SolvelinEngine.getEngine().sendViewStatistics(transition, action, description);
            // The statistic is always sent, but the browser is started only for a non-empty URL.
            if (url != null && url.length() > 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    // ---- network and data errors --------------------------------------------------------------

    private void showDialog(String tag, SolvelinDialogFragment.DialogType type, String positive) {
        // A dialog with this tag that is still registered stops a second one from stacking on top
        // of it.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            new SolvelinDialogFragment.Builder().setDialogType(type)
                    .setTitle(getString(R.string.error_title))
                    .setMessage(getString(type == SolvelinDialogFragment.DialogType.NETWORK_ERROR
                            ? R.string.network_error : R.string.data_error))
                    .setNeutralButton(getString(R.string.ok)).setPositiveButton(positive)
                    .create().show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Does nothing when no dialog is registered under the tag.
     */
    private void dismissDialog(String tag) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onNetworkError(boolean firstTime, NetworkRequest.Fail fail) {
        // The store passes firstTime only for the first failure since the network last worked, so
        // a run of failures opens one dialog.
        if (firstTime) {
            showDialog(NETWORK_DIALOG, SolvelinDialogFragment.DialogType.NETWORK_ERROR, null);
        }
    }

    @Override
    public void onNetworkNormalized() {
        dismissDialog(NETWORK_DIALOG);
    }

    @Override
    public void onDataUpdateError() {
        showDialog(DATA_DIALOG, SolvelinDialogFragment.DialogType.DATA_ERROR_TRY_AGAIN, getString(R.string.try_again));
    }

    @Override
    public void onDialogButtonClicked(DialogFragment dialog, int buttonId) {
        // Only the positive button of the data dialog retries. The identity check is done before
        // dismiss, so it does not depend on when the dismissal takes effect.
        boolean retry = buttonId == DialogInterface.BUTTON_POSITIVE
                && dialog == getSupportFragmentManager().findFragmentByTag(DATA_DIALOG);
        // Every button closes the dialog, including the network dialog's.
        dialog.dismiss();
        if (retry) {
            SolvelinEngine.getEngine().updateData(true);
        }
    }

    // ---- results ------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SolvelinEngine engine = SolvelinEngine.getEngine();
        // Logout clears the user and the session, then goes to WelcomeActivity and finishes this
        // activity.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_LOGOUT) {
            engine.setUser(null);
            // The engine's session is preferred, and the SDK's active session is used when the
            // engine has none. Either one has its token information cleared.
            Session session = engine.getSession() != null ? engine.getSession() : Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
            }
            // The session is cleared only after it has been closed. Clearing it first would leave
            // nothing for the line above to close.
            engine.setSession(null);
            engine.startActivity(new Intent(this, WelcomeActivity.class), this, WelcomeActivity.class);
            // Finishes this activity, so back from WelcomeActivity does not return to the
            // signed-out main screen.
            finish();
        } else if (requestCode == REQUEST_SIGN_IN && engine.getUser() != null && predictionGame != null
                && top(stack(currentTab)) instanceof GamePredictionFragment) {
            // The prediction screen wires its controls once, so it is made anew, signed in.
            pop();
            onGamePredictionPressed(predictionGame);
        }
    }
}
