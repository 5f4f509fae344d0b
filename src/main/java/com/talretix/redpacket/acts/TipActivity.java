/*
 * Displays a single tip message passed in the "ts" extra and closes when the claim image is
 * tapped.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretix.redpacket.R;
import com.qq.e.ads.interstitial.InterstitialAD;

public class TipActivity extends Activity {

    private int mode;
    String tipText;

    InterstitialAD iad;
    TextView point;
    ImageView ling;
    int count;

    String title;
    String desc;
    String pic;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);
        point = (TextView) findViewById(R.id.tv_point);
        ling = (ImageView) findViewById(R.id.img_ling);
        ling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or empty tip leaves nothing to show, so the activity ends instead of
        // displaying a blank message.
        tipText = getIntent().getStringExtra("ts");

        if (!TextUtils.isEmpty(tipText)) {
            point.setText(tipText);
        } else {
            finish();
        }

    }



}
