/*
 * Stores and reads app records in SQLite tables for paired devices, silent notifications, session
 * logs, annotations and GPS points, through the database that DatabaseHelper opens. Each public
 * method opens a writable handle into the shared database field, runs one query, insert or delete,
 * and closes that handle before it returns. The field is rewritten on every open, so overlapping
 * calls on one instance share and close the same handle. Query methods hand back a Cursor after a
 * moveToFirst whose result they drop.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class DatabaseManager {
    /**
     * Creates the handles that openDatabase stores; built once per manager in the constructor.
     */
    private DatabaseHelper dbHelper;

    /**
     * Current handle; null until openDatabase first runs, and replaced on each later call.
     */
    private SQLiteDatabase database;


    public DatabaseManager(Context context) {
        dbHelper = new DatabaseHelper(context);

    }

     /**
      * Closes whatever handle openDatabase last stored, so it must follow at least one
      * openDatabase call or the field is still null.
      */
     public void closeDatabase()
    {
        database.close();
    }
    public void deletePairedDevices(){
        openDatabase();
        // A null where clause removes every row; delete returns how many went, which is logged
        // below.
        int count = database.delete("paired_devices", null, null);
        Timber.d("Deleted Paired devices: "+  count);
        closeDatabase();
    }
    public Cursor getPairedDevices()
    {
        openDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM  paired_devices", null);
        // The result of moveToFirst is dropped: on an empty table the cursor sits on no row, so
        // callers must check getCount or move it themselves.
        cursor.moveToFirst();

        closeDatabase();
        return cursor;
    }
    public Cursor getSilentNotificationData() {
        openDatabase();
        Cursor cursor = database.query(false, "silent_notification_data", null, null, null, null, null, null,
                null);
        cursor.moveToFirst();


        closeDatabase();
        return cursor;
    }
    public void openDatabase() {

        database = dbHelper.getWritableDatabase();
    }

    public Cursor getSessLogs(String contentId) {
        openDatabase();
        String sql = "SELECT * FROM  sess_logs  WHERE content_id=?";
        // String.valueOf on a null contentId yields the text "null", so a null id matches only
        // rows whose content_id is that text, never rows holding SQL NULL.
        Cursor cursor = database.rawQuery(
                sql, new String[]{String.valueOf(contentId)});
        cursor.moveToFirst();

        closeDatabase();
        return cursor;
    }

    public void insertSessLog(String content_id, String logs) {
        System.out.println("before open db");
        openDatabase();
        System.out.println("after open db");
        ContentValues aContentValues = new ContentValues();
        aContentValues.put("content_id", content_id);
        aContentValues.put("logs", logs);
        // updated_time is stamped at insert time in the shape currentTimestamp gives.
        aContentValues.put("updated_time", currentTimestamp());
        // insert returns the new row id, or -1 if the row could not be written; the value is only
        // printed, not returned.
        long id = database.insert("sess_logs", null, aContentValues);
        System.out.print("inserting done....." + id);
        closeDatabase();

    }

    public Cursor getAnnotationData(String docId) {
        openDatabase();


        Cursor cursor = database.query(false, "annotation_data", null, "doc_id = ? ", new String[]{docId}, null, null, null,
                null);
        cursor.moveToFirst();
        // Logs the number of matching rows after a colon, for example ":3" when three annotation
        // rows exist for docId.
        String jsonData = ":"+cursor.getCount();
        Timber.i(jsonData);


        closeDatabase();
        return cursor;
    }
    public boolean isDevicePaired(String deviceName){
        openDatabase();
        String sql = "SELECT * FROM  paired_devices  WHERE device_name=?";
        // As in getSessLogs, a null deviceName becomes the text "null" before it is bound.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(deviceName)});
        // Only the row count matters, so the cursor is closed here before the handle, unlike the
        // methods that return their cursor.
        boolean paired = cursor.getCount() > 0;
        cursor.close();

        closeDatabase();
        return paired;
    }

    public boolean deleteAnnotationData(String id) {


        openDatabase();



        // Removes every annotation row for the document, not just one, since doc_id is the only
        // filter.
        long aReturn =  database.delete("annotation_data", "doc_id = ? ", new String[]{id});
        Timber.d("deleting..."+aReturn);





        closeDatabase();
        return (aReturn != -1);
    }

    private String currentTimestamp() {
        // A new formatter on each call gives local time on a 24-hour clock down to seconds, year
        // first.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date());
    }

    public void deleteSilentNotificationData(String id) {


        openDatabase();


       // Deletes the rows whose _id equals id; the count is only printed, so the caller gets no
       // result.
       long result = database.delete("silent_notification_data", "_id = ? ", new String[]{id});
        System.out.println("deleting..."+ result);

        closeDatabase();

    }

    public void insertAnnotationData(String docId, String jsonData) {
        System.out.println("before open db");
        openDatabase();
        System.out.println("after open db");
        ContentValues aContentValues = new ContentValues();
        aContentValues.put("doc_id", docId);
        aContentValues.put("annotation_data", jsonData);


        long id = database.insert("annotation_data", null, aContentValues);
        Timber.d("annotation inserting done....." + id);


        closeDatabase();

    }

    public Cursor getGpsDetails(String userId, String serverId) {
        openDatabase();


        // Both userId and serverId must match, so rows for the same user under another serverId
        // are left out.
        Cursor cursor = database.query(false, "gps_details", null, "userId = ? and serverId = ? ", new String[]{userId,serverId}, null, null, null,
                null);
        cursor.moveToFirst();


        closeDatabase();
        return cursor;
    }

    public void insertPairedDevice(String deviceName, String deviceType, String status) {
        Timber.d("insertDeviceData of Paired Device Ble");
        System.out.println("before open db");
        openDatabase();
        System.out.println("after open db");
        ContentValues aContentValues = new ContentValues();
        aContentValues.put("device_name", deviceName);
        aContentValues.put("device_type", deviceType);
        aContentValues.put("status", status);
        // Two separate calls, so created_at and updated_at can differ by one second when the
        // insert crosses a second boundary.
        aContentValues.put("created_at", currentTimestamp());
        aContentValues.put("updated_at", currentTimestamp());

        // The row id from insert is not kept; the method gives the caller no result.
        database.insert("paired_devices", null, aContentValues);
        closeDatabase();



    }

    public void deleteGpsDetails(String id) {
        openDatabase();


        long result = database.delete("gps_details", "_id = ? ", new String[]{id});
        System.out.println("deleting..."+ result);

        closeDatabase();
    }

    public void insertGpsDetails(String lattiude, String longitude, String altitude, String dateTime,String userId,String serverId,String mode) {
        System.out.println("before open db");
        openDatabase();
        System.out.println("after open db");



        ContentValues aContentValues = new ContentValues();
        // Every value, coordinates and date_time included, is put as the given string; unlike the
        // other inserts, no timestamp is added here.
        aContentValues.put("userId", userId);
        aContentValues.put("lattiude", lattiude);
        aContentValues.put("longitude", longitude);
        aContentValues.put("altitude", altitude);
        aContentValues.put("date_time", dateTime);
        aContentValues.put("serverId", serverId);
        aContentValues.put("data_mode", mode);


        long id = database.insert("gps_details", null, aContentValues);
        System.out.print("inserting done....." + id);


        closeDatabase();

    }
}
