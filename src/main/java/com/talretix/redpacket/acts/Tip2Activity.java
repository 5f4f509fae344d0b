/*
 * Runs one share-for-reward step: it shows the amount from hb_num and picks a share style from
 * AppConfig.STEP_TABLE, indexed by the stored shareType. On success it signs and sends a
 * notifyShare request, and the reply arrives in resultHandler. A reply with code 0 adds hbNum to
 * the stored user_score_u, broadcasts com.share.succ and moves on to Tip3Activity. Failure, cancel
 * or a too-short direct share go to Tip4Activity with the same extras. shareType advances after
 * each counted attempt, so the next visit uses the next table entry. onResume keeps the session
 * token fresh through requestToken, whose reply the same handler stores and the signatures then
 * include.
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
import com.talretix.redpacket.AppConfig;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.util.CircleTransform;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.QrCodeUtil;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.util.RedPacketUtils;
import com.talretix.redpacket.util.ScreenshotUtil;
import com.talretix.redpacket.util.SignUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Tip2Activity extends Activity implements View.OnClickListener
{
    TextView pointsView;
    ImageView lingButton;
    String shareTitle;
    String shareDes;
    String sharePic;
    String shareUrl;
    int shareId;
    String wxName;
    String downloadUrl;

    /**
     * Cleared in onCreate while the QR card picture is being built, and set back by showQrCode
     * when that finishes or fails. While it is false, a click in the picture step does nothing.
     */
    private boolean canShareImage = true;
    /**
     * Index into AppConfig.STEP_TABLE, loaded from storage in onCreate. Each counted attempt
     * stores it incremented, wrapping from 9 or more back to 0; for example, 8 is stored as 9 and
     * 9 as 0.
     */
    private int shareType = 0;
    /**
     * Set only when shareImage starts the direct picture share, which gives no callback. onResume
     * uses it to judge the return and then resets it to 0.
     */
    private long shareStartTime = 0;
    private static SHARE_MEDIA[] sharePlatforms = new SHARE_MEDIA[] {SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ};

    /**
     * Receives the server replies. msg.arg1 tells which request answered (1011 for notifyShare,
     * 1015 for requestToken), and msg.obj holds the raw JSON text.
     */
    private Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.arg1)
            {
            case 1011:
            {
                // An empty body is reported as a network problem and nothing is credited.
                if (!TextUtils.isEmpty((String)msg.obj))
                {
                    Log.i("GETSHAREHONG", (String)msg.obj);
                    try
                    {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("msg");
                        if (code == 0)
                        {
                            // shareId is -1 when the intent carried no id, so only a real id has
                            // its stored _upShareInfo entry cleared.
                            if (shareId != -1)
                            {
                                MyApplication.setString(shareId + "_upShareInfo", "");
                            }
                            // The balance is also kept locally. The stored user_score_u grows by
                            // hbNum; for example, 120 plus 50 gives 170.
                            int oldUserScore = MyApplication.getInt("user_score_u");
                            MyApplication.setInt("user_score_u", oldUserScore + hbNum);
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.share.succ");
                            doneIntent.putExtra("id", shareId);
                            // Listeners for com.share.succ learn which share id finished. This
                            // screen then closes, and Tip3Activity shows the same amount.
                            sendBroadcast(doneIntent);
                            finish();
                            Intent intent = new Intent(Tip2Activity.this, Tip3Activity.class);
                            intent.putExtra("hb_num", hbNum);
                            startActivity(intent);

                        }
                        else
                        {
                            // A non-zero code only shows the server's msg, so the user stays on
                            // this screen and can tap again.
                            if (!TextUtils.isEmpty(message))
                            {
                                Toast.makeText(Tip2Activity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    Toast.makeText(Tip2Activity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1015:
            {
                if (!TextUtils.isEmpty((String)msg.obj))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject((String)msg.obj);
                        int code = jsonObject.getInt("code");
                        if (code == 0)
                        {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String token = data.getString("token");
                            long timeout = data.getLong("timeout");
                            // The token and its timeout are stored together, and only for a
                            // non-empty token, so a bad reply keeps the previous pair. onResume
                            // compares this timeout with the corrected clock.
                            if (!TextUtils.isEmpty(token))
                            {
                                MyApplication.setLong("timeout", timeout);
                                MyApplication.setString("token", token);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            }
            }
        }
    };
    
    /**
     * Reward amount from the hb_num extra, shown through MoneyFormatUtil.formatCentsAsYuan and
     * sent in the signed request. A value of 0 closes the screen.
     */
    private int hbNum;
    /**
     * True until the first onResume, which follows onCreate. Later resumes are returns from
     * another screen, such as the share target.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip2);

        pointsView = (TextView) findViewById(R.id.tv_point);
        lingButton = (ImageView) findViewById(R.id.img_ling);

        lingButton.setOnClickListener(this);

        Intent intent = getIntent();
        // -1 marks a missing id, and resultHandler checks for it before clearing stored share
        // info.
        shareId = intent.getIntExtra("id", -1);
        hbNum = intent.getIntExtra("hb_num", 0);
        // With no amount there is nothing to share for, so the screen closes before reading the
        // rest of the extras.
        if (hbNum == 0)
        {
            finish();
            return;
        }
        else
        {
            pointsView.setText(MoneyFormatUtil.formatCentsAsYuan(hbNum));
        }

        shareTitle = intent.getStringExtra("share_title");
        shareDes = intent.getStringExtra("share_des");
        sharePic = intent.getStringExtra("share_pic");
        downloadUrl = intent.getStringExtra("download_url");
        shareUrl = intent.getStringExtra("share_url");
        wxName = intent.getStringExtra("wxname");
        shareType = MyApplication.getInt("shareType");
        // Step 2 shares a generated picture. The old picPath is cleared first so that shareImage
        // cannot pick up an earlier card before showQrCode saves the new one.
        if (AppConfig.STEP_TABLE[shareType] == 2)
        {
            canShareImage = false;
            MyApplication.setString("picPath", "");
            // The avatar URL and name come from storage, and shareUrl is what the QR code encodes.
            showQrCode(MyApplication.getString("wxtxurl"), shareUrl, hbNum, MyApplication.getString("wxname"));
        }
        Log.i("shareType", shareType + "");
    }
    
    /**
     * Shares the saved QR card picture straight to the com.tencent.mm timeline screen. It falls
     * back to the SDK link card on WEIXIN_CIRCLE when no picture path is stored, the file is gone,
     * or starting the activity throws. Only the direct path records shareStartTime, and onResume
     * decides its outcome. The fallbacks report through shareListener like the other steps.
     */
    private void shareImage()
    {
        String picPath = MyApplication.getString("picPath");
        if (!TextUtils.isEmpty(picPath))
        {
            File pic = new File(picPath);
            if (!pic.exists())
            {
                UMImage image = new UMImage(Tip2Activity.this, sharePic);
                new ShareAction(Tip2Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withTargetUrl(shareUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
            }
            else
            {
                try
                {
                    // Stamped before startActivity so that onResume can measure how long the user
                    // was away.
                    shareStartTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // The picture goes as a file Uri, with the title passed in the Kdescription
                    // extra.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
                    intent.putExtra("Kdescription", shareTitle);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    // Any failure to launch, such as the target app being absent, falls back to
                    // the SDK share.
                    UMImage image = new UMImage(Tip2Activity.this, sharePic);
                    new ShareAction(Tip2Activity.this).withText(shareDes)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl(shareUrl)
                        .withTitle(shareTitle)
                        .withMedia(image)
                        .setCallback(shareListener)
                        .share();
                }
            }
        }
        else
        {
            UMImage image = new UMImage(Tip2Activity.this, sharePic);
            new ShareAction(Tip2Activity.this).withText(shareDes)
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .withTargetUrl(shareUrl)
                .withTitle(shareTitle)
                .withMedia(image)
                .setCallback(shareListener)
                .share();
        }
    }

    /**
     * Receives the SDK share outcome for every share except the direct picture path. Success
     * starts the reward request. Failure and cancel hand the full share card to Tip4Activity and
     * close this screen.
     */
    private UMShareListener shareListener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA platform)
        {
            // The step advances before the request, so the next attempt uses the next table entry
            // even if the server rejects this one.
            if (shareType > 8)
            {
                MyApplication.setInt("shareType", 0);
            }
            else
            {
                MyApplication.setInt("shareType", ++shareType);
            }
            // The device id is hashed with a # suffix. requestToken hashes it the same way, so
            // both requests identify the device alike.
            String deviceId = Md5Util.md5(DeviceInfo.getDeviceId(Tip2Activity.this) + "#");
            // Seconds on the server-corrected clock: the stored timedelay milliseconds are added
            // before the integer division. For example, 90,500 ms plus 1,500 gives 92.
            final String curTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);
            Md5Util.md5(curTime + "SIGN_SALT_PLACEHOLDER");
            // Holds the values sent to notifyShare plus a leading "1". Sorting uses String order,
            // so the joined text does not depend on field order; for example, "b", "1", "a" joins
            // as "1ab".
            final String[] sortStr = new String[] {"1",
                    deviceId,
                    String.valueOf(hbNum),
                    wxName,
                    curTime,
                    String.valueOf(DeviceInfo.getVersionName(Tip2Activity.this))};
            // The signature covers the sorted parameters, salted with the session token
            Arrays.sort(sortStr);
            String orgSignStr = "";
            for (String str : sortStr)
            {
                orgSignStr += str;
            }

            // The joined text, followed by ".sign" and the stored token, is what SignUtil.sign
            // receives.
            orgSignStr = SignUtil.sign(orgSignStr + ".sign" + MyApplication.getString("token"));

            // The reply reaches resultHandler with arg1 1011, and a code of 0 credits the reward
            // there.
            RedPacketApi.getInstance().notifyShare(resultHandler, 1011,
                    deviceId, String.valueOf(hbNum), wxName, curTime, String.valueOf(DeviceInfo.getVersionName(Tip2Activity.this)), orgSignStr);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t)
        {
            // A failed share still uses up the step, unlike a cancel, which leaves shareType
            // unchanged.
            Toast.makeText(Tip2Activity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (shareType > 8)
            {
                MyApplication.setInt("shareType", 0);
            }
            else
            {
                MyApplication.setInt("shareType", ++shareType);
            }
            Intent intent = new Intent(Tip2Activity.this, Tip4Activity.class);

            intent.putExtra("id", shareId);
            intent.putExtra("hb_num", hbNum);
            intent.putExtra("share_title", shareTitle);
            intent.putExtra("share_des", shareDes);
            intent.putExtra("share_pic", sharePic);
            intent.putExtra("share_url", shareUrl);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("wxname", wxName);
            startActivity(intent);
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform)
        {
            // Cancel passes the same extras as failure, so Tip4Activity receives the full share
            // card and id.
            Intent intent = new Intent(Tip2Activity.this, Tip4Activity.class);

            intent.putExtra("id", shareId);
            intent.putExtra("hb_num", hbNum);
            intent.putExtra("share_title", shareTitle);
            intent.putExtra("share_des", shareDes);
            intent.putExtra("share_pic", sharePic);
            intent.putExtra("share_url", shareUrl);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("wxname", wxName);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refresh the token when it expires within 15 minutes
        if ( ( ( System.currentTimeMillis() + MyApplication.getLong( "timedelay" ) ) / 1000) > (MyApplication.getLong("timeout") - (15 * 60)) )
        {
            // Example: a stored timeout of 10,000 seconds triggers requestToken once the corrected
            // clock passes 9,100. The reply is stored by resultHandler case 1015.
            requestToken();
            Log.i("handerToken", "handerToken yes");
        }
        // Skipped on the first resume, which only follows onCreate.
        if (!firstResume)
        {
            // Back from the direct WeChat image share: a long enough absence counts as shared
            if (shareStartTime != 0 && System.currentTimeMillis() - shareStartTime > 3200)
            {
                // Same step advance, signing and notifyShare as shareListener.onResult. For
                // example, an absence of 5,000 ms passes the 3,200 ms check.
                if (shareType > 8)
                {
                    MyApplication.setInt("shareType", 0);
                }
                else
                {
                    MyApplication.setInt("shareType", ++shareType);
                }
                String deviceId = Md5Util.md5(DeviceInfo.getDeviceId(Tip2Activity.this) + "#");
                final String curTime = String.valueOf((System.currentTimeMillis() +  MyApplication.getLong( "timedelay" )) / 1000 );
                Md5Util.md5(curTime + "SIGN_SALT_PLACEHOLDER");
                final String[] sortStr = new String[] {"1",
                        deviceId,
                        String.valueOf(hbNum),
                        wxName,
                        curTime,
                        String.valueOf(DeviceInfo.getVersionName(Tip2Activity.this))};
                Arrays.sort(sortStr);
                String orgSignStr = "";
                for (String str : sortStr)
                {
                    orgSignStr += str;
                }

                orgSignStr = SignUtil.sign(orgSignStr + ".sign" + MyApplication.getString("token"));
                RedPacketApi.getInstance().notifyShare(resultHandler, 1011,
                        deviceId, String.valueOf(hbNum), wxName, curTime, String.valueOf(DeviceInfo.getVersionName(Tip2Activity.this)), orgSignStr);
                // Cleared so that a later resume is not judged again against the same share.
                shareStartTime = 0;
            }
            else if (shareStartTime != 0)
            {
                shareStartTime = 0;
                Intent intent = new Intent(Tip2Activity.this, Tip4Activity.class);
                intent.putExtra("id", shareId);
                intent.putExtra("hb_num", hbNum);
                intent.putExtra("share_title", shareTitle);
                intent.putExtra("share_des", shareDes);
                intent.putExtra("share_pic", sharePic);
                intent.putExtra("share_url", shareUrl);
                intent.putExtra("download_url", downloadUrl);
                intent.putExtra("wxname", wxName);
                startActivity(intent);
                finish();
            }
        }
        else
        {
            firstResume = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to UMShareAPI so that the share SDK can complete flows it started from
        // this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds the share card off screen. The inflated view gets the name, the formatted amount and
     * a 1000 by 1000 QR code of url, and Glide then loads the avatar with a circle transform. Only
     * when the avatar is ready is the view captured at 720 by 1211 and saved, and its path stored
     * as picPath for shareImage. Every ending sets canShareImage back to true. If the QR code or
     * the avatar fails, picPath stays empty and the click falls back to the SDK link share.
     */
    private void showQrCode(String headIcon, String url, int point, String name)
    {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater mInflater = LayoutInflater.from(this);
        final View mView = mInflater.inflate(R.layout.ewm_layout, null);
        TextView nameView = (TextView) mView.findViewById(R.id.tv_name);
        nameView.setText(name);
        TextView tvPoint = (TextView) mView.findViewById(R.id.tv_point);
        tvPoint.setText(MoneyFormatUtil.formatCentsAsYuan(point));
        ImageView img = (ImageView)mView.findViewById(R.id.img_ew);
        final ImageView head = (ImageView)mView.findViewById(R.id.img_tou);
        Bitmap bitmap = null;
        try
        {
            bitmap = QrCodeUtil.createQrCode(url, 1000, 1000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (bitmap != null)
        {
            img.setImageBitmap(bitmap);
            // Once the avatar is loaded, render the whole card to a picture for sharing
            Glide.with(this)
            .load(headIcon)
            .listener(new RequestListener<String, GlideDrawable>(){
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                {
                    canShareImage = true;
                    // Returning false lets Glide apply its default failure handling. No picture is
                    // saved.
                    return false;
                }
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                        Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                {
                    Log.i("Glide", "onResourceReady");
                    Log.i("Glide", "onResourceReady" + (resource == null));
                    // The drawable is set by hand before capture because the into target receives
                    // it only after this listener returns.
                    head.setImageDrawable(resource);
                    Bitmap cardBitmap = ScreenshotUtil.captureView(mView, 720, 1211);
                    if (cardBitmap != null)
                    {
                        File file = RedPacketUtils.saveBitmap("myQRCode3.jpg", "fire_pic", cardBitmap, 100, true);
                        if (file != null)
                        {
                            MyApplication.setString("picPath", file.getAbsolutePath());
                        }
                    }
                    canShareImage = true;
                    return false;
                }
            })
            .placeholder(R.mipmap.ic_launcher)
            .transform(new CircleTransform(this))
            .into(head);
        }
        else
        {
            canShareImage = true;
        }
    }

    /**
     * Asks the server for a new session token. The payload joins the MD5 of the hashed device id,
     * the version name and the corrected time in seconds, then XORs the result with key and
     * Base64-encodes it. The reply returns to resultHandler as 1015 and is stored there.
     */
    public void requestToken()
    {
        final String curTime = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);
        String deviceIdMD5 = Md5Util.md5(DeviceInfo.getDeviceId(this) + "#");

        String key = "SIGNING_KEY_PLACEHOLDER";
        String rawStr = Md5Util.md5(deviceIdMD5) + DeviceInfo.getVersionName(this) + curTime;

        byte[] encodeValue = xorBytes(rawStr.getBytes(), key.getBytes());

        // Base64.DEFAULT wraps long output and ends with a newline, so the sent payload includes
        // those line breaks.
        String payload = Base64.encodeToString(encodeValue, Base64.DEFAULT);
        RedPacketApi.getInstance().requestToken(resultHandler, 1015, deviceIdMD5, payload);
    }

    // XORs data with the key repeated over its whole length
    private byte[] xorBytes(byte[] data, byte[] key)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            // For example, with a 3-byte key, data bytes 0, 1, 2 and 3 use key bytes 0, 1, 2 and
            // 0. The result has the data's length.
            result[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return result;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.img_ling:
        {
            // The one button runs the style chosen by AppConfig.STEP_TABLE[shareType]: 0 is a link
            // card on WEIXIN_CIRCLE, 1 is a QZONE card pointing at downloadUrl, 2 is the generated
            // picture once it is ready, and 3 is a WEIXIN card. Any other value makes the click do
            // nothing.
            if (AppConfig.STEP_TABLE[shareType] == 0)
            {
                UMImage image = new UMImage(Tip2Activity.this, sharePic);
                new ShareAction(Tip2Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withTargetUrl(shareUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
            }
            else if (AppConfig.STEP_TABLE[shareType] == 1)
            {
                UMImage image = new UMImage(Tip2Activity.this, sharePic);
                new ShareAction(Tip2Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.QZONE)
                    .withTargetUrl(downloadUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
            }
            else if (AppConfig.STEP_TABLE[shareType] == 2)
            {
                // Until showQrCode finishes, the click is ignored rather than sharing a picture
                // that does not exist yet.
                if (canShareImage)
                {
                    shareImage();
                }
            }
            else if (AppConfig.STEP_TABLE[shareType] == 3)
            {
                UMImage image = new UMImage(Tip2Activity.this, sharePic);
                new ShareAction(Tip2Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .withTargetUrl(shareUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
            }
            break;
        }
        }
    }
}
