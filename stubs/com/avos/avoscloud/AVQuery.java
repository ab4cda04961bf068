/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): a query on one class of rows. The rows
 * come from the JSON file named by the system property avoscloud.data, shaped
 * {"ClassName":[{field: value, ...}, ...]}; without the file the query fails as when offline.
 */
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    private final String className;
    private final Map<String, Object> greaterThan = new HashMap<>();
    private String descendingKey;

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        greaterThan.put(key, value);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        descendingKey = key;
        return this;
    }

    public void findInBackground(final FindCallback<T> callback) {
        AVObject.inBackground(new Runnable() {
            @Override
            public void run() {
                List<T> rows;
                try {
                    rows = find();
                } catch (Exception e) {
                    callback.done(null, new AVException(100, "无法读取云端数据: " + e.getMessage()));
                    return;
                }
                callback.done(rows, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<T> find() throws Exception {
        String path = System.getProperty("avoscloud.data");
        if (path == null) throw new Exception("avoscloud.data not set");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        JSONArray array = data.optJSONArray(className);
        List<T> rows = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AVObject row = new AVObject();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, json.get(key));
            }
            if (matches(row)) rows.add((T) row);
        }
        if (descendingKey != null) {
            Collections.sort(rows, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    return compareValues(b.get(descendingKey), a.get(descendingKey));
                }
            });
        }
        // Every matching row comes back with no cap, unlike LeanCloud, which returns at most 100
        // rows to a query that sets no limit.
        return rows;
    }

    private boolean matches(AVObject row) {
        for (Map.Entry<String, Object> where : greaterThan.entrySet()) {
            Object value = row.get(where.getKey());
            if (value == null || compareValues(value, where.getValue()) <= 0) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
