/*
 * Holds one team's standings record for one league season as an ORMLite row in the team_season
 * table. It has plain getters and setters for results, goals, overtime, streak, penalty-shot, rank
 * and predicted figures. To pass between Android components it implements Parcelable on top of
 * Java serialization: writeToParcel serializes the whole object and writes a length followed by
 * the bytes, and CREATOR reads them back in that same order. getName is the one accessor that
 * derives its value, looking the team up by teamId in the engine's store.
 */
package com.solvelin.Solvelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * The columnName strings, not the Java field names, define the table schema, so renaming a field
 * keeps stored rows readable while changing a columnName does not.
 */
@DatabaseTable(tableName = "team_season")
public class TeamSeason implements Parcelable, Updateable, Serializable {
	private static final String TAG = TeamSeason.class.getName();

	/**
	 * With id = true this is the primary key and ORMLite does not generate it, so the value must
	 * be filled in before the row is created; updates and lookups by id use it.
	 */
	@DatabaseField(columnName = "id", id = true)
	private long id;

	/**
	 * The key getName uses to find the team's display name.
	 */
	@DatabaseField(columnName = "team_id")
	private long teamId;

	@DatabaseField(columnName = "league_season_id")
	private long leagueSeasonId;

	@DatabaseField(columnName = "games_played")
	private long gamesPlayed;

	@DatabaseField(columnName = "games_won")
	private long gamesWon;

	@DatabaseField(columnName = "games_tied")
	private long gamesTied;

	@DatabaseField(columnName = "games_lost")
	private long gamesLost;

	@DatabaseField(columnName = "goals_for")
	private long goalsFor;

	@DatabaseField(columnName = "goals_against")
	private long goalsAgainst;

	@DatabaseField(columnName = "points")
	private long points;

	/**
	 * The only non-long statistic; this class stores whatever is set and never computes it from
	 * points and gamesPlayed.
	 */
	@DatabaseField(columnName = "points_per_game")
	private float pointsPerGame;

	/**
	 * Stored as set, not computed here from goalsFor minus goalsAgainst, so it can disagree with
	 * them if callers set them separately.
	 */
	@DatabaseField(columnName = "goal_difference")
	private long goalDifference;

	@DatabaseField(columnName = "over_time_games")
	private long overTimeGames;

	@DatabaseField(columnName = "over_time_won")
	private long overTimeWon;

	@DatabaseField(columnName = "over_time_tied")
	private long overTimeTied;

	@DatabaseField(columnName = "over_time_lost")
	private long overTimeLost;

	@DatabaseField(columnName = "consecutive_won")
	private long consecutiveWon;

	@DatabaseField(columnName = "consecutive_tied")
	private long consecutiveTied;

	@DatabaseField(columnName = "consecutive_lost")
	private long consecutiveLost;

	@DatabaseField(columnName = "penalty_shots_total")
	private long penaltyShotsTotal;

	@DatabaseField(columnName = "penalty_shots_won")
	private long penaltyShotsWon;

	@DatabaseField(columnName = "penalty_shots_lost")
	private long penaltyShotsLost;

	@DatabaseField(columnName = "rank")
	private long rank;

	/**
	 * Returned by getUpdatedAt to satisfy Updateable.
	 */
	@DatabaseField(columnName = "updated_at")
	private long updatedAt;

	/**
	 * The predicted_* fields are kept apart from the actual figures and change only through their
	 * own setters.
	 */
	@DatabaseField(columnName = "predicted_games_played")
	private long predictedGamesPlayed;

	@DatabaseField(columnName = "predicted_games_won")
	private long predictedGamesWon;

	@DatabaseField(columnName = "predicted_games_tied")
	private long predictedGamesTied;

	@DatabaseField(columnName = "predicted_games_lost")
	private long predictedGamesLost;

	@DatabaseField(columnName = "predicted_goals_for")
	private long predictedGoalsFor;

	@DatabaseField(columnName = "predicted_goals_against")
	private long predictedGoalsAgainst;

	@DatabaseField(columnName = "predicted_points")
	private long predictedPoints;


	/* Parcelable methods */
	public static final Parcelable.Creator<TeamSeason> CREATOR = new Parcelable.Creator<TeamSeason>() {
		// Reverses writeToParcel: reads the int length, allocates a buffer of exactly that size
		// and fills it with readByteArray, which needs the array length to match the length stored
		// with the bytes.
		@Override
		public TeamSeason createFromParcel(Parcel source) {
			int len = source.readInt();
			byte[] buf = new byte[len];
			source.readByteArray(buf);
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			ObjectInputStream oin;
			TeamSeason season = null;
			// Any exception from here on, such as a corrupt stream, a rejected class or a failed
			// cast, is caught and the method returns null, so receivers must handle a null season.
			try {
				// The subclass lets the stream name only TeamSeason; every serialized field is a
				// primitive, so a stream from writeToParcel carries no other class descriptor and
				// still resolves.
				oin = new ObjectInputStream(in) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!TeamSeason.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in parcel");
						}
						return super.resolveClass(desc);
					}

					// Proxy classes are always rejected, whatever interfaces they list.
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Proxy classes are not expected in parcel");
					}
				};
				season = (TeamSeason)oin.readObject();
			} catch (Exception e) {
			}
			// Null unless readObject succeeded and the cast passed.
			return season;
		}

		@Override
		public TeamSeason[] newArray(int size) {
			return new TeamSeason[size];
		}
	};

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bout;
		ObjectOutputStream objOut;
		byte[] b = {};
		try {
			bout = new ByteArrayOutputStream();
			objOut = new ObjectOutputStream(bout);
			// Serializes every non-static, non-transient field, so new fields travel
			// automatically; Java computes a default serialVersionUID from the class structure, so
			// both ends need the same class definition.
			objOut.writeObject(this);
			b = bout.toByteArray();
			// The explicit length comes first so createFromParcel can size its buffer before
			// calling readByteArray.
			dest.writeInt(b.length);
			dest.writeByteArray(b);
			objOut.close();
			bout.close();

		} catch (IOException e) {
		}
	}
	/* end parcelable */

	public TeamSeason() {

	}

	public long getPredictedGamesPlayed() {
		return predictedGamesPlayed;
	}

	public void setPredictedGamesPlayed(long predictedGamesPlayed) {
		this.predictedGamesPlayed = predictedGamesPlayed;
	}

	public long getPredictedPoints() {
		return predictedPoints;
	}

	public void setPredictedPoints(long predictedPoints) {
		this.predictedPoints = predictedPoints;
	}

	public long getPredictedGoalsAgainst() {
		return predictedGoalsAgainst;
	}

	public void setPredictedGoalsAgainst(long predictedGoalsAgainst) {
		this.predictedGoalsAgainst = predictedGoalsAgainst;
	}

	public long getPredictedGoalsFor() {
		return predictedGoalsFor;
	}

	public void setPredictedGoalsFor(long predictedGoalsFor) {
		this.predictedGoalsFor = predictedGoalsFor;
	}

	public long getPredictedGamesWon() {
		return predictedGamesWon;
	}

	public void setPredictedGamesWon(long predictedGamesWon) {
		this.predictedGamesWon = predictedGamesWon;
	}

	public long getPredictedGamesLost() {
		return predictedGamesLost;
	}

	public void setPredictedGamesLost(long predictedGamesLost) {
		this.predictedGamesLost = predictedGamesLost;
	}

	public long getPredictedGamesTied() {
		return predictedGamesTied;
	}

	public void setPredictedGamesTied(long predictedGamesTied) {
		this.predictedGamesTied = predictedGamesTied;
	}

	/**
	 * Implements Updateable by exposing the stored updated_at value.
	 */
	@Override
	public long getUpdatedAt() {
		return this.updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getRank() {
		return rank;
	}
	
	public void setRank(long rank) {
		this.rank = rank;
	}
	
	public long getPenaltyShotsLost() {
		return penaltyShotsLost;
	}

	public void setPenaltyShotsLost(long penaltyShotsLost) {
		this.penaltyShotsLost = penaltyShotsLost;
	}

	public long getPenaltyShotsWon() {
		return penaltyShotsWon;
	}

	public void setPenaltyShotsWon(long penaltyShotsWon) {
		this.penaltyShotsWon = penaltyShotsWon;
	}

	public long getPenaltyShotsTotal() {
		return penaltyShotsTotal;
	}

	public void setPenaltyShotsTotal(long penaltyShotsTotal) {
		this.penaltyShotsTotal = penaltyShotsTotal;
	}

	public long getConsecutiveLost() {
		return consecutiveLost;
	}

	public void setConsecutiveLost(long consecutiveLost) {
		this.consecutiveLost = consecutiveLost;
	}

	public long getConsecutiveTied() {
		return consecutiveTied;
	}

	public void setConsecutiveTied(long consecutiveTied) {
		this.consecutiveTied = consecutiveTied;
	}

	public long getConsecutiveWon() {
		return consecutiveWon;
	}

	public void setConsecutiveWon(long consecutiveWon) {
		this.consecutiveWon = consecutiveWon;
	}

	public long getOverTimeLost() {
		return overTimeLost;
	}

	public void setOverTimeLost(long overTimeLost) {
		this.overTimeLost = overTimeLost;
	}

	public long getOverTimeTied() {
		return overTimeTied;
	}

	public void setOverTimeTied(long overTimeTied) {
		this.overTimeTied = overTimeTied;
	}

	public long getOverTimeWon() {
		return overTimeWon;
	}

	public void setOverTimeWon(long overTimeWon) {
		this.overTimeWon = overTimeWon;
	}

	public long getOverTimeGames() {
		return overTimeGames;
	}

	public void setOverTimeGames(long overTimeGames) {
		this.overTimeGames = overTimeGames;
	}

	public long getGoalDifference() {
		return goalDifference;
	}

	public void setGoalDifference(long goalDifference) {
		this.goalDifference = goalDifference;
	}

	public float getPointsPerGame() {
		return pointsPerGame;
	}

	public void setPointsPerGame(float pointsPerGame) {
		this.pointsPerGame = pointsPerGame;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public long getGoalsAgainst() {
		return goalsAgainst;
	}

	public void setGoalsAgainst(long goalsAgainst) {
		this.goalsAgainst = goalsAgainst;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTeamId() {
		return teamId;
	}

	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public long getLeagueSeasonId() {
		return leagueSeasonId;
	}

	public void setLeagueSeasonId(long leagueSeasonId) {
		this.leagueSeasonId = leagueSeasonId;
	}

	public long getGamesPlayed() {
		return gamesPlayed;
	}

	public void setGamesPlayed(long gamesPlayed) {
		this.gamesPlayed = gamesPlayed;
	}

	public long getGamesTied() {
		return gamesTied;
	}

	public void setGamesTied(long gamesTied) {
		this.gamesTied = gamesTied;
	}

	public long getGamesLost() {
		return gamesLost;
	}

	public void setGamesLost(long gamesLost) {
		this.gamesLost = gamesLost;
	}

	public long getGoalsFor() {
		return goalsFor;
	}

	public void setGoalsFor(long goalsFor) {
		this.goalsFor = goalsFor;
	}

	public long getGamesWon() {
		return gamesWon;
	}

	public void setGamesWon(long gamesWon) {
		this.gamesWon = gamesWon;
	}

	/**
	 * Looks the team up by teamId through the engine's store on every call; if no team is found
	 * the result is an empty string rather than null, so callers can display it directly.
	 */
	public String getName() {
		Team t = SolvelinEngine.getEngine().getStore().getTeam(getTeamId());
		if (t != null)
			return t.getName();
		else
			return "";
	}

}
