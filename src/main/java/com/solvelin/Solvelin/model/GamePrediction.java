/*
 * A user's predicted final score for one game, which ORMLite stores in the game_prediction table.
 * The primary key joins the uid and the external game id, so there is one row per uid and game.
 * toJson builds the upload text by hand.
 */
package com.solvelin.Solvelin.model;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "game_prediction")
public class GamePrediction {
	/**
	 * Built as uid + "-" + extGameId in both constructors; for example, uid "abc" and game 42 give
	 * "abc-42". Changing either part of this format changes which row a prediction maps to.
	 */
	@DatabaseField(columnName = "id", id = true)
	private String id;
	@DatabaseField(columnName = "uid")
	private String uid;
	@DatabaseField(columnName = "ext_game_id")
	private long extGameId;
	@DatabaseField(columnName = "away_team_id")
	private long awayTeamId;
	@DatabaseField(columnName = "away_team_point")
	private long awayTeamPoint;
	@DatabaseField(columnName = "home_team_id")
	private long homeTeamId;
	@DatabaseField(columnName = "home_team_point")
	private long homeTeamPoint;
	@DatabaseField(columnName = "competition")
	private boolean competition;

	/**
	 * ORMLite needs a no-arg constructor to build rows. Here the id becomes "-0" and both points
	 * start at -1, which is distinct from a real prediction of 0.
	 */
	public GamePrediction() {
		this.uid = "";
		this.extGameId = 0;
		this.id = this.uid + "-" + this.extGameId;
		this.awayTeamId = 0;
		this.awayTeamPoint = -1;
		this.homeTeamId = 0;
		this.homeTeamPoint = -1;
		this.competition = false;
	}

	public GamePrediction(String uid, long extGameId, long awayTeamId, long awayTeamPoint, long homeTeamId, long homeTeamPoint, boolean competition) {
		this.uid = uid;
		this.extGameId = extGameId;
		this.id = this.uid + "-" + this.extGameId;
		this.awayTeamId = awayTeamId;
		this.awayTeamPoint = awayTeamPoint;
		this.homeTeamId = homeTeamId;
		this.homeTeamPoint = homeTeamPoint;
		this.competition = competition;
	}

	public String getUid() {
		return uid;
	}

	public long getExtGameId() {
		return extGameId;
	}

	public long getAwayTeamId() {
		return awayTeamId;
	}

	public boolean getCompetition() {
		return competition;
	}

	public long getAwayTeamPoint() {
		return awayTeamPoint;
	}

	public long getHomeTeamId() {
		return homeTeamId;
	}

	public long getHomeTeamPoint() {
		return homeTeamPoint;
	}

	/**
	 * The "id" key carries the engine API key, not the id field. uid is placed between quotes
	 * exactly as stored, so it must contain no quote or backslash for the result to stay valid
	 * JSON. Numbers and the boolean are written bare.
	 */
	public String toJson() {
		return "{" +
						"\"id\":" + "\"" + SolvelinEngine.getEngine().getAPIKey() + "\"," +
						"\"uid\":" + "\"" + uid + "\"," +
						"\"ext_game_id\":" + extGameId + "," +
						"\"away_team_id\":" + awayTeamId + "," +
						"\"away_team_point\":" + awayTeamPoint + "," +
						"\"home_team_id\":" + homeTeamId + "," +
						"\"home_team_point\":" + homeTeamPoint + "," +
						"\"competition\":" + competition +
						"}";
	}
}
