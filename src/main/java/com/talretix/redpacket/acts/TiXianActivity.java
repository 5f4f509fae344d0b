/*
 * Withdraws the stored balance to an account the user types in, once that balance reaches the
 * threshold stored under "tixian". The "user_score_u" balance is in cents and is shown on every
 * resume; the threshold is multiplied by 100 before comparing. A tap on exchange checks the
 * balance and both fields, builds a signed request and sends it through RedPacketApi with code
 * 1007. resultHandler reads the JSON reply, deducts the threshold locally on code 0 and shows the
 * server message in TipActivity.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.freewall.DeviceInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.util.SignUtil;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TiXianActivity extends Activity implements View.OnClickListener {

    LinearLayout backLayout;//返回按钮
    TextView titleView, rightView, exchangeButton, balanceView, tixianView;
    private EditText accountEdit, accountNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ti_xian);
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_center);
        rightView = (TextView) findViewById(R.id.tv_right);//收入明细
        balanceView = (TextView) findViewById(R.id.tv_point);
        exchangeButton = (TextView) findViewById(R.id.exchange);
        tixianView = (TextView) findViewById(R.id.tv_tx);
        // A threshold of 0 leaves tv_tx with its layout text.
        if(MyApplication.getInt("tixian")!=0) {
            tixianView.setText(MyApplication.getInt("tixian") + "");
        }
        rightView.setText("收入明细");
        rightView.setVisibility(View.GONE);

        titleView.setText("兑换支付宝");
        accountEdit = (EditText) findViewById(R.id.edit_exchange1);
        accountNameEdit = (EditText) findViewById(R.id.edit_exchange2);
        exchangeButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is re-read on each resume, so a change made on another screen shows here.
        balanceView.setText(MoneyFormatUtil.formatCentsAsYuan(MyApplication.getInt("user_score_u")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exchange://兑换
                // score > tixian*100 - 1 is the same as score >= tixian*100: with tixian 10, a
                // balance of 1000 passes and 999 does not.
                if (MyApplication.getInt("user_score_u") > MyApplication.getInt("tixian") * 100 - 1) {
                    if (TextUtils.isEmpty(accountEdit.getText().toString()) || TextUtils.isEmpty(accountNameEdit.getText().toString())) {
                        Toast.makeText(this, "填写信息不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String rawDeviceId = DeviceInfo.getDeviceId(this);
                    // The raw device id is sent only as the MD5 of the id followed by "#".
                    String deviceId = Md5Util.md5(rawDeviceId + "#");
                    // This gives seconds since the epoch, shifted by the stored "timedelay" in
                    // milliseconds: 10,500 ms now plus a 1,500 ms delay gives "12".
                    String time = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay")) / 1000);
                    Md5Util.md5(time + "YOUR_SIGN_SALT");
                    String versionName = String.valueOf(DeviceInfo.getVersionName(this));
                    String[] arr = {deviceId, time, versionName, accountEdit.getText().toString(), accountNameEdit.getText().toString()};
                    // Sorting makes the signed string independent of argument order: the values
                    // "b2", "a1" and "c3" concatenate as "a1b2c3".
                    Arrays.sort(arr);
                    String result = "";
                    for (String str : arr) {
                        result += str;
                    }

                    // The signature covers the sorted concatenation plus ".sign" and the stored
                    // token, while the request itself carries the fields in their own order.
                    String sign = SignUtil.sign(result + ".sign" + MyApplication.getString("token"));
                    // resultHandler acts only on messages whose arg1 is 1007, the code passed
                    // here.
                    RedPacketApi.getInstance().withdraw(resultHandler, 1007, deviceId, time, versionName, accountEdit.getText().toString(), accountNameEdit.getText().toString(), sign);
                } else {
                    Toast.makeText(this, "余额不足" + MyApplication.getInt("tixian"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 only shows the message, code 0 also deducts the threshold, and any other code
            // shows nothing. A reply without code or msg throws JSONException, which is only
            // printed.
            switch (msg.arg1) {
                case 1007://提现
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        try {
                            JSONObject jo = new JSONObject((String) msg.obj);
                            int code = jo.getInt("code");
                            String message = jo.getString("msg");
                            if (code == 1) {
                                if (!TextUtils.isEmpty(message)) {
                                    Intent intent = new Intent(TiXianActivity.this, TipActivity.class);
                                    intent.putExtra("ts", message);
                                    startActivity(intent);
                                }
                            } else if (code == 0) {
                                int score = MyApplication.getInt("user_score_u");
                                // The threshold is checked again against the current balance: 1250
                                // with tixian 10 leaves 250. A balance below 1000 is left
                                // untouched, but the message is still shown.
                                if (score > MyApplication.getInt("tixian") * 100 - 1) {
                                    int remaining = score - MyApplication.getInt("tixian") * 100;
                                    MyApplication.setInt("user_score_u", remaining);
                                    balanceView.setText(MoneyFormatUtil.formatCentsAsYuan(remaining));
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    Intent intent = new Intent(TiXianActivity.this, TipActivity.class);
                                    intent.putExtra("ts", message);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null or empty reply is reported as a network problem.
                        Toast.makeText(TiXianActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };
}
