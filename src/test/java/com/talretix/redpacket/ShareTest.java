/*
 * Covers the share red packet on a Robolectric device with StubServer: opening the share screen
 * from the main screen, claiming the 88 reward exactly once, the retry screen after a failed
 * WeChat share, the poster share and its fallback to a link, and the invite share. The
 * stubs.wechat system property points the WeChat stub at an account file; a missing file makes the
 * share fail, and tearDown clears the property so no later test inherits the failure. shareType
 * and picPath in MyApplication are set or read to tell which share flow ran.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talretix.redpacket.acts.Tip1Activity;
import com.talretix.redpacket.acts.Tip2Activity;
import com.talretix.redpacket.acts.Tip3Activity;
import com.talretix.redpacket.acts.Tip4Activity;
import com.talretix.redpacket.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Sharing the server's share offer for its red packet. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = AppHost.startDevice();
        main = AppHost.signIn();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.wechat");
    }

    /**
     * Reads a TextView's text as a plain String for comparison.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ActivityController<Tip2Activity> openShare() {
        // The share entry is tapped until the screen starts, and the token wait ensures the claim
        // requests that follow are signed in.
        ActivityController<Tip2Activity> tip2 = Robolectric.buildActivity(Tip2Activity.class,
                AppHost.tapUntilStarted(main.findViewById(R.id.tv_share), Tip2Activity.class)).setup();
        AppHost.waitFor("a token", () -> !MyApplication.getString("token").isEmpty());
        return tip2;
    }

    @Test
    public void aShareCreditsTheRedPacketOnceAndShowsIt() {
        Tip2Activity tip2 = openShare().get();
        // The reward of 88 is shown as 0.88, in hundredths, and the same 88 must be stored locally
        // and on the server.
        assertEquals("0.88", text(tip2, R.id.tv_point));
        tip2.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the red packet", () -> tip2.isFinishing());
        Tip3Activity tip3 = AppHost.next(Tip3Activity.class);
        assertEquals("0.88", text(tip3, R.id.tv_point));
        assertEquals(88, MyApplication.getInt("user_score_u"));
        assertEquals(88, server.user("wx_union_1001").score);
        // A claimed share leaves shareType at 1.
        assertEquals(1, MyApplication.getInt("shareType"));

        // A second claim is refused with a toast, the screen stays open, and neither score
        // changes.
        Tip2Activity again = openShare().get();
        again.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the refusal", () -> "该红包已领取".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(88, MyApplication.getInt("user_score_u"));
        assertEquals(88, server.user("wx_union_1001").score);
    }

    @Test
    public void aFailedShareGoesToTheRetryScreenWhichSharesAgain() {
        Tip2Activity tip2 = openShare().get();
        // Set after the screen has opened, so only the share itself fails.
        System.setProperty("stubs.wechat", new File("target/no-such-account.json").getAbsolutePath());
        tip2.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the retry screen", () -> tip2.isFinishing());
        assertEquals(" 分享失败啦", ShadowToast.getTextOfLatestToast());
        Intent retry = AppHost.nextIntent(Tip4Activity.class);
        // The retry screen is given the same 88 through hb_num.
        assertEquals(88, retry.getIntExtra("hb_num", 0));

        // Cleared before the retry, so the second share succeeds.
        System.clearProperty("stubs.wechat");
        Tip4Activity tip4 = Robolectric.buildActivity(Tip4Activity.class, retry).setup().get();
        assertEquals("0.88", text(tip4, R.id.tv_point));
        tip4.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the red packet", () -> tip4.isFinishing());
        assertEquals(88, AppHost.nextIntent(Tip3Activity.class).getIntExtra("hb_num", 0));
        assertEquals(88, MyApplication.getInt("user_score_u"));
        assertEquals(88, server.user("wx_union_1001").score);
    }

    @Test
    public void theQrPosterIsMadeAndSharedToMoments() {
        MyApplication.setInt("shareType", 2);
        ActivityController<Tip2Activity> controller = openShare();
        Tip2Activity tip2 = controller.get();
        // picPath is set only once the poster has been made.
        AppHost.waitFor("the poster", () -> !MyApplication.getString("picPath").isEmpty());
        File poster = new File(MyApplication.getString("picPath"));
        assertTrue(poster.length() > 0);
        tip2.findViewById(R.id.img_ling).performClick();
        // The share opens WeChat.
        assertTrue(AppHost.takeLaunchOf("com.tencent.mm"));
        // The screen is stopped and left for 3.3 seconds, as if the user were in WeChat, then
        // restarted; only after that is it expected to close with the reward.
        controller.pause().stop();
        AppHost.sleep(3300);
        controller.restart().start().resume();
        AppHost.waitFor("the red packet", () -> tip2.isFinishing());
        assertEquals(88, server.user("wx_union_1001").score);
        // The poster share leaves shareType at 3.
        assertEquals(3, MyApplication.getInt("shareType"));
    }

    private static void back(Activity activity) {
        // Sends the back key straight to onKeyDown, without a key-up event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withoutItsPosterAShareGoesOutAsALinkAndBackClosesTheScreens() {
        MyApplication.setInt("shareType", 2);
        // An avatar address that leads nowhere, so the poster cannot be made.
        MyApplication.setString("wxtxurl", "https://api.example/no/such/avatar");
        ActivityController<Tip2Activity> controller = openShare();
        Tip2Activity tip2 = controller.get();
        // The private flag, read by reflection, turns true once the poster attempt has ended and
        // the share can go ahead.
        AppHost.waitFor("the poster to fail", () -> ReflectionHelpers.<Boolean>getField(tip2, "canShareImage"));
        tip2.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the red packet", () -> tip2.isFinishing());
        // picPath stays empty, so the share went out as a link, and it was still credited.
        assertEquals("", MyApplication.getString("picPath"));
        assertEquals(88, server.user("wx_union_1001").score);
        Tip3Activity tip3 = AppHost.next(Tip3Activity.class);
        // The back key is pressed twice before the screen finishes.
        back(tip3);
        back(tip3);
        assertTrue(tip3.isFinishing());

        MyApplication.setInt("shareType", 5);
        // The retry screen is built from the share screen's own intent, for a packet that was
        // already claimed, so it must refuse.
        Tip4Activity tip4 = Robolectric.buildActivity(Tip4Activity.class, controller.getIntent()).setup().get();
        AppHost.waitFor("the poster to fail", () -> ReflectionHelpers.<Boolean>getField(tip4, "isAdReady"));
        tip4.findViewById(R.id.img_ling).performClick();
        AppHost.waitFor("the refusal", () -> "该红包已领取".equals(ShadowToast.getTextOfLatestToast()));
        back(tip4);
        back(tip4);
        assertTrue(tip4.isFinishing());
    }

    @Test
    public void theInviteScreenSharesToWeChat() {
        Tip1Activity tip1 = Robolectric.buildActivity(Tip1Activity.class,
                AppHost.tapUntilStarted(main.findViewById(R.id.tv_invite), Tip1Activity.class)).setup().get();
        // The share entry on the invite screen; the success toast is the only outcome checked.
        tip1.findViewById(R.id.linear2).performClick();
        AppHost.waitFor("the share", () -> " 分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
