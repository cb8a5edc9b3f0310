/*
 * Maps the exception from a failed geofencing call to a fixed message. Only an ApiException's
 * status code is examined, and three geofencing codes get their own text. Any other code or
 * exception type gets the generic message. The context argument is not read.
 */
package ibase.android.JaiJawan.Geofence;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Names the geofencing status of a failed geofence request.
 */
public class GeofenceErrorMessages {
    /**
     * Private, so the class is used only through its static method.
     */
    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return "Geofence service is not available now";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return "Your app has registered too many geofences";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "You have provided too many PendingIntents to the addGeofences() call";
            }
        }
        return "Unknown error: the Geofence API encountered an error";
    }
}
