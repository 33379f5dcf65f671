/*
 * Signs the user in through a WebView shared via AppController, then hands over to MainActivity.
 * Page events arrive through WebViewCallback and drive the status cover. The first error-free page
 * outside the sign-in address triggers an account request, sent as a local broadcast; its reply
 * 10008 opens MainActivity and ends this screen, while 10015 or 10025 offer a retry. File-upload
 * requests from the page come through FileChooserCallback and are answered in onActivityResult.
 */
package com.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.callback.FileChooserCallback;
import com.app.callback.WebViewCallback;
import com.app.config.AppConfig;
import com.fb.photo.pro.R;

/**
 * The launcher: shows the site's sign-in page in AppController's first WebView. Once a page other
 * than the sign-in page has loaded without error, the account is fetched (8) and MainActivity opens.
 */
public class LoginActivity extends BaseActivity implements WebViewCallback, FileChooserCallback {
    /**
     * Request code matched in onActivityResult to tell the image pick apart from other results.
     */
    private static final int PICK_IMAGE = 3;
    WebView webView;
    TextView titleView;
    ValueCallback<Uri> fileCallback;
    /**
     * Set once the account has been requested, so later page loads outside the sign-in page don't
     * ask again; it is never cleared, and retries call fetchAccount directly.
     */
    boolean signingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appController = AppController.getInstance();
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setVisibility(View.GONE);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        appController.setPageListener(this);
        appController.setFileChooserHandler(this);
        openLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume, and replies to the account request arrive
        // through it.
        appController.registerBroadcast(this, commandReceiver);
    }

    private String loginPage() {
        return AppConfig.mobileDomain + "/login";
    }

    private void openLogin() {
        appController.reloadWebViews();
        webView = appController.getWebViewFirst();
        // A view can have only one parent, so the WebView is detached from any earlier screen
        // before it is added here; addView would throw otherwise.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        ((ViewGroup) findViewById(R.id.web_container)).addView(webView);
        showLoadingStatus();
        webView.loadUrl(loginPage());
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        titleView.setText(title);
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        showLoadingStatus();
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean hasError) {
        // An error is checked before the address, and the sign-in page itself only uncovers the
        // form for the user.
        if (hasError) {
            showRetryStatus(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });
        } else if (url.startsWith(loginPage())) {
            hideStatusCover();
        } else if (!signingIn) {
            signingIn = true;
            fetchAccount();
        }
    }

    private void fetchAccount() {
        showLoadingStatus();
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", 8);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads -1 when the extra is missing, which matches no case.
            int type = intent.getIntExtra("type_of_cmd", -1);
            if (type == 10008) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            } else if (type == 10015 || type == 10025) {
                showRetryStatus(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchAccount();
                    }
                });
            }
        }
    };

    @Override
    public void onFileChosen(ValueCallback<Uri> uploadMsg) {
        fileCallback = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, null), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && fileCallback != null) {
            // The page's request is answered even when nothing was picked: a cancelled pick or
            // missing data passes null.
            fileCallback.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            // Cleared so that a later result with the same code doesn't answer a request that is
            // already finished.
            fileCallback = null;
        }
    }
}
