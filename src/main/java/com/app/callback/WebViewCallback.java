package com.app.callback;

import android.webkit.WebView;

public interface WebViewCallback {
    void onPageStarted(WebView view, String title);

    void onPageFinished(WebView view, String url);

    void onLoadingUrl(WebView view, String url, boolean hasError);
}
