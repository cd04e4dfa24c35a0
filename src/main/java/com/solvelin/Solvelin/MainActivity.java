package com.solvelin.Solvelin;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.Mestis.R;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.listeners.SolvelinEventListener;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;

/**
 * The main screen: tabs for games, teams, statistics and news.
 */
public class MainActivity extends SolvelinActivity implements SolvelinEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    public ViewGroup getVideoAdParent() {
        return (ViewGroup) findViewById(R.id.video_ad_parent);
    }

    public void setActionButtonsVisible(boolean visible) {
    }

    public void setInternalAdVisibility(int visibility) {
    }

    public void setBottomAdVisibility(int visibility) {
    }

    public void setBottomAdSid(String sid) {
    }

    @Override public void onRosterSelected(TeamSeason team) { }
    @Override public void onTeamSelected(TeamSeason team) { }
    @Override public void onTeamNewsSelected(TeamSeason team) { }
    @Override public void onGameSelected(Game game) { }
    @Override public void onNetworkError(boolean firstTime, NetworkRequest.Fail fail) { }
    @Override public void onNetworkNormalized() { }
    @Override public void onPlayerSelected(PlayerSeason playerSeason) { }
    @Override public void onDataUpdateError() { }
    @Override public void onGamePredictionPressed(Game game) { }
    @Override public void onNewsItemSelected(RSSItem item, Team team) { }
    @Override public void adTypeChanged(Ad.Type type, ViewStatistics.ViewTransition transition, String values) { }
    @Override public void onAdClicked(Ad advert, ViewStatistics.ViewTransition transition) { }

    /**
     * Sends the statistic, then opens the URL in a browser.
     */
    public static class OpenUrlOnClickListener implements View.OnClickListener {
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
        }
    }
}
