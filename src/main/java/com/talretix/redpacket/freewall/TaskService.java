/*
 * Drives one app task at a time through a state machine that ticks once per second, and reports
 * the result. An install or continue intent replaces any tracked task, setting it to pending or
 * launched. On each tick PollTask runs one check chosen by status: pending waits for the package
 * to be installed, installed launches it, launched waits for its process, and running counts the
 * seconds that the process stays alive. All checks share retryCounts, keyed by task hash, as their
 * tick counter and reset it to 0 whenever the status changes. Installation and completion post
 * messages to MessageHandler, which submits to the server and raises notifications; successful
 * activations collect in finishedTasks until a query intent broadcasts and clears them.
 */
package com.talretix.redpacket.freewall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.SignUtil;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskService extends Service {

    public static final String ACTION_INSTALL = "ACTION_INSTALL";
    public static final String ACTION_CONTINUE = "ACTION_CONTINUE";
    public static final String ACTION_QUERY = "ACTION_QUERY";


    /**
     * Status values in the order the checks advance them. PollTask picks which check to run from
     * these values.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_INSTALLED = 1;
    public static final int STATUS_LAUNCHED = 2;
    public static final int STATUS_RUNNING = 3;

    /**
     * Message codes handled by MessageHandler on the main looper.
     */
    public static final int MSG_NOTIFY_RETRY = 0;
    public static final int MSG_NOTIFY_DONE = 1;
    public static final int MSG_SUBMIT = 2;
    public static final int MSG_REWARD = 3;

    public static final String TYPE_SIGN = "TYPE_SIGN";
    public static final String TYPE_INSTALL = "TYPE_INSTALL";

    /**
     * Runs PollTask on the timer's own thread. The checks therefore run off the main thread and
     * pass notifications and submissions to messageHandler.
     */
    private Timer timer;
    private Handler messageHandler;
    private Handler toastHandler;
    /**
     * Holds at most one task after any intent, because install and continue clear it before
     * adding. The checks remove tasks when they give up or finish.
     */
    private List<Task> pendingTasks;
    /**
     * Filled by submitActivate's worker threads when the server answers code 0, and emptied by
     * ACTION_QUERY.
     */
    private List<Task> finishedTasks;
    /**
     * Tick counter per task hash. A missing entry means the task is no longer tracked, and every
     * check then returns without acting.
     */
    private Map<String, Integer> retryCounts;
    private String packageName;

    public TaskService() {
        this.pendingTasks = new ArrayList<Task>();
        this.finishedTasks = new ArrayList<Task>();
        this.retryCounts = new HashMap<String, Integer>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.packageName = this.getPackageName();

        this.timer = new Timer();
        // Starts polling at once and repeats every 1000 ms, so the thresholds below count seconds;
        // 300 ticks is about five minutes.
        this.timer.scheduleAtFixedRate(new PollTask(), 0, 1000);
        // Created in onCreate on the main thread, so handleMessage runs on the main looper.
        this.messageHandler = new MessageHandler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (ACTION_INSTALL.equals(action)) {
            Task task = (Task)intent.getSerializableExtra("task");
            // Pending means PollTask starts by waiting for the package to appear.
            task.setStatus(TaskService.STATUS_PENDING);

            // Clearing both collections drops any earlier task; its counter is gone, so its checks
            // stop.
            this.pendingTasks.clear();
            this.retryCounts.clear();
            this.pendingTasks.add(task);
            this.retryCounts.put(task.getHash(), 0);
        }
        else if (ACTION_CONTINUE.equals(action)) {
            Task task = (Task)intent.getSerializableExtra("task");
            // Continue skips installing and launching and starts by looking for the running
            // process, with the counter back at 0.
            task.setStatus(TaskService.STATUS_LAUNCHED);

            this.pendingTasks.clear();
            this.retryCounts.clear();
            this.pendingTasks.add(task);
            this.retryCounts.put(task.getHash(), 0);

        }
        else if (ACTION_QUERY.equals(action)) {

            String broadCastName = this.getPackageName() + ".TASK_FINISH";
            Intent taskFinish = new Intent(broadCastName);
            // Sends the finished tasks as a JSON array, then clears the list, so each finished
            // task goes out in one query only.
            taskFinish.putExtra("finishTasks", JSON.toJSONString(this.finishedTasks));
            this.sendBroadcast(taskFinish);

            this.finishedTasks.clear();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.timer.cancel();
        super.onDestroy();
    }

    /**
     * Pending check. If the package is found, it posts MSG_SUBMIT, marks the task installed and
     * resets the counter. Otherwise it counts up and drops the task once the count reaches 300;
     * for example, a stored 299 becomes 300 on the next miss and the task is removed.
     */
    private void checkInstalled(final Task task) {
        // No count means the task is no longer tracked (none is, or a new install or continue
        // replaced it), so all four checks return early.
        Integer retryCount = this.retryCounts.get(task.getHash());
        if (retryCount == null) {
            return;
        }
        // Only the local copy is incremented; the branches below write the map.
        retryCount++;

        // Locks on the class object, the same lock the process scans in checkLaunched and
        // checkRunning use.
        synchronized(TaskService.class) {
            PackageManager pm = this.getPackageManager();
            try {
                pm.getPackageInfo(task.getPackageName(), PackageManager.GET_ACTIVITIES);
                // The submit message is handled later on the main looper, independently of the
                // next tick, which already sees the installed status.
                Message message = messageHandler.obtainMessage(MSG_SUBMIT, task);
                message.sendToTarget();
                task.setStatus(TaskService.STATUS_INSTALLED);
                this.retryCounts.put(task.getHash(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                if (retryCount >= 300) {
                    this.retryCounts.remove(task.getHash());
                    this.pendingTasks.remove(task);
                }
                else {
                    this.retryCounts.put(task.getHash(), retryCount);
                    Log.i("TaskLog", "《" + task.getName() + "》正在安装");
                }

            }
        }
    }

    /**
     * Waits one extra tick before launching. The first call stores 1 and the second reaches 2, so
     * the app starts about two seconds after installation is seen. A package with no launch intent
     * still moves to launched, and checkLaunched then waits for a process.
     */
    private void launchApp(Task task) {
        Integer retryCount = this.retryCounts.get(task.getHash());
        if (retryCount == null) {
            return;
        }
        retryCount++;

        if (retryCount >= 2) {
            Intent intent = this.getPackageManager().getLaunchIntentForPackage(task.getPackageName());
            if (intent != null) {
                this.startActivity(intent);
            }
            task.setStatus(TaskService.STATUS_LAUNCHED);
            this.retryCounts.put(task.getHash(), 0);
        } else {
            this.retryCounts.put(task.getHash(), retryCount);
            Log.i("TaskLog", "《" + task.getName() + "》正在自动启动");
        }
    }

    /**
     * Looks for a running process with the task's package name. If one is found, the task moves to
     * running with its count at 0; otherwise the count rises, and the task is dropped after 300
     * ticks with no process.
     */
    private void checkLaunched(Task task) {
        Integer retryCount = this.retryCounts.get(task.getHash());
        if (retryCount == null) {
            return;
        }
        retryCount++;

        if(retryCount >= 300) {
            this.retryCounts.remove(task.getHash());
            this.pendingTasks.remove(task);

        } else {
            AndroidAppProcess taskProcess = null;
            synchronized (TaskService.class) {
                // Lists processes through the AndroidProcesses library; the first one with a
                // matching package name is used.
                List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
                for (AndroidAppProcess process : processes) {
                    if (process.getPackageName().equals(task.getPackageName())) {
                        taskProcess = process;
                        break;
                    }
                }
            }
            if (taskProcess == null) {
                this.retryCounts.put(task.getHash(), retryCount);
            } else {
                task.setStatus(TaskService.STATUS_RUNNING);
                this.retryCounts.put(task.getHash(), 0);
            }
        }
    }

    /**
     * Counts the seconds the app process stays alive. With an install time of 60, ticks 1 to 59
     * each check for the process, and tick 60 posts MSG_REWARD without checking. If the process is
     * missing on any earlier tick, the task is dropped and MSG_NOTIFY_RETRY is posted; an
     * ACTION_CONTINUE intent then starts counting again from 0.
     */
    private void checkRunning(final Task task) {
        Integer retryCount = this.retryCounts.get(task.getHash());
        if (retryCount == null) {
            return;
        }
        retryCount++;

        // Reward once the app has been running for the required number of seconds
        if(retryCount >= task.getInstallTime()) {
            Message message = messageHandler.obtainMessage(MSG_REWARD, task);
            message.sendToTarget();
            this.retryCounts.remove(task.getHash());
            this.pendingTasks.remove(task);
        }
        else {
            AndroidAppProcess taskProcess = null;
            synchronized (TaskService.class) {
                List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
                for (AndroidAppProcess process : processes) {
                    if (process.getPackageName().equals(task.getPackageName())) {
                        taskProcess = process;
                        break;
                    }
                }
            }
            if (taskProcess == null) {
                // Dropping the task here means the seconds counted so far are lost.
                this.retryCounts.remove(task.getHash());
                this.pendingTasks.remove(task);

                Message message = messageHandler.obtainMessage(MSG_NOTIFY_RETRY, task);
                message.sendToTarget();
            } else {
                this.retryCounts.put(task.getHash(), retryCount);
                // Shows the label once, on the second running tick. The toast is posted to the
                // main looper because this code runs on the timer thread.
                if (retryCount == 2 && !TextUtils.isEmpty(task.getLabel())) {
                    this.toastHandler = new Handler(Looper.getMainLooper());
                    toastHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), task.getLabel(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Log.i("TaskLog", "《" + task.getName() + "》在运行" + retryCount);
            }
        }

    }

    /**
     * Runs on the main looper through MSG_SUBMIT and handles install-type tasks only. The HTTP GET
     * runs on a new thread, so the handler is not blocked.
     */
    private void submitInstall(final Task task) {
        if (task.getType() == Task.TYPE_INSTALL) {
            String title = "完成《" + task.getName() + "》任务";
            DeviceInfo.getDeviceId(this.getApplicationContext());
            DeviceInfo.getSubscriberId(this.getApplicationContext());
            DeviceInfo.getMacAddress(this.getApplicationContext());
            DeviceInfo.getUserAgent(this.getApplicationContext());
            DeviceInfo.getSsid(this.getApplicationContext());

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The query sends the device idfa, the stored user id and the task signature
                    // as package_id.
                    String result = HttpUtil.get("https://service.example/plan/down?idfa=" + DeviceInfo.getIdfa(TaskService.this) + "&user_id="+ MyApplication.getString("id")+"&package_id=" + task.getSignature());
                    if (!TextUtils.isEmpty(result)) {


                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            jsonObject.getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();

        } else {
            Log.i("TaskLog", "当前是签到安装，不提交服务器");
        }
    }
    /**
     * Runs on the main looper through MSG_REWARD and sends a signed activation request from a new
     * thread. Install tasks send plan id "0" and save a record on code 0. Other tasks send their
     * priority as the plan id, save a sign record on code 0 or 1, and only code 0 marks them
     * finished.
     */
    public void submitActivate(final Task task) {
        DeviceInfo.getDeviceId(this.getApplicationContext());
        DeviceInfo.getSubscriberId(this.getApplicationContext());
        DeviceInfo.getMacAddress(this.getApplicationContext());
        DeviceInfo.getUserAgent(this.getApplicationContext());
        DeviceInfo.getSsid(this.getApplicationContext());
        Long timedelay = MyApplication.getLong("timedelay");
        Long timeout = MyApplication.getLong("timeout");
        // Server time in seconds is the local clock plus timedelay. For example, 1,000,500 ms
        // gives serverSeconds = 1000, and with a timeout of 1005 the check 1000 > 995 skips activation.
        // Nothing is submitted within 10 seconds of the timeout or after it.
        long serverSeconds = ((System.currentTimeMillis() + timedelay) / 1000);
        if (serverSeconds > timeout - 10) {
            return;
        }
        if (task.getType() == Task.TYPE_INSTALL){
            String title = "完成《" + task.getName() + "》任务";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // sid is the MD5 of the idfa followed by '#'.
                    String sid = Md5Util.md5(DeviceInfo.getIdfa(TaskService.this) + "#");
                    // Recomputes the same server-adjusted seconds as the timeout check, on the
                    // worker thread.
                    final String time = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);
                    final String planId = "0";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sid", sid);
                    params.put("v", DeviceInfo.getVersionName(TaskService.this));
                    params.put("time", time);
                    params.put("package_id", task.getSignature());
                    params.put("idfa", DeviceInfo.getIdfa(TaskService.this));
                    params.put("user_id", MyApplication.getString("id"));
                    params.put("n", planId);
                    // Signature: sorted parameter values joined, then hashed together with the user token
                    String[] signValues = {sid, time, DeviceInfo.getVersionName(TaskService.this), task.getSignature(), DeviceInfo.getIdfa(TaskService.this), MyApplication.getString("id"), planId};
                    // Sorting makes the join order depend on the values, not the parameter names;
                    // for example, "b", "a", "c" join as "abc".
                    Arrays.sort(signValues);
                    String mixKey = "";
                    for (String s : signValues) {
                        mixKey += s;
                    }
                    // The stored token is appended after ".sign" only for SignUtil; it is not sent
                    // as a parameter.
                    String sign = SignUtil.sign(mixKey + ".sign" + MyApplication.getString("token"));
                    String result = HttpUtil.getWithParams("https://service.example/plan/activate", params, sign);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            if( code == 0 ){
                                // Added from this worker thread and collected by the next
                                // ACTION_QUERY.
                                TaskService.this.finishedTasks.add(task);
                                RecordManager recordManager = RecordManager.getInstance(TaskService.this);
                                recordManager.saveRecord(task.getPackageName());

                                // Called directly on the worker thread, not through a handler
                                // message.
                                notifyFinished(task);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();

        }else{
            String title = "签到《" + task.getName() + "》任务";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String sid = Md5Util.md5(DeviceInfo.getIdfa(TaskService.this) + "#");
                    final String time = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);
                    // Sign tasks send their priority as the plan id "n"; for example, priority 3
                    // sends "3".
                    final String planId = task.getPriority() + "";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sid", sid);
                    params.put("v", DeviceInfo.getVersionName(TaskService.this));
                    params.put("time", time);
                    params.put("package_id", task.getSignature());
                    params.put("idfa", DeviceInfo.getIdfa(TaskService.this));
                    params.put("user_id", MyApplication.getString("id"));
                    params.put("n", planId);
                    String[] signValues = {sid, time, DeviceInfo.getVersionName(TaskService.this), task.getSignature(), DeviceInfo.getIdfa(TaskService.this), MyApplication.getString("id"), planId};
                    Arrays.sort(signValues);
                    String mixKey = "";
                    for (String s : signValues) {
                        mixKey += s;
                    }
                    String sign = SignUtil.sign(mixKey + ".sign" + MyApplication.getString("token"));
                    String result = HttpUtil.getWithParams("https://service.example/plan/activate", params, sign);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            // Codes 0 and 1 both save the sign record locally; only code 0 below
                            // adds the task to finished and notifies.
                            if( code == 0 || code == 1 ){
                                RecordManager recordManager = RecordManager.getInstance(TaskService.this);
                                recordManager.saveSignRecord(task.getPackageName());
                            }
                            if( code == 0 ){
                                TaskService.this.finishedTasks.add(task);
                                notifyFinished(task);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Picks the title by task type, posts a reward notification and broadcasts TASK_FINISH with
     * type "1" for install tasks, "2" for other tasks, and the package name.
     */
    public void notifyFinished(Task task) {
        String title = null;
        if (task.getType() == Task.TYPE_INSTALL) {
             title = "完成《" + task.getName() + "》任务";
         }else{
            title = "签到《" + task.getName() + "》任务";
        }
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
        builder.setContentTitle(title)
                .setContentText("奖励" + MoneyFormatUtil.formatCentsOneDecimal(task.getInstallPoint()) + "元")
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = builder.build();

        // Assigning flags replaces every flag the builder set, including ongoing, leaving only
        // auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Uses ID 0, as notifyTimeNotEnough does, so the newer notification replaces the older
        // one.
        notificationManager.notify(0, notification);

        String broadCastName = this.getPackageName() + ".TASK_FINISH";
        Intent taskFinish = new Intent(broadCastName);
        if (task.getType() == Task.TYPE_INSTALL) {
            taskFinish.putExtra("type", "1");
        }else{
            taskFinish.putExtra("type", "2");
        }
        taskFinish.putExtra("packname", task.getPackageName());        this.sendBroadcast(taskFinish);
    }

    /**
     * Posted through MSG_NOTIFY_RETRY when the app process disappears before the required time has
     * passed.
     */
    public void notifyTimeNotEnough(Task task) {
        String text = "好遗憾，《" + task.getName() + "》体验时间不够，请继续体验！";
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());
        builder.setContentTitle("《" + task.getName() + "》")
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = builder.build();

        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Same notification ID 0 as notifyFinished, so the two replace each other.
        notificationManager.notify(0, notification);
    }

    // Polls once per second and moves each task through install, launch and run checks
    private class PollTask extends TimerTask {
        @Override
        public void run() {
            // Iterate over a copy: the checks may remove tasks from the list
            Iterator<Task> iterator = new ArrayList<Task>(pendingTasks).iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                // Runs one check per task per tick; a status change takes effect on the next tick.
                if (task.getStatus() == TaskService.STATUS_PENDING) {
                    checkInstalled(task);
                }
                else if (task.getStatus() == TaskService.STATUS_INSTALLED) {
                    launchApp(task);
                }
                else if (task.getStatus() == TaskService.STATUS_LAUNCHED) {
                    checkLaunched(task);
                }
                else if (task.getStatus() == TaskService.STATUS_RUNNING) {
                    checkRunning(task);
                }
            }
        }
    }

    private class MessageHandler  extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each case casts msg.obj to Task, as every sender in this class supplies one.
            switch (msg.what) {
                case MSG_NOTIFY_RETRY:
                    notifyTimeNotEnough((Task)msg.obj);
                    break;

                case MSG_NOTIFY_DONE:
                    notifyFinished((Task)msg.obj);
                    break;

                case MSG_SUBMIT:
                    submitInstall((Task) msg.obj);
                    break;
                case MSG_REWARD:
                    submitActivate((Task) msg.obj);
            }
        }
    }
}
