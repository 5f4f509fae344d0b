/*
 * Downloads APK files on background threads and reports their state to the app by broadcast. An
 * install intent starts a DownloadThread that writes "<name>_<hash>.part" into the download
 * directory, with this service as its listener. The listener callbacks keep progressMap, keyed by
 * task hash, and each one sends a broadcast named "<package>.TASK_DOWNLOAD" whose "type" extra
 * marks start, progress, finish or failure. A download intent does not download anything; it
 * answers with the stored progress of one hash. Once a hash finishes or fails it leaves the map,
 * so later queries report it as unknown.
 */
package com.talretix.redpacket.freewall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TaskDownloadService extends Service implements DownloadListener2 {
    /**
     * Latest progress per task hash. An entry exists only between onStart and onComplete or
     * onError; it is written by the listener callbacks and read by queryTask.
     */
    private Map<String, Integer> progressMap;

    public static final String TASK_STARTED = "TASK_STARTED";
    public static final String TASK_PROGRESS_CHANGED = "TASK_PROGRESS_CHANGED";
    public static final String TASK_FINISHED = "TASK_FINISHED";
    public static final String TASK_FAILURE = "TASK_FAILURE";
    public static final String TASK_QUERY = "TASK_QUERY";
    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    public static final String ACTION_INSTALL = "ACTION_INSTALL";
    /**
     * Computed once, when the class loads, from StorageUtil's root path. The download thread and
     * the rename in onComplete both use this same directory.
     */
    public static final String downloadDir = StorageUtil.getRootPath() + "/download";

    public TaskDownloadService() {
        progressMap = new HashMap<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; in that case nothing is started or
        // queried.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (ACTION_INSTALL.equals(action)) {
            // The "task" extra must be present. The file name combines name and hash so that two
            // tasks with the same name do not share a file, and onComplete relies on the last '.'
            // and the first '_' in it.
            Task task = (Task)intent.getSerializableExtra("task");
            String filename = task.getName() + "_" + task.getHash() + ".part";
            DownloadThread thread = new DownloadThread(task.getHash(), task.getInstallUrl(), TaskDownloadService.downloadDir, filename, this);
            thread.start();
        }else if (ACTION_DOWNLOAD.equals(action)) {
            // ACTION_DOWNLOAD only reports the current progress of the given hash; it starts no
            // download.
            String taskHash = intent.getStringExtra("taskHash");
            queryTask(taskHash);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart(String taskHash) {
        // Seeding the entry at 0 makes queryTask report progress 0, not an unknown task, before
        // the first progress callback arrives.
        this.progressMap.put(taskHash, 0);

        String broadCastName = this.getPackageName() + ".TASK_DOWNLOAD";
        Intent intent = new Intent(broadCastName);
        intent.putExtra("type", TASK_STARTED);
        intent.putExtra("taskHash", taskHash);
        sendBroadcast(intent);
    }

    @Override
    public void onProgress(String taskHash, int progress) {
        this.progressMap.put(taskHash, progress);
        String broadCastName = this.getPackageName() + ".TASK_DOWNLOAD";
        Intent intent = new Intent(broadCastName);
        intent.putExtra("taskHash", taskHash);
        intent.putExtra("type", TASK_PROGRESS_CHANGED);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);

        Log.i("TaskLog", taskHash + "," + progress);
    }

    @Override
    public void onComplete(String taskHash, String fileName) {
        // The entry is removed first, so a query after completion reports code false, the same as
        // for a hash that was never seen.
        this.progressMap.remove(taskHash);

        // Rename the finished ".part" file to ".apk"
        File partFile = new File(TaskDownloadService.downloadDir, fileName);
        // Replaces the last extension, so "Game_ab12.part" becomes "Game_ab12.apk".
        String target = fileName.substring(0, fileName.lastIndexOf('.')) + ".apk";
        partFile.renameTo(new File(TaskDownloadService.downloadDir, target));

        // The toast shows the text before the first '_', so "Game_ab12.apk" shows "Game". A task
        // name that contains '_' is cut at that point.
        Toast.makeText(this, "《" + target.substring(0, target.indexOf('_')) + "》已下载完成！", Toast.LENGTH_SHORT).show();
        String broadCastName = this.getPackageName() + ".TASK_DOWNLOAD";
        Intent intent = new Intent(broadCastName);
        intent.putExtra("type", TASK_FINISHED);
        intent.putExtra("taskHash", taskHash);
        // Receivers get the .apk name relative to downloadDir, not a full path.
        intent.putExtra("filename", target);
        sendBroadcast(intent);
    }

    @Override
    public void onError(String taskHash, int errorCode) {
        // Removing the entry makes later queries report this hash as unknown.
        this.progressMap.remove(taskHash);

        String broadCastName = this.getPackageName() + ".TASK_DOWNLOAD";
        Intent intent = new Intent(broadCastName);
        intent.putExtra("taskHash", taskHash);
        intent.putExtra("type", TASK_FAILURE);
        intent.putExtra("errorCode", errorCode);
        sendBroadcast(intent);
    }

    /**
     * Answers with the stored progress for one hash. "code" is true only while the hash is
     * tracked. When the hash is not tracked, the "progress" extra is null, so receivers must check
     * "code" first.
     */
    public void queryTask(String taskHash) {
        Integer progress = this.progressMap.get(taskHash);
        String broadCastName = this.getPackageName() + ".TASK_DOWNLOAD";
        Intent intent = new Intent(broadCastName);
        intent.putExtra("taskHash", taskHash);
        intent.putExtra("type", TASK_QUERY);
        intent.putExtra("progress", progress);
        intent.putExtra("code", progress != null);
        sendBroadcast(intent);
    }

}
