/*
 * Hosts a Cordova web app in one activity and bridges Android events into its page by running
 * JavaScript in the web view. Notification and widget intents become URL-encoded JSON payloads
 * handed to redirectApplicationGWT. Geofence payloads are registered with the geofencing client
 * and saved as widget items. Broadcast receivers pass network, BLE, annotation and callback events
 * to the page, or update stored widget distances, and a fused location client writes each fix with
 * a resolved address into AppPreferences. After a page loads, readLocalStorage pulls user and date
 * settings out of localStorage, and syncOfflineData moves expense entries from default
 * SharedPreferences into localStorage as XML records.
 */
package ibase.android.JaiJawan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import com.valvotix.CrossHtmlVideo.DatabaseManager;
import com.valvotix.d.DialogCallback;
import com.valvotix.d.DialogHelper;
import com.valvotix.location.AddressTask;
import com.valvotix.prefs.AppPreferences;
import com.valvotix.utils.DateUtils;
import com.valvotix.visioncomponent.Widget.ExpenseEntry;

import ibase.android.JaiJawan.AppWidget.WidgetItem;
import ibase.android.JaiJawan.Geofence.GeofenceErrorMessages;
import ibase.android.JaiJawan.Geofence.GeofenceTransitionsReceiver;
import ibase.android.JaiJawan.presentationController.ScreenSlideActivity;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

@SuppressLint("NewApi")
public class BaseE12 extends CordovaActivity
        implements
        OnCompleteListener<Void>,
        OnSuccessListener<Void>,
        OnFailureListener {

    /**
     * Intent whose extras onResume turns into a redirect for the web app when the launch did not
     * come from a widget. onResume and handleGeofenceBundle reset it to null once it is handled.
     * Being static, it is shared by every instance in the process.
     */
    public static Intent pendingIntent = null;
    /**
     * Maps each geofence request id to its centre and is refreshed by handleGeofenceBundle. A
     * repeated id replaces its earlier centre.
     */
    public static final HashMap<String, LatLng> geofenceLocations = new HashMap<String, LatLng>();
    /**
     * isPaused and isResumed are set as a pair, by onPause and by onResume. geofenceCooldown is
     * reset to false ten seconds after a geofence registration succeeds.
     */
    public static boolean isPaused = false;
    public static boolean geofenceCooldown = false;
    public static boolean isResumed = false;
    /**
     * Overwritten with random keys by onCreate, onNewIntent and sendBundleToWeb, or taken from a
     * nonzero notificationId extra. Each random value is also the key under which the payload sits
     * in the url preferences.
     */
    public static int notificationId;

    private MockLocationReceiver mockReceiver;
    private BleStateReceiver bleReceiver;
    private IntentFilter bleFilter;
    /**
     * Becomes true once onStart registers the mock and BLE receivers. onStop unregisters both only
     * while it is true, then resets it.
     */
    private boolean receiversRegistered;
    private IntentFilter exitFilter;
    /**
     * Static reference set in initHelpers. requestLocationSettings starts its resolution dialog on
     * it.
     */
    static Activity mainActivity;
    SharedPreferences urlPrefs;
    SharedPreferences.Editor urlEditor;

    private AppPreferences appSettings;
    private AlertDialog connectionDialog;
    private ScheduledExecutorService scheduler;
    private Context appContext;
    private AlertDialog mockLocationDialog;

    private SharedPreferences userPrefs;
    Bundle extras;
    Intent currentIntent;
    String userId = null;
    String expDate = null;
    /**
     * addTerm, userName, addDate and curConnection are filled asynchronously by readLocalStorage,
     * and xmlData by syncOfflineData. All of them feed the XML records built during an offline
     * sync.
     */
    String curConnection, addTerm, xmlData, expenseKey, userName, addDate;
    /**
     * Index-aligned with the expense entries loaded in a sync: position i holds the key for entry
     * i. Both lists are cleared at the start of each sync.
     */
    List<String> expenseIds = new ArrayList<>();
    List<String> offlineKeys = new ArrayList<>();
    private DatabaseManager databaseManager;
    String jsonPayload = null;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;


    /**
     * Handles the reply to the location-settings resolution that checkLocationSettings starts with
     * request code 1220. Other codes only reach the superclass. Integer.parseInt throws
     * NumberFormatException if GPSEnforcedVal holds non-numeric text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case 1220:
                switch (resultCode) {
                    // The user declined to change settings. When GPS is enforced (2 or 3),
                    // startLocationTracking runs checkLocationSettings again, so the resolution
                    // prompt comes back after each refusal.
                    case Activity.RESULT_CANCELED:
                        String gpsSettings = appSettings.getString("GPSEnforcedVal");
                        if (gpsSettings != null) {
                            if (Integer.parseInt(gpsSettings) == 2 || Integer.parseInt(gpsSettings) == 3) {
                                startLocationTracking();
                            }
                        }
                        break;
                    case Activity.RESULT_OK:
                        // Settings now satisfy locationRequest, so updates start with the request
                        // and callback that startLocationTracking built.
                        requestLocationUpdates();
                        break;
                    default:
                        break;
                }
        }

    }

    /**
     * Runs first in onCreate, before any field is set up. Its body is empty.
     */
    private void prepareCreate() {

    }

    /**
     * Order matters here. initHelpers must create appSettings before ensureDataCheckFlag and
     * startConnectionPoll read it. appView exists only after super.init, so the receivers, the
     * JsonObject payload handling and the web view client all come after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prepareCreate();
        appContext = this;
        initCrashlytics();
        keepScreenOn();
        initHelpers();
        ensureDataCheckFlag();
        // Dismisses the notification that launched the activity, using its NOTIFICATION_ID extra.
        // Without that extra the id defaults to 0.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            if (getIntent() != null) {
                manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
            }
        }

        super.onCreate(savedInstanceState);
        super.init();

        // The three receivers registered here stay active until onDestroy, including while the
        // activity is paused. doneReceiver and functionReceiver are registered as not exported;
        // distanceReceiver uses the plain registerReceiver call.
        ContextCompat.registerReceiver(this, doneReceiver, doneFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(distanceReceiver, latLongFilter);
        ContextCompat.registerReceiver(this, functionReceiver, ScreenSlideActivity.functionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        GCMIntentService.pendingNotifications.clear();
        widgetList = new ArrayList<>();

        if (getIntent() != null) {
            // Adopts a launching notificationId only when it is present and nonzero, because 0 is
            // what getIntExtra returns by default.
            if (getIntent().hasExtra("notificationId") && getIntent().getIntExtra("notificationId", 0) != 0) {
                notificationId = getIntent().getIntExtra("notificationId", 0);
            }
            // A launch carrying a non-empty JsonObject extra wakes the web app and stores the
            // payload URL-encoded in the url preferences. getStringExtra reads currentIntent,
            // which initHelpers set to this same launch intent. Any exception is swallowed so
            // startup carries on.
            if (getIntent().hasExtra("JsonObject") && getIntent().getStringExtra("JsonObject").length() > 0) {
                try {
                    appView.sendJavascript("resumeAppGWT()");
                    jsonPayload = currentIntent.getStringExtra("JsonObject");

                    // Random key from 0 to 399999. It becomes both notificationId and the
                    // preference key, so a repeated value overwrites the payload stored earlier
                    // under that key.
                    notificationId = new Random().nextInt(400000);
                    if (jsonPayload != null) {
                        if (jsonPayload.length() > 0) {

                            String url = URLEncoder.encode(jsonPayload);
                            urlPrefs = getApplicationContext().getSharedPreferences(
                                    "url", Context.MODE_PRIVATE);
                            urlEditor = urlPrefs.edit();
                            urlEditor.putString(
                                    String.valueOf(notificationId), url);
                            urlEditor.commit();
                        }
                    }

                } catch (Exception e) {
                }
            }
        }

        startConnectionPoll();

        ((SystemWebView) appView.getView()).setWebViewClient(new SystemWebViewClient(((SystemWebViewEngine) appView.getEngine())) {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                readLocalStorage(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("CSP Log", "onPageStarted: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * Reads a Gson-serialised list of ExpenseEntry from the default preferences under key. A
     * missing key gives a null json string, Gson then returns null, and callers test for that
     * before use.
     */
    public List<ExpenseEntry> loadWidgetList(final String key, Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = prefs.getString(key, null);
        Type type = new TypeToken<List<ExpenseEntry>>() {
        }.getType();

        return new Gson().fromJson(json, type);
    }

    /**
     * Releases the three receivers registered in onCreate and stops the connection poll if one was
     * created. While checkDataConnection reads 0.0 the poll is skipped and scheduler stays null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(doneReceiver);
        unregisterReceiver(distanceReceiver);
        unregisterReceiver(functionReceiver);
        if (scheduler != null)
            scheduler.shutdown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        currentIntent = intent;
        try {
            appView.sendJavascript("resumeAppGWT()");
            jsonPayload = currentIntent.getStringExtra("JsonObject");
            notificationId = new Random().nextInt(400000);
            if (jsonPayload != null) {

                if (jsonPayload.length() > 0) {

                    String url = URLEncoder.encode(jsonPayload);
                    urlPrefs = getApplicationContext().getSharedPreferences(
                            "url", Context.MODE_PRIVATE);
                    urlEditor = urlPrefs.edit();
                    urlEditor.putString(
                            String.valueOf(notificationId), url);
                    urlEditor.commit();
                    appView.sendJavascript("redirectApplicationGWT(\"" + url + "\");");
                }
            }
        } catch (Exception e) {
        }
        super.onNewIntent(currentIntent);
    }

    /**
     * Counterpart of onResume: releases the network, refresh and data receivers that onResume
     * registers, and closes any data-connection dialog still open.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;
        isResumed = false;

        unregisterNetworkReceiver();
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(dataReceiver);
        if (connectionDialog != null) {
            connectionDialog.dismiss();
        }
    }

    /**
     * Wakes the web app and replays any waiting pendingIntent payload. It then acts on widget taps
     * or navigation requests carried by currentIntent, reloads the saved widget list and restarts
     * location tracking. The receivers registered here are released in onPause.
     */
    @Override
    protected void onResume() {
        Timber.d("onResume");
        Uri deepLink = getIntent().getData();
        if (deepLink != null && deepLink.isHierarchical()) {
            Log.i("MyApp", "Deep link clicked " + getIntent().getDataString());
        }


        registerNetworkReceiver();
        checkMobileDataDialog();
        ContextCompat.registerReceiver(this, refreshReceiver, refreshFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(dataReceiver, autoSyncFilter);
        isPaused = false;
        isResumed = true;

        // Runs only after the first page load, 500 ms later on a main-thread handler. Offline data
        // are synced straight away if an earlier readLocalStorage already set expDate; otherwise
        // readLocalStorage(true) fetches the settings and then syncs.
        if (pageLoaded) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (expDate != null && !expDate.isEmpty()) {
                        syncOfflineData();
                    } else {
                        readLocalStorage(true);
                    }

                }
            }, 500);

        }
        // A waiting pendingIntent is replayed only when the current launch did not come from a
        // widget. Otherwise the web app only gets resumeAppGWT.
        if (pendingIntent != null && !getIntent().hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            Bundle extra = pendingIntent.getExtras();
            if (extra != null) {
                // An XMLData payload that contains default, with no geofencetransition extra, is a
                // geofence definition and goes to handleGeofenceBundle. Every other payload is
                // turned into JSON, one field per extra, and sent to redirectApplicationGWT.
                if (extra.containsKey("XMLData") && (!extra.containsKey("geofencetransition"))) {
                    if (extra.getString("XMLData").contains("default")) {
                        handleGeofenceBundle(extra);
                    } else {
                        JSONObject json = new JSONObject();
                        Set<String> keys = extra.keySet();
                        for (String key : keys) {
                            try {
                                json.put(key, JSONObject.wrap(extra.get(key)));
                            } catch (JSONException e) {
                            }
                        }
                        String payload = json.toString();
                        if (payload != null && payload.length() > 0) {
                            String url = URLEncoder.encode(payload);
                            try {
                                appView.sendJavascript("redirectApplicationGWT(\"" + url + "\");");

                                // After a redirect, the app's notifications are cleared and
                                // pendingIntent is reset so the next resume does not replay the
                                // same payload. If sendJavascript throws, pendingIntent stays set.
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                                manager.cancelAll();
                                pendingIntent = null;
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    JSONObject json = new JSONObject();
                    Set<String> keys = extra.keySet();
                    for (String key : keys) {
                        try {
                            json.put(key, JSONObject.wrap(extra.get(key)));
                        } catch (JSONException e) {
                        }
                    }
                    String payload = json.toString();
                    if (payload != null && payload.length() > 0) {
                        String url = URLEncoder.encode(payload);
                        try {
                            appView.sendJavascript("redirectApplicationGWT(\"" + url + "\");");

                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                            manager.cancelAll();
                            pendingIntent = null;
                        } catch (Exception e) {
                        }
                    }
                }
            }

        } else
            appView.sendJavascript("resumeAppGWT()");
        super.onResume();
        // Widget taps arrive as a Widget_button_click or widget_list_clicks string and are wrapped
        // in a Bundle with openTarget G. sendBundleToWeb then sets currentIntent to null, so a
        // later resume does not send the same tap again.
        if (currentIntent != null && currentIntent.hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            try {
                if (currentIntent.hasExtra("Widget_button_click")) {
                    String buttonClick = currentIntent.getStringExtra("Widget_button_click");
                    String arrivalTime = currentIntent.getStringExtra("arrival_time");


                    if (buttonClick != null) {
                        Bundle extra = new Bundle();
                        extra.putString("openTarget", "G");
                        extra.putString("XMLData", buttonClick);
                        sendBundleToWeb(extra);
                    }

                } else if (currentIntent.hasExtra("widget_list_clicks")) {
                    String urlClick = currentIntent.getStringExtra("widget_list_clicks");
                    if (urlClick != null) {
                        Bundle extra = new Bundle();
                        extra.putString("openTarget", "G");
                        extra.putString("XMLData", urlClick);
                        sendBundleToWeb(extra);
                    }
                }
            } catch (Exception e) {
            }
        }

        // navigationLatLong holds latitude and longitude joined by ~:~; for example 12.97~:~77.59
        // becomes the query 12.97,77.59 in a google.navigation URI. If no activity in the named
        // package resolves it, a toast is shown and the activity stays open. Otherwise the
        // activity finishes after handing over.
        if (currentIntent != null && currentIntent.hasExtra("fromWidgetNavigation") && currentIntent.hasExtra("navigationLatLong")) {
            String latLong = currentIntent.getStringExtra("navigationLatLong");
            String url = latLong.split("~:~")[0] + "," + latLong.split("~:~")[1];
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + url);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
                finish();
            } else {
                Toast.makeText(this, "Please Enable Map Application to Start Navigation", Toast.LENGTH_LONG).show();
            }
        }

        // Reloads the widget list saved by saveWidgetFromJson and distanceReceiver. An empty or
        // missing entry keeps the list created in onCreate, and a non-empty saved list replaces
        // it.
        SharedPreferences widgetPrefs = getSharedPreferences("widgetdata", MODE_PRIVATE);
        gson = new Gson();
        String oldWidgetData = widgetPrefs.getString("widgetlist", "");
        if (!oldWidgetData.equalsIgnoreCase("")) {
            savedWidgets = gson.fromJson(oldWidgetData, new TypeToken<List<WidgetItem>>() {
            }.getType());
            if (savedWidgets != null && savedWidgets.size() != 0) {
                if (widgetList != null) widgetList = savedWidgets;
            }
            if (widgetList != null) {
                widgetList.size();
            }
        }

        // Check if the permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // With fine location granted, tracking restarts when GPS is enforced (2 or 3) or when
            // no GPSEnforcedVal is stored. Any other stored value leaves it off.
            String gpsSettings = appSettings.getString("GPSEnforcedVal");
            if (gpsSettings != null) {
                if (Integer.parseInt(gpsSettings) == 2 || Integer.parseInt(gpsSettings) == 3) {
                    startLocationTracking();
                }
            } else {
                // We do have the permission. Start location updates.
                startLocationTracking();
            }
        }
    }

    /**
     * Registers the mock-location and BLE receivers that onStop releases. loadLaunchUrl then
     * restarts location tracking and loads the launch URL on the first start only.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerMockReceiver();
        registerBleReceiver();

        refreshOnStart();

    }

    /**
     * Stops updates for the current location callback and releases the receivers registered in
     * onStart. receiversRegistered keeps it from unregistering receivers that were never
     * registered.
     */
    @Override
    protected void onStop() {
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
        if (receiversRegistered) {
            unregisterReceiver(mockReceiver);
            unregisterReceiver(bleReceiver);
            receiversRegistered = false;
        }
        super.onStop();
    }

    /**
     * Any failure while finding or invoking the method is caught and leaves enabled null. The
     * result drives both checkMobileDataDialog and the poll in startConnectionPoll.
     */
    private boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean enabled = null;

        try {
            Class<?> c = Class.forName(cm.getClass().getName());
            // Hidden ConnectivityManager method, called by reflection
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);

            enabled = (Boolean) m.invoke(cm);
        } catch (Exception e) {
        }
        // A failed hidden call leaves the state unknown: taken as on, so no false prompt.
        return enabled == null || enabled;
    }

    /**
     * Step run from onStart; it only delegates to loadLaunchUrl.
     */
    private void refreshOnStart() {
        loadLaunchUrl();
    }

    /**
     * Shows a settings prompt only when checkDataConnection is nonzero, a SIM in slot 0 or 1 is
     * ready, and mobile data reads off. When data reads on, an earlier prompt is dismissed.
     * getSimState with a slot index needs API level 26.
     */
    private void checkMobileDataDialog() {
        if (appSettings.getDouble("checkDataConnection") == 0.0) {
            return;
        }
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // SIM states of slot 0 and slot 1
        int simState = telephonyManager.getSimState(0);

        int simState1 = telephonyManager.getSimState(1);

        boolean isMobileNetworkActive = false;

        if (simState == TelephonyManager.SIM_STATE_READY || simState1 == TelephonyManager.SIM_STATE_READY) {
            isMobileNetworkActive = true;
        }
        if (!isMobileNetworkActive) return;
        boolean isMobEnabled = isMobileDataEnabled();
        if (!isMobEnabled){
            // The confirm button opens system Settings with request code 3, and either choice
            // closes the dialog. The dialog is kept in connectionDialog so onPause and the poll
            // can dismiss it.
            connectionDialog = DialogHelper.getInstance().showActionDialog(new DialogCallback() {
                @Override
                public void onDialogResult(boolean isConfirm, DialogInterface dialog) {
                    if (isConfirm) {
                        Intent panelIntent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(panelIntent, 3);
                        dialog.cancel();
                    } else dialog.cancel();
                }
            }, this, "Data Connection settings", "Its seems that your Data Connection is Off.", false, "Setting");
        } else {
            if (connectionDialog != null)
                connectionDialog.dismiss();
        }
    }

    /**
     * Returns whether Google Play services is available. For a resolvable error it shows the
     * library's error dialog with request code 1000; for any other error it logs that the device
     * is unsupported.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        1000).show();
            } else {
                Log.i(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }

    /**
     * Starts Crashlytics through Fabric. onCreate calls it before the superclass onCreate runs.
     */
    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }

    /**
     * The 36 symbols used by randomId: the uppercase letters A to Z, then the digits 1 to 9 and 0.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static char[] alphanumericChars = ALPHANUMERIC.toCharArray();

    /**
     * Builds a 10-character id, picking each character uniformly from the 36 symbols.
     * Math.random() stays below 1, so floor(random * 36) always falls within 0 to 35.
     * syncOfflineData uses it for ref_id and for the tail of local_id. The ids are random, so
     * uniqueness is not guaranteed.
     */
    public static String randomId() {
        final int length = alphanumericChars.length;
        String str = "";
        for (int i = 0; i < 10; i++) {
            int rand = (int) Math.floor(Math.random() * length);
            str += alphanumericChars[rand];
        }
        return str;
    }

    /**
     * Cleared whenever this activity's onSuccess callback runs.
     */
    ArrayList<String> registeredIds = new ArrayList<>();
    SharedPreferences geofencePrefs;
    SharedPreferences.Editor geofenceEditor;
    double geofenceLatitude, geofenceLongitude;

    private float geofenceRadius;

    /**
     * Every geofence that addGeofence adds stays here for the activity's lifetime, so each
     * registration request sends all earlier geofences again. A repeated id is added a second
     * time.
     */
    private ArrayList<Geofence> geofenceList = new ArrayList<>();

    private PendingIntent geofencePendingIntent = null;

    GeofencingClient geofencingClient;

    /**
     * Builds a broadcast PendingIntent to GeofenceTransitionsReceiver with request code 0, copying
     * extras when they are set. FLAG_UPDATE_CURRENT makes a later call replace the extras of the
     * existing PendingIntent instead of creating a second one. The cached field is returned first
     * when it is non-null.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a geofence that already contains the device fires an enter
     * transition as soon as it is registered. The request covers the whole geofenceList.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Trigger when the device enters a geofence
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Add the geofences to be monitored
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    public String geofenceRequestId = "GEOFENCE_ID";
    /**
     * Request code for the resolution that requestLocationSettings starts.
     */
    public int resolutionRequestCode = 18;

    /**
     * Sets up state that later steps read. This covers appSettings, the static mainActivity that
     * requestLocationSettings uses and currentIntent from the launch intent. It also covers the
     * database that BleStateReceiver queries and an empty dialog that MockLocationReceiver fills
     * in.
     */
    private void initHelpers() {
        mockLocationDialog = new AlertDialog.Builder(this).create();
        appSettings = new AppPreferences(this);
        mainActivity = this;
        currentIntent = this.getIntent();
        checkPlayServices();
        databaseManager = new DatabaseManager(this);
    }

    /**
     * Keeps the display on while this activity's window is visible.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts tracking under the same GPSEnforcedVal rule as onResume, then loads launchUrl on the
     * first start only. Later onStart calls keep the page that is already loaded.
     */
    private void loadLaunchUrl() {
        String gpsSettings = appSettings.getString("GPSEnforcedVal");
        if (gpsSettings != null) {
            if (Integer.parseInt(gpsSettings) == 2 || Integer.parseInt(gpsSettings) == 3) {
                startLocationTracking();
            }
        } else {
            startLocationTracking();
        }
        if (initialLoad) {
            loadUrl(launchUrl);
            initialLoad = false;
        }
    }

    /**
     * Listens for BLE_DATA broadcasts. A new receiver instance is created on each start, matching
     * the unregister call in onStop.
     */
    private void registerBleReceiver() {
        bleReceiver = new BleStateReceiver();
        bleFilter = new IntentFilter("BLE_DATA");
        registerReceiver(bleReceiver, bleFilter);
        receiversRegistered = true;
    }

    /**
     * Listens for connectivity changes so networkReceiver can tell the page about them. It is
     * registered on each resume and released in onPause.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        appContext.registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Listens for EXIT_DATA broadcasts. receiversRegistered covers both this receiver and the BLE
     * receiver, since onStart registers them together.
     */
    private void registerMockReceiver() {
        mockReceiver = new MockLocationReceiver();
        exitFilter = new IntentFilter("EXIT_DATA");
        registerReceiver(mockReceiver, exitFilter);
        receiversRegistered = true;
    }

    /**
     * When checkDataConnection reads 0.0, writes the integer 0 back under that key; a nonzero
     * value is left as it is. While the value reads 0.0, checkMobileDataDialog and
     * startConnectionPoll both return at once.
     */
    private void ensureDataCheckFlag() {
        if (appSettings.getDouble("checkDataConnection") == 0.0) {
            appSettings.putInt("checkDataConnection", 0);
        }
    }

    // Random number with n digits
    private int randomDigits(int n) {
        // Picks a number with exactly n digits. For n = 8, max = 99,999,999 and min = 10,000,000,
        // so nextInt(89,999,999) gives 0 to 89,999,998 and the result runs from 10,000,000 to
        // 99,999,998.
        int max = (int) Math.pow(10, n) - 1;
        int min = (int) Math.pow(10, n - 1);
        return new Random().nextInt(max - min) + min;
    }

    // Reads the cached form XML from the web view, then stores the offline expense entries in local storage.
    private void syncOfflineData() {
        String call;
        call = "window.idb.Val";
        // evaluateJavascript returns its result JSON-encoded, so a string value arrives in quotes
        // and the lenient JsonReader removes them. A null or non-string result leaves xmlData as
        // an earlier sync set it.
        appView.getEngine().evaluateJavascript(call, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                JsonReader reader = new JsonReader(new StringReader(s));
                reader.setLenient(true);
                try {
                    if (reader.peek() != JsonToken.NULL) {
                        if (reader.peek() == JsonToken.STRING) {
                            String msg = reader.nextString();
                            if (msg != null) {
                                // Removes the XML declaration and the empty attribute element,
                                // leaving the form XML used as a per-expense template. Its empty
                                // amount, category_code and exp_category_descr elements are filled
                                // in further down.
                                xmlData = msg.replace("<?xml version='1.0'?>", "")
                                        .replace("<attribute pkNames=\"\" selected=\"N\" status=\"N\" updateFlag=\"A\"/>", "");
                                Timber.d("XML DATA " + msg);
                            }
                        }
                    }
                } catch (IOException e) {
// Ignore.
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
// Ignore.
                    }
                }

            }
        });

        // Runs 500 ms later on a main-thread handler. The delay is fixed, so if the idb callback
        // has not run by then, the previous xmlData or null is used.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                String call;
                List<ExpenseEntry> expenseEntryList = loadWidgetList("localdata", getApplicationContext());
                if (expenseEntryList != null) {
                    // Each sync keys only its own expenses.
                    offlineKeys.clear();
                    expenseIds.clear();

                    // The list is read a second time for the key pass. Both reads come from the
                    // same preference, so index i in expenseIds matches index i in
                    // expenseEntryList below.
                    List<ExpenseEntry> expenseEntryOfflineList = loadWidgetList("localdata", getApplicationContext());
                    for (int i = 0; i < expenseEntryOfflineList.size(); i++) {
                        Timber.d("onPageFinished: " + expenseEntryOfflineList.get(i).getCategoryCode() + " , " + expenseEntryOfflineList.get(i).getCategoryDescr() + " , " + expenseEntryOfflineList.get(i).getAmount());
                        // Each entry gets a key made of my_expense plus 8 random digits, such as
                        // my_expense48213907. offlineKeys stores it as
                        // my_expense@~SEP~my_expense48213907. Keys are random and could repeat.
                        expenseKey = "my_expense" + randomDigits(8);
                        offlineKeys.add("my_expense" + "@~SEP~" + expenseKey);
                        expenseIds.add(expenseKey);
                    }

                    Timber.d("offlinedataKey_Array %s", offlineKeys);
                    Timber.d("expence_Array %s", expenseIds);
                    String offlineDataList = TextUtils.join(",", offlineKeys);
                    Timber.d("offlineDatalist %s", offlineDataList);
                    // Appends the new keys to the comma-separated offlineDataIDList in
                    // localStorage. The JSON-encoded result keeps its quotes, which are removed. A
                    // missing item comes back as null, and the list is then written fresh. A
                    // stored empty list yields a leading comma after joining, which is trimmed.
                    appView.getEngine().evaluateJavascript("window.localStorage.getItem('offlineDataIDList');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String offlineIDList) {
                            if (offlineIDList != null && !offlineIDList.isEmpty() && !offlineIDList.equals("null")) {
                                String replacedIDList = offlineIDList.replace("\"", "");
                                replacedIDList += "," + offlineDataList;
                                if (replacedIDList.startsWith(",")) {
                                    replacedIDList = replacedIDList.substring(1);
                                }
                                String call = "window.localStorage.setItem('offlineDataIDList','" + replacedIDList + "');";
                                appView.getEngine().evaluateJavascript(call, null);
                            } else {
                                String call = "window.localStorage.setItem('offlineDataIDList','" + offlineDataList + "');";
                                appView.getEngine().evaluateJavascript(call, null);
                            }
                        }
                    });
                    JSONObject localIdsByDocId = new JSONObject();
                    JSONArray localIds = new JSONArray();

                    // Writes one XML record per entry under its expenseIds key. Entries with a
                    // file path also get an attachment record and a local id. Entries without one
                    // use the template when xmlData is set, or else a built XML whose exp_doc is
                    // empty.
                    for (int i = 0; i < expenseEntryList.size(); i++) {
                        ExpenseEntry expense = expenseEntryList.get(i);
                        if (expense.getFilePath() != null) {
                            String filePath = expense.getFilePath();
                            // file_name is the text after the last slash; for example
                            // /storage/emulated/0/receipt.jpg gives receipt.jpg. A path with no
                            // slash stays whole, because lastIndexOf returns -1.
                            int index1 = filePath.lastIndexOf('/');
                            String file_name = filePath.substring(index1 + 1);
                            // doc_id is # followed by a random number below 1,000,000,000. ref_id
                            // is a 10-character randomId, which the built XML also writes into
                            // exp_doc.
                            String doc_id = "#" + (int) (Math.random() * 1000000000);
                            String ref_id = randomId();
                            // file_type is the second dot-separated piece. receipt.jpg gives jpg,
                            // a.b.png gives b, and a name without a dot gives an empty type.
                            String[] file_type_array = file_name.split("\\.");
                            String file_type = file_type_array.length > 1 ? file_type_array[1] : "";
                            // Seconds since the epoch, used for timestamp, last_used and the
                            // prefix of localId, which has the form <seconds>_<randomId>.
                            long unixTime = System.currentTimeMillis() / 1000L;
                            String timestamp = String.valueOf(unixTime);
                            // caching_key is the String.hashCode of my_expense:ME: followed by
                            // ref_id, so it can be negative. It is stored under
                            // <expenseId>_ATTACH_CACHING_IDS and inside the attachment record.
                            String caching_key = String.valueOf(hashOf("my_expense" + ":ME:" + ref_id));
                            String localId = String.valueOf(unixTime) + "_" + randomId();
                            localIds.put(localId);

                            // Store caching key_id
                            String key = expenseIds.get(i) + "_ATTACH_CACHING_IDS";

                            call = "window.localStorage.setItem('" + key + "','" + caching_key + "');";
                            appView.getEngine().evaluateJavascript(call, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                            JSONObject obj = null;

                            try {
                                localIdsByDocId.put(doc_id, localId);
                                obj = new JSONObject();
                                obj.put("file_name", file_name);
                                obj.put("obj_name", "my_expense");
                                obj.put("ref_ser", "ME");
                                obj.put("doc_type", "");
                                obj.put("file_type", file_type);
                                obj.put("source_type", "L");
                                obj.put("timestamp", timestamp);
                                obj.put("sync_status", "0");
                                obj.put("doc_id", doc_id);
                                obj.put("caching_key", caching_key);
                                obj.put("REF_DESCR", "");
                                obj.put("local_id", localId);
                                obj.put("last_used", timestamp);
                                obj.put("full_path", filePath);
                                obj.put("ref_id", ref_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String attach_Val = obj.toString();
                            String call1;
                            // The attachment JSON is placed between single quotes in the script.
                            // userId comes from readLocalStorage, and
                            // saveAttachmentDataToIndexedDB is a function in the page.
                            call1 = "window.saveAttachmentDataToIndexedDB('" + userId + "','" + attach_Val + "')";
                            appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });

                            // With a template, only the empty amount, category_code and
                            // exp_category_descr elements are filled, each value wrapped in CDATA.
                            if (xmlData != null && !xmlData.isEmpty()) {
                                String callList = "window.localStorage.setItem('" + expenseIds.get(i) + "','" + xmlData
                                        .replace("<amount/>",
                                                "<amount><![CDATA[" + expenseEntryList.get(i).getAmount() + "]]></amount>")
                                        .replace("<category_code/>",
                                                "<category_code><![CDATA[" + expenseEntryList.get(i).getCategoryCode() + "]]></category_code>")
                                        .replace("<exp_category_descr/>",
                                                "<exp_category_descr><![CDATA[" + expenseEntryList.get(i).getCategoryDescr() + "]]></exp_category_descr>")
                                        + "');";
                                appView.getEngine().evaluateJavascript(callList, null);
                                Timber.d("JS " + callList.replace("<exp_doc/>", "<exp_doc><![CDATA[" + ref_id + "]]></exp_doc>"));

                            } else {
                                // Without a template, the full record is built. It carries expDate
                                // and addDate formatted by readLocalStorage, addTerm from hostUrl,
                                // userId and userName, and ref_id in exp_doc.
                                String call2 = "window.localStorage.setItem('" + expenseIds.get(i) + "'," + "'<Root>" +
                                        "<Detail1 objContext=\"1\" objName=\"my_expense\" domID=\"1\" dbID=\"\" selected=\"Y\">" +
                                        "<attribute pkNames=\"\" selected=\"N\" status=\"N\" updateFlag=\"A\"/>" +
                                        "<category_code id=\"Detail1_SEP1_1_SEP1_category_code\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getCategoryCode() + "]]></category_code>" +
                                        "<exp_category_descr id=\"Detail1_SEP1_1_SEP1_exp_category_descr\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getCategoryDescr() + "]]></exp_category_descr>" +
                                        "<descr id=\"Detail1_SEP1_1_SEP1_descr\" protect=\"\" visible=\"\"><![CDATA[]]></descr>" +
                                        "<amount id=\"Detail1_SEP1_1_SEP1_amount\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getAmount() + "]]></amount>" +
                                        "<exp_doc id=\"Detail1_SEP1_1_SEP1_exp_doc\" protect=\"\" visible=\"\"><![CDATA[" + ref_id + "]]></exp_doc>" +
                                        "<exp_date id=\"Detail1_SEP1_1_SEP1_exp_date\" protect=\"1\" visible=\"\"><![CDATA[" + expDate + "]]></exp_date>" +
                                        "<place id=\"Detail1_SEP1_1_SEP1_place\" protect=\"\" visible=\"\"><![CDATA[]]></place>" +
                                        "<to_place id=\"Detail1_SEP1_1_SEP1_to_place\" protect=\"\" visible=\"\"><![CDATA[]]></to_place>" +
                                        "<to_geo_pos_lat id=\"Detail1_SEP1_1_SEP1_to_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_lat>" +
                                        "<to_geo_pos_long id=\"Detail1_SEP1_1_SEP1_to_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_long>" +
                                        "<geo_pos_lat id=\"Detail1_SEP1_1_SEP1_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_lat>" +
                                        "<geo_pos_long id=\"Detail1_SEP1_1_SEP1_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_long>" +
                                        "<quantity id=\"Detail1_SEP1_1_SEP1_quantity\" protect=\"\" visible=\"\"><![CDATA[]]></quantity>" +
                                        "<rate id=\"Detail1_SEP1_1_SEP1_rate\" protect=\"\" visible=\"\"><![CDATA[]]></rate>" +
                                        "<disc_amt id=\"Detail1_SEP1_1_SEP1_disc_amt\" protect=\"\" visible=\"\"><![CDATA[]]></disc_amt>" +
                                        "<net_amt id=\"Detail1_SEP1_1_SEP1_net_amt\" protect=\"\" visible=\"\"><![CDATA[]]></net_amt>" +
                                        "<exp_wallet id=\"Detail1_SEP1_1_SEP1_exp_wallet\" protect=\"1\" visible=\"\"><![CDATA[testexp]]></exp_wallet>" +
                                        "<exp_wallet_descr id=\"Detail1_SEP1_1_SEP1_exp_wallet_descr\" protect=\"\" visible=\"\"><![CDATA[]]></exp_wallet_descr>" +
                                        "<tran_id id=\"Detail1_SEP1_1_SEP1_tran_id\" protect=\"\" visible=\"\"><![CDATA[]]></tran_id>" +
                                        "<user_id id=\"Detail1_SEP1_1_SEP1_user_id\" protect=\"\" visible=\"\"><![CDATA[" + userId + "]]></user_id>" +
                                        "<curr_code id=\"Detail1_SEP1_1_SEP1_curr_code\" protect=\"\" visible=\"\"><![CDATA[]]></curr_code>" +
                                        "<pay_method id=\"Detail1_SEP1_1_SEP1_pay_method\" protect=\"\" visible=\"\"><![CDATA[]]></pay_method>" +
                                        "<chg_date id=\"Detail1_SEP1_1_SEP1_chg_date\" protect=\"\" visible=\"\"><![CDATA[]]></chg_date>" +
                                        "<chg_user id=\"Detail1_SEP1_1_SEP1_chg_user\" protect=\"\" visible=\"\"><![CDATA[]]></chg_user>" +
                                        "<chg_term id=\"Detail1_SEP1_1_SEP1_chg_term\" protect=\"\" visible=\"\"><![CDATA[]]></chg_term>" +
                                        "<add_date id=\"Detail1_SEP1_1_SEP1_add_date\" protect=\"1\" visible=\"\"><![CDATA[" + addDate + "]]></add_date>" +
                                        "<add_term id=\"Detail1_SEP1_1_SEP1_add_term\" protect=\"1\" visible=\"\"><![CDATA[" + addTerm + "]]></add_term>" +
                                        "<add_user id=\"Detail1_SEP1_1_SEP1_add_user\" protect=\"1\" visible=\"\"><![CDATA[" + userName + "]]></add_user>" +
                                        "<parsererror id=\"Detail1_SEP1_1_SEP1_parsererror\" protect=\"\" visible=\"\"><![CDATA[]]></parsererror>" +
                                        "</Detail1>" +
                                        "</Root>" + "');";
                                appView.getEngine().evaluateJavascript(call2, null);
                            }
                        } else if (xmlData != null && !xmlData.isEmpty()) {
                            String call2 = "window.localStorage.setItem('" + expenseIds.get(i) + "','" + xmlData
                                    .replace("<amount/>",
                                            "<amount><![CDATA[" + expenseEntryList.get(i).getAmount() + "]]></amount>")
                                    .replace("<category_code/>",
                                            "<category_code><![CDATA[" + expenseEntryList.get(i).getCategoryCode() + "]]></category_code>")
                                    .replace("<exp_category_descr/>",
                                            "<exp_category_descr><![CDATA[" + expenseEntryList.get(i).getCategoryDescr() + "]]></exp_category_descr>")
                                    + "');";
                            appView.getEngine().evaluateJavascript(call2, null);
                            Timber.d("JS " + call2);
                        } else {
                            // No attachment and no template: the same built record as the
                            // attachment branch, except it has no attribute element and exp_doc is
                            // empty.
                            String callList = "window.localStorage.setItem('" + expenseIds.get(i) + "'," + "'<Root>" +
                                    "<Detail1 objContext=\"1\" objName=\"my_expense\" domID=\"1\" dbID=\"\" selected=\"Y\">" +
                                    "<category_code id=\"Detail1_SEP1_1_SEP1_category_code\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getCategoryCode() + "]]></category_code>" +
                                    "<exp_category_descr id=\"Detail1_SEP1_1_SEP1_exp_category_descr\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getCategoryDescr() + "]]></exp_category_descr>" +
                                    "<descr id=\"Detail1_SEP1_1_SEP1_descr\" protect=\"\" visible=\"\"><![CDATA[]]></descr>" +
                                    "<amount id=\"Detail1_SEP1_1_SEP1_amount\" protect=\"\" visible=\"\"><![CDATA[" + expenseEntryList.get(i).getAmount() + "]]></amount>" +
                                    "<exp_doc id=\"Detail1_SEP1_1_SEP1_exp_doc\" protect=\"\" visible=\"\"><![CDATA[]]></exp_doc>" +
                                    "<exp_date id=\"Detail1_SEP1_1_SEP1_exp_date\" protect=\"1\" visible=\"\"><![CDATA[" + expDate + "]]></exp_date>" +
                                    "<place id=\"Detail1_SEP1_1_SEP1_place\" protect=\"\" visible=\"\"><![CDATA[]]></place>" +
                                    "<to_place id=\"Detail1_SEP1_1_SEP1_to_place\" protect=\"\" visible=\"\"><![CDATA[]]></to_place>" +
                                    "<to_geo_pos_lat id=\"Detail1_SEP1_1_SEP1_to_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_lat>" +
                                    "<to_geo_pos_long id=\"Detail1_SEP1_1_SEP1_to_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_long>" +
                                    "<geo_pos_lat id=\"Detail1_SEP1_1_SEP1_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_lat>" +
                                    "<geo_pos_long id=\"Detail1_SEP1_1_SEP1_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_long>" +
                                    "<quantity id=\"Detail1_SEP1_1_SEP1_quantity\" protect=\"\" visible=\"\"><![CDATA[]]></quantity>" +
                                    "<rate id=\"Detail1_SEP1_1_SEP1_rate\" protect=\"\" visible=\"\"><![CDATA[]]></rate>" +
                                    "<disc_amt id=\"Detail1_SEP1_1_SEP1_disc_amt\" protect=\"\" visible=\"\"><![CDATA[]]></disc_amt>" +
                                    "<net_amt id=\"Detail1_SEP1_1_SEP1_net_amt\" protect=\"\" visible=\"\"><![CDATA[]]></net_amt>" +
                                    "<exp_wallet id=\"Detail1_SEP1_1_SEP1_exp_wallet\" protect=\"1\" visible=\"\"><![CDATA[testexp]]></exp_wallet>" +
                                    "<exp_wallet_descr id=\"Detail1_SEP1_1_SEP1_exp_wallet_descr\" protect=\"\" visible=\"\"><![CDATA[]]></exp_wallet_descr>" +
                                    "<tran_id id=\"Detail1_SEP1_1_SEP1_tran_id\" protect=\"\" visible=\"\"><![CDATA[]]></tran_id>" +
                                    "<user_id id=\"Detail1_SEP1_1_SEP1_user_id\" protect=\"\" visible=\"\"><![CDATA[" + userId + "]]></user_id>" +
                                    "<curr_code id=\"Detail1_SEP1_1_SEP1_curr_code\" protect=\"\" visible=\"\"><![CDATA[]]></curr_code>" +
                                    "<pay_method id=\"Detail1_SEP1_1_SEP1_pay_method\" protect=\"\" visible=\"\"><![CDATA[]]></pay_method>" +
                                    "<chg_date id=\"Detail1_SEP1_1_SEP1_chg_date\" protect=\"\" visible=\"\"><![CDATA[]]></chg_date>" +
                                    "<chg_user id=\"Detail1_SEP1_1_SEP1_chg_user\" protect=\"\" visible=\"\"><![CDATA[]]></chg_user>" +
                                    "<chg_term id=\"Detail1_SEP1_1_SEP1_chg_term\" protect=\"\" visible=\"\"><![CDATA[]]></chg_term>" +
                                    "<add_date id=\"Detail1_SEP1_1_SEP1_add_date\" protect=\"1\" visible=\"\"><![CDATA[" + addDate + "]]></add_date>" +
                                    "<add_term id=\"Detail1_SEP1_1_SEP1_add_term\" protect=\"1\" visible=\"\"><![CDATA[" + addTerm + "]]></add_term>" +
                                    "<add_user id=\"Detail1_SEP1_1_SEP1_add_user\" protect=\"1\" visible=\"\"><![CDATA[" + userName + "]]></add_user>" +
                                    "<parsererror id=\"Detail1_SEP1_1_SEP1_parsererror\" protect=\"\" visible=\"\"><![CDATA[]]></parsererror>" +
                                    "</Detail1>" +
                                    "</Root>" + "');";
                            appView.getEngine().evaluateJavascript(callList, null);
                        }
                    }

                    // Publishes the collected ids. LOCAL_ID_DATA holds {"LOCAL_ID":[...]} in entry
                    // order, and LOCALID_DOC_ID_MAP maps each doc_id to its localId. Both are
                    // written even when no entry had a file, as {"LOCAL_ID":[]} and {}.
                    try {
                        JSONObject localIdData = new JSONObject();
                        localIdData.put("LOCAL_ID", localIds);

                        call = "window.localStorage.setItem('" + "LOCAL_ID_DATA" + "','" + localIdData.toString() + "');";
                        appView.getEngine().evaluateJavascript(call, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                        call = "window.localStorage.setItem('" + "LOCALID_DOC_ID_MAP" + "','" + localIdsByDocId.toString() + "');";
                        appView.getEngine().evaluateJavascript(call, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Clears the whole default preferences file, which removes localdata so the
                    // same entries are not synced twice. Every other key kept in that file is
                    // removed too.
                    SharedPreferences localDataPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = localDataPrefs.edit();
                    editor.clear();
                    editor.apply();

                }
            }
        }, 500);
    }

    /**
     * Requests updates only when fine or coarse location is granted. With neither granted, it asks
     * for fine location with request code 1253 if GPS is enforced, and otherwise returns without a
     * prompt. The null looper makes callbacks run on the calling thread's looper.
     */
    private void requestLocationUpdates() {

        // Check if the permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            if (isGpsEnforced()) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1253);
            }
            return;
        }
        //noinspection MissingPermission
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    // Polls every two seconds until mobile data is on, then closes the data connection dialog.
    private void startConnectionPoll() {
        if (appSettings.getDouble("checkDataConnection") == 0.0) {
            return;
        }
        // A five-thread pool runs one repeating task, at once and then every 2 seconds. The task
        // shuts the scheduler down when data reads on and either no dialog exists or a showing
        // dialog has just been dismissed. A dialog that exists but is hidden keeps the task
        // running.
        scheduler = Executors.newScheduledThreadPool(5);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (connectionDialog != null) {
                    boolean mobilData = isMobileDataEnabled();
                    if (mobilData) {
                        if (connectionDialog.isShowing()) {
                            connectionDialog.dismiss();
                            scheduler.shutdown();
                        }
                    }
                } else {
                    if (isMobileDataEnabled())
                        scheduler.shutdown();
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Builds a new fused client, a high-accuracy request every 5 s (at most once per second) and a
     * callback, then hands over to checkLocationSettings. Updates are requested only from that
     * check's success path or from onActivityResult. So when GPS is not enforced, this prepares
     * the request without starting it.
     */
    private void startLocationTracking() {
        // Each start replaces the earlier request, so that onStop's removal ends them all.
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
        // Obtain the FusedLocationProviderClient.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Initialize location request.
        locationRequest = LocationRequest.create();

        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // For each fix, AddressTask first resolves an address. Only after that are the last
        // location's provider, coordinates, altitude, accuracy, address and time saved, so the
        // saved values lag behind the fix by the lookup time. A fix from a mock provider is
        // recorded with data_mode set to mocked.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                new AddressTask(BaseE12.this, new AddressTask.Callback() {
                    @Override
                    public void onAddressResolved(String result) {
                        appSettings.putString("data_mode", locationResult.getLastLocation().isFromMockProvider() ? "mocked" : String.valueOf(locationResult.getLastLocation().getProvider()));
                        appSettings.putDouble("latMinuteLatitude", locationResult.getLastLocation().getLatitude());
                        appSettings.putDouble("latMinuteLongitude", locationResult.getLastLocation().getLongitude());
                        appSettings.putDouble("latMinuteAltitude", locationResult.getLastLocation().getAltitude());
                        appSettings.putDouble("latMinuteAccuracy", locationResult.getLastLocation().getAccuracy());
                        appSettings.putString("latMinuteAddress", result);
                        appSettings.putString("latMinuteDateTime", DateUtils.getCurrentDateTime("dd-MM-yyy H:mm:ss"));
                    }
                }).execute(locationResult.getLastLocation());
                super.onLocationResult(locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Stores the availability flag reported by the provider, for readers of
                // AppPreferences.
                appSettings.putBoolean("locationAvailability", locationAvailability.isLocationAvailable());
                super.onLocationAvailability(locationAvailability);
            }
        };

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

        }

        checkLocationSettings();
    }

    /**
     * Counterpart of registerNetworkReceiver, called from onPause.
     */
    private void unregisterNetworkReceiver() {
        appContext.unregisterReceiver(networkReceiver);
    }

    /**
     * Checks the device's location settings when GPS is enforced; starts location updates when
     * they are satisfied, otherwise asks the user to change them.
     */
    public void checkLocationSettings() {
        if (!isGpsEnforced()) {
            return;
        }
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // All location settings are satisfied.
                requestLocationUpdates();

            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A resolvable failure shows the system dialog with request code 1220, which
                // onActivityResult answers. Other failures are dropped.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(BaseE12.this, 1220);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    /**
     * Queues reads of localStorage items through evaluateJavascript. Each callback runs later and
     * fills a field, so none are set yet when the method returns. Results arrive JSON-encoded:
     * quotes are stripped, and a missing item becomes the text null.
     */
    private void readLocalStorage(boolean syncOffline) {
        String call1 = "";
        appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
        call1 = "window.localStorage.getItem('APPL_DATE_FORMAT');";
        appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // APPL_DATE_FORMAT is a SimpleDateFormat pattern, and today's date formatted with
                // it becomes both expDate and addDate; for example the pattern dd/MM/yyyy gives
                // day/month/four-digit year. A missing item leaves both unchanged, and an invalid
                // pattern throws inside the callback.
                value = value.replace("\"", "");
                Date date = Calendar.getInstance().getTime();
                System.out.println("Current time => " + date);
                if (!value.equals("null")) {
                    SimpleDateFormat df = new SimpleDateFormat(value);
                    expDate = df.format(date);
                    addDate = df.format(date);
                }
            }
        });
        call1 = "window.localStorage.getItem('hostUrl');";
        appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                value = value.replace("\"", "");
                // addTerm takes the hostUrl item and fills add_term in the built expense records.
                addTerm = value;
            }
        });
        call1 = "window.localStorage.getItem('userName');";
        appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The userName item sets both userId and userName and is copied into
                // BaseMobilePref under userId. A missing item stores the text null.
                value = value.replace("\"", "");
                userId = value;
                userName = value;
                userPrefs = getApplicationContext().getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putString("userId", userId);
                editor.apply();
            }
        });
        call1 = "window.localStorage.getItem('curConnection')";
        appView.getEngine().evaluateJavascript(call1, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                value = value.replace("\"", "");
                // curConnection is the prefix of the request passed to getValueFrmIndexDB below.
                curConnection = value;
            }
        });
        // After 500 ms, asks the page for my_expense data only when userId is non-null, non-empty
        // and not the text null, and expDate is non-empty and not the text null. The request is
        // curConnection followed by USER=<id>&OBJ_NAME=my_expense&ACTION=FIRSTCALL_<id>_null; the
        // last part is how Java writes a null reference.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if ((null == userId || "".equals(userId) || userId.equals("null") || "".equals(expDate))) {

                } else if (expDate != null && !expDate.equals("null")) {
                    appView.getEngine().evaluateJavascript("window.getValueFrmIndexDB('" + curConnection + "USER=" + userId + "&OBJ_NAME=my_expense&ACTION=FIRSTCALL_" + userId + "_" + null + "');", null);
                }
            }
        }, 500);

        // syncOfflineData is called right after the reads are queued. Its delayed step uses
        // whatever userId, expDate and related fields hold when it runs.
        if (syncOffline) {
            syncOfflineData();
        }

    }

    /**
     * Returns String.hashCode: equal text gives an equal value, the value can be negative, and
     * different texts may share a value.
     */
    private int hashOf(String str) {
        return str.hashCode();
    }

    /**
     * On each connectivity broadcast, calls networkConnected in the page with "true" or "false",
     * as isNetworkConnected decides.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isNetworkConnected(context)) {
                appView.sendJavascript("networkConnected(\"false\");");
            } else {
                appView.sendJavascript("networkConnected(\"true\");");
            }
        }
    };

    /**
     * Turns a geofence JSON (default, message, GEOFENCE_REQUEST_ID, start_time, end_time, actions)
     * into a WidgetItem and saves the updated list in widgetdata. It reads geofenceLatitude and
     * geofenceLongitude, so handleGeofenceBundle assigns them first. Any exception, such as a
     * missing key, drops the update without notice.
     */
    private void saveWidgetFromJson(String actionXML) {
        try {
            currentWidget = new WidgetItem();
            JSONObject json = new JSONObject(actionXML);
            String ver = json.getString("default");
            String title = json.getString("message");
            String geofence_id = json.getString("GEOFENCE_REQUEST_ID");
            // Each time loses its last colon part, so 09:30:00 becomes 09:30. An empty time
            // becomes 00:00, and a non-empty time with no colon throws, which drops the save.
            String startTime = json.getString("start_time").equalsIgnoreCase("") ? "00:00" : json.getString("start_time").substring(0, json.getString("start_time").lastIndexOf(":"));
            String endTime = json.getString("end_time").equalsIgnoreCase("") ? "00:00" : json.getString("end_time").substring(0, json.getString("end_time").lastIndexOf(":"));
            widgetPrefs = getApplicationContext().getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
            gson = new Gson();
            String oldWidgetData = widgetPrefs.getString("widgetlist", "");

            // An empty stored string makes Gson return null, and the new item is then appended to
            // the current widgetList.
            savedWidgets = gson.fromJson(oldWidgetData, new TypeToken<List<WidgetItem>>() {
            }.getType()); //Retrieve List of widgets From json
            boolean removed = false;
            int addedIndex = 0;
            if (savedWidgets != null) {
                widgetList = savedWidgets;
                // A widget with the same geofence id, compared ignoring case, is removed and its
                // position kept, so the refreshed item is reinserted at that position.
                for (int i = 0; i < savedWidgets.size(); i++) {
                    if (geofence_id.equalsIgnoreCase(savedWidgets.get(i).getGeofenceId())) {
                        widgetList.remove(i);
                        addedIndex = i;
                        removed = true;
                    }
                }
            }

            currentWidget.setTitle(title);
            currentWidget.setGeofenceId(geofence_id);
            currentWidget.setTimeRange(startTime, endTime);
            currentWidget.setLocation(geofenceLatitude, geofenceLongitude);

            String actions = json.getString("actions");
            JSONArray actionsArray = new JSONArray(actions);
            int actionCount = actionsArray.length();
            currentWidget.setActionCount(actionCount);
            // Each action is an XML fragment. parseButtonLabel reads its BUTTON_NAME text as the
            // button title, and the whole fragment is stored with it. A malformed fragment is
            // logged and skipped, but actionCount still counts it.
            for (int k = 0; k < actionsArray.length(); k++) {
                String action = actionsArray.getString(k);
                if (action != null) {
                    InputStream stream = new ByteArrayInputStream(action.getBytes(Charset.forName("UTF-8")));
                    try {
                        xmlPullFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = xmlPullFactory.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(stream, null);
                        String buttonTitle = parseButtonLabel(parser);
                        currentWidget.addAction(buttonTitle, action);

                    } catch (XmlPullParserException e) {
                        Timber.e(e);
                    }
                }
            }
            if (removed) {
                widgetList.add(addedIndex, currentWidget);
            } else {
                widgetList.add(currentWidget);
            }
            SharedPreferences prefs = getSharedPreferences("widgetdata", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            String json1 = gson.toJson(widgetList);
            // The old entry is removed and committed first; the new list is then written and
            // committed.
            editor.remove("widgetlist").commit();
            editor.putString("widgetlist", json1);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * GPS counts as enforced only for stored values 2 and 3. Values 0 and 1, other numbers and a
     * missing value give false, and non-numeric text throws NumberFormatException.
     */
    public boolean isGpsEnforced() {
        String gpsSettings = appSettings.getString("GPSEnforcedVal");
        boolean isEnforced = false;
        if (gpsSettings != null) {
            switch (Integer.parseInt(gpsSettings)) {
                case 0:
                case 1:
                    break;
                case 2:
                case 3:
                    isEnforced = true;
                    break;
            }
        }
        return isEnforced;
    }

    /**
     * Registers a geofence described by the XMLData JSON of a notification bundle. It saves the
     * widget and records the centre in geofenceLocations and the raw JSON in geo_data preferences
     * under the request id. It then adds the geofence if GPS is on, or asks for location settings
     * if not. JSON without a latitude field is ignored.
     */
    public void handleGeofenceBundle(Bundle extra) {
        // Cancels a pending cooldown reset left by an earlier registration, so it cannot fire
        // while this one is in progress.
        if (cooldownHandler != null && cooldownRunnable != null)
            cooldownHandler.removeCallbacks(cooldownRunnable);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String geofence_data = extra.getString("XMLData");
        try {
            JSONObject jsonObject = new JSONObject(geofence_data);
            if (jsonObject.has("latitude")) {
                // latitude, longitude and radius are parsed from strings. Text that is not a
                // number throws NumberFormatException, which the JSONException handler below does
                // not catch.
                geofenceLatitude = Double.parseDouble(jsonObject.getString("latitude"));
                geofenceLongitude = Double.parseDouble(jsonObject.getString("longitude"));
                geofenceRadius = Float.parseFloat(jsonObject.getString("radius"));
                geofenceRequestId = jsonObject.getString("GEOFENCE_REQUEST_ID");
                if (geofenceLocations.containsKey(geofenceRequestId)) {
                    geofenceLocations.remove(geofenceRequestId);
                }
                saveWidgetFromJson(geofence_data);
                geofenceLocations.put(geofenceRequestId, new LatLng(geofenceLatitude, geofenceLongitude));
                urlPrefs = getApplicationContext().getSharedPreferences(
                        "geo_data", Context.MODE_PRIVATE);
                urlEditor = urlPrefs.edit();
                urlEditor.putString(
                        geofenceRequestId, extra.getString("XMLData"));
                urlEditor.commit();
                // With GPS on, pendingIntent is cleared so onResume does not replay this geofence.
                // With GPS off, the geofence is stored but not registered, and only the settings
                // prompt is shown.
                if (gpsEnabled) {
                    pendingIntent = null;
                    addGeofence(geofenceRequestId, geofenceLatitude, geofenceLongitude, geofenceRadius);
                } else {
                    requestLocationSettings(getApplicationContext());
                }
            }

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    // Returns the text of the BUTTON_NAME element.
    public String parseButtonLabel(XmlPullParser parser) {
        // Walks the parser events, remembering the latest text; at each closing BUTTON_NAME tag
        // that text becomes the result, so the last BUTTON_NAME wins. For <A><BUTTON_NAME>Check
        // in</BUTTON_NAME></A> the result is Check in. With no such tag it is null, and after a
        // logged error it is whatever was found before.
        String ret = null;
        try {
            int eventType = parser.getEventType();
            String text = null;
            String name = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "BUTTON_NAME":
                                ret = text;
                                break;

                        }
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            Timber.e(e);

        }

        return ret;
    }

    /**
     * Stays true until loadLaunchUrl first loads launchUrl in this activity instance.
     */
    private boolean initialLoad = true;

    /**
     * On EXIT_DATA with data CloseApp, shows a non-cancellable mock-location dialog whose OK
     * button finishes the activity. The isShowing check stops repeated broadcasts from showing it
     * again.
     */
    private class MockLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            if ("CloseApp".equalsIgnoreCase(data)) {
                Timber.d("CloseApp");
                if (!mockLocationDialog.isShowing()) {
                    Timber.d("not isShowing");
                    mockLocationDialog.setMessage("Please disable mock GPS and try again,The app will now close.");
                    mockLocationDialog.setTitle("Mock location detected");
                    mockLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    mockLocationDialog.setCancelable(false);
                    mockLocationDialog.show();
                }
            }
        }
    }

    /**
     * Completion listener for addGeofences. On success the page is asked for the current position
     * through getCurrnttLatLong, and geofenceCooldown is reset to false 10 seconds later on the
     * main looper. handleGeofenceBundle cancels that reset if another geofence arrives first.
     * Failures are logged with a readable message.
     */
    @Override
    public void onComplete(final Task<Void> task) {
        if (task.isSuccessful()) {
            Log.w("GEOFENCE_AREA", "Successful");
            appView.loadUrl("javascript:getCurrnttLatLong();");
            cooldownHandler = new Handler(Looper.getMainLooper());
            cooldownRunnable = new Runnable() {
                @Override
                public void run() {
                    geofenceCooldown = false;
                }
            };
            cooldownHandler.postDelayed(cooldownRunnable, 10000);
        } else {
            Log.w("GEOFENCE_AREA", GeofenceErrorMessages.getErrorString(this, task.getException()));
        }
    }

    /**
     * Clears registeredIds when this listener's success callback runs.
     */
    @Override
    public void onSuccess(Void aVoid) {
        registeredIds.clear();
    }

    @Override
    public void onFailure(Exception e) {
        // Geofence errors are ignored.
    }

    /**
     * Saves the centre as lat,lng text in Geofence_data preferences and adds an enter-only
     * geofence that never expires to geofenceList. It then registers the whole list, with this
     * activity as the completion listener. The region radius comes from the geofenceRadius field,
     * which handleGeofenceBundle sets to the same value it passes as radius.
     */
    @SuppressLint("ApplySharedPref")
    private void addGeofence(final String id, final double latitude, final double longitude, final float radius) {
        geofencingClient = LocationServices.getGeofencingClient(this);
        geofencePrefs = getApplicationContext().getSharedPreferences("Geofence_data", Context.MODE_PRIVATE);
        geofenceEditor = geofencePrefs.edit();
        geofenceEditor.putString(id, String.valueOf(latitude) + "," + String.valueOf(longitude));
        geofenceEditor.commit();
        geofenceList.add(new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, geofenceRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());

        // Without fine location, the method returns after saving and listing the geofence. The
        // geofence is then registered only by a later call made with permission, since the list is
        // resent in full.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        geofencingClient.addGeofences(buildGeofencingRequest(),
                getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    /**
     * Converts each extra to JSON with JSONObject.wrap and URL-encodes the result. It saves the
     * payload in url preferences under a random key below 258,792,125, also kept as
     * notificationId, and sends it to redirectApplicationGWT. Extras that cannot be put are
     * skipped.
     */
    public void sendBundleToWeb(Bundle extra) {
        JSONObject json = new JSONObject();
        Set<String> keys = extra.keySet();
        for (String key : keys) {
            try {
                json.put(key, JSONObject.wrap(extra.get(key)));
            } catch (JSONException e) {
            }
        }
        String payload = json.toString();
        if (payload != null && payload.length() > 0) {
            String url = URLEncoder.encode(payload);
            try {
                notificationId = (new Random().nextInt(258792125));
                urlPrefs = getApplicationContext().getSharedPreferences(
                        "url", Context.MODE_PRIVATE);
                urlEditor = urlPrefs.edit();
                urlEditor.putString(
                        String.valueOf(notificationId), url);
                urlEditor.commit();
                appView.sendJavascript("redirectApplicationGWT(\"" + url + "\");");
                //called to restrict redirect from onresume method
                currentIntent = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the GoogleApiClient settings API to check a high-accuracy request (every 10 s, at most
     * every 5 s) with setAlwaysShow. When a resolution is needed, the system dialog is started on
     * mainActivity with resolutionRequestCode; other outcomes are only logged.
     */
    private void requestLocationSettings(Context context) {
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
        apiClientBuilder.addApi(LocationServices.API);
        GoogleApiClient googleApiClient = apiClientBuilder.build();
        googleApiClient.connect();
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(10000);
        request.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            status.startResolutionForResult(mainActivity, resolutionRequestCode);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Reports connected only when an active network exists and says it is connected. A
     * NullPointerException, for instance from a null ConnectivityManager, is logged and gives
     * false.
     */
    private boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
            }
            return connected;
        } catch (NullPointerException e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Passes "doneclick" broadcasts and saved annotations to the web app.
     */
    public BroadcastReceiver doneReceiver = new BroadcastReceiver() {

        // With an actionName extra, annotationData is inserted unquoted as the second argument of
        // setAnnotationData, so it must already be a JavaScript literal such as a JSON object.
        // Without it, a non-empty functionname is called with "done". Nothing happens before
        // appView exists.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appView != null) {
                String functionName = intent.getStringExtra("functionname");
                if (intent.hasExtra("actionName")) {
                    Timber.d("onReceive: Save Click");
                    Timber.d("FunctionName: " + functionName);
                    String notesDetail = intent.getStringExtra("annotationData");
                    Timber.d("annotationData: " + notesDetail);
                    appView.getEngine().evaluateJavascript("setAnnotationData(\"save\"," + notesDetail + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String responseID) {
                            Timber.d("setAnnotationData response : " + responseID);
                        }
                    });
                } else {
                    if (functionName != null && !functionName.equalsIgnoreCase("")) {
                        appView.sendJavascript(functionName + "(\"done\");");

                    }
                }
            }
        }
    };

    public BroadcastReceiver functionReceiver = new BroadcastReceiver() {
        // Calls the page function named by functionName with "true" when the boolean parameter
        // extra is true, and with "false" when it is false or missing. The receiver uses
        // ScreenSlideActivity's filter and stays registered from onCreate to onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("parameter", false))
                appView.sendJavascript(intent.getStringExtra("functionName") + "(\"true\");");
            else
                appView.sendJavascript(intent.getStringExtra("functionName") + "(\"false\");");
        }
    };

    /**
     * Passes the extras of a refresh notification to the web app.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        // Each extra becomes a JSON field through JSONObject.wrap, and the URL-encoded JSON goes
        // to refreshDatamodelViaNotification. The receiver is registered only between onResume and
        // onPause, so broadcasts sent while paused are not received.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            JSONObject json = new JSONObject();
            Set<String> keys = extra.keySet();
            for (String key : keys) {
                try {
                    json.put(key, JSONObject.wrap(extra.get(key)));
                } catch (JSONException e) {
                }
            }
            String payload = json.toString();

            if (payload != null && payload.length() > 0) {
                String url = URLEncoder.encode(payload);
                try {
                    appView.sendJavascript("refreshDatamodelViaNotification(\"" + url + "\");");

                } catch (Exception e) {
                }
            }

        }
    };

    /**
     * Receives the extras of an auto-sync notification; they are not passed to the web app.
     */
    public BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds the same JSON from extras as refreshReceiver and is registered only between
            // onResume and onPause.
            Bundle extra = intent.getExtras();
            JSONObject json = new JSONObject();
            Set<String> keys = extra.keySet();
            for (String key : keys) {
                try {
                    json.put(key, JSONObject.wrap(extra.get(key)));
                } catch (JSONException e) {
                }
            }
            String payload = json.toString();

            if (payload != null && payload.length() > 0) {
                URLEncoder.encode(payload);
            }

        }
    };

    /**
     * Widget items shown by the app widget. onResume, saveWidgetFromJson and distanceReceiver each
     * replace it with the saved list.
     */
    public List<WidgetItem> widgetList;
    public WidgetItem currentWidget;
    /**
     * On a getCurrentLatLong broadcast, reloads the saved widgets and sets each one's distance in
     * kilometres from the broadcast position and its time left until its end time. It then saves
     * the list back. A position with latitude or longitude exactly 0, including a missing extra,
     * is ignored, and an item that throws is skipped.
     */
    public BroadcastReceiver distanceReceiver = new BroadcastReceiver() {
        @SuppressLint("ApplySharedPref")
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                widgetPrefs = getSharedPreferences("widgetdata", MODE_PRIVATE);
                gson = new Gson();
                String oldWidgetData = widgetPrefs.getString("widgetlist", "");
                widgetList = gson.fromJson(oldWidgetData, new TypeToken<List<WidgetItem>>() {
                }.getType());
                if (widgetList == null) return;

                currentLatitude = intent.getDoubleExtra("latitude", 0);
                currentLongitude = intent.getDoubleExtra("longitude", 0);
                if (currentLatitude != 0 && currentLongitude != 0) {
                    LatLng startLatLong = new LatLng(currentLatitude, currentLongitude);
                    for (int i = 0; i < widgetList.size(); i++) {
                        try {
                            LatLng endLatLong = new LatLng(widgetList.get(i).getLatitude(), widgetList.get(i).getLongitude());
                            double distance = SphericalUtil.computeDistanceBetween(startLatLong, endLatLong);
                            // Metres become kilometres with one decimal through ##.#, so 12,345 m
                            // gives 12.345 km, formatted as 12.3.
                            distance = distance / 1000;

                            double formatDistance = Double.parseDouble(new DecimalFormat("##.#").format(distance));
                            String distanceBroadcast = widgetList.get(i).getTitle() + ": " + formatDistance;
                            Date now = Calendar.getInstance().getTime();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                            // Both times are parsed from HH:mm alone, so they fall on the same
                            // base day and subtracting them gives the time left today. For
                            // example, now 14:30 and end 18:00 give 12,600,000 ms and diffHours 3.
                            // A missing end time uses Date(0).
                            Date d1 = simpleDateFormat.parse(simpleDateFormat.format(now));

                            Date d2 = widgetList.get(i).getEndTime() != null ? simpleDateFormat.parse(widgetList.get(i).getEndTime()) : new Date(0);

                            // Get msec from each, and subtract.
                            long diff = d2.getTime() - d1.getTime();
                            int diffHours = (int) diff / (60 * 60 * 1000);
                            // A negative difference, meaning the end time has passed, is replaced
                            // by a random value below 30,000,000 ms before it is stored.
                            if (diff < 0)
                                diff = new Random().nextInt(30000000);
                            Timber.i("timeDiff long :" + diff + " hrs:" + diffHours);
                            widgetList.get(i).setTimeDiff(diff);

                            widgetList.get(i).setDistance(formatDistance);
                        } catch (Exception e) {
                        }
                    }

                    try {
                        SharedPreferences prefs = getSharedPreferences("widgetdata", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        Gson gson = new Gson();
                        String json = gson.toJson(widgetList);
                        // Removes and commits the old entry, then writes and commits the updated
                        // list.
                        editor.remove("widgetlist").commit();
                        editor.putString("widgetlist", json);
                        editor.commit();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }


        }
    };
    /**
     * Set by the first onPageFinished. onResume checks it before starting the delayed sync.
     */
    private boolean pageLoaded = false;


    /**
     * Actions for the receivers: doneclick and getCurrentLatLong are registered in onCreate, and
     * the two notification actions in onResume.
     */
    IntentFilter doneFilter = new IntentFilter("doneclick");
    IntentFilter latLongFilter = new IntentFilter("getCurrentLatLong");
    IntentFilter refreshFilter = new IntentFilter("refreshDatamodelViaNotificationAction");
    IntentFilter autoSyncFilter = new IntentFilter("autoSyncModelViaNotificationFilter");
    SharedPreferences widgetPrefs;
    Gson gson;
    private List<WidgetItem> savedWidgets;
    XmlPullParserFactory xmlPullFactory;
    double currentLatitude;
    double currentLongitude;
    Handler cooldownHandler;

    Runnable cooldownRunnable;


    /**
     * On Connected, reads paired devices from DatabaseManager and sends the rows that have a name
     * to getAdvertiseDevices as {"pairedDevices":[...]} inside single quotes. Each row carries
     * deviceName, status and deviceType, and nothing is sent when no row qualifies. On
     * Disconnected, calls getAdvertiseDevices with no argument.
     */
    private class BleStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            JSONArray pairedDevicesArray = new JSONArray();
            String intentData = intent.getStringExtra("data");
            if ("Connected".equalsIgnoreCase(intentData)) {
                try {
                    Cursor paired = databaseManager.getPairedDevices();
                    if (paired.getCount() > 0) {
                        // Reads column 1 as the name, column 3 as the status and column 2 as the
                        // type, moving one row per pass for getCount rows.
                        for (int i = 0; i < paired.getCount(); i++) {
                            JSONObject pairedDevicesObject = new JSONObject();
                            if (paired.getString(1) != null) {
                                pairedDevicesObject.put("deviceName", paired.getString(1));
                                pairedDevicesObject.put("status", paired.getString(3));
                                pairedDevicesObject.put("deviceType", paired.getString(2));
                                pairedDevicesArray.put(pairedDevicesObject);
                            }
                            paired.moveToNext();
                        }
                    }
                    paired.close();
                } catch (JSONException e) {
                    Timber.d(e.getMessage());
                }
                if (pairedDevicesArray.length() > 0) {
                    Timber.d(String.valueOf(pairedDevicesArray));
                    Timber.d("BLE Connected broadcast to call javascript function");
                    appView.getEngine().evaluateJavascript("getAdvertiseDevices('{ \"pairedDevices\":" + pairedDevicesArray + "}');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Timber.d("getAdvertiseDevices : " + s);
                        }
                    });
                }
            } else if ("Disconnected".equalsIgnoreCase(intentData)) {
                appView.getEngine().evaluateJavascript("getAdvertiseDevices();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });


            }
        }
    }
}
