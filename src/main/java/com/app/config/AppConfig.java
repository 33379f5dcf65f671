/*
 * Static settings read across the app; the fields are plain mutable statics, so a change made
 * anywhere is seen everywhere at once.
 */
package com.app.config;

/**
 * Settings the app reads. mobileDomain is the site's address and graphDomain the start of its
 * pictures by id (graphDomain/<id>/picture); tests and the start command point both at the
 * stand-in server in stubs/server.
 */
public class AppConfig {
    /** Root folder of the downloads, set in AppController.onCreate. */
    public static String downloadPath;
    public static String appFolderName = "Photo Downloader for Facebook";
    /**
     * Key of an Intent extra; the sender and the reader must use this same string.
     */
    public static final String EXTRA_IS_DOWNLOADED = "is_downloaded";
    public static String userAgent = "Mozilla/5.0 (Linux; Android 6.0) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    /** Whether ads are shown in the free build. */
    public static boolean featureEnabled = true;
    public static String adUnitId = "interstitial";
    /**
     * Delays in milliseconds: 60000, 120000 and 300000 are one, two and five minutes.
     */
    public static long[] retryDelaysMs = {60000, 120000, 300000};
    public static String zipPassword = "photo-bug-report";
    public static String errorCodes = "error_download";
    public static boolean analyticsEnabled = true;
    /** Photos a free build may upload per run. */
    public static int batchSize = 10;
    /**
     * LoginActivity builds its sign-in address as this value plus /login and treats any finished
     * page starting with that address as the sign-in page.
     */
    public static String mobileDomain = "https://m.facebook.com";
    public static String graphDomain = "https://graph.facebook.com";
}
