/*
 * Hosts two task fragments in a ViewPager under two text tabs, with a thin indicator bar that
 * slides under the tabs as the pager scrolls. Tapping a tab only moves the pager, and page
 * selection recolors the tabs, so the pager alone decides which tab is active. onResume refreshes
 * the session token when the stored timeout is within 900 seconds, using an XOR-and-Base64
 * request. Its own handler stores the reply.
 */
package com.talretix.redpacket.acts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.TabPagerAdapter;
import com.talretix.redpacket.fragment.RedPacketTaskFragment;
import com.talretix.redpacket.fragment.TaskListFragment;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.RedPacketApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Task2Activity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    LinearLayout backLayout;
    TextView centerTitle;
    TextView rightText;

    LinearLayout indicatorLayout;

    /**
     * A single params object is changed on every scroll and applied again, so the bar's size stays
     * fixed and only its left margin changes.
     */
    RelativeLayout.LayoutParams indicatorParams;
    int screenWidth;
    float indicatorHeight;
    int indicatorMargin;
    float density;

    private TabPagerAdapter pagerAdapter;
    private List<Fragment> fragments;
    TaskListFragment firstFragment;
    RedPacketTaskFragment secondFragment;

    private ViewPager pager;
    private TextView tab1,tab2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task2);

        backLayout = (LinearLayout)findViewById(R.id.back);
        rightText = (TextView)findViewById(R.id.tv_right);
        backLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Task2Activity.this.finish();
            }
        });

        centerTitle = (TextView)findViewById(R.id.tv_center);

        centerTitle.setText("应用红包");
        rightText.setVisibility(View.GONE);

        tab1 = (TextView)findViewById(R.id.txt_tab1);
        tab2 = (TextView)findViewById(R.id.txt_tab2);

        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);

        // The starting colors match page 0, which the pager shows first.
        tab1.setTextColor(getResources().getColor(R.color.main_color));
        tab2.setTextColor(getResources().getColor(R.color.main_black));


        fragments = new ArrayList<>();

        pager = (ViewPager)findViewById(R.id.mViewPager);

        firstFragment = new TaskListFragment();
        secondFragment = new RedPacketTaskFragment();

        fragments.add(firstFragment);
        fragments.add(secondFragment);

        // The order in the list sets the page indexes: 0 is the TaskListFragment and 1 is the
        // RedPacketTaskFragment, matching the tab handling in onClick and onPageSelected.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),fragments);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        int height = dm.heightPixels;
        density = dm.density;
        // The margin is 20 dp and the height 1 dp, converted to pixels. For example, density 3
        // gives a 60 px margin and a 3 px height. On a 1080 px screen the bar is 540 - 120 = 420
        // px wide, which is half the screen less a margin on each side.
        indicatorMargin = (int) (density * 20);
        indicatorHeight = density * 1;
        indicatorParams = new RelativeLayout.LayoutParams(
                screenWidth / 2 - indicatorMargin * 2, (int) indicatorHeight);
        indicatorParams.leftMargin = indicatorMargin;

        indicatorLayout = (LinearLayout)findViewById(R.id.ll_qiehuan);
        indicatorLayout.setLayoutParams(indicatorParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The left margin is half a screen per whole page, plus half the dragged pixels, plus the
        // margin. With width 1080 and margin 60: page 0 dragged 400 px gives 0 + 200 + 60 = 260,
        // and page 1 at rest gives 540 + 0 + 60 = 600.
        int margin = screenWidth * position / 2 + positionOffsetPixels / 2 + indicatorMargin;
        // setMargins also sets the top, right and bottom margins to 0 each time.
        indicatorParams.setMargins(margin, 0, 0, 0);
        indicatorLayout.setLayoutParams(indicatorParams);
    }

    @Override
    public void onPageSelected(int index) {
        // Any index other than 0 is treated as the second tab.
        if(index == 0){
            tab1.setTextColor(getResources().getColor(R.color.main_color));
            tab2.setTextColor(getResources().getColor(R.color.main_black));
        }else{
            tab2.setTextColor(getResources().getColor(R.color.main_color));
            tab1.setTextColor(getResources().getColor(R.color.main_black));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_tab1:
                // The page-change callbacks then move the indicator and recolor the tabs, so no
                // tab state is set here.
                pager.setCurrentItem(0);
                break;
            case R.id.txt_tab2:
                pager.setCurrentItem(1);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        long now = (System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000;
        long timeout = MyApplication.getLong("timeout");

        // Both values are in seconds. With a stored timeout of 10,000, a refresh is sent once now
        // passes 9,100, and again on every resume until a new timeout is saved.
        if(now > (timeout - 900)){
            refreshToken();
            android.util.Log.i("handerToken","handerToken yes");

        }

    }
    public void refreshToken(){

        String timeStamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/1000);
        String sid = Md5Util.md5(DeviceInfo.getDeviceId(this)+"#");
        String versionName = String.valueOf(DeviceInfo.getVersionName(this));
        String key = "TOKEN_KEY_PLACEHOLDER";

        // The plain text is MD5(sid) followed by the version name and the seconds timestamp. It is
        // XORed with the fixed key bytes and then Base64-encoded, and the reply goes to
        // tokenHandler.
        String plain = Md5Util.md5(sid) + versionName + timeStamp;
        byte[] encrypted = xorEncrypt(plain.getBytes(),key.getBytes());

        String payload = android.util.Base64.encodeToString(encrypted, Base64.DEFAULT);

        RedPacketApi.getInstance().requestToken(tokenHandler,1015,sid,payload);

    }
    /**
     * The key repeats in a cycle over the data using i % key.length, so the key must be non-empty.
     * The output has the same length as the input.
     */
    private byte[] xorEncrypt(byte[] data, byte[] key){

        byte[] result = new byte[data.length];
        for(int i=0;i<data.length;i++){

            int dataByte = data[i];
            int keyByte = key[i%key.length];
            int xored = dataByte ^ keyByte;

            result[i] = (byte)xored;
        }

        return result;
    }
    /**
     * Handles only code 1015. Token and timeout are stored only when the reply has code 0 and a
     * non-empty token. An empty body, any other code or a JSON error changes nothing and shows no
     * message.
     */
    private android.os.Handler tokenHandler = new android.os.Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.arg1){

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
}
