/*
 * Tests the login screen by calling the WebViewClient and WebChromeClient that LoginActivity
 * installs on the app's shared WebView, in place of real page loads. setUp starts the local site
 * and builds the activity, whose first load is the site's /login. The load helper replays the
 * start, title, optional error and finish callbacks in the order a real load would send them. The
 * tests cover sign-in handing over to MainActivity, the error cover and its retry, and a file
 * picked for the page reaching the page's callback.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.app.service.AppController;
import com.app.service.LoginActivity;
import com.app.service.MainActivity;
import com.app.stubs.SiteServer;
import com.fb.photo.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    SiteServer site;
    LoginActivity activity;
    WebView webView;

    @Before
    public void setUp() throws Exception {
        site = TestSupport.startSite();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The clients are read from this WebView, taken from AppController rather than from the
        // activity's layout.
        webView = AppController.getInstance().getWebViewFirst();
    }

    @After
    public void tearDown() {
        TestSupport.stopSite(site);
    }

    /** What the WebView would report while it loads a page. */
    void load(String url, String title, boolean error) {
        // The order matters: the error must arrive before onPageFinished, which decides whether
        // the cover shows the retry or goes away. The second test relies on onPageStarted dropping
        // an earlier load's error.
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onReceivedTitle(webView, title);
        if (error) {
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        }
        client.onPageFinished(webView, url);
    }

    @Test
    public void signInOpensMainWithTheSitesAccount() throws Exception {
        // The activity loads /login on creation. After the title callback the title view shows the
        // page title, and a clean finish hides the status cover.
        assertEquals(site.address() + "/login", shadowOf(webView).getLastLoadedUrl());
        load(site.address() + "/login", "Log in", false);
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.status_cover).getVisibility());

        // Reaching /home counts as signed in: the activity finishes, starts MainActivity, and the
        // account read from the site is "Ann Owner". Finishing is polled because it does not
        // happen within the callback.
        load(site.address() + "/home", "Home", false);
        TestSupport.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann Owner", AppController.getInstance().getAccount().getDisplayName());
    }

    @Test
    public void pageErrorShowsRetryWhichReloads() {
        WebViewClient first = shadowOf(webView).getWebViewClient();
        load(site.address() + "/login", "Log in", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_retry).getVisibility());
        // the page loads again by itself: only that load's errors count
        load(site.address() + "/login", "Log in", false);
        assertEquals(View.GONE, activity.findViewById(R.id.status_cover).getVisibility());
        // A third, failed load leaves the retry cover showing for the click below.
        load(site.address() + "/login", "Log in", true);

        // Retry installs a new WebViewClient, which assertNotSame checks, shows the loading cover
        // and loads /login again; only the clean load after that hides the cover.
        activity.findViewById(R.id.tv_retry).performClick();
        assertNotSame(first, shadowOf(webView).getWebViewClient());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_loading).getVisibility());
        assertEquals(site.address() + "/login", shadowOf(webView).getLastLoadedUrl());
        load(site.address() + "/login", "Log in", false);
        assertEquals(View.GONE, activity.findViewById(R.id.status_cover).getVisibility());
    }

    @Test
    public void fileChooserGetsThePickedImage() throws Exception {
        // A one-element array lets the lambda store the Uri, since a captured local must be
        // effectively final.
        Uri[] chosen = new Uri[1];
        ValueCallback<Uri> callback = uri -> chosen[0] = uri;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The one-argument openFileChooser is looked up on the client's runtime class, so the call
        // does not depend on WebChromeClient declaring it.
        java.lang.reflect.Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(chrome, callback);

        // The chooser was started for a result; receiveResult hands RESULT_OK with a content Uri
        // back to the activity, which must pass it on to the callback.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0]);
    }
}
