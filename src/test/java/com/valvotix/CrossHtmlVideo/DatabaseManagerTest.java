/*
 * Exercises DatabaseManager against Robolectric's SQLite on the test application. Each test
 * inserts rows, reads them back through the returned cursors and deletes them. The manager's
 * cursors are read with getString and no moveToFirst, which shows they come back already on the
 * first row. Paired devices keep their insertion order, with name, type and status at columns 1 to
 * 3.
 */
package com.valvotix.CrossHtmlVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager store;

    @Before
    public void open() {
        // Robolectric builds a fresh application for every test, so each test starts from an empty
        // database and exact counts such as 2 and 0 hold.
        store = new DatabaseManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pairedDevices() {
        store.insertPairedDevice("Band", "watch", "paired");
        store.insertPairedDevice("Tag", "beacon", "connected");
        // Pairing is checked by device name, and an unknown name gives false.
        assertTrue(store.isDevicePaired("Band"));
        assertFalse(store.isDevicePaired("Scale"));

        Cursor devices = store.getPairedDevices();
        assertEquals(2, devices.getCount());
        // The cursor is already on the first row, here the first device inserted.
        assertEquals("Band", devices.getString(1));
        assertEquals("watch", devices.getString(2));
        assertEquals("paired", devices.getString(3));
        devices.moveToNext();
        assertEquals("Tag", devices.getString(1));

        store.deletePairedDevices();
        // Deleting removes every device row, so the cursor comes back empty rather than null.
        assertEquals(0, store.getPairedDevices().getCount());
        assertFalse(store.isDevicePaired("Band"));
    }

    @Test
    public void sessionLogsAndAnnotationsByTheirIds() {
        store.insertSessLog("C1", "opened");
        store.insertSessLog("C2", "closed");
        // getSessLogs filters by content id, so the C2 row is left out and the count is 1.
        Cursor logs = store.getSessLogs("C1");
        assertEquals(1, logs.getCount());
        assertEquals("opened", logs.getString(logs.getColumnIndex("logs")));

        store.insertAnnotationData("D1", "{\"note\":1}");
        Cursor notes = store.getAnnotationData("D1");
        assertEquals(1, notes.getCount());
        assertEquals("{\"note\":1}", notes.getString(notes.getColumnIndex("annotation_data")));
        // An unknown document id yields an empty cursor.
        assertEquals(0, store.getAnnotationData("D9").getCount());

        store.deleteAnnotationData("D1");
        assertEquals(0, store.getAnnotationData("D1").getCount());
    }

    @Test
    public void gpsPointsByUserAndServer() {
        store.insertGpsDetails("12.9", "77.5", "900", "01-01-2026 9:00:00", "ravi", "S1", "gps");
        store.insertGpsDetails("13.0", "77.6", "910", "01-01-2026 9:01:00", "ravi", "S2", "mocked");
        // getGpsDetails filters on both user id and server id: S1 matches one row, S3 matches
        // none.
        Cursor points = store.getGpsDetails("ravi", "S1");
        assertEquals(1, points.getCount());
        assertEquals("12.9", points.getString(points.getColumnIndex("lattiude")));
        assertEquals(0, store.getGpsDetails("ravi", "S3").getCount());

        // The delete takes the _id as a string read from the cursor, and only that row goes, so
        // the S2 point remains.
        store.deleteGpsDetails(points.getString(points.getColumnIndex("_id")));
        assertEquals(0, store.getGpsDetails("ravi", "S1").getCount());
        assertEquals(1, store.getGpsDetails("ravi", "S2").getCount());
    }

    @Test
    public void silentNotificationData() {
        // Inserts through a second helper on the same database file. The empty ContentValues needs
        // "_id" as the null-column hack before SQLite will insert a row of defaults.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("silent_notification_data", "_id", new ContentValues());
        Cursor silent = store.getSilentNotificationData();
        assertEquals(1, silent.getCount());

        store.deleteSilentNotificationData(silent.getString(silent.getColumnIndex("_id")));
        assertEquals(0, store.getSilentNotificationData().getCount());
    }
}
