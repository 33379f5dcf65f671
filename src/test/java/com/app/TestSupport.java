package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.app.config.AppConfig;
import com.app.service.AppController;
import com.app.service.MyService;
import com.app.stubs.SiteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Small helpers shared by the tests. */
public class TestSupport {
    private static ServiceController<MyService> service;

    /**
     * Starts the site's stand-in on a free port, points the app at it and creates the service the
     * app asked for, as the system would.
     */
    public static SiteServer startSite() throws Exception {
        SiteServer site = SiteServer.start(0, new File("stubs/server/site.txt"));
        AppConfig.mobileDomain = site.address();
        AppConfig.graphDomain = site.address();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MyService.class, started).create();
        return site;
    }

    /** What LoginActivity asks for once signed in: the account (8). */
    public static void signIn() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("communicate").putExtra("type_of_cmd", 8));
        waitFor(() -> AppController.getInstance().getAccount().getId() != null);
    }

    /** Stops the stand-in and the service: the broadcast manager outlives a test's application. */
    public static void stopSite(SiteServer site) {
        site.stop();
        service.destroy();
    }

    /**
     * Runs the main looper until AppController has made its ads (initAds posts them there);
     * returns a layout holding the banner.
     */
    public static LinearLayout waitForAds() throws InterruptedException {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            AppController.getInstance().addBannerTo(layout);
            return layout.getChildCount() == 1;
        });
        return layout;
    }

    /** Runs the main looper (Picasso's and the service's deliveries) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /**
     * A finger held on the view past the long-press time, then lifted. A layout pass lays the
     * grid's cells out again and unpresses them, so pending layout runs first.
     */
    public static void longPress(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a real JPEG of the given size, with the given modification time. */
    public static File writeJpeg(File file, int width, int height, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }
}
