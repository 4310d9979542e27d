/*
 * Models one recorded trip that Gson reads from JSON, that moves between Android components as a
 * Parcel, and that is turned into display text and a static map image URL. The formatting methods
 * read distance, maxSpeed and durationInMinutes directly. The map methods share two lazily built,
 * cached point lists: getTotalPositionsList gathers the start, event and end coordinates, and
 * getShortenedPositionsList copies that list so the URL builder can thin points without touching
 * the full list. filterTrips works on a batch, rewriting each trip's endpoints from its point list
 * and then dropping trips that lack timestamps or are too short.
 */
package com.veldevan.portalapiclient.models;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class Trip implements Parcelable, Serializable
{
    /**
     * Used as both the minimum and the maximum number of fraction digits in formatedDistance, so
     * every distance shows exactly two decimals.
     */
    private static final int DISTANCE_DIGITS = 2;

    @SerializedName("Id")
    private long id;

    @SerializedName("Distance")
    private double distance;

    @SerializedName("EndLocalTimestamp")
    private DateTime endLocalTimestamp;

    @SerializedName("EndLocation")
    private String endLocation;

    /**
     * In the map URL, index 1 is written before index 0. Either entry may be null, and such a pair
     * is then left out of the point list.
     */
    @SerializedName("EndPosition")
    private Double[] endPosition;

    @SerializedName("MaxSpeed")
    private double maxSpeed;

    @SerializedName("NumberOfDriverBehaviourExceptions")
    private int numberOfDriverBehaviourExceptions;

    @SerializedName("NumberOfExceptions")
    private int numberOfExceptions;

    @SerializedName("StartLocalTimestamp")
    private DateTime startLocalTimestamp;

    @SerializedName("StartLocation")
    private String startLocation;

    @SerializedName("StartPosition")
    private Double[] startPosition;

    @SerializedName("IsBusiness")
    private boolean isBusiness;

    @SerializedName("SourceKey")
    private String sourceKey;

    @SerializedName("Duration")
    private String duration;

    @SerializedName("DurationMinutes")
    private int durationMinutes;

    @SerializedName("DurationInMinutes")
    private int durationInMinutes;

    @SerializedName("DurationSeconds")
    private int durationSeconds;

    /**
     * Gson may leave this null when the JSON has no events, so every reader here checks it. The
     * Parcel constructor always replaces it with a list.
     */
    @SerializedName("TripEvent")
    private List<TripEvent> tripEventList = null;
    /**
     * A lazily built copy of totalPositionsList that getShortenedPath removes points from. It is
     * cached, so once it is thinned it stays thinned for later URL builds on the same object.
     */
    private List<Double[]> shortenedPositionsList;

    /**
     * Built on the first call to getTotalPositionsList and then reused, so later changes to the
     * positions or events are not reflected in it.
     */
    private List<Double[]> totalPositionsList;

    /**
     * Not written to or read from the Parcel, so a Trip recreated through CREATOR has this null.
     */
    public DrivingSummary drivingSummary = null;

    private Trip(Parcel in)
    {
        this.id = in.readLong();
        this.distance = in.readDouble();
        // Joda's DateTime(long) rebuilds the instant in the default time zone. The instant
        // survives the round trip, but the zone it was parsed with does not.
        this.endLocalTimestamp = new DateTime(in.readLong());
        endLocation = in.readString();
        // Null coordinates were written as NaN, so after unparcelling they are null again.
        endPosition = new Double[2];
        endPosition[0] = readCoordinate(in);
        endPosition[1] = readCoordinate(in);
        maxSpeed = in.readDouble();
        numberOfDriverBehaviourExceptions = in.readInt();
        numberOfExceptions = in.readInt();
        startLocalTimestamp = new DateTime(in.readLong());
        startLocation = in.readString();
        startPosition = new Double[2];
        startPosition[0] = readCoordinate(in);
        startPosition[1] = readCoordinate(in);
        isBusiness = in.readByte() != 0;
        sourceKey = in.readString();
        duration = in.readString();
        durationMinutes = in.readInt();
        durationInMinutes = in.readInt();
        durationSeconds = in.readInt();
        // Reads into a fresh list, so tripEventList is non-null after unparcelling even when no
        // events were written.
        tripEventList = new ArrayList<>();
        in.readTypedList(tripEventList, TripEvent.CREATOR);
    }

    /**
     * Reverses the NaN substitution in writeToParcel: a NaN read back becomes null, and any other
     * double is boxed.
     */
    private static Double readCoordinate(Parcel in)
    {
        double value = in.readDouble();
        return Double.isNaN(value) ? null : value;
    }

    public long getId()
    {
        return id;
    }

    public double getDistance()
    {
        return distance;
    }

    public DateTime getEndLocalTimestamp()
    {
        return endLocalTimestamp;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    public Double[] getEndPosition()
    {
        return endPosition;
    }

    public double getMaxSpeed()
    {
        return maxSpeed;
    }

    public int getNumberOfDriverBehaviourExceptions()
    {
        return numberOfDriverBehaviourExceptions;
    }

    public int getNumberOfExceptions()
    {
        return numberOfExceptions;
    }

    public DateTime getStartLocalTimestamp()
    {
        return startLocalTimestamp;
    }

    public String getStartLocation()
    {
        return startLocation;
    }

    public Double[] getStartPosition()
    {
        return startPosition;
    }

    public boolean isBusiness()
    {
        return isBusiness;
    }

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsBusiness(Boolean isBusiness)
    {
        this.isBusiness = isBusiness;
    }

    public String getSourceKey()
    {
        return sourceKey;
    }

    public String getDuration()
    {
        return duration;
    }

    public int getDurationMinutes()
    {
        return  this.durationMinutes;
    }

    public int getDurationInMinutes() { return durationInMinutes; }

    public int getDurationSeconds()
    {
        return durationSeconds;
    }

    public List<TripEvent> getTripEventList()
    {
        return tripEventList;
    }

    /**
     * Formats with the default locale's number format, its default grouping and at most one
     * fraction digit. For example, 88.36 gives "88.4" and 88.0 gives "88".
     */
    public String formatedSpeed()
    {
        DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setMaximumFractionDigits(1);

        return nf.format(maxSpeed);
    }

    /**
     * Turns grouping off and shows exactly DISTANCE_DIGITS decimals with half-up rounding in the
     * default locale. For example, 7 gives "7.00" and 1234.567 gives "1234.57", with a point or
     * comma as the locale's decimal separator.
     */
    public String formatedDistance()
    {
        DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(DISTANCE_DIGITS);
        nf.setMinimumFractionDigits(DISTANCE_DIGITS);
        nf.setRoundingMode(RoundingMode.HALF_UP);

        return nf.format(distance);
    }

    /**
     * Builds an "HH:MM" string from durationInMinutes alone, padding each part to two digits. For
     * example, 135 gives 2 hours and 15 minutes, so "02:15". A value of 45 skips the branch and
     * gives "00:45". Hours of 100 or more are neither padded nor capped.
     */
    public String formatedDuration()
    {
        int hours = 0;
        int minutes = durationInMinutes;

        if (durationInMinutes >= 60)
        {
            hours = durationInMinutes / 60;
            minutes = durationInMinutes - (hours * 60);
        }

        String hourString = (hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours));
        String minutesString = (minutes < 10 ? "0" + minutes : String.valueOf(minutes));

        return hourString + ":" + minutesString;
    }

    /**
     * Returns a compact duration with the numbers in bold. 125 minutes gives "2h5" with "2" and
     * "5" bold, 120 gives "2h", and 45 gives "45 min" with "45" bold.
     */
    public SpannableString styledDuration()
    {
        SpannableString string;
        if (durationInMinutes >= 60)
        {
            int hours, minutes;
            hours = durationInMinutes / 60;
            minutes = durationInMinutes - (hours * 60);
            if (minutes > 0)
            {
                String prefix = String.valueOf(hours);
                String suffix = String.valueOf(minutes);
                string = new SpannableString(prefix + "h" + suffix);
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), 0);
                // The second span starts one past the prefix so it skips the "h" and covers only
                // the minute digits. In "2h5" it spans index 2 to 3.
                string.setSpan(new StyleSpan(Typeface.BOLD), prefix.length() + 1, prefix.length() + 1 + suffix.length(), 0);
            } else
            {
                String prefix = String.valueOf(hours);
                string = new SpannableString(prefix + "h");
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), 0);
            }
        } else
        {
            String prefix = String.valueOf(durationInMinutes);
            string = new SpannableString(prefix + " min");
            string.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), 0);
        }

        return string;
    }

    /**
     * Rounds down to whole kilometres. For example, 12.9 shows "12 km" with "12" bold, and 0.8
     * shows "0 km".
     */
    public SpannableString styledDistance()
    {
        int distanceInt = (int) Math.floor(distance);
        String distanceStr = String.valueOf(distanceInt);

        SpannableString spannable = new SpannableString(distanceStr + " km");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, distanceStr.length(), 0);

        return spannable;
    }

    /**
     * The list is a copy, not a view, so removals during thinning leave the list from
     * getTotalPositionsList untouched.
     */
    private List<Double[]> getShortenedPositionsList()
    {
        if (shortenedPositionsList == null)
            shortenedPositionsList = new LinkedList<>(getTotalPositionsList());

        return shortenedPositionsList;
    }

    /**
     * @return A list containing all the points from start (included) to end (included).
     */
    public List<Double[]> getTotalPositionsList()
    {
        // The entries are the same array objects as startPosition, the event positions and
        // endPosition, not copies. Pairs with a null coordinate are skipped, so every entry holds
        // two non-null values.
        if (totalPositionsList == null)
        {
            totalPositionsList = new LinkedList<>();

            // Add first point.
            if (startPosition[0] != null && startPosition[1] != null)
                totalPositionsList.add(startPosition);

            // Add intermediary points.
            if (tripEventList != null)
            {
                for (TripEvent tripEvent : tripEventList)
                {
                    if (tripEvent.getPosition() != null && tripEvent.getPosition()[0] != null && tripEvent.getPosition()[1] != null)
                        totalPositionsList.add(tripEvent.getPosition());
                }
            }

            // Add last point.
            if (endPosition[0] != null && endPosition[1] != null)
                totalPositionsList.add(endPosition);
        }

        return totalPositionsList;
    }

    /**
     * Collects the events whose position has both coordinates, whatever their exception code.
     * Returns an empty list when tripEventList is null.
     */
    public ArrayList<TripEvent> getExceptions()
    {
        ArrayList<TripEvent> l = new ArrayList<>();

        if (tripEventList != null)
        {
            for (TripEvent tripEvent : tripEventList)
            {
                if (tripEvent.getPosition() != null && tripEvent.getPosition()[0] != null && tripEvent.getPosition()[1] != null)
                    l.add(tripEvent);
            }
        }

        return l;
    }

    /**
     * With fewer than two usable points, the URL carries only size, sensor, key and a fixed zoom,
     * with no markers or path. Otherwise it adds a start and an end marker for each endpoint that
     * has a non-null, non-zero coordinate, and then the path.
     */
    public String getGoogleStaticMapsUrl(int width, int height, String googleStaticMapsApiKey)
    {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append("http://maps.google.com/maps/api/staticmap?");

        urlBuilder.append("size=");
        urlBuilder.append(width);
        urlBuilder.append("x");
        urlBuilder.append(height);

        urlBuilder.append("&sensor=false");

        urlBuilder.append("&key=" + googleStaticMapsApiKey);

        if (getTotalPositionsList().size() < 2)
        {
            urlBuilder.append("&zoom=");

            int mapZoom = 2;
            urlBuilder.append(mapZoom);
            return urlBuilder.toString();
        }

        // A marker is added when either coordinate is present and non-zero. Index 1 is written
        // before index 0, the same order getPath uses.
        if ((startPosition[1] != null && startPosition[1] != 0) || (startPosition[0] != null && startPosition[0] != 0))
        {
            urlBuilder.append("&markers=");
            urlBuilder.append("icon:https://assets.example/TenantAssets/Customer/ic_map_start_marker.png");
            urlBuilder.append("%7C");
            urlBuilder.append(startPosition[1]);
            urlBuilder.append(",");
            urlBuilder.append(startPosition[0]);
        }

        if ((endPosition[1] != null && endPosition[1] != 0) || (endPosition[0] != null && endPosition[0] != 0))
        {
            urlBuilder.append("&markers=");
            urlBuilder.append("icon:https://assets.example/TenantAssets/Customer/ic_map_end_marker_web.png");
            urlBuilder.append("%7C");
            urlBuilder.append(endPosition[1]);
            urlBuilder.append(",");
            urlBuilder.append(endPosition[0]);
        }

        /**
         * Thin out the path points as long as the url would reach 8192 characters.
         */
        String path = getPath();
        // Makes up to five checks. The full path is tried first, and each failed check thins the
        // cached list and rebuilds the path. If the fifth check also fails, the loop thins once
        // more and ends, and the URL is returned with no path at all.
        for (int i = 0; i < 5; i++)
        {
            if (urlBuilder.length() + path.length() < (8192))
            {
                urlBuilder.append(path);
                break;
            } else
            {
                path = getShortenedPath();
            }
        }

        return urlBuilder.toString();
    }

    /**
     * Joins every cached shortened point as "index1,index0" after a fixed style prefix, separating
     * the points with %7C, the URL-encoded "|". For example, points (4,50) and (5,51) end the path
     * with "50.0,4.0%7C51.0,5.0". The entries come from getTotalPositionsList, so no null
     * coordinate reaches Double.toString.
     */
    private String getPath()
    {
        String path = "&path=color:0x092c82ff%7Cweight:4%7C";

        for (int i = 0; i < getShortenedPositionsList().size(); i++)
        {
            path += Double.toString(getShortenedPositionsList().get(i)[1]);
            path += ",";
            path += Double.toString(getShortenedPositionsList().get(i)[0]);

            if (i < (getShortenedPositionsList().size() - 1))
                path += "%7C";
        }

        return path;
    }

    private String getShortenedPath()
    {
        // Removes in place while the index keeps advancing, so the elements shift after each
        // removal. The last point is never removed. For example, 8 points become 6, losing the
        // original indexes 1 and 4.
        for (int i = 0; i < getShortenedPositionsList().size() - 1; i++)
        {
            if (i % 2 == 1)
                getShortenedPositionsList().remove(i);
        }
        return getPath();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match Trip(Parcel). Null coordinates are written as NaN, so they return
        // as null and are still dropped by the null checks in getTotalPositionsList.
        dest.writeLong(id);
        dest.writeDouble(distance);
        dest.writeLong(endLocalTimestamp.getMillis());
        dest.writeString(endLocation);
        dest.writeDouble(endPosition[0] != null ? endPosition[0] : Double.NaN);
        dest.writeDouble(endPosition[1] != null ? endPosition[1] : Double.NaN);
        dest.writeDouble(maxSpeed);
        dest.writeInt(numberOfDriverBehaviourExceptions);
        dest.writeInt(numberOfExceptions);
        dest.writeLong(startLocalTimestamp.getMillis());
        dest.writeString(startLocation);
        dest.writeDouble(startPosition[0] != null ? startPosition[0] : Double.NaN);
        dest.writeDouble(startPosition[1] != null ? startPosition[1] : Double.NaN);
        dest.writeByte((byte) (isBusiness ? 1 : 0));
        dest.writeString(sourceKey);
        dest.writeString(duration);
        dest.writeInt(durationMinutes);
        dest.writeInt(durationInMinutes);
        dest.writeInt(durationSeconds);
        dest.writeTypedList(tripEventList);
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android looks up this field to unparcel a Trip. It delegates to the private Trip(Parcel)
     * constructor.
     */
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>()
    {
        public Trip createFromParcel(Parcel in)
        {
            return new Trip(in);
        }

        public Trip[] newArray(int size)
        {
            return new Trip[size];
        }
    };

    /**
     * Changes the trips it is given, including ones it then drops. A trip with at least two points
     * gets its first and last point as start and end. These are its own endpoints when they have
     * coordinates, and otherwise the first or last event position. A trip with fewer points keeps
     * its positions and is not dropped for that reason alone.
     */
    public static ArrayList<Trip> filterTrips(List<Trip> trips)
    {
        ArrayList<Trip> filteredTrips = new ArrayList<>();
        for (Trip trip : trips)
        {
            // Building the list here also caches it on the trip, so later map calls use these same
            // points.
            List<Double[]> positions = trip.getTotalPositionsList();

            if (positions.size() >= 2)
            {
                trip.startPosition = positions.get(0);
                trip.endPosition = positions.get(positions.size() - 1);
            }

            // 0.1f widens to a double slightly above 0.1. A trip of exactly 0.1 is therefore
            // dropped along with one of 0.09, while 0.11 is kept.
            if (trip.startLocalTimestamp == null || trip.endLocalTimestamp == null || trip.distance < 0.1f)
                continue;

            filteredTrips.add(trip);
        }

        return filteredTrips;
    }
}
