/*
 * Stores and queries trips, their events and MOT report records for an Android app in a local
 * SQLite database through ORMLite. The helper builds the schema on first open and moves older
 * schemas forward in onUpgrade using version thresholds and raw SQL scripts. It caches one DAO per
 * entity, fetched lazily on first use. A trip owns events and one MOTReport, which owns requests,
 * static map reports and aircraft reports; the create, join and delete paths write these linked
 * rows in a set order. Most methods catch database errors, log them and return null, an empty
 * list, false or 0 instead of throwing.
 */
package com.veldevan.mhub.dal;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldevan.common.models.EventType;
import com.veldevan.mhub.R;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.RequestType;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTLocation;
import com.veldevan.mhub.models.MOTReport;
import com.veldevan.mhub.models.MOTRequest;
import com.veldevan.mhub.models.MOTStaticMapReport;
import com.veldevan.mhub.models.Trip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class SDDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "SDDatabaseHelper";

    private static final String DATABASE_NAME = "SmartDrive.db";
    /**
     * Raising this number makes Android call onUpgrade with the stored version. Each new version
     * needs its own "oldVersion < N" block there, or existing installs keep the old schema.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Kept so that onUpgrade can open the raw SQL migration scripts through the context's
     * resources.
     */
    private Context mContext;

    /**
     * Each DAO field starts null and is filled by its getter on first use, so later calls reuse
     * the same DAO instance.
     */
    private Dao<Trip, Integer> mTripDao = null;
    private Dao<Event, Integer> mEventDao = null;
    private Dao<MOTRequest, Integer> mMOTRequests = null;
    private Dao<MOTReport, Integer> mMOTReport = null;
    private Dao<MOTStaticMapReport, Integer> mMOTStaticMapReport = null;
    private Dao<MOTAircraftReport, Integer> mMOTAircraftReport = null;

    public SDDatabaseHelper(Context context) {
        // The raw ormlite_config resource is passed to ORMLite as a table configuration file, so
        // DAOs are built from that file rather than only from annotations on the model classes.
        super(context, DATABASE_NAME, null, DATABASE_VERSION,
                R.raw.ormlite_config);
        mContext = context;
    }

    /**
     * Runs only when no database file exists yet. It creates all seven tables at the current
     * schema, so no migration script runs on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, MOTLocation.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, MOTStaticMapReport.class);
            TableUtils.createTable(connectionSource, MOTAircraftReport.class);
            TableUtils.createTable(connectionSource, Trip.class);
            TableUtils.createTable(connectionSource, MOTReport.class);
            TableUtils.createTable(connectionSource, MOTRequest.class);
        } catch (SQLException e) {
            Log.e(SDDatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrowing makes opening the database fail outright rather than leaving a half-built
            // schema in use.
            throw new RuntimeException(e);
        }
    }

    /**
     * The blocks are not exclusive: every block whose threshold is above oldVersion runs, in file
     * order. For example, oldVersion 8 skips the blocks up to "< 7" and then runs the v8_to_v9
     * through v13_to_v14 scripts in sequence. Their order matters, because each script expects the
     * schema left by the one before it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 3) {
                TableUtils.dropTable(connectionSource, Trip.class, true);
                TableUtils.createTable(connectionSource, Trip.class);
            }
            // This block matches version 3 exactly. Installs below 3 instead get the Trip table
            // rebuilt above and skip this Event table rebuild.
            if (oldVersion == 3) {
                TableUtils.dropTable(connectionSource, Event.class, true);
                TableUtils.createTable(connectionSource, Event.class);
            }
            if (oldVersion < 5) {
                // The script is split into statements and run one by one by
                // readAndExecuteSQLScript.
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v4_to_v5);
            }
            if (oldVersion < 6) {
                // Version 6 adds the MOT tables. They are created before the v5_to_v6 script runs,
                // so that script can refer to them.
                TableUtils.createTable(connectionSource, MOTLocation.class);
                TableUtils.createTable(connectionSource, MOTRequest.class);

                TableUtils.createTable(connectionSource, MOTStaticMapReport.class);
                TableUtils.createTable(connectionSource, MOTAircraftReport.class);
                TableUtils.createTable(connectionSource, MOTReport.class);

                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v5_to_v6);
            }
            if (oldVersion < 7) {
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v6_to_v7);
            }
            if (oldVersion < 9) {
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v8_to_v9);
            }
            if (oldVersion < 10)
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v9_to_v10);
            if (oldVersion < 11)
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v10_to_v11);
            if (oldVersion < 12) {
                // After the script has run, each existing trip gets a freshly generated random
                // UUID as its portalId and is written back one at a time through updateTrip.
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v11_to_v12);
                List<Trip> trips = getAllTrips();
                for (Trip trip : trips) {
                    trip.portalId = UUID.randomUUID().toString();
                    updateTrip(trip);
                }
            }
            if (oldVersion < 13) {
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v12_to_v13);
            }
            if (oldVersion < 14) {
                readAndExecuteSQLScript(database, mContext, R.raw.migrate_v13_to_v14);
            }
        } catch (SQLException e) {
            Log.e(SDDatabaseHelper.class.getName(), "Failed to upgrade database", e);
            // Only SQLException is caught here. A RuntimeException from a failed script read
            // passes straight through, and both cases abort the upgrade.
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the raw resource as text in the platform default charset and hands a line reader to
     * executeSQLScript. An IOException while reading is rethrown unchecked, so a failed migration
     * stops the upgrade.
     */
    private void readAndExecuteSQLScript(SQLiteDatabase db, Context context, Integer resourceId) {
        Resources resources = context.getResources();

        try {
            InputStream inputStream = resources.openRawResource(resourceId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            executeSQLScript(db, bufferedReader);
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            throw new RuntimeException("Unable to read SQL script", e);
        }
    }

    /**
     * Statements may span several lines. Lines, each with a newline appended, accumulate until a
     * line ends exactly with ";", and then that whole block runs as one execSQL call. For example,
     * "CREATE TABLE t (" followed by "a INTEGER);" becomes a single statement. A line with a space
     * after its semicolon does not end a statement, and text after the last line ending in ";" is
     * never executed.
     */
    private void executeSQLScript(SQLiteDatabase db, BufferedReader reader) throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            statement.append(line).append("\n");
            if (line.endsWith(";")) {
                db.execSQL(statement.toString());
                statement = new StringBuilder();
            }
        }
    }

    /**
     * Clears the cached Trip and Event DAOs, so getTripDao and getEventDao fetch them again on the
     * next call.
     */
    @Override
    public void close() {
        super.close();
        mTripDao = null;
        mEventDao = null;
    }

    /**
     * Unlike most methods here, the DAO getters let SQLException propagate to the caller.
     */
    public Dao<Trip, Integer> getTripDao() throws SQLException {
        if (mTripDao == null) {
            mTripDao = getDao(Trip.class);
        }
        return mTripDao;
    }

    /**
     * Returns every trip, finished or not, in no set order. Returns null rather than an empty list
     * on a database error.
     */
    public List<Trip> getAllTrips() {
        try {
            return getTripDao().queryForAll();
        } catch (Exception e) {
            Timber.e("Database error" + e);
            return null;
        }
    }

    /**
     * A trip counts as finished once its tripEnd foreign key is set. The results are sorted by id
     * descending, so the trip with the highest id comes first. Returns an empty list when nothing
     * matches and null on error.
     */
    public List<Trip> getAllFinishedTrips() {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            tripQb.where().isNotNull("tripEnd_id");

            tripQb.orderBy("id", false);

            List<Trip> trips = tripQb.query();
            if (trips == null)
                trips = new ArrayList<Trip>();
            return trips;
        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
            return null;
        }
    }

    public List<Trip> getAllFinishedTripsRecorderWithSerialNumber(String serialNumber) {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            // The serial number is used as a LIKE pattern. Without "%" or "_" it matches only that
            // exact value, and with wildcards it can match several units.
            tripQb.where().isNotNull("tripEnd_id").and().like("unitSerialNumber", serialNumber);

            // The serial sort groups the trips of each matching unit together; inside each group
            // the trip with the highest id comes first.
            tripQb.orderBy("unitSerialNumber", false);
            tripQb.orderBy("id", false);

            List<Trip> trips = tripQb.query();
            if (trips == null)
                trips = new ArrayList<Trip>();
            return trips;
        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
            // On error this returns an empty list, whereas getAllFinishedTrips returns null.
            return new ArrayList<Trip>();
        }
    }

    public List<Trip> getAllFinishedAndUnsentTrips() {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            // Selects finished trips whose status is anything other than DELIVERED, including
            // FAILED_TO_SEND.
            tripQb.where().isNotNull("tripEnd_id").and().ne("status", EventStatus.DELIVERED);

            tripQb.orderBy("id", false);

            List<Trip> trips = tripQb.query();
            if (trips == null)
                trips = new ArrayList<Trip>();
            return trips;
        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
            return null;
        }
    }

    public List<Trip> getAllDeliveredTrips() {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            // Complements getAllFinishedAndUnsentTrips: together they cover every finished trip.
            // On error it returns an empty list.
            tripQb.where().isNotNull("tripEnd_id").and().eq("status", EventStatus.DELIVERED);

            tripQb.orderBy("id", false);

            List<Trip> trips = tripQb.query();
            if (trips == null)
                trips = new ArrayList<Trip>();
            return trips;
        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
            return new ArrayList<Trip>();
        }
    }

    /**
     * Trips with no tripEnd set yet, in no set order. Returns null on error.
     */
    public List<Trip> getAllUnfinishedTrips() {
        try {
            Dao<Trip, Integer> dao = getTripDao();
            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();
            tripQb.where().isNull("tripEnd_id");

            return tripQb.query();
        } catch (Exception e) {
            Timber.e("Database error" + e);
            return null;
        }
    }

    /**
     * The MOTReport is saved first so that it has a generated id when the trip row stores its
     * foreign key. Then the trip is created and given an empty events collection, so callers can
     * add events to it. The report is written again at the end, after the trip has its own id.
     * Errors are logged and the method returns without signalling failure.
     */
    public void createTrip(Trip trip) {
        try {
            MOTReport motReport = new MOTReport(trip);
            saveMOTReport(motReport);
            trip.motReport = motReport;
            Dao<Trip, Integer> dao = getTripDao();
            dao.create(trip);
            dao.assignEmptyForeignCollection(trip, "events");
            updateMOTReport(motReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Loads all events of the trip sorted by timestamp, newest first, and returns the first one.
     * Returns null when the trip has no events or the query fails.
     */
    public Event getTripsLastPosition(Trip trip) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            QueryBuilder<Event, Integer> eventsQB = dao.queryBuilder();

            eventsQB.where().eq("trip_id", trip);
            eventsQB.orderBy("timestamp", false);

            List<Event> events = eventsQB.query();
            if (events.size() > 0)
                return events.get(0);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns null if no trip has this id or the query fails.
     */
    public Trip getTripWithId(int tripId) {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            tripQb.where().eq("id", tripId);

            List<Trip> trips = tripQb.query();
            if (trips.size() > 0)
                return trips.get(0);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Merges secondTrip into firstTrip, and does nothing unless both trips and both tripEnd events
     * exist. The straight-line gap from the first trip's end to the second trip's start is added
     * to the first distance, and then the second trip's own distance. Location.distanceTo returns
     * metres, so dividing by 1000 adds kilometres: a 2500 m gap adds 2.5.
     */
    public void joinTrips(Trip firstTrip, Trip secondTrip) {
        if ((firstTrip != null) && (secondTrip != null)) {
            if ((firstTrip.tripEnd != null) && (secondTrip.tripEnd != null)) {
                Location firstEnd = new Location("firstEnd");
                firstEnd.setLatitude(firstTrip.tripEnd.latitude);
                firstEnd.setLongitude(firstTrip.tripEnd.longitude);

                Location secondStart = new Location("secondStart");
                secondStart.setLatitude(secondTrip.tripStart.latitude);
                secondStart.setLongitude(secondTrip.tripStart.longitude);

                firstTrip.distance += firstEnd.distanceTo(secondStart) / 1000;

                firstTrip.distance += secondTrip.distance;

                // The first trip's old end is no longer an end point, so it becomes an ordinary
                // position before the second trip's events are attached.
                firstTrip.tripEnd.type = EventType.RegularPosition;
                updateEvent(firstTrip.tripEnd);

                firstTrip.maxSpeed = Math.max(firstTrip.maxSpeed, secondTrip.maxSpeed);

                // Each event of the second trip is moved to the first trip. Its startup marker
                // turns into a regular position, and its shutdown event becomes the merged trip's
                // new end. Every event is saved individually.
                for (Event evt : secondTrip.events) {
                    evt.trip = firstTrip;//to change the foreign object
                    if (evt.type.equals(EventType.TripStartup)) {
                        evt.type = EventType.RegularPosition;
                    } else if (evt.type.equals(EventType.TripShutdown)) {
                        firstTrip.tripEnd = evt;
                    }
                    updateEvent(evt);
                }
                // The second trip's static map and aircraft reports are pointed at the first
                // trip's MOTReport and added to its collections, so they follow the merged trip.
                for (MOTStaticMapReport motReport : secondTrip.motReport.staticMapReports) {
                    motReport.report = firstTrip.motReport;
                    firstTrip.motReport.staticMapReports.add(motReport);
                    updateMOTStaticMapReport(motReport);
                }
                for (MOTAircraftReport motReport : secondTrip.motReport.aircraftReports) {
                    motReport.report = firstTrip.motReport;
                    firstTrip.motReport.aircraftReports.add(motReport);
                    updateMOTAircraftReport(motReport);
                }
                // The first trip is saved with its new distance, max speed and end event, and the
                // second trip is then removed through deleteTrip.
                updateTrip(firstTrip);
                deleteTrip(secondTrip);
            }
        }
    }

    /**
     * Deletes child rows before the trip row. It removes each event in the trip's events
     * collection, then the MOTReport with all of its children, and then the trip itself. A null
     * trip is ignored, and errors are logged.
     */
    public void deleteTrip(Trip trip) {
        if (trip != null) {
            try {
                if (trip.events != null) {
                    for (Event evt : trip.events) {
                        deleteEvent(evt);
                    }
                }

                deleteMOTReport(trip.motReport);

                Dao<Trip, Integer> dao = getTripDao();
                if (dao != null)
                    dao.delete(trip);
            }
            catch (Exception ex) {
                Timber.e("Error on erasing trip from db: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Only finished trips are checked, so an unfinished trip with no events is kept. Each empty
     * trip goes through deleteTrip, so its MOT report rows are removed too.
     */
    public void deleteTripsWithNoEvents() {
        List<Trip> finishedTrips = getAllFinishedTrips();
        for (Trip trip : finishedTrips) {
            if (trip.events.size() == 0) {
                deleteTrip(trip);
            }
        }
    }

    /**
     * A DeleteBuilder without a where clause deletes every row of the Trip table. Events and MOT
     * rows are not touched by this call.
     */
    public void deleteAllTrips(){
        try {
            Dao<Trip, Integer> dao = getTripDao();
            DeleteBuilder<Trip, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.delete();
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void updateTrip(Trip trip) {
        try {
            Dao<Trip, Integer> dao = getTripDao();
            dao.update(trip);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Finished trips whose status is FAILED_TO_SEND, highest id first. Returns null on error.
     */
    public List<Trip> getAllFailedTrips() {
        try {
            Dao<Trip, Integer> dao = getTripDao();

            QueryBuilder<Trip, Integer> tripQb = dao.queryBuilder();

            tripQb.where().isNotNull("tripEnd_id").and().eq("status", EventStatus.FAILED_TO_SEND);

            tripQb.orderBy("id", false);

            List<Trip> trips = tripQb.query();
            if (trips == null)
                trips = new ArrayList<Trip>();
            return trips;
        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
            return null;
        }
    }

    /**
     * Collects each distinct unitSerialNumber found in the Trips table, taking the first column of
     * every raw result row. On error the list holds whatever was read before the failure, possibly
     * nothing.
     */
    public List<String> getVehicleList(){
        List<String> vehicles = new ArrayList<String>();
        try {
            Dao<Trip, Integer> dao = getTripDao();
            GenericRawResults<String[]> results = dao.queryRaw("SELECT DISTINCT unitSerialNumber FROM Trips");
            for (String[] resultArray : results) {
                vehicles.add(resultArray[0]);
            }
            Log.i(TAG, "result:" + results);

        } catch (Exception ex) {
            Timber.e("Database error" + ex.getMessage());
        }
        return vehicles;
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (mEventDao == null) {
            mEventDao = getDao(Event.class);
        }

        return mEventDao;
    }

    /**
     * Inserts a new event row. An error is only logged, so the caller cannot tell whether the
     * insert happened.
     */
    public void saveEvent(Event event) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            dao.create(event);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void deleteEvent(Event event) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            dao.delete(event);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Writes every mapped field of the event back to its row by id; joinTrips relies on this to
     * move events to another trip.
     */
    public void updateEvent(Event event) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            dao.update(event);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Looks for any event of the trip whose status differs from the given one and returns true if
     * none exist. A trip with no events therefore yields true. For example, statuses DELIVERED,
     * DELIVERED, FAILED_TO_SEND checked against DELIVERED find one row and give false. A query
     * error also gives false.
     */
    public boolean allTripEventsAreWithStatus(Trip trip, EventStatus status) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> eventQb = dao.queryBuilder();
            eventQb.where().eq("trip_id", trip.id).and().ne("status", status);
            List<Event> events = eventQb.query();
            if (events.size() == 0)
                return true;
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true as soon as the query finds one or more events of this trip with the given
     * status, and false when there are none or the query fails.
     */
    public boolean atLeastOneEventInTripIsWithStatus(Trip trip, EventStatus status) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> eventQb = dao.queryBuilder();
            eventQb.where().eq("trip_id", trip.id).and().eq("status", status).queryForFirst();
            List<Event> events = eventQb.query();
            if (events.size() > 0)
                return true;
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Events without a trip are excluded. The rest are sorted by timestamp ascending, so the
     * oldest comes first. Returns null on error.
     */
    public List<Event> getAllEventsWithStatus(EventStatus status) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> eventQb = dao.queryBuilder();
            eventQb.where().eq("status", status).and().isNotNull("trip_id");
            eventQb.orderBy("timestamp", true);
            return eventQb.query();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Every event of the trip not yet DELIVERED, oldest first. Returns null on error.
     */
    public List<Event> getAllUnsentEventsForTrip(Trip trip) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> eventQb = dao.queryBuilder();
            eventQb.where().eq("trip_id", trip.id).and().ne("status", EventStatus.DELIVERED);
            eventQb.orderBy("timestamp", true);
            return eventQb.query();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
            return null;
        }
    }

    /**
     * All events of the trip, oldest first. Returns null on error.
     */
    public List<Event> getAllEventsForTrip(Trip trip) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> eventQb = dao.queryBuilder();
            eventQb.where().eq("trip_id", trip.id);
            eventQb.orderBy("timestamp", true);
            return eventQb.query();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
            return null;
        }
    }

    /**
     * A single bulk UPDATE across all trips. Events with no trip keep their status even when it
     * equals oldStatus.
     */
    public void updateEventStatus(EventStatus oldStatus, EventStatus newStatus) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            UpdateBuilder<Event, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("status", oldStatus).and().isNotNull("trip_id");
            updateBuilder.updateColumnValue("status", newStatus);
            updateBuilder.update();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    /**
     * Like updateEventStatus, but limited to one trip's events.
     */
    public void updateSingleTripEventStatus(Trip trip, EventStatus oldStatus, EventStatus newStatus) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            UpdateBuilder<Event, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("status", oldStatus).and().eq("trip_id", trip.id);
            updateBuilder.updateColumnValue("status", newStatus);
            updateBuilder.update();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    /**
     * Sets the status of every event of the trip, whatever status each had before.
     */
    public void updateSingleTripEventStatus(Trip trip, EventStatus newStatus) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            UpdateBuilder<Event, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("trip_id", trip.id);
            updateBuilder.updateColumnValue("status", newStatus);
            updateBuilder.update();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    public void updateEventLocation(int eventId, String location) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            UpdateBuilder<Event, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("id", eventId);
            // SelectArg binds the location as a query argument rather than pasting it into the SQL
            // text, so quotes in the string cannot break the statement.
            updateBuilder.updateColumnValue("location", new SelectArg(location));
            updateBuilder.update();
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    /**
     * Removes DELIVERED events of every trip, and those without a trip as well.
     */
    public void deleteDeliveredEvents() {
        try {
            Dao<Event, Integer> dao = getEventDao();

            DeleteBuilder<Event, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("status", EventStatus.DELIVERED);
            dao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    public void deleteAllEvents(){
        try {
            Dao<Event, Integer> dao = getEventDao();

            DeleteBuilder<Event, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.delete();
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Removes only the PendingEvent-type events of this trip; its other events stay.
     */
    public void deleteAllPendingEventsForTrip(Trip trip) {
        try {
            Dao<Event, Integer> dao = getEventDao();

            DeleteBuilder<Event, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("type", EventType.PendingEvent).and().eq("trip_id", trip.id);
            dao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Timber.e("Database error:" + e.getMessage());
        }
    }

    /**
     * Request DAO, created lazily like the other DAO getters; this one is private and is used only
     * by the request methods below.
     */
    private Dao<MOTRequest, Integer> getMOTRequestDao() throws SQLException {
        if (mMOTRequests == null)
            mMOTRequests = getDao(MOTRequest.class);

        return mMOTRequests;
    }

    public void saveMOTRequest(MOTRequest request) {
        try {
            Dao<MOTRequest, Integer> dao = getMOTRequestDao();
            dao.create(request);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void updateMOTRequest(MOTRequest request) {
        try {
            Dao<MOTRequest, Integer> dao = getMOTRequestDao();
            dao.update(request);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void deleteMOTRequest(MOTRequest request) {
        try {
            Dao<MOTRequest, Integer> dao = getMOTRequestDao();
            dao.delete(request);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Three public wrappers, each fixing one request type for getAllPendingMOTRequestsWithType.
     */
    public List<MOTRequest> getAllWaterAndRailwayRequests(MOTReport report) {
        return getAllPendingMOTRequestsWithType(RequestType.WaterAndRailway, report);
    }

    public List<MOTRequest> getAllPublicStopRequests(MOTReport report) {
        return getAllPendingMOTRequestsWithType(RequestType.Stop, report);
    }

    public List<MOTRequest> getAllAircraftRequests(MOTReport report) {
        return getAllPendingMOTRequestsWithType(RequestType.Aircraft, report);
    }

    /**
     * Pending means not in progress. Matching requests of the given type for this report are
     * returned sorted by id ascending, so the lowest id comes first. Returns null when the report
     * is null or the query fails.
     */
    private List<MOTRequest> getAllPendingMOTRequestsWithType(RequestType requestType,
                                                              MOTReport report) {
        if (report != null) {
            try {
                Dao<MOTRequest, Integer> dao = getMOTRequestDao();
                QueryBuilder<MOTRequest, Integer> qb = dao.queryBuilder();
                qb.where().eq("requestType", requestType).and().eq("report_id", report.id).and().eq("inProgress", false);
                qb.orderBy("id", true);
                return qb.query();
            } catch (Exception ex) {
                Timber.e("Database error:" + ex.getMessage());
            }
        }
        return null;
    }

    private Dao<MOTReport, Integer> getMOTReportDao() throws SQLException {
        if (mMOTReport == null)
            mMOTReport = getDao(MOTReport.class);

        return mMOTReport;
    }

    /**
     * After the insert the three child collections are set to empty foreign collections, so later
     * code can iterate them or add to them instead of finding them null.
     */
    public void saveMOTReport(MOTReport report) {
        try {
            Dao<MOTReport, Integer> dao = getMOTReportDao();
            dao.create(report);
            dao.assignEmptyForeignCollection(report, "requestBuffer");
            dao.assignEmptyForeignCollection(report, "aircraftReports");
            dao.assignEmptyForeignCollection(report, "staticMapReports");
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void updateMOTReport(MOTReport motReport) {
        try {
            Dao<MOTReport, Integer> dao = getMOTReportDao();
            dao.update(motReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Children are deleted before the report: aircraft reports, then static map reports, then
     * requests. Each null collection is skipped, and a null report is ignored.
     */
    private void deleteMOTReport(MOTReport motReport) {
        if (motReport != null) {
            try {
                if (motReport.aircraftReports != null) {
                    for (MOTAircraftReport acftReport : motReport.aircraftReports) {
                        deleteMOTAircraftReport(acftReport);
                    }
                }
                if (motReport.staticMapReports != null) {
                    for (MOTStaticMapReport mapReport : motReport.staticMapReports) {
                        deleteMOTStaticMapReport(mapReport);
                    }
                }
                if (motReport.requestBuffer != null) {
                    for (MOTRequest request : motReport.requestBuffer) {
                        deleteMOTRequest(request);
                    }
                }
                Dao<MOTReport, Integer> dao = getMOTReportDao();
                dao.delete(motReport);
            } catch (Exception ex) {
                Timber.e("Database error:" + ex.getMessage());
            }
        }
    }

    private Dao<MOTStaticMapReport, Integer> getMOTStaticMapReportDao() throws SQLException {
        if (mMOTStaticMapReport == null)
            mMOTStaticMapReport = getDao(MOTStaticMapReport.class);

        return mMOTStaticMapReport;
    }

    public void saveMOTStaticMapReport(MOTStaticMapReport mapReport) {
        try {
            Dao<MOTStaticMapReport, Integer> dao = getMOTStaticMapReportDao();
            dao.create(mapReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Private, because joinTrips uses it to repoint moved map reports at another MOT report.
     */
    private void updateMOTStaticMapReport(MOTStaticMapReport mapReport) {
        try {
            Dao<MOTStaticMapReport, Integer> dao = getMOTStaticMapReportDao();
            dao.update(mapReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void deleteMOTStaticMapReport(MOTStaticMapReport mapReport) {
        try {
            Dao<MOTStaticMapReport, Integer> dao = getMOTStaticMapReportDao();
            dao.delete(mapReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    private Dao<MOTAircraftReport, Integer> getMOTAircraftReportDao() throws SQLException {
        if (mMOTAircraftReport == null)
            mMOTAircraftReport = getDao(MOTAircraftReport.class);

        return mMOTAircraftReport;
    }

    public void saveMOTAircraftReport(MOTAircraftReport motReport) {
        try {
            Dao<MOTAircraftReport, Integer> dao = getMOTAircraftReportDao();
            dao.create(motReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    /**
     * Private for the same reason; joinTrips uses it when moving aircraft reports.
     */
    private void updateMOTAircraftReport(MOTAircraftReport motReport) {
        try {
            Dao<MOTAircraftReport, Integer> dao = getMOTAircraftReportDao();
            dao.update(motReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    public void deleteMOTAircraftReport(MOTAircraftReport motReport) {
        try {
            Dao<MOTAircraftReport, Integer> dao = getMOTAircraftReportDao();
            dao.delete(motReport);
        } catch (Exception ex) {
            Timber.e("Database error:" + ex.getMessage());
        }
    }

    //IT IS FOR DISTRACTIONS
    public void deleteDistractionEventWithId(int id, Trip trip) {
        // With a trip, the match is the distraction id within that trip. With a null trip, the
        // match is events of that distraction id that have no trip.
        try {
            Dao<Event, Integer> dao = getEventDao();
            DeleteBuilder<Event, Integer> deleteBuilder = dao.deleteBuilder();
            if (trip != null)
                deleteBuilder.where().eq("distractionEventId", id).and().eq("trip_id", trip.id);
            else
                deleteBuilder.where().eq("distractionEventId", id).and().isNull("trip_id");
            dao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Timber.e("deleteDistractionEventWithId Database error:" + e.getMessage());
        }
    }

    /**
     * Sorts by distractionEventId descending and reads the first row, which gives the highest
     * distraction id. For example, ids 3, 7 and 5 return 7. With a null trip all events are
     * searched. The result is 0 when no event matches or the query fails.
     */
    public int getLastDistractionId(Trip trip) {
        try {
            Dao<Event, Integer> dao = getEventDao();
            QueryBuilder<Event, Integer> qb = dao.queryBuilder();
            if (trip != null)
                qb.where().eq("trip_id", trip.id);
            qb.orderBy("distractionEventId", false);
            Event event = qb.queryForFirst();
            if (event != null)
                return event.distractionEventId;

        } catch (SQLException e) {
            Timber.e("Database error getLastDistractionId:" + e.getMessage());
        }
        return 0;
    }
}
