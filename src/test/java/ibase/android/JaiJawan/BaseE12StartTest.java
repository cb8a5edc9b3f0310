/*
 * Starts BaseE12 from a notification tap and checks three results: the web view with id 100 loads
 * the local start page, the tapped notification is cancelled, and its id leaves GCMIntentService's
 * static pendingNotifications list. The notification is posted and its id added before launch, so
 * the activity must clear both from the NOTIFICATION_ID extra.
 */
package ibase.android.JaiJawan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseE12StartTest {
    @Test
    public void startLoadsTheStartPage() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        GCMIntentService.pendingNotifications.add("7");

        ActivityController<BaseE12> controller =
                Robolectric.buildActivity(BaseE12.class, new Intent(app, BaseE12.class).putExtra("NOTIFICATION_ID", 7)).setup();
        WebView webView = controller.get().findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(7));
        assertTrue(GCMIntentService.pendingNotifications.isEmpty());

        // Destroying the activity ends the test without leaving it running.
        controller.pause().stop().destroy();
    }
}
