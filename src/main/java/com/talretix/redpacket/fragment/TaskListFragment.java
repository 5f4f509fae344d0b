/*
 * Builds a four-column grid of reward tasks by merging three independently loaded lists: a server
 * task list, a DevInit ad list and an AppConnect ad list that a background AsyncTask loads. Each
 * loader fills its own source list and then posts message 420 to the handler, which rebuilds
 * displayTasks in a fixed order and refreshes the adapter. The three loads start together in
 * onCreateView, so their results can arrive in any order. Each merge rebuilds the grid from
 * scratch, so it shows whatever the sources hold at that moment. A broadcast receiver, registered
 * in onCreateView and unregistered in onDestroy, removes displayed entries by package name, and a
 * click opens TaskDetailActivity with extras chosen by the entry's source.
 */
package com.talretix.redpacket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AdInfo;
import cn.waps.AppConnect;
import cn.waps.SDKUtils;

import com.bumptech.glide.Glide;
import com.dlnetwork.DevInit;
import com.dlnetwork.GetAdListListener;
import com.talretix.redpacket.R;
import com.talretix.redpacket.acts.TaskDetailActivity;
import com.talretix.redpacket.adapter.GridSpacingDecoration;
import com.talretix.redpacket.adapter.SwipeDragCallback;
import com.talretix.redpacket.freewall.Task;
import com.talretix.redpacket.freewall.TaskCallback;
import com.talretix.redpacket.freewall.TaskManager;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.RedPacketUtils;
import com.talretix.redpacket.views.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one merged grid of tasks from three sources. Each entry's source field records where it
 * came from: 3 for the server list, 2 for AdInfo ads and 1 for the DevInit ad list. Click handling
 * depends on that value.
 */
public class TaskListFragment extends Fragment {

    /**
     * The adapter reads displayTasks directly by position, so every change to that list must be
     * followed by a notifyDataSetChanged, which the handler's 411 and 420 branches perform.
     */
    private TaskAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Holds the list the grid actually shows. Only the 420 merge refills it, and the receiver
     * trims it. The source lists below are kept separately so that each merge can rebuild this
     * list in source order.
     */
    private List<RedPacketInfo> displayTasks;
    /**
     * Filled by the fetchTaskList callback in loadServerTasks. It is appended to, not replaced,
     * and is read by the 420 merge.
     */
    private List<RedPacketInfo> serverTasks;
    /**
     * Filled by the DevInit listener in loadDevAds. It is appended to, not replaced, and is read
     * by the 420 merge.
     */
    private List<RedPacketInfo> devAdTasks;
    /**
     * Volatile because doInBackground assigns it on the AsyncTask worker thread while the handler
     * reads it when merging. The worker replaces the whole list in one assignment, so a reader
     * sees either the empty list from onCreateView or the fully built ad list.
     */
    private volatile List<RedPacketInfo> wapsAdTasks;

    /**
     * True only for the span of a single 420 merge. Loaders check it to choose a 20 ms or 200 ms
     * delay for their 420 message, and a 420 that arrives while it is set is reposted 200 ms
     * later.
     */
    private boolean merging = false;

    /**
     * Handler message codes: 411 only redraws the current list, 418 sends a type 4 "com.talretix"
     * broadcast, and 420 rebuilds displayTasks from the three source lists.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 411)
            {
                recyclerView.requestLayout();
                adapter.notifyDataSetChanged();
            }
            else if(msg.what == 418){
                Intent intent=new Intent();
                intent.setAction("com.talretix");
                intent.putExtra("type", 4);
                // This receiver listens on the same "com.talretix" action, but it only acts on type 1,
                // so this type 4 broadcast is not handled by this fragment.
                getActivity().sendBroadcast(intent);
            } else if (msg.what == 420) {
                // Rebuild the displayed list from all sources; retry later while a merge is running
                if (!merging) {
                    // Clearing and re-adding all three sources keeps the order server, AppConnect,
                    // DevInit no matter which load finished first. Example: 2 server tasks, no
                    // AppConnect ads and 3 DevInit ads give positions 0 to 1 for server entries
                    // and 2 to 4 for DevInit entries.
                    merging = true;
                    displayTasks.clear();
                    if (serverTasks.size() > 0) {
                        for (int j = 0; j < serverTasks.size(); j++) {
                            displayTasks.add(serverTasks.get(j));
                        }
                    }
                    if (wapsAdTasks.size() > 0) {
                        for (int k = 0; k < wapsAdTasks.size(); k++) {
                            displayTasks.add(wapsAdTasks.get(k));
                        }
                    }

                    if (devAdTasks.size() > 0) {
                        for (int i = 0; i < devAdTasks.size(); i++) {
                            displayTasks.add(devAdTasks.get(i));
                        }
                    }

                    recyclerView.requestLayout();
                    adapter.notifyDataSetChanged();
                    merging = false;
                } else {
                    // Reposts itself with a 200 ms delay instead of dropping the request, so a
                    // merge requested during another one still runs once the flag clears.
                    handler.sendEmptyMessageDelayed(420, 200);
                }
            }
        }
    };

    /**
     * startAdTask always builds a new AdLoadTask from the attached activity before calling
     * execute, so this first instance is only read for its status and then replaced.
     */
    private  AdLoadTask adTask = new AdLoadTask(getActivity());
    /**
     * Attached in onCreateView with a SwipeDragCallback around the adapter. The adapter turns
     * swiping off and leaves moves and dismissals empty, so the list order is not changed through
     * it.
     */
    ItemTouchHelper touchHelper;
    /**
     * A type 1 broadcast with a "pname" extra removes the displayed tasks whose packetPackage equals
     * that package name. Only displayTasks changes; the source lists keep their copies.
     */
    private BroadcastReceiver taskRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.talretix")){
                int type=intent.getIntExtra("type",0);
                if(type==1){
                    String pkgName=intent.getStringExtra("pname");
                    if (!TextUtils.isEmpty(pkgName)) {
                        if(displayTasks!=null && displayTasks.size()>0) {
                            for (int k = 0; k < displayTasks.size(); k++) {
                                if(!TextUtils.isEmpty(displayTasks.get(k).getPacketPackage())){
                                    if(displayTasks.get(k).getPacketPackage().equals(pkgName)){
                                        // The post-decrement steps k back after the removal, so
                                        // the element that shifts into slot k is checked too.
                                        // Example: in [A, B, C, D] with C matching, D moves to
                                        // index 2 and the next pass checks index 2 again. Each
                                        // match posts its own 411 redraw.
                                        displayTasks.remove(k--);
                                        handler.sendEmptyMessage(411);
                                    }
                                }

                            }
                        }

                    }
                }
            }

        }
    };
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the fragment layout, which must contain a RecyclerView with id recycler.
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        // Registered on the activity for the "com.talretix" action, so the receiver gets both type
        // 1 removals and this fragment's own type 4 broadcast. It is unregistered in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.talretix");
        getActivity().registerReceiver(taskRemovedReceiver, filter);

        // The lists are created before the adapter and loaders, because the handler, the receiver,
        // the adapter and the loader callbacks all dereference them without null checks, except
        // for the receiver's own displayTasks check.
        displayTasks = new LinkedList<>();
        serverTasks = new LinkedList<>();
        devAdTasks = new LinkedList<>();
        wapsAdTasks = new LinkedList<>();

        // The 4 passed to GridSpacingDecoration matches the layout manager's span count of 4.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, 10, false));

        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);

        // The helper is created from the same adapter instance the RecyclerView uses, so its
        // callbacks reach TaskAdapter.
        touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);

        // The three loads run concurrently. Each posts its own 420 when it has data, so the grid
        // can be redrawn up to three times as the results arrive.
        loadServerTasks();
        loadDevAds();
        startAdTask();
        return view;
    }
    /**
     * Adds one fixed source 3 entry straight to displayTasks and redraws with 411. Because the
     * entry bypasses serverTasks, the next 420 merge clears it away.
     */
    private void addTestTask() {
        RedPacketInfo testInfo = new RedPacketInfo();
        testInfo.setPlaySeconds(3);
        testInfo.setPacketPoints("100");
        testInfo.setPacketId("1");
        testInfo.setPacketIcon("http://pp.myapp.com/ma_icon/0/icon_7720_1504839523/96");
        testInfo.setPacketLabel("测试");
        testInfo.setPacketDescription("描述");
        testInfo.setPacketPackage("com.talretix.redpacket");
        testInfo.setAppUrl("http://imtt.dd.qq.com/16891/CE664932070D2777196D298418462066.apk");
        testInfo.setPacketTitle("3.3M");
        testInfo.setPacketFooter("试玩3分钟");
        testInfo.setReceived(100);
        testInfo.setTotal(500);
        testInfo.setSource(3);
        List<String> testImages = new LinkedList<>();
        testImages.add("http://pp.myapp.com/ma_pic2/0/shot_6240_1_1504577007/550");
        testImages.add("http://pp.myapp.com/ma_pic2/0/shot_6240_2_1504577007/550");
        testInfo.setItems(testImages);
        displayTasks.add(testInfo);
        handler.sendEmptyMessage(411);
    }

    /**
     * Keeps only entries whose status is "running" and whose package_name is not already installed
     * on the device. Each accepted entry is stored with source 3.
     */
    private void loadServerTasks() {
        // The result arrives through TaskCallback. Only onSuccess builds entries, and onError only
        // logs.
        TaskManager.fetchTaskList(getActivity(), new TaskCallback() {
            @Override
            public void onSuccess(String response) {
                // An empty response adds nothing and posts no merge.
                if (!TextUtils.isEmpty(response))
                    try {
                        // A JSONException from any getString, getInt or getJSONObject below stops
                        // the loop at that element. Entries added earlier stay in serverTasks, but
                        // this call then posts no 420, because the posting step sits inside the
                        // same try block.
                        JSONArray result = new JSONArray(response);
                        if (result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                RedPacketInfo info = new RedPacketInfo();
                                JSONObject jsonObject = result.getJSONObject(i);
                                // status and package_name are read with getString, so every
                                // element must contain both keys, or the exception path above is
                                // taken.
                                if (!TextUtils.isEmpty(jsonObject.getString("status"))) {
                                    if (jsonObject.getString("status").equals("running")) {
                                        if (!TextUtils.isEmpty(jsonObject.getString("package_name"))) {
                                            // The installed check uses the top-level package_name,
                                            // while packetPackage below comes from the nested
                                            // package object's package_name.
                                            if (!RedPacketUtils.isPackageInstalled(getActivity(), jsonObject.getString("package_name"))) {
                                                JSONObject packageObj = jsonObject.getJSONObject("package");
                                                // Field mapping: play_sec goes to playSeconds, the integer
                                                // price becomes the points string, app_icon goes to
                                                // packetIcon, package_name to packetPackage, and
                                                // app_url to appUrl. Example: app_size "3.3" is
                                                // stored as title "3.3M".
                                                info.setPlaySeconds(jsonObject.getInt("play_sec"));
                                                info.setPacketPoints(String.valueOf(jsonObject.getInt("price")));
                                                info.setPacketId(jsonObject.getString("package_id"));
                                                info.setPacketIcon(packageObj.getString("app_icon"));
                                                info.setPacketLabel(packageObj.getString("name"));
                                                info.setPacketDescription(packageObj.getString("content"));
                                                info.setPacketPackage(packageObj.getString("package_name"));
                                                info.setAppUrl(packageObj.getString("app_url"));
                                                info.setPacketTitle(packageObj.getString("app_size") + "M");
                                                info.setPacketFooter(packageObj.getString("app_desc"));
                                                // optInt returns 0 when signin_first or signin_total
                                                // is absent, so received and total default to 0
                                                // instead of throwing.
                                                info.setReceived(jsonObject.optInt("signin_first"));
                                                info.setTotal(jsonObject.optInt("signin_total"));
                                                info.setSource(3);
                                                // screenshot_photos is a string that holds a JSON
                                                // array and is parsed a second time. optString
                                                // yields an empty string when the key is missing, so
                                                // items stays empty. setItems is still called with a
                                                // non-null list, which the click code relies on when
                                                // it calls getItems().size().
                                                String thumbnails = packageObj.optString("screenshot_photos");
                                                List<String> items = new LinkedList<>();
                                                if (!TextUtils.isEmpty(thumbnails)) {
                                                    JSONArray screenshots = new JSONArray(thumbnails);
                                                    if (screenshots.length() > 0) {
                                                        for (int j = 0; j < screenshots.length(); j++) {
                                                            items.add(screenshots.getString(j));
                                                        }
                                                    }
                                                }
                                                info.setItems(items);
                                                serverTasks.add(info);
                                            }
                                        }
                                    }
                                }

                            }

                            // A merge is posted only when at least one task was accepted. The
                            // delay is 20 ms, or 200 ms while another merge is in progress.
                            if (serverTasks.size() > 0) {
                                if (!merging) {
                                    handler.sendEmptyMessageDelayed(420, 20);
                                } else {
                                    handler.sendEmptyMessageDelayed(420, 200);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }


            @Override
            public void onError(String error) {
                Log.i("result", error);
            }

            @Override
            public void onTaskList(List<Task> tasks) {

            }
        });
    }

    private void loadDevAds() {
        // Only elements that are Maps are converted; any other element in the list is skipped.
        // Each converted entry gets source 1.
        DevInit.getList(getActivity(),1, 30, new GetAdListListener() {
            @Override
            public void getAdListSucceeded(List adList) {
                List<RedPacketInfo> tasks = new LinkedList<>();
                // An empty ad list adds nothing, and the size check at the end then posts no
                // merge.
                if (adList.size() > 0) {
                    for (int i = 0; i < adList.size(); i++) {
                        if (adList.get(i) instanceof Map) {
                            RedPacketInfo info = new RedPacketInfo();
                            info.setSource(1);
                            // Keys are compared through String.valueOf, so each matching key is
                            // recognized by its string form, whatever its object type.
                            Map<?, ?> adMap = (Map<?, ?>) adList.get(i);
                            Iterator  it = adMap.entrySet().iterator();
                            // total gathers both "number" and every step_rmb, and it is written at
                            // both places. The final value is the same whichever key the map
                            // yields first. Example: number 50 with steps 10 and 20: number first
                            // gives 50, then 80; tasks first gives 30, then 80. With an empty
                            // steps array, only "number" sets total.
                            int total = 0;
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                Object key = entry.getKey();
                                Object value = entry.getValue();
                                if (String.valueOf(key).equals("icon"))
                                    info.setPacketIcon(String.valueOf(value));
                                else if (String.valueOf(key).equals("text"))
                                    info.setPacketDesc(String.valueOf(value));
                                else if (String.valueOf(key).equals("pack_name"))
                                    info.setPacketPackage(String.valueOf(value));
                                else if (String.valueOf(key).equals("description"))
                                    info.setPacketDescription(String.valueOf(value));
                                else if (String.valueOf(key).equals("name"))
                                    info.setPacketLabel(String.valueOf(value));
                                else if (String.valueOf(key).equals("task_count"))
                                    info.setPacketNote(String.valueOf(value));
                                else if (String.valueOf(key).equals("number")) {
                                    // "number" must be a decimal integer string. It is also kept
                                    // as the points, which the grid parses as an integer.
                                    total += Integer.parseInt(String.valueOf(value));
                                    info.setPacketPoints(String.valueOf(value));
                                    info.setTotal(total);
                                }else if (String.valueOf(key).equals("ver"))
                                    info.setPacketUrl(String.valueOf(value));
                                else if (String.valueOf(key).equals("size"))
                                    info.setPacketTitle(String.valueOf(value));
                                else if (String.valueOf(key).equals("tasks")) {
                                    // The raw steps JSON is kept as the subtitle before parsing,
                                    // so it survives even if parsing fails.
                                    info.setPacketSubtitle(String.valueOf(value));
                                    try {
                                        // received becomes the first step's step_rmb, or 0 for an
                                        // empty array. When there is no "tasks" key, received is
                                        // not set here at all.
                                        JSONArray steps = new JSONArray(String.valueOf(value));
                                        if (steps.length() > 0) {
                                            for (int m = 0; m < steps.length(); m++) {
                                                JSONObject step = steps.getJSONObject(m);
                                                // getString and getInt throw when a step lacks name,
                                                // step_rmb or delta. That skips the remaining steps
                                                // and the setTotal after the loop, and total keeps
                                                // only what was summed so far.
                                                String stepName = step.getString("name");
                                                int stepValue = step.getInt("step_rmb");
                                                total += stepValue;
                                                String stepDelta = step.getString("delta");
                                                if(m==0){
                                                    info.setReceived(stepValue);
                                                }
                                            }
                                            info.setTotal(total);

                                        }else{
                                            info.setReceived(0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (String.valueOf(key).equals("all_down_count"))
                                    info.setPacketButton(String.valueOf(value));
                                else if (String.valueOf(key).equals("setup_tips"))
                                    info.setPacketFooter(String.valueOf(value));
                                else if (String.valueOf(key).equals("thumbnail")) {
                                    // thumbnail is parsed as a JSON array of image URLs. On a
                                    // parse failure setItems is not called for this entry.
                                    List<String> items = new LinkedList<>();
                                    try {
                                        JSONArray jsonArray = new JSONArray(String.valueOf(value));
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            items.add(jsonArray.get(j).toString());
                                        }
                                        info.setItems(items);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (String.valueOf(key).equals("ad_type"))
                                    info.setPacketExtra(String.valueOf(value));
                            }
                            // The entry is kept even when some keys were missing. Only the fields
                            // whose keys appeared are set.
                            devAdTasks.add(info);
                        }
                    }
                }
                // The same merge rule as the server load applies: post 420 only when devAdTasks
                // has entries, after 20 ms or 200 ms depending on merging.
                if (devAdTasks.size() > 0) {
                    if (!merging) {
                        handler.sendEmptyMessageDelayed(420, 20);
                    } else {
                        handler.sendEmptyMessageDelayed(420, 200);
                    }
                }
            }

            @Override
            public void getAdListFailed(String error) {

            }
        });
    }
    private void startAdTask() {
        // adTask is null only after onDestroy. In that case a new task is simply built and
        // started.
        if (adTask == null) {
            adTask = new AdLoadTask(getActivity());
            adTask.execute();
        } else {
            Log.i("getDiyAdTask", "" + adTask.getStatus());
            // cancel(true) interrupts the worker. Its Thread.sleep then throws
            // InterruptedException, and doInBackground returns, so at most one task keeps polling.
            if (adTask.getStatus() == AsyncTask.Status.RUNNING) {
                adTask.cancel(true);
            }
            adTask = new AdLoadTask(getActivity());
            adTask.execute();
        }
    }
    /**
     * Loads ads through AppConnect on a background thread. Each ad becomes an entry with source 2
     * and its icon bitmap in packetImage, and the list is then merged through the handler.
     */
    private class AdLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the latest list from AppConnect. Each retry overwrites it.
         */
        List<AdInfo> adInfos;
        /**
         * The activity passed in at construction. It is used for SDKUtils, AppConnect and the
         * failure Toast.
         */
        Context context;
        AdLoadTask(Context context) {
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("doInBackground","doInBackground");
            try {
            // Each pass while connected but without ads sleeps one second and retries. i runs from
            // 0 to 10, so there are 11 attempts before the return at i = 11, about 11 seconds at
            // most. When not connected, the Toast is posted and the task returns at once without
            // retrying.
            for (int i = 0; ; i++) {
                    Log.i("doInBackground",i+"");
                    if (i > 10) {
                        return null;
                    }
                    SDKUtils sdk = new SDKUtils(context);
                    if (sdk.isConnect()) {
                        // A null or empty result falls through to the one-second sleep and the
                        // next attempt.
                        adInfos = AppConnect.getInstance(context).getAdInfoList();
                        if (adInfos != null) {
                            if (!adInfos.isEmpty()) {

                                if (adInfos.size() > 0) {
                                    Log.i("doInBackground","list.size() > 0");
                                    List<RedPacketInfo> tasks = new LinkedList<>();
                                    for (int k = 0; k < adInfos.size(); k++) {
                                        AdInfo adInfo = adInfos.get(k);
                                        RedPacketInfo info = new RedPacketInfo();
                                        info.setSource(2);
                                        // AdLoadTask stores the icon as a bitmap and does not set
                                        // packetIcon. That sends binding to the bitmap branch, and
                                        // a click on a source 2 entry compresses this bitmap.
                                        info.setPacketImage(adInfo.getAdIcon());
                                        info.setPacketId(adInfo.getAdId());
                                        info.setPacketPackage(adInfo.getAdPackage());
                                        // received is the ad's points and total is twice that.
                                        // Example: 30 points gives points "30", received 30 and total
                                        // 60.
                                        info.setPacketPoints("" + adInfo.getAdPoints());
                                        info.setReceived(adInfo.getAdPoints());
                                        info.setTotal(adInfo.getAdPoints() + adInfo.getAdPoints());
                                        info.setPacketFooter(adInfo.getAdText());
                                        info.setPacketLabel(adInfo.getAdName());
                                        info.setPacketDescription(adInfo.getDescription());
                                        info.setPacketTitle(adInfo.getFilesize());
                                        // items is set only when the ad has at least one image
                                        // URL.
                                        if (adInfo.getImageUrls().length > 0) {
                                            List<String> items = new LinkedList<>();
                                            for (int j = 0; j < adInfo.getImageUrls().length; j++) {
                                                items.add(adInfo.getImageUrls()[j].toString());
                                            }
                                            info.setItems(items);
                                        }
                                        tasks.add(info);

                                    }
                                    // The list is fully built before this single assignment, so
                                    // the handler never merges a partly filled AppConnect list.
                                    wapsAdTasks = tasks;
                                    if (wapsAdTasks.size() > 0) {
                                        // 418 notifies other "com.talretix" listeners that ads
                                        // arrived, and 420 then merges the ads into the grid.
                                        handler.sendEmptyMessage(418);
                                        if (!merging) {
                                            handler.sendEmptyMessageDelayed(420, 20);
                                        } else {
                                            handler.sendEmptyMessageDelayed(420, 200);
                                        }
                                    }
                                }
                                Log.i("getDiyAdTask", "118" + wapsAdTasks.size());
                                return null;
                            }
                        }
                        try {
                            // The one-second pause between attempts. An interrupt from
                            // cancel(true) ends the task here.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.i("ContentValues", "InterruptedException");
                            e.printStackTrace();
                            return null;
                        }
                        continue;
                    } else {
                        // The Toast is posted through the handler instead of being shown from the
                        // worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "数据获取失败,请检查网络重新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return null;
                }
            } catch (Exception e) {
                Log.i("ContentValues", "InterruptedException");
                e.printStackTrace();
            }

            return null;
        }
    }
    @Override
    public void onDestroy() {
        // Cancels a running ad task so it stops polling after the fragment is gone. Setting the
        // field to null makes a later startAdTask take its first branch.
        if (adTask != null) {
            if (adTask.getStatus() == AsyncTask.Status.RUNNING) {
                adTask.cancel(true);
            }
            adTask = null;
        }
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(taskRemovedReceiver);
        super.onDestroy();
    }
    /**
     * Binds each grid cell from displayTasks by position and opens the detail screen on click. It
     * extends ItemTouchAdapter so that ItemTouchHelper can drive it.
     */
    private class TaskAdapter extends SwipeDragCallback.ItemTouchAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated task_adapter2 cell.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.task_adapter2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The icon and reward views are found again on every bind, because the holder keeps no
            // references.
            CircleImageView icon = (CircleImageView) holder.itemView.findViewById(R.id.icon);
            TextView rewardView = (TextView) holder.itemView.findViewById(R.id.tv_name);
            // Icon source in priority order: a non-empty packetIcon, which holds a URL, then the
            // stored bitmap, and finally the app launcher icon.
            if (!TextUtils.isEmpty(displayTasks.get(position).getPacketIcon())) {
                Glide.with(getActivity()).load(displayTasks.get(position).getPacketIcon()).into(icon);
            } else {
                if(displayTasks.get(position).getPacketImage()!=null){
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    displayTasks.get(position).getPacketImage().compress(Bitmap.CompressFormat.PNG,100, outputStream);
                    byte[] bitmapByte =outputStream.toByteArray();
                    // Entries with a bitmap, which are the AppConnect ads, show it directly
                    // without going through Glide.
                    icon.setImageBitmap(displayTasks.get(position).getPacketImage());
                }else{
                    // With neither a URL nor a bitmap, the launcher icon is loaded with a
                    // one-second cross-fade.
                    Glide.with(getActivity()).load(R.mipmap.ic_launcher).crossFade(1000).into(icon);
                }

            }
            // The points must parse as an integer. Every source stores a number there: the server
            // price, the DevInit "number", or the AdInfo points.
            rewardView.setText("+" + MoneyFormatUtil.formatCentsOneDecimal(Integer.parseInt(displayTasks.get(position).getPacketPoints())) + "元");

            // Returning true consumes the long press, so a long press does not also fire the click
            // listener below.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // The listener captures position at bind time and reads displayTasks when clicked.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The detail screen's "type" extra copies source. Only entries with source 1, 2
                    // or 3 open it; any other value does nothing on click.
                    if (displayTasks.get(position).getSource() == 1) {
                        // Only the first two items are sent, as thumbnail1 and thumbnail2.
                        // Example: three screenshots send items 0 and 1, and the third is dropped.
                        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                        intent.putExtra("type", 1);
                        intent.putExtra("taskIcon", displayTasks.get(position).getPacketIcon());
                        intent.putExtra("taskId", displayTasks.get(position).getPacketId());
                        intent.putExtra("taskName", displayTasks.get(position).getPacketLabel());
                        intent.putExtra("taskSize", displayTasks.get(position).getPacketTitle());
                        intent.putExtra("taskTip", displayTasks.get(position).getPacketFooter());
                        intent.putExtra("taskDes", displayTasks.get(position).getPacketDescription());
                        intent.putExtra("pack_name", displayTasks.get(position).getPacketPackage());
                        intent.putExtra("taskPoint", displayTasks.get(position).getPacketPoints());
                        intent.putExtra("taskPoint1", displayTasks.get(position).getReceived());
                        intent.putExtra("taskPoint2", displayTasks.get(position).getTotal());
                        if(displayTasks.get(position).getItems().size()>0){
                            for(int k=0;k<displayTasks.get(position).getItems().size();k++){
                                if(k==0){
                                    intent.putExtra("thumbnail1",displayTasks.get(position).getItems().get(k));
                                }
                                if (k==1){
                                    intent.putExtra("thumbnail2",displayTasks.get(position).getItems().get(k));
                                }
                            }
                        }
                        startActivity(intent);
                    } else if (displayTasks.get(position).getSource() == 2) {
                        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("taskIcon", displayTasks.get(position).getPacketIcon());
                        // AppConnect entries have no icon URL, so their bitmap is compressed to
                        // PNG bytes and sent as IconBit for the detail screen.
                        Bitmap taskIconBit=displayTasks.get(position).getPacketImage();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        taskIconBit.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        intent.putExtra("IconBit",stream.toByteArray());
                        intent.putExtra("taskId", displayTasks.get(position).getPacketId());
                        intent.putExtra("taskName", displayTasks.get(position).getPacketLabel());
                        intent.putExtra("taskSize", displayTasks.get(position).getPacketTitle());
                        intent.putExtra("taskTip", displayTasks.get(position).getPacketFooter());
                        intent.putExtra("taskDes", displayTasks.get(position).getPacketDescription());
                        intent.putExtra("pack_name", displayTasks.get(position).getPacketPackage());
                        intent.putExtra("taskPoint", displayTasks.get(position).getPacketPoints());
                        intent.putExtra("taskPoint1", displayTasks.get(position).getReceived());
                        intent.putExtra("taskPoint2", displayTasks.get(position).getTotal());
                        if(displayTasks.get(position).getItems().size()>0){
                            for(int k=0;k<displayTasks.get(position).getItems().size();k++){
                                if(k==0){
                                    intent.putExtra("thumbnail1",displayTasks.get(position).getItems().get(k));
                                }
                                if (k==1){
                                    intent.putExtra("thumbnail2",displayTasks.get(position).getItems().get(k));
                                }
                            }
                        }
                        startActivity(intent);
                    } else if (displayTasks.get(position).getSource() == 3) {
                        // Only server tasks also send the play time (playSeconds) and the download URL
                        // held in appUrl.
                        Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                        // The type 3 extras add tasktime and url on top of the fields the other
                        // sources send.
                        intent.putExtra("type", 3);
                        intent.putExtra("taskIcon", displayTasks.get(position).getPacketIcon());
                        intent.putExtra("taskId", displayTasks.get(position).getPacketId());
                        intent.putExtra("tasktime", displayTasks.get(position).getPlaySeconds());
                        intent.putExtra("url", displayTasks.get(position).getAppUrl());
                        intent.putExtra("taskName", displayTasks.get(position).getPacketLabel());
                        intent.putExtra("taskSize", displayTasks.get(position).getPacketTitle());
                        intent.putExtra("taskTip", displayTasks.get(position).getPacketFooter());
                        intent.putExtra("taskDes", displayTasks.get(position).getPacketDescription());
                        intent.putExtra("pack_name", displayTasks.get(position).getPacketPackage());
                        intent.putExtra("taskPoint", displayTasks.get(position).getPacketPoints());
                        intent.putExtra("taskPoint1", displayTasks.get(position).getReceived());
                        intent.putExtra("taskPoint2", displayTasks.get(position).getTotal());
                        if(displayTasks.get(position).getItems().size()>0){
                            for(int k=0;k<displayTasks.get(position).getItems().size();k++){
                                if(k==0){
                                    intent.putExtra("thumbnail1",displayTasks.get(position).getItems().get(k));
                                }
                                if (k==1){
                                    intent.putExtra("thumbnail2",displayTasks.get(position).getItems().get(k));
                                }
                            }
                        }
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The grid size follows displayTasks directly, so removals by the receiver show up
            // once 411 triggers notifyDataSetChanged.
            return displayTasks.size();
        }

        /**
         * Left empty, so a drag does not reorder displayTasks.
         */
        @Override
        public void onItemMove(int srcPosition, int dstPosition) {
        }

        /**
         * Left empty, and swiping is turned off below, so no entry is dismissed through the touch
         * helper.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        protected boolean isSwipeEnabled() {
            // Turns off swipe gestures for every cell.
            return false;
        }
    }


}
