/*
 * Shows a web page in a WebView, taking the URL from the launching intent's "url" extra and
 * putting the page title in the toolbar text. The chrome client drives a progress bar that hides
 * at 100 percent and reappears when a new load reports less. The back key steps through WebView
 * history before it leaves the activity. With no network nothing is loaded and a toast is shown
 * instead.
 */
package com.valnerex.www.mjastickynote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.tools.NeetState;
import com.valnerex.www.mjastickynote.tools.T;

public class webBroserActivity extends AppCompatActivity {
    WebView webview_broser = null;
    TextView tv_title = null;
    ProgressBar pb;
    private WebSettings webSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_broser);
        baseFun.setTitlebarColor(this,false);

        tv_title=(TextView)findViewById(R.id.tv_title);
        webview_broser=(WebView)findViewById(R.id.webview_broser);
        pb=(ProgressBar)findViewById(R.id.myProgressBar);

        webview_broser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // INVISIBLE keeps the bar's layout space, and the else branch makes it visible
                // again for any progress below 100.
                if (newProgress == 100) {
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == pb.getVisibility()) {
                        pb.setVisibility(View.VISIBLE);
                    }
                    pb.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar text follows each title the page reports, so moving to another page
                // replaces it.
                tv_title.setText(title);
            }
        });

        findViewById(R.id.id_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // These settings are applied before loadUrl, so the first page already gets JavaScript,
        // DOM storage, wide viewport and the custom user agent.
        webSettings=webview_broser.getSettings();
        //设置js使用
        webSettings.setJavaScriptEnabled(true);
        //支持viewport
        webSettings.setUseWideViewPort(true);
        //缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);
        //默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //----设置userAgent---
        webSettings.setUserAgentString("mjaNoteBroser");


        //设置WebView客户端
        webview_broser.setWebViewClient(new MyWebViewClient());
        if (NeetState.isNetworkAvailable(this)) {
            String url=getIntent().getStringExtra("url");
            webview_broser.loadUrl(url);
        }else{
            T.showText(getApplicationContext(),"当前网络不可用");
        }
    }

    /**
     * 设置回退按钮
     * 监听物理返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK && webview_broser.canGoBack()) {
            // Returning true consumes the key, so the activity stays open while there is history
            // to go back through.
            webview_broser.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Errors go to the default handling, and returning false from shouldOverrideUrlLoading lets
     * every link load inside this same WebView rather than in another app.
     */
    private class MyWebViewClient extends WebViewClient{

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }
    }
}
