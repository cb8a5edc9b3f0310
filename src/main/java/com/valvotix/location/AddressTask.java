/*
 * Turns a Location into one line of address text in the background. doInBackground asks Geocoder
 * for at most one match on a worker thread and joins that match's lines. onPostExecute then hands
 * the string to the callback on the main thread. No match and an IOException both give an empty
 * string.
 */
package com.valvotix.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Looks up the address of a location with Geocoder off the main thread and hands its lines, joined,
 * to the callback; an empty string when there is none.
 */
public class AddressTask extends AsyncTask<Location, Void, String> {

    public interface Callback {
        void onAddressResolved(String result);
    }

    private final Context context;
    private final Callback callback;

    public AddressTask(Context context, Callback callback) {
        // Only the application context is kept, so a running lookup holds no Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Location... locations) {
        // Only the first argument is used, and execute must be given at least one Location.
        Location location = locations[0];
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<>();
            // getMaxAddressLineIndex is inclusive, so an index of 1 adds two lines and they join
            // as "a, b". An index of -1 skips the loop, and the join returns "".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            return String.join(", ", lines);
        } catch (IOException e) {
            Timber.e(e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onAddressResolved(result);
    }
}
