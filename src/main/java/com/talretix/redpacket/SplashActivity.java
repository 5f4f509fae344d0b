/*
 * Runs the launch screen: it checks connectivity, fetches update and splash settings from the
 * server, then either starts the update flow or binds the stored user and opens MainActivity.
 * Server replies and internal timers all arrive on one Handler. Replies are keyed by msg.arg1
 * (1003 update info, 1004 bind, 1005 WeChat login, 1009 score). Timers are keyed by msg.what: 0x75
 * and 0x70 run the countdown and 11 navigates. Users without a stored id get a login button that
 * runs Umeng WeChat OAuth, fetches the profile and submits it. Meanwhile a rotating splash image
 * or TMSh ad is shown, and the flags adShowing, adLocked and delayElapsed decide whether message
 * 11 navigates at once or the countdown or an image click completes it.
 */
package com.talretix.redpacket;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.bumptech.glide.Glide;
import com.db.ta.sdk.TMShTmListener;
import com.db.ta.sdk.TMShTmView;
import com.talretix.redpacket.acts.UpdateVersionActivity;
import com.talretix.redpacket.acts.WebViewActivity;
import com.talretix.redpacket.model.BannerItem;
import com.talretix.redpacket.receiver.UpdateReceiver;
import com.talretix.redpacket.util.ClickUtil;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.util.WindowFlagUtil;
import com.talretix.redpacket.services.DownloadService;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the login layout and SplashADListener so SplashAD callbacks
 * arrive in the methods below.
 */
public class SplashActivity extends Activity implements View.OnClickListener, SplashADListener {

    /**
     * Created lazily by showProgressDialog and reused on later calls; updateProgress and
     * dismissProgressDialog do nothing while it is null.
     */
    ProgressDialog progressDialog;
    UpdateReceiver updateReceiver;
    /**
     * The %d gets whole seconds, rounded from the millisecond countdown or from the SDK tick
     * value.
     */
    private static final String SKIP_TEXT_FORMAT = "点击跳过 %d";

    /**
     * remoteVersion, updateDesc, forceFlag and apkAddress are all filled from the 1003 reply;
     * remoteVersion is compared with the installed versionCode and apkAddress is handed to
     * DownloadService.
     */
    private int remoteVersion;
    private String updateDesc;
    private String forceFlag;
    private String apkAddress;

    /**
     * Read only by the dialog that onTouchEvent reopens when exitOnTouch is set.
     */
    private String errorMessage = "";
    /**
     * Set when the user cancels the no-network dialog (or through setNetworkAlertPending); the
     * next ACTION_DOWN clears it and shows the dialog again.
     */
    Boolean networkAlertPending = false;
    /**
     * Obtained in onCreate; onActivityResult must forward results to it or the OAuth callbacks
     * never fire.
     */
    private UMShareAPI shareAPI = null;
    /**
     * Filled by userInfoListener; only unionId, nickname and headImageUrl are passed on to
     * submitWeixinLogin.
     */
    private String openId=null;
    private String nickname=null;
    private String gender=null;
    private String headImageUrl=null;
    private String unionId=null;
    /**
     * True between onResume and onPause; onSplashFinished also sets it when the ad ends while
     * paused, so the next onResume runs the deferred bind.
     */
    public boolean resumed = false;
    /**
     * True while a splash ad is on screen; message 11 starts MainActivity only when this is false.
     */
    private boolean adShowing = false;
    /**
     * Set when the TMSh ad is chosen or the splash image is clicked; while set, reaching zero on
     * the countdown leaves adShowing untouched.
     */
    private boolean adLocked = false;
    /**
     * Set on the first message 11, which follows a successful bind or login reply; the countdown
     * end and the image click check it to decide whether to navigate immediately.
     */
    private boolean delayElapsed = false;
    /**
     * Milliseconds left; 5000 yields labels 5, 4, 3, 2, 1 one second apart and then 0.
     */
    private long countdown = 5000;

    /**
     * One weight per splash item plus a trailing 3, which selects the TMSh ad; splashItems holds
     * the matching items in the same order.
     */
    List<Integer> weights = new LinkedList<>();
    List<BannerItem> splashItems = new LinkedList<>();

    /**
     * Created during activity construction, so it runs on the main thread. what and arg1 are
     * tested independently: empty timer messages carry arg1 0 and fall through the switch, while
     * reply messages skip the what checks unless their what happens to match.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If an ad is still showing, this only records delayElapsed; the countdown end or an
            // image click later sends 11 again to finish navigation.
            if (msg.what == 11) {
                delayElapsed = true;
                if(!adShowing) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    // WebViewActivity is started after MainActivity so it opens on top of it,
                    // showing the targetUrl of the chosen splash item.
                    if(openWebView) {
                        Intent webIntent = new Intent(SplashActivity.this, WebViewActivity.class);
                        webIntent.putExtra("name", "福利来了");
                        webIntent.putExtra("url", targetUrl);
                        startActivity(webIntent);
                    }
                }
            }


            // Starts the countdown. With 5000 the label reads 5, countdown becomes 4000 and 0x70
            // is queued one second later; each 0x70 repeats this until countdown hits 0.
            if (msg.what == 0x75) {
                skipView.setText(String.format(SKIP_TEXT_FORMAT, Math.round(countdown/1000f)));
                countdown = countdown - 1000;
                handler.sendEmptyMessageDelayed(0x70, 1000);

            } else if (msg.what == 0x70) {
                // At zero the chain stops. Without a lock the ad ends; if the reply already
                // arrived, 11 is sent now, otherwise the reply's own message 11 will navigate
                // because adShowing is now false.
                if (countdown == 0) {
                    if (!adLocked) {
                        if (delayElapsed) {
                            adShowing = false;
                            handler.sendEmptyMessage(11);
                        } else {
                            adShowing = false;
                        }
                    }
                    skipView.setText(String.format(SKIP_TEXT_FORMAT, Math.round(countdown/1000f)));
                } else {
                    skipView.setText(String.format(SKIP_TEXT_FORMAT, Math.round(countdown/1000f)));
                    countdown = countdown - 1000;
                    handler.sendEmptyMessageDelayed(0x70, 1000);
                }
            }

            // Reply codes match the codes passed to the RedPacketApi calls in this class; msg.obj
            // holds the response body as a String.
            switch (msg.arg1) {
                case 1003:
                    // An empty body means the request failed; after the toast nothing else runs,
                    // so the user stays on this screen.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        try {
                            JSONObject obj = new JSONObject((String) msg.obj);
                            // getInt, getString and getLong throw JSONException when a key is
                            // missing, which skips the rest of the block including the version
                            // check; only admore and bxm are optional through optString.
                            remoteVersion = obj.getInt("version");
                            updateDesc = obj.getString("des");
                            forceFlag = obj.getString("force_flag");
                            apkAddress = obj.getString("apk_address");
                            long time = obj.getLong("time");
                            // time is server seconds, and the stored value is its offset from the
                            // local clock in ms. Example: server 1000 s with a local clock of
                            // 999400 ms stores 600, which is later added to the local time when
                            // building signatures.
                            if (time > 0) {
                                MyApplication.setLong("timedelay", time * 1000 - System.currentTimeMillis());
                            }
                            String domain = obj.optString("admore");
                            if (!TextUtils.isEmpty(domain)) {
                                MyApplication.setString("admoremain",domain);
                            }
                            String domain2 = obj.optString("bxm");
                            if (!TextUtils.isEmpty(domain2)) {
                                MyApplication.setString("bxmmain",domain2);
                            }

                            // The splash array is required. The trailing 3 is appended only when
                            // it has entries, so an empty array leaves weights empty and
                            // chooseWeight falls back to 3, the TMSh ad.
                            JSONArray splashSpecs = obj.getJSONArray("splash");
                            if(splashSpecs.length() > 0) {
                                for(int i=0;i<splashSpecs.length();i++) {
                                    JSONObject splashObj = splashSpecs.getJSONObject(i);
                                    BannerItem item = new BannerItem();
                                    item.setWeight(splashObj.getInt("weight"));
                                    item.setUrl(splashObj.getString("url"));
                                    item.setPic(splashObj.getString("pic"));
                                    weights.add(splashObj.getInt("weight"));
                                    splashItems.add(item);
                                }
                                weights.add(3);
                            }

                            // 判断版本，如果本地版本小于服务器返回版本号，进入更新流程，否则进入登陆注册流程
                            if (remoteVersion > getVersionCode()) {
                                // The receiver is registered only on the update path, listening
                                // for four actions; onDestroy unregisters it only when it is
                                // non-null.
                                updateReceiver = new UpdateReceiver(SplashActivity.this);
                                IntentFilter filter = new IntentFilter("updateapp");
                                filter.addAction("show_dialog");
                                filter.addAction("cancel_dialog");
                                filter.addAction("update_dialog");
                                registerReceiver(updateReceiver, filter);

                                // "0" is an optional update (request 1001) and "1" a forced one
                                // (1002). Any other value registers the receiver but starts
                                // nothing, so the launch flow stops here.
                                if (forceFlag.equals("0")) {
                                    Intent updateIntent = new Intent(SplashActivity.this, UpdateVersionActivity.class);
                                    updateIntent.putExtra("updateMsg", "最新版本：" + remoteVersion + " \n\n" + "更新内容 \n" + updateDesc);
                                    startActivityForResult(updateIntent, 1001);
                                } else if (forceFlag.equals("1")) {
                                    Intent updateIntent = new Intent(SplashActivity.this, UpdateVersionActivity.class);
                                    updateIntent.putExtra("updateMsg", "最新版本：" + remoteVersion + " \n\n" + "更新内容 \n" + updateDesc);
                                    startActivityForResult(updateIntent, 1002);
                                }
                            } else {
                                // No newer version: go on to the bind request, or to the login
                                // button when no id is stored.
                                requestUserData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Bind reply. rlt_flag 1 stores the profile and queues message 11 after 300 ms;
                // any other flag only shows rlt_msg, so no navigation happens.
                case 1004:
                    if (TextUtils.isEmpty((String) msg.obj)) {
                        Toast.makeText(SplashActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject((String) msg.obj);
                        int returnFlag = obj.getInt("rlt_flag");
                        String returnMsg = obj.getString("rlt_msg");
                        if (returnFlag == 1) {
                            MyApplication.setInt("tixian", obj.getInt("tixian"));
                            JSONObject content = obj.getJSONObject("rlt_content");
                            String id = content.getString("id");
                            String father_id = content.getString("father_id");
                            int user_score_u = content.getInt("user_score_u");
                            String useful_flag = content.getString("useful_flag");

                            MyApplication.setString("id", id);
                            MyApplication.setString("father_id", father_id);
                            MyApplication.setInt("user_score_u", user_score_u);

                            String wxname = content.getString("wxname");
                            String wxtxurl = content.getString("wxtxurl");

                            MyApplication.setString("wxname", wxname);
                            MyApplication.setString("wxtxurl", wxtxurl);
                            // son_info and paihang are kept as raw JSON strings for later screens
                            // to parse.
                            MyApplication.setString("son_info",obj.getString("son_info"));
                            MyApplication.setString("paihang",obj.getString("paihang"));

                            handler.sendEmptyMessageDelayed(11, 300);
                        } else if (!TextUtils.isEmpty(returnMsg)) {
                            Toast.makeText(SplashActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Login reply. It is handled like 1004, but also starts AppConnect with the new
                // id, because onCreate does that only when an id was already stored; message 11
                // follows after 200 ms.
                case 1005:
                    if (TextUtils.isEmpty((String) msg.obj)) {
                        Toast.makeText(SplashActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject((String) msg.obj);
                        int returnFlag = obj.getInt("rlt_flag");
                        String returnMsg = obj.getString("rlt_msg");
                        if (returnFlag == 1) {
                            MyApplication.setInt("tixian", obj.getInt("tixian"));
                            JSONObject content = obj.getJSONObject("rlt_content");
                            String id = content.getString("id");
                            String father_id = content.getString("father_id");
                            int user_score_u = content.getInt("user_score_u");
                            String useful_flag = content.getString("useful_flag");

                            MyApplication.setString("id", id);
                            // The one-time setup call takes the app id and user id; the later
                            // getInstance call returns that instance to initialise its ad info.
                            AppConnect.getInstance("YOUR_WAPS_APP_ID", id, SplashActivity.this);
                            AppConnect.getInstance(SplashActivity.this).initAdInfo();
                            MyApplication.setString("father_id", father_id);
                            MyApplication.setInt("user_score_u", user_score_u);

                            String wxname = content.getString("wxname");
                            String wxtxurl = content.getString("wxtxurl");

                            MyApplication.setString("wxname", wxname);
                            MyApplication.setString("wxtxurl", wxtxurl);
                            MyApplication.setString("son_info",obj.getString("son_info"));
                            MyApplication.setString("paihang",obj.getString("paihang"));

                            handler.sendEmptyMessageDelayed(11, 200);
                        } else if (!TextUtils.isEmpty(returnMsg)) {
                            Toast.makeText(SplashActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Score reply. tixian is stored whatever rlt_flag says, but a missing tixian key
                // throws first and also suppresses the toast.
                case 1009:
                    if (TextUtils.isEmpty((String) msg.obj)) {
                        Toast.makeText(SplashActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject((String) msg.obj);
                        int returnFlag = obj.getInt("rlt_flag");
                        String returnMsg = obj.getString("rlt_msg");
                        MyApplication.setInt("tixian", obj.getInt("tixian"));
                        if (returnFlag != 1 && !TextUtils.isEmpty(returnMsg)) {
                            Toast.makeText(SplashActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }

    };

    private ImageView adImageView;
    /**
     * Shows the chosen splash image; its click listener is attached in showSplashImage.
     */
    private ImageView dianImage;

    private ViewGroup splashContainer;
    private SplashAD splashAD;

    private TextView skipView;
    /**
     * Looked up in showNextAd and destroyed in onDestroy when it was found.
     */
    private TMShTmView tmView;
    /**
     * Set by a splash image click so that message 11 also opens targetUrl.
     */
    private boolean openWebView = false;
    /**
     * Set when the unavailable dialog is cancelled; the next ACTION_DOWN reopens that dialog.
     */
    private boolean exitOnTouch = false;

    LinearLayout loginLayout;
    RelativeLayout splashLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowFlagUtil.setFullscreen(this);
        setContentView(R.layout.activity_splash);
        // The permission request is asynchronous: setup below continues without waiting for the
        // user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        0);
            }
        }
        splashContainer = (ViewGroup) this.findViewById(R.id.splash_container);
        dianImage = (ImageView) findViewById(R.id.img_dian);
        skipView = (TextView) findViewById(R.id.skip_view);
        loginLayout=(LinearLayout)findViewById(R.id.login);
        loginLayout.setOnClickListener(this);
        splashLayout=(RelativeLayout)findViewById(R.id.relative_splash);
        // All three areas start hidden, and the stored-id check below reveals either the splash
        // area or the login button.
        loginLayout.setVisibility(View.GONE);
        dianImage.setVisibility(View.GONE);
        splashLayout.setVisibility(View.GONE);
        shareAPI = UMShareAPI.get(this);
        // The shortcut is created at most once per process; createShortcut sets this flag.
        if(!MyApplication.shortcutCreated){
            createShortcut(this);
        }
        // A stored id means a returning user: AppConnect is set up with that id and the splash
        // area is shown instead of the login button.
        if(!TextUtils.isEmpty(MyApplication.getString("id"))){
            AppConnect.getInstance("YOUR_WAPS_APP_ID", MyApplication.getString("id"), this);
            AppConnect.getInstance(this).initAdInfo();
            loginLayout.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }else{
            loginLayout.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.GONE);
        }
        // 检测网络状态，无网络时弹窗提示，否则发起更新信息请求
        if (!showNetworkDisconnectDialog()) {
            // The reply arrives as arg1 1003. When offline, nothing is fetched, and touches only
            // reopen the dialog.
            RedPacketApi.getInstance().fetchUpdateInfo(handler, 1003);
        }
    }

    /**
     * Picks the next weight after the one stored as lastShow and saves it, so each launch rotates
     * to the next entry; 3 selects the TMSh ad and any other value a splash image.
     */
    private void showNextAd() {
        adShowing = true;
        skipView.setFocusable(false);
        // Looked up here because both branches change its visibility.
        tmView = (TMShTmView) findViewById(R.id.TMSh_container);
        int lastShow = MyApplication.getInt("lastShow");
        int now = chooseWeight(lastShow, weights);
        Log.i("now",""+now);

        MyApplication.setInt("lastShow", now);
        if(now == 3) {
            showTmAd();
        } else {
            showSplashImage(now);
        }
    }

    /**
     * The last item whose weight matches wins. If nothing matches, imageUrl and targetUrl keep
     * earlier values, and if either is empty showNextAd runs again, starting from the lastShow
     * just saved.
     */
    private void showSplashImage(int weight) {
        dianImage.setVisibility(View.VISIBLE);
        tmView.setVisibility(View.GONE);
        if(splashItems.size() > 0) {
            for(int i=0; i<splashItems.size();i++) {
                if(weight == splashItems.get(i).getWeight()) {
                    imageUrl = splashItems.get(i).getPic();
                    targetUrl = splashItems.get(i).getUrl();
                }
            }
        }
        if(TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(targetUrl)) {
            showNextAd();
        } else {
            // Glide shows the qidong placeholder until the image loads; the countdown starts
            // immediately rather than when the image arrives.
            Glide.with(this).load(imageUrl).placeholder(R.mipmap.qidong).into(dianImage);
            handler.sendEmptyMessage(0x75);

            // A click with a target locks the ad and marks the web page to open. If the reply
            // already arrived it navigates now; otherwise the reply's message 11 opens both
            // activities, since adShowing is now false.
            dianImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(targetUrl)) {
                        adLocked = true;
                        if(delayElapsed) {
                            Log.i("now",""+delayElapsed);
                            adShowing = false;
                            openWebView = true;
                            handler.sendEmptyMessage(11);
                        } else {
                            Log.i("now",""+delayElapsed);
                            adShowing = false;
                            openWebView = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * adLocked keeps the countdown from clearing adShowing, so on this path message 11 never
     * starts MainActivity; the view holds MainActivity as its target class. The countdown starts
     * only once an ad is received, and the other callbacks just log.
     */
    private void showTmAd() {
        adLocked = true;
        dianImage.setVisibility(View.GONE);
        tmView.setVisibility(View.VISIBLE);
        tmView.setTargetClass(this, MainActivity.class);
        tmView.setAdListener(new TMShTmListener() {
            public void onReceiveAd() {
                handler.sendEmptyMessage(0x75);
                Log.i("TMShActivity", "onReceiveAd");
            }

            public void onFailedToReceiveAd() {
                Log.i("TMShActivity", "onFailedToReceiveAd");
            }

            public void onTimeOut() {
                Log.i("TMShActivity", "onTimeOut");
            }

            public void onLoadFailed() {
                Log.i("TMShActivity", "onLoadFailed");
            }

            public void onCloseClick() {
                Log.i("TMShActivity", "onCloseClick");
            }

            public void onAdClick() {
                Log.i("TMShActivity", "onClick");
            }

            @Override
            public void onAdExposure() {
                Log.i("TMShActivity", "onAdExposure");
            }
        });

        tmView.loadAd(3383);
    }

    /**
     * Fields rather than locals, so values from an earlier showSplashImage call carry over when no
     * item matches.
     */
    String imageUrl = "";
    String targetUrl = "";

    /**
     * Returns the largest weight below lastShow. If there is none, it returns the largest weight
     * above lastShow, and failing that, 3. With weights [5, 8, 3]: from 0 it picks 8, then 5, then
     * 3, then 8 again.
     */
    private int chooseWeight(int lastShow, List<Integer> weights) {
        int maxBefore = 0;
        int minAfter = 0;
        if(weights.size() > 0) {
            for (int i = 0; i < weights.size(); i++) {
                // Because of the strict comparisons, a weight equal to lastShow is never picked,
                // so the same entry does not repeat while other weights exist.
                if (lastShow > weights.get(i) && maxBefore < weights.get(i)) maxBefore = weights.get(i);
                if (lastShow < weights.get(i) && minAfter < weights.get(i)) minAfter = weights.get(i);
            }
        }
        if(maxBefore == 0) {
            if(minAfter != 0) {
                maxBefore = minAfter;
            } else {
                maxBefore = 3;
            }
        }
        return maxBefore;
    }

    @Override
    public void onClick(View v) {
        // isFastClick filters double taps. The layout stays unclickable until an OAuth callback
        // re-enables it, which blocks overlapping authorisations.
        if (!ClickUtil.isFastClick()) {
            loginLayout.setClickable(false);
            SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
            shareAPI.doOauthVerify(SplashActivity.this, platform, oauthListener );
        }

    }


    /**
     * A successful authorisation leads to a profile request handled by userInfoListener; an error
     * or cancel just lets the user tap again.
     */
    private UMAuthListener oauthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            shareAPI.getPlatformInfo(SplashActivity.this, platform, userInfoListener);

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            loginLayout.setClickable(true);
            Toast.makeText(getApplicationContext(), "授权登录失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            loginLayout.setClickable(true);
        }
    };

    /**
     * Only a WeChat result with data proceeds. openId must be non-empty, although unionId is what
     * gets submitted; the layout is made clickable again after every outcome.
     */
    private UMAuthListener userInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Log.i("onComplete", "onComplete");
            if (data != null && platform == SHARE_MEDIA.WEIXIN) {
                unionId=data.get("unionid");
                openId = data.get("openid");
                nickname= data.get("screen_name");
                headImageUrl=data.get("profile_image_url");
                gender=data.get("gender");

                Log.i("getUserInfo", "authOpenid: " + openId
                        + "authNickname: " + nickname
                        + "authSex: " + gender
                        + "authHeadImg: " + headImageUrl);

                if (!TextUtils.isEmpty(openId)) {
                    submitWeixinLogin(unionId,nickname,headImageUrl);
                } else
                {
                    Toast.makeText(getApplicationContext(), "获取用户信息失败,请重新授权", Toast.LENGTH_SHORT).show();
                    loginLayout.setClickable(true);
                }
            }
            loginLayout.setClickable(true);

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(getApplicationContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
            loginLayout.setClickable(true);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            loginLayout.setClickable(true);
        }
    };

    /**
     * The timestamp is the server-corrected clock in tenths of a second: a corrected 1000000 ms
     * gives "10000". The same string is hashed into sign, and both are sent so the pair can be
     * checked together; the reply comes back as 1005.
     */
    private void submitWeixinLogin(String unionId,String nickname, String avatar) {
        String currentTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 100);
        String sign = Md5Util.md5(currentTime + "YOUR_SIGN_SALT");
        RedPacketApi.getInstance().loginUser(handler, 1005,
                DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId(this),
                sign, currentTime, unionId,nickname,avatar);
    }

    /**
     * Unlike the other requests, the timestamp uses the uncorrected local clock. loginUser is
     * reused with code 1009 and a different argument order, and the reply only updates tixian.
     */
    private void submitScoreRequest(String imei, String code, String type, String userId, String token) {
        String currentTime = String.valueOf(System.currentTimeMillis() / 100);
        String sign = Md5Util.md5(currentTime + "YOUR_SIGN_SALT");
        RedPacketApi.getInstance().loginUser(handler, 1009,
                userId, token, sign, currentTime, imei, code, type);
    }

    /**
     * The ad and the bind request start together, so the countdown and the 1004 reply race;
     * whichever finishes last triggers navigation through message 11. Without an id the login
     * button is shown instead.
     */
    private void requestUserData() {
        if(!TextUtils.isEmpty(MyApplication.getString("id"))){
            showNextAd();
            String currentTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 100);
            String sign = Md5Util.md5(currentTime + "YOUR_SIGN_SALT");
            RedPacketApi.getInstance().bindUser(handler, 1004, DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId(SplashActivity.this), sign, currentTime);
        }else{
            loginLayout.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Keeps the created ad in splashAD; its callbacks arrive in the SplashADListener methods
     * below.
     */
    private void loadSplashAd(Activity splashActivity, ViewGroup splashContainer, View skipContainer, String appId, String posId, SplashADListener listener, int fetchDelay) {
        splashAD = new SplashAD(splashActivity, splashContainer, skipContainer, appId, posId, listener, fetchDelay);
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // The SDK supplies the remaining time, so the label follows the ad's own countdown rather
        // than the countdown field.
        skipView.setText(String.format(SKIP_TEXT_FORMAT, Math.round(millisUntilFinished/1000f)));
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        onSplashFinished();
    }

    /**
     * With no ad to show, the bind request is sent directly so the 1004 reply can still navigate.
     */
    @Override
    public void onNoAD(int errorCode) {
        Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + errorCode);

        String currentTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 100);
        String sign = Md5Util.md5(currentTime + "YOUR_SIGN_SALT");
        RedPacketApi.getInstance().bindUser(handler, 1004, DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId(SplashActivity.this), sign, currentTime);
        /** 如果加载广告失败，则直接跳转 */
    }

    /**
     * When the activity is in the foreground, the bind is sent now. Otherwise, setting resumed
     * makes the next onResume call back here and send it then.
     */
    private void onSplashFinished () {
        if (resumed) {
            String currentTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 100);
            String sign = Md5Util.md5(currentTime + "YOUR_SIGN_SALT");
            RedPacketApi.getInstance().bindUser(handler, 1004, DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId(SplashActivity.this), sign, currentTime);
        } else {
            resumed = true;
        }
    }


    @Override
    protected void onPause () {
        super.onPause();
        // Cleared so a dismissal that happens while paused is deferred rather than sent.
        resumed = false;
    }

    @Override
    protected void onResume () {
        super.onResume();
        // True here only if onSplashFinished ran while paused, so the deferred bind is sent on
        // return.
        if (resumed) {
            onSplashFinished();
        }
        resumed = true;
    }

    /**
     * Exit finishes the activity. Cancel sets exitOnTouch so the next touch reopens the dialog,
     * and Back cannot close it because createDialog gets isFocus true.
     */
    private void showUnavailableDialog(String msg) {
        View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.notitledialog2, null);
        final Dialog dlg = createDialog("友情提示", "非常抱歉！" + msg + ",请稍后打开本应用。", view, false, true);

        Button btnDlgOk = (Button) view.findViewById(R.id.btnNoTitleDialogOk);
        btnDlgOk.setText("退出");
        Button btnDlgCancel = (Button) view.findViewById(R.id.btnNoTitleDialogCencel);
        btnDlgCancel.setText("取消");

        btnDlgOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.cancel();
                SplashActivity.this.finish();
            }
        });

        btnDlgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                exitOnTouch = true;
            }
        });
        dlg.show();
    }

    /**
     * Returns true when no connection was found and the dialog was shown; the caller then skips
     * the network request. Cancel sets networkAlertPending, so the next touch shows this dialog
     * again.
     */
    private Boolean showNetworkDisconnectDialog() {
        String network = getActiveNetworkType(this);
        if (isBlank(network)) {
            View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.notitledialog2, null);

            final Dialog dlg = createDialog("友情提示", "非常抱歉！检测到当前设备已失去网络连接，请检查并连接网络后在打开本应用。", view, false, true);

            Button btnDlgOk = (Button) view.findViewById(R.id.btnNoTitleDialogOk);
            btnDlgOk.setText("退出");
            Button btnDlgCancel = (Button) view.findViewById(R.id.btnNoTitleDialogCencel);
            btnDlgCancel.setText("取消");

            btnDlgOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.cancel();
                    SplashActivity.this.finish();
                }
            });

            btnDlgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.cancel();
                    networkAlertPending = true;
                }
            });
            dlg.show();

            return true;
        }

        return false;
    }

    /**
     * Returns the type name of the first network that is both available and connected, or "" when
     * there is none or the service is missing; isBlank treats "" as offline.
     */
    public static String getActiveNetworkType (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] infos = cm.getAllNetworkInfo();

            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].isAvailable() && infos[i].isConnected()) {
                        return infos[i].getTypeName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Only null and "" count as blank; a string of spaces does not.
     */
    public static boolean isBlank(String str) {
        return str == null || "".equals(str);
    }

    /**
     * With a null view, only the flags are applied and the dialog has no content. A given view
     * must contain txt_dialogTitle and txt_Dialogmsg.
     */
    public Dialog createDialog (String title, String msg, View view, boolean isCancel, boolean isFocus) {
        Dialog dlg = new Dialog(this, R.style.MyDialogStyleBottom);
        if (null != view) {
            ((TextView) view.findViewById(R.id.txt_dialogTitle)).setText(title);
            ((TextView) view.findViewById(R.id.txt_Dialogmsg)).setText(msg);
            dlg.setContentView(view);
        }
        dlg.setCanceledOnTouchOutside(isCancel);

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including Back, so with isFocus true the
                // dialog closes only through its buttons.
                return isFocus;
            }
        });

        return dlg;
    }

    private boolean checkAppVersion () {
        // 把固定版本号转换为数字
        String currentVersion = "1.0.5";
        // Each version is scored as major*100 + minor*10 + patch, so "1.0.5" scores 105 and an
        // installed "1.0.3" scores 103, which makes this return true. Both names need at least
        // three numeric parts, or indexing and parsing throw.
        String currentVer[] = currentVersion.split("\\.");
        float currentVerCode = Float.parseFloat(currentVer[0]) * 100 +
                Float.parseFloat(currentVer[1]) * 10 + Float.parseFloat(currentVer[2]);

        // 把本地安装的版本号转换为数字
        String installedVersion = getVersionName();
        String installedVer[] = installedVersion.split("\\.");
        float installedVerCode = Float.parseFloat(installedVer[0]) * 100 +
                Float.parseFloat(installedVer[1]) * 10 + Float.parseFloat(installedVer[2]);

        // Unless the fixed version scores higher, this blocks the calling thread for 500 ms,
        // continues to requestUserData and returns false.
        if (!(currentVerCode > installedVerCode)) {
            try {
                Thread.sleep(500);
                requestUserData();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads versionName for this package from PackageManager; checkAppVersion splits it on dots.
     */
    private String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }
    /**
     * Reads versionCode for this package; the 1003 handler compares it with remoteVersion.
     */
    private int getVersionCode() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionCode;
    }

    /**
     * The msg argument becomes the dialog title and title becomes its message. Every key is
     * consumed, so the user cannot dismiss it while length sets the maximum progress.
     */
    public void showProgressDialog (int length, String msg, String title) {
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setTitle(msg);
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setMessage(title);
        }

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(length);

        progressDialog.show();
    }

    /**
     * Has no effect until showProgressDialog has created the dialog; length is the absolute
     * progress value, not an increment.
     */
    public void updateProgress (String title, int length) {
        if (null != progressDialog) {
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setMessage(title);
            }
            progressDialog.setProgress(length);
        }
    }

    public void dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    public void setNetworkAlertPending(boolean networkAlertPending) {
        this.networkAlertPending = networkAlertPending;
    }

    @Override
    protected void onDestroy() {
        // The TMSh view is released before super.onDestroy; the receiver exists only if the update
        // branch ran.
        if (tmView != null) {
            tmView.destroy();
        }
        super.onDestroy();
        if(null != updateReceiver){
            unregisterReceiver(updateReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Exceptions from the OAuth result forwarding are swallowed so the update codes below are
        // still handled.
        try{
            shareAPI.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e){
            // 忽略授权回调中的异常
        }

        // Optional update (1001): result 1 downloads and 2 continues the normal flow. Forced
        // update (1002): 1 downloads and 2 closes the app. Other result codes do nothing.
        if (requestCode == 1001) {
            if (resultCode == 1) {
                startDownload();
            } else if (resultCode == 2) {
                requestUserData();
            }
        } else if (requestCode == 1002) {
            if (resultCode == 1) {
                startDownload();
            } else if (resultCode == 2) {
                finish();
            }
        }

    }

    private void startDownload () {
        Intent downloadService = new Intent(this, DownloadService.class);
        // apkAddress comes from the 1003 reply; the extras ask the service for a progress dialog,
        // no notification, and replacement of an existing file.
        downloadService.putExtra("DownUrl", apkAddress);
        downloadService.putExtra("ApkName", getString(R.string.app_name));
        downloadService.putExtra("isShowProDialog", true);
        downloadService.putExtra("isNotification", false);
        downloadService.putExtra("isDeleteExist", true);
        startService(downloadService);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN reopens a dialog, and the network dialog takes priority, so one touch
        // reopens at most one dialog.
        if (event.getAction() == MotionEvent.ACTION_DOWN && networkAlertPending) {
            networkAlertPending = false;
            showNetworkDisconnectDialog();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && exitOnTouch) {
            exitOnTouch = false;
            showUnavailableDialog(errorMessage);
        }

        return super.onTouchEvent(event);
    }

    protected void createShortcut(Context context){

        // The legacy launcher broadcast installs a home-screen icon that launches this activity's
        // class.
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name)); // 快捷方式的名称
        shortcutIntent.putExtra("duplicate", false); // 不允许重复创建
        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.setClassName(context, context.getClass().getName());
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent); // 点击快捷图片，运行的程序主入口
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher)); // 快捷图片
        context.sendBroadcast(shortcutIntent); //发送快捷方式
        // Both the preference and the in-process flag are set; onCreate checks only the in-process
        // flag.
        MyApplication.setBoolean("isSetShortcut",true);
        MyApplication.shortcutCreated = true;
    }

}
