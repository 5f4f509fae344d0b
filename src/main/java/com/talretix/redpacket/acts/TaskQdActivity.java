/*
 * Shows the sign-in task list from the DevInit ad SDK and starts a task's download when its row is
 * tapped. Every onResume calls loadTaskList, which asks DevInit for the list. Its success callback
 * clears taskList and turns each Map element into a RedPacketInfo. It then refreshes the
 * SignInAdapter that shares that same list, and shows tipView when no rows result. A tap only
 * starts a download when the row's date_diff is 0. Points that DevInit reports back through
 * addPointsListener are added to the stored "user_score_u" balance.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dlnetwork.AdType;
import com.dlnetwork.DevInit;
import com.dlnetwork.GetAdTaskListListener;
import com.dlnetwork.OnAddPointsListener;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.SignInAdapter;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.umeng.socialize.utils.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TaskQdActivity extends Activity {
    LinearLayout backLayout;
    TextView titleView, rightView, tipView;
    /**
     * This is the same list instance handed to SignInAdapter in onCreate. It is only cleared and
     * refilled in place, never replaced, so notifyDataSetChanged sees the new rows.
     */
    private List<RedPacketInfo> taskList;
    private SignInAdapter adapter;
    private ListView listView;
    private boolean enabled = true;
    /**
     * One listener is shared by every download started from the list, and DevInit reports credited
     * points to it.
     */
    private OnAddPointsListener addPointsListener = new OnAddPointsListener() {
        @Override
        public void addPointsSucceeded(String offerName, String packName,
                                       int points) {//安装成功 到账提示
            // This is a read-modify-write of the stored balance: with 120 stored and 30 points
            // credited, 150 is written back.
            MyApplication.setInt("user_score_u", (MyApplication.getInt("user_score_u") + points));
            // The toast shows the offer name from the callback and the credited points converted
            // through formatTenthsAsYuan.
            Toast.makeText(TaskQdActivity.this, "已成功领取" + offerName + "的" + MoneyFormatUtil.formatTenthsAsYuan(points) + "元红包", Toast.LENGTH_SHORT).show();
        }

        // A failed credit is ignored, with no balance change and no message.
        @Override
        public void addPointsFailed(String error) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_task_qd);
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_center);
        rightView = (TextView) findViewById(R.id.tv_right);
        tipView = (TextView) findViewById(R.id.tv_ts);
        titleView.setText("签到红包");
        // The right header action is hidden on this screen.
        rightView.setVisibility(View.GONE);

        taskList = new LinkedList<>();
        listView = (ListView) findViewById(R.id.listview);

        adapter = new SignInAdapter(TaskQdActivity.this, taskList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A row can only be started when its date_diff parses to 0; any other number shows
                // the out-of-time toast instead. The value is the string copied from the server
                // map, so a non-numeric value, including the string "null" stored for a null
                // server value, makes Integer.valueOf throw NumberFormatException here.
                if (Integer.valueOf(taskList.get(position).getDateDiff()) == 0) {
                    // task_type picks the ad list the id is downloaded from: 0 uses
                    // ADSIGNTASKLIST, 1 ADTIMETASKLIST, 2 ADINSTALLTASKLIST, and any other number
                    // ADLIST. For example, task_type "2" with task_id "57" downloads 57 from
                    // ADINSTALLTASKLIST.
                    if (Integer.valueOf(taskList.get(position).getTaskType()) == 0) {
                        DevInit.download(ContextUtil.getContext(), taskList.get(position).getTaskId(), AdType.ADSIGNTASKLIST, addPointsListener);
                    } else if (Integer.valueOf(taskList.get(position).getTaskType()) == 1) {
                        DevInit.download(ContextUtil.getContext(), taskList.get(position).getTaskId(), AdType.ADTIMETASKLIST, addPointsListener);
                    } else if (Integer.valueOf(taskList.get(position).getTaskType()) == 2) {
                        DevInit.download(ContextUtil.getContext(), taskList.get(position).getTaskId(), AdType.ADINSTALLTASKLIST, addPointsListener);
                    } else {
                        DevInit.download(ContextUtil.getContext(), taskList.get(position).getTaskId(), AdType.ADLIST, addPointsListener);
                    }
                } else {
                    Toast.makeText(ContextUtil.getContext(), "任务不在可执行时间内！", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the rows when the user comes back from a download or
        // another screen.
        loadTaskList();
    }

    private void loadTaskList() {
        DevInit.getTaskAdList(this, new GetAdTaskListListener() {
            @Override
            public void getAdListSucceeded(List list) {

                Log.i("adList", list.toString());
                // The list is cleared before the size check, so an empty response also empties the
                // list and, below, shows tipView. Repeated resumes do not stack duplicate rows.
                taskList.clear();

                if (list.size() > 0) {
                    Log.i("adList", list.toString());
                    // This loop logs the entries collected by earlier loads, then this response is
                    // appended. adHistory is only ever added to, so it grows by one batch per
                    // non-empty load.
                    for (HashMap<String, Object> map : adHistory) {
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            Log.i("map  :", "key= " + entry.getKey()
                                    + " and value= " + entry.getValue());
                        }
                    }
                    adHistory.addAll(list);
                } else {
                    Log.i("adList.size() ", "0");
                }


                List<HashMap<String, Object>> adList = new LinkedList<>();
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i);
                        // Elements that are not Maps are skipped, so the row count can be lower
                        // than list.size().
                        if ((list.get(i) instanceof Map)) {
                            RedPacketInfo info = new RedPacketInfo();
                            // Server keys map onto setters whose names differ: "icon" goes to
                            // packetIcon, "date_diff" to dateDiff, "task_type" to taskType, and
                            // "task_id" to taskId. Unlisted keys are ignored. A null value
                            // becomes the string "null".
                            for (Map.Entry<String, Object> entry : ((Map<String, Object>) (list.get(i))).entrySet()) {
                                String key = String.valueOf(entry.getKey());
                                Object value = entry.getValue();
                                if (key.equals("icon")) {
                                    info.setPacketIcon(String.valueOf(value));
                                } else if (key.equals("text")) {
                                    info.setPacketDesc(String.valueOf(value));
                                } else if (key.equals("pack_name")) {
                                    info.setPacketPackage(String.valueOf(value));
                                } else if (key.equals("description")) {
                                    info.setPacketDescription(String.valueOf(value));
                                } else if (key.equals("name")) {
                                    info.setPacketLabel(String.valueOf(value));
                                }  else if (key.equals("task_count")) {
                                    info.setPacketNote(String.valueOf(value));
                                }else if (key.equals("number")) {
                                    info.setPacketPoints(String.valueOf(value));
                                }else if (key.equals("ver")) {
                                    info.setPacketUrl(String.valueOf(value));
                                } else if (key.equals("size")) {
                                    info.setPacketTitle(String.valueOf(value));
                                }else if (key.equals("tasks")) {
                                    info.setPacketSubtitle(String.valueOf(value));
                                }else if (key.equals("all_down_count")) {
                                    info.setPacketButton(String.valueOf(value));
                                }else if (key.equals("setup_tips")) {
                                    info.setPacketFooter(String.valueOf(value));
                                } else if (key.equals("thumbnail")) {
                                    // thumbnails are ignored here
                                } else if (key.equals("ad_type")) {
                                    info.setPacketExtra(String.valueOf(value));
                                } else if (key.equals("date_diff")) {
                                    info.setDateDiff(String.valueOf(value));
                                }else if (key.equals("task_type")) {
                                    info.setTaskType(String.valueOf(value));
                                } else if (key.equals("task_id")) {
                                    info.setTaskId(String.valueOf(value));
                                }

                            }
                            // Rows keep server order. A field whose key is absent from the map
                            // keeps RedPacketInfo's default.
                            taskList.add(info);
                        }
                    }
                }
                // taskList is already refilled, so the adapter redraws from it. tipView is visible
                // only when no Map elements were found.
                adapter.notifyDataSetChanged();
                if(taskList.size()==0){
                    tipView.setVisibility(View.VISIBLE);
                }else{
                    tipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void getAdListFailed(String error) {
                Log.i("error", "" + error);
                // On failure taskList is left as it was, so rows from the last successful load
                // stay on screen alongside the tip.
                tipView.setVisibility(View.VISIBLE);
            }


        });
    }

    /**
     * It is private, so only loadTaskList touches it: it is appended to on each non-empty response
     * and never cleared.
     */
    private List<HashMap<String, Object>> adHistory = new ArrayList<>();

    // Parses "key'value^key'value" pairs; a key without a value maps to null
    public static Map parseKeyValues(String data) {
        Map<String, String> map = new HashMap<String, String>();
        // StringTokenizer drops empty tokens, so "a'1^^b'2" gives the same two pairs as "a'1^b'2",
        // and an empty string returns an empty map.
        StringTokenizer st = new StringTokenizer(data, "^");
        while (st.hasMoreTokens()) {
            // Only the first two "'"-separated parts are used, so "a'1'2" maps a to "1" and drops
            // the trailing "2". A segment made only of "'" yields no token, and nextToken throws
            // NoSuchElementException.
            StringTokenizer pair = new StringTokenizer(st.nextToken(), "'");
            String key = pair.nextToken();
            String value = pair.hasMoreTokens() ? pair.nextToken() : null;
            // A repeated key keeps its last value: "a'1^a'2" ends with a mapped to "2".
            map.put(key, value);
        }
        return map;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
