/*
 * Join row that ties one ScpBeacon to one UserActivity; each side lists its rows through an eager
 * ForeignCollection of this type.
 */
package com.veldevan.ibeacons.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ActivityBeacons")
public class ActivityBeacon {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public ScpBeacon beacon;
    @DatabaseField(foreign=true, foreignAutoRefresh = true)
    public UserActivity activity;
}
