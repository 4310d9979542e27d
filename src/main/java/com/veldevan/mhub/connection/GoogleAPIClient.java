/*
 * Builds an elevation query from a request's latitude and longitude, calls the elevation web
 * service over HTTP, and copies the returned elevation and resolution into a new report. The base
 * URL comes from string resources and depends on the device's network country code. The API key
 * comes from the preferences helper. The public entry point hands off to one private worker that
 * makes the request, parses the reply and handles errors. On any failure the report is still
 * returned, with only its location filled in here.
 */
package com.veldevan.mhub.connection;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veldevan.mhub.R;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTRequest;
import com.veldevan.mhub.utils.PrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ground elevation at a request's location (base URL: settings maps_api_*) and puts it,
 * with altitude above ground, into a new report.
 */
public class GoogleAPIClient {
    private static final String TAG = "GoogleRestClient";

    /**
     * Placeholders {0} and {1} take latitude and longitude, and {2} takes the key. The result is
     * appended straight to the base URL, with no separator added here.
     */
    private static final String ELEVATION_API_URL = "elevation/json?locations={0},{1}&key={2}";

    public MOTAircraftReport getElevation(MOTRequest request, Context context) {
        return getAirportReport(request, context);
    }

    private MOTAircraftReport getAirportReport(MOTRequest request,
                                               Context context) {
        String apiKey =
                new PrefUtil(context).getElevationApiKey();
        // The coordinates are passed as strings, so MessageFormat inserts them unchanged. Passing
        // the doubles would let it apply locale number formatting, for example turning 1234.5 into
        // 1,234.5.
        String urlelevation = getBaseUrl(context) +
                MessageFormat.format(ELEVATION_API_URL, String.valueOf(request.location.latitude),
                        String.valueOf(request.location.longitude),
                        apiKey);


        // The report is created before the request so that every exit path, errors included,
        // returns it with the request's location set.
        MOTAircraftReport report = new MOTAircraftReport(request.report);
        report.location = request.location;
        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(urlelevation);

            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestProperty("Content-Type", "application/json");

            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            // Both 200 and 201 are accepted. Any other code is logged, and the report goes back
            // without elevation data.
            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {

                String responseString = convertStreamToString(httpURLConnection.getInputStream());

                JSONObject jRoot = new JSONObject(responseString);
                Log.i(TAG, jRoot.toString());
                String status = jRoot.has("status") ? jRoot.getString("status") : "";
                if (status.equals("OK")) {
                    JSONArray results = jRoot.getJSONArray("results");
                    JSONObject res = results.getJSONObject(0);
                    double elevation = res.getDouble("elevation");
                    double resolution = res.getDouble("resolution");

                    //this code is to remove a situation where the API returns a negative elevation which should not happen
                    if(elevation < 0) elevation = 0;

                    // Only this branch marks the report successful. For example, an altitude of
                    // 350 with a returned elevation of 120 gives a relative altitude of 230. A
                    // returned elevation of -5 is clamped to 0, so an altitude of 10 gives 10.
                    report.requestSuccessful = true;
                    report.elevation = elevation;
                    report.resolution = resolution;

                    //get relative altitude - note this might still be negative but thats accurate in this case
                    report.relativeAltitude = request.location.altitude - report.elevation;

                    Log.i(TAG, "elevation:" + report.elevation + " resolution:" + report.resolution);
                } else {
                    Log.e(TAG, "Google API error: " + jRoot.getString("status"));
                }

            } else {
                Log.e(TAG, "Connection error: " + responseCode);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON parsing error: " + e.getLocalizedMessage());

        } finally {
            // This runs whether parsing succeeded or not. The null check covers a failure while
            // building the URL or opening the connection.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return report;
    }

    private String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            // readLine strips line endings, so the lines are joined without separators, which does
            // not affect the JSON parsed afterwards. A read error is logged, and whatever was read
            // so far is returned.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return sb.toString();
    }

    public static String getBaseUrl(Context context) {
        // Any exception during the country lookup yields an empty code, which selects the default
        // base URL.
        boolean isChina = "CN".equals(getCountryCode(context));
        return context.getString(isChina ? R.string.maps_api_china_base_url : R.string.maps_api_base_url);
    }

    private static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm.getNetworkCountryIso();
            return code.toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }
}
