/*
 * Holds one player's profile as read from the player table or the backend's JSON, with plain
 * getters. To pass between Android components, CREATOR rebuilds it from the single JSON string
 * that writeToParcel produces with the shared mapper. The parcel's content therefore follows
 * whatever fields that mapper serializes.
 */
package com.solvelin.Solvelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solvelin.Solvelin.engine.network.NetworkRequest;

/**
 * A player's own data, stored in the player table. Like Team it is parcelled as one JSON string
 * through the NetworkRequest mapper. Long.MIN_VALUE marks an unknown length or weight.
 */
@DatabaseTable(tableName = "player")
public class Player implements Parcelable, Updateable {
    @DatabaseField(columnName = "id", id = true)
    private long id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "team_id")
    private long teamId;
    /**
     * The row's change time, returned through the Updateable interface.
     */
    @DatabaseField(columnName = "updated_at")
    private long updatedAt;
    /** yyyy-MM-dd */
    @DatabaseField(columnName = "date_of_birth")
    private String dateOfBirth;
    @DatabaseField(columnName = "place_of_birth")
    private String placeOfBirth;
    @DatabaseField(columnName = "position")
    private String position;
    /** Centimetres. */
    @DatabaseField(columnName = "length")
    private long length = Long.MIN_VALUE;
    /** Kilograms. */
    @DatabaseField(columnName = "weight")
    private long weight = Long.MIN_VALUE;
    /** "L" or "R". */
    @DatabaseField(columnName = "shoots")
    private String shoots;
    @DatabaseField(columnName = "player_description")
    private String playerDescription;
    @DatabaseField(columnName = "contract_status")
    private String contractStatus;

    public Player() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // All fields go into one JSON string, and flags are ignored.
        parcel.writeString(NetworkRequest.getMapper().toJson(this));
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        public Player createFromParcel(Parcel in) {
            // Must read the same single string that writeToParcel wrote.
            return NetworkRequest.getMapper().fromJson(in.readString(), Player.class);
        }

        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPosition() {
        return position;
    }

    public long getLength() {
        // A primitive long, so an unknown length comes back as Long.MIN_VALUE rather than null.
        // Callers must check for it before showing centimetres.
        return length;
    }

    public long getWeight() {
        // The same rule as length: Long.MIN_VALUE means no weight is known, and 0 is a real value.
        return weight;
    }

    public String getShoots() {
        return shoots;
    }

    public String getPlayerDescription() {
        return playerDescription;
    }

    public String getContractStatus() {
        return contractStatus;
    }
}
