/*
 * Downloads one URL with HTTP GET into a file on a background thread, and reports start, progress,
 * completion and errors to a DownloadListener2. The worker never calls the listener directly.
 * download() posts message codes to a Handler, and MessageHandler turns them into listener calls
 * on the thread that owns that Handler's Looper. A caller constructs the object on a Looper thread
 * and then calls start().
 */
package com.talretix.redpacket.freewall;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {
    /**
     * These are message codes passed from download() to MessageHandler. MSG_PROGRESS carries an
     * Integer percent in obj, and MSG_FINISH carries an Integer byte count.
     */
    public static final int MSG_START = 1001;
    public static final int MSG_PROGRESS = 1002;
    public static final int MSG_FINISH = 1003;
    public static final int MSG_ERROR = 1004;

    private Handler handler;
    private String url;
    private String name;
    private String saveDir;
    private String fileName;
    private DownloadListener2 listener;

    /**
     * name only labels the callbacks. fileName is resolved inside saveDir.
     */
    public DownloadThread(String name, String url, String saveDir, String fileName, DownloadListener2 listener) {
        this.name = name;
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;

        this.listener = listener;
        // The Handler binds to the Looper of the thread running this constructor. That thread must
        // have a Looper, and every listener callback runs on it.
        handler = new MessageHandler();
    }

    private void download() {
        int fileSize = -1;
        int downloadedSize = 0;
        int progress = 0;
        int lastProgress = 0;

        InputStream in = null;
        FileOutputStream out = null;

        // MSG_START is queued before connecting, so onStart fires even when the connection then
        // fails.
        handler.sendEmptyMessage(MSG_START);

        try {
            URL url = new URL(this.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            // getContentLength is -1 when the response carries no usable length.
            fileSize = conn.getContentLength();
            in = conn.getInputStream();

            File file = new File(saveDir);
            // mkdir creates only the last directory level. If a parent directory is missing, the
            // FileOutputStream below throws and an error is reported.
            if (!file.exists())
                file.mkdir();

            File outputFile = new File(file, fileName);
            out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int len = 0;

            while (true) {
                len = in.read(buffer);
                // read returns -1 at end of stream. MSG_FINISH carries the header length rather
                // than downloadedSize, so it is -1 when the length was unknown.
                if (len <= 0) {
                    Message message = Message.obtain();
                    message.what = MSG_FINISH;
                    message.obj = fileSize;
                    handler.sendMessage(message);
                    break;
                }
                out.write(buffer, 0, len);
                downloadedSize += len;
                // Float division keeps the fraction, e.g. 512 of 2048 bytes gives 25. Integer
                // division would stay 0 until the last chunk. With no size known it stays 0.
                progress = fileSize > 0 ? (int) ((float) downloadedSize / fileSize * 100) : 0;

                // 进度变化时才通知
                if (progress != lastProgress) {
                    Message message = Message.obtain();
                    message.what = MSG_PROGRESS;
                    message.obj = progress;
                    handler.sendMessage(message);
                }
                lastProgress = progress;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A failure while connecting, creating the file or reading reports onError. Bytes
            // already written stay in the output file.
            handler.sendEmptyMessage(MSG_ERROR);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_ERROR);
        } finally {
            // Both streams are closed whether the loop finished or failed. A close failure also
            // posts MSG_ERROR, so a listener can receive onComplete and then onError for the same
            // download.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }

    }

    @Override
    public void run() {
        download();
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START:
                notifyStart();
                break;
            case MSG_PROGRESS:
                // The cast relies on download() having stored a boxed int in obj.
                int progress = (Integer) msg.obj;
                notifyProgress(progress);
                break;
            case MSG_FINISH:
                int size = (Integer) msg.obj;
                notifyFinish(size);
                break;
            case MSG_ERROR:
                notifyError();
                break;
            default:
                break;
            }
        }

        private void notifyStart() {
            if (listener != null) {
                listener.onStart(name);
            }
        }

        /**
         * totalBytes is received but not forwarded. The listener gets the configured fileName
         * instead.
         */
        private void notifyFinish(int totalBytes) {
            if (listener != null) {
                listener.onComplete(name, fileName);
            }
        }

        private void notifyProgress(int progress) {
            if (listener != null) {
                listener.onProgress(name, progress);
            }
        }

        private void notifyError() {
            if (listener != null) {
                // The code passed is always 0, so listeners cannot tell kinds of failure apart.
                listener.onError(name, 0);
            }
        }
    }
}
