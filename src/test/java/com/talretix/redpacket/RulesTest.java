/*
 * Checks rules that other code relies on, on a Robolectric device that AppHost starts before every
 * test: how the deep sign-in plan list follows install and sign-in records, what
 * TaskDownloadService broadcasts when a download fails or has no length, that HttpUtil returns
 * null for failed requests, how DownloadService ends a failed update, and that the digest, bitmap
 * and log helpers keep their input. Answers from callbacks and broadcasts are collected into
 * synchronized lists or one-element flags, and AppHost.waitFor polls them before any assertion.
 * Any RecordManager instance left open by an earlier test is closed first.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.talretix.redpacket.freewall.HttpUtil;
import com.talretix.redpacket.freewall.RecordManager;
import com.talretix.redpacket.freewall.Task;
import com.talretix.redpacket.freewall.TaskCallback;
import com.talretix.redpacket.freewall.TaskDownloadService;
import com.talretix.redpacket.freewall.TaskManager;
import com.talretix.redpacket.services.DownloadService;
import com.talretix.redpacket.util.LogFileUtils;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.RedPacketUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the screens rest on: sign-in days, download broadcasts, failed requests and downloads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the 24L makes the product long
     * from the first multiplication.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() {
        AppHost.startDevice();
        app = RuntimeEnvironment.getApplication();
        // Closed only when an instance exists, so the first test in a run does not touch a null.
        if (RecordManager.instance != null) {
            RecordManager.instance.close();
        }
    }

    /**
     * Asks TaskManager for the deep plan list and turns the answer into strings the tests can
     * compare: each task becomes "package day priority status status label", and an error becomes
     * its message alone. Only onTaskList and onError set the flag that ends the wait, so onSuccess
     * is ignored.
     */
    private List<String> deepTasks() {
        // The callbacks can arrive on a thread other than the test's, so the list is synchronized,
        // and the flag is a one-element array because the anonymous class cannot assign a local.
        final List<String> result = Collections.synchronizedList(new ArrayList<String>());
        final boolean[] done = new boolean[1];
        TaskManager.fetchDeepTaskList(app, new TaskCallback() {
            @Override
            public void onSuccess(String taskList) {
            }

            @Override
            public void onError(String errMsg) {
                result.add(errMsg);
                done[0] = true;
            }

            @Override
            public void onTaskList(List<Task> tasks) {
                for (Task t : tasks) {
                    // The printed "day" is the task's priority, which is the value the assertions
                    // check.
                    result.add(t.getPackageName() + " day " + t.getPriority() + " status " + t.getStatus() + " " + t.getLabel());
                }
                done[0] = true;
            }
        });
        AppHost.waitFor("the deep plans", () -> done[0]);
        return result;
    }

    @Test
    public void signInPlansFollowTheDaysSinceInstallAndTheLastSignIn() {
        // With no install records there are no plans, and the call answers through onError with
        // that single message.
        assertEquals(Collections.singletonList("暂时没有任务"), deepTasks());

        long now = System.currentTimeMillis();
        // app1 was installed a day ago and app2 just now, so both are on day 1, but only app1 is
        // due today (status 1) and app2 waits until tomorrow (status 2).
        AppHost.record("record", "time", "com.example.plan.app1", now - DAY);
        AppHost.record("record", "time", "com.example.plan.app2", now);
        assertEquals(java.util.Arrays.asList(
                "com.example.plan.app1 day 1 status 1 次日打开试玩5秒",
                "com.example.plan.app2 day 1 status 2 明天再次试玩，可获得奖励"), deepTasks());

        // A sign-in recorded today for app1 moves it to day 2 and back to waiting; app2 does not
        // change.
        AppHost.record("signrecord", "signtime", "com.example.plan.app1", now);
        assertEquals(java.util.Arrays.asList(
                "com.example.plan.app1 day 2 status 2 明天再次试玩，可获得奖励",
                "com.example.plan.app2 day 1 status 2 明天再次试玩，可获得奖励"), deepTasks());
    }

    @Test
    public void aTaskDownloadThatFailsIsBroadcastAsStartedThenFailed() {
        // Every broadcast type is kept in arrival order, so the test can require exactly a start
        // followed by a failure and nothing in between.
        final List<String> types = Collections.synchronizedList(new ArrayList<String>());
        final Map<String, Boolean> query = new HashMap<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                types.add(intent.getStringExtra("type"));
                if ("TASK_QUERY".equals(intent.getStringExtra("type"))) {
                    // A query answer is stored by hash; the default true means an answer without
                    // the extra fails the assertFalse below.
                    query.put(intent.getStringExtra("taskHash"), intent.getBooleanExtra("code", true));
                }
            }
        }, new IntentFilter(app.getPackageName() + ".TASK_DOWNLOAD"));
        Task task = new Task();
        task.setHash("0badlink");
        task.setName("坏链接");
        // A link that leads to no file, so the download takes its failure path.
        task.setInstallUrl("https://api.example/apk/missing");
        TaskDownloadService service = Robolectric.buildService(TaskDownloadService.class).create().get();
        // onStartCommand is called directly on the created service, with start ids 1 and 2, so
        // each call runs exactly once.
        service.onStartCommand(new Intent(TaskDownloadService.ACTION_INSTALL).putExtra("task", task), 0, 1);
        AppHost.waitFor("the failure", () -> types.contains("TASK_FAILURE"));
        assertEquals(java.util.Arrays.asList("TASK_STARTED", "TASK_FAILURE"), types);
        // Asking again about the failed hash must produce a TASK_QUERY broadcast whose code is
        // false.
        service.onStartCommand(new Intent(TaskDownloadService.ACTION_DOWNLOAD).putExtra("taskHash", "0badlink"), 0, 2);
        AppHost.waitFor("the answer", () -> query.containsKey("0badlink"));
        assertFalse(query.get("0badlink"));
    }

    @Test
    public void aTaskDownloadOfUnknownSizeReportsNoProgressOutsideZeroToHundred() throws Exception {
        // the server sends the file chunked, with no Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 tells HttpServer to stream the body with no declared size; the body is
            // 4096 zero bytes, and close ends the exchange.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[4096]);
            ex.close();
        });
        chunked.start();
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final boolean[] finished = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("TASK_PROGRESS_CHANGED".equals(intent.getStringExtra("type"))) {
                    // Every value is kept, not just the last one, because the rule is that none of
                    // them falls outside 0 to 100.
                    progress.add(intent.getIntExtra("progress", 0));
                }
                // The |= leaves the flag set once a finish has arrived, whatever broadcasts
                // follow.
                finished[0] |= "TASK_FINISHED".equals(intent.getStringExtra("type"));
            }
        }, new IntentFilter(app.getPackageName() + ".TASK_DOWNLOAD"));
        Task task = new Task();
        task.setHash("0nolength");
        task.setName("无长度");
        // The server was bound to port 0, so the OS chose the port, and the URL reads it back.
        task.setInstallUrl("http://127.0.0.1:" + chunked.getAddress().getPort() + "/app.apk");
        TaskDownloadService service = Robolectric.buildService(TaskDownloadService.class).create().get();
        service.onStartCommand(new Intent(TaskDownloadService.ACTION_INSTALL).putExtra("task", task), 0, 1);
        AppHost.waitFor("the download", () -> finished[0]);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        chunked.stop(0);
        for (int p : progress) {
            assertTrue("progress " + p, p >= 0 && p <= 100);
        }
        // The file is saved under downloadDir as the task name, an underscore and the hash, and it
        // must contain all 4096 bytes even though no length was declared.
        assertEquals(4096, new File(TaskDownloadService.downloadDir, "无长度_0nolength.apk").length());
    }

    @Test
    public void failedRequestsGiveNull() {
        // Each kind of failure returns null instead of throwing: a missing page, an unknown host,
        // and null parameters. The last line shows the helper does work against the stub.
        assertNull(HttpUtil.get("https://api.example/no/such/page"));
        assertNull(HttpUtil.get("https://unknown.example/version"));
        assertNull(HttpUtil.getWithParams("http://api.example/version", null, null));
        assertTrue(HttpUtil.get("https://api.example/version").contains("\"version\""));
    }

    @Test
    public void aFailedUpdateDownloadSaysSoAndKeepsNoFile() {
        final List<Boolean> ended = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The false default means only a broadcast that actually sends true counts as
                // success for the assertion below.
                ended.add(intent.getBooleanExtra("isCantouch", false));
            }
        }, new IntentFilter("updateapp"));
        Intent download = new Intent(app, DownloadService.class)
                .putExtra("DownUrl", "https://api.example/apk/missing")
                .putExtra("ApkName", "红包赚钱")
                .putExtra("isShowProDialog", true)
                .putExtra("isDeleteExist", true);
        // The intent is passed to buildService, and startCommand then runs onStartCommand as the
        // system would.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        AppHost.waitFor("the end of the download", () -> !ended.isEmpty());
        // The toast names the ApkName extra, so a different name changes the expected text.
        assertEquals("下载红包赚钱失败：网络异常", ShadowToast.getTextOfLatestToast());
        assertTrue(ended.get(0));
        // No partial file is left at the place the download would have saved it.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quchuan/红包赚钱.apk").exists());
    }

    @Test
    public void digestsPicturesAndTheLogKeepWhatTheyAreGiven() throws Exception {
        // The digest is compared as a 32-character lowercase hex string.
        assertEquals("a0b2eda7c11f2d06c143cb13f40ffffd", Md5Util.md5("小林"));

        Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File fresh = RedPacketUtils.saveBitmap("fresh.png", "fire_pic", small, 100, false);
        // card.png is first saved from a 9×9 bitmap and then again from the 4×4 one; its bytes
        // matching fresh.png show that the second save replaced the first file.
        RedPacketUtils.saveBitmap("card.png", "fire_pic", Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888), 100, false);
        File card = RedPacketUtils.saveBitmap("card.png", "fire_pic", small, 100, false);
        assertTrue(Arrays.equals(Files.readAllBytes(fresh.toPath()), Files.readAllBytes(card.toPath())));

        // Each entry is followed by CRLF, and entries come back in the order written, with
        // non-ASCII text unchanged.
        LogFileUtils.appendLog("第一条");
        LogFileUtils.appendLog("second");
        assertEquals("第一条\r\nsecond\r\n", LogFileUtils.readLog());
    }
}
