/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): a cloud row, a map of field values.
 * The stand-in keeps users in the process and reads other rows from a local JSON file (AVQuery);
 * like the real SDK it answers callers later, on the main thread.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AVObject {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Runs the work and its callback later on the main thread, as the SDK's answers arrive. */
    static void inBackground(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
