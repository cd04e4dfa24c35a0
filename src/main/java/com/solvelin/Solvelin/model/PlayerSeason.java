/*
 * Stores a player's statistics for one season as an ORMLite row in the player_season table, keyed
 * by id. The object moves between Android components by Java-serializing the whole object into the
 * parcel. Writing puts the byte count first and then the serialized bytes. Reading sizes a buffer
 * from that count and deserializes through a stream that accepts only this class. Statistic fields
 * hold minimum values until the ORM or a setter fills them, and the position text is reduced to a
 * coarse Position by prefix.
 */
package com.solvelin.Solvelin.model;

import android.os.Parcel;
import android.os.Parcelable;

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

@DatabaseTable(tableName = "player_season")
public class PlayerSeason implements Parcelable, Updateable, Serializable{
    private static final String TAG = PlayerSeason.class.getName();
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try{ByteArrayOutputStream boas = new ByteArrayOutputStream();
            ObjectOutputStream o= new ObjectOutputStream(boas);
            // The whole object is written, so every field here must be serializable. The reader's
            // class check accepts no descriptor except PlayerSeason, so a new field of any other
            // class type, including arrays and enums, would make reading fail.
            o.writeObject(this);
            byte[] b = boas.toByteArray();
            // The int length must come before the array because createFromParcel reads it first to
            // size the buffer that readByteArray fills. These two methods must change together.
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
            o.close();
            boas.close();
        }
        catch(IOException ie) {
            
        }
    }


    public static final Parcelable.Creator<PlayerSeason> CREATOR = new Parcelable.Creator<PlayerSeason>() {
        public PlayerSeason createFromParcel(Parcel in) {
            // This reads the length written by writeToParcel. readByteArray then expects exactly
            // that many bytes in the parcel.
            int len = in.readInt();
            // A negative length from a malformed parcel makes this allocation throw before the try
            // block, so that case is not turned into a null result.
            byte[] buf = new byte[len];
            in.readByteArray(buf);
            ByteArrayInputStream boas= new ByteArrayInputStream(buf);
            PlayerSeason season = null;
            try{
                ObjectInputStream o= new ObjectInputStream(boas) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Every class descriptor in the stream must name PlayerSeason exactly.
                        // Strings and primitive fields need no descriptor, but any other class,
                        // including a subclass, raises InvalidClassException.
                        if (!PlayerSeason.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in player season data");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        // Dynamic proxy classes are never accepted.
                        throw new InvalidClassException("proxy", "unexpected class in player season data");
                    }
                };
                season = (PlayerSeason) o.readObject();
            }
            catch (Exception e) {
            }
            // Any exception while reading, such as a rejected class, leaves season null, so
            // callers receive null instead of an exception.
            return season;
        }

        public PlayerSeason[] newArray(int size) {
            return new PlayerSeason[size];
        }
    };


    /**
     * This is the primary key; id = true makes ORMLite use this column to identify the row.
     */
    @DatabaseField(columnName = "id", id = true)
    private long id;

    @DatabaseField(columnName = "player_id")
    private long playerId;

    /**
     * Statistics start at Long.MIN_VALUE for longs or Double.MIN_VALUE for doubles rather than
     * zero. A getter returns that value for any statistic that was never loaded or set.
     */
    @DatabaseField(columnName = "games_played")
    private long gamesPlayed = Long.MIN_VALUE;

    @DatabaseField(columnName = "goals_scored")
    private long goalsScored = Long.MIN_VALUE;

    @DatabaseField(columnName = "minus_points")
    private long minusPoints = Long.MIN_VALUE;

    @DatabaseField(columnName = "penalties_in_minutes")
    private long penaltiesInMinutes = Long.MIN_VALUE;

    /**
     * Unlike the other statistics this starts at 0, so an unset value reads the same as a real
     * zero difference.
     */
    @DatabaseField(columnName = "plus_minus_difference")
    private long plusMinusDifference = 0;

    @DatabaseField(columnName = "plus_points")
    private long plusPoints = Long.MIN_VALUE;

    @DatabaseField(columnName = "shooting_percentage")
    private double shootingPercentage = Double.MIN_VALUE;

    @DatabaseField(columnName = "total_points")
    private long totalPoints = Long.MIN_VALUE;

    @DatabaseField(columnName = "shots")
    private long shots = Long.MIN_VALUE;

    @DatabaseField(columnName = "team_season_id")
    private long teamSeasonId;

    @DatabaseField(columnName = "assists")
    private long assists = Long.MIN_VALUE;

    @DatabaseField(columnName = "updated_at")
    private long updatedAt;

    @DatabaseField(columnName = "image_url")
    private String imageUrl;

    @DatabaseField(columnName = "player_name")
    private String playerName;

    @DatabaseField(columnName = "uniform_number")
    private long uniformNumber;

    @DatabaseField(columnName = "time_played")
    private double timePlayed = Double.MIN_VALUE;

    @DatabaseField(columnName = "goals_against")
    private long goalsAgainst = Long.MIN_VALUE;

    @DatabaseField(columnName = "saves")
    private long saves = Long.MIN_VALUE;

    @DatabaseField(columnName = "shut_outs")
    private long shutOuts = Long.MIN_VALUE;

    @DatabaseField(columnName = "wins")
    private long wins = Long.MIN_VALUE;

    @DatabaseField(columnName = "tied")
    private long tied = Long.MIN_VALUE;

    @DatabaseField(columnName = "lost")
    private long lost = Long.MIN_VALUE;

    @DatabaseField(columnName = "goals_against_per_game")
    private double goalsAgainstPerGame = Double.MIN_VALUE;

    @DatabaseField(columnName = "saving_percentage")
    private double savingPercentage = Double.MIN_VALUE;

    @DatabaseField(columnName = "position")
    private String position;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlayerId() {
        return playerId;
    }

    public void setPlayerId(long playerId) {
        this.playerId = playerId;
    }

    public long getGamesPlayed() {
        return gamesPlayed;
    }

    public void setGamesPlayed(long gamesPlayed) {
        this.gamesPlayed = gamesPlayed;
    }

    public long getGoalsScored() {
        return goalsScored;
    }

    public void setGoalsScored(long goalsScored) {
        this.goalsScored = goalsScored;
    }

    public long getMinusPoints() {
        return minusPoints;
    }

    public void setMinusPoints(long minusPoints) {
        this.minusPoints = minusPoints;
    }

    public long getPenaltiesInMinutes() {
        return penaltiesInMinutes;
    }

    public void setPenaltiesInMinutes(long penaltiesInMinutes) {
        this.penaltiesInMinutes = penaltiesInMinutes;
    }

    public long getPlusMinusDifference() {
        return plusMinusDifference;
    }

    public void setPlusMinusDifference(long plusMinusDifference) {
        this.plusMinusDifference = plusMinusDifference;
    }

    public long getPlusPoints() {
        return plusPoints;
    }

    public void setPlusPoints(long plusPoints) {
        this.plusPoints = plusPoints;
    }

    public double getShootingPercentage() {
        return shootingPercentage;
    }

    public void setShootingPercentage(double shootingPercentage) {
        this.shootingPercentage = shootingPercentage;
    }

    public long getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(long totalPoints) {
        this.totalPoints = totalPoints;
    }

    public long getShots() {
        return shots;
    }

    public void setShots(long shots) {
        this.shots = shots;
    }

    public long getTeamSeasonId() {
        return teamSeasonId;
    }

    public void setTeamSeasonId(long teamSeasonId) {
        this.teamSeasonId = teamSeasonId;
    }

    public long getAssists() {
        return assists;
    }

    public void setAssists(long assists) {
        this.assists = assists;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public long getUniformNumber() {
        return uniformNumber;
    }

    public void setUniformNumber(long uniformNumber) {
        this.uniformNumber = uniformNumber;
    }

    public double getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(double timePlayed) {
        this.timePlayed = timePlayed;
    }

    public long getGoalsAgainst() {
        return goalsAgainst;
    }

    public void setGoalsAgainst(long goalsAgainst) {
        this.goalsAgainst = goalsAgainst;
    }

    public long getSaves() {
        return saves;
    }

    public void setSaves(long saves) {
        this.saves = saves;
    }

    public long getShutOuts() {
        return shutOuts;
    }

    public void setShutOuts(long shutOuts) {
        this.shutOuts = shutOuts;
    }

    public long getWins() {
        return wins;
    }

    public void setWins(long wins) {
        this.wins = wins;
    }

    public long getTied() {
        return tied;
    }

    public void setTied(long tied) {
        this.tied = tied;
    }

    public long getLost() {
        return lost;
    }

    public void setLost(long lost) {
        this.lost = lost;
    }

    public double getGoalsAgainstPerGame() {
        return goalsAgainstPerGame;
    }

    public void setGoalsAgainstPerGame(double goalsAgainstPerGame) {
        this.goalsAgainstPerGame = goalsAgainstPerGame;
    }

    public double getSavingPercentage() {
        return savingPercentage;
    }

    public void setSavingPercentage(double savingPercentage) {
        this.savingPercentage = savingPercentage;
    }

    public String getPosition() {
        return position;
    }

    /**
     * This is coarser than Lineup.Position: it has no left/right split, and it adds Unknown for
     * unmatched text.
     */
    public static enum Position{Goalie, Defense, Offense, Unknown};
    /**
     * Prefixes are checked in order, case-sensitive and without trimming. Text starting "maa"
     * gives Goalie, "puol" gives Defense, "hy" gives Offense, and anything else gives Unknown; for
     * example, "Maa" gives Unknown. position must be non-null, or startsWith throws.
     */
    public Position getPositionEnum(){
        return position.startsWith("maa") ? Position.Goalie : (position.startsWith("puol") ? Position.Defense : (position.startsWith("hy") ? Position.Offense : Position.Unknown));
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
