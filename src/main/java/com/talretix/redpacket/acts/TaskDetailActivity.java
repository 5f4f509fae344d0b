/*
 * Shows one reward task's details and runs its download, install and reward for three task kinds,
 * chosen by the "type" extra (1, 2 or 3). onCreate fills the views from intent extras and
 * registers the broadcast receivers that kind needs. onResume refreshes the stored token when it
 * is near expiry and sets the button label from the APK file or the installed package. Type 2 also
 * polls points in onResume. Progress reaches downloadButton through downloadListener (type 2),
 * appDownloadReceiver via handler (type 1) or TaskDownloadReceiver (type 3). Every reward path
 * adds to the stored "user_score_u", broadcasts action "com.talretix" with the package name and
 * finishes the screen.
 */
package com.talretix.redpacket.acts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.AppListener;
import cn.waps.UpdatePointsListener;

import com.bumptech.glide.Glide;
import com.dlnetwork.AdType;
import com.dlnetwork.DevInit;
import com.dlnetwork.OnAddPointsListener;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.RedPacketUtils;
import com.talretix.redpacket.freewall.TaskDownloadService;
import com.talretix.redpacket.freewall.TaskService;
import com.talretix.redpacket.freewall.TaskManager;
import com.talretix.redpacket.freewall.Task;
import com.talretix.redpacket.views.roundcornerprogressbar.RoundCornerProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends FragmentActivity implements View.OnClickListener{


    /**
     * Set to this activity in onCreate so the anonymous listeners can pass it to the AppConnect
     * and DevInit calls.
     */
    private Context context;

    /**
     * Short MD5 of packageName, set only for type 3; TaskDownloadReceiver matches broadcasts on it
     * and isApkDownloaded builds a file name from it, so for other types that name contains
     * "null".
     */
    private String taskHash;

    /**
     * Both receivers are created and registered in onCreate only for type 3; onDestroy unregisters
     * whichever is non-null.
     */
    private TaskDownloadReceiver taskDownloadReceiver;
    private IntentFilter downloadFilter;

    private TaskFinishReceiver finishReceiver;
    private IntentFilter finishFilter;


    LinearLayout backButton;

    TextView titleView;

    TextView rightView;

    ImageView iconView;

    ImageView thumbnail1View;

    ImageView thumbnail2View;

    TextView nameView;

    TextView sizeView;

    TextView pointView;

    TextView point1View;

    TextView point2View;

    TextView point3View;

    TextView tipView;

    TextView tip1View;

    /**
     * Acts as both progress bar and action button; every progress path, onResume and onClick
     * rewrite its label and clickable state.
     */
    RoundCornerProgressBar downloadButton;

    private String packageName;
    private String taskName;
    private String taskId;
    private String taskTip;
    /**
     * 1, 2 or 3 from the "type" extra, 0 when absent; with 0 no branch in onCreate, onResume or
     * onClick does anything.
     */
    private int taskType;
    /**
     * Read from "tasktime" only for type 3, default 5, and copied into the Task built in
     * installApk and onClick.
     */
    private int taskTime;
    private String taskUrl;

    /**
     * Stays -1 until the first points query answers; after that it is the baseline that a changed
     * total is measured against.
     */
    private int lastPoints = -1;
    /**
     * Amount parsed from the "taskPoint" extra and shown through formatCentsOneDecimal; it stays
     * -1 when that extra is empty, and the reward paths that credit it would then subtract 1.
     */
    private int taskPoints = -1;
    private boolean canContinueClaim = false;

    /**
     * Created while the activity is constructed, so it runs on the main thread; the points
     * callback thread and the receivers reach the views through it. Both switches run on every
     * message, the first keyed on arg1 and the second on what.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.arg1) {

                // token response
                case 1015:

                    if (!TextUtils.isEmpty((String)msg.obj)) {
                        try {
                            JSONObject json = new JSONObject((String)msg.obj);
                            // Only code 0 stores the token and timeout; other codes or malformed
                            // JSON leave the stored values unchanged.
                            if (json.getInt("code") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                String token = data.getString("token");
                                // onResume reads this value as seconds and refreshes 1000 seconds
                                // before it: with timeout 50000 the next refresh starts once the
                                // corrected clock passes 49000.
                                MyApplication.setLong("timeout", data.getLong("timeout"));
                                MyApplication.setString("token", token);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }

            switch (msg.what) {

                // download progress
                case 101:

                    int progress = msg.arg1;
                    // Values 0 to 100 are progress; anything above 100 means done, so the button
                    // is re-enabled and the type 1 receiver is dropped.
                    if (progress < 101) {

                        downloadButton.setClickable(false);
                        downloadButton.setProgress(progress);
                        downloadButton.setLabel("下载中" + progress + "%");

                    } else {
                        downloadButton.setClickable(true);
                        downloadButton.setProgress(100);
                        if (appDownloadReceiver != null) {
                            // Clearing the field keeps onDestroy from unregistering it a second
                            // time, which would throw IllegalArgumentException.
                            unregisterReceiver(appDownloadReceiver);
                            appDownloadReceiver = null;
                        }
                        downloadButton.setLabel("安装");
                    }

                    break;

                // points added after install
                case 111 :
                    showCompletionNotification();

                    Toast.makeText(TaskDetailActivity.this, "已成功获得" + taskName + "的"
                            + MoneyFormatUtil.formatCentsOneDecimal(taskPoints) + "元红包", Toast.LENGTH_SHORT).show();

                    int score =  MyApplication.getInt("user_score_u");
                    // Read-modify-write of the stored total: a stored 300 and taskPoints 150 leave
                    // 450.
                    MyApplication.setInt("user_score_u", score + taskPoints);

                    // Announces completion for packageName on action "com.talretix" with type 1,
                    // the same broadcast the other reward paths send.
                    Intent intent = new Intent();
                    intent.setAction("com.talretix");
                    intent.putExtra("type", 1);
                    intent.putExtra("pname", packageName);
                    sendBroadcast(intent);

                    // Finishing leads to onDestroy, which unregisters whatever receivers are still
                    // held.
                    finish();
                    break;

                default:
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        backButton = (LinearLayout) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_center);
        rightView = (TextView) findViewById(R.id.tv_right);
        iconView = (ImageView) findViewById(R.id.img_icon);
        thumbnail1View = (ImageView) findViewById(R.id.img1);
        thumbnail2View = (ImageView) findViewById(R.id.img2);
        nameView = (TextView) findViewById(R.id.tv_name);
        sizeView = (TextView) findViewById(R.id.tv_size);
        pointView = (TextView) findViewById(R.id.tv_point);
        point1View = (TextView) findViewById(R.id.tv_point1);
        point2View = (TextView) findViewById(R.id.tv_point2);
        point3View = (TextView) findViewById(R.id.tv_point3);
        tipView = (TextView) findViewById(R.id.tv_tip);
        tip1View = (TextView) findViewById(R.id.tv_tip1);
        downloadButton = (RoundCornerProgressBar) findViewById(R.id.progresss_down);

        // Only the download button routes to onClick; the back button has its own listener that
        // just finishes.
        downloadButton.setOnClickListener(this);
        context = this;


        titleView.setText("应用详情");
        rightView.setVisibility(View.GONE);
        downloadButton.setLabel("下载应用");

        Intent intent = getIntent();
        if (intent != null) {

            packageName = intent.getStringExtra("pack_name");
            taskType = intent.getIntExtra("type", 0);

            if (!TextUtils.isEmpty(intent.getStringExtra("taskId"))) {
                taskId = intent.getStringExtra("taskId");
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("taskName"))) {
                taskName = intent.getStringExtra("taskName");
                nameView.setText(taskName);
            }

            if (taskType == 2) {
                byte[] data = intent.getByteArrayExtra("IconBit");
                // Type 2 requires icon bytes in "IconBit"; data.length is read directly, so a
                // missing array throws.
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                iconView.setImageBitmap(bm);
            } else if (taskType == 1) {

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(getPackageName() + ".action_app_download_progress");
                // appDownloadReceiver is a field initialiser, so it already exists here; type 1
                // progress arrives as these broadcasts and is forwarded to handler as what 101.
                registerReceiver(appDownloadReceiver, iFilter);

                Glide.with(this).load(intent.getStringExtra("taskIcon")).placeholder(R.mipmap.ic_launcher).into(iconView);
            } else if (taskType == 3) {
                Glide.with(this).load(intent.getStringExtra("taskIcon")).placeholder(R.mipmap.ic_launcher).into(iconView);
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("thumbnail1"))) {
                Glide.with(this).load(intent.getStringExtra("thumbnail1")).placeholder(R.mipmap.ic_launcher).into(thumbnail1View);
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("thumbnail2"))) {
                Glide.with(this).load(intent.getStringExtra("thumbnail2")).placeholder(R.mipmap.ic_launcher).into(thumbnail2View);
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("taskPoint"))) {

                // "taskPoint" is a decimal string, and parseInt throws NumberFormatException on
                // anything else; "taskPoint1" and "taskPoint2" are int extras that default to 0.
                int tPoint = Integer.parseInt(intent.getStringExtra("taskPoint"));
                pointView.setText("+" + MoneyFormatUtil.formatCentsOneDecimal(tPoint) + "元");
                point1View.setText("+" + MoneyFormatUtil.formatCentsOneDecimal(tPoint) + "元");
                point2View.setText("明天再次使用 +" + MoneyFormatUtil.formatCentsOneDecimal(intent.getIntExtra("taskPoint1", 0)) + "元");
                point3View.setText("更多任务 +" + MoneyFormatUtil.formatCentsOneDecimal(intent.getIntExtra("taskPoint2", 0)) + "元");
                taskPoints = tPoint;
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("taskSize"))) {
                // Types 1 and 3 show the size text as given, while type 2 gets "MB" appended.
                if (taskType == 1 || taskType == 3) {
                    sizeView.setText("" + intent.getStringExtra("taskSize"));
                } else if (taskType == 2) {
                    sizeView.setText(intent.getStringExtra("taskSize") + "MB");
                }
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("taskDes"))) {
                tipView.setText(Html.fromHtml(intent.getStringExtra("taskDes")));
            }

            if (!TextUtils.isEmpty(intent.getStringExtra("taskTip"))) {
                taskTip = intent.getStringExtra("taskTip");
                tip1View.setText(Html.fromHtml(intent.getStringExtra("taskTip")));
            }

            if (taskType == 3) {

                // Hashing the package name yields the key that TaskDownloadReceiver compares with
                // each broadcast's "taskHash".
                taskHash = Md5Util.md5Short(packageName);
                taskTime = intent.getIntExtra("tasktime", 5);
                taskUrl = intent.getStringExtra("url");

            }

            if (taskType == 3) {

                taskDownloadReceiver = new TaskDownloadReceiver();
                downloadFilter = new IntentFilter(getPackageName() + ".TASK_DOWNLOAD");
                registerReceiver(taskDownloadReceiver, downloadFilter);

                finishFilter = new IntentFilter(getPackageName() + ".TASK_FINISH");
                finishReceiver = new TaskFinishReceiver();
                // Finish broadcasts are accepted only from senders holding the package's
                // TASK_FINISH permission, while the download receiver above takes any sender.
                registerReceiver(finishReceiver, finishFilter, getPackageName() + ".permission.TASK_FINISH", null);

            }
        }
    }


    @Override
    protected void onDestroy() {

        if (taskType == 2 && downloadListener != null) {
            AppConnect.getInstance(context).setFeedbackCloseListener(downloadListener);
        }

        // The type 1 receiver may already be null if handler saw completion.
        if (taskType == 1 && appDownloadReceiver != null) {
            unregisterReceiver(appDownloadReceiver);
            appDownloadReceiver = null;
        }

        if (taskDownloadReceiver != null) {
            unregisterReceiver(taskDownloadReceiver);
        }

        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }

        super.onDestroy();
    }


    public void requestToken() {

        // Current time in seconds, shifted by the stored "timedelay" in milliseconds: 10,000,500
        // ms plus 2,000 gives "10002".
        String timestamp =
                String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);

        String deviceId = DeviceInfo.getDeviceId(this);
        // sid is the MD5 of the device id followed by "#"; it is sent as is and hashed again for
        // the signed text.
        String sid = Md5Util.md5(deviceId + "#");

        String sidHash = Md5Util.md5(sid);
        String versionName = DeviceInfo.getVersionName(this);
        // The signed text joins the hash of sid, the version name and the timestamp with no
        // separators.
        String plain = sidHash + versionName + timestamp;

        // The text is XORed with the key bytes, both taken in the platform charset, and then
        // Base64 encoded; Base64.DEFAULT wraps lines and ends with a newline.
        byte[] encrypted = xor(plain.getBytes(), "SIGNATURE_KEY_PLACEHOLDER".getBytes());
        String payload = Base64.encodeToString(encrypted, Base64.DEFAULT);

        // handler and 1015 are passed together, and the handler's arg1 switch reads the reply
        // under that code.
        RedPacketApi.getInstance().requestToken(handler, 1015, sid, payload);

    }

    // XOR each byte of data with the repeating key
    private byte[] xor(byte[] data, byte[] key) {

        // Output has the same length as data, and the key repeats by index modulo its length: a
        // 5-byte input with a 2-byte key uses key bytes 0,1,0,1,0. An empty key makes the modulo
        // throw ArithmeticException.
        byte[] out = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }

        return out;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the token when the corrected time in seconds is within 1000 of the stored
        // timeout, so returning to the screen renews it.
        if ((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000 >
                (MyApplication.getLong("timeout") - 1000)) {

            requestToken();
            Log.i("handerToken","handerToken yes");
        }

        // Both branches force progress to 100 so the button shows as a full bar with a label; only
        // the text differs.
        if (isApkDownloaded()) {
            downloadButton.setProgress(100);
            downloadButton.setLabel("安装");
        } else {
            downloadButton.setProgress(100);
            downloadButton.setLabel("下载安装");
        }

        // Runs after the file check so an installed package overrides either label.
        canContinueClaim = RedPacketUtils.isPackageInstalled(this, packageName);
        if (canContinueClaim) {
            downloadButton.setLabel("继续领取");
        }

        if(taskType == 2) {
            // getPoints runs on a worker thread, and the callback does not touch views; a change
            // is posted to handler as what 111.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    AppConnect.getInstance(context).getPoints(new UpdatePointsListener() {

                        @Override
                        public void getUpdatePoints(String currencyName, int pointTotal) {

                            // The first answer only sets the baseline. Any later different total
                            // posts the difference, so 200 and then 350 gives arg1 150; a drop
                            // also posts, with a negative difference.
                            if (lastPoints == -1 || lastPoints == pointTotal) {
                                lastPoints = pointTotal;
                            } else {

                                Message msg = new Message();
                                msg.what = 111;
                                msg.arg1 = pointTotal - lastPoints;
                                handler.sendMessage(msg);

                                lastPoints = pointTotal;
                            }

                        }

                        // Failures are ignored, so the baseline stays as it was for the next
                        // onResume.
                        @Override
                        public void getUpdatePointsFailed(String error) {

                        }
                    });
                }
            }).start();
        }


    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    /**
     * Given to AppConnect in onClick for type 2; this override updates the button only for
     * packageName. At 100 both ifs run, and the second one leaves the install label and a
     * clickable button.
     */
    private AppListener downloadListener = new AppListener() {
        @Override
        protected void a(int progress, String msg, String pname) {
            super.a(progress, msg, pname);

            if (packageName.equals(pname)) {
                downloadButton.setClickable(false);
                downloadButton.setProgress(progress);
                downloadButton.setLabel("下载中" + progress + "%");
            }

            if (packageName.equals(pname) && progress == 100) {
                downloadButton.setClickable(true);
                downloadButton.setLabel("安装");
            }


        }

    };

    /**
     * Forwards matching progress to handler as what 101 instead of updating views itself; the
     * handler also handles completion above 100.
     */
    private BroadcastReceiver appDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(context.getPackageName() + ".action_app_download_progress")) {

                // Broadcasts must carry "pack_name", because equals is called on it directly.
                if (intent.getStringExtra("pack_name").equals(packageName)) {

                    int progress = intent.getIntExtra("progress", 0);

                    Message msg = new Message();
                    msg.what = 101;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);

                }

            }

        }
    };


    /**
     * Opens the system installer for the file through ACTION_VIEW with the APK MIME type, then
     * starts TaskService with ACTION_INSTALL and a pending Task. That Task holds the same fields
     * as the type 3 click, except the label.
     */
    private void installApk(String filename) {

        Intent installIntent = new Intent();
        // NEW_TASK lets the installer start as its own task.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(
                Uri.fromFile(new File(filename)),
                "application/vnd.android.package-archive"
        );
        startActivity(installIntent);

        Task task = new Task();
        task.setType(Task.TYPE_INSTALL);
        task.setHash(taskHash);
        task.setName(taskName);
        task.setPackageName(packageName);
        task.setInstallPoint(taskPoints);
        task.setInstallTime(taskTime);
        task.setInstallUrl(taskUrl);
        task.setSignature(taskId);
        task.setStatus(Task.STATUS_PENDING);

        Intent serviceIntent = new Intent(this, TaskService.class);
        serviceIntent.setAction("ACTION_INSTALL");
        serviceIntent.putExtra("task", task);
        serviceIntent.putExtra("type", "TYPE_INSTALL");
        startService(serviceIntent);


    }


    /**
     * Checks three paths in order and returns true on the first hit: for package "com.x", name
     * "Foo" and hash "h" they are download/com.x.apk, downloadDir/Foo_h.apk and download/Foo.apk.
     * It returns false when external storage is not mounted.
     */
    private Boolean isApkDownloaded() {
        Boolean result = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File rootDir = Environment.getExternalStorageDirectory();
            File file = new File(rootDir.toString() + "/download/" + packageName + ".apk");
            if (file.exists()) {
                result = true;
            } else {
                String filename = taskName + "_" + taskHash + ".apk";
                File filePath = new File(TaskDownloadService.downloadDir, filename);
                if (filePath.exists()) {
                    result = true;
                } else {
                    File filePath2 = new File(rootDir.toString() + "/download/" + taskName + ".apk");
                    if (filePath2.exists()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Handles type 3 download events by their "type" extra and ignores broadcasts for another
     * taskHash; the "taskHash" extra must be present because equals is called on it.
     */
    private class TaskDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String strTaskHash = intent.getStringExtra("taskHash");
            if (strTaskHash.equals(taskHash)) {

                String type = intent.getStringExtra("type");
                if ("TASK_STARTED".equals(type)) {
                    downloadButton.setClickable(false);
                    downloadButton.setProgress(0);
                    downloadButton.setLabel("下载中0%");

                } else if ("TASK_PROGRESS_CHANGED".equals(type)){

                    int progress = intent.getIntExtra("progress", 0);

                    downloadButton.setClickable(false);
                    downloadButton.setProgress(progress);
                    downloadButton.setLabel("下载中" + progress + "%");

                } else if ("TASK_FINISHED".equals(type)) {

                    String filename = intent.getStringExtra("filename");
                    downloadButton.setClickable(true);
                    downloadButton.setProgress(100);
                    downloadButton.setLabel("安装");

                    Toast.makeText(TaskDetailActivity.this, "《" + taskName + "》已下载成功，官方已验证，请放心安装试用。", Toast.LENGTH_SHORT).show();

                    String filePath = TaskDownloadService.downloadDir + "/" + filename;
                    // A finished download goes straight to installApk with the file from
                    // downloadDir.
                    installApk(filePath);

                } else if ("TASK_FAILURE".equals(type)) {

                    Toast.makeText(TaskDetailActivity.this, "《" + taskName + "》下载失败！", Toast.LENGTH_SHORT).show();

                    downloadButton.setClickable(true);
                    downloadButton.setProgress(0);
                    downloadButton.setLabel("下载");

                } else if ("TASK_QUERY".equals(type)) {

                    // "code" true means a download is still running; when false, the button keeps
                    // what onResume set.
                    boolean inProgress = intent.getBooleanExtra("code", false);
                    if (inProgress) {
                        int progress = intent.getIntExtra("progress", 0);

                        downloadButton.setClickable(false);
                        downloadButton.setProgress(progress);
                        downloadButton.setLabel("下载中" + progress + "%");

                    }
                }

            }

        }

    }

    /**
     * Credits the reward when a type "1" finish arrives for this package; both "type" and
     * "packname" extras must be present.
     */
    private class TaskFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String strPackname = intent.getStringExtra("packname");
            String type = intent.getStringExtra("type");

            if(type.equals("1") && strPackname.equals(packageName)) {

                Intent removeIntent = new Intent();
                removeIntent.setAction("com.talretix");
                removeIntent.putExtra("type", 1);
                removeIntent.putExtra("pname", packageName);
                // The same completion broadcast as handler case 111, sent before the credit.
                sendBroadcast(removeIntent);

                int score =  MyApplication.getInt("user_score_u");
                MyApplication.setInt("user_score_u", score + taskPoints);

                StringBuffer sb = new StringBuffer();
                sb.append("任务").append("《").append(taskName).append("》、");
                // Drops the "、" appended just before, so the toast reads the task name in
                // book-title marks followed directly by the reward.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("奖励" + MoneyFormatUtil.formatCentsOneDecimal(taskPoints) + "元");
                Toast.makeText(TaskDetailActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                finish();

            }

        }
    }


    /**
     * Uses notification id 0, so each completion replaces the one shown before.
     */
    private void showCompletionNotification() {
        // 生成Notification
        String ticker = "完成《" + taskName + "》任务";
        NotificationManager nm = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);

        android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(getApplicationContext());

        builder.setContentTitle(ticker)

                .setContentText("奖励" + MoneyFormatUtil.formatCentsOneDecimal(taskPoints) + "元")
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = builder.build();
        // Assigning flags replaces everything the builder set, so the ongoing flag from setOngoing
        // is removed and only FLAG_AUTO_CANCEL remains.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        nm.notify(0, notification);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.progresss_down:

                // Type 2 shows a waiting label and locks the button, then asks AppConnect to
                // download taskId and attaches downloadListener for progress.
                if (taskType == 2) {


                    downloadButton.setClickable(false);
                    downloadButton.setProgress(100);
                    downloadButton.setLabel("下载等待中...");

                    AppConnect.getInstance(context).downloadAd(context,taskId);
                    AppConnect.getInstance(context).setDownloadListener(downloadListener);

                } else if (taskType == 1) {

                    // Type 1 credits pointsShouldAdd from the callback rather than taskPoints;
                    // success and failure both finish the screen.
                    DevInit.download(context, taskName, AdType.ADLIST, new OnAddPointsListener() {

                        @Override
                        public void addPointsSucceeded(final String offerName,
                                                       String offerAppName, int pointsShouldAdd) {

                            showCompletionNotification();
                            int score =  MyApplication.getInt("user_score_u");
                            MyApplication.setInt("user_score_u", score + pointsShouldAdd);

                            Intent intent = new Intent();
                            intent.setAction("com.talretix");
                            intent.putExtra("type", 1);
                            intent.putExtra("pname", packageName);
                            sendBroadcast(intent);

                            Toast.makeText(TaskDetailActivity.this,
                                    "已成功获得" + offerName + "的" + MoneyFormatUtil.formatCentsOneDecimal(pointsShouldAdd)
                                            + "元红包", Toast.LENGTH_SHORT).show();
                            finish();

                        }

                        @Override
                        public void addPointsFailed(String msg) {

                            finish();

                        }
                    });

                } else if (taskType == 3) {

                    // Type 3 builds a pending install Task keyed by taskHash and hands it to
                    // TaskManager; TaskDownloadReceiver then follows broadcasts that carry that
                    // hash.
                    Task task = new Task();
                    task.setType(Task.TYPE_INSTALL);
                    task.setHash(taskHash);
                    task.setName(taskName);
                    task.setPackageName(packageName);
                    task.setInstallPoint(taskPoints);
                    task.setInstallTime(taskTime);
                    task.setLabel(taskTip);
                    task.setInstallUrl(taskUrl);
                    task.setSignature(taskId);
                    task.setStatus(Task.STATUS_PENDING);

                    TaskManager.startTask(this, task);

                }


                break;

            default:
                break;

        }
    }
}
