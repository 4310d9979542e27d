/*
 * Stores scanned beacons, user activities and the ActivityBeacon rows that link them in an SQLite
 * database through OrmLite. One shared instance is handed out by getHelper, which counts callers,
 * and close() releases the database only when every caller has closed. onCreate builds the three
 * tables, and onUpgrade replays numbered raw SQL migration scripts in order. The DAOs are created
 * on first use and cached until the real close. Most public methods catch database errors, log
 * them, and then return null, an empty list or the partly updated object instead of throwing.
 */
package com.veldevan.ibeacons.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldevan.ibeacons.R;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * CLASS for storing beacons and activities in DB
 */
public class IBDatabaseHelper extends OrmLiteSqliteOpenHelper
{
    private static final String TAG = "IBDatabaseHelper";
    private static final String DATABASE_NAME = "Beacons.db";
    /**
     * The upgrade chain in onUpgrade ends at the "< 11" branch, so raising this value needs a new
     * branch and a migrate script to match.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * 1000 * 60 * 20 = 1,200,000 ms, the look-back window used by
     * getCustomUserActivitiesWithLastNotifiedFilter.
     */
    private static final long MILLIS_IN_TWENTY_MINUTES =  1000 * 60 * 20;
    private static IBDatabaseHelper mInstance = null;
    /**
     * Counts getHelper calls that have not yet been matched by close(); the real close happens
     * only when it drops to zero.
     */
    private static final AtomicInteger mUsageCounter = new AtomicInteger(0);
    /**
     * Kept for the life of the instance so onUpgrade can open the raw migration scripts.
     */
    private Context mContext;

    //Data access objects
    private Dao<ScpBeacon, Integer> mBeaconDao = null;
    private Dao<UserActivity, Integer> mUserActivityDao = null;
    private Dao<ActivityBeacon, Integer> mActivityBeaconDao = null;

    private IBDatabaseHelper(Context context)
    {
        // The config resource lets OrmLite read the table layouts from the generated file rather
        // than building them from the classes.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config_beacons);
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. Every call
     * increments the counter, even when it reuses the instance. Example: two getHelper calls give
     * a count of 2; the first close() brings it to 1 and leaves the database open; the second
     * brings it to 0 and really closes it.
     */
    public static synchronized IBDatabaseHelper getHelper(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new IBDatabaseHelper(context);
        }
        mUsageCounter.incrementAndGet();

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        // On failure the exception is rethrown unchecked, so opening the database fails rather
        // than going on without tables.
        try
        {
            /* Creating the tables on first time launching the app */
            TableUtils.createTable(connectionSource, ScpBeacon.class);
            TableUtils.createTable(connectionSource, UserActivity.class);
            TableUtils.createTable(connectionSource, ActivityBeacon.class);
        }
        catch (SQLException e)
        {
            Log.e(IBDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
            // These are separate ifs rather than else-ifs so an old database runs every later
            // script in order. Example: oldVersion 8 runs migrate_to_v9, v10 and v11 in turn.
            // newVersion is not consulted.
            if(oldVersion < 2)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v2);
            }
            if(oldVersion < 3)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v3);
            }
            if(oldVersion < 4)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v4);
            }
            if(oldVersion < 5)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v5);
            }
            if(oldVersion < 6)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v6);
            }
            if(oldVersion < 7)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v7);
            }
            if(oldVersion < 8)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v8);
            }
            if(oldVersion < 9)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v9);
            }
            if(oldVersion < 10)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v10);
            }
            if(oldVersion < 11)
            {
                readAndExecuteSQLScript(sqLiteDatabase, mContext, R.raw.migrate_to_v11);
            }
        }
        catch (Exception exception)
        {
            // This also catches the RuntimeException from readAndExecuteSQLScript when a script
            // cannot be read, and rethrows it so the upgrade fails.
            Timber.e("Failed to upgrade database: %s", exception.toString());
            throw new RuntimeException(exception);
        }
    }

    /**
     * Opens the raw resource as text and hands the reader to executeSQLScript. A read failure
     * becomes an unchecked exception and ends the upgrade.
     */
    private void readAndExecuteSQLScript(SQLiteDatabase db, Context ctx, Integer scriptFile)
    {
        Resources resources = ctx.getResources();

        try
        {
            InputStream inputStream = resources.openRawResource(scriptFile);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            executeSQLScript(db, bufferedReader);
            bufferedReader.close();
            inputReader.close();
            inputStream.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to read SQL script", e);
        }
    }

    /**
     * Builds one statement from consecutive lines until a line ends with ";", runs it, then starts
     * a new one. A line with spaces after the semicolon does not count as an end, so "ALTER ...; "
     * keeps collecting lines. Text after the last terminated line is never run.
     */
    private void executeSQLScript(SQLiteDatabase db, BufferedReader reader) throws IOException
    {
        String line;
        StringBuilder statement = new StringBuilder();
        while ((line = reader.readLine()) != null)
        {
            statement.append(line);
            statement.append("\n");
            if (line.endsWith(";"))
            {
                try
                {
                    db.execSQL(statement.toString());
                }
                catch (SQLiteException e)
                {
                    // A failing statement is only logged, so the script goes on with its remaining
                    // statements and the upgrade still counts as done.
                    Timber.w("Executing SQL Script failed: %s", e.getMessage());
                }
                statement = new StringBuilder();
            }
        }
    }

    @Override
    public void close()
    {
        // Only the call that brings the count to zero closes the database and drops the cached
        // DAOs.
        if (mUsageCounter.decrementAndGet() == 0)
        {
            super.close();
            mActivityBeaconDao = null;
            mBeaconDao = null;
            mUserActivityDao = null;
            /* Setting the static instance to null when it is really closed */
            mInstance = null;
        }
    }

    /**
     * Creates the beacon DAO on first use and returns the cached one after that.
     */
    private Dao<ScpBeacon, Integer> getBeaconDao() throws SQLException
    {

        if (mBeaconDao == null)
            mBeaconDao = getDao(ScpBeacon.class);

        return mBeaconDao;
    }

    /* Creates an entry in the Beacon table */
    public void saveBeacon(ScpBeacon beacon, List<UserActivity> activities)
    {
        try
        {
            getBeaconDao().create(beacon);
            ScpBeacon dbBeacon = getBeacon(beacon.majorId, beacon.minorId);
            if (dbBeacon != null)
            {
                beacon.activityBeacons = dbBeacon.activityBeacons;
            }
            if (activities != null)
            {
                ForeignCollection<ActivityBeacon> activityBeacons = beacon.activityBeacons;
                Dao<UserActivity, Integer> activityDao = getUserActivityDao();

                for (UserActivity activity : activities)
                {
                    ActivityBeacon activityBeacon = new ActivityBeacon();
                    activityBeacon.activity = activity;
                    activityBeacon.beacon = beacon;
                    activityBeacons.add(activityBeacon);
                    // Reloads the activity from its row after the new link has been written.
                    activityDao.refresh(activity);
                }
            }
            Log.i(TAG, "Beacon saved to DB: majorId - " + beacon.majorId + " minorId - " + beacon.minorId);

        }
        catch (SQLException e)
        {
            Timber.e("saveBeacon Database error: %s", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the beacon's activity links and then writes the beacon row. A null activity list
     * leaves the links untouched. An empty list clears them all. If the beacon has no foreign
     * collection, no links are written, but the row is still saved.
     */
    public void updateBeacon(ScpBeacon newBeacon, List<UserActivity> activities)
    {
        try
        {
            // Called only to create the DAO; a failure here skips the whole update through the
            // catch below.
            getBeaconDao();
            if (activities != null)
            {
                ForeignCollection<ActivityBeacon> activityBeacons = newBeacon.activityBeacons;

                if (activityBeacons != null)
                {
                    // Clearing an OrmLite foreign collection deletes the existing ActivityBeacon
                    // rows, so old links do not survive beside the new ones.
                    activityBeacons.clear();
                }

                for (UserActivity activity : activities)
                {
                    ActivityBeacon activityBeacon = new ActivityBeacon();
                    activityBeacon.activity = activity;
                    activityBeacon.beacon = newBeacon;
                    if (activityBeacons != null)
                    {
                        activityBeacons.add(activityBeacon);
                    }
                }
                newBeacon.activityBeacons = activityBeacons;
            }

            // Saves the beacon row itself, inserting it if its major and minor id are not stored
            // yet.
            insertOrUpdateBeacon(newBeacon);
        }
        catch (SQLException e)
        {
            Timber.e("Database error: " + e.getMessage());
        }
    }

    /**
     * Picks insert or update by a major and minor id lookup. As a side effect, getBeacon also
     * deletes link rows that have no activity.
     */
    public void insertOrUpdateBeacon(ScpBeacon beacon, List<UserActivity> activities)
    {
        if (getBeacon(beacon.majorId, beacon.minorId) == null)
            saveBeacon(beacon, activities);
        else
            updateBeacon(beacon, activities);
    }

    /**
     * For an existing beacon, only its own row is updated; its activity links are left as they
     * are.
     */
    public void insertOrUpdateBeacon(ScpBeacon beacon)
    {
        if (getBeacon(beacon.majorId, beacon.minorId) == null)
            saveBeacon(beacon, null);
        else
            updateBeacon(beacon);
    }

    /**
     * Dao.update writes the row that matches the object's id field.
     */
    public void updateBeacon(ScpBeacon newBeacon)
    {
        try
        {
            getBeaconDao().update(newBeacon);
        }
        catch (SQLException e)
        {
            Timber.e("Database error: " + e.getMessage());
        }
    }


    /**
     * Deletes the beacons one at a time so deleteBeacon can remove each beacon's links before the
     * row.
     */
    public void clearAllBeacons()
    {
        List<ScpBeacon> beaconsList = getAllBeacons();
        for (ScpBeacon beacon : beaconsList)
        {
            deleteBeacon(beacon);
        }
    }

    /**
     * Clears the foreign collection first so the beacon's ActivityBeacon rows are deleted before
     * the beacon row itself.
     */
    public void deleteBeacon(ScpBeacon beacon)
    {
        try
        {
            if (beacon.activityBeacons != null)
                beacon.activityBeacons.clear();
            getBeaconDao().delete(beacon);
        }
        catch (SQLException e)
        {
            Timber.e("Database error: " + e.getMessage());
        }
    }

    /**
     * Reconciles stored beacons with a remote list, matched by minor id, major id and a
     * case-insensitive UUID. Matches take the remote name, plus subscription data when the remote
     * has it. Their links are rebuilt from activities found locally by name, and remote activity
     * names with no local row are dropped.
     */
    public void updateExistingBeacons(ArrayList<ScpBeacon> remoteBeacons)
    {
        List<ScpBeacon> localBeacons = getAllBeacons();

        for (ScpBeacon localBeacon : localBeacons)
        {
            boolean existsOnRemote = false;
            for (ScpBeacon remoteBeacon : remoteBeacons)
            {
                if (localBeacon.minorId == remoteBeacon.minorId && localBeacon.majorId == remoteBeacon.majorId && localBeacon.UUId.equalsIgnoreCase(remoteBeacon.UUId))
                {
                    existsOnRemote = true;

                    localBeacon.name = remoteBeacon.name;
                    if (remoteBeacon.subscriptionId != 0)
                    {
                        localBeacon.subscriptionId = remoteBeacon.subscriptionId;
                    }
                    if (remoteBeacon.subscriptionUnitSerialNumber != null)
                    {
                        localBeacon.subscriptionUnitSerialNumber = remoteBeacon.subscriptionUnitSerialNumber;
                    }
                    List<UserActivity> activities = new ArrayList<>();
                    for (UserActivity personalActivity : remoteBeacon.personalActivities)
                    {
                        UserActivity activity = getUserActivityForName(personalActivity.name);
                        if (activity != null)
                        {
                            activities.add(activity);
                        }
                    }
                    updateBeacon(localBeacon, activities);
                }
            }
            // && binds tighter than ||. A paired beacon absent from the remote list is deleted. An
            // unpaired beacon is deleted when it is out of range, whether or not it matched.
            // Example: an unpaired beacon in range but not on the remote list is kept.
            if (!existsOnRemote && localBeacon.paired || !localBeacon.paired && !localBeacon.isInRange())
            {
                deleteBeacon(localBeacon);
            }
        }
    }

    /**
     * Saves every remote beacon with no local match (same minor, major and case-insensitive UUID),
     * linked to the local activities with the same names. The local list is read once before the
     * loop, so a beacon listed twice in remoteBeacons is saved twice.
     */
    public void addMissingRemoteBeacons(ArrayList<ScpBeacon> remoteBeacons, boolean changeMacToUuidEnabled)
    {
        List<ScpBeacon> localBeacons = getAllBeacons();

        for (ScpBeacon remoteBeacon : remoteBeacons)
        {
            boolean missingOnLocal = true;

            for (ScpBeacon localBeacon : localBeacons)
            {
                if (localBeacon.minorId == remoteBeacon.minorId && localBeacon.majorId == remoteBeacon.majorId && localBeacon.UUId.equalsIgnoreCase(remoteBeacon.UUId))
                {
                    missingOnLocal = false;
                }
            }
            if (missingOnLocal)
            {
                if (changeMacToUuidEnabled)
                {
                    Timber.i("Chaning remote beacon macAddress to uuid: %s", remoteBeacon.UUId);
                    // Sets the MAC address to the UUID with dashes turned into colons, e.g.
                    // "A-B-C" becomes "A:B:C".
                    remoteBeacon.macAddress = remoteBeacon.UUId.replace("-", ":");
                }
                List<UserActivity> activities = new ArrayList<>();
                for (UserActivity personalActivity : remoteBeacon.personalActivities)
                {
                    UserActivity activity = getUserActivityForName(personalActivity.name);
                    if (activity != null)
                    {
                        activities.add(activity);
                    }
                }
                saveBeacon(remoteBeacon, activities);
            }
        }
    }

    /* Retrieves all beacons from DB */
    public List<ScpBeacon> getAllBeacons()
    {
        List<ScpBeacon> list;
        try
        {
            list = getBeaconDao().queryForAll();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error: " + e);
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Filters the full beacon list, dropping the beacons for which isMyCar() is true.
     */
    public List<ScpBeacon> getObjectBeacons()
    {
        List<ScpBeacon> beacons = getAllBeacons();
        Iterator<ScpBeacon> ite = beacons.iterator();

        while (ite.hasNext())
        {
            ScpBeacon scpBeacon = ite.next();
            if (scpBeacon.isMyCar())
            {
                ite.remove();
            }
        }

        return beacons;
    }

    /**
     * Returns Beacon with the given MAC address (if exists)
     */
    public ScpBeacon getBeacon(String macAddress)
    {
        ScpBeacon resultBeacon = null;
        try
        {
            QueryBuilder<ScpBeacon, Integer> queryBuilder = getBeaconDao().queryBuilder();
            // The strings in these queries must match the column names in the table config.
            queryBuilder.where().eq("macAddress", macAddress);
            resultBeacon = queryBuilder.queryForFirst();
            if (resultBeacon != null)
            {
                for (ActivityBeacon activityBeacon : resultBeacon.activityBeacons)
                {
                    if (activityBeacon.activity == null)
                    {
                        deleteActivityBeacon(activityBeacon);
                    }
                }
                resultBeacon.activityBeacons.refreshCollection();
            }
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Database error:", e);
        }
        return resultBeacon;
    }

    /* Returns Beacon with the given major and minor id (if exists) */
    public ScpBeacon getBeacon(int majorId, int minorId)
    {
        ScpBeacon resultBeacon = null;
        try
        {
            QueryBuilder<ScpBeacon, Integer> queryBuilder = getBeaconDao().queryBuilder();
            queryBuilder.where().eq("MajorId", majorId).and().eq("MinorId", minorId);
            resultBeacon = queryBuilder.queryForFirst();
            if (resultBeacon != null)
            {
                for (ActivityBeacon activityBeacon : resultBeacon.activityBeacons)
                {
                    if (activityBeacon.activity == null)
                    {
                        deleteActivityBeacon(activityBeacon);
                    }
                }
                resultBeacon.activityBeacons.refreshCollection();
            }
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Database error:", e);
        }
        return resultBeacon;
    }

    /**
     * Matches all three ids and does the same cleanup of links with no activity.
     */
    public ScpBeacon getBeacon(String iBeaconUuid, int majorId, int minorId)
    {
        ScpBeacon resultBeacon = null;
        try
        {
            QueryBuilder<ScpBeacon, Integer> queryBuilder = getBeaconDao().queryBuilder();
            queryBuilder.where().eq("UUId", iBeaconUuid).and().eq("MajorId", majorId).and().eq("MinorId", minorId);
            resultBeacon = queryBuilder.queryForFirst();
            if (resultBeacon != null)
            {
                for (ActivityBeacon activityBeacon : resultBeacon.activityBeacons)
                {
                    if (activityBeacon.activity == null)
                    {
                        deleteActivityBeacon(activityBeacon);
                    }
                }
                resultBeacon.activityBeacons.refreshCollection();
            }
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Database error:", e);
        }
        return resultBeacon;
    }

    /**
     * Returns a new ArrayList copy of the rows where isSBeacon is true, or an empty one on error.
     */
    public ArrayList<ScpBeacon> getAllSBeacons()
    {
        List<ScpBeacon> list;
        try
        {
            QueryBuilder<ScpBeacon, Integer> queryBuilder = getBeaconDao().queryBuilder();
            queryBuilder.where().eq("isSBeacon", true);
            list = queryBuilder.query();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error: " + e);
            list = new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    //Functions for Activities table operations

    /* Returns the existing or a new Data Access Object for accessing UserActivity table  */
    private synchronized Dao<UserActivity, Integer> getUserActivityDao() throws SQLException
    {
        if (mUserActivityDao == null)
        {
            mUserActivityDao = getDao(UserActivity.class);
        }
        return mUserActivityDao;
    }

    /* Creates an entry in the UserActivity table */
    public UserActivity saveUserActivity(UserActivity userActivity, List<ScpBeacon> beacons)
    {
        UserActivity dbUserActivity = getUserActivityForName(userActivity.name);
        if (dbUserActivity != null)
        {
            dbUserActivity.setUserActivity(userActivity);
            updateUserActivity(dbUserActivity, beacons);
            return dbUserActivity;
        }

        try
        {
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            userActivityDao.create(userActivity);
            userActivity = getUserActivityForId(userActivity.id);

            if (beacons != null)
            {
                ForeignCollection<ActivityBeacon> activityBeacons = userActivity.activityBeacons;
                Dao<ScpBeacon, Integer> beaconDao = getBeaconDao();

                for (ScpBeacon beacon : beacons)
                {
                    ActivityBeacon activityBeacon = new ActivityBeacon();
                    activityBeacon.activity = userActivity;
                    activityBeacon.beacon = beacon;
                    activityBeacons.add(activityBeacon);
                    // Reloads each beacon from its row after its link has been added.
                    beaconDao.refresh(beacon);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }
        return userActivity;
    }

    /**
     * Copies userLastTimeNotified from stored activities onto the remote objects, matching names
     * case-insensitively and stopping at the first match. Nothing is written to the database; only
     * the remote objects change.
     */
    public void updateRemoteUserActivitiesWithUserLastTimeNotified(ArrayList<UserActivity> remoteUserActivities)
    {
        List<UserActivity> localActivities = getAllUserActivities();

        for (UserActivity remoteActivity : remoteUserActivities)
        {
            for (UserActivity localActivity : localActivities)
            {
                if (remoteActivity.name.equalsIgnoreCase(localActivity.name))
                {
                    remoteActivity.userLastTimeNotified = localActivity.userLastTimeNotified;
                    break;
                }
            }
        }
    }

    /**
     * Writes the activity row only; its beacon links are not touched.
     */
    public void updateUserActivity(UserActivity userActivity)
    {
        try
        {
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            userActivityDao.update(userActivity);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }
    }

    /* Updates the UserActivity in DB */
    public void updateUserActivity(UserActivity userActivity, List<ScpBeacon> beacons)
    {
        try
        {
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            userActivityDao.update(userActivity);

            if (beacons != null)
            {
                ForeignCollection<ActivityBeacon> activityBeacons = userActivity.activityBeacons;
                activityBeacons.clear();
                for (ScpBeacon beacon : beacons)
                {
                    ActivityBeacon activityBeacon = new ActivityBeacon();
                    activityBeacon.activity = userActivity;
                    activityBeacon.beacon = beacon;
                    activityBeacons.add(activityBeacon);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }
    }

    /* Deletes the UserActivity entry from DB */
    public void deleteUserActivity(UserActivity userActivity)
    {
        try
        {
            userActivity.activityBeacons.clear();
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            userActivityDao.delete(userActivity);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }
    }

    /**
     * Deletes one activity at a time so each one's links go first.
     */
    public void clearUserActivities()
    {
        List<UserActivity> activities = getAllUserActivities();
        for (UserActivity activity : activities)
        {
            deleteUserActivity(activity);
        }
    }

    /* Retrieves all activities from DB */
    public List<UserActivity> getAllUserActivities()
    {
        List<UserActivity> list;
        try
        {
            list = getUserActivityDao().queryForAll();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error" + e);
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Returns every activity except the one named "kMyCarActivityID", the name that
     * getMyCarActivity looks up.
     */
    public List<UserActivity> getCustomUserActivities()
    {
        try
        {
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            QueryBuilder<UserActivity, Integer> queryBuilder = userActivityDao.queryBuilder();
            queryBuilder.where().
                    ne("name", "kMyCarActivityID");

            return queryBuilder.query();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error" + e);
            return new ArrayList<>();
        }
    }

    /**
     * Adds to the custom-activity filter a condition that userLastTimeNotified is at most now
     * minus 20 minutes. Example: now = 5,000,000 gives a cutoff of 3,800,000, so a value of
     * 3,800,000 is included and 3,800,001 is left out.
     */
    public List<UserActivity> getCustomUserActivitiesWithLastNotifiedFilter()
    {
        try
        {
            long currentTimeMilliseconds = new Date().getTime();

            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            QueryBuilder<UserActivity, Integer> queryBuilder = userActivityDao.queryBuilder();
            queryBuilder.where()
                    .ne("name", "kMyCarActivityID")
                    .and()
                    .le("userLastTimeNotified", currentTimeMilliseconds - MILLIS_IN_TWENTY_MINUTES);
            return queryBuilder.query();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error" + e);
            return new ArrayList<>();
        }
    }

    /* Returns the UserActivity with the given id (if exists) */
    public UserActivity getUserActivityForId(int id)
    {
        UserActivity resultActivity = null;

        try
        {
            Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();
            resultActivity = userActivityDao.queryForId(id);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }

        return resultActivity;
    }

    /* Returns the UserActivity which contains the given name (if exists) */
    public UserActivity getUserActivityForName(String activityName)
    {
        List<UserActivity> list;
        try
        {
            QueryBuilder<UserActivity, Integer> queryBuilder = getUserActivityDao().queryBuilder();
            queryBuilder.where().eq("name", activityName);
            list = queryBuilder.query();
            if (list.size() > 0) return list.get(0);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Database error:" + e.getMessage());
        }
        return null;
    }

    public UserActivity getMyCarActivity()
    {
        String carName = "kMyCarActivityID";
        return getUserActivityForName(carName);
    }

    /* ActivityBeacons table operations */

    /* Returns the existing or a new DAO for accessing ActivityBeacon table */
    private Dao<ActivityBeacon, Integer> getActivityBeaconDao() throws SQLException
    {
        if (mActivityBeaconDao == null)
        {
            mActivityBeaconDao = getDao(ActivityBeacon.class);
        }
        return mActivityBeaconDao;
    }

    /**
     * Deletes the link row by its id; failures are only logged.
     */
    public void deleteActivityBeacon(ActivityBeacon activityBeacon)
    {
        try
        {
            Dao<ActivityBeacon, Integer> activityBeaconDao = getActivityBeaconDao();
            activityBeaconDao.delete(activityBeacon);
        }
        catch (SQLException e)
        {
            Timber.e("Database error: " + e.getMessage());
        }
    }

    /**
     * Clears activities first and then beacons, each delete removing its own link rows beforehand.
     */
    public void clear()
    {
        clearUserActivities();
        clearAllBeacons();
    }
}
