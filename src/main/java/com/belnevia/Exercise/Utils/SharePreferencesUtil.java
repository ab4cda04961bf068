/*
 * Reads and writes the app's shared preferences; the type of the default (get) or of the value
 * (put) picks the preference type: Long, Boolean, Integer, Float, anything else as a String.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every read and write uses the one private file share_data, so keys are shared across the whole
 * app.
 */
public class SharePreferencesUtil {
    private static final String FILE_NAME = "share_data";

    /**
     * The default's runtime type chooses the getter, so a key must be read with a default of the
     * type it was stored as; for example, a key put as Integer 5 and read with default 0L throws
     * ClassCastException from SharedPreferences.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // String, null and any other default end up here, and a non-String default is turned into
        // its toString text.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Storing null for a key removes that key from SharedPreferences.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply saves to disk in the background and returns at once, but the in-memory values
        // change immediately, so a get right after sees the new value.
        editor.apply();
    }
}
