/*
 * Runs BaseE12 under Robolectric and checks how it reacts to device events: Bluetooth state
 * broadcasts, geofence data handed over through the static pendingIntent, geofence transitions,
 * location updates, the mock-location exit, the mobile data check and missing Play services. The
 * two nested shadows replace the geocoder and the mobile-data query with static values that a test
 * sets before it starts the activity. WebPage records the scripts the activity hands to its web
 * view. Each test calls start() before it touches activity or controller. resumeWith() or a pause
 * and resume makes the activity consume pendingIntent, and idle() runs main-looper work posted by
 * receivers and callbacks before the assertions read the results.
 */
package ibase.android.JaiJawan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.valvotix.CrossHtmlVideo.DatabaseManager;
import com.valvotix.prefs.AppPreferences;

import ibase.android.JaiJawan.Geofence.GeofenceTransitionsReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * WebPage and both nested shadows are installed for every test in this class, so each geocoder
 * lookup and mobile-data query reads the static fields below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.class, BaseE12DeviceTest.Device.class, BaseE12DeviceTest.MobileData.class})
public class BaseE12DeviceTest {
    /** Stands in for the device's geocoder: every location has these addresses. */
    @Implements(Geocoder.class)
    public static class Device {
        /**
         * The same list comes back for any latitude, longitude and maxResults; an empty list makes
         * the activity store an empty address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** Stands in for the device's mobile data switch; null: the hidden call fails. */
    @Implements(ConnectivityManager.class)
    public static class MobileData extends ShadowConnectivityManager {
        /**
         * Boxed so a test can leave it null.
         */
        static Boolean enabled;

        @Implementation
        protected boolean getMobileDataEnabled() {
            // Unboxing a null Boolean throws NullPointerException, so the activity sees the query
            // fail rather than get an answer.
            return enabled;
        }
    }

    // Format with the request id, then the message; the template has a start time of 08:30:00, an
    // empty end time and one action.
    private static final String GEOFENCE = "{\"default\":\"1\",\"latitude\":\"12.9716\",\"longitude\":\"77.5946\","
            + "\"radius\":\"200\",\"GEOFENCE_REQUEST_ID\":\"%s\",\"message\":\"%s\",\"start_time\":\"08:30:00\","
            + "\"end_time\":\"\",\"actions\":[\"<ACTION><BUTTON_NAME>Check in</BUTTON_NAME></ACTION>\"]}";
    private Application app;
    private ActivityController<BaseE12> controller;
    private BaseE12 activity;

    @Before
    public void prepare() {
        app = RuntimeEnvironment.getApplication();
        // pendingIntent is static, so a value left by an earlier test would otherwise be consumed
        // on the first resume here.
        BaseE12.pendingIntent = null;
        // Runs AsyncTask work inline, so database and network tasks finish before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        controller = Robolectric.buildActivity(BaseE12.class).setup();
        activity = controller.get();
    }

    private void resumeWith(String xmlData) {
        // The activity reads this static intent on resume and clears it, as the geofence tests
        // assert.
        BaseE12.pendingIntent = new Intent().putExtra("XMLData", xmlData);
        controller.pause().resume();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bleStateSendsThePairedDevices() {
        start();
        WebPage page = WebPage.of(activity);
        app.sendBroadcast(new Intent("BLE_DATA").putExtra("data", "Connected"));
        // With no paired devices stored, a connected state sends no device list.
        assertFalse(page.sent().contains("getAdvertiseDevices"));

        DatabaseManager store = new DatabaseManager(app);
        store.insertPairedDevice("Band", "watch", "paired");
        store.insertPairedDevice("Tag", "beacon", "connected");
        app.sendBroadcast(new Intent("BLE_DATA").putExtra("data", "Connected"));
        // Devices appear in insertion order, each with its name, status and type.
        assertTrue(page.sent().contains("getAdvertiseDevices('{ \"pairedDevices\":[{\"deviceName\":\"Band\",\"status\":\"paired\","
                + "\"deviceType\":\"watch\"},{\"deviceName\":\"Tag\",\"status\":\"connected\",\"deviceType\":\"beacon\"}]}');"));
        // A disconnect must send the empty call once after each of the three returns, and no
        // BaseE12 receiver may stay registered after destroy.
        page.getsOnceAfterEachReturn(controller,
                () -> app.sendBroadcast(new Intent("BLE_DATA").putExtra("data", "Disconnected")), "getAdvertiseDevices();");
    }

    @Test
    public void geofenceBundleBecomesAWidgetItemAndAWatchedPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location permission and an enabled GPS provider are both needed for a geofence to
        // be registered, as the next test shows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        resumeWith(String.format(GEOFENCE, "G1", "Office"));
        resumeWith(String.format(GEOFENCE, "G2", "Depot"));
        // Reusing G1 replaces the first entry in place: two widgets remain, and G1 is still first
        // but now has the newer title.
        resumeWith(String.format(GEOFENCE, "G1", "Head office"));

        JSONArray widgets = new JSONArray(app.getSharedPreferences("widgetdata", Context.MODE_PRIVATE).getString("widgetlist", ""));
        assertEquals(2, widgets.length());
        JSONObject office = widgets.getJSONObject(0);
        assertEquals("Head office", office.getString("title"));
        assertEquals("G1", office.getString("geofenceId"));
        // "08:30:00" is cut to hours and minutes, and the empty end time becomes "00:00".
        assertEquals("08:30", office.getString("startTime"));
        assertEquals("00:00", office.getString("endTime"));
        assertEquals(12.9716, office.getDouble("latitude"), 0);
        assertEquals(1, office.getInt("actionCount"));
        assertEquals("Check in", office.getJSONArray("buttonNames").getString(0));
        assertEquals("<ACTION><BUTTON_NAME>Check in</BUTTON_NAME></ACTION>", office.getJSONArray("buttonActions").getString(0));

        assertTrue(app.getSharedPreferences("geo_data", Context.MODE_PRIVATE).getString("G1", "").contains("Head office"));
        assertEquals("12.9716,77.5946", app.getSharedPreferences("Geofence_data", Context.MODE_PRIVATE).getString("G1", null));
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result means a
        // geofence request was registered with the receiver.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceTransitionsReceiver.class), PendingIntent.FLAG_NO_CREATE));
        assertNull(BaseE12.pendingIntent);
    }

    @Test
    public void geofenceWithGpsOffAddsNoGeofence() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        resumeWith(String.format(GEOFENCE, "G1", "Office"));
        // The bundle is still saved under its request id, but with GPS off no coordinates are
        // saved and no PendingIntent exists.
        assertTrue(app.getSharedPreferences("geo_data", Context.MODE_PRIVATE).contains("G1"));
        assertFalse(app.getSharedPreferences("Geofence_data", Context.MODE_PRIVATE).contains("G1"));
        assertNull(PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceTransitionsReceiver.class), PendingIntent.FLAG_NO_CREATE));
    }

    // Puts the geofence into a parcel and stores its marshalled bytes, with the transition and a
    // triggering location, under the extra keys the location library reads an event from.
    private static Intent geofencingEvent(int transition, String requestId) {
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(12.9716, 77.5946, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
    }

    @Test
    public void enteringASavedGeofenceReachesTheWebApp() {
        start();
        // bridge() is needed before the page can receive what the activity sends after the
        // transition.
        WebPage page = WebPage.of(activity).bridge();
        String xmlData = String.format(GEOFENCE, "G1", "Office");
        app.getSharedPreferences("geo_data", Context.MODE_PRIVATE).edit().putString("G1", xmlData).commit();
        GeofenceTransitionsReceiver receiver = new GeofenceTransitionsReceiver();

        // G9 has no saved bundle and the second intent carries only an error code, so neither sets
        // pendingIntent.
        receiver.onReceive(app, geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "G9"));
        receiver.onReceive(app, new Intent().putExtra("gms_error_code", 1000));
        assertNull(BaseE12.pendingIntent);

        receiver.onReceive(app, geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "G1"));
        // A saved id makes the receiver hand the stored bundle to the activity unchanged.
        assertEquals(xmlData, BaseE12.pendingIntent.getStringExtra("XMLData"));
        controller.pause().resume();
        // The bundle arrives URL-encoded as JSON whose XMLData value is the stored string with its
        // quotes escaped.
        assertTrue(page.sent().contains("redirectApplicationGWT(\"" + java.net.URLEncoder.encode("{\"XMLData\":\"{\\\"default")));
        assertNull(BaseE12.pendingIntent);
    }

    private LocationCallback locationCallback() throws Exception {
        // The callback is private, so reflection reads it; a null value means no location updates
        // were requested.
        Field field = BaseE12.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        return (LocationCallback) field.get(activity);
    }

    private void deliver(Location location) throws Exception {
        locationCallback().onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Address lookup and storage run in posted work, hence the idle.
        idle();
    }

    @Test
    public void enforcedTrackingStoresTheLocationAndItsAddress() throws Exception {
        AppPreferences prefs = new AppPreferences(app);
        // "2" turns tracking on; the next test shows "1" leaves the callback unset.
        prefs.putString("GPSEnforcedVal", "2");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "MG Road");
        address.setAddressLine(1, "Bengaluru");
        Device.addresses = Collections.singletonList(address);
        start();

        Location location = new Location("gps");
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        location.setAltitude(920);
        location.setAccuracy(5);
        deliver(location);
        assertEquals("gps", prefs.getString("data_mode"));
        assertEquals(12.97, prefs.getDouble("latMinuteLatitude"), 0);
        assertEquals(77.59, prefs.getDouble("latMinuteLongitude"), 0);
        assertEquals(920, prefs.getDouble("latMinuteAltitude"), 0);
        assertEquals(5, prefs.getDouble("latMinuteAccuracy"), 0);
        // Address lines are joined with a comma and a space.
        assertEquals("MG Road, Bengaluru", prefs.getString("latMinuteAddress"));
        // The stored time has the form day-month-year with an hour of one or two digits, for
        // example "05-03-2024 9:07:45".
        assertTrue(prefs.getString("latMinuteDateTime").matches("\\d\\d-\\d\\d-\\d{4} \\d{1,2}:\\d\\d:\\d\\d"));

        Device.addresses = Collections.emptyList();
        // A mock fix is still stored but labelled "mocked", and the empty geocoder result gives an
        // empty address.
        location.setMock(true);
        deliver(location);
        assertEquals("mocked", prefs.getString("data_mode"));
        assertEquals("", prefs.getString("latMinuteAddress"));
    }

    @Test
    public void trackingThatIsNotEnforcedRequestsNothing() throws Exception {
        new AppPreferences(app).putString("GPSEnforcedVal", "1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertNull(locationCallback());
    }

    @Test
    public void currentLocationGivesEachPlaceItsDistance() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        resumeWith(String.format(GEOFENCE, "G1", "Office"));
        // The new point is 0.01 degrees of latitude north of the place, about 1.11 km, and the
        // widget stores 1.1, so the distance keeps one decimal place.
        app.sendBroadcast(new Intent("getCurrentLatLong").putExtra("latitude", 12.9816).putExtra("longitude", 77.5946));
        idle();
        SharedPreferences widgets = app.getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        JSONObject office = new JSONArray(widgets.getString("widgetlist", "")).getJSONObject(0);
        assertEquals(1.1, office.getDouble("distance"), 0);
        // timeDiff is only checked to be set, not for its value.
        assertTrue(office.getLong("timeDiff") != 0);
    }

    @Test
    public void mockLocationClosesTheApp() {
        start();
        app.sendBroadcast(new Intent("EXIT_DATA").putExtra("data", "CloseApp"));
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please disable mock GPS and try again,The app will now close.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mobileDataOffAsksToOpenSettings() {
        // The check runs only with this preference at 1 and a ready SIM.
        new AppPreferences(app).putInt("checkDataConnection", 1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        MobileData.enabled = true;
        start();
        // The latest dialog may be the Play services one, so only a showing AppCompat dialog
        // counts as the data prompt.
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        MobileData.enabled = false;
        controller.pause().resume();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt opens system settings for a result.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With the query throwing, the resume makes no new dialog and the earlier one stays
        // hidden.
        MobileData.enabled = null;
        controller.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingPlayServicesShowTheirErrorDialog() {
        start();
        boolean shown = false;
        // Robolectric has no Play services, so the activity shows the platform's error dialog; its
        // message is searched among all shown dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("Google Play services");
        }
        assertTrue(shown);
        // The error dialog leaves the activity running in place.
        assertSame(activity, controller.get());
    }
}
