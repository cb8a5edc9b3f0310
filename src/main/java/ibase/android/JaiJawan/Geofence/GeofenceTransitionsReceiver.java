/*
 * Keeps only successful enter transitions from geofencing events. Each triggering geofence's
 * request id is looked up in the "geo_data" preferences. For every id with stored data, an intent
 * to BaseE12 is built and stored, not started.
 */
package ibase.android.JaiJawan.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ibase.android.JaiJawan.BaseE12;

import timber.log.Timber;

/**
 * Receives the geofence transitions that BaseE12 registered. Entering a saved geofence leaves its
 * "XMLData" in BaseE12.pendingIntent, which BaseE12 sends to the web app when it resumes.
 */
public class GeofenceTransitionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent that carries no geofencing data.
        if (event == null || event.hasError()) {
            Timber.d("Geofence error: " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }
        // When one event triggers several saved geofences, each one overwrites pendingIntent, so
        // only the last one's data stays.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The request id is the key, so a geofence with no stored entry is skipped.
            String xmlData = context.getSharedPreferences("geo_data", Context.MODE_PRIVATE)
                    .getString(geofence.getRequestId(), null);
            if (xmlData != null) {
                Intent transition = new Intent(context, BaseE12.class);
                transition.putExtra("XMLData", xmlData);
                transition.putExtra("geofencetransition", geofence.getRequestId());
                BaseE12.pendingIntent = transition;
            }
        }
    }
}
