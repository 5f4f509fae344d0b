/*
 * Shows the amount just credited, from hb_num, and starts a TMItTm ad with loadAd(3780). The close
 * image finishes the screen at once. Back first dismisses the ad and only finishes once no ad is
 * held. The ad listener drops the ad when it fails to load or its close is tapped, so the next
 * Back leaves. onDestroy releases any ad still held.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.ta.sdk.TMItTm;
import com.db.ta.sdk.TmListener;
import com.talretix.redpacket.R;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.qq.e.ads.interstitial.InterstitialAD;

public class Tip3Activity extends Activity
{
	/**
	 * Non-null while the ad is loading or showing, and set to null wherever it is destroyed.
	 * onKeyDown and onDestroy read this to decide what to do.
	 */
	private TMItTm adView;
	InterstitialAD interstitialAd;

	TextView pointsView;
	ImageView closeButton;
	String shareTitle;
	String shareDes;
	String sharePic;
	String shareUrl;
	int shareId;
	String downloadUrl;

	private int hbNum;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip3);

		pointsView = (TextView) findViewById(R.id.tv_point);
		closeButton = (ImageView) findViewById(R.id.img_ling);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		Intent intent = getIntent();
		hbNum = intent.getIntExtra("hb_num", 0);
		// A zero or missing hb_num closes the screen. The ad below is still created, because
		// finish() does not end onCreate.
		if (hbNum != 0)
		{
			pointsView.setText(MoneyFormatUtil.formatCentsAsYuan(hbNum));
		}
		else
		{
			finish();
		}

		adView = new TMItTm(this);
		adView.setAdListener(new TmListener()
		{
			@Override
			public void onReceiveAd()
			{
				Log.i("========", "onReceiveAd");
			}

			@Override
			public void onFailedToReceiveAd()
			{
				Log.i("========", "onFailedToReceiveAd");
			}

			@Override
			public void onLoadFailed()
			{
				Log.i("========", "onLoadFailed");
				// Nulling the field here means the next Back press finishes the screen instead of
				// looking for an ad.
				adView.destroy();
				adView = null;
			}

			@Override
			public void onCloseClick()
			{
				Log.i("========", "onCloseClick");
				adView.destroy();
				adView = null;
			}

			@Override
			public void onAdClick()
			{
				Log.i("========", "onAdClick");
			}

			@Override
			public void onAdExposure()
			{
				Log.i("========", "onAdExposure");
			}
		});
		adView.loadAd(3780);

	}

	@Override
	protected void onDestroy()
	{
		// The null check covers an ad already destroyed by the listener or by Back.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("KeyEvent", "KeyEvent");
			// Back closes the ad first; the page only finishes when there is no ad
			if (adView != null)
			{
				adView.destroy();
				adView = null;
			}
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


}
