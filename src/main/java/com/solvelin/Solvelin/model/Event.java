/*
 * A game event that ORMLite stores in the event table and that Gson fills from JSON. The three
 * player ids are read from the primary, secondary and tertiary JSON names. The event type is kept
 * as a raw int and turned into the Type enum on demand. isVisibleInUi and isPopuppable are
 * computed from that type alone. Player ids start at -1, so an id that is never set stays apart
 * from a real id of 0.
 */
package com.solvelin.Solvelin.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "event")
public class Event implements Updateable {
    @DatabaseField(columnName = "scores_home")
    private long scoresHome;
    @DatabaseField(columnName = "scores_away")
    private long scoresAway;

    public enum Type {
        /**
         * Each constant carries the int code kept in the type column. Undefined has code 0 and is
         * also the fallback for any code that is not listed.
         */
        Goal(1), Penalty(2), General(3), GameEnd(4), TimeProgress(5), Undefined(0);
        int type;

        public int toInt() {
            return type;
        }

        /**
         * Scans values() in order and returns the first constant whose code matches. An unlisted
         * code, such as 7, gives Undefined, so this method never returns null.
         */
        public static Type fromInt(int type) {
            for (Type t : Type.values()) {
                if (t.toInt() == type) {
                    return t;
                }
            }

            return Undefined;
        }

        Type(int type) {
            this.type = type;
        }
    }

    /**
     * This value lives in the external_id column. No field in this class is declared as the
     * ORMLite table id.
     */
    @DatabaseField(columnName = "external_id")
    private int id;
    /**
     * Only the game's id is stored in this column. With foreignAutoRefresh, ORMLite loads the rest
     * of the Game whenever an Event is read.
     */
    @DatabaseField(columnName = "game", foreign = true, foreignAutoRefresh = true)
    private Game game;
    @DatabaseField(columnName = "type")
    private int type;
    /**
     * Defaults to -1 until set from JSON, the database or setPlayerId.
     */
    @SerializedName("primary_player_id")
    @DatabaseField(columnName = "primary_player_id")
    private int playerId = -1;
    @DatabaseField(columnName = "updated_at")
    private long updatedAt;
    @DatabaseField(columnName = "period")
    private int period;
    @DatabaseField(columnName = "team_id")
    private long teamId;
    @DatabaseField(columnName = "time")
    private String time;
    @DatabaseField(columnName = "timestamp")
    private long timestamp;
    @SerializedName("secondary_player_id")
    @DatabaseField(columnName = "secondary_player_id")
    private int firstAssistantPlayerId = -1;
    @SerializedName("tertiary_player_id")
    @DatabaseField(columnName = "tertiary_player_id")
    private int secondAssistantPlayerId = -1;
    @DatabaseField(columnName = "minutes")
    private int minutes;
    private boolean isPopuppable;
    @DatabaseField(columnName = "description")
    private String description;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getFirstAssistantPlayerId() {
        return firstAssistantPlayerId;
    }

    public int getSecondAssistantPlayerId() {
        return secondAssistantPlayerId;
    }

    public void setFirstAssistantPlayerId(int firstAssistantPlayerId) {
        this.firstAssistantPlayerId = firstAssistantPlayerId;
    }

    public void setSecondAssistantPlayerId(int secondAssistantPlayerId) {
        this.secondAssistantPlayerId = secondAssistantPlayerId;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Converts the stored code on each call; for example, code 4 gives GameEnd and code 9 gives
     * Undefined.
     */
    public Type getTypeEnum() {
        return Type.fromInt(type);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Computed from the type only: Goal, Penalty and GameEnd give true, and every other type gives
     * false.
     */
    public boolean isPopuppable() {
        Type type = getTypeEnum();
        return isVisibleInUi() || type == Type.GameEnd;
    }

    /**
     * True only for Goal (code 1) and Penalty (code 2).
     */
    public boolean isVisibleInUi() {
        Type type = getTypeEnum();
        return type == Type.Goal || type == Type.Penalty;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPopuppable(boolean popuppable) {
        isPopuppable = popuppable;
    }

    public long getScoresHome() {
        return scoresHome;
    }

    public void setScoresHome(long scoresHome) {
        this.scoresHome = scoresHome;
    }

    public long getScoresAway() {
        return scoresAway;
    }

    public void setScoresAway(long scoresAway) {
        this.scoresAway = scoresAway;
    }

    @Override
    public String toString() {
        // The description is left out of this text; all the other persisted fields are included,
        // and the game is shown through its own toString.
        return "Event{" + "scoresHome=" + scoresHome + ", scoresAway=" + scoresAway + ", type=" + type + ", game=" +
               game + ", playerId=" + playerId + ", updatedAt=" + updatedAt + ", id=" + id + ", period=" + period +
               ", teamId=" + teamId + ", time='" + time + '\'' + ", timestamp=" + timestamp +
               ", firstAssistantPlayerId=" + firstAssistantPlayerId + ", secondAssistantPlayerId=" +
               secondAssistantPlayerId + ", minutes=" + minutes + '}';
    }
}
