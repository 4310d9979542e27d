/*
 * Reverse-geocodes an Event's latitude and longitude into a one-line address in the background,
 * stores it through SDDatabaseHelper.updateEventLocation, and can send a local broadcast so a list
 * reloads the item. Callers pass the event, a reload flag and a Context, in that order, to
 * execute(), and doInBackground casts them by position. The database helper is acquired and
 * released only when a non-empty address was built, and the task returns no result.
 */
package com.veldevan.mhub.app;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.dal.SDDatabaseHelper;
import com.veldevan.mhub.models.Event;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EventGeocodingTask extends AsyncTask<Object, Void, Void> {

    private final static String TAG = "EventGeocodingTask";

    @Override
    protected Void doInBackground(Object... params) {
        // A different order or type in the execute() arguments throws ClassCastException here, and
        // a null second argument throws NullPointerException when it is unboxed.
        Event event = (Event) params[0];
        boolean reloadView = (boolean) params[1];
        Context context = (Context) params[2];

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String result = null;

        try {
            // Up to five matches are requested, but only the first one is used below.
            List<Address> addressList = geocoder.getFromLocation(event.latitude, event.longitude, 5);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < address.getMaxAddressLineIndex() + 1; i++) {
                    sb.append(address.getAddressLine(i)).append(" ");
                }
                result = sb.toString();
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }

        // The check covers both null (no match, or the IOException above) and "", so nothing is
        // written and no broadcast is sent for those cases.
        if (!TextUtils.isEmpty(result)) {
            SDDatabaseHelper mdb = OpenHelperManager.getHelper(context, SDDatabaseHelper.class);

            mdb.updateEventLocation(event.id, result);

            if (reloadView) {
                Intent reloadIntent = new Intent(MHubConstants.RELOAD_LIST_ITEM_INTENT_KEY);
                LocalBroadcastManager.getInstance(context).sendBroadcast(reloadIntent);
            }

            // This pairs with getHelper above. Both run only inside this branch, so every acquire
            // is matched by one release.
            OpenHelperManager.releaseHelper();
        }
        return null;
    }
}
