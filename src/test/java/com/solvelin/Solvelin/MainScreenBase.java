/*
 * Shared setup and helpers for the main screen tests. Before each test StandIns is started and
 * MainActivity is built through create, start and resume; after each test the activity is taken
 * down again. The helpers read the top fragment, the header and the tab host, put a user into
 * SolvelinEngine, and look up games and teams through the engine's Store. Store answers through a
 * callback, so each lookup waits until its callback has found a match.
 */
package com.solvelin.Solvelin;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.Store;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.LeagueSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.User;
import com.solvelin.Solvelin.model.ViewStatistics;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/**
 * The main screen as the app starts it, against the backend stand-in, with what its tests share.
 */
public abstract class MainScreenBase {
    /**
     * Package-private, so the tests can switch down and read the backend's maps and request list.
     */
    StandIns standIns;
    MainActivity main;
    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets the first load finish before a test looks at the screen.
        settle();
    }

    /** Closing the screen ends its game subscriptions, so no polling goes on into other tests. */
    @After
    public void tearDown() {
        // An activity that is already destroyed is not taken down a second time.
        if (!main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void settle() {
        // The condition never becomes true, so the wait never ends early and lasts its whole 4000
        // limit.
        Screens.runUntil(4000, () -> false);
    }

    Fragment shown() {
        // The fragment in realtabcontent is the top of the current tab's stack.
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    String header() {
        return ((TextView) main.findViewById(R.id.header_text)).getText().toString();
    }

    TabHost tabs() {
        return main.findViewById(android.R.id.tabhost);
    }

    static void signIn() {
        // The user is put straight into the engine with a name and a token; no login request is
        // made.
        User user = new User();
        user.setName("matti@example.com");
        user.setToken("token");
        SolvelinEngine.getEngine().setUser(user);
    }

    static Game game(long id) {
        // A list rather than a local variable, so the anonymous callback can add to it. The
        // callback may run later, so the wait below polls until it holds a match.
        final List<Game> found = new ArrayList<>();
        SolvelinEngine.getEngine().getStore().getTodaysGames(new Store.StoreCallback<Long, List<Game>>() {
            @Override
            public void dataAvailable(Long key, List<Game> games) {
                // Keeps only the game with the wanted id from today's games.
                for (Game g : games) if (g.getId() == id) found.add(g);
            }
        });
        // Fails the test if no match arrives within the limit. get(0) takes the first match if the
        // callback ran more than once.
        assertTrue(Screens.runUntil(10000, () -> !found.isEmpty()));
        return found.get(0);
    }

    static TeamSeason team(long teamId) {
        final List<TeamSeason> found = new ArrayList<>();
        SolvelinEngine.getEngine().getStore().getTeamsSeasons(new Store.StoreCallback<LeagueSeason, List<TeamSeason>>() {
            @Override
            public void dataAvailable(LeagueSeason key, List<TeamSeason> teams) {
                // Keeps only the team season whose team id matches, from all team seasons of the
                // league season.
                for (TeamSeason t : teams) if (t.getTeamId() == teamId) found.add(t);
            }
        });
        assertTrue(Screens.runUntil(10000, () -> !found.isEmpty()));
        return found.get(0);
    }

    /** Sends enough statistics to flush the batch, then answers whether one like this arrived. */
    boolean statSent(ViewStatistics.ViewTransition view, ViewStatistics.Action action, String description) {
        // The batches already received are counted, so the wait can tell when a new batch arrives.
        int before = standIns.backend.statistics.size();
        // Ten filler statistics of AppForeground with NoAction are sent so the batch goes out. The
        // search below also looks at batches that arrived earlier.
        for (int i = 0; i < 10; i++) {
            SolvelinEngine.getEngine().sendViewStatistics(ViewStatistics.ViewTransition.AppForeground, ViewStatistics.Action.NoAction, "flush");
        }
        Screens.runUntil(10000, () -> standIns.backend.statistics.size() > before);
        // Each batch is a JsonArray whose entries carry view_id, action_id and description.
        for (Object batch : standIns.backend.statistics.toArray()) {
            for (JsonElement e : (com.google.gson.JsonArray) batch) {
                // A null description matches any description, so a caller can check only the view
                // and the action.
                if (e.getAsJsonObject().get("view_id").getAsLong() == view.getViewId()
                        && e.getAsJsonObject().get("action_id").getAsLong() == action.getActionId()
                        && (description == null || description.equals(e.getAsJsonObject().get("description").getAsString()))) {
                    return true;
                }
            }
        }
        // Returns false when no batch within the limit held a matching entry.
        return false;
    }

    static RSSItem item() {
        // A fixed item; the news tests look for its title T and its paragraph in the shown page.
        RSSItem item = new RSSItem();
        item.setTitle("T");
        item.setDescription("<p>text</p>");
        item.setLink("http://127.0.0.1:8642/news/t.html");
        return item;
    }
}
