/*
 * Builds the texts for sharing a game. getTextsAndLinks reads the league from the engine's store
 * and picks one of eight groups of title, subtitle, text, image and link values. The choice
 * depends on the game's state, on whether the game is played within two hours, and on whether
 * useGameViewText prefers game texts over prediction texts. setTitleTextParams separately fills
 * $-placeholders in a title with hashtags, the game date, the live score and prediction numbers.
 * The class holds no state beyond the fixed placeholder names, so one instance can serve any
 * number of games.
 */
package com.solvelin.Solvelin.util;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.Game;
import com.solvelin.Solvelin.model.League;

public class ShareTextHelper {

	/**
	 * Placeholder tokens are matched literally in titles. Replace is given the token text itself,
	 * so each found token is replaced at every place it occurs.
	 */
	private String paramLeague = "$HT_LEAGUE";
	private String paramHome = "$HT_HOME";
	private String paramVisitor = "$HT_VISITOR";
	private String paramLiveScoreHome = "$LIVE_SCORE_HOME";
	private String paramLiveScoreAway = "$LIVE_SCORE_VISITOR";
	private String paramMyPredHome = "$MY_PREDICTION_SCORE_HOME";
	private String paramMyPredVisitor = "$MY_PREDICTION_SCORE_VISITOR";
	private String paramPredHome = "$PREDICTED_SCORE_HOME";
	private String paramPredVisitor = "$PREDICTED_SCORE_VISITOR";
	private String paramGameDate = "$GAME_DATE";

	public ShareTextHelper() {
	}

	/**
	 * Returns false only when in the prediction view and both own-prediction values are non-blank
	 * after trimming. A null or blank value, or a non-prediction view, falls back to the game
	 * text. For example, isPredView true with "2" and "" gives true.
	 */
	public boolean useGameViewText(boolean isPredView, String myPredHome,
			String myPredVisitor) {
		boolean useGameView = true;
		if (!isPredView || myPredHome == null || myPredHome.trim().length() == 0
				|| myPredVisitor == null || myPredVisitor.trim().length() == 0) {
			useGameView = true;
		} else {
			useGameView = false;
		}
		return useGameView;

	}

	public String setTitleTextParams(String title, Game game,
			String[] hashtags) {

		// A title that is null, blank or free of $ comes back unchanged without game being read,
		// so game may be null only in that case.
		if (title != null && title.trim().length() > 0 && title.contains("$")) {
			String score = game.getScore();
			String predictionScore = game.getPredictionAsString();
			String predHome = null;
			String predVisitor = null;
			// Predicted goals are taken only when getPredictionAsString is non-null, and
			// own-prediction numbers only when getOwnPrediction exists. Otherwise their tokens are
			// left in place below.
			if (predictionScore != null) {
				predHome = String.valueOf(game.getPredictedHomeGoals());
				predVisitor = String.valueOf(game.getPredictedAwayGoals());
			}

			String mypredHome = null;
			String mypredVisitor = null;
			if (game.getOwnPrediction() != null) {
				mypredHome = String.valueOf(game.getOwnPrediction()
						.getHomeTeamPoint());
				mypredVisitor = String.valueOf(game.getOwnPrediction()
						.getAwayTeamPoint());
			}

			// The league token always becomes the fixed hashtag literal. If the home or visitor
			// token is present, hashtags must hold at least two entries: index 0 is for home and
			// index 1 for visitor.
			int from = title.indexOf(paramLeague);
			int to = from + paramLeague.length();
			if (from != -1 && to != -1 && to > from) {
				title = title.replace(title.substring(from, to), "#mestis");
			}
			from = title.indexOf(paramHome);
			to = from + paramHome.length();
			if (from != -1 && to != -1 && to > from) {
				title = title
						.replace(title.substring(from, to), hashtags[0]);

			}
			from = title.indexOf(paramVisitor);
			to = from + paramVisitor.length();
			if (from != -1 && to != -1) {
				title = title
						.replace(title.substring(from, to), hashtags[1]);
			}
			// The game date is reformatted from year-month-day to day.month; if it cannot be
			// parsed, the raw value is inserted.
			from = title.indexOf(paramGameDate);
			to = from + paramGameDate.length();
			if (from != -1 && to != -1) {
				title = title.replace(title.substring(from, to),
						StringUtil.formatYMDtoDM(game.getGameDate()));
			}
			// The score is split at its first dash. For "3-1", dash is 1, so home gets "3" and
			// away gets "1". Without a dash, both live score tokens stay in the title.
			if (score != null && score.indexOf("-") != -1) {
				int dash = score.indexOf("-");

				from = title.indexOf(paramLiveScoreHome);
				to = from + paramLiveScoreHome.length();
				if (from != -1 && to != -1) {
					title = title.replace(title.substring(from, to),
							score.substring(0, dash));
				}
				from = title.indexOf(paramLiveScoreAway);
				to = from + paramLiveScoreAway.length();
				if (from != -1 && to != -1) {
					title = title.replace(title.substring(from, to),
							score.substring(dash + 1));
				}
			}

			// The visitor's own prediction is filled only inside the home branch, so a title
			// carrying just the visitor token keeps it unreplaced.
			if (mypredHome != null) {
				from = title.indexOf(paramMyPredHome);
				to = from + paramMyPredHome.length();
				if (from != -1 && to != -1 && mypredHome != null) {
					title = title.replace(title.substring(from, to),
							mypredHome);
					from = title.indexOf(paramMyPredVisitor);
					to = from + paramMyPredVisitor.length();
					if (from != -1 && to != -1 && mypredVisitor != null) {
						title = title.replace(title.substring(from, to),
								mypredVisitor);
					}
				}
			}
			// The predicted score uses the same nesting: the visitor token is replaced only if the
			// home token was found.
			if (predictionScore != null) {
				from = title.indexOf(paramPredHome);
				to = from + paramPredHome.length();
				if (from != -1 && to != -1 && predHome != null) {
					title = title.replace(title.substring(from, to), predHome);
					from = title.indexOf(paramPredVisitor);
					to = from + paramPredVisitor.length();
					if (from != -1 && to != -1 && predVisitor != null) {
						title = title.replace(title.substring(from, to),
								predVisitor);
					}
				}
			}
		}
		return title;
	}

	/**
	 * Returns null when the store has no league. Otherwise it returns a new helper, and states
	 * other than 0, 1, 2 and 3 leave all of that helper's fields null.
	 */
	public FacebookShareHelper getTextsAndLinks(boolean isPredView, Game game) {

		League mLeague = SolvelinEngine.getEngine().getStore().getLeague();
		if (mLeague != null) {
			String mypredHome = null;
			String mypredVisitor = null;
			FacebookShareHelper mFbShareTxt = null;
			int gameStatus = game.getState();
			if (game.getOwnPrediction() != null) {
				mypredHome = String.valueOf(game.getOwnPrediction()
						.getHomeTeamPoint());
				mypredVisitor = String.valueOf(game.getOwnPrediction()
						.getAwayTeamPoint());
			}
			mFbShareTxt = new FacebookShareHelper();
			// The choice between game and prediction texts is made once and reused in every state
			// branch below.
			boolean useGameText = useGameViewText(isPredView, mypredHome,
					mypredVisitor);
			// State 1 takes the active texts, and states 2 and 3 share the closed texts.
			if (gameStatus == 1) {
				if (useGameText) {
					mFbShareTxt.mTitle = mLeague.getGameActiveTitle();
					mFbShareTxt.mSubtitle = mLeague.getGameActiveSubtitle();
					mFbShareTxt.mText = mLeague.getGameActiveText();
					mFbShareTxt.mImageURL = mLeague.getGameActiveImageUrl();
					mFbShareTxt.mTitleLink = mLeague.getGameActiveTitleLink();
					mFbShareTxt.mImageLink = mLeague.getGameActiveImageLink();
				} else {
					mFbShareTxt.mTitle = mLeague.getPredictionActiveTitle();
					mFbShareTxt.mSubtitle = mLeague
							.getPredictionActiveSubtitle();
					mFbShareTxt.mText = mLeague.getPredictionActiveText();
					mFbShareTxt.mImageURL = mLeague.getPredictionActiveImageUrl();
					mFbShareTxt.mTitleLink = mLeague.getPredictionActiveTitleLink();
					mFbShareTxt.mImageLink = mLeague.getPredictionActiveImageLink();
				}
			} else if (gameStatus == 2 || gameStatus == 3) {
				if (useGameText) {
					mFbShareTxt.mTitle = mLeague.getGameClosedTitle();
					mFbShareTxt.mSubtitle = mLeague.getGameClosedSubtitle();
					mFbShareTxt.mText = mLeague.getGameClosedText();
					mFbShareTxt.mImageURL = mLeague.getGameClosedImageUrl();
					mFbShareTxt.mTitleLink = mLeague.getGameClosedTitleLink();
					mFbShareTxt.mImageLink = mLeague.getGameClosedImageLink();
				} else {
					mFbShareTxt.mTitle = mLeague.getPredictionClosedTitle();
					mFbShareTxt.mSubtitle = mLeague.getPredictionClosedSubtitle();
					mFbShareTxt.mText = mLeague.getPredictionClosedText();
					mFbShareTxt.mImageURL = mLeague.getPredictionClosedImageUrl();
					mFbShareTxt.mTitleLink = mLeague.getPredictionClosedTitleLink();
					mFbShareTxt.mImageLink = mLeague.getPredictionClosedImageLink();
				}
			}  else if (gameStatus == 0) {
				// For state 0, games played within two hours take the prediction-group texts, and
				// other games take the planned texts.
				if (!game.isPlayedIn2Hours())	{
					if (useGameText) {
						mFbShareTxt.mTitle = mLeague.getGamePlannedTitle();
						mFbShareTxt.mSubtitle = mLeague.getGamePlannedSubtitle();
						mFbShareTxt.mText = mLeague.getGamePlannedText();
						mFbShareTxt.mImageURL = mLeague.getGamePlannedImageUrl();
						mFbShareTxt.mTitleLink = mLeague.getGamePlannedTitleLink();
						mFbShareTxt.mImageLink = mLeague.getGamePlannedImageLink();
					} else {
						mFbShareTxt.mTitle = mLeague.getPredictionPlannedTitle();
						mFbShareTxt.mSubtitle = mLeague.getPredictionPlannedSubtitle();
						mFbShareTxt.mText = mLeague.getPredictionPlannedText();
						mFbShareTxt.mImageURL = mLeague.getPredictionPlannedImageUrl();
						mFbShareTxt.mTitleLink = mLeague.getPredictionPlannedTitleLink();
						mFbShareTxt.mImageLink = mLeague.getPredictionPlannedImageLink();
					}
				} else {
					if (useGameText) {
						mFbShareTxt.mTitle = mLeague.getGamePredictionTitle();
						mFbShareTxt.mSubtitle = mLeague.getGamePredictionSubtitle();
						mFbShareTxt.mText = mLeague.getGamePredictionText();
						mFbShareTxt.mImageURL = mLeague.getGamePredictionImageUrl();
						mFbShareTxt.mTitleLink = mLeague.getGamePredictionTitleLink();
						mFbShareTxt.mImageLink = mLeague.getGamePredictionImageLink();
					} else {
						mFbShareTxt.mTitle = mLeague.getPredictionPredictionTitle();
						mFbShareTxt.mSubtitle = mLeague.getPredictionPredictionSubtitle();
						mFbShareTxt.mText = mLeague.getPredictionPredictionText();
						mFbShareTxt.mImageURL = mLeague.getPredictionPredictionImageUrl();
						mFbShareTxt.mTitleLink = mLeague.getPredictionPredictionTitleLink();
						mFbShareTxt.mImageLink = mLeague.getPredictionPredictionImageLink();
					}
				}
				
			}
			return mFbShareTxt;
		}
		return null;
	}

}
