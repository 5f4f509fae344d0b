/*
 * Robolectric tests of the launcher SplashActivity against a StubServer that AppHost.startDevice
 * starts for each test. Each test sets up the server's data or user records, launches the splash,
 * then uses AppHost.waitFor to wait for something it can see: a logged request path, a toast, a
 * dialog, or the activity finishing. What the server returns decides which path the splash takes.
 * A signed-in user is bound, version 6 brings an update offer, and force_flag decides whether
 * cancelling that offer quits the app. Intents that Robolectric only records, such as activity
 * results and started services, are passed on by hand. This is done with receiveResult and
 * buildService.
 */
package com.talretix.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talretix.redpacket.acts.UpdateVersionActivity;
import com.talretix.redpacket.acts.WebViewActivity;
import com.talretix.redpacket.services.DownloadService;
import com.talretix.redpacket.stub.StubServer;
import com.talretix.redpacket.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** First start and sign-in, the returning user's splash, the update. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Tests read its log() of request paths and change its data() and user() records to steer
     * later responses.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Every test begins here, so the server's log and data start from whatever startDevice
        // leaves, not from an earlier test.
        server = AppHost.startDevice();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.wechat");
    }

    private static SplashActivity launch() {
        // setup() drives the activity through create, start and resume, so anything the splash
        // starts during those steps has already been queued when this returns.
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** A returning user's splash, once it has asked to bind him (and picked its picture). */
    private SplashActivity launchReturning() {
        // Counts the /bind entries before launching, so the wait below needs a new one. For
        // example, with one /bind already logged by an earlier launch, it waits until there are
        // two.
        int binds = java.util.Collections.frequency(server.log(), "/bind");
        SplashActivity splash = launch();
        // Tests that read lastShow right after this call depend on this wait having passed.
        AppHost.waitFor("the bind request", () -> java.util.Collections.frequency(server.log(), "/bind") > binds);
        return splash;
    }

    /** The update screen the splash opened for its result. */
    private static Intent updateOffer(SplashActivity splash) {
        // A one-element array lets the lambda store what it finds, since a lambda can only capture
        // effectively final locals.
        final Intent[] offer = new Intent[1];
        AppHost.waitFor("the update offer", () -> {
            // Each poll drains the queue of activities started for a result and drops other
            // intents. It stops pulling once the update screen is found, so later entries stay
            // queued.
            for (ShadowActivity.IntentForResult r; offer[0] == null && (r = shadowOf(splash).getNextStartedActivityForResult()) != null; ) {
                if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(UpdateVersionActivity.class.getName())) {
                    offer[0] = r.intent;
                }
            }
            return offer[0] != null;
        });
        return offer[0];
    }

    /**
     * Throws a ClassCastException if the view is not a TextView, and a NullPointerException if the
     * id is not in the layout.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartCreatesTheUserAndTheNextStartBindsHim() {
        MainActivity main = AppHost.signIn();
        StubServer.User user = server.user("wx_union_1001");
        assertNotNull(user);
        assertEquals(AppHost.IMEI, user.imei);
        assertEquals("小林", text(main, R.id.tv_name));
        assertEquals("0.00", text(main, R.id.tv_point));

        // Changes the server's record after the first sign-in, so the second main screen can only
        // show the new score by fetching it again.
        user.score = 1234;
        SplashActivity splash = launch();
        // A returning user never sees the login button. The splash goes on by itself.
        assertEquals(View.GONE, splash.findViewById(R.id.login).getVisibility());
        AppHost.waitFor("the returning user's main screen", () -> splash.isFinishing());
        MainActivity again = AppHost.next(MainActivity.class);
        // The score of 1234 is shown as "12.34", and the new user's 0 was shown as "0.00".
        assertEquals("12.34", text(again, R.id.tv_point));
        assertTrue(server.log().contains("/bind"));
    }

    @Test
    public void splashPicturesTakeTurnsByWeightAndAClickOpensTheirPage() {
        // Signs in first so that launchReturning finds a returning user and sends /bind.
        AppHost.signIn();
        // weights 1 and 2 from the server, 3 for the ad view: 3, 2, 1, 3 ... in turn
        MyApplication.setInt("lastShow", 3);
        SplashActivity splash = launchReturning();
        // Starting from lastShow 3, the first launch stores 2 and shows the picture whose page is
        // welfare2. The next stores 1, and the one after wraps back to 3.
        assertEquals(2, MyApplication.getInt("lastShow"));
        View picture = splash.findViewById(R.id.img_dian);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // A click both ends the splash and opens the picture's page. The intents are taken in that
        // order below.
        picture.performClick();
        AppHost.waitFor("the main screen", () -> splash.isFinishing());
        AppHost.nextIntent(MainActivity.class);
        Intent web = AppHost.nextIntent(WebViewActivity.class);
        assertEquals("https://api.example/page/welfare2.html", web.getStringExtra("url"));

        SplashActivity next = launchReturning();
        assertEquals(1, MyApplication.getInt("lastShow"));
        // With the weight-1 picture nobody clicks, so the splash ends on its own countdown.
        AppHost.waitFor("the countdown", () -> next.isFinishing());
        AppHost.nextIntent(MainActivity.class);
        // No web page opens when the picture was not clicked.
        assertNull(AppHost.takeStart(WebViewActivity.class));

        launchReturning();
        assertEquals(3, MyApplication.getInt("lastShow"));
    }

    @Test
    public void withoutAWeChatAccountTheUserStaysOnTheLoginScreen() {
        System.setProperty("stubs.wechat", new File("target/no-such-account.json").getAbsolutePath());
        SplashActivity splash = launch();
        View login = splash.findViewById(R.id.login);
        AppHost.waitFor("the login button", () -> login.getVisibility() == View.VISIBLE);
        login.performClick();
        // 授权登录失败 is the authorization failure toast.
        AppHost.waitFor("the refusal", () -> "授权登录失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button can be tapped again. The splash stays open and never sends
        // /login.
        assertTrue(login.isClickable());
        assertFalse(splash.isFinishing());
        assertFalse(server.log().contains("/login"));
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndAsksTheServerNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network as disconnected before launch, so the splash's connectivity check
        // fails from the start.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        SplashActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message must mention the lost network connection (失去网络连接).
        assertTrue(((TextView) dialog.findViewById(R.id.txt_Dialogmsg)).getText().toString().contains("失去网络连接"));
        // The condition is true at once. This only gives waitFor one pass before the empty log is
        // checked.
        AppHost.waitFor("a while", () -> true);
        assertTrue(server.log().isEmpty());
        ((Button) dialog.findViewById(R.id.btnNoTitleDialogOk)).performClick();
        // The dialog's OK button closes the splash. No other way forward is offered.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aNewerVersionIsDownloadedWithTheProgressDialogAndHandedToTheInstaller() {
        // The server now reports version 6, which the splash treats as newer and offers as an
        // update.
        server.data().put("version", 6);
        SplashActivity splash = launch();
        Intent offer = updateOffer(splash);
        // Robolectric only records activities started for a result, so the update screen is built
        // by hand from the recorded intent.
        UpdateVersionActivity update = Robolectric.buildActivity(UpdateVersionActivity.class, offer).setup().get();
        assertTrue(text(update, R.id.umeng_update_content).startsWith("最新版本：6"));
        update.findViewById(R.id.umeng_update_id_ok).performClick();
        assertTrue(update.isFinishing());
        // Passes the update screen's result code back to the splash, since Robolectric does not
        // deliver it between the two.
        shadowOf(splash).receiveResult(offer, shadowOf(update).getResultCode(), null);

        // The accepted offer shows up as a started DownloadService intent. Robolectric records it
        // but does not run it.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Runs the service by hand with flags 0 and startId 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        AppHost.waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A null class takes the next started intent whatever its target. Here that is the
        // installer's ACTION_VIEW on the downloaded file.
        Intent install = AppHost.nextIntent(null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(install.getData().getPath());
        // The dialog's maximum equals the file length, so progress counts bytes. The dialog then
        // reached that maximum and was dismissed.
        assertEquals(progress.getMax(), apk.length());
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aCancelledUpdateDownloadIsNotInstalled() {
        server.data().put("version", 6);
        SplashActivity splash = launch();
        // Accepts the offer with result code 1 without building the update screen. The test only
        // needs the download service that this starts.
        shadowOf(splash).receiveResult(updateOffer(splash), 1, null);
        final boolean[] ended = new boolean[1];
        // Registered before the service runs, so the "updateapp" broadcast that marks the
        // download's end is not missed.
        splash.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended[0] = true;
            }
        }, new IntentFilter("updateapp"));
        // the user asks to cancel the download
        new PrefsHelper(splash).putBoolean("isCancelDown", true);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        AppHost.waitFor("the end of the download", () -> ended[0]);
        // The download ended without starting any intent, so nothing was handed to the installer.
        assertNull(AppHost.takeStart(null));
        // No package is left at the path the download would have used.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quchuan/红包赚钱.apk").exists());
    }

    @Test
    public void cancellingAForcedUpdateQuitsAndAnOptionalOneGoesOn() {
        server.data().put("version", 6);
        // force_flag "1" marks the update as forced. Result code 2 below is the cancel.
        server.data().put("force_flag", "1");
        SplashActivity forced = launch();
        Intent offer = updateOffer(forced);
        // Cancelling a forced update closes the splash.
        shadowOf(forced).receiveResult(offer, 2, null);
        assertTrue(forced.isFinishing());

        server.data().put("force_flag", "0");
        SplashActivity optional = launch();
        shadowOf(optional).receiveResult(updateOffer(optional), 2, null);
        // Cancelling an optional update keeps the splash open. It shows the login button, since no
        // one has signed in during this test.
        assertFalse(optional.isFinishing());
        assertEquals(View.VISIBLE, optional.findViewById(R.id.login).getVisibility());
    }
}
