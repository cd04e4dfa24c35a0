/*
 * Callback contract through which the app reports user selections and system events. The
 * selections cover team seasons, rosters, team news, games, players, news items and
 * game-prediction presses. The system events cover network failure and recovery, data update
 * errors, changes of ad type and ad clicks. Both ad callbacks also receive a
 * ViewStatistics.ViewTransition.
 */
package com.solvelin.Solvelin.listeners;

import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.model.Ad;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.model.RSSItem;
import com.solvelin.Solvelin.model.Team;
import com.solvelin.Solvelin.model.TeamSeason;
import com.solvelin.Solvelin.model.ViewStatistics;

public interface SolvelinEventListener {
    void onRosterSelected(TeamSeason team);

    void onTeamSelected(TeamSeason team);
    void onTeamNewsSelected(TeamSeason team);

    void onGameSelected(Game game);

    void onNetworkError(boolean firstTime, NetworkRequest.Fail fail);

    void onNetworkNormalized();

    void onPlayerSelected(PlayerSeason playerSeason);

    void onDataUpdateError();

    void onGamePredictionPressed(Game game);

    void onNewsItemSelected(RSSItem item, Team team);

    void adTypeChanged(Ad.Type type, ViewStatistics.ViewTransition transition, String values);

    void onAdClicked(Ad advert, ViewStatistics.ViewTransition transition);

}
