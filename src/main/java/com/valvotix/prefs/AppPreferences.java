package com.valvotix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Numbers are kept as doubles, so a value put with putInt reads back with
 * getDouble.
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    /** Null when unset. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /** 0 when unset. */
    public double getDouble(String key) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(0)));
    }

    public void putInt(String key, int value) {
        putDouble(key, value);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putDouble(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
