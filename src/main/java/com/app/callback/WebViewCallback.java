/*
 * Page events that the shared WebView reports to its screen; LoginActivity reacts to them to drive
 * its status cover and sign-in flow.
 */
package com.app.callback;

import android.webkit.WebView;

public interface WebViewCallback {
    void onReceivedTitle(WebView view, String title);

    void onPageStarted(WebView view, String url);

    void onPageFinished(WebView view, String url, boolean hasError);
}
