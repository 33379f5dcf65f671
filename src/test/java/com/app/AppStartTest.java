/*
 * Checks what the application has done once Robolectric starts it: its AppController is the one
 * the static accessor returns, the download folder exists, MyService was started, the app is not
 * pro, and a banner sits in the ad container.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.config.AppConfig;
import com.app.service.AppController;
import com.app.service.MyService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsFreeWithServiceFolderAndBanner() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        assertSame(app, AppController.getInstance());
        assertTrue(new File(AppConfig.downloadPath).isDirectory());
        // getNextStartedService takes the earliest queued service start, so MyService must be the
        // first service the application started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertFalse(app.isPro());

        assertTrue(TestSupport.waitForAds().getChildAt(0) instanceof AdView);
    }
}
