/*
 * Getters read the offer's JSON entry directly (missing text gives null, missing points 0); the
 * icon is a new 48x48 one-colour bitmap, gray when the entry has no colour.
 */
package cn.waps;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the Waps offer-wall SDK's offer: one entry of the "waps" array of
 * stubs/data/offers.json; the icon is a small bitmap filled with the offer's "color".
 */
public class AdInfo {

    private final JSONObject offer;

    AdInfo(JSONObject offer) {
        this.offer = offer;
    }

    public String getAdId() {
        return offer.getString("id");
    }

    public String getAdName() {
        return offer.getString("name");
    }

    public String getAdPackage() {
        return offer.getString("package");
    }

    public int getAdPoints() {
        return offer.getIntValue("points");
    }

    public String getAdText() {
        return offer.getString("text");
    }

    public String getDescription() {
        return offer.getString("description");
    }

    public String getFilesize() {
        return offer.getString("filesize");
    }

    public String[] getImageUrls() {
        JSONArray urls = offer.getJSONArray("image_urls");
        return urls == null ? new String[0] : urls.toArray(new String[0]);
    }

    public Bitmap getAdIcon() {
        String color = offer.getString("color");
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color == null ? Color.GRAY : Color.parseColor(color));
        return icon;
    }
}
