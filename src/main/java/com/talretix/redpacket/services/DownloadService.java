/*
 * Downloads an APK from the URL in the start intent into a "quchuan" folder on external storage,
 * resumes a partial ".apk.tmp" file when the server allows byte ranges, then renames it and opens
 * the package installer. onStartCommand reads the extras, resolves the temp and final files and
 * starts a DownloadTask thread. That thread calls downloadFile and reports the outcome to the
 * handler as message 0 (done), 1 (error) or 2 (cancelled). The handler turns progress codes 100,
 * 101 and 102 into "show_dialog", "update_dialog" and "cancel_dialog" broadcasts. Cancellation is
 * shared through the cancelled field and the "isCancelDown" preference, which the read loop checks
 * on every buffer.
 */
package com.talretix.redpacket.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.talretix.redpacket.util.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载
 *
 */
public class DownloadService extends Service{

    String cueText="";//提示文字
    /**
     *与本地相关的变量
     */
    private File downloadDir=null;
    private File tempFile=null;
    private NotificationManager notificationManager=null;
    private Notification notification=null;
    private File apkFile;
    /**
     * Byte offset to resume from. DownloadTask sets it from the temp file's length, and
     * downloadFile resets it to 0 when the server cannot resume.
     */
    private long downloadedBytes;

    //变量
    public boolean cancelled=false;
    /**
     * Full APK size in bytes, taken from Content-Length or from the text after "/" in
     * Content-Range. Case 0 compares it with the final file's length to decide whether to install.
     */
    int totalSize=0;
    int appId;
    boolean deleteExisting;
    boolean notifyEnabled;
    boolean showProgressDialog;
    String cookie;
    ProgressDialog progressDialog;
    private String downloadUrl;
    private String apkName;
    private int state;
    private PrefsHelper settings;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start with a non-null intent resets cancelled and reloads every field from the extras;
     * "state" defaults to 120, appId to 0 and the boolean flags to false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            //值初始化
            cancelled=false;
            settings=new PrefsHelper(this);
            downloadUrl = intent.getStringExtra("DownUrl");
            apkName = intent.getStringExtra("ApkName");
            state = intent.getIntExtra("state", 120);
            cueText=intent.getStringExtra("cue");

            this.appId = intent.getIntExtra("appId", 0);
            this.cookie = intent.getStringExtra("cookie");
            this.notifyEnabled = intent.getBooleanExtra("isNotification", false);
            this.showProgressDialog = intent.getBooleanExtra("isShowProDialog", false);
            this.deleteExisting = intent.getBooleanExtra("isDeleteExist",false);
            //初始化文件位置
            downloadDir=new File(Environment.getExternalStorageDirectory(),"quchuan");
            tempFile=new File(downloadDir.getPath(),apkName+".apk.tmp");
            apkFile=new File(downloadDir.getPath(),apkName+".apk");
            // Canonical paths are compared, so an apkName such as "../x" resolves outside
            // downloadDir and the service returns without downloading.
            if (!isInDownloadDir(tempFile) || !isInDownloadDir(apkFile)) {
                return super.onStartCommand(intent, flags, startId);
            }
            if (notifyEnabled) {
            }
            // Reset here so that a stale offset from an earlier start is not reused; DownloadTask
            // measures the temp file again.
            downloadedBytes=0l;
            //如果存在文件
            if(apkFile.exists()){
                // If the APK already exists, it is either deleted and fetched again, or kept and
                // installed at once.
                if (deleteExisting) {
                    apkFile.delete();//删除原文件
                    new Thread(new DownloadTask()).start();

                }else{
                    // Setting totalSize to the file's own length makes the length check in case 0
                    // pass, so the existing file goes to the installer without network access.
                    totalSize=getFileLength(apkFile);
                    handler.sendEmptyMessage(0);
                }
                return super.onStartCommand(intent, flags, startId);
            }
            //启动下载线程，开始异步下载
            new Thread(new DownloadTask()).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载过程中处理
     */
    private Handler handler = new Handler(){
        // The handler is created with the service on the main thread, so the toasts, broadcasts
        // and startActivity calls happen there, while downloadFile and DownloadTask post to it
        // from the worker thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    //显示下载进度的弹窗
                    if (showProgressDialog) {
                        Intent showIntent = new Intent("show_dialog");
                        showIntent.putExtra("updateTotalSize", totalSize);
                        showIntent.putExtra("title", "正在下载" + apkName);
                        sendBroadcast(showIntent);

                    }
                    break;
                case 101:
                    // arg1 holds the bytes written so far, not a percentage; downloadFile puts the
                    // percentage in arg2, which is not read here.
                    int bytesRead = msg.arg1;
                    //更新进度弹窗
                    if (showProgressDialog) {
                        Intent intent = new Intent("update_dialog");
                        intent.putExtra("prograss", bytesRead);
                        sendBroadcast(intent);
                    } else {
                        if (settings.getBoolean("isCancelDown")) {
                            cancelled = true;
                        }
                    }
                    break;
                // 下载完成
                case 0:
                    settings.putBoolean("isDownLoadFail", true);
                    settings.putBoolean("isDeepTaskDowning", false);
                    String tipText = "";
                    // The file is installed only when its length equals totalSize, for example
                    // 5,000,000 bytes on both sides; on a mismatch it is deleted and an error
                    // toast is shown.
                    if (getFileLength(apkFile) == totalSize) {
                        Uri uri = Uri.fromFile(apkFile);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        // A Service is not an Activity, so the installer must be started with
                        // FLAG_ACTIVITY_NEW_TASK.
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        if (notifyEnabled) {
                        }
                        startActivity(installIntent);
                    } else {
                        apkFile.delete();
                        tipText = "安装包‘"+apkName+"’下载出错，请重新下载";
                        Toast.makeText(DownloadService.this, tipText, Toast.LENGTH_LONG).show();
                    }
                    // Cases 0, 1 and 2 all end by broadcasting "updateapp" with isCantouch set to
                    // true.
                    Intent tipIntent = new Intent("updateapp");
                    tipIntent.putExtra("isCantouch", true);
                    sendBroadcast(tipIntent);
                    break;
                //下载异常
                case 1:
                    //下载失败
                    settings.putBoolean("isDownLoadFail", true);
                    String text = "";
                    if (notifyEnabled) {
                    }
                    text += "下载";
                    text += apkName;
                    text += "失败：";
                    // msg.obj must be non-null here; DownloadTask always sets it before sending
                    // code 1.
                    text += msg.obj.toString();
                    Toast.makeText(DownloadService.this, text, Toast.LENGTH_LONG).show();
                    apkFile.delete();
                    Intent failedIntent = new Intent("updateapp");
                    failedIntent.putExtra("isCantouch", true);
                    sendBroadcast(failedIntent);
                    break;

                // 下载取消完成
                case 2:
                    settings.putBoolean("isDownLoadFail", true);
                    if (notifyEnabled) {
                        settings.putBoolean("isDeepTaskDowning", false);
                    }
                    Intent cancelledIntent = new Intent("updateapp");
                    cancelledIntent.putExtra("isCantouch", true);
                    sendBroadcast(cancelledIntent);
                    break;

                // This case falls through to default, which only breaks.
                case 102:
                    //关闭下载进度弹窗
                    if (showProgressDialog) {
                        Intent intent = new Intent("cancel_dialog");
                        sendBroadcast(intent);
                    }
                default:
                    break;
            }
        };
    };

    /**
     * 获得文件本地长度
     */
    private int getFileLength(File file){
        // The length comes from available() on a freshly opened stream, and the result is 0 if the
        // file cannot be opened. Being an int, it cannot hold sizes above Integer.MAX_VALUE.
        int length=0;
        FileInputStream inputStream=null;
        try {
            inputStream=new FileInputStream(file);
            length=inputStream.available();
            inputStream.close();
        } catch (Exception e) {
        }
        return length;
    }

    /**
     * 判断文件是否位于下载目录内
     */
    private boolean isInDownloadDir(File file){
        try {
            // The trailing separator makes a sibling directory such as "quchuan2" fail the prefix
            // test, and an IOException counts as being outside.
            String dirPath = downloadDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Returns the bytes now in the file (resume offset plus bytes read), 1 when the file already
     * held totalSize bytes, -1 on any failure or unknown size, and -2 on cancel.
     */
    public long downloadFile(String fileURL, File file) throws Exception {
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        RandomAccessFile savedFile = null;
        int totalBytesRead = 0;
        try {
            URL url = new URL(fileURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent","PacificHttpClient");
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // To resume, the server must answer "Accept-Ranges: bytes"; otherwise, or when
            // Content-Range is missing, the temp file is emptied and the download restarts from 0.
            // For "bytes 1000-4999/5000", lastIndexOf("/") yields a total of 5000. Reading headers
            // sends the request, so a new connection is opened before the Range header is added.
            if (downloadedBytes > 0){
                if ("bytes".equals(urlConnection.getHeaderField("Accept-Ranges"))) {
                    String contentRange = urlConnection.getHeaderField("Content-Range");
                    if (contentRange == null) {
                        downloadedBytes = 0;
                        tempFile.delete();
                        tempFile.createNewFile();
                        totalSize = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));
                    } else {
                        //	Real total size here
                        int index = contentRange.lastIndexOf("/");
                        if (index > 0) {
                            totalSize = Integer.parseInt(contentRange.substring(index+1));
                        }
                        urlConnection.disconnect();
                        urlConnection = (HttpURLConnection) url.openConnection();
                    }
                } else {
                    downloadedBytes = 0;
                    tempFile.delete();
                    tempFile.createNewFile();
                    totalSize = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));
                }
            } else {
                //	Real total size here
                totalSize = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));
            }
            // The timeouts are set again because a reopened connection starts with default
            // timeouts.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            // A missing Content-Length makes parseInt throw, which the catch turns into -1; a size
            // of zero or less also gives -1.
            if(totalSize <= 0){
                return -1;
            }

            // 显示下载进度弹窗
            if (showProgressDialog) {
                handler.sendEmptyMessage(100);
            }
            if (downloadedBytes > 0) {
                urlConnection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }
            // When the temp file already holds totalSize bytes, nothing is read and 1 is returned.
            if(downloadedBytes < totalSize){
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new Exception("fail!");
                }

                // "rwd" mode writes each block synchronously to storage, and the seek makes new
                // data follow the bytes already present.
                savedFile = new RandomAccessFile(file, "rwd");
                savedFile.seek(downloadedBytes);
                totalBytesRead = (int) downloadedBytes;
                inStream = urlConnection.getInputStream();
                byte[] byteBuffer = new byte[65536];
                int nRead;
                double currentProgress = 0;
                while ((nRead = inStream.read(byteBuffer)) > 0) {
                    // The check runs before each write, so on cancel the buffer just read is
                    // dropped while earlier bytes stay in the temp file for a later resume.
                    if (cancelled || settings.getBoolean("isCancelDown")) {
                        return -2;
                    }
                    savedFile.write(byteBuffer, 0, nRead);
                    totalBytesRead += nRead;
                    // For example, 3,276,800 of 6,553,600 bytes gives 50.0.
                    currentProgress = (double)totalBytesRead * 100 / totalSize;

                    if (showProgressDialog) {
                        Message message = new Message();
                        message.what = 101;
                        message.arg2 = (int) currentProgress;
                        message.arg1 = totalBytesRead;
                        handler.sendMessage(message);
                    }

                }
            }else{
                totalBytesRead = 1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            // The finally block runs on success, error and cancel alike, so message 102 always
            // closes the dialog when one was shown.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (inStream != null)
                inStream.close();
            if (savedFile != null)
                savedFile.close();
            // 关闭弹窗
            if (showProgressDialog) {
                handler.sendEmptyMessage(102);
            }
        }
        return totalBytesRead;
    }
    /**
     * The message is obtained once, when the task is constructed; run sets what to 0 and may
     * change it to 1 or 2 before the single send.
     */
    class DownloadTask implements Runnable {
        Message message=handler.obtainMessage();
        @Override
        public void run() {
            message.what=0;
            try {
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                if (!tempFile.exists()){

                    tempFile.createNewFile();
                } else {
                    // The existing temp file's length becomes the resume offset for downloadFile.
                    downloadedBytes = getFileLength(tempFile);
                }
                //开始下载
                long result=downloadFile(downloadUrl,tempFile);
                if(result>0){
                    // A result of 1 sends message 0 with no rename; larger results rename the temp
                    // file first, so case 0 measures the final APK.
                    if(result==1){
                        handler.sendMessage(message);//下载完成
                    }else{
                        tempFile.renameTo(apkFile);
                        handler.sendMessage(message);//下载完成
                    }

                }else{
                    //下载出错
                    if (result == -2) {
                        // -2 means cancelled; every other result of 0 or less is reported as a
                        // network error with a fixed text.
                        message.what = 2;//下载取消
                        handler.sendMessage(message);
                    } else {
                        message.what=1;
                        message.obj="网络异常";
                        handler.sendMessage(message);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                message.what=1;
                // The exception's message becomes the toast text, and the fixed network-error text
                // is used when that message is null.
                if (e.getMessage() != null) {
                    message.obj=e.getMessage();
                } else {
                    message.obj="网络异常";
                }
                handler.sendMessage(message);
            }

        }

    }



}
