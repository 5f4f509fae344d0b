package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talretix.redpacket.acts.Task2Activity;
import com.talretix.redpacket.acts.TaskActivity;
import com.talretix.redpacket.acts.TaskDetailActivity;
import com.talretix.redpacket.acts.TaskQdActivity;
import com.talretix.redpacket.acts.TestActivity;
import com.talretix.redpacket.fragment.RedPacketTaskFragment;
import com.talretix.redpacket.fragment.TaskListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app task lists and the offer-wall tasks. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * The task screen reached in setUp. Its fragments supply the grid and the sign-in list.
     */
    private Task2Activity tasks;

    @Before
    public void setUp() {
        AppHost.startDevice();
        AppHost.signIn().findViewById(R.id.tv_task).performClick();
        tasks = AppHost.next(Task2Activity.class);
    }

    private RecyclerView grid() {
        // The grid belongs to the TaskListFragment inside the task screen, so it is found through
        // the fragment's view.
        return (RecyclerView) AppHost.fragment(tasks, TaskListFragment.class).getView().findViewById(R.id.recycler);
    }

    /** Taps a grid cell and opens the detail screen it asks for. */
    private ActivityController<TaskDetailActivity> openCell(RecyclerView grid, int position) {
        // The tap only records the detail intent. The detail screen is built and set up from it
        // here, and the controller is returned so a test can pause or destroy it later.
        AppHost.tapCell(grid, position);
        return Robolectric.buildActivity(TaskDetailActivity.class, AppHost.nextIntent(TaskDetailActivity.class)).setup();
    }

    private static String label(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void theTaskGridShowsServerPlansAndBothOfferWalls() {
        RecyclerView grid = grid();
        // The grid fills asynchronously. Its count of 9 is the server plans together with both
        // offer walls.
        AppHost.waitFor("plans and offers", () -> grid.getAdapter().getItemCount() == 9);
        assertEquals("+0.5元", label(grid, 0));
        assertEquals("+0.5元", label(grid, 3));
        assertEquals("+0.8元", label(grid, 6));
        TaskDetailActivity plan = openCell(grid, 0).get();
        assertEquals("计步助手", ((TextView) plan.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("+0.5元", ((TextView) plan.findViewById(R.id.tv_point)).getText().toString());
    }

    @Test
    public void anOfferWallTaskDoneCreditsItsPointsAndLeavesTheGrid() {
        RecyclerView grid = grid();
        AppHost.waitFor("plans and offers", () -> grid.getAdapter().getItemCount() == 9);
        // Cell 6 is the 极速赛车 offer.
        TaskDetailActivity devInit = openCell(grid, 6).get();
        assertEquals("极速赛车", ((TextView) devInit.findViewById(R.id.tv_name)).getText().toString());
        // Tapping the download button does the offer. Once the 80 points are credited, the detail
        // screen finishes.
        devInit.findViewById(R.id.progresss_down).performClick();
        AppHost.waitFor("the reward", () -> devInit.isFinishing());
        assertEquals(80, MyApplication.getInt("user_score_u"));
        // The completed offer drops out, so the grid goes from 9 to 8.
        AppHost.waitFor("the grid", () -> grid.getAdapter().getItemCount() == 8);

        // Position 3 is read after the grid has shrunk to 8.
        ActivityController<TaskDetailActivity> controller = openCell(grid, 3);
        TaskDetailActivity waps = controller.get();
        TextView button = (TextView) waps.findViewById(R.id.progresss_down);
        AppHost.sleep(300);
        button.performClick();
        // The button reads 安装 (install) once the download has been reported finished.
        AppHost.waitFor("the download", () -> "安装".contentEquals(button.getText()));
        // Pausing and resuming stands in for coming back from the installer. The screen then
        // credits the reward and finishes.
        controller.pause().resume();
        AppHost.waitFor("the reward", () -> waps.isFinishing());
        // 80 from the first offer plus 50 from this one makes 130.
        assertEquals(130, MyApplication.getInt("user_score_u"));
        // The second completed offer leaves too, from 8 to 7.
        AppHost.waitFor("the grid", () -> grid.getAdapter().getItemCount() == 7);
    }

    @Test
    public void anOfferDownloadThatEndsShowsInstallAndTheScreenCloses() {
        RecyclerView grid = grid();
        AppHost.waitFor("plans and offers", () -> grid.getAdapter().getItemCount() == 9);
        ActivityController<TaskDetailActivity> controller = openCell(grid, 6);
        TaskDetailActivity devInit = controller.get();
        // Sends the progress broadcast for the package the detail screen was opened with. A
        // progress of 101, above 100, still counts as done.
        devInit.sendBroadcast(new Intent(devInit.getPackageName() + ".action_app_download_progress")
                .putExtra("pack_name", devInit.getIntent().getStringExtra("pack_name")).putExtra("progress", 101));
        TextView button = (TextView) devInit.findViewById(R.id.progresss_down);
        AppHost.waitFor("the install button", () -> "安装".contentEquals(button.getText()));
        // Takes the screen through pause, stop and destroy while its download receiver is
        // registered.
        controller.pause().stop().destroy();
    }

    @Test
    public void signInTasksAreDoneOnlyOnTheirDay() {
        // The second tab shows RedPacketTaskFragment and its sign-in list.
        tasks.findViewById(R.id.txt_tab2).performClick();
        ListView list = (ListView) AppHost.fragment(tasks, RedPacketTaskFragment.class).getView().findViewById(R.id.listview);
        AppHost.waitFor("the sign-in tasks", () -> list.getAdapter().getCount() == 3);
        // Builds row 2's view straight from the adapter to read its state. 未到时间 means its time has
        // not come.
        View notDue = list.getAdapter().getView(2, null, list);
        assertEquals("未到时间", ((TextView) notDue.findViewById(R.id.tv_state)).getText().toString());
        // Clicking a task outside its day gives the refusal toast and credits nothing.
        list.performItemClick(notDue, 2, 2);
        assertEquals("任务不在可执行时间内！", ShadowToast.getTextOfLatestToast());

        View due = list.getAdapter().getView(0, null, list);
        assertEquals("极速赛车", ((TextView) due.findViewById(R.id.tv_name)).getText().toString());
        // Row 0 is due, so clicking it credits 20 points and announces the 0.2元 red packet.
        list.performItemClick(due, 0, 0);
        AppHost.waitFor("the reward", () -> MyApplication.getInt("user_score_u") == 20);
        assertEquals("已成功领取极速赛车的0.2元红包", ShadowToast.getTextOfLatestToast());
        // After the reward the list reloads, still with 3 rows, and row 2 is still not due.
        AppHost.waitFor("the list again", () -> list.getAdapter().getCount() == 3
                && "未到时间".contentEquals(((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_state)).getText()));
    }

    @Test
    public void theSignInListRefusesATaskOutsideItsDay() {
        // TaskQdActivity shows the same sign-in list on its own screen.
        TaskQdActivity qd = Robolectric.buildActivity(TaskQdActivity.class).setup().get();
        ListView list = (ListView) qd.findViewById(R.id.listview);
        AppHost.waitFor("the sign-in tasks", () -> list.getAdapter().getCount() == 3);
        // Clicking with a null view works here, because the list's click handling goes by
        // position.
        list.performItemClick(null, 2, 2);
        assertEquals("任务不在可执行时间内！", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        // Row 1 credits 15 points, and its toast names a 1.5元 red packet.
        AppHost.waitFor("the reward", () -> MyApplication.getInt("user_score_u") == 15);
        assertEquals("已成功领取健康步数的1.5元红包", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherTaskScreensListTheSameOffers() {
        TaskActivity offers = Robolectric.buildActivity(TaskActivity.class).setup().get();
        RecyclerView walls = (RecyclerView) offers.findViewById(R.id.recycler);
        // TaskActivity lists the offers of both walls, 6 in all.
        AppHost.waitFor("both offer walls", () -> walls.getAdapter().getItemCount() == 6);
        TestActivity plans = Robolectric.buildActivity(TestActivity.class).setup().get();
        RecyclerView server = (RecyclerView) plans.findViewById(R.id.recycler);
        // TestActivity lists the 4 server plans.
        AppHost.waitFor("the server plans", () -> server.getAdapter().getItemCount() == 4);
        AppHost.tapCell(server, 0);
        TaskDetailActivity plan = Robolectric.buildActivity(TaskDetailActivity.class, AppHost.nextIntent(TaskDetailActivity.class)).setup().get();
        // The first plan's tip on its detail screen is 试玩5秒.
        assertEquals("试玩5秒", ((TextView) plan.findViewById(R.id.tv_tip)).getText().toString());
        // The right-hand title button of the offers screen opens the sign-in task screen.
        offers.findViewById(R.id.tv_right).performClick();
        AppHost.nextIntent(TaskQdActivity.class);
    }
}
