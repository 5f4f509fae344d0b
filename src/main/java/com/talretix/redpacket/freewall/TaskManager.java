/*
 * Drives the task flow: fetches task lists for this device from the server, filters multi-day
 * tasks against the local open and sign timestamps, and starts, installs or opens a task's app.
 * init stores the application context and SDK keys in static fields. The fetch methods each run
 * one request on a new thread and report through TaskCallback from that thread, and
 * fetchDeepTaskList reads RecordManager to decide which plans to show and with what label.
 * startTask checks whether the package is installed or its APK is already downloaded, then hands
 * off to TaskDownloadService, the system installer or TaskService.
 */
package com.talretix.redpacket.freewall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class TaskManager {

    /**
     * startTask picks one of these states to choose between queuing a download, installing and
     * launching.
     */
    public static final int STATE_INSTALL_PENDING = 1; // 待安装
    public static final int STATE_DOWNLOADED = 2;      // 已下载
    public static final int STATE_INSTALLED = 3;       // 已安装
    public static final int STATE_RUNNING = 4;

    public static String defaultPlatformCode = "127";
    public static Context appContext;
    public static String appKey = "";
    public static String appChannel = "";
    public static String appUserId = "";

    /**
     * Stores the host activity's application context and the SDK parameters.
     */
    public static void init(Activity activity, String appKey, String entryId,
                            String platformCode) {
        // The application context is stored rather than the activity, so this static field doesn't
        // hold on to an activity.
        TaskManager.appContext = activity.getApplicationContext();
        TaskManager.appKey = appKey;
        // entryId is stored as appUserId and platformCode as appChannel.
        TaskManager.appUserId = entryId;
        TaskManager.appChannel = platformCode;
    }



    /**
     * synchronized only guards starting the thread; callbacks run on the worker thread, so UI work
     * in them must be posted to the main thread.
     */
    public synchronized static void fetchTaskList(final Context context,
                                                  final TaskCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String idfa = DeviceInfo.getIdfa(context);
                // The id is appended without URL encoding.
                String result = HttpUtil.get("https://api.example/plan/index?idfa=" + idfa);
                // A null or empty body is treated as a failed fetch and reported as an error.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject(result);
                        int code = response.getInt("code");
                        if (code == 0) {
                            JSONArray array = response.getJSONArray("data");
                            if (array.length() > 0) {
                                // The array goes back as raw JSON text, unparsed; an empty array
                                // is reported as an error instead.
                                callback.onSuccess(array.toString());
                            } else {
                                callback.onError("暂时没有任务");
                            }
                        } else {

                            callback.onError("未能获取列表，请稍后重试。");
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing code or data key ends up here, and the
                        // caller receives the same retry message as for a nonzero code.
                        e.printStackTrace();
                        callback.onError("未能获取列表，请稍后重试。");
                    }
                } else {
                    callback.onError("未能获取列表，请稍后重试。");
                }
            }
        }).start();
    }

    public synchronized static void fetchDeepTaskList(final Context context,
                                                      final TaskCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String idfa = DeviceInfo.getIdfa(context);
                String result = HttpUtil.get("https://api.example/plan/deep?idfa=" + idfa);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject(result);
                        int code = response.getInt("code");

                        if (code == 0) {
                            JSONArray array = response.getJSONArray("data");
                            if (array.length() > 0) {
                                // Collects one Task per plan that passes the time checks below;
                                // the whole list is sent once the loop ends.
                                LinkedList<Task> taskLinkedList = new LinkedList<Task>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject appJson = array.getJSONObject(i);
                                    final String name = appJson.getString("name");
                                    final String packageName = appJson.getString("package_name");
                                    final String app_icon = appJson.getString("app_icon");
                                    final String app_url = appJson.getString("app_url");
                                    // A missing key on any app or plan throws JSONException, which
                                    // drops the whole list and sends onError.
                                    JSONArray planDeepings = appJson.getJSONArray("planDeepings");

                                    if (planDeepings.length() > 0) {
                                        for (int j = 0; j < planDeepings.length(); j++) {
                                            Task task = new Task();
                                            JSONObject planJson = planDeepings.getJSONObject(j);
                                            String planStatus = planJson.getString("status");
                                            // Plans whose status isn't running are skipped.
                                            if (planStatus.equals("running")) {
                                                task.setInstallTime(planJson.getInt("seconds"));
                                                task.setInstallPoint(planJson.getInt("amount"));
                                                task.setSignature(planJson.getString("package_id"));
                                                task.setExtra(app_icon);
                                                task.setName(name);
                                                task.setType(Task.TYPE_OPEN);
                                                // day_num becomes the priority and is used below as
                                                // the plan's day offset from the first recorded
                                                // open.
                                                task.setPriority(planJson.getInt("day_num"));
                                                task.setLabel(planJson.getString("desc"));
                                                task.setPackageName(packageName);
                                                task.setInstallUrl(app_url);

                                                // The time saveRecord last stamped for this package,
                                                // or -1 if there is none.
                                                long recordTime = RecordManager.getInstance(context)
                                                        .getRecordTime(task.getPackageName());

                                                // A package with no record time yields no task here
                                                // at all.
                                                if (recordTime != -1) {
                                                    long currentTime = System.currentTimeMillis();

                                                    // Example: priority 2 gives a time exactly two days
                                                    // before now.
                                                    long beforeTime = currentTime -
                                                            task.getPriority() * 24L * 60 * 60 *
                                                                    1000;
                                                    // Matches when the record date, as formatted by
                                                    // DateUtils.formatDate, equals the formatted date
                                                    // priority days ago, which means this plan's day has
                                                    // arrived.
                                                    if (DateUtils.formatDate(recordTime)
                                                            .equals(DateUtils.formatDate
                                                                    (beforeTime))) {


                                                        // A missing sign time of -1 shifts to a time about
                                                        // priority days before 1970, which can't share a
                                                        // date with a real record, so the plan is kept.
                                                        long shiftedSignRecordTime =
                                                                RecordManager.getInstance
                                                                        (context).getSignRecordTime
                                                                        (task.getPackageName()) -
                                                                        task.getPriority() * 24L *
                                                                                60 * 60 * 1000;
                                                        if (DateUtils.formatDate(recordTime)
                                                                .equals(DateUtils.formatDate
                                                                        (shiftedSignRecordTime))) {
                                                            // The sign time falls priority days after the record
                                                            // date, so this day's plan was already signed and is
                                                            // left out.
                                                            continue;
                                                        }
                                                        // Status 1 tasks are added without the duplicate
                                                        // check below, though a later status 2 task for the
                                                        // same package can still remove them.
                                                        task.setStatus(1);
                                                        taskLinkedList.add(task);


                                                    } else {

                                                        //获取录上报时间
                                                        long signRecordTime =
                                                                RecordManager.getInstance
                                                                        (context).getSignRecordTime
                                                                        (task.getPackageName());


                                                        long itemOpenTime = currentTime - (task
                                                                .getPriority() - 1) * 24L * 60 *
                                                                60 * 1000;


                                                        // The plan's window runs from the record time until
                                                        // the record time plus priority days.
                                                        long closeTime = recordTime + task
                                                                .getPriority() * 24L * 60 * 60 *
                                                                1000;
                                                        // The start of the last day before closeTime.
                                                        long minusTime = recordTime + (task
                                                                .getPriority() - 1) * 24L * 60 *
                                                                60 * 1000;


                                                        // && binds tighter than ||, so either clause is
                                                        // enough: a one-day plan whose record date is today
                                                        // and which has no sign time, or an unsigned window
                                                        // still open (a sign time of -1 is always below
                                                        // closeTime). Example: priority 3, recorded
                                                        // yesterday at 10:00, never signed: closeTime is in
                                                        // two days, so the task is kept.
                                                        if (DateUtils.formatDate(currentTime)
                                                                .equals(DateUtils
                                                                        .formatDate(minusTime)) &&
                                                                signRecordTime == -1 && task
                                                                .getPriority() == 1 ||
                                                                closeTime > signRecordTime &&
                                                                        currentTime < closeTime
                                                                ) {

                                                            // Keep only the lowest-priority entry per package
                                                            boolean isAdd = true;
                                                            // Scans the tasks already collected for the same
                                                            // package name.
                                                            if (taskLinkedList.size() > 0) {
                                                                for (int m = 0; m < taskLinkedList
                                                                        .size(); m++) {
                                                                    Task listedTask =
                                                                            taskLinkedList
                                                                                    .get(m);
                                                                    if (task.getPackageName()
                                                                            .equals(listedTask
                                                                                    .getPackageName())) {
                                                                        // A listed entry with a lower priority blocks the
                                                                        // new one; entries with an equal or higher priority
                                                                        // are removed so the new one takes their place.
                                                                        if (task.getPriority() > listedTask.getPriority()) {
                                                                            isAdd = false;
                                                                        } else {
                                                                            taskLinkedList
                                                                                    .remove(m);
                                                                            // Steps back after a removal so the entry that moved
                                                                            // into slot m is still checked.
                                                                            m--;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (isAdd) {
                                                                task.setStatus(2);
                                                                int day = task.getPriority();
                                                                if (recordTime != -1) {
                                                                    // Whole days since the record, rounded down, taken
                                                                    // from priority. Example: priority 3, recorded 23
                                                                    // hours ago: 0 days have passed, so day is 3.
                                                                    day = (int) ((currentTime - recordTime) / (24L * 60 * 60 * 1000));
                                                                    day = task.getPriority() - day;
                                                                }
                                                                // day 1 and day 2 get their own label words; any
                                                                // other value, including 0 or a negative number,
                                                                // uses the numbered-day form.
                                                                task.setLabel(
                                                                        day == 1 ? (("明天") + "再次试玩，可获得奖励") :
                                                                                (day == 2 ? ("后天") + "再次试玩，可获得奖励" :
                                                                                        ("第" + day + "天再次试玩，可获得奖励")));
                                                                taskLinkedList.add(task);

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // An empty result after filtering is reported as an error, like an
                                // empty array from the server.
                                if (taskLinkedList.size() > 0) {
                                    callback.onTaskList(taskLinkedList);
                                } else {
                                    callback.onError("暂时没有任务");
                                }
                            } else {
                                callback.onError("暂时没有任务");
                            }
                        } else {
                            callback.onError("未能获取列表，请稍后重试。");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError("未能获取列表，请稍后重试。");
                    }

                } else {
                    callback.onError("未能获取列表，请稍后重试。");
                }
            }
        }).start();
    }


    /**
     * Picks one of three actions: open an installed app, install a downloaded APK, or queue a
     * download and install; the status set in the first block decides which branch below runs.
     */
    public static void startTask(Context context, final Task task) {
        int status;
        boolean isInstall = false;

        // The installed check holds the TaskService class lock.
        synchronized (TaskService.class) {
            PackageManager pm = context.getPackageManager();
            try {
                // NameNotFoundException means the package isn't installed, so isInstall stays
                // false.
                pm.getPackageInfo(task.getPackageName(), PackageManager.GET_ACTIVITIES);
                isInstall = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        Log.i("dev isInstall", isInstall + "");
        if (isInstall) {
            // 已经安装过
            status = STATE_INSTALLED;
        } else {
            // The APK file name is built from the task's name and hash, so the same pair always
            // maps to the same file in the download directory.
            String fileName = task.getName() + "_" + task.getHash() + ".apk";
            File apkFile = new File(TaskDownloadService.downloadDir, fileName);
            // A name holding a path separator never counts as downloaded and goes on to the
            // download request. Example: name "a/b" gives "a/b_h.apk", which fails this check.
            if (isPlainFileName(fileName) && apkFile.exists()) {
                // 已经下载过了
                status = STATE_DOWNLOADED;
            } else {
                Intent intent = new Intent(context, TaskDownloadService.class);
                intent.setAction("ACTION_DOWNLOAD");
                intent.putExtra("taskHash", task.getHash());
                // The service first gets ACTION_DOWNLOAD with the task's hash, then ACTION_INSTALL
                // with the full task from the branch below, in that order.
                context.startService(intent);
                status = STATE_INSTALL_PENDING;
            }
        }

        if (status == STATE_INSTALL_PENDING) {
            // 进入待安装队列
            Intent intent = new Intent(context, TaskDownloadService.class);
            intent.setAction("ACTION_INSTALL");
            intent.putExtra("task", task);
            context.startService(intent);

            Toast.makeText(context, "《" + task.getName() + "》已加入下载队列！",
                    Toast.LENGTH_SHORT).show();

        } else if (status == STATE_DOWNLOADED) {
            // 执行安装
            String fileName = task.getName() + "_" + task.getHash() + ".apk";
            // Builds the same path as apkFile above, joined by hand with "/".
            String filePath = TaskDownloadService.downloadDir + "/" + fileName;

            Toast.makeText(context, "《" + task.getName() + "》已下载成功，官方已验证，请放心安装试用。",
                    Toast.LENGTH_SHORT).show();
            openApkInstaller(filePath, context, task);

        } else if (status == STATE_INSTALLED) {
            // 执行打开
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(task.getPackageName());
            // A package with no launchable activity is not started, but TaskService is still told
            // to continue the task.
            if (intent != null) {
                context.startActivity(intent);
            }
            // TaskService receives the task with type TYPE_INSTALL, the same extras
            // openApkInstaller sends.
            Intent continueIntent = new Intent(context, TaskService.class);
            continueIntent.setAction("ACTION_CONTINUE");
            continueIntent.putExtra("task", task);
            continueIntent.putExtra("type", "TYPE_INSTALL");
            context.startService(continueIntent);

        }
    }


    /**
     * Returns true if the name denotes a file directly inside the download directory.
     */
    private static boolean isPlainFileName(String fileName) {
        // Rejects both slash kinds and the platform separator, so the name can't point into a
        // subdirectory or outside TaskDownloadService.downloadDir.
        return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && fileName.indexOf(File.separatorChar) < 0;
    }

    /**
     * Opens the system installer for the APK and notifies TaskService.
     */
    private static void openApkInstaller(String filePath, Context context, Task task) {

        Intent intent = new Intent();
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The installer is given a file Uri to the APK together with the package-archive MIME
        // type.
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);

        // TaskService is notified right after the installer opens, without waiting for the install
        // to finish.
        Intent serviceIntent = new Intent(context, TaskService.class);
        serviceIntent.setAction("ACTION_INSTALL");
        serviceIntent.putExtra("task", task);
        serviceIntent.putExtra("type", "TYPE_INSTALL");
        context.startService(serviceIntent);
    }
}
