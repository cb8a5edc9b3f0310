/*
 * Checks what BaseE12 sends to its web app through the WebPage shadow: notification, widget and
 * geofence payloads delivered as URL-encoded JSON, the session values read once the page finishes
 * loading, offline expenses copied into the page's storage, and broadcasts turned into JavaScript
 * calls. start() builds a fresh activity before each test and calls bridge(), so scripts sent by
 * the activity reach the recorded page. The page-load tests answer each script's callback through
 * page.answer() in the order the activity asks, and waitForPage() lets the delayed steps between
 * those answers run.
 */
package ibase.android.JaiJawan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valvotix.visioncomponent.Widget.ExpenseEntry;

import ibase.android.JaiJawan.presentationController.ScreenSlideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class BaseE12WebTest {
    private Application app;
    private ActivityController<BaseE12> controller;
    private BaseE12 activity;
    private WebPage page;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so a pendingIntent left by another test is not consumed during setup.
        BaseE12.pendingIntent = null;
        controller = Robolectric.buildActivity(BaseE12.class).setup();
        activity = controller.get();
        page = WebPage.of(activity).bridge();
    }

    /**
     * Pausing before the new intent and resuming after it is the order the widget handling needs
     * in these tests.
     */
    private void reopenWith(Intent intent) {
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
    }

    @Test
    public void notificationPayloadRedirectsTheWebApp() {
        controller.newIntent(new Intent().putExtra("JsonObject", "{\"id\":7}"));
        String encoded = URLEncoder.encode("{\"id\":7}");
        assertTrue(page.sent().contains("redirectApplicationGWT(\"" + encoded + "\");"));
        // The same encoded payload is also stored in the "url" preferences.
        assertTrue(app.getSharedPreferences("url", Context.MODE_PRIVATE).getAll().containsValue(encoded));
    }

    @Test
    public void emptyNotificationPayloadSendsNothing() {
        controller.newIntent(new Intent().putExtra("JsonObject", ""));
        assertFalse(page.sent().contains("redirectApplicationGWT"));
        // An empty payload is neither sent nor stored.
        assertTrue(app.getSharedPreferences("url", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void pendingNotificationIsSentOnResume() {
        BaseE12.pendingIntent = new Intent().putExtra("XMLData", "<form/>").putExtra("geofencetransition", "G1");
        controller.pause().resume();
        String sent = page.sent();
        // Both extras become one JSON object; the JSON writer escapes the slash in "<form/>" as
        // "\/".
        assertTrue(sent.contains("redirectApplicationGWT(\"" + URLEncoder.encode("{\"XMLData\":\"<form\\/>\"") ));
        assertTrue(sent.contains(URLEncoder.encode("\"geofencetransition\":\"G1\"")));
        assertNull(BaseE12.pendingIntent);
    }

    @Test
    public void widgetClickOpensItsTarget() {
        reopenWith(new Intent().putExtra("fromWidget", true).putExtra("Widget_button_click", "<ACTION/>"));
        // A widget button click and a widget list click both wrap their XML and set openTarget to
        // "G".
        assertTrue(page.sent().contains(URLEncoder.encode("{\"XMLData\":\"<ACTION\\/>\",\"openTarget\":\"G\"}")));
        reopenWith(new Intent().putExtra("fromWidget", true).putExtra("widget_list_clicks", "<LIST/>"));
        assertTrue(page.sent().contains(URLEncoder.encode("{\"XMLData\":\"<LIST\\/>\",\"openTarget\":\"G\"}")));
    }

    @Test
    public void widgetNavigationStartsMapsOrAsksForThem() {
        Intent navigation = new Intent().putExtra("fromWidgetNavigation", true).putExtra("navigationLatLong", "12.97~:~77.59");
        reopenWith(navigation);
        // With no app resolving the navigation intent, only a toast is shown.
        assertEquals("Please Enable Map Application to Start Navigation", ShadowToast.getTextOfLatestToast());

        // "12.97~:~77.59" is split at "~:~" into "q=12.97,77.59".
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=12.97,77.59"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Navigation";
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, info);
        reopenWith(navigation);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(maps.getData(), started.getData());
        // Once the maps intent resolves, navigation starts and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    /**
     * Triggers onPageFinished on the web view with id 100, then answers the four queries it sends;
     * each value is a JSON literal, the form evaluateJavascript results take, so strings keep
     * their quotes.
     */
    private void finishPage(String dateFormat, String userName) {
        shadowOf(activity.<android.webkit.WebView>findViewById(100)).getWebViewClient()
                .onPageFinished(activity.findViewById(100), "https://localhost/index.html");
        page.answer("APPL_DATE_FORMAT", dateFormat);
        page.answer("hostUrl", "\"https://host\"");
        page.answer("userName", userName);
        page.answer("curConnection", "\"CONN\"");
    }

    @Test
    public void pageFinishedReadsTheWebSession() {
        finishPage("\"dd-MM-yyyy\"", "\"ravi\"");
        waitForPage();
        // The quoted user name is stored without quotes as userId.
        assertEquals("ravi", app.getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE).getString("userId", null));
        assertTrue(page.sent().contains("window.getValueFrmIndexDB('CONNUSER=ravi&OBJ_NAME=my_expense&ACTION=FIRSTCALL_ravi_null');"));
    }

    @Test
    public void nullDateFormatAsksNothingMore() {
        finishPage("null", "\"ravi\"");
        waitForPage();
        // A null date format stops the sequence before the storage lookup.
        assertFalse(page.sent().contains("getValueFrmIndexDB"));
    }

    @Test
    public void offlineExpensesReachLocalStorage() {
        saveExpenses(new ExpenseEntry("TRV", "Travel", "120", "/data/files/ExpenseWallet/ticket.jpg"),
                new ExpenseEntry("FOD", "Food and Drinks", "42.5", null));

        finishPage("\"dd-MM-yyyy\"", "\"ravi\"");
        // A null form template makes the activity build the expense XML itself.
        page.answer("window.idb.Val", "null");
        waitForPage();
        // With no existing id list, the new list holds only the two generated ids, each of eight
        // digits.
        page.answer("getItem('offlineDataIDList')", "null");
        String sent = page.sent();

        assertTrue(sent.matches("(?s).*setItem\\('offlineDataIDList','my_expense@~SEP~my_expense\\d{8},my_expense@~SEP~my_expense\\d{8}'\\).*"));
        assertTrue(sent.matches("(?s).*setItem\\('my_expense\\d{8}','<Root>.*TRV.*<amount [^>]*><!\\[CDATA\\[120]]></amount>.*"));
        assertTrue(sent.matches("(?s).*setItem\\('my_expense\\d{8}','<Root>.*FOD.*<amount [^>]*><!\\[CDATA\\[42.5]]></amount>.*"));
        // The attachment path yields the file name "ticket.jpg" and the type "jpg".
        assertTrue(sent.contains("\"file_name\":\"ticket.jpg\""));
        assertTrue(sent.contains("\"file_type\":\"jpg\""));
        assertTrue(sent.contains("window.saveAttachmentDataToIndexedDB('ravi','{"));
        assertTrue(sent.contains("setItem('LOCAL_ID_DATA','{\"LOCAL_ID\":["));
        assertTrue(sent.contains("setItem('LOCALID_DOC_ID_MAP','{\"#"));
        // Once copied to the page, the saved expenses are removed from preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("localdata", null));
    }

    @Test
    public void laterSyncKeysOnlyItsOwnExpenses() {
        saveExpenses(new ExpenseEntry("FUL", "Fuel", "30", null));
        finishPage("\"dd-MM-yyyy\"", "\"ravi\"");
        page.answer("window.idb.Val", "null");
        waitForPage();
        page.answer("getItem('offlineDataIDList')", "null");

        saveExpenses(new ExpenseEntry("HTL", "Hotel Stay", "80", null));
        controller.pause().resume();
        waitForPage();
        page.answer("window.idb.Val", "null");
        waitForPage();
        // The page's existing id is kept first and the new expense's id is appended after it.
        page.answer("getItem('offlineDataIDList')", "\"my_expense@~SEP~my_expense11111111\"");
        assertTrue(page.sent().matches("(?s).*setItem\\('offlineDataIDList','my_expense@~SEP~my_expense11111111,my_expense@~SEP~my_expense\\d{8}'\\).*"));
    }

    private void saveExpenses(ExpenseEntry... expenses) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("localdata", new Gson().toJson(Arrays.asList(expenses))).commit();
    }

    private static void waitForPage() {
        // Moves the main-looper clock 600 ms ahead, so the activity's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pageFormIsFilledWithTheExpense() {
        saveExpenses(new ExpenseEntry("FUL", "Fuel", "30", null));
        finishPage("\"dd-MM-yyyy\"", "\"ravi\"");
        // A template with empty elements is filled instead, each value wrapped in CDATA.
        page.answer("window.idb.Val", "\"<?xml version='1.0'?><Root><amount/><category_code/></Root>\"");
        waitForPage();
        assertTrue(page.sent().contains("','<Root><amount><![CDATA[30]]></amount><category_code><![CDATA[FUL]]></category_code></Root>');"));
    }

    @Test
    public void networkChangeTellsTheWebApp() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric reports an active network by default; with none set, the next broadcast
        // sends "false".
        assertTrue(page.sent().contains("networkConnected(\"true\");"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(page.sent().contains("networkConnected(\"false\");"));
    }

    @Test
    public void doneClickCallsTheWebFunctionOnce() {
        page.getsOnceAfterEachReturn(controller, () -> {
            app.sendBroadcast(new Intent("doneclick").putExtra("functionname", "saveForm"));
            // functionname alone gives a call with "done"; actionName with annotationData passes
            // the annotation unquoted as a second argument.
            app.sendBroadcast(new Intent("doneclick").putExtra("actionName", "save").putExtra("annotationData", "{\"n\":1}"));
        }, "saveForm(\"done\");", "setAnnotationData(\"save\",{\"n\":1});");
    }

    @Test
    public void functionAndRefreshBroadcastsReachTheWebApp() {
        app.sendBroadcast(new Intent("refreshDatamodelViaNotificationAction").putExtra("model", "orders"));
        app.sendBroadcast(new Intent("autoSyncModelViaNotificationFilter").putExtra("model", "stock"));
        String sent = page.sent();
        assertTrue(sent.contains("refreshDatamodelViaNotification(\"" + URLEncoder.encode("{\"model\":\"orders\"}") + "\");"));
        // The auto-sync broadcast sends nothing to the page.
        assertFalse(sent.contains("stock"));

        Intent function = new Intent(ScreenSlideActivity.functionFilter.getAction(0)).putExtra("functionName", "slideDone");
        page.getsOnceAfterEachReturn(controller, () -> {
            // A true parameter gives "true", and a missing one gives "false".
            app.sendBroadcast(new Intent(function).putExtra("parameter", true));
            app.sendBroadcast(function);
        }, "slideDone(\"true\");", "slideDone(\"false\");");
    }
}
