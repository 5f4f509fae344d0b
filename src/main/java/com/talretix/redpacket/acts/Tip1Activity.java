/*
 * Shows two buttons that share the same link card through the Umeng ShareAction builder, one to
 * WEIXIN and one to WEIXIN_CIRCLE. onCreate reads the card's title, description, picture and link
 * from the launching intent and wires both layouts to onClick. Every share reports back only
 * through shareListener, which shows a toast and changes nothing else.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talretix.redpacket.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class Tip1Activity extends Activity implements View.OnClickListener
{
    LinearLayout weChatLayout, circleLayout;
    private int hbNum;
    String shareTitle;
    String shareDes;
    String sharePic;
    String shareUrl;

    /**
     * Used by both buttons. Its callbacks only toast success, failure or cancel, so no count or
     * reward is kept on this screen.
     */
    private UMShareListener shareListener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA platform)
        {
            Toast.makeText(Tip1Activity.this, " 分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t)
        {
            Toast.makeText(Tip1Activity.this, " 分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform)
        {
            Toast.makeText(Tip1Activity.this, " 分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip1);
        weChatLayout = (LinearLayout)findViewById(R.id.linear1);
        circleLayout = (LinearLayout)findViewById(R.id.linear2);
        weChatLayout.setOnClickListener(this);
        circleLayout.setOnClickListener(this);
        Intent intent = getIntent();
        // An hb_num of 0, including a missing extra, closes the screen. finish() only schedules
        // that, so the extras below are still read.
        hbNum = intent.getIntExtra("hb_num", 0);
        if (hbNum == 0)
        {
            finish();
        }
        shareTitle = intent.getStringExtra("share_title");
        shareDes = intent.getStringExtra("share_des");
        sharePic = intent.getStringExtra("share_pic");
        shareUrl = intent.getStringExtra("share_url");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.linear1:
            {
                // The image and card are rebuilt on every click from the fields set in onCreate,
                // so the two cases differ only in the SHARE_MEDIA target.
                UMImage image = new UMImage(this, sharePic);
                new ShareAction(Tip1Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .withTargetUrl(shareUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
                break;
            }
        case R.id.linear2:
            {
                UMImage image = new UMImage(this, sharePic);
                new ShareAction(Tip1Activity.this).withText(shareDes)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withTargetUrl(shareUrl)
                    .withTitle(shareTitle)
                    .withMedia(image)
                    .setCallback(shareListener)
                    .share();
                break;
            }
        }
    }
}
