/*
 * Models a user activity with an optional date window, daily time bounds and a weekday repeat map.
 * It is stored in ORMLite's UserActivities table and read from JSON by Gson. isActiveToday and
 * isActive decide whether a given Calendar falls inside the activity. Both go through getDate,
 * which parses the stored date strings, applies the time bounds and widens the window by an hour
 * on each side. isActive also accepts a match on time of day plus weekday. Linked beacons come
 * through the eager activityBeacons join collection.
 */
package com.veldevan.ibeacons.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.common.models.TimeBoundaries;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "UserActivities")
public class UserActivity {
    /**
     * Column names for queries; they match the field names name and userLastTimeNotified.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_USER_LAST_TIME_NOTIFIED = "userLastTimeNotified";
    public static final String NAME_MY_CAR = "kMyCarActivityID";

    private static final long MILLIS_IN_DAY = 86400000L;
    private static final String TAG = "UserActivity";
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    @DatabaseField @SerializedName("Name")
    public String name;

    @DatabaseField(generatedId = true)
    public int id;

    @SuppressWarnings("ormlite")
    @DatabaseField @SerializedName("From")
    public String startDate;

    @SuppressWarnings("ormlite")
    @DatabaseField @SerializedName("Till")
    public String endDate;

    /**
     * Keys are Calendar.DAY_OF_WEEK values, with Calendar.SUNDAY as 1, and the whole map is stored
     * as one serialized column.
     */
    @SuppressWarnings("ormlite")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<Integer, Boolean> repeat = new HashMap<>();

    @SerializedName("TimeBoundaries")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public TimeBoundaries timeBoundaries;

    @SuppressWarnings("ormlite")
    @DatabaseField(defaultValue = "0")
    public long userLastTimeNotified;

    @ForeignCollectionField(eager = true)
    public ForeignCollection<ActivityBeacon> activityBeacons;

    public UserActivity() {

    }

    public UserActivity(String name) {
        this.name = name;
    }

    /**
     * Assigns by reference, so afterwards both objects share the same repeat map and
     * timeBoundaries. id, userLastTimeNotified and activityBeacons are left as they were.
     */
    public void setUserActivity(UserActivity userActivity) {
        this.name = userActivity.name;
        this.startDate = userActivity.startDate;
        this.endDate = userActivity.endDate;
        this.timeBoundaries = userActivity.timeBoundaries;
        this.repeat = userActivity.repeat;
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so both dates must hold text.
     */
    public boolean datesSet() {
        return !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserActivity) {
            return name.equals(((UserActivity) obj).name);
        } else {
            return false;
        }
    }

    public boolean isMyCar() {
        return NAME_MY_CAR.equals(name);
    }

    /**
     * Both getDate results already include the one-hour widening, so now must be strictly after
     * start minus one hour and strictly before end plus one hour. A date that fails to parse gives
     * null, and so false.
     */
    public boolean isActiveToday(Calendar today) {
        // If either date is not set the user activity is not considered valid
        if (startDate == null || endDate == null) {
            return false;
        }

        Date now = today.getTime();

        Date d1 = this.getDate(true);
        Date d2 = this.getDate(false);

        return d1 != null && d2 != null && now.after(d1) && now.before(d2);
    }

    /**
     * Needs at least one date string. Passes when the date window holds, or when the current clock
     * time is inside timeBoundaries and repeat marks today's weekday true.
     */
    @SuppressWarnings("unused")
    public boolean isActive(Calendar today) {
        // If both dates are not set the user activity is not considered valid
        if (startDate == null && endDate == null) {
            return false;
        }

        Date now = today.getTime();
        return (checkDates(now) || (isInGivenTimeRange() && checkDayOfWeek(today)));
    }

    /**
     * With no dates set this returns true, so isActive passes on dates alone. Set but unparsable
     * dates give false.
     */
    private boolean checkDates(Date now) {
        boolean datesAvailable = datesSet();

        if (datesAvailable) {
            Date dateStart = this.getDate(true);
            Date dateEnd = this.getDate(false);

            if (dateStart != null && dateEnd != null) {
                return (now.after(dateStart) && now.before(dateEnd));
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up today's DAY_OF_WEEK in repeat; a null or empty map gives false.
     */
    private boolean checkDayOfWeek(Calendar today) {
        boolean dayOfWeek = false;

        // Check if repeat is set
        if (repeat != null && repeat.size() > 0) {
            dayOfWeek = repeat.get(today.get(Calendar.DAY_OF_WEEK));
        }

        return dayOfWeek;
    }


    /**
     * Builds today's from and till times out of the "HH:mm" bounds on calendars taken from the
     * clock, so date, seconds and milliseconds come from now. The result is true only when now
     * lies strictly between them. Example: bounds 08:00 and 17:30 at 12:00 give true; at 18:00
     * they give false.
     */
    private boolean isInGivenTimeRange() {
        boolean isInTimeRange = false;

        if (timeBoundaries == null || timeBoundaries.from == null || timeBoundaries.till == null) {
            return false;
        }

        String[] from = timeBoundaries.from.split(":");
        String[] till = timeBoundaries.till.split(":");
        Calendar calendarFrom = Calendar.getInstance();
        Calendar calendarTill = Calendar.getInstance();
        Calendar calendarCurrent = Calendar.getInstance();

        if (from.length >= 2 && till.length >= 2) {
            int hourFrom = Integer.parseInt(from[0]);
            int minuteFrom = Integer.parseInt(from[1]);
            int hourTill = Integer.parseInt(till[0]);
            int minuteTill = Integer.parseInt(till[1]);
            calendarFrom.set(Calendar.HOUR_OF_DAY, hourFrom);
            calendarFrom.set(Calendar.MINUTE, minuteFrom);
            calendarTill.set(Calendar.HOUR_OF_DAY, hourTill);
            calendarTill.set(Calendar.MINUTE, minuteTill);

            Date timeFrom = new Date(calendarFrom.getTimeInMillis());
            Date timeTill = new Date(calendarTill.getTimeInMillis());
            Date timeCurrent = new Date(calendarCurrent.getTimeInMillis());

            if ((timeCurrent.after(timeFrom)) && timeCurrent.before(timeTill)) {
                isInTimeRange = true;
            }
        }

        return isInTimeRange;
    }

    /**
     * Parses startDate or endDate with the pattern yyyy-MM-dd'T'HH:mm:ss and returns null on a
     * parse failure. A "HH:mm" bound from timeBoundaries replaces the parsed hour and minute. The
     * start then moves one hour earlier and the end one hour later. Example: a start with bound
     * 09:15 becomes 08:15 on the same day.
     */
    private Date getDate(boolean isStart) {
        Date start = null;
        Date end = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        if (isStart) {
            try {
                start = simpleDateFormat.parse(this.startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                end = simpleDateFormat.parse(this.endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Date result = null;

        // When isStart is set but parsing failed, end was never parsed, so result stays null.
        if (isStart && start != null) {
            result = start;
        } else if (end != null) {
            result = end;
        }

        if (result == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(result);

        // The from bound goes with the start and the till bound with the end. A missing bound or
        // one without a colon leaves the parsed time in place.
        String bound = timeBoundaries == null ? null : isStart ? timeBoundaries.from : timeBoundaries.till;
        String[] times = bound == null ? new String[0] : bound.split(":");
        if (times.length >= 2) {
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
        }

        DateTime joda = new DateTime(calendar.getTimeInMillis());
        if (isStart)
            joda = joda.minusHours(1);
        else
            joda = joda.plusHours(1);

        return new Date(joda.getMillis());
    }
}
