/*
 * Runs the whole server-plan flow on a Robolectric device against StubServer: sign in, open the
 * task screen, download a plan's APK through TaskDownloadService, install and launch the app, let
 * TaskService watch its process through ShadowAndroidProcesses, and check that the reward reaches
 * both MyApplication's stored score and the server. The three sign-in tests share one helper,
 * which takes two inputs: whether the app is still installed, and whether the tab's view is
 * rebuilt. Each test starts with no shadow processes, no open RecordManager and no leftover APK
 * for APP1. The process list is cleared again afterwards, so a later test never sees this test's
 * app running.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talretix.redpacket.acts.Task2Activity;
import com.talretix.redpacket.acts.TaskDetailActivity;
import com.talretix.redpacket.freewall.RecordManager;
import com.talretix.redpacket.freewall.TaskDownloadService;
import com.talretix.redpacket.freewall.TaskService;
import com.talretix.redpacket.fragment.RedPacketTaskFragment;
import com.talretix.redpacket.fragment.TaskListFragment;
import com.talretix.redpacket.stub.StubServer;
import com.talretix.redpacket.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** A server plan downloaded, installed, run for its time and credited; TaskService's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidProcesses.class, instrumentedPackages = "com.jaredrummler.android.processes")
public class ServerTaskTest {

    /**
     * The package the first server plan installs, and the key for its install and sign-in records.
     */
    private static final String APP1 = "com.example.plan.app1";

    private StubServer server;
    /**
     * Kept as a field so reopenTasks can tear down the current screen before it builds the next
     * one.
     */
    private ActivityController<Task2Activity> controller;
    private Task2Activity tasks;

    /** The user goes back from the task screen and opens it again. */
    private void reopenTasks() {
        // The screen is paused, stopped and destroyed in that order, as leaving it would do. Both
        // fields are then replaced, so later lookups find views on the new screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Task2Activity.class).setup();
        tasks = controller.get();
    }

    @Before
    public void setUp() {
        // The server is kept so each test can read the user's installs, score and request log.
        server = AppHost.startDevice();
        ShadowAndroidProcesses.stopAll();
        if (RecordManager.instance != null) {
            RecordManager.instance.close();
        }
        // no APK left from another test: each starts as a fresh install
        new File(TaskDownloadService.downloadDir, "计步助手_" + Md5Util.md5Short(APP1) + ".apk").delete();
        // The task screen is reached the way a user reaches it: sign in, tap the task entry, then
        // build the activity from the intent that tap started.
        AppHost.signIn().findViewById(R.id.tv_task).performClick();
        controller = Robolectric.buildActivity(Task2Activity.class, AppHost.nextIntent(Task2Activity.class)).setup();
        tasks = controller.get();
        // Plan requests need the stored token, so the test waits until it is set.
        AppHost.waitFor("a token", () -> !MyApplication.getString("token").isEmpty());
    }

    @After
    public void tearDown() {
        ShadowAndroidProcesses.stopAll();
    }

    /** The first server plan (计步助手, 0.5 yuan for 5 seconds of play), opened from the grid. */
    private TaskDetailActivity openFirstPlan() {
        RecyclerView grid = (RecyclerView) AppHost.fragment(tasks, TaskListFragment.class).getView().findViewById(R.id.recycler);
        // The plans arrive after the screen is set up, so the first cell is tapped only once all 9
        // are listed.
        AppHost.waitFor("the plans", () -> grid.getAdapter().getItemCount() == 9);
        AppHost.tapCell(grid, 0);
        // The detail screen is built from the intent that the grid tap started.
        return Robolectric.buildActivity(TaskDetailActivity.class, AppHost.nextIntent(TaskDetailActivity.class)).setup().get();
    }

    @Test
    public void aServerPlanIsDownloadedInstalledPlayedAndCredited() {
        TaskDetailActivity detail = openFirstPlan();
        TextView button = (TextView) detail.findViewById(R.id.progresss_down);
        button.performClick();
        // Runs the download service the tap asked for.
        AppHost.runService(TaskDownloadService.class);
        // The button's label changes to the install label once the APK is saved.
        AppHost.waitFor("the installer", () -> "安装".contentEquals(button.getText()));
        Intent installer = AppHost.nextIntent(null);
        // The installer's data is the saved file's path; a length above 1000 bytes shows a real
        // file rather than an empty one.
        File apk = new File(installer.getData().getPath());
        assertTrue(apk.getName().endsWith(".apk") && apk.length() > 1000);

        TaskService service = AppHost.runService(TaskService.class);
        AppHost.install(APP1);
        AppHost.waitFor("the app opened", () -> AppHost.takeLaunchOf(APP1));
        // By the time the app is opened, the server has recorded the install against plan p1001
        // for this user.
        assertTrue(server.user("wx_union_1001").installs.contains("p1001"));
        ShadowAndroidProcesses.run(APP1);
        // Up to 30 seconds covers the play time; the detail screen finishing is the sign the
        // reward was given.
        AppHost.waitFor("the reward", 30, () -> detail.isFinishing());

        // 50 is the plan's 0.5, counted in hundredths, and the local and server scores must agree.
        assertEquals(50, MyApplication.getInt("user_score_u"));
        assertEquals(50, server.user("wx_union_1001").score);
        // The plan's install record is written, which is what makes it appear as a sign-in plan
        // below.
        assertTrue(RecordManager.getInstance(service).getRecordTime(APP1) > 0);

        // the record opens the plan's day-by-day sign-in: tomorrow's is listed
        reopenTasks();
        tasks.findViewById(R.id.txt_tab2).performClick();
        ListView deep = (ListView) AppHost.fragment(tasks, RedPacketTaskFragment.class).getView().findViewById(R.id.listview);
        // The plan just played is the fourth of the four sign-in entries, waiting for tomorrow.
        AppHost.waitFor("the sign-in plans", () -> deep.getAdapter().getCount() == 4);
        View row = deep.getAdapter().getView(3, null, deep);
        assertEquals("计步助手", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("明天再次试玩，可获得奖励", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
    }

    @Test
    public void aSignInPlanDueTodayIsPlayedAndCredited() {
        playSignInPlanDueToday(true, false);
    }

    @Test
    public void aSignInPlanWhoseAppIsGoneIsDownloadedAgainAndCredited() {
        // The app is not installed, so the tap has to download it again before it can be played.
        playSignInPlanDueToday(false, false);
    }

    /** The tab's view is made again (back from the back stack) and the screen resumes again. */
    @Test
    public void aSignInPlanIsListedAndDownloadedOnceWhenItsTabIsMadeAgain() {
        playSignInPlanDueToday(false, true);
    }

    /** A deep sign-in plan due today (installed a day ago), tapped in tab 2, played and credited. */
    private void playSignInPlanDueToday(boolean stillInstalled, boolean tabMadeAgain) {
        // An install record a day old makes the plan due today.
        AppHost.record("record", "time", APP1, System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        if (stillInstalled) {
            // Installed only in the case where the app is still present, so the tap launches it
            // directly.
            AppHost.install(APP1);
        }
        reopenTasks();
        RedPacketTaskFragment tab = AppHost.fragment(tasks, RedPacketTaskFragment.class);
        if (tabMadeAgain) {
            // Detach and attach with commitNow rebuild the fragment's view at once, and pause and
            // resume then repeat the screen's resume; each of these can ask for the list again.
            tasks.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            tasks.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
            controller.pause().resume();
        }
        tasks.findViewById(R.id.txt_tab2).performClick();
        // The view is read after the re-attach, so this is the rebuilt view's list.
        ListView list = (ListView) tab.getView().findViewById(R.id.listview);
        AppHost.waitFor("the sign-in plans", () -> list.getAdapter().getCount() == 4);
        if (tabMadeAgain) {
            // every load asked for has answered: the plan is listed once
            AppHost.sleep(1500);
            AppHost.waitFor("a while", () -> true);
            // Still 4 after the extra wait, so a repeated load did not list the plan a second
            // time.
            assertEquals(4, list.getAdapter().getCount());
        }
        // The row is found by name because its position depends on the other entries; the loop
        // assumes the row is listed.
        int position = 0;
        while (!"计步助手".contentEquals(((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name)).getText())) {
            position++;
        }
        View row = list.getAdapter().getView(position, null, list);
        // A plan due today shows the can-claim-today state.
        assertEquals("今日可领", ((TextView) row.findViewById(R.id.tv_state)).getText().toString());
        list.performItemClick(row, position, position);
        if (stillInstalled) {
            // The app is installed, so the tap launches it directly with no download.
            assertTrue(AppHost.takeLaunchOf(APP1));
            AppHost.runService(TaskService.class);
        } else {
            // neither the app nor its APK is left: the tap downloads it again, then the installer opens
            AppHost.runService(TaskDownloadService.class);
            // Calling takeStart inside the wait consumes the installer start, and the next
            // takeStart returning null shows it was started only once.
            AppHost.waitFor("the installer", () -> AppHost.takeStart(null) != null);
            assertNull(AppHost.takeStart(null));
            AppHost.runService(TaskService.class);
            AppHost.install(APP1);
            AppHost.waitFor("the app opened", () -> AppHost.takeLaunchOf(APP1));
        }
        ShadowAndroidProcesses.run(APP1);
        // A fresh account must reach exactly 20, the sign-in reward, and the server must hold the
        // same value.
        AppHost.waitFor("the reward", 30, () -> MyApplication.getInt("user_score_u") == 20);
        assertEquals(20, server.user("wx_union_1001").score);
        // This time the sign-in record is written, not just the install record.
        assertTrue(RecordManager.getInstance(tasks).getSignRecordTime(APP1) > 0);
    }

    @Test
    public void leavingTheAppBeforeItsTimeEarnsNothing() {
        // Installing first makes the detail button offer to continue instead of to download.
        AppHost.install(APP1);
        TaskDetailActivity detail = openFirstPlan();
        assertEquals("继续领取", ((TextView) detail.findViewById(R.id.progresss_down)).getText().toString());
        detail.findViewById(R.id.progresss_down).performClick();
        assertTrue(AppHost.takeLaunchOf(APP1));
        AppHost.runService(TaskService.class);
        ShadowAndroidProcesses.run(APP1);
        // The process runs for 2.5 seconds, less than the plan's play time, and then disappears
        // from the list.
        AppHost.sleep(2500);
        ShadowAndroidProcesses.stopAll();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice telling the user the play time was too short is the sign that TaskService
        // noticed the early exit.
        AppHost.waitFor("the notice", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("好遗憾，《计步助手》体验时间不够，请继续体验！", notice.extras.getString(Notification.EXTRA_TEXT));
        // The extra wait gives any late request time to arrive before the log is checked for an
        // activation.
        AppHost.sleep(1500);
        AppHost.waitFor("a while", () -> true);
        assertFalse(server.log().contains("/plan/activate"));
        assertFalse(detail.isFinishing());
        // The screen stays open and no score is added.
        assertEquals(0, MyApplication.getInt("user_score_u"));
    }
}
