/*
 * The start command's host part (stubs/start): there is no device here, so the app runs in
 * Robolectric. This starts the site's stand-in (stubs/server) on a free port of 127.0.0.1, points
 * AppConfig.mobileDomain and graphDomain at it and creates the service the app asked for (TestSupport.startSite),
 * opens the launcher LoginActivity, plays the WebView's part of the sign-in (Robolectric's WebView
 * raises no page events), opens the MainActivity the app asked for, and prints what it lists.
 *
 * Run: mvn -q test-compile exec:exec
 */
package com.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.app.TestSupport;
import com.app.model.User;
import com.app.service.AppController;
import com.app.service.LoginActivity;
import com.app.service.MainActivity;
import com.app.stubs.SiteServer;
import com.fb.photo.pro.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the WebView would report for a loaded page. */
    private static void page(WebView webView, String url, String title) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        client.onPageFinished(webView, url);
    }

    @Test
    public void signInAndList() throws Exception {
        SiteServer site = TestSupport.startSite();
        System.out.println("Site stand-in: " + site.address());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = AppController.getInstance().getWebViewFirst();
        page(webView, shadowOf(webView).getLastLoadedUrl(), "Log in");
        // the user follows the sign-in page's link
        page(webView, site.address() + "/home", "Home");
        TestSupport.waitFor(() -> login.isFinishing());

        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Signed in as: " + AppController.getInstance().getAccount().getDisplayName());
        ListView list = main.findViewById(R.id.list);
        System.out.println("Main screen lists:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + ((User) list.getAdapter().getItem(i)).getDisplayName());
        }
        TestSupport.stopSite(site);
    }
}
