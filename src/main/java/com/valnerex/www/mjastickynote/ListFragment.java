/*
 * Shows the list page in an embedded WebView with JavaScript and DOM storage turned on. The
 * inflated view is kept in mView, so a later onCreateView returns the same WebView with its loaded
 * page and history instead of loading again. OpenPage reloads on demand, and onKeyDown lets the
 * host send Back into the page history.
 */
package com.valnerex.www.mjastickynote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The list tab: a web page opened with the logged-in user's login parameters.
 */
public class ListFragment extends Fragment {
    private View mView = null;
    private WebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_list, container, false);
            webView = (WebView) mView.findViewById(R.id.webView_list);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A plain WebViewClient keeps followed links inside this WebView rather than handing
            // them to a browser app.
            webView.setWebViewClient(new WebViewClient());
            OpenPage();
        }
        return mView;
    }

    //打开当前用户的清单页面
    public void OpenPage() {
        if (webView == null) return;
        webView.loadUrl(MainActivity.m_dbAcc.genMemUrl(getString(R.string.url_list)));
    }

    //能在网页中后退时返回true
    public boolean onKeyDown() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
