/*
 * Runs the platform Geocoder off the main thread with AsyncTask: doInBackground turns the first
 * location passed to execute into one line of address text, and onPostExecute, on the main thread,
 * passes a non-empty result to the listener. Failures and empty results end as null, so the
 * listener hears only of real addresses.
 */
package com.veldevan.ibeacons.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Reverse-geocodes one location in the background and hands the address lines, joined by spaces,
 * to the listener on the main thread. Nothing is reported when no address is found.
 */
public class GeocodingTask extends AsyncTask<Location, Void, String> {

    public interface Listener {
        void onAddressReceived(String address);
    }

    private final Context mContext;
    private final Listener mListener;

    public GeocodingTask(Context context, Listener listener) {
        // The application context is kept so a running task does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected String doInBackground(Location... locations) {
        // Only the first argument is read, so execute needs at least one location.
        Location location = locations[0];
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            List<Address> addressList =
                    geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addressList != null && !addressList.isEmpty()) {
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex is -1 for an address without lines; the loop then never
                // runs and the empty text is dropped in onPostExecute.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(address.getAddressLine(i));
                }
                return sb.toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.w(e, "Geocoding failed");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        // Null and empty text are both suppressed here.
        if (!TextUtils.isEmpty(address) && mListener != null) {
            mListener.onAddressReceived(address);
        }
    }
}
