package i.a;

import android.util.Log;

/**
 * The app's log: debug lines, formatted lines, errors and info lines, onto android.util.Log.
 */
public class a_2 {
    private static final String TAG = "valvotix";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void a(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void a(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }
}
