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
        if(MyApplication.getInt("tixian") != 0){
            insufficientText = "余额不足"+ MyApplication.getInt("tixian");
        }

        pointsText.setText(MoneyFormatUtil.formatCentsAsYuan(MyApplication.getInt("user_score_u")));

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
        cyclePager.setInterval(5 * 1000);
    }

    @Override
    public void onClick(View v) {
        int userpoints;
        switch (v.getId()){
            case R.id.img_exchange:
                userpoints = MyApplication.getInt("user_score_u");
                    String s1 = DeviceInfo.getDeviceId(this);
                    s1 = s1 + "#";
                    String shebeima = Md5Util.md5(s1);
                    String tizhen = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000);
                    String signed = Md5Util.md5(tizhen+"SIGN_SALT_PLACEHOLDER");
                    String userid = "";
                    String[] array = {shebeima,tizhen,String.valueOf(DeviceInfo.getVersionName(this))};
                    Arrays.sort(array);
                    for(String s:array){
                        userid += s;
                    }

                    String shengcheng = ".sign";
                    String shengchengneirong = userid + shengcheng+MyApplication.getString("token");

                    String sessionsign = SignUtil.sign(shengchengneirong);

                    RedPacketApi.getInstance().getMyWithdraw(handler,1007,shebeima,tizhen,String.valueOf(DeviceInfo.getVersionName(this)),sessionsign);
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

    private List<ImageView> bannerViews = new ArrayList<>();
    private CycleViewPager.BannerClickListener bannerListener = new CycleViewPager.BannerClickListener() {
        @Override
        public void onBannerClick(BannerItem item, int position, View imageView) {
            if (cyclePager.isCycle()) {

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

        long biaozhun = (System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000;
        long jindu = MyApplication.getLong("timeout");

        if(biaozhun > (jindu - 800)){
            refreshToken();
            android.util.Log.i("handerToken","handerToken yes");

        }

    }
    public void refreshToken(){

        String timeStamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000);
        String miyao = Md5Util.md5(DeviceInfo.getDeviceId(this)+"#");
        String appva = String.valueOf(DeviceInfo.getVersionName(this));
        String gongyao = "TOKEN_KEY_PLACEHOLDER";

        String shuju = Md5Util.md5(miyao) + appva + timeStamp;
        byte[] signed = xorEncrypt(shuju.getBytes(),gongyao.getBytes());

        String singed64 = android.util.Base64.encodeToString(signed, Base64.DEFAULT);

        RedPacketApi.getInstance().requestToken(handler,1015,miyao,singed64);

    }
    private byte[] xorEncrypt(byte[] shuju, byte[] miyao){

        byte[] array = new byte[shuju.length];
        for(int i=0;i<shuju.length;i++){

            int a = (int)(shuju[i]);
            int b = (int)(miyao[i%miyao.length]);
            int index = a ^ b;

            array[i] = (byte)index;
        }

        return array;
    }

}
