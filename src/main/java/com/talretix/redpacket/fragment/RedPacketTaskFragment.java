/*
 * Shows one merged list of reward tasks from two sources: ad-wall tasks fetched through DevInit
 * and targeted tasks fetched through TaskManager. Each refresh clears the shared primaryTasks and
 * secondaryTasks buckets. Both loaders then append into them and rebuild displayList with
 * startable entries first, and a loadCount generation check drops results from an older refresh.
 * Clicking an ad-wall row hands it to DevInit with pointsListener, and clicking a targeted row
 * starts a download through TaskManager. Two broadcast receivers follow that download by hash,
 * open the installer, and credit points when a finish broadcast names the package; every reward
 * triggers a full reload.
 */
package com.talretix.redpacket.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.talretix.redpacket.freewall.TaskCallback;
import com.talretix.redpacket.freewall.TaskDownloadService;
import com.talretix.redpacket.freewall.TaskManager;
import com.talretix.redpacket.freewall.TaskService;
import com.talretix.redpacket.freewall.Task;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 红包-定向任务
 */

public class RedPacketTaskFragment extends Fragment {
    /**
     * Wraps displayList itself, so the list is changed in place and rows only update after a 131
     * message calls notifyDataSetChanged.
     */
    private SignInAdapter taskAdapter;
    private ListView taskListView;
    /**
     * Rebuilt after each load as every entry of primaryTasks followed by every entry of
     * secondaryTasks, so startable tasks always sit above the rest.
     */
    private List<RedPacketInfo> displayList;
    /**
     * Holds entries that can be started now: targeted tasks with status 1 and ad-wall tasks whose
     * date_diff is 0. Both loaders append here, so it must be cleared before each refresh or
     * entries repeat.
     */
    private List<RedPacketInfo> primaryTasks;
    /**
     * The non-startable counterpart of primaryTasks, always listed after it.
     */
    private List<RedPacketInfo> secondaryTasks;
    /**
     * Message 132 shows it when displayList is empty after a load or a failed load; 133 hides it
     * otherwise.
     */
    TextView emptyView;
    private IntentFilter finishFilter;
    /**
     * Registered with a permission string, so only senders holding the package's TASK_FINISH
     * permission reach it.
     */
    private TaskFinishReceiver finishReceiver;
    //自定义广播接收器
    private DownloadStatusReceiver downloadReceiver;
    private IntentFilter downloadFilter;
    /**
     * Set to the clicked row's label and read by showRewardNotification for its title, so the
     * notification names the last clicked task.
     */
    private String currentTaskName = "";
    private boolean loaded = true;
    //第几次加载，旧加载的回调不再加入列表
    private int loadCount = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; the loaders post list work and these message codes through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 131 refreshes the rows, 132 shows the empty hint and 133 hides it; any other code is
            // ignored.
            if (msg.what == 131) {
                taskListView.requestLayout();
                taskAdapter.notifyDataSetChanged();
            } else if (msg.what == 132) {
                emptyView.setVisibility(View.VISIBLE);
            } else if (msg.what == 133) {
                emptyView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * 积分墙的回调监听，当达到积分数时调用addPointsSucceeded方法
     */
    private OnAddPointsListener pointsListener = new OnAddPointsListener() {
        @Override
        public void addPointsSucceeded(String offerName, String packName, int points) {
            // Adds the awarded points to the score stored under user_score_u; for example, a
            // stored 250 plus 50 points stores 300.
            int score = MyApplication.getInt("user_score_u");
            final int newScore = score + points;
            MyApplication.setInt("user_score_u", newScore);
            showRewardNotification(offerName, points);
            // The amount is formatted by MoneyFormatUtil.formatCentsOneDecimal, the same
            // formatting used in the notification text.
            Toast.makeText(getActivity(), "已成功领取" + offerName + "的" + MoneyFormatUtil.formatCentsOneDecimal(points) + "元红包", Toast.LENGTH_SHORT).show();
            //是否要清空列表
            displayList.clear();
            primaryTasks.clear();
            secondaryTasks.clear();
            // loadFreeTasks must come before loadAdTasks, because it bumps loadCount before the ad
            // load captures it; this way both results are kept.
            loadFreeTasks();
            loadAdTasks();

        }

        @Override
        public void addPointsFailed(String error) {
        }

    };
    /**
     * 广告墙任务列表
     */
    private ArrayList<HashMap<String, Object>> adDataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qiandao, container, false);
        downloadReceiver = new DownloadStatusReceiver();
        // Download broadcasts use the app's package name plus .TASK_DOWNLOAD as their action; this
        // registration is undone in onDestroyView.
        downloadFilter = new IntentFilter(com.umeng.socialize.utils.ContextUtil.getPackageName() + ".TASK_DOWNLOAD");
        //注册广播接收器
        getActivity().registerReceiver(downloadReceiver, downloadFilter);
        //安装完成回调广播
        finishFilter = new IntentFilter(com.umeng.socialize.utils.ContextUtil.getPackageName() + ".TASK_FINISH");
        finishReceiver = new TaskFinishReceiver();
        getActivity().registerReceiver(finishReceiver, finishFilter, com.umeng.socialize.utils.ContextUtil.getPackageName() + ".permission.TASK_FINISH", null);
        displayList = new LinkedList<RedPacketInfo>();
        primaryTasks = new LinkedList<RedPacketInfo>();
        secondaryTasks = new LinkedList<RedPacketInfo>();
        //listview没数据时显示
        emptyView = (TextView) view.findViewById(R.id.tv_ts);
        emptyView.setVisibility(View.GONE);
        taskListView = (ListView) view.findViewById(R.id.listview);
        // The adapter keeps this exact list object; later code only clears and refills it, never
        // replaces the field.
        taskAdapter = new SignInAdapter(getActivity(), displayList);
        taskListView.setAdapter(taskAdapter);
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                {
                    //1表示广告墙任务，2表示定向任务
                    if (displayList.get(position).getSource() == 1) {
                        currentTaskName = displayList.get(position).getPacketLabel();
                        // An ad-wall row can start only when date_diff parses to 0; getDateDiff
                        // must hold an integer string or Integer.valueOf throws.
                        if (Integer.valueOf(displayList.get(position).getDateDiff()) == 0) {
                            // task_type picks the DevInit list: 0 sign-in, 1 timed, 2 install,
                            // anything else the plain ad list. For example, task_type "1" calls
                            // download with ADTIMETASKLIST.
                            if (Integer.valueOf(displayList.get(position).getTaskType()) == 0) {
                                DevInit.download(getContext(), displayList.get(position).getTaskId(), AdType.ADSIGNTASKLIST, pointsListener);

                            } else {
                                if (Integer.valueOf(displayList.get(position).getTaskType()) == 1) {
                                    DevInit.download(getContext(), displayList.get(position).getTaskId(), AdType.ADTIMETASKLIST, pointsListener);
                                } else if (Integer.valueOf(displayList.get(position).getTaskType()) == 2) {
                                    DevInit.download(getContext(), displayList.get(position).getTaskId(), AdType.ADINSTALLTASKLIST, pointsListener);
                                }else {
                                    DevInit.download(getContext(), displayList.get(position).getTaskId(), AdType.ADLIST, pointsListener);
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "任务不在可执行时间内！", Toast.LENGTH_SHORT).show();
                        }
                    } else if (displayList.get(position).getSource() == 2) {
                        // Targeted rows carry the task status in remaining, so only status 1 rows
                        // start; the others just show the toast.
                        if (displayList.get(position).getRemaining() == 1) {
                            currentTaskName = displayList.get(position).getPacketLabel();
                            Task task = new Task();
                            // The hash is md5Short of the packet title, which holds the package
                            // name for targeted tasks. DownloadStatusReceiver recomputes the same
                            // hash per row to match broadcasts back to this entry.
                            String hash = Md5Util.md5Short(displayList.get(position).getPacketTitle());
                            task.setType(Task.TYPE_OPEN);
                            task.setHash(hash);

                            task.setName(displayList.get(position).getPacketLabel());
                            task.setPackageName(displayList.get(position).getPacketTitle());
                            // The points were stored as the string of an int, so parseInt restores
                            // the number; a non-numeric value would throw.
                            task.setInstallPoint(Integer.parseInt(displayList.get(position).getPacketPoints()));
                            task.setInstallTime(displayList.get(position).getPlaySeconds());
                            task.setLabel(displayList.get(position).getPacketFooter());
                            task.setInstallUrl(displayList.get(position).getAppUrl());
                            task.setSignature(displayList.get(position).getPacketId());
                            task.setStatus(Task.STATUS_PENDING);
                            task.setPriority(displayList.get(position).getPriority());
                            //开始下载
                            TaskManager.startTask(getActivity(), task);
                        } else {
                            Toast.makeText(getContext(), "任务不在可执行时间内！", Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            }
        });


        return view;
    }

    /**
     * Adds one fixed targeted entry with remaining 1, so it is clickable. It then sends message
     * 111, which uiHandler has no branch for, so the rows are redrawn only by a later 131.
     */
    private void addTestTask() {
        RedPacketInfo freeTask = new RedPacketInfo();
        freeTask.setPlaySeconds(3);
        freeTask.setPacketPoints("100");
        freeTask.setPacketId("1");
        freeTask.setPacketIcon("http://pp.myapp.com/ma_icon/0/icon_7720_1504839523/96");
        freeTask.setPacketLabel("测试");
        freeTask.setPacketDescription("描述");
        freeTask.setPacketPackage("com.talretix.redpacket");
        freeTask.setAppUrl("http://imtt.dd.qq.com/16891/CE664932070D2777196D298418462066.apk");
        freeTask.setPacketTitle("3.3M");
        freeTask.setPacketFooter("试玩3分钟");
        freeTask.setReceived(100);
        freeTask.setTotal(500);
        freeTask.setSource(2);
        freeTask.setRemaining(1);
        List<String> list = new LinkedList<String>();
        list.add("http://pp.myapp.com/ma_pic2/0/shot_6240_1_1504577007/550");
        list.add("http://pp.myapp.com/ma_pic2/0/shot_6240_2_1504577007/550");
        freeTask.setItems(list);
        displayList.add(freeTask);
        uiHandler.sendEmptyMessage(111);
    }

    /**
     * 获取定向任务列表
     */
    private void loadFreeTasks() {
        // The pre-increment gives this refresh a new generation, so any earlier pending callback
        // now fails the load == loadCount check.
        final int load = ++loadCount;
        TaskManager.fetchDeepTaskList(getActivity(), new TaskCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i("initFree", response);
            }

            @Override
            public void onTaskList(final List<Task> tasks) {
                // The list work is posted to uiHandler, so the shared buckets and displayList are
                // changed on the handler's thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale or empty task list leaves displayList untouched and sends no
                        // message, so the empty hint keeps its current state.
                        if (load == loadCount && tasks.size() > 0) {
                            for (int i = 0; i < tasks.size(); i++) {

                                Task task = tasks.get(i);
                                RedPacketInfo freeTask = new RedPacketInfo();
                                freeTask.setSource(2);
                                freeTask.setPacketIcon(task.getExtra());
                                freeTask.setPacketLabel(task.getName());
                                freeTask.setPacketTitle(task.getPackageName());
                                freeTask.setPacketId(task.getSignature());
                                freeTask.setAppUrl(task.getInstallUrl());
                                freeTask.setPlaySeconds(task.getInstallTime());
                                freeTask.setPacketPoints(String.valueOf(task.getInstallPoint()));
                                // remaining mirrors the task status, and the click handler reads 1
                                // as startable.
                                freeTask.setRemaining(task.getStatus());
                                freeTask.setPriority(task.getPriority());
                                freeTask.setPacketFooter(task.getLabel());

                                if (task.getStatus() == 1) {
                                    primaryTasks.add(freeTask);
                                } else {
                                    secondaryTasks.add(freeTask);
                                }
                            }
                            // Rebuilding from both buckets means whichever loader finishes second
                            // shows both sources. For example, 2 targeted tasks with status 1 and
                            // 1 without, followed by 3 ad tasks with date_diff 0, end up as 2
                            // targeted, then 3 ad, then 1 targeted.
                            displayList.clear();
                            if (primaryTasks.size() > 0) {
                                for (int i = 0; i < primaryTasks.size(); i++)
                                    displayList.add(primaryTasks.get(i));
                            }
                            if (secondaryTasks.size() > 0) {
                                for (int j = 0; j < secondaryTasks.size(); j++)
                                    displayList.add(secondaryTasks.get(j));
                            }

                            // The rows are refreshed first; then the empty hint is toggled from
                            // the new size.
                            uiHandler.sendEmptyMessage(131);
                            if (displayList.size() == 0) {
                                uiHandler.sendEmptyMessage(132);
                            } else {
                                uiHandler.sendEmptyMessage(133);

                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                // On failure the current rows are kept, and only the empty hint is toggled from
                // their count.
                if (displayList.size() == 0) {
                    uiHandler.sendEmptyMessage(132);
                } else {
                    uiHandler.sendEmptyMessage(133);

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
            // Every resume starts a full refresh, so returning from the installer or another
            // screen shows current task state. Clearing the buckets first stops the loaders from
            // appending duplicates.
            displayList.clear();
            primaryTasks.clear();
            secondaryTasks.clear();
            loadFreeTasks();
            loadAdTasks();
    }

    private void showRewardNotification(String name, int coins) {
        // The title uses currentTaskName from the last click; the name parameter is not read.
        String tickerText = "签到《" + currentTaskName + "》任务";
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity().getApplicationContext());
        builder.setContentTitle(tickerText)
                .setContentText("奖励" + MoneyFormatUtil.formatCentsOneDecimal(coins) + "元")
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = builder.build();
        // Assigning flags replaces every flag the builder set and leaves only FLAG_AUTO_CANCEL, so
        // the setOngoing(true) above is not in the posted notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each reward replace the previous notification instead of stacking.
        manager.notify(0, notification);
    }

    /**
     * 加载广告墙任务列表
     */
    private void loadAdTasks() {
       // There is no increment here: this load shares the generation that loadFreeTasks has just
       // set.
       final int load = loadCount;
       DevInit.getTaskAdList(getActivity(), new GetAdTaskListListener() {

           @Override
           public void getAdListSucceeded(List list) {
               // Drops this result if a newer refresh has started since the call was made.
               if (load != loadCount) {
                   return;
               }
               displayList.clear();
               if (list.size() != 0) {
                   Log.i("adList",list.toString());
                   // Logs the entries kept in adDataList from earlier loads, before the new list
                   // is appended to it.
                   for (HashMap<String, Object> map : adDataList) {
                       for (Map.Entry<String, Object> entry : map.entrySet()) {
                           String key = entry.getKey();
                           Object value = entry.getValue();
                           Log.i("map  :", "key= " + key + " and value= " + value);
                       }
                   }
                   adDataList.addAll(list);
               }
               List<RedPacketInfo> adTasks = new LinkedList<RedPacketInfo>();
               if (list.size() > 0) {
                   for (int i = 0; i < list.size(); i++) {

                       // Elements that are not maps are skipped without creating a row.
                       if (list.get(i) instanceof Map) {
                           RedPacketInfo adTask = new RedPacketInfo();
                           adTask.setSource(1);
                           // Each known key fills one field, and unknown keys and thumbnail are
                           // ignored. Several keys land in fields with unrelated names; for
                           // example, size goes to the packet title and ver to the packet URL.
                           for (Map.Entry<?, ?> entry : ((Map<?, ?>) list.get(i)).entrySet()) {
                               Object key = entry.getKey();
                               Object value = entry.getValue();
                               if (String.valueOf(key).equals("icon")) {
                                   adTask.setPacketIcon(String.valueOf(value));
                               } else if (String.valueOf(key).equals("text")) {
                                   adTask.setPacketText(String.valueOf(value));
                               } else if (String.valueOf(key).equals("pack_name")) {
                                   adTask.setPacketPackage(String.valueOf(value));
                               } else if (String.valueOf(key).equals("description")) {
                                   adTask.setPacketDescription(String.valueOf(value));
                               } else if (String.valueOf(key).equals("name")) {
                                   adTask.setPacketLabel(String.valueOf(value));
                               } else if (String.valueOf(key).equals("task_count")) {
                                   adTask.setPacketDesc(String.valueOf(value));
                               } else if (String.valueOf(key).equals("number")) {
                                   adTask.setPacketPoints(String.valueOf(value));
                               } else if (String.valueOf(key).equals("ver")) {
                                   adTask.setPacketUrl(String.valueOf(value));
                               } else if (String.valueOf(key).equals("size")) {
                                   adTask.setPacketTitle(String.valueOf(value));
                               } else if (String.valueOf(key).equals("tasks")) {
                                   adTask.setPacketNote(String.valueOf(value));
                               } else if (String.valueOf(key).equals("all_down_count")) {
                                   adTask.setPacketButton(String.valueOf(value));
                               } else if (String.valueOf(key).equals("setup_tips")) {
                                   adTask.setPacketFooter(String.valueOf(value));
                               } else if (String.valueOf(key).equals("thumbnail")) {
                                   // 缩略图不使用
                               } else if (String.valueOf(key).equals("ad_type")) {
                                   adTask.setPacketExtra(String.valueOf(value));
                               } else if (String.valueOf(key).equals("date_diff")) {
                                   adTask.setDateDiff(String.valueOf(value));
                               } else if (String.valueOf(key).equals("task_type")) {
                                   adTask.setTaskType(String.valueOf(value));
                               } else if (String.valueOf(key).equals("task_id")) {
                                   adTask.setTaskId(String.valueOf(value));
                               }
                           }
                           // Uses the same rule as the click handler: date_diff 0 marks the task
                           // startable with remaining 1. A missing or non-numeric date_diff throws
                           // here.
                           if (Integer.valueOf(adTask.getDateDiff()) == 0) {
                               adTask.setRemaining(1);
                               primaryTasks.add(adTask);
                           } else {
                               adTask.setRemaining(0);
                               secondaryTasks.add(adTask);
                           }
                       }

                   }
               }
               // Same rebuild as in loadFreeTasks, so the arrival order of the two loaders only
               // changes the order within each bucket.
               displayList.clear();
               if (primaryTasks.size() > 0) {
                   for (int i = 0; i < primaryTasks.size(); i++)
                       displayList.add(primaryTasks.get(i));
               }
               if (secondaryTasks.size() > 0) {
                   for (int j = 0; j < secondaryTasks.size(); j++)
                       displayList.add(secondaryTasks.get(j));
               }
               uiHandler.sendEmptyMessage(131);
               if (displayList.size() == 0) {
                   uiHandler.sendEmptyMessage(132);
               } else {
                   uiHandler.sendEmptyMessage(133);

               }
           }

           @Override
           public void getAdListFailed(String error) {
               // As with the targeted load, a failure keeps the current rows and only toggles the
               // empty hint.
               if (displayList.size() == 0) {
                   uiHandler.sendEmptyMessage(132);
               } else {
                   uiHandler.sendEmptyMessage(133);

               }
           }

       });
    }
    /**
     * Splits keyValues on ^ into pairs, then splits each pair on an apostrophe into key and value.
     * For example, a'1^b'2^c gives {a=1, b=2, c=null}, and tokens after the value, as in a'1'2,
     * are ignored. StringTokenizer skips empty tokens, so a'^b gives {a=null, b=null}, while a
     * pair made only of apostrophes throws NoSuchElementException at the key.
     */
    public static Map parseKeyValues(String keyValues) {
        Map map = new HashMap();
        StringTokenizer st = new StringTokenizer(keyValues, "^");
        while (st.hasMoreTokens()) {
            StringTokenizer st2 = new StringTokenizer(st.nextToken(), "'");
            String key = st2.nextToken();
            String value = st2.hasMoreTokens() ? st2.nextToken() : null;
            map.put(key, value);
        }
        return map;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onDestroyView() {
        // Undoes the two registerReceiver calls made in onCreateView; the null checks cover a view
        // torn down before they ran.
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
        if (finishReceiver != null) {
            getActivity().unregisterReceiver(finishReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * 打开安装界面并启动安装任务服务
     *
     * @param path
     */
    private void installApk(String path, RedPacketInfo info, String hash) {
        // Opens the system installer for the file at path through a file URI. It then starts
        // TaskService with ACTION_INSTALL and a Task rebuilt from info with the same fields the
        // click handler uses.
        Intent intent = new Intent();
        // Lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");

        startActivity(intent);
        Task task = new Task();
        task.setType(Task.TYPE_OPEN);
        task.setHash(hash);
        task.setName(info.getPacketLabel());
        task.setPackageName(info.getPacketTitle());
                            task.setInstallPoint(Integer.parseInt(info.getPacketPoints()));
                            task.setInstallTime(info.getPlaySeconds());
                            task.setLabel(info.getPacketFooter());
        task.setInstallUrl(info.getAppUrl());
        task.setSignature(info.getPacketId());
        task.setStatus(Task.STATUS_PENDING);
        task.setPriority(info.getPriority());
        Intent serviceIntent = new Intent(getActivity(), TaskService.class);
        serviceIntent.setAction("ACTION_INSTALL");
        serviceIntent.putExtra("task", task);
        serviceIntent.putExtra("type", "TYPE_INSTALL");
        getActivity().startService(serviceIntent);
    }

    /**
     * Credits a targeted task when a type 2 broadcast names its package, then reloads both lists.
     */
    private class TaskFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String packName = intent.getStringExtra("packname");
            String type = intent.getStringExtra("type");
            Log.i("TaskFinishReceiver", type + "");
            // A broadcast without a type extra throws here, because equals is called on a null.
            if (type.equals("2")) {
                if (displayList.size() > 0) {
                    for (int i = 0; i < displayList.size(); i++) {
                        // Rows are matched by packet title, which holds the package name for
                        // targeted tasks.
                        if (displayList.get(i).getPacketTitle().equals(packName)) {
                            int score = MyApplication.getInt("user_score_u");
                            // For example, a stored 300 plus packet points "120" stores 420.
                            final int newScore = score + Integer.parseInt(displayList.get(i).getPacketPoints());
                            MyApplication.setInt("user_score_u", newScore);
                            // Appends 《label》、 and then deletes the trailing 、, so the toast reads
                            // 签到《label》奖励 followed by the formatted amount.
                            StringBuffer sb = new StringBuffer("签到");
                            sb.append("《").append(displayList.get(i).getPacketLabel()).append("》、");
                            sb.deleteCharAt(sb.length() - 1);
                            sb.append("奖励" + MoneyFormatUtil.formatCentsOneDecimal(Integer.parseInt(displayList.get(i).getPacketPoints())) + "元");
                            Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_SHORT).show();

                            //是否要清空列表
                            displayList.clear();
                            primaryTasks.clear();
                            secondaryTasks.clear();
                            // Clearing displayList makes the loop condition fail on the next pass,
                            // so one broadcast credits at most one matching row.
                            loadFreeTasks();
                            loadAdTasks();
                        }
                    }


                }
            }
        }
    }

    /**
     * 定义一个广播接收器
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // taskHash must be present; a null hash throws at equals on the first row.
            String hash = intent.getStringExtra("taskHash");
            for (int i = 0; i < displayList.size(); i++) {
                // Uses the same md5Short of the packet title that was used when the task was
                // started, which links the broadcast to its row.
                String taskhash = Md5Util.md5Short(displayList.get(i).getPacketTitle());
                // 数据集中对应的数据位置
                if (hash.equals(taskhash)) {
                    String type = intent.getStringExtra("type");
                    // Only start, finish and failure show messages. The loop has no break, so
                    // every row whose title hashes to this value reacts.
                    if ("TASK_STARTED".equals(type)) {
                        Toast.makeText(getActivity(), "《" + displayList.get(i).getPacketLabel() + "》开始下载！", Toast.LENGTH_SHORT).show();
                    } else if ("TASK_PROGRESS_CHANGED".equals(type)) {

                    } else if ("TASK_FINISHED".equals(type)) {
                        Toast.makeText(getActivity(), "《" + displayList.get(i).getPacketLabel() + "》下载完成！", Toast.LENGTH_SHORT).show();
                        //文件名
                        String apkfilename = intent.getStringExtra("filename");
                        //下载路径
                        String path = TaskDownloadService.downloadDir + "/" + apkfilename;
                        Toast.makeText(getActivity(), "《" + displayList.get(i).getPacketLabel() + "》已下载成功，官方已验证，请放心安装试用。", Toast.LENGTH_SHORT).show();
                        //下载完成后开始安装
                        RedPacketTaskFragment.this.installApk(path, displayList.get(i), hash);
                    } else if ("TASK_FAILURE".equals(type)) {
                        Toast.makeText(getActivity(), "《" + displayList.get(i).getPacketLabel() + "》下载失败！", Toast.LENGTH_SHORT).show();
                    } else if ("TASK_QUERY".equals(type)) {
                        if (intent.getBooleanExtra("code", false)) {
                            int progress = intent.getIntExtra("progress", 0);
                        }
                    }
                }

            }
        }

    }
}
