/*
 * Reads one income record from a JSON object into three fields that have only getters. The getters
 * hold data only after parse has returned true.
 */
package com.talretix.redpacket.model;

import org.json.JSONObject;

/**
 * One income record of the detail list: what it was for, the amount in cents (negative for a
 * withdrawal) and when.
 */
public class TaskInfo {

    private String title;
    private int amount;
    private String time;

    /** Reads a record; false when a field is missing or not of its type. */
    public boolean parse(JSONObject json) {
        // Checking has first rejects absent keys without an exception; getInt can still throw on a
        // non-numeric amount, which the catch turns into false. A failure partway through leaves
        // the fields read before it already overwritten.
        if (json == null || !json.has("title") || !json.has("amount") || !json.has("time")) {
            return false;
        }
        try {
            title = json.getString("title");
            amount = json.getInt("amount");
            time = json.getString("time");
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    public String getTitle() {
        return title;
    }

    public int getAmount() {
        return amount;
    }

    public String getTime() {
        return time;
    }
}
