/*
 * Turns trip locations into mode-of-transport evidence. It downloads tiny styled static map images
 * and counts the pixels that fall in configured color ranges for water, railway and public
 * transport stops, and it asks an elevation lookup about possible airplane trips. analyzeLocation
 * and analyzeLocationForStops create MOTRequest objects, add them to the trip report's request
 * buffer and hand each one to an AsyncTask. On success the task stores the result in the report
 * and deletes the request; on failure it saves the raised retry count. Two self-rescheduling
 * Runnables on one Handler poll connectivity every five minutes and retry stored requests every
 * twenty minutes, and the shared mIsConnected flag gates every task.
 */
package com.veldevan.mhub.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.R;
import com.veldevan.mhub.connection.GoogleAPIClient;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.enums.RequestType;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTLocation;
import com.veldevan.mhub.models.MOTRequest;
import com.veldevan.mhub.models.MOTStaticMapReport;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.utils.ConnectionStatus;
import com.veldevan.mhub.utils.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Single shared instance reached through getInstance; creating it starts the connectivity loop and
 * the retry loop on the handler.
 */
public class MOTManager {
    private static final String TAG = "MOTManager";
    /**
     * Template for the water and railway map: {0} and {1} take latitude and longitude as strings
     * and {2} the API key. Size 3x3 at scale 2 asks for a 6x6 image, with water drawn green,
     * transit drawn blue, and labels, roads, points of interest and administrative features
     * hidden.
     */
    private static final String URL = "staticmap?" +
            "scale=2" +
            "&center={0},{1}" +
            "&zoom=13" +
            "&size=3x3" +
            "&sensor=false" +
            "&visual_refresh=true" +
            "&style=feature:water%7Ccolor:0x00FF00" +
            "&style=element:labels%7Cvisibility:off" +
            "&style=feature:transit.station.airport%7Cvisibility:off" +
            "&style=feature:transit%7Ccolor:0x0000FF" +
            "&style=feature:poi%7Cvisibility:off" +
            "&style=feature:road%7Cvisibility:off" +
            "&style=feature:administrative%7Cvisibility:off" +
            "&key={2}";

    /**
     * Template for the stop check, with the same placeholders: a 45x45 image at zoom 16 around the
     * point, where only transit station icons are colored red and labels and other transit
     * features are hidden.
     */
    private static final String STOPS_URL = "staticmap?" +
            "scale=1" +
            "&center={0},{1}" +
            "&zoom=16" +
            "&size=45x45" +
            "&sensor=false" +
            "&visual_refresh=true" +
            "&style=feature:water%7Cvisibility:on" +
            "&style=feature:transit%7Cvisibility:off" +
            "&style=feature:poi%7Cvisibility:off" +
            "&style=element:labels%7Cvisibility:off" +
            "&style=feature:transit.station%7Celement:labels.icon%7Ccolor:0xFF0000%7Cvisibility:on" +
            "&key={2}";

    // Five minutes
    private static final int CONNECTION_STATUS_CHECK_RETRY_TIME_THRESHOLD = 300000;

    // Twenty minutes
    private static final int RETRY_TIME_THRESHOLD = 1200000;

    // Maximum tries
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Set once by getInstance and never cleared here, so every caller shares the same loops and
     * database helper.
     */
    private static MOTManager mInstance = null;
    private Context mContext;
    /**
     * Starts true, so the first connectivity check acts only if it finds the device offline. Each
     * background task reads this flag and does nothing while it is false.
     */
    private boolean mIsConnected = true;
    private SDDatabaseHelper mSDDatabaseHelper;

    private MOTManager(Context context) {
        mContext = context;
        // ORMLite helper used both by the tasks and by the polling loops to read trips and to
        // update or delete requests and reports.
        mSDDatabaseHelper = OpenHelperManager.getHelper(mContext, SDDatabaseHelper.class);

        // Field initializers, including the handler and both Runnables, run before this
        // constructor body, so they are ready here. The connection check is queued ahead of the
        // retry pass, and each Runnable then reposts itself.
        handler.post(checkConnectionTask);
        handler.post(retryRequestTask);
    }

    /**
     * Gets Instance of MOTManager
     *
     * @param context
     * @return {@link com.veldevan.mhub.app.MOTManager}
     */
    public static synchronized MOTManager getInstance(Context context) {
        if (mInstance == null) {
            // Keeps only the application context, so the singleton does not hold on to the
            // caller's activity or service.
            mInstance = new MOTManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Analyzes current trip location to determine water, railway and airplane trip possibility
     *
     * @param location
     * @param trip
     */
    public void analyzeLocation(Location location, Trip trip) {
        MOTLocation motLocation = new MOTLocation(location);
        // The water and railway check runs for every analyzed location; the request is buffered on
        // the trip report before its task starts.
        MOTRequest request = new MOTRequest(RequestType.WaterAndRailway, trip.motReport, motLocation);
        trip.motReport.requestBuffer.add(request);
        new WaterAndRailwayCheckTask().execute(request);

        // If user speed exceeds 200km/h (55.5556 m/s), possible airplane trip.
        if (location.getSpeed() > (float) 200 * (float) 1000 / (float) 3600) {
            // The threshold is 200 km/h in meters per second: 200 × 1000 / 3600 ≈ 55.56. Only
            // faster fixes, for example 60 m/s, get an extra aircraft request with its own
            // MOTLocation.
            request = new MOTRequest(RequestType.Aircraft, trip.motReport, new MOTLocation(location));
            trip.motReport.requestBuffer.add(request);
            new AircraftCheckTask().execute(request);
        }
    }

    /**
     * Analyzes current trip location to determine the number of public stops close by
     *
     * @param currentLocation
     * @param previousLocation
     * @param trip
     * @param randomLocation
     */
    public void analyzeLocationForStops(Location currentLocation, Location previousLocation, Trip trip, boolean randomLocation) {

        // The boolean allows checking random locations for public transport stops, not only locations
        // where the user stopped (currentLocation.getSpeed() == 0.0f).

        // A request is made when the current location is stopped (or random) and the previous
        // location is missing or was moving, i.e. the user has just stopped.
        if (currentLocation != null &&
                (currentLocation.getSpeed() == 0.0f || randomLocation) &&
                (previousLocation == null || previousLocation.getSpeed() > 0.0f)) {
            // Example: a fix with speed 0 after one at 3 m/s makes a request, but a second
            // stationary fix after it does not, because the previous speed is then 0. With
            // randomLocation true, a moving fix also qualifies, provided the previous one was
            // moving or missing.
            MOTLocation motLocation = new MOTLocation(currentLocation);
            MOTRequest request = new MOTRequest(RequestType.Stop, trip.motReport, motLocation);
            trip.motReport.requestBuffer.add(request);
            new PublicStopsCheckTask().execute(request);
        }
    }

    /**
     * Retries all the pending analysis requests
     */
    public void checkPendingRequests() {
        new LogManager().i(TAG, "checkPendingRequests");
        // Walks every stored trip, not only the current one, and starts one task per stored
        // request of each type.
        List<Trip> trips = mSDDatabaseHelper.getAllTrips();
        if (trips != null) {
            for (Trip trip : trips) {
                checkWaterAndRailwayPendingRequests(trip);
                checkAircraftPendingRequests(trip);
                checkStopPendingRequests(trip);
            }
        }
    }

    private void checkWaterAndRailwayPendingRequests(Trip trip) {
        List<MOTRequest> requests = mSDDatabaseHelper.getAllWaterAndRailwayRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // retries counts attempts already made, because each task increments it before
                // trying. A request first run from analyzeLocation reaches 1 and is retried at 1
                // and at 2; at 3 it exceeds MAX_RETRY_COUNT and is deleted, so it gets three
                // attempts at most.
                if (request.retries <= MAX_RETRY_COUNT) {
                    new WaterAndRailwayCheckTask().execute(request);
                } else {
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mSDDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    private void checkAircraftPendingRequests(Trip trip) {
        List<MOTRequest> requests = mSDDatabaseHelper.getAllAircraftRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // Same retry limit and deletion rule as the water and railway requests.
                if (request.retries <= MAX_RETRY_COUNT) {
                    new AircraftCheckTask().execute(request);
                } else {
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mSDDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    private void checkStopPendingRequests(Trip trip) {
        List<MOTRequest> requests = mSDDatabaseHelper.getAllPublicStopRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // Same retry limit and deletion rule as the water and railway requests.
                if (request.retries <= MAX_RETRY_COUNT) {
                    new PublicStopsCheckTask().execute(request);
                } else {
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mSDDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    /**
     * Stops a retried or re-sent request from adding a second report for a point already covered.
     * Static map requests match on exact latitude and longitude and on request type, so a water
     * check and a stop check at one point do not block each other. Aircraft requests match only
     * successful reports that have a location.
     */
    private boolean reportAlreadyExists(MOTRequest motRequest) {
        if (motRequest.requestType == RequestType.WaterAndRailway || motRequest.requestType == RequestType.Stop) {
            for (MOTStaticMapReport report : motRequest.report.staticMapReports) {
                if (report.location.longitude == motRequest.location.longitude &&
                        report.location.latitude == motRequest.location.latitude &&
                        report.requestType == motRequest.requestType) {
                    return true;
                }
            }
        } else if (motRequest.requestType == RequestType.Aircraft) {
            for (MOTAircraftReport report : motRequest.report.aircraftReports) {
                if (report.requestSuccessful &&
                        report.location != null &&
                        report.location.longitude == motRequest.location.longitude &&
                        report.location.latitude == motRequest.location.latitude) {
                    return true;
                }
            }
        }

        return false;
    }

    // Hides the API key when a request URL is logged
    private static String redactKey(String url) {
        // The pattern replaces everything from key= up to the next ampersand or the end of the
        // URL; with the key as the last parameter, the whole key is hidden.
        return url.replaceAll("key=[^&]*", "key=REDACTED");
    }

    /**
     * Blocks on Glide's future until the image is decoded into an expectedWidth-square target, so
     * it has to run off the main thread, as it does inside doInBackground. Besides returning the
     * bitmap, it stores a PNG copy in report.imageBytes. On interruption or a failed load it logs
     * and returns null, which the callers treat as a failed attempt.
     */
    private Bitmap getBitmapFromURL(String source, int expectedWidth, MOTStaticMapReport report) {
        try {
            Log.i(TAG, "imageUrl:" + redactKey(source));
            Bitmap bitmap = Glide.with(mContext)
                    .asBitmap()
                    .load(source)
                    .into(expectedWidth, expectedWidth).get();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            report.imageBytes = byteArray;
            return bitmap;
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "getBitmapFromURL() error", e);
            return null;
        }
    }

    /**
     * Acts only on a change of state; coming back online starts an immediate retry pass instead of
     * waiting for the twenty-minute loop.
     */
    private void networkStatusChanged(boolean isConnected) {
        if (mIsConnected != isConnected) {
            mIsConnected = isConnected;
            if (!isConnected) {
                new LogManager().i(TAG, "Network connection lost");
            } else {
                new LogManager().i(TAG, "Network connected");
                checkPendingRequests();
            }
        }
    }

    /**
     * Classifies the area around a point from a 6x6 map image. A pixel counts as water or railway
     * when all three of its channels fall inside the inclusive ranges given by the color
     * resources.
     */
    private class WaterAndRailwayCheckTask extends AsyncTask<MOTRequest, Void, Void> {
        @Override
        protected Void doInBackground(MOTRequest... params) {
            // While offline the task returns without touching the request, so its retry count
            // stays unchanged.
            if (mIsConnected) {
                MOTRequest motRequest = params[0];
                if (reportAlreadyExists(motRequest)) {
                    mSDDatabaseHelper.deleteMOTRequest(motRequest);
                } else {
                    motRequest.inProgress = true;
                    // Incremented before the download, so a failed attempt still counts toward
                    // MAX_RETRY_COUNT once updateMOTRequest saves it.
                    motRequest.retries++;
                    MOTStaticMapReport staticMapReport = new MOTStaticMapReport(motRequest);
                    PrefUtil prefUtil = new PrefUtil(mContext);
                    String staticMapsApiKey = prefUtil.getStaticMapsApiKey();

                    // MessageFormat would format a number argument with the default locale's
                    // NumberFormat, which rounds to three decimals and may use a decimal comma.
                    // String.valueOf keeps the full value, for example 52.370123 rather than
                    // 52.37.
                    String imageUrl = GoogleAPIClient.getBaseUrl(mContext) + MessageFormat.format(URL, String.valueOf(motRequest.location.latitude), String.valueOf(motRequest.location.longitude), staticMapsApiKey);
                    Bitmap bitmap = getBitmapFromURL(imageUrl, 6, staticMapReport);

                    if (bitmap != null) {
                        // totalPixels uses the decoded size, for example 6 × 6 = 36 for the
                        // requested image, and is stored next to the water and railway counts.
                        staticMapReport.totalPixels = bitmap.getWidth() * bitmap.getHeight();
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            for (int y = 0; y < bitmap.getHeight(); y++) {

                                int pixel = bitmap.getPixel(x, y);
                                int red = Color.red(pixel);
                                int blue = Color.blue(pixel);
                                int green = Color.green(pixel);

                                // Water range start/end
                                int wRangeStart = ContextCompat.getColor(mContext, R.color.water_range_start_color);
                                int wRangeEnd = ContextCompat.getColor(mContext, R.color.water_range_end_color);

                                // Railways range start/end
                                int rRangeStart = ContextCompat.getColor(mContext, R.color.railway_range_start_color);
                                int rRangeEnd = ContextCompat.getColor(mContext, R.color.railway_range_end_color);

                                // Check if water color range.
                                if (red >= Color.red(wRangeStart) && red <= Color.red(wRangeEnd) &&
                                        blue >= Color.blue(wRangeStart) && blue <= Color.blue(wRangeEnd) &&
                                        green >= Color.green(wRangeStart) && green <= Color.green(wRangeEnd)) {
                                    staticMapReport.waterPixels++;
                                }

                                // else check if railways color range
                                else if (red >= Color.red(rRangeStart) && red <= Color.red(rRangeEnd) &&
                                        blue >= Color.blue(rRangeStart) && blue <= Color.blue(rRangeEnd) &&
                                        green >= Color.green(rRangeStart) && green <= Color.green(rRangeEnd)) {
                                    staticMapReport.railwayPixels++;
                                }
                            }
                        }
                        // On success the report joins the trip's report and is saved through
                        // updateMOTReport. The request is then deleted so no retry pass runs it
                        // again.
                        staticMapReport.requestSuccessful = true;
                        motRequest.inProgress = false;

                        Log.i(TAG, "LatLong:" + motRequest.location.latitude + "," +
                                motRequest.location.longitude + " totalPixels:" + staticMapReport.totalPixels +
                                " waterPixels:" + staticMapReport.waterPixels + " railwayPixels:" + staticMapReport.railwayPixels);

                        Log.i(TAG, "water:" + (motRequest.report.getCurrentWaterTripPossibility() * 100) + "%" + " railway:" + (motRequest.report.getCurrentRailwayTripPossibility() * 100) + "%");
                        motRequest.report.staticMapReports.add(staticMapReport);
                        mSDDatabaseHelper.updateMOTReport(motRequest.report);
                        mSDDatabaseHelper.deleteMOTRequest(motRequest);
                    } else {
                        // On failure the partial report is deleted and the request is saved with
                        // its new retry count, leaving it for checkPendingRequests.
                        staticMapReport.requestSuccessful = false;
                        motRequest.inProgress = false;
                        Log.i(TAG, "Try No:" + motRequest.retries + " failed");
                        Log.i(TAG, "Image download error:" + redactKey(imageUrl));
                        mSDDatabaseHelper.deleteMOTStaticMapReport(staticMapReport);
                        mSDDatabaseHelper.updateMOTRequest(motRequest);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Same flow as the water and railway task, but on a 45x45 image, counting stop-colored pixels
     * only in a 20x20 square at its center. The report is also returned; it is null when offline
     * or when a report already exists.
     */
    private class PublicStopsCheckTask extends AsyncTask<MOTRequest, Void, MOTStaticMapReport> {
        @Override
        protected MOTStaticMapReport doInBackground(MOTRequest... params) {
            MOTStaticMapReport staticMapReport = null;
            if (mIsConnected) {
                MOTRequest motRequest = params[0];
                if (reportAlreadyExists(motRequest)) {
                    mSDDatabaseHelper.deleteMOTRequest(motRequest);
                } else {
                    motRequest.inProgress = true;
                    motRequest.retries++;
                    staticMapReport = new MOTStaticMapReport(motRequest);
                    PrefUtil prefUtil = new PrefUtil(mContext);
                    String staticMapsApiKey = prefUtil.getStaticMapsApiKey();

                    String imageUrl = GoogleAPIClient.getBaseUrl(mContext) + MessageFormat.format(STOPS_URL, String.valueOf(motRequest.location.latitude), String.valueOf(motRequest.location.longitude), staticMapsApiKey);
                    Bitmap bitmap = getBitmapFromURL(imageUrl, 45, staticMapReport);

                    if (bitmap != null) {
                        // Fixed at 400 because only the central square is scanned. Example: for a
                        // 45-pixel-wide bitmap, startX = (45 − 20) / 2 = 12, so columns 12 to 31
                        // are read; rows are chosen the same way.
                        staticMapReport.totalPixels = 20 * 20;
                        // Centered 20x20 area of the image
                        int startX = (bitmap.getWidth() - 20) / 2;
                        int startY = (bitmap.getHeight() - 20) / 2;
                        for (int x = startX; x < startX + 20; x++) {
                            for (int y = startY; y < startY + 20; y++) {
                                int pixel = bitmap.getPixel(x, y);
                                int red = Color.red(pixel);
                                int blue = Color.blue(pixel);
                                int green = Color.green(pixel);

                                // public transport stop start/end
                                int ptsRangeStart = ContextCompat.getColor(mContext, R.color.public_transport_stop_range_start_color);
                                int ptsRangeEnd = ContextCompat.getColor(mContext, R.color.public_transport_stop_range_end_color);

                                // Check if stops color range
                                if (red >= Color.red(ptsRangeStart) && red <= Color.red(ptsRangeEnd) &&
                                        blue >= Color.blue(ptsRangeStart) && blue <= Color.blue(ptsRangeEnd) &&
                                        green >= Color.green(ptsRangeStart) && green <= Color.green(ptsRangeEnd)) {
                                    staticMapReport.publicTransportPixels++;
                                }
                            }
                        }
                        staticMapReport.requestSuccessful = true;
                        motRequest.inProgress = false;
                        // The report is added and saved before the possibility is logged, so the
                        // logged percentage is read after this report joins the list.
                        motRequest.report.staticMapReports.add(staticMapReport);
                        mSDDatabaseHelper.updateMOTReport(motRequest.report);
                        mSDDatabaseHelper.deleteMOTRequest(motRequest);
                        Log.i(TAG, "LatLong:" + motRequest.location.latitude + "," +
                                motRequest.location.longitude + " publicPixels:" + staticMapReport.publicTransportPixels);
                        Log.i(TAG, "public:" + "" + (motRequest.report.getCurrentPublicTransportationPossibility() * 100) + "%");
                    } else {
                        staticMapReport.requestSuccessful = false;
                        motRequest.inProgress = false;
                        Log.i(TAG, "Try No:" + motRequest.retries + " failed");
                        Log.i(TAG, "Image download error:" + redactKey(imageUrl));
                        mSDDatabaseHelper.deleteMOTStaticMapReport(staticMapReport);
                        mSDDatabaseHelper.updateMOTRequest(motRequest);
                    }
                }
            }
            return staticMapReport;
        }

        @Override
        protected void onPostExecute(MOTStaticMapReport motStaticMapReport) {
            super.onPostExecute(motStaticMapReport);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Checks a fast-moving point through GoogleAPIClient.getElevation instead of a map image. The
     * returned report carries its own requestSuccessful flag, and the same success and failure
     * handling as the map tasks follows. The task returns null when offline or already reported.
     */
    private class AircraftCheckTask extends AsyncTask<MOTRequest, Void, MOTAircraftReport> {
        @Override
        protected MOTAircraftReport doInBackground(MOTRequest... params) {
            MOTAircraftReport aircraftReport = null;
            if (mIsConnected) {
                MOTRequest motRequest = params[0];
                if (reportAlreadyExists(motRequest)) {
                    mSDDatabaseHelper.deleteMOTRequest(motRequest);
                } else {
                    motRequest.inProgress = true;
                    motRequest.retries++;
                    GoogleAPIClient apiClient = new GoogleAPIClient();
                    aircraftReport = apiClient.getElevation(motRequest, mContext);
                    // getElevation's result is read directly, so it has to return a report object
                    // even when the lookup fails.
                    if (aircraftReport.requestSuccessful) {
                        motRequest.inProgress = false;
                        motRequest.report.aircraftReports.add(aircraftReport);
                        mSDDatabaseHelper.updateMOTReport(motRequest.report);
                        mSDDatabaseHelper.deleteMOTRequest(motRequest);
                        Log.i(TAG, "airplane:" + (aircraftReport.report.getCurrentAirplaneTripPossibility() * 100) + "%");
                    } else {
                        aircraftReport.requestSuccessful = false;
                        motRequest.inProgress = false;
                        Log.i(TAG, "Try No:" + motRequest.retries + " failed");
                        mSDDatabaseHelper.deleteMOTAircraftReport(aircraftReport);
                        mSDDatabaseHelper.updateMOTRequest(motRequest);
                    }
                }
            }
            return aircraftReport;
        }

        @Override
        protected void onPostExecute(MOTAircraftReport aircraftReport) {
            super.onPostExecute(aircraftReport);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Created with the no-argument constructor during instance setup, so it posts to the looper of
     * the thread that first calls getInstance. Both Runnables, including the database reads in
     * checkPendingRequests, run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable retryRequestTask = new Runnable() {
        @Override
        public void run() {
            // Posting the next run before doing the work keeps the twenty-minute cycle going; the
            // pass itself is skipped while offline.
            handler.postDelayed(retryRequestTask, RETRY_TIME_THRESHOLD);
            if (mIsConnected) {
                checkPendingRequests();
            }
        }
    };

    private Runnable checkConnectionTask = new Runnable() {
        @Override
        public void run() {
            // Same self-rescheduling pattern every five minutes; networkStatusChanged decides
            // whether the result is a change worth acting on.
            handler.postDelayed(checkConnectionTask, CONNECTION_STATUS_CHECK_RETRY_TIME_THRESHOLD);
            boolean isOnline = ConnectionStatus.getInstance(mContext).isOnline();
            networkStatusChanged(isOnline);
        }
    };


}
