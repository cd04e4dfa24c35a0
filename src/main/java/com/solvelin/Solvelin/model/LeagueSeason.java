/*
 * A league season that ORMLite stores in the leagueSeason table, keyed by its id. It holds a name,
 * league id, round count, default flag and three dates kept as text. The dates are converted to
 * epoch milliseconds only when read, and text that cannot be parsed gives 0.
 */
package com.solvelin.Solvelin.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;

@DatabaseTable(tableName = "leagueSeason")
public class LeagueSeason implements Updateable {
	private static final String TAG = LeagueSeason.class.getName();
	@DatabaseField(columnName = "league_id")
	private long leagueId;
	/**
	 * This is the table's primary key and cannot be null; saving another season with the same id
	 * targets the same row.
	 */
	@DatabaseField(canBeNull = false, id = true, columnName = "id")
	private long id;
	@DatabaseField(columnName = "updated_at")
	private String updatedAt;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "start_date")
	private String startDate;
	@DatabaseField(columnName = "end_date")
	private String endDate;
	@DatabaseField(columnName = "is_default")
	private boolean isDefault;
	@DatabaseField(columnName = "rounds")
	private int rounds;

	public long getId() {
		return id;
	}

	public int getRounds() {
		return rounds;
	}

	public void setRounds(int rounds) {
		this.rounds = rounds;
	}

	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public long getLeagueId() {
		return leagueId;
	}

	public void setLeagueId(long leagueId) {
		this.leagueId = leagueId;
	}

	/**
	 * Accepts either a plain number string, for example "1500" gives 1500, or a yyyy-MM-dd date,
	 * read as midnight in the device's default time zone. Any other text gives 0. updatedAt must
	 * be set before this is called, because the date parser is not given a null check.
	 */
	@Override
	public long getUpdatedAt() {
		long value;
		try {
			value = Long.parseLong(updatedAt);
		} catch (NumberFormatException e) {
			try {
				value = new SimpleDateFormat("yyyy-MM-dd").parse(updatedAt).getTime();
			} catch (ParseException e1) {
				value = 0;
			}

		}
		return value;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setId(long id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/**
	 * DateFormat.parse reads only the leading part of the text, so anything after a valid
	 * yyyy-MM-dd prefix is ignored. Text that does not parse leaves 0.
	 */
	public long getEndDateMillis() {
		long l = 0;
		try {
			l = new SimpleDateFormat("yyyy-MM-dd").parse(getEndDate()).getTime();
		} catch (ParseException ignored) { 
		}
		return l;
	}

	/**
	 * Same conversion as getEndDateMillis, applied to the start date.
	 */
	public long getStartDateMillis() {
		long l = 0;
		try {
			l = new SimpleDateFormat("yyyy-MM-dd").parse(getStartDate()).getTime();
		} catch (ParseException ignored) {
		}
		return l;
	}

}
