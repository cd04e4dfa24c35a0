/*
 * Models one usage-statistics record: a view code, an action code, a date, a count and a
 * description. The two enums map each screen or app event and each in-screen action to a fixed
 * number through getViewId and getActionId, and the record stores those numbers as longs rather
 * than the enum constants.
 */
package com.solvelin.Solvelin.model;

public class ViewStatistics {
	/**
	 * Codes run 1 to 26 in declaration order; the constructor takes an int and widens it to the
	 * long returned by getViewId.
	 */
	public static enum ViewTransition {
		MatchesView(1),
		MatchDetailsView(2),
		StatisticsView(3),
		StatisticsPointsView(4),
		StatisticsScorersView(5),
		StatisticsGoaliesView(6),
		StatisticsPenaltyMinutesView(7),
		StatisticsPlusMinusView(8),
		StatisticsRookiesView(9),
		StatisticsStandings(10),
		TeamsView(11),
		TeamDetailsView(12),
		TeamDetailsPlayersView(13),
		TeamDetailsNewsView(14),
		PlayerView(15),
		NewsView(16),
		SettingsView(17),
		LoginMainView(18),
		LoginCreateView(19),
		LoginExistingView(20),
		PopupAd(21),
		AppStart(22),
		AppForeground(23),
		AppBackground(24),
		AppClose(25),
		SettingsFavoriteTeamSelected(26);
		
		private long viewId;
		private ViewTransition(int viewId) {
			this.viewId = viewId;
		}
		
		public long getViewId() {
			return this.viewId;
		}
	};
	
	/**
	 * Action codes start at 0 with NoAction, the same value actionId has in a newly created
	 * record.
	 */
	public static enum Action {
		NoAction(0),
		AdShown(1),
		AdClicked(2),
		MatchDetailsEventsShown(3),
		MatchDetailsRostersShown(4),
		MatchDetailsPregamesShown(5),
		MatchDetailsCommentsShown(6),
		TweetSent(7),
		NewsItemOpened(8),
		TeamNewsItemOpened(9),
		MatchDetailsFBShared(10),
		PredictionFBSent(11),
		PredictionTweetSent(12),
		PredictionShown(13),
		PredictionClosed(14);
		
		private long actionId;
		private Action(long actionId) {
			this.actionId = actionId;
		}
		
		public long getActionId() {
			return this.actionId;
		}
	};
	
	/**
	 * Nothing here checks that viewId or actionId matches an enum code, so any long can be set.
	 */
	private long viewId;
	private long actionId;
	private long date;
	private long count;
	private String description; 
	
	public long getViewId() {
		return viewId;
	}
	
	public void setViewId(long viewId) {
		this.viewId = viewId;
	}
	
	public long getActionId() {
		return actionId;
	}
	
	public void setActionId(long actionId) {
		this.actionId = actionId;
	}
	
	public long getDate() {
		return date;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public long getCount() {
		return count;
	}
	
	public void setCount(long count) {
		this.count = count;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
