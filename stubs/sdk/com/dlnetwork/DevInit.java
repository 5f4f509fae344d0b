/*
 * Keeps the parsed offers.json in static fields shared by every call and rereads it when nothing
 * is loaded yet or the application Context changes. Each public method loads under the class lock,
 * picks entries by offer name or task_id (the last match wins), and posts the listener call to the
 * main looper, so every reply arrives later on the main thread. A task paid once has date_diff set
 * to 1, so asking for it again fails.
 */
package com.dlnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DevInit (dlnetwork) offer-wall SDK: serves the "devinit" offers and the
 * "devinit_tasks" sign-in tasks of stubs/data/offers.json (directory from the "stubs.data" system
 * property) as maps of Strings and Integers (arrays as their JSON text), and treats download as
 * the user doing an offer or task: it pays the entry's "number", and a task done is not due again
 * until tomorrow (its date_diff becomes 1, in memory).
 */
public class DevInit {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static JSONObject data;
    /** The app installation the offers were loaded for: each has its own offer state. */
    private static Context owner;

    public static void getList(Context context, int page, int pageSize, GetAdListListener listener) {
        List<HashMap<String, Object>> offers = new ArrayList<>();
        String error;
        synchronized (DevInit.class) {
            error = load(context);
            JSONArray all = error == null ? array("devinit") : new JSONArray();
            // Pages count from 1: page 2 with pageSize 10 copies entries 10 to 19, and page 0 or
            // below copies none.
            for (int i = Math.max(0, (page - 1) * pageSize); i < all.size() && i < page * pageSize; i++) {
                offers.add(toMap(all.getJSONObject(i)));
            }
        }
        report(listener, null, offers, error);
    }

    public static void getTaskAdList(Context context, GetAdTaskListListener listener) {
        List<HashMap<String, Object>> tasks = new ArrayList<>();
        String error;
        synchronized (DevInit.class) {
            error = load(context);
            JSONArray all = error == null ? array("devinit_tasks") : new JSONArray();
            for (int i = 0; i < all.size(); i++) {
                tasks.add(toMap(all.getJSONObject(i)));
            }
        }
        report(null, listener, tasks, error);
    }

    public static void download(Context context, String nameOrTaskId, AdType type, final OnAddPointsListener listener) {
        JSONObject found = null;
        String error;
        synchronized (DevInit.class) {
            error = load(context);
            boolean task = type != AdType.ADLIST;
            JSONArray entries = error == null ? array(task ? "devinit_tasks" : "devinit") : new JSONArray();
            for (int i = 0; i < entries.size(); i++) {
                String key = entries.getJSONObject(i).getString(task ? "task_id" : "name");
                if (key != null && key.equals(nameOrTaskId)) {
                    found = entries.getJSONObject(i);
                }
            }
            if (error == null && found == null) {
                error = "任务不存在";
            } else if (error == null && task && found.getIntValue("date_diff") != 0) {
                error = "任务不在可执行时间内";
            } else if (error == null && task) {
                found.put("date_diff", 1);
            }
        }
        final String failure = error;
        final String name = found == null ? null : found.getString("name");
        final String packName = found == null ? null : found.getString("pack_name");
        final int points = found == null ? 0 : found.getIntValue("number");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.addPointsFailed(failure);
                } else {
                    listener.addPointsSucceeded(name, packName, points);
                }
            }
        });
    }

    private static void report(final GetAdListListener offers, final GetAdTaskListListener tasks,
            final List<HashMap<String, Object>> list, final String error) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (offers != null && error != null) {
                    offers.getAdListFailed(error);
                } else if (offers != null) {
                    offers.getAdListSucceeded(list);
                } else if (error != null) {
                    tasks.getAdListFailed(error);
                } else {
                    tasks.getAdListSucceeded(list);
                }
            }
        });
    }

    /** Reads offers.json once per app installation; returns null, or why it could not be read. */
    private static String load(Context context) {
        if (data != null && owner == context.getApplicationContext()) {
            return null;
        }
        owner = context.getApplicationContext();
        File file = new File(System.getProperty("stubs.data", "stubs/data"), "offers.json");
        try (InputStream in = new FileInputStream(file)) {
            data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            return data == null ? "empty " + file : null;
        } catch (IOException | RuntimeException e) {
            return "cannot read " + file + ": " + e;
        }
    }

    private static JSONArray array(String key) {
        JSONArray list = data.getJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static HashMap<String, Object> toMap(JSONObject entry) {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : entry.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSON) {
                v = ((JSON) v).toJSONString();
            } else if (v instanceof Number) {
                v = ((Number) v).intValue();
            } else if (v != null) {
                v = String.valueOf(v);
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
