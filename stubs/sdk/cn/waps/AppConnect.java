package cn.waps;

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
import java.util.List;

/**
 * Stand-in for the Waps offer-wall SDK: serves the offers of the "waps" array of
 * stubs/data/offers.json (directory from the "stubs.data" system property), treats downloadAd as
 * the user doing an offer (progress 0/50/100 to the download listener, then the offer's points
 * are added) and reports "points_start" plus the points of the offers done so far.
 */
public class AppConnect {

    private static AppConnect instance;

    private Context owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<AdInfo> offers;
    private int pointsStart;
    private int pointsDone;
    private AppListener downloadListener;
    private AppListener feedbackCloseListener;

    public static synchronized AppConnect getInstance(String appId, String userId, Context context) {
        return getInstance(context);
    }

    public static synchronized AppConnect getInstance(Context context) {
        // one offer-wall account per app installation
        if (instance == null || instance.owner != context.getApplicationContext()) {
            instance = new AppConnect();
            instance.owner = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized void initAdInfo() {
        load();
    }

    public synchronized List<AdInfo> getAdInfoList() {
        if (offers == null) {
            load();
        }
        return offers == null ? new ArrayList<AdInfo>() : new ArrayList<>(offers);
    }

    public void downloadAd(Context context, String adId) {
        AdInfo found = null;
        for (AdInfo offer : getAdInfoList()) {
            if (offer.getAdId() != null && offer.getAdId().equals(adId)) {
                found = offer;
            }
        }
        if (found == null) {
            return;
        }
        final AdInfo offer = found;
        // posted: the app sets the download listener right after this call
        main.post(new Runnable() {
            @Override
            public void run() {
                for (int p = 0; p <= 100; p += 50) {
                    if (downloadListener != null) {
                        downloadListener.a(p, "下载中", offer.getAdPackage());
                    }
                }
                synchronized (AppConnect.this) {
                    pointsDone += offer.getAdPoints();
                }
            }
        });
    }

    public void setDownloadListener(AppListener listener) {
        downloadListener = listener;
    }

    public void setFeedbackCloseListener(AppListener listener) {
        feedbackCloseListener = listener;
    }

    public void getPoints(UpdatePointsListener listener) {
        int total;
        synchronized (this) {
            String error = offers == null ? load() : null;
            if (error != null) {
                listener.getUpdatePointsFailed(error);
                return;
            }
            total = pointsStart + pointsDone;
        }
        listener.getUpdatePoints("积分", total);
    }

    /** Reads offers.json; returns null, or why it could not be read. */
    private String load() {
        File file = new File(System.getProperty("stubs.data", "stubs/data"), "offers.json");
        try (InputStream in = new FileInputStream(file)) {
            JSONObject data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            JSONArray waps = data.getJSONArray("waps");
            List<AdInfo> list = new ArrayList<>();
            for (int i = 0; waps != null && i < waps.size(); i++) {
                list.add(new AdInfo(waps.getJSONObject(i)));
            }
            pointsStart = data.getIntValue("points_start");
            offers = list;
            return null;
        } catch (IOException | RuntimeException e) {
            return "cannot read " + file + ": " + e;
        }
    }
}
