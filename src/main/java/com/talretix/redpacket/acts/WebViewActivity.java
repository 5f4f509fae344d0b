/*
 * Hosts a WebView that loads the "url" extra with JavaScript enabled and file access disabled,
 * showing the "name" extra as the title. An animated loading image appears on each page start and
 * hides on finish. Ordinary links stay inside the WebView, while links containing "open:",
 * "taobao:" or "tmall:" are dropped. APK downloads are handed to another app, and every back
 * action walks history before closing.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talretix.redpacket.R;

public class WebViewActivity extends Activity {

    private WebView webView;
    private ImageView loadingView;

    LinearLayout backButton;
    TextView centerView;
    TextView rightView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        backButton = (LinearLayout) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();//返回上一页面
                } else {
                    finish();
                }
            }
        });
        // The loading drawable must be an AnimationDrawable background for the cast to work. It is
        // started once here, and afterwards only its visibility changes.
        loadingView = (ImageView) findViewById(R.id.img);
        loadingView.setBackgroundResource(R.drawable.loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getBackground();
        animationDrawable.start();

        centerView = (TextView) findViewById(R.id.tv_center);
        rightView = (TextView) findViewById(R.id.tv_right);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        centerView.setText(getIntent().getStringExtra("name"));
        rightView.setText("关闭");

        webView = (WebView) findViewById(R.id.webview);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only URLs ending in ".apk" are acted on, by opening them with ACTION_VIEW so
                // another app handles the download. All other downloads are ignored.
                if (url.endsWith(".apk")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);//可以缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);//自适应屏幕

        String url = getIntent().getStringExtra("url");

        // Without a url extra no client is installed and nothing loads, so the loading animation
        // keeps running over a blank page.
        if (!TextUtils.isEmpty(url)) {
            webView.setWebViewClient(new WebViewClient() {
                //重写此方法，网页内容的跳转在WebView中打开
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The check uses contains, so the marker can appear anywhere in the URL.
                    // Returning true in both branches means the WebView never navigates by itself:
                    // ordinary links are reloaded explicitly, and matching app links are
                    // swallowed.
                    if (url.contains("open:") || url.contains("taobao:") || url.contains("tmall:")) {
                        //应用跳转链接不加载
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
            webView.loadUrl(url);
        }
    }

    //监听点击返回键和回退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so the system's default handling never runs for this
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();//返回上一页面
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
