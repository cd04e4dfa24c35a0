/*
 * ORMLite row that pairs a data set's name with a timestamp. Because id is the primary key, saving
 * an instance with an existing name addresses that same row.
 */
package com.solvelin.Solvelin.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The newest updated_at stored for one data set, keyed by the set's name. A request given it asks
 * only for rows updated after it.
 */
@DatabaseTable(tableName = "data_timestamp")
public class DataTimestamp {
    @DatabaseField(columnName = "id", id = true)
    private String id;
    @DatabaseField(columnName = "timestamp")
    private long timestamp;

    /**
     * No-argument constructor for ORMLite, which builds rows reflectively and then fills the
     * fields.
     */
    public DataTimestamp() {
    }

    public DataTimestamp(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
