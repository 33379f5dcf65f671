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

    /** Logs an entry and waits until it is written (each log is written by a thread of its own). */
    void log(String entry) throws Exception {
        app.addBugLog("error_download", entry, 3);
        for (int i = 0; i < 500 && !Utils.readPreference(app, "error_download", "").startsWith(entry); i++) {
            Thread.sleep(10);
        }
    }

    /** A new process: loads the logs from what was written. */
    void restart() throws Exception {
        app.bugLogs.clear();
        app.loadBugLogs();
        TestSupport.waitFor(() -> app.bugLogs.containsKey("error_download"));
    }

    @Test
    public void bugLogKeepsTheNewestAndSurvivesARestart() throws Exception {
        // a single entry survives, both when loaded at start and when merged by the next log
        log("a");
        restart();
        assertEquals(Arrays.asList("a"), app.bugLogs.get("error_download"));
        app.bugLogs.clear();
        log("b");
        assertEquals(Arrays.asList("b", "a"), app.bugLogs.get("error_download"));
        log("c");
        log("d");
        assertEquals(Arrays.asList("d", "c", "b"), app.bugLogs.get("error_download"));
        restart();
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
