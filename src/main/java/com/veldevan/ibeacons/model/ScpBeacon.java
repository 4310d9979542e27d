/*
 * Holds one beacon's identity, state and metadata, filled from JSON through Gson's SerializedName
 * keys and from the ORMLite Beacons table. Range state rests on lastTimeUpdated: isInRange
 * compares it with the clock, and resetInRangeState zeroes it along with wasInRange. isMyCar reads
 * macAddress and the UserActivity rows reached through activityBeacons. equals matches UUID,
 * ignoring case, plus major and minor ids, against either another ScpBeacon or an AltBeacon
 * Beacon.
 */
package com.veldevan.ibeacons.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.common.models.TripStatus;

import java.util.List;

import org.altbeacon.beacon.Beacon;

@DatabaseTable(tableName = "Beacons")
public class ScpBeacon {
    /**
     * Window in milliseconds, 1 * 60 * 1000 = 60000, within which the last update still counts as
     * in range.
     */
    private static final long BEACON_IN_RANGE_TIME_THRESHOLD = 1 * 60 * 1000; // 1 min

    @SerializedName("Name")
    @DatabaseField
    public String name;

    @SerializedName("UUId")
    @DatabaseField
    public String UUId;

    @SerializedName("MajorId")
    @DatabaseField
    public int majorId;

    /**
     * The column is unique, so two rows can't share a minor id even when their UUID or major id
     * differ.
     */
    @SerializedName("MinorId")
    @DatabaseField(unique = true)
    public int minorId;

    @DatabaseField(generatedId = true)
    public int id;

    @SerializedName("Value")
    @DatabaseField
    public float batteryVoltage;

    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    @DatabaseField
    public long lastTimeUpdated;

    @DatabaseField public long lastBatteryUpdate;

    @DatabaseField
    public long lastFirmwareUpdate;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public boolean wasInRange;

    @DatabaseField(canBeNull = false, defaultValue = "-1.0")
    public double range;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public boolean paired;

    @DatabaseField(canBeNull = false, defaultValue = "0") public int sBeaconTimestamp;

    @SerializedName("SubscriptionId")
    @DatabaseField
    public int subscriptionId;

    /**
     * Has no DatabaseField, so it is filled only from JSON and never stored; the stored link to
     * activities goes through activityBeacons.
     */
    @SerializedName("PersonalActivities")
    public List<UserActivity> personalActivities;

    @SerializedName("SubscriptionUnitSerialNumber")
    @DatabaseField
    public String subscriptionUnitSerialNumber;

    @DatabaseField
    public String macAddress;

    @DatabaseField
    public long lastTimeScanned;

    @DatabaseField
    public long timeAddressUpdated;

    @DatabaseField
    public TripStatus tripStatus;

    /**
     * Loaded together with the beacon: holds every join row whose beacon column points at this
     * row.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<ActivityBeacon> activityBeacons;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public boolean isSBeacon;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public boolean isBeaconAccelerometerActivated;

    @DatabaseField
    public String lastAddress;

    /**
     * Has no DatabaseField, so it lives only on this object and reads false on a beacon freshly
     * loaded from the table.
     */
    private boolean mIsShared;

    public ScpBeacon() {
        //needed for ORM
    }

    public ScpBeacon(String name, String UUId, int majorId, int minorId) {
        this.name = name;
        this.UUId = UUId;
        this.majorId = majorId;
        this.minorId = minorId;
    }

    /**
     * A set mac address decides at once. Otherwise the join rows are scanned for an activity that
     * isMyCar accepts. A null or empty collection gives false.
     */
    public boolean isMyCar() {
        // Has a mac address or it has a MyCar activity
        if (macAddress != null) {
            return true;
        } else {
            if (activityBeacons != null) {
                for (ActivityBeacon ab : activityBeacons) {
                    if (ab.activity != null && ab.activity.isMyCar()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean isSharedCarBeacon() {
        return mIsShared;
    }

    /**
     * Zero, the int default, and negative ids all count as unregistered.
     */
    public boolean isRegisteredToSubscription() {
        return subscriptionId > 0;
    }

    public void setShared(boolean shared) {
        mIsShared = shared;
    }

    /**
     * Example: an update 45000 ms ago gives 45000 < 60000, so in range; 61000 ms ago is out. After
     * a reset the difference is the whole clock value, so it reads out of range.
     */
    public boolean isInRange() {
        return (System.currentTimeMillis() - lastTimeUpdated < BEACON_IN_RANGE_TIME_THRESHOLD);
    }

    /**
     * Zeroing the timestamp keeps isInRange false until lastTimeUpdated is set again.
     */
    public void resetInRangeState() {
        lastTimeUpdated = 0;
        wasInRange = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScpBeacon) {

            ScpBeacon b = (ScpBeacon)obj;

            // A null UUID on this side never matches, even against another null UUID.
            if (UUId != null) {
                return UUId.equalsIgnoreCase(b.UUId) &&
                        majorId == b.majorId &&
                        minorId == b.minorId;
            } else {
                return false;
            }

        } else if (obj instanceof Beacon) {
            Beacon b = (Beacon)obj;

            if (UUId != null) {
                // Compares the Beacon's first id as text and its second and third ids as ints.
                return (UUId.equalsIgnoreCase(b.getId1().toString()) &&
                        majorId == b.getId2().toInt() &&
                        minorId == b.getId3().toInt());
            } else {
                return false;
            }
        }

        return false;
    }
}
