package com.app.service;

import static org.junit.Assert.*;

import com.app.TestSupport;
import com.app.config.AppConfig;
import com.app.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    final AppController app = (AppController) RuntimeEnvironment.getApplication();
    final long[] delays = AppConfig.retryDelaysMs;

    @After
    public void tearDown() {
        AppConfig.retryDelaysMs = delays;
    }

    @Test
    public void bugLogKeepsTheNewestAndSurvivesARestart() throws Exception {
        for (String entry : new String[]{"a", "b", "c", "d"}) {
            app.addBugLog("error_download", entry, 3);
        }
        assertEquals(Arrays.asList("d", "c", "b"), app.bugLogs.get("error_download"));
        // a new process starts from what was written
        for (int i = 0; i < 500 && !Utils.readPreference(app, "error_download", "").startsWith("d"); i++) {
            Thread.sleep(10);
        }
        app.bugLogs.clear();
        app.loadBugLogs();
        TestSupport.waitFor(() -> app.bugLogs.containsKey("error_download"));
        assertEquals(new ArrayList<>(Arrays.asList("d", "c", "b")), app.bugLogs.get("error_download"));
    }

    @Test
    public void interstitialWaitsForTheRetryIntervalWhichHasAFloorAndPinsTheLastDelay() throws Exception {
        AppConfig.retryDelaysMs = new long[]{30000, 120000};
        assertEquals(60000, app.getRetryInterval());
        long start = app.getLastAdTime();
        app.showInterstitial();
        assertEquals(start, app.getLastAdTime());

        app.setLastAdTime(System.currentTimeMillis() - 61000);
        TestSupport.waitFor(() -> {
            app.showInterstitial();
            return app.getLastAdTime() > System.currentTimeMillis() - 1000;
        });
        assertEquals(120000, app.getRetryInterval());
        app.setLastAdTime(System.currentTimeMillis() - 121000);
        app.showInterstitial();
        assertEquals(120000, app.getRetryInterval());
    }
}
