/*
 * Shows a reward amount (hb_num, in cents, formatted as yuan) and, when the claim image is tapped,
 * runs one of several share flows chosen by AppConfig.STEP_TABLE at the persisted "shareType"
 * step. A share counts as completed in two cases: the UMShareListener reports success, or the user
 * returns to onResume more than 3.2 seconds after the direct timeline intent was launched. A
 * completed share advances the step, signs a request with the stored token and sends notifyShare
 * through RedPacketApi. Replies reach mHandler: 1011 credits the cached score, broadcasts
 * "com.share.succ" and moves on to Tip3Activity, while 1015 stores a refreshed token and its
 * timeout. For step type 2 a QR-code poster is rendered and saved in onCreate, and isAdReady
 * blocks taps until that ends.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.db.ta.sdk.TMItTm;
import com.db.ta.sdk.TmListener;
import com.talretix.redpacket.AppConfig;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.util.CircleTransform;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.QrCodeUtil;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.util.RedPacketUtils;
import com.talretix.redpacket.util.ScreenshotUtil;
import com.talretix.redpacket.util.SignUtil;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so that the single claim image, img_ling, is routed to
 * onClick.
 */
public class Tip4Activity extends Activity implements View.OnClickListener{

    InterstitialAD iad;
    TextView point;
    ImageView ling;

    String share_title;
    String share_des;
    String share_pic;
    String share_url;
    String downloadUrl;
    String wxname;
    /**
     * Task id from the intent, -1 when absent; on an accepted share it clears the
     * "<id>_upShareInfo" entry and is sent in the broadcast.
     */
    int id;
    /**
     * Reward in cents; 0 means the extra was missing, and the activity closes immediately.
     */
    private int hbNum;

    /**
     * Gates the poster share for step type 2. It is set false before showQrCode builds the poster.
     * It goes back to true once the avatar load succeeds or fails, or when the QR bitmap could not
     * be made.
     */
    private boolean isAdReady = true;
    private TMItTm adView;

    private static SHARE_MEDIA[] shareMedias = {
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.QZONE,
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.QQ
    };
    /**
     * Index into AppConfig.STEP_TABLE, loaded from "shareType". After each share outcome it
     * increments and is stored, wrapping the stored value to 0 past 9. Example: step 8 stores 9;
     * step 9 stores 0 while the field stays 9.
     */
    private int step = 0;
    /**
     * Launch time of the direct timeline intent. It is non-zero only while that share is pending,
     * and onResume uses it to judge how long the user stayed away.
     */
    private long shareStartTime = 0;

    /**
     * Switches on msg.arg1, matching the 1011 and 1015 codes this class passes to RedPacketApi,
     * with the raw JSON reply in msg.obj.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1011:
                    // An empty reply body is treated as a network failure.
                    if (TextUtils.isEmpty((String) msg.obj)) {
                        Toast.makeText(Tip4Activity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("msg");
                            // Code 0 means the share was accepted. The amount is added to the
                            // cached "user_score_u", other screens are told through the broadcast,
                            // and this screen is replaced by Tip3Activity showing the same amount.
                            if (code == 0) {
                                if (id != -1) {
                                    MyApplication.setString(id + "_upShareInfo", "");
                                }
                                MyApplication.setInt("user_score_u", MyApplication.getInt("user_score_u") + hbNum);
                                Intent upScoreIntent = new Intent();
                                upScoreIntent.setAction("com.share.succ");
                                upScoreIntent.putExtra("id", id);
                                sendBroadcast(upScoreIntent);
                                // finish() only marks the activity to close, so the startActivity
                                // below still runs from this context.
                                finish();
                                Intent intent = new Intent(Tip4Activity.this, Tip3Activity.class);
                                intent.putExtra("hb_num", hbNum);
                                startActivity(intent);
                            } else {
                                // Any other code shows the server's msg, if present, and leaves
                                // the screen open for another try.
                                if (!TextUtils.isEmpty(message)) {
                                    Toast.makeText(Tip4Activity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reply to requestToken. Token and timeout are stored only when a non-empty token
                // comes back, so a failed refresh keeps the previous values.
                case 1015:
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) msg.obj);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String token = data.getString("token");
                                long timeout = data.getLong("timeout");
                                if (!TextUtils.isEmpty(token)) {
                                    MyApplication.setLong("timeout", timeout);
                                    MyApplication.setString("token", token);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lets onResume skip the share-return check on the first resume that follows onCreate.
     */
    private boolean firstResume = true;

    /**
     * Reads the reward and share texts from the intent, loads the current step, starts the poster
     * for step type 2, and begins loading a banner ad with TMItTm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip4);
        point = (TextView) findViewById(R.id.tv_point);
        ling = (ImageView) findViewById(R.id.img_ling);
        ling.setOnClickListener(this);
        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);
        hbNum = intent.getIntExtra("hb_num", 0);
        // A zero reward closes the screen, but the rest of onCreate still runs, because finish()
        // does not return early.
        if (hbNum == 0) {
            finish();
        } else {
            point.setText(MoneyFormatUtil.formatCentsAsYuan(hbNum));
        }
        share_title = intent.getStringExtra("share_title");
        share_des = intent.getStringExtra("share_des");
        share_pic = intent.getStringExtra("share_pic");
        share_url = intent.getStringExtra("share_url");
        downloadUrl = intent.getStringExtra("download_url");
        wxname = intent.getStringExtra("wxname");

        // onClick reads STEP_TABLE values as follows: 0 is a WEIXIN_CIRCLE link share, 1 is a
        // QZONE share of downloadUrl, 2 is the saved QR poster, and 3 is a WEIXIN link share.
        step = MyApplication.getInt("shareType");
        if (AppConfig.STEP_TABLE[step] == 2) {
            isAdReady = false;
            // Clears the previous poster path so sharePoster cannot pick up a stale image while
            // the new one renders.
            MyApplication.setString("picPath", "");
            showQrCode(MyApplication.getString("wxtxurl"), share_url, hbNum, MyApplication.getString("wxname"));
        }

        adView = new TMItTm(this);
        adView.setAdListener(new TmListener() {
            @Override
            public void onReceiveAd() {
                Log.i("========", "onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd() {
                Log.i("========", "onFailedToReceiveAd");
            }

            // On load failure or close the ad is destroyed and the field nulled; onKeyDown and
            // onDestroy check for null before destroying again.
            @Override
            public void onLoadFailed() {
                Log.i("========", "onLoadFailed");
                adView.destroy();
                adView = null;
            }

            @Override
            public void onCloseClick() {
                Log.i("========", "onCloseClick");
                adView.destroy();
                adView = null;
            }

            @Override
            public void onAdClick() {
                Log.i("========", "onAdClick");
            }

            @Override
            public void onAdExposure() {
                Log.i("========", "onAdExposure");
            }
        });
        adView.loadAd(3780);

    }

    /**
     * 分享保存好的二维码海报到朋友圈，没有海报或打开微信失败时改用普通分享
     */
    private void sharePoster() {
        // The poster path is set by showQrCode. An empty path, a missing file, or a failed launch
        // all fall back to the SDK WEIXIN_CIRCLE link share, whose outcome goes to
        // umShareListener.
        String path = MyApplication.getString("picPath");
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                UMImage thumb = new UMImage(this, share_pic);
                new ShareAction(this).withText(share_des)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE) //传入平台
                        .withTargetUrl(share_url)
                        .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                        .share();
            } else {
                try {
                    // Recorded before launching because this direct intent gives no result
                    // callback; onResume infers success only from how long the user was away.
                    shareStartTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    // Opens the timeline share screen of the com.tencent.mm package directly,
                    // passing the poster as EXTRA_STREAM and title plus URL in the Kdescription
                    // extra.
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.SEND");
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.putExtra("Kdescription", share_title + "\n" + share_url);
                    startActivity(intent);
                } catch (Exception e) {
                    UMImage thumb = new UMImage(this, share_pic);
                    new ShareAction(this).withText(share_des)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE) //传入平台
                            .withTargetUrl(share_url)
                            .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                            .share();
                }
            }
        } else {
            UMImage thumb = new UMImage(this, share_pic);
            new ShareAction(this).withText(share_des)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE) //传入平台
                    .withTargetUrl(share_url)
                    .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                    .share();
        }

    }

    /**
     * Builds the token request. The device id is the MD5 of the raw device id plus "#". pass is
     * the MD5 of that id, the version name and the timestamp in seconds, joined, XOR-masked and
     * Base64-encoded. The reply arrives at mHandler as 1015.
     */
    public void requestToken() {
        // Local clock shifted by the stored "timedelay" offset and converted to seconds, so the
        // timestamps follow the server's notion of time.
        Long timestamps = (System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000;
        String deviceId = Md5Util.md5(DeviceInfo.getDeviceId(this) + "#");
        String pass = Md5Util.md5(deviceId) + DeviceInfo.getVersionName(this) + timestamps;
        pass = new String(Base64.encode(xorCipher(pass.getBytes(), "YOUR_SIGNATURE_KEY".getBytes()), Base64.DEFAULT));
        RedPacketApi.getInstance().requestToken(mHandler, 1015, deviceId, pass);
    }

    /**
     * XORs each byte with the key repeated cyclically; a 5-byte content and a 2-byte key use
     * key[0], key[1], key[0], key[1], key[0]. Applying it twice with the same key restores the
     * input. The key must be non-empty, since i % klen throws ArithmeticException for length 0.
     */
    private byte[] xorCipher(byte[] content, byte[] key) {
        int klen = key.length;
        byte[] data = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            data[i] = (byte)(content[i] ^ key[i % klen]);
        }
        return data;
    }


    /**
     * First refreshes the token if needed, then, on every resume after the first, settles a
     * pending direct timeline share.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes 15 minutes (900 seconds) before expiry. Example: with a timeout of 100000, a
        // refresh is requested once the adjusted time passes 99100 seconds.
        if (((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000) > MyApplication.getLong("timeout") - 15 * 60) {
            requestToken();
            Log.i("handerToken", "handerToken yes");
        }
        if (firstResume) {
            firstResume = false;
        } else {
            // Returning more than 3200 ms after the launch counts as a completed share: the step
            // advances and notifyShare is sent. A quicker return is treated as abandoned, and the
            // screen closes with no reward.
            if (shareStartTime != 0 && System.currentTimeMillis() - shareStartTime > 3200) {
                if (step > 8) {
                    MyApplication.setInt("shareType", 0);
                } else {
                    step++;
                    MyApplication.setInt("shareType", step);
                }
                Long timestamps = (System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000;
                final String deviceId = Md5Util.md5(DeviceInfo.getDeviceId(this) + "#");
                String pass = Md5Util.md5(timestamps + "YOUR_SIGN_SALT");
                // The signed fields are "1", the hashed device id, the amount, wxname, the
                // timestamp and the version name. They are sorted lexicographically, concatenated,
                // suffixed with ".sign" and the stored token, then passed through SignUtil.sign;
                // values "b", "1", "a" would join as "1ab". wxname must be non-null, since
                // Arrays.sort compares every entry.
                String[] parameters = new String[]{"1",
                        deviceId,
                        String.valueOf(hbNum),
                        wxname,
                        timestamps + "",
                        String.valueOf(DeviceInfo.getVersionName(this))};
                Arrays.sort(parameters);
                String orgSignStr = "";
                for (String par : parameters) {
                    orgSignStr += par;
                }
                orgSignStr += ".sign" + MyApplication.getString("token");
                orgSignStr = SignUtil.sign(orgSignStr);
                RedPacketApi.getInstance().notifyShare(mHandler, 1011, deviceId, hbNum + "", wxname, timestamps + "",
                        String.valueOf(DeviceInfo.getVersionName(this)), orgSignStr);
                // Cleared so a later resume cannot report the same share twice.
                shareStartTime = 0;
            } else if (shareStartTime != 0) {
                shareStartTime = 0;
                finish();
            }
        }
    }

    /**
     * Forwards activity results to UMShareAPI so the SDK shares started in onClick and sharePoster
     * can finish and call umShareListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param headUrl 自己的头像地址
     * @param url 二维码里面的内容
     * @param payAmount 需要支付的金额
     * @param recName 对方的名字
     */
    private void showQrCode(String headUrl, final String url, int payAmount, String recName) {

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // The poster layout is inflated without a parent and is never attached here; it is only
        // filled in and later captured into a bitmap.
        View view = mInflater.inflate(R.layout.ewm_layout, null);
        ((TextView) view.findViewById(R.id.tv_name)).setText(recName);
        ((TextView) view.findViewById(R.id.tv_point)).setText(MoneyFormatUtil.formatCentsAsYuan(payAmount));
        final ImageView imgEwm = (ImageView) view.findViewById(R.id.img_ew);
        final ImageView imgWx = (ImageView) view.findViewById(R.id.img_tou);

        Bitmap bitmap = null;
        try {
            // Encodes url as a 1000 by 1000 QR image. Any failure leaves bitmap null, which skips
            // the poster and reopens the share gate.
            bitmap = QrCodeUtil.createQrCode(url, 1000, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {

            imgEwm.setImageBitmap(bitmap);
            // Loads the avatar with a circle transform. Only once it is ready is the whole poster
            // captured at 720 by 1211 and saved as myQRCode3.jpg, whose path becomes "picPath" for
            // sharePoster. Both listener methods return false so Glide still handles the result
            // for imgWx.
            Glide.with(this)
                    .load(headUrl)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            isAdReady = true;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
                            Log.i("Glide", "onResourceReady");
                            Log.i("Glide", "onResourceReady" + (resource == null) + "");
                            imgWx.setImageDrawable(resource);

                            // 头像加载好后把整个二维码布局保存成图片，供分享海报使用
                            Bitmap cardBitmap = ScreenshotUtil.captureView(view, 720, 1211);
                            if(cardBitmap != null){
                                // A null save leaves "picPath" empty, so sharePoster later uses
                                // the link share instead.
                                File resultFile = RedPacketUtils.saveBitmap("myQRCode3.jpg","fire_pic", cardBitmap, 100, true);
                                if(resultFile != null){
                                    MyApplication.setString("picPath", resultFile.getAbsolutePath());
                                }
                            }
                            isAdReady = true;
                            return false;
                        }
                    })
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircleTransform(this))
                    .into(imgWx);
        } else {
            isAdReady = true;
        }

    }

    /**
     * Picks the share style for the current step. A type-2 tap while the poster is still rendering
     * does nothing, as does any table value other than 0 to 3.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_ling:
                if (AppConfig.STEP_TABLE[step] == 0) {
                    UMImage thumb = new UMImage(this, share_pic);
                    new ShareAction(this).withText(share_des)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE) //传入平台
                            .withTargetUrl(share_url)
                            .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                            .share();
                } else if (AppConfig.STEP_TABLE[step] == 1) {
                    // Type 1 shares to QZONE and links to downloadUrl rather than share_url.
                    UMImage thumb = new UMImage(this, share_pic);
                    new ShareAction(this).withText(share_des)
                            .setPlatform(SHARE_MEDIA.QZONE) //传入平台
                            .withTargetUrl(downloadUrl)
                            .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                            .share();
                } else if (AppConfig.STEP_TABLE[step] == 2) {
                    if (isAdReady) {
                        sharePoster();
                    }
                } else if (AppConfig.STEP_TABLE[step] == 3) {
                    UMImage thumb = new UMImage(this, share_pic);
                    new ShareAction(this).withText(share_des)
                            .setPlatform(SHARE_MEDIA.WEIXIN) //传入平台
                            .withTargetUrl(share_url)
                            .withTitle(share_title).withMedia(thumb).setCallback(umShareListener)
                            .share();
                }
                break;
        }
    }

    /**
     * Receives the outcome of every SDK share. Success advances the step and sends the same signed
     * notifyShare as onResume, except that the version code replaces the version name. The 1011
     * reply then finishes this screen.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.i("umShareListener", step + "分享成功啦");
            if (step > 8) {
                MyApplication.setInt("shareType", 0);
            } else {
                step++;
                MyApplication.setInt("shareType", step);
            }
            Long timestamps = (System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000;
            final String deviceId = Md5Util.md5(DeviceInfo.getDeviceId(Tip4Activity.this) + "#");
            String pass = Md5Util.md5(timestamps + "YOUR_SIGN_SALT");
            String[] parameters = new String[]{"1",
                    deviceId,
                    String.valueOf(hbNum),
                    wxname,
                    timestamps + "",
                    String.valueOf(DeviceInfo.getVersionCode(Tip4Activity.this))};
            Arrays.sort(parameters);
            String orgSignStr = "";
            for (String par : parameters) {
                orgSignStr += par;
            }

            orgSignStr += ".sign" + MyApplication.getString("token");
            orgSignStr = SignUtil.sign(orgSignStr);
            RedPacketApi.getInstance().notifyShare(mHandler, 1011, deviceId,
                    hbNum + "", wxname, timestamps + "", String.valueOf(DeviceInfo.getVersionCode(Tip4Activity.this)), orgSignStr);
        }

        // A failed share still advances the step, so the next attempt uses the next style, and
        // then the screen closes.
        @Override
        public void onError(SHARE_MEDIA platform, Throwable throwable) {
            Toast.makeText(Tip4Activity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (step > 8) {
                MyApplication.setInt("shareType", 0);
            } else {
                step++;
                MyApplication.setInt("shareType", step);
            }
            finish();
        }

        // Cancelling closes the screen without advancing the step or sending anything.
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            finish();
        }
    };

    /**
     * Releases the banner ad if it still exists; the listener and onKeyDown null the field after
     * destroying it, so it is not destroyed twice.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * The first back press dismisses a live banner ad and keeps the screen open; back closes the
     * activity only when no ad remains.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("KeyEvent", "KeyEvent");
            if (adView != null) {
                adView.destroy();
                adView = null;
            } else {
                finish();
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }
}
