/*
 * Withdrawal screen. It shows the stored balance, loads banner images into a cycling pager, and,
 * when the exchange image is tapped, sends a signed withdrawal check whose reply opens either a
 * tip screen or the withdrawal screen. All server replies come back through one Handler, switched
 * on msg.arg1: 1006 for banners, 1007 for the check and 1015 for a token refresh. onResume
 * refreshes the session token when the clock is near its stored timeout. The token stored by the
 * 1015 reply is later mixed into the withdrawal signature.
 */
package com.talretix.redpacket.acts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.model.BannerItem;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.util.SignUtil;
import com.talretix.redpacket.views.cycleviewpager.BannerFactory;
import com.talretix.redpacket.views.cycleviewpager.CycleViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Activity implements View.OnClickListener {

    LinearLayout backLayout;
    TextView centerTitle;
    TextView rightText;
    TextView pointsText;
    ImageView exchangeImage;

    private CycleViewPager cyclePager;
    private List<BannerItem> bannerItems;
    String insufficientText = "余额不足688";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);

        backLayout = (LinearLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ExchangeActivity.this.finish();
            }
        });
        centerTitle = (TextView)findViewById(R.id.tv_center);
        pointsText = (TextView)findViewById(R.id.tv_point);

        exchangeImage = (ImageView)findViewById(R.id.img_exchange);
        exchangeImage.setOnClickListener(this);

        rightText   = (TextView)findViewById(R.id.tv_right);
        rightText.setOnClickListener(this);

        bannerItems = new LinkedList<>();

        centerTitle.setText("提现");
        rightText.setText("收入明细");
        // The default text is kept when the stored tixian value is 0; any other value replaces the
        // number.
        if(MyApplication.getInt("tixian") != 0){
            insufficientText = "余额不足"+ MyApplication.getInt("tixian");
        }

        // The balance is read from the stored user_score_u value, not fetched, so it shows
        // whatever was last saved.
        pointsText.setText(MoneyFormatUtil.formatCentsAsYuan(MyApplication.getInt("user_score_u")));

        // The pager is built only after the 1006 reply arrives with at least one item.
        RedPacketApi.getInstance().getBanner(handler,1006);
    }


    @SuppressLint("NewApi")
    private void initBanner(){
        cyclePager = (CycleViewPager) getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);

        // 首尾各多加一张，用于循环滚动
        bannerViews.add(BannerFactory.createImageView(ExchangeActivity.this,bannerItems.get(bannerItems.size()-1).getPic()));

        for (int i=0;i<bannerItems.size();i++){
            bannerViews.add(BannerFactory.createImageView(ExchangeActivity.this,bannerItems.get(i).getPic()));
        }

        bannerViews.add(BannerFactory.createImageView(ExchangeActivity.this,bannerItems.get(0).getPic()));



        cyclePager.setCycle(true);

        cyclePager.setData(bannerViews, bannerItems, bannerListener);
        cyclePager.setAutoPlay(true);
        // The interval is in milliseconds, so the banner advances every 5 seconds.
        cyclePager.setInterval(5 * 1000);
    }

    @Override
    public void onClick(View v) {
        int userpoints;
        switch (v.getId()){
            case R.id.img_exchange:
                userpoints = MyApplication.getInt("user_score_u");
                    // The device id gets "#" appended and is then MD5-hashed, which is the same
                    // sid form that refreshToken builds.
                    String rawDeviceId = DeviceInfo.getDeviceId(this);
                    rawDeviceId = rawDeviceId + "#";
                    String deviceId = Md5Util.md5(rawDeviceId);
                    // This timestamp is in seconds of the offset-adjusted clock.
                    String timestamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000);
                    String signed = Md5Util.md5(timestamp+"SIGN_SALT_PLACEHOLDER");
                    String sortStr = "";
                    // The three values are sorted with String order and joined, so the signed text
                    // does not depend on argument order. For example, "b1", "a2" and "3.0" join as
                    // "3.0a2b1", because digits sort before letters.
                    String[] array = {deviceId,timestamp,String.valueOf(DeviceInfo.getVersionName(this))};
                    Arrays.sort(array);
                    for(String s:array){
                        sortStr += s;
                    }

                    // The token stored by the 1015 reply is appended after ".sign", so the
                    // signature changes whenever the token is refreshed.
                    String orgSignStr = sortStr + ".sign"+MyApplication.getString("token");

                    String sessionsign = SignUtil.sign(orgSignStr);

                    RedPacketApi.getInstance().getMyWithdraw(handler,1007,deviceId,timestamp,String.valueOf(DeviceInfo.getVersionName(this)),sessionsign);
                break;
            case R.id.tv_right:
                startActivity(new Intent(this,EarnDetailActivity.class));
                break;
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1){
                // The banner reply is a bare JSON array. A missing image_url, tz_url or image_name
                // key throws, which stops the loop and skips initBanner, while items added before
                // that entry stay in the list.
                case 1006:  //banner数据获取
                    if(!TextUtils.isEmpty((String) msg.obj)){
                        try{
                            JSONArray array = new JSONArray((String)msg.obj);
                            if(array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    JSONObject object = array.getJSONObject(i);
                                    BannerItem item = new BannerItem();
                                    item.setPic(object.getString("image_url"));
                                    item.setUrl(object.getString("tz_url"));
                                    item.setTitle(object.getString("image_name"));
                                    bannerItems.add(item);
                                }

                                initBanner();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }else{
                        Toast.makeText(ExchangeActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1007:  //用户兑换检测
                    if(!TextUtils.isEmpty((String)msg.obj)){

                        try{

                            JSONObject data = new JSONObject((String)msg.obj);
                            int code = data.getInt("code");
                            String msgData = data.getString("msg");

                            // With code 1, a non-empty msg is shown in TipActivity under "ts", and
                            // an empty msg does nothing. Code 0 opens TiXianActivity and finishes
                            // this screen, so Back does not return here. Other codes are ignored.
                            if(code == 1){
                                if(!TextUtils.isEmpty(msgData)){
                                    Intent intent = new Intent(ExchangeActivity.this,TipActivity.class);
                                    intent.putExtra("ts",msgData);
                                    startActivity(intent);
                                }
                            }else if(code == 0){
                                Intent intent = new Intent(ExchangeActivity.this,TiXianActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }else{
                        Toast.makeText(ExchangeActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1015://令牌请求
                    if(!TextUtils.isEmpty((String)msg.obj)){
                        try{
                            JSONObject dataObject = new JSONObject((String)msg.obj);
                            int code = dataObject.getInt("code");

                            // Only code 0 with a non-empty token updates storage. Timeout and
                            // token are saved together, so onResume's check and the withdrawal
                            // signature refer to the same session. Any other reply is dropped
                            // without a message.
                            if(code == 0){
                                JSONObject dataContent = dataObject.getJSONObject("data");
                                String token = dataContent.getString("token");
                                long timeout = dataContent.getLong("timeout");

                                if(!TextUtils.isEmpty(token)){
                                    MyApplication.setLong("timeout",timeout);
                                    MyApplication.setString("token",token);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }

                    break;

            }
        }
    };

    /**
     * Initialized when the activity is built, before any handler callback can reach initBanner.
     */
    private List<ImageView> bannerViews = new ArrayList<>();
    private CycleViewPager.BannerClickListener bannerListener = new CycleViewPager.BannerClickListener() {
        @Override
        public void onBannerClick(BannerItem item, int position, View imageView) {
            if (cyclePager.isCycle()) {

                // position is shifted down by one to skip the leading copy that initBanner adds;
                // for example, position 1 maps to bannerItems index 0.
                if(!TextUtils.isEmpty(bannerItems.get(position-1).getUrl())){
                    Intent intent = new Intent(ExchangeActivity.this,WebViewActivity.class);
                    intent.putExtra("name",bannerItems.get(position-1).getTitle());
                    intent.putExtra("url",bannerItems.get(position-1).getUrl());
                    startActivity(intent);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Both values are in seconds. With a stored timeout of 10,000, a refresh is sent once now
        // passes 9,200, and again on every resume until a new timeout is saved.
        long now = (System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000;
        long timeout = MyApplication.getLong("timeout");

        if(now > (timeout - 800)){
            refreshToken();
            android.util.Log.i("handerToken","handerToken yes");

        }

    }
    /**
     * The reply arrives as 1015 on the shared handler, which stores the new token and timeout.
     */
    public void refreshToken(){

        String timeStamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000);
        String sid = Md5Util.md5(DeviceInfo.getDeviceId(this)+"#");
        String versionName = String.valueOf(DeviceInfo.getVersionName(this));
        String key = "TOKEN_KEY_PLACEHOLDER";

        // The plain text is MD5(sid) followed by the version name and the seconds timestamp. It is
        // XORed with the fixed key bytes and then Base64-encoded.
        String plain = Md5Util.md5(sid) + versionName + timeStamp;
        // String.getBytes with no argument uses the platform default charset, which is UTF-8 on
        // Android.
        byte[] encrypted = xorEncrypt(plain.getBytes(),key.getBytes());

        // Base64.DEFAULT adds a line break every 76 output characters and a trailing newline, so
        // the payload is sent with those characters.
        String payload = android.util.Base64.encodeToString(encrypted, Base64.DEFAULT);

        RedPacketApi.getInstance().requestToken(handler,1015,sid,payload);

    }
    /**
     * The key repeats in a cycle: byte i is XORed with key[i % key.length], so a 3-byte key covers
     * indexes 0, 1 and 2, then starts again at index 3. The key must be non-empty, because i % 0
     * throws ArithmeticException. Applying the method again with the same key restores the input.
     */
    private byte[] xorEncrypt(byte[] data, byte[] key){

        byte[] result = new byte[data.length];
        for(int i=0;i<data.length;i++){

            int dataByte = data[i];
            int keyByte = key[i%key.length];
            int xored = dataByte ^ keyByte;

            // The cast keeps only the low 8 bits, so the sign extension of negative bytes in the
            // int has no effect on the result.
            result[i] = (byte)xored;
        }

        return result;
    }

}
