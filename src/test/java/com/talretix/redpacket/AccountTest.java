/*
 * Drives the app under Robolectric against a StubServer. setUp prepares the device, signs in
 * through the splash screen to a MainActivity and keeps the server's account for one union id, so
 * tests can change balances and income rows on the server side. Each test works the UI through
 * clicks, touch events and activity starts taken from AppHost, and checks both screen text and the
 * server's request log. Replies come from background threads, so nearly every check after a click
 * is a waitFor rather than a direct assert.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talretix.redpacket.acts.EarnDetailActivity;
import com.talretix.redpacket.acts.ExchangeActivity;
import com.talretix.redpacket.acts.PaiHangActivity;
import com.talretix.redpacket.acts.Task2Activity;
import com.talretix.redpacket.acts.TiXianActivity;
import com.talretix.redpacket.acts.Tip1Activity;
import com.talretix.redpacket.acts.Tip2Activity;
import com.talretix.redpacket.acts.TipActivity;
import com.talretix.redpacket.acts.WebViewActivity;
import com.talretix.redpacket.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The main screen, withdrawal, income detail, ranking, token refresh. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StubServer server;
    private MainActivity main;
    /**
     * The server-side account; tests set its score and records directly to shape later replies.
     */
    private StubServer.User user;

    @Before
    public void setUp() {
        server = AppHost.startDevice();
        main = AppHost.signIn();
        user = server.user("wx_union_1001");
    }

    /**
     * Reads a TextView's current text by id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button on the current main screen and starts the activity it asked for; it fails
     * when no start of that class was requested.
     */
    private <T extends Activity> T open(int button, Class<T> type) {
        main.findViewById(button).performClick();
        return AppHost.next(type);
    }

    /** The server credited the user; his next start binds him and brings the balance. */
    private void restartWithBalance(int cents) {
        // The score is in cents: 1250 shows as 12.50 on the main and exchange screens.
        user.score = cents;
        // A fresh splash reruns start-up without any login tap, and main is replaced with the
        // MainActivity it opens.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.waitFor("the main screen", () -> splash.isFinishing());
        main = AppHost.next(MainActivity.class);
    }

    private void waitForToken() {
        // Waits until MyApplication holds a non-empty token, which a background request stores.
        AppHost.waitFor("a token", () -> !MyApplication.getString("token").isEmpty());
    }

    @Test
    public void theMainScreenLeadsToEveryJob() {
        assertEquals("小林", text(main, R.id.tv_name));
        open(R.id.tv_task, Task2Activity.class);
        open(R.id.tv_exchange, ExchangeActivity.class);
        open(R.id.tv_rank, PaiHangActivity.class);
        // The share button may act only after its data has loaded, so it is tapped until
        // Tip2Activity starts. The extras then carry the server's share values.
        Intent share = AppHost.tapUntilStarted(main.findViewById(R.id.tv_share), Tip2Activity.class);
        assertEquals(88, share.getIntExtra("hb_num", 0));
        assertEquals(7, share.getIntExtra("id", 0));
        assertEquals("小林", share.getStringExtra("wxname"));
        assertEquals("https://service.example/share/page.html", share.getStringExtra("share_url"));
        main.findViewById(R.id.tv_invite).performClick();
        // Invite starts Tip1Activity with the same count as the share extras.
        assertEquals(88, AppHost.nextIntent(Tip1Activity.class).getIntExtra("hb_num", 0));
    }

    @Test
    public void aWithdrawalNeedsTheBalanceAndLowersItOnTheServerAndInTheApp() {
        ExchangeActivity exchange = open(R.id.tv_exchange, ExchangeActivity.class);
        waitForToken();
        // Before the balance is raised, the tap is refused: a TipActivity is started and the
        // exchange screen stays open.
        exchange.findViewById(R.id.img_exchange).performClick();
        AppHost.waitFor("the refusal", () -> AppHost.takeStart(TipActivity.class) != null);
        assertFalse(exchange.isFinishing());

        restartWithBalance(1250);
        assertEquals("12.50", text(main, R.id.tv_point));
        ExchangeActivity again = open(R.id.tv_exchange, ExchangeActivity.class);
        assertEquals("12.50", text(again, R.id.tv_point));
        waitForToken();
        again.findViewById(R.id.img_exchange).performClick();
        // With 12.50 the tap finishes the exchange screen and opens the withdrawal screen.
        AppHost.waitFor("the withdrawal screen", () -> again.isFinishing());
        TiXianActivity tixian = AppHost.next(TiXianActivity.class);
        assertEquals("12.50", text(tixian, R.id.tv_point));
        // tv_tx shows the amount a withdrawal takes: 12.50 less 10 leaves the 2.50 checked below.
        assertEquals("10", text(tixian, R.id.tv_tx));

        // A first tap with both fields empty is answered by a toast.
        tixian.findViewById(R.id.exchange).performClick();
        assertEquals("填写信息不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) tixian.findViewById(R.id.edit_exchange1)).setText("lin@example.com");
        ((EditText) tixian.findViewById(R.id.edit_exchange2)).setText("林小");
        tixian.findViewById(R.id.exchange).performClick();
        // The stored balance is in cents too, 1250 - 1000 = 250; waiting on it means the reply has
        // been handled.
        AppHost.waitFor("the withdrawal", () -> MyApplication.getInt("user_score_u") == 250);
        // The server account and its newest record both show the withdrawal.
        assertEquals(250, user.score);
        assertEquals("提现到支付宝", user.records.get(0).getString("title"));
        assertEquals("2.50", text(tixian, R.id.tv_point));
        assertEquals("提现申请成功", AppHost.nextIntent(TipActivity.class).getStringExtra("ts"));
    }

    @Test
    public void theWithdrawalScreenChecksTheBalanceBeforeAsking() {
        // 999 cents is below the 1000 a withdrawal needs, so the screen refuses before asking the
        // server.
        MyApplication.setInt("user_score_u", 999);
        TiXianActivity tixian = Robolectric.buildActivity(TiXianActivity.class).setup().get();
        ((EditText) tixian.findViewById(R.id.edit_exchange1)).setText("lin@example.com");
        ((EditText) tixian.findViewById(R.id.edit_exchange2)).setText("林小");
        tixian.findViewById(R.id.exchange).performClick();
        assertEquals("余额不足10", ShadowToast.getTextOfLatestToast());
        // One 50 ms looper step, so any request that was started has time to reach the log.
        AppHost.waitFor("a while", () -> true);
        assertFalse(server.log().contains("/withdraw"));
    }

    @Test
    public void bannersShowAndOpenTheirPage() {
        ExchangeActivity exchange = open(R.id.tv_exchange, ExchangeActivity.class);
        // The log shows the request once it is sent; the pages appear only after its reply is
        // handled.
        AppHost.waitFor("the banners", () -> server.log().contains("/banner"));
        ViewPager pager = (ViewPager) exchange.getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content).getView();
        AppHost.waitFor("the banner pages", () -> pager.getAdapter() != null);
        // Five pages are three banners plus one wrap copy at each end, and start position 1 shows
        // cycle mode is on.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // the page shown is the first banner (page 0 holds a copy of the last one)
        View shown = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                shown = child;
            }
        }
        // The click maps page 1 to banner 0 and opens that banner's page in WebViewActivity.
        shown.performClick();
        Intent page = AppHost.nextIntent(WebViewActivity.class);
        assertEquals("https://api.example/page/banner1.html", page.getStringExtra("url"));
        assertEquals("新手福利", page.getStringExtra("name"));
    }

    @Test
    public void theIncomeDetailPagesOnScrollingToTheBottom() {
        // Each record goes to the front, so the last added, number 23, comes first. Amounts are i
        // * 10 cents, so record 1 is worth 0.10.
        for (int i = 1; i <= 23; i++) {
            user.records.add(0, new JSONObject().fluentPut("title", "任务" + i).fluentPut("amount", i * 10)
                    .fluentPut("time", "2026-12-0" + (i % 9 + 1) + " 10:00"));
        }
        EarnDetailActivity detail = Robolectric.buildActivity(EarnDetailActivity.class).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // A page holds ten rows, so 23 rows take three pages: 10, 10 and 3.
        AppHost.waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        View scroll = detail.findViewById(R.id.scrollview);
        // one request a drag, each after the last page came: 20 rows, 23, an empty page, then none
        int[] rows = {20, 23, 23, 23};
        int[] requests = {2, 3, 4, 4};
        for (int i = 0; i < rows.length; i++) {
            // The list must be taller than the scroll view, or there is no bottom to reach;
            // requestLayout makes the scroll view measure the rows added since.
            AppHost.waitFor("the rows laid out", () -> { scroll.requestLayout(); return list.getHeight() > scroll.getHeight(); });
            drag(scroll, 3000);
            int count = rows[i];
            AppHost.waitFor("the page", () -> list.getAdapter().getCount() == count);
            // The sleep and the extra looper step give a further request time to reach the log
            // before the count.
            AppHost.sleep(300);
            AppHost.waitFor("a while", () -> true);
            assertEquals(requests[i], Collections.frequency(server.log(), "/detail"));
        }
        for (int i = 0; i < 23; i++) {
            // Newest first across all pages: row i holds record 23 - i.
            assertEquals("任务" + (23 - i), ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
        }
        // Row 22 is record 1, whose 10 cents show as +0.10 with the unit after it.
        assertEquals("+0.10元", ((TextView) list.getAdapter().getView(22, null, list).findViewById(R.id.tv_point)).getText().toString());
        // The empty-list tip stays hidden while there are rows.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_ts).getVisibility());
    }

    @Test
    public void anEmptyIncomeDetailSaysSo() {
        EarnDetailActivity detail = Robolectric.buildActivity(EarnDetailActivity.class).setup().get();
        // With no records, the tip becomes visible once the reply is handled.
        AppHost.waitFor("the tip", () -> detail.findViewById(R.id.tv_ts).getVisibility() == View.VISIBLE);
    }

    /** A finger drawn upwards over the view by the given number of pixels. */
    private static void drag(View view, int pixels) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger starts 10 px above the bottom edge and moves up from there.
        float y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart, each pixels / 20 further, i.e. 150 px apart for a 3000 px
        // drag, then the up at 220 ms.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - pixels * i / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - pixels, 0));
    }

    @Test
    public void theRankingShowsTheServersUsersByBalance() {
        // The assertions follow the start directly, so the ranking must already be shown when
        // setup returns.
        PaiHangActivity ranking = open(R.id.tv_rank, PaiHangActivity.class);
        assertEquals("小红", text(ranking, R.id.tv_name1));
        assertEquals("23.50元", text(ranking, R.id.tv_point1));
        assertEquals("阿明", text(ranking, R.id.tv_name2));
        assertEquals("晓雪", text(ranking, R.id.tv_name3));
        ListView rest = (ListView) ranking.findViewById(R.id.listView);
        // The top three have their own views; the list holds the rest, here two rows, beginning at
        // rank 4.
        assertEquals(2, rest.getAdapter().getCount());
        View fourth = rest.getAdapter().getView(0, null, rest);
        assertEquals("4", ((TextView) fourth.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals("大伟", ((TextView) fourth.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void theTokenIsRenewedOnResumeOnlyWhenItRunsOut() {
        ActivityController<Task2Activity> tasks = Robolectric.buildActivity(Task2Activity.class).setup();
        waitForToken();
        long timeout = MyApplication.getLong("timeout");
        // timeout is in seconds since the epoch, and a fresh token lasts more than 3000 s from
        // now.
        assertTrue(timeout > System.currentTimeMillis() / 1000 + 3000);
        int asked = Collections.frequency(server.log(), "/token");
        // A pause and resume with time left must not ask for another token.
        tasks.pause().resume();
        AppHost.waitFor("a while", () -> true);
        assertEquals(asked, Collections.frequency(server.log(), "/token"));

        // With 100 s left the token counts as run out, so the next resume renews it with exactly
        // one more /token request.
        MyApplication.setLong("timeout", System.currentTimeMillis() / 1000 + 100);
        MyApplication.setString("token", "");
        tasks.pause().resume();
        waitForToken();
        assertEquals(asked + 1, Collections.frequency(server.log(), "/token"));
    }
}
