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

    /** A new process: waits for the newest entry to be written, then loads the logs from there. */
    void restartWith(String newest) throws Exception {
        for (int i = 0; i < 500 && !Utils.readPreference(app, "error_download", "").startsWith(newest); i++) {
            Thread.sleep(10);
        }
        app.bugLogs.clear();
        app.loadBugLogs();
        TestSupport.waitFor(() -> app.bugLogs.containsKey("error_download"));
    }

    @Test
    public void bugLogKeepsTheNewestAndSurvivesARestart() throws Exception {
        // a single entry survives, both when loaded at start and when merged by the next log
        app.addBugLog("error_download", "a", 3);
        restartWith("a");
        assertEquals(Arrays.asList("a"), app.bugLogs.get("error_download"));
        app.bugLogs.clear();
        app.addBugLog("error_download", "b", 3);
        assertEquals(Arrays.asList("b", "a"), app.bugLogs.get("error_download"));
        for (String entry : new String[]{"c", "d"}) {
            app.addBugLog("error_download", entry, 3);
        }
        assertEquals(Arrays.asList("d", "c", "b"), app.bugLogs.get("error_download"));
        restartWith("d");
        assertEquals(new ArrayList<>(Arrays.asList("d", "c", "b")), app.bugLogs.get("error_download"));
    }

    @Test
    public void interstitialWaitsForTheRetryIntervalWhichHasAFloorAndPinsTheLastDelay() throws Exception {
        // loaded first, so that only the delay holds it back
        TestSupport.waitForAds();
        AppConfig.retryDelaysMs = new long[]{30000, 120000};
        assertEquals(60000, app.getRetryInterval());
        long start = app.getLastAdTime();
        app.showInterstitial();
        assertEquals(start, app.getLastAdTime());

        app.setLastAdTime(System.currentTimeMillis() - 61000);
        app.showInterstitial();
        assertTrue(app.getLastAdTime() > System.currentTimeMillis() - 1000);
        assertEquals(120000, app.getRetryInterval());
        app.setLastAdTime(System.currentTimeMillis() - 121000);
        app.showInterstitial();
        assertEquals(120000, app.getRetryInterval());
    }
}
