/*
 * Models a game row and derives display values from it. The raw state code becomes a State through
 * fromInt. Scores come from the latest goal event or from the stored score. Start-time checks
 * parse gameDate with gameStartTime and compare the result with the engine clock. Events, lineups
 * and the user's own prediction are not columns: they are attached in memory and read by the
 * score, event and lineup lookups. Every time check goes through getStartMillis, so a date that
 * does not parse affects all of them.
 */
package com.solvelin.Solvelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.engine.network.NetworkRequest;
import com.solvelin.Solvelin.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One game of a league season, stored in the game table and parsed from the backend's JSON. Like
 * Team it is parcelled as one JSON string through the NetworkRequest mapper. Times of play are in
 * seconds of game time; events carry the second they happened in their timestamp.
 */
@DatabaseTable(tableName = "game")
public class Game implements Parcelable, Updateable {

    /**
     * The raw codes of the state column. Prediction is never stored: the screens use it for a
     * planned game that starts within two hours.
     */
    public enum State {
        Planned(0), Active(1), Ended(2), Closed(3), Cancelled(4), Unknown(-1), Prediction(-2);

        private final int code;

        State(int code) {
            this.code = code;
        }

        /**
         * Scans the codes in declaration order and skips Prediction. For example, fromInt(2) gives
         * Ended, while -2 or an unlisted 7 both give Unknown.
         */
        public static State fromInt(int code) {
            for (State s : values()) {
                if (s.code == code && s != Prediction) {
                    return s;
                }
            }
            return Unknown;
        }
    }

    /**
     * One regular period is 1,200 seconds of game time, the same unit as timePlayed.
     */
    private static final long PERIOD_SECONDS = 20 * 60;
    /**
     * Milliseconds, because it is compared with differences between engine clock times.
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000L;

    @DatabaseField(columnName = "id", id = true)
    private long id;
    @DatabaseField(columnName = "home_team_id")
    private long homeTeamId;
    @DatabaseField(columnName = "away_team_id")
    private long awayTeamId;
    @DatabaseField(columnName = "league_season_id")
    private long leagueSeasonId;
    /** yyyy-MM-dd */
    @DatabaseField(columnName = "game_date")
    private String gameDate;
    /** HH:mm, local time */
    @DatabaseField(columnName = "game_start_time")
    private String gameStartTime;
    /**
     * Raw code kept as an int for the table. Read it through getStateEnum, which turns any
     * unlisted value into Unknown.
     */
    @DatabaseField(columnName = "state")
    private int state;
    /**
     * Seconds of game time; both the period calculation and getTimePlayedString read it.
     */
    @DatabaseField(columnName = "time_played")
    private long timePlayed;
    /** "home-away", or null before the game has a score. */
    @DatabaseField(columnName = "score")
    private String score;
    @DatabaseField(columnName = "venue")
    private String venue;
    @DatabaseField(columnName = "rss_feed")
    private String rssFeed;
    /**
     * Boxed so that a missing prediction stays null; getPredictionAsString needs both goal counts
     * set.
     */
    @DatabaseField(columnName = "predicted_home_goals")
    private Long predictedHomeGoals;
    @DatabaseField(columnName = "predicted_away_goals")
    private Long predictedAwayGoals;
    @DatabaseField(columnName = "updated_at")
    private long updatedAt;
    @DatabaseField(columnName = "downloaded_on")
    private long downloadedOn;
    @DatabaseField(columnName = "last_event")
    private String lastEvent;

    /**
     * Not database columns, so a game loaded from the table has these as null until they are set.
     * Every reader here treats null as empty.
     */
    private List<Event> events;
    private List<Lineup> lineups;
    /** The signed-in user's prediction; kept with the game only in memory and in parcels. */
    private GamePrediction ownPrediction;

    public Game() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the whole game as one JSON string and ignores flags. createFromParcel must read
        // back exactly that single string.
        parcel.writeString(NetworkRequest.getMapper().toJson(this));
    }

    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        public Game createFromParcel(Parcel in) {
            // Reads the single JSON string that writeToParcel wrote.
            return NetworkRequest.getMapper().fromJson(in.readString(), Game.class);
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    public long getId() {
        return id;
    }

    public long getHomeTeamId() {
        return homeTeamId;
    }

    public long getAwayTeamId() {
        return awayTeamId;
    }

    public String getGameDate() {
        return gameDate;
    }

    public String getGameStartTime() {
        return gameStartTime;
    }

    public String getVenue() {
        return venue;
    }

    public String getRssFeed() {
        return rssFeed;
    }

    public int getState() {
        return state;
    }

    public State getStateEnum() {
        return State.fromInt(state);
    }

    public long getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(long timePlayed) {
        this.timePlayed = timePlayed;
    }

    /** For example 754 seconds gives "12.34". */
    public String getTimePlayedString() {
        return StringUtil.formatTimePlayed(timePlayed);
    }

    /** 1 until the first 20 minutes are full, then 2, 3 and 4 for overtime. */
    public long getPeriodCalculatedFromGameTime() {
        // The minus one keeps a boundary second in the earlier period. For example, 1200 gives 1,
        // 1201 gives 2 and 3601 gives 4. Zero or negative time gives 1.
        return timePlayed <= 0 ? 1 : (timePlayed - 1) / PERIOD_SECONDS + 1;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * The score of the latest goal among the events. Without goal events the stored score is
     * kept, or "0-0" when there is none.
     */
    public String checkEventScore() {
        Event latestGoal = null;
        if (events != null) {
            for (Event e : events) {
                // Because of the >=, a later list entry wins a timestamp tie: with two goals at
                // 600 seconds, the one listed last supplies the score.
                if (e.getTypeEnum() == Event.Type.Goal && (latestGoal == null || e.getTimestamp() >= latestGoal.getTimestamp())) {
                    latestGoal = e;
                }
            }
        }
        if (latestGoal != null) {
            return latestGoal.getScoresHome() + "-" + latestGoal.getScoresAway();
        }
        return score != null ? score : "0-0";
    }

    /** A game that has started takes its score from the events; a planned one has "0-0". */
    public String getScoreByState() {
        // Active, Ended, Closed and Unknown all go to the event score. Cancelled is treated like
        // Planned.
        switch (getStateEnum()) {
            case Planned:
            case Cancelled:
                return "0-0";
            default:
                return checkEventScore();
        }
    }

    public Long getPredictedHomeGoals() {
        return predictedHomeGoals;
    }

    public Long getPredictedAwayGoals() {
        return predictedAwayGoals;
    }

    /** The league's own predicted score, "home-away", or null when there is none. */
    public String getPredictionAsString() {
        if (predictedHomeGoals == null || predictedAwayGoals == null) {
            return null;
        }
        return predictedHomeGoals + "-" + predictedAwayGoals;
    }

    public GamePrediction getOwnPrediction() {
        return ownPrediction;
    }

    public void setOwnPrediction(GamePrediction ownPrediction) {
        this.ownPrediction = ownPrediction;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * Sets the flag on every attached event and does nothing when no events are attached.
     */
    public void setEventsPopuppable(boolean popuppable) {
        if (events != null) {
            for (Event e : events) {
                e.setPopuppable(popuppable);
            }
        }
    }

    /** The event latest in game time, or null without events. */
    public Event getLastEvent() {
        Event last = null;
        if (events != null) {
            for (Event e : events) {
                // As in checkEventScore, >= lets the last listed event win on equal timestamps.
                if (last == null || e.getTimestamp() >= last.getTimestamp()) {
                    last = e;
                }
            }
        }
        return last;
    }

    public long getLatestEventTimestamp() {
        Event last = getLastEvent();
        // 0 stands for no events, so it cannot be told apart from an event at second 0.
        return last != null ? last.getTimestamp() : 0;
    }

    /** The backend's text of the latest event, or null when nothing has happened yet. */
    public String getLastEventString() {
        return lastEvent;
    }

    /**
     * The player of the given team and position on the given line (1 to 4), or null. Lineup rows
     * with an unknown position are passed over.
     */
    public Lineup getLineUp(Lineup.Team team, Lineup.Position position, int field) {
        if (lineups != null) {
            for (Lineup l : lineups) {
                // An IllegalArgumentException from any of the three lookups skips only that row.
                // The first matching row in list order is returned.
                try {
                    if (l.getTeamTypeEnum() == team && l.getLineUpType() == field && l.getPositionEnum() == position) {
                        return l;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    public void setDownloadedOn(long downloadedOn) {
        this.downloadedOn = downloadedOn;
    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    /** Start of the game in local millis, or 0 when the date or time does not parse. */
    private long getStartMillis() {
        try {
            // Parsed in the default time zone, so the result shifts with the device's zone. A null
            // date or time becomes the text null, fails to parse, and leads to 0.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(gameDate + " " + gameStartTime);
            return d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public boolean isPlayedToday() {
        // Formats the engine's current date in the default zone and compares it with the stored
        // string; a null gameDate gives false.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(SolvelinEngine.currentTimeMillis())).equals(gameDate);
    }

    /** A game still planned whose start time has passed. */
    public boolean shouldHaveStarted() {
        // True already at the exact start millisecond. A start that fails to parse is 0, so a
        // planned game with such a date counts as started.
        return getStateEnum() == State.Planned && SolvelinEngine.currentTimeMillis() >= getStartMillis();
    }

    /** A planned game that starts within the next two hours. */
    public boolean isPlayedIn2Hours() {
        long now = SolvelinEngine.currentTimeMillis();
        long start = getStartMillis();
        // now < start leaves out a game starting this instant, while a start exactly two hours
        // ahead still counts. At 10:00, for example, a 12:00 game qualifies and a 12:01 game does
        // not. A start of 0 from a failed parse gives false.
        return getStateEnum() == State.Planned && now < start && start - now <= TWO_HOURS;
    }

    /** Predictions are taken until the game starts. */
    public boolean isPredictionAllowed() {
        // Predictions close at the start millisecond. A start of 0 from a failed parse means
        // predictions are never allowed for that game.
        return getStateEnum() == State.Planned && SolvelinEngine.currentTimeMillis() < getStartMillis();
    }
}
