/*
 * Keeps the app's process-wide state in one Application object that is reached through
 * getInstance. That state covers the signed-in, active and pending users, lists of accounts,
 * photos, albums and privacy choices, and maps that screens share. On creation it installs a crash
 * handler, sets up ads unless the package name marks a pro build, creates three WebViews and
 * starts a background service. The WebViews get their clients and settings only from
 * reloadWebViews, and they forward page and file-chooser events to whichever listeners were set
 * last. Error logs are kept per code in memory, newest first, mirrored to preferences on
 * background threads, and can be bundled into a report sent by email.
 */
package com.app.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.app.callback.FileChooserCallback;
import com.app.callback.WebViewCallback;
import com.app.config.AppConfig;
import com.app.model.Album;
import com.app.model.Category;
import com.app.model.Photo;
import com.app.model.User;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance exists per process, and getInstance returns null until onCreate has stored it.
 */
public class AppController extends Application {

    /**
     * Static, so any component can reach the controller without holding a Context.
     */
    private static AppController instance;
    /**
     * Starts as an empty User, not null, so the bug report can call getAccount().getId() before
     * any account has been set.
     */
    private User account  = new User();
    /**
     * The getters return these lists themselves, not copies, so a change made through one screen
     * is seen by every other caller.
     */
    private ArrayList<User> accounts = new ArrayList<>();
    private ArrayList<Photo> items = new ArrayList<>();
    private ArrayList<User> savedAccounts = new ArrayList<>();
    private ArrayList<User> recentAccounts = new ArrayList<>();
    private ArrayList<User> hiddenAccounts = new ArrayList<>();
    /**
     * Stays "people" until setUserType changes it.
     */
    private String userType = "people";
    private String lastQuery = "";
    /**
     * Returned as the live map by getTempValues and emptied by clearTempValues; like keyValueStore
     * it exists only in memory.
     */
    private HashMap<String,String> tempValues = new HashMap<>();
    private ArrayList<Category> privacyChoices = new ArrayList<>();
    private ArrayList<Album> folders = new ArrayList<>();




    private Category currentPrivacy;


    private Album currentFolder;


    /**
     * Derived in onCreate from the package name; when true, initAds is never called and no ad
     * objects exist.
     */
    private boolean pro;

    /**
     * All three are created in onCreate with no clients or settings; configureWebView, called from
     * reloadWebViews, supplies those.
     */
    private WebView webViewFirst;
    private WebView webViewSecond;
    private WebView webViewThird;
    /**
     * The handler that was installed before onCreate replaced it with crashHandler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Holds one listener at a time; page events are dropped while it is null.
     */
    private WebViewCallback pageListener;

    /**
     * Receives every file-chooser request from the WebViews; while it is null, those requests are
     * not answered here.
     */
    private FileChooserCallback fileChooserHandler;

    /**
     * Installed as the default handler in onCreate, so an uncaught exception on any thread ends up
     * here.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Utils.writePreference(getBaseContext(),"_DATE_KEY","");
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            // FLAG_ONE_SHOT lets this pending intent be used only once; the request code tells it
            // apart from other pending intents for the same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 192837, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15000, pendingIntent);
            // Ends the process with exit status 2 after the alarm has been given the pending
            // intent for the login screen.
            System.exit(2);
            defaultHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Stays null in pro builds, when AppConfig.featureEnabled is false, and until the posted setup
     * runnable has run on the main thread.
     */
    AdView bannerAd;
    /**
     * Created only when AppConfig.adUnitId is set, which is why showInterstitial checks it for
     * null.
     */
    private InterstitialAd interstitialAd;
    /**
     * The receiver last registered through registerBroadcast, kept so that a later registration
     * from another context can unregister it.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * The context that registered broadcastReceiver; registerBroadcast compares against it by
     * identity.
     */
    Context broadcastContext;

    /**
     * Time at which the last interstitial ad was shown
     */
    private long lastAdTime;

    /**
     * Copied into bug reports by uploadBugData; each stays null until its setter is called.
     */
    private String mobileDomain,uploadDomain,mbasicDomain;

    /**
     * In-memory map behind putValue, getValue, removeValue and clearValues; getValue returns null
     * for a key that was never put.
     */
    private HashMap<String,String> keyValueStore = new HashMap<>();
    /**
     * Counts the interstitials shown and selects the next wait from AppConfig.retryDelaysMs;
     * getRetryInterval clamps it to the last entry.
     */
    private int adIndex;

    public void onCreate() {
        super.onCreate();
        // The path has to be set before the directory is created further down.
        AppConfig.downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Photo Downloader for Facebook";
        // The current handler is saved before crashHandler replaces it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Any package name that contains ".pro" anywhere counts as a pro build, because indexOf
        // returns -1 only when the text is absent.
        setPro(getPackageName().indexOf(".pro") > -1);
        if (!isPro()) {
            initAds();
        }
        File directory = new File(AppConfig.downloadPath);
        // mkdirs also creates missing parent folders, and it returns false without throwing when
        // the folder already exists.
        directory.mkdirs();

        // Starting the clock at launch makes the first interstitial wait at least one retry
        // interval, which is never under 60000 ms.
        setLastAdTime(System.currentTimeMillis());
        instance = this;
        loadBugLogs();
        // This only creates the WebViews; they have no clients or settings until reloadWebViews
        // runs.
        initWebViews();
        startService(new Intent(this, MyService.class));

    }

    /**
     * Re-apply the clients and settings to the webviews so that the updated settings get delivered to them.
     */
    public void reloadWebViews() {

        // Each call installs new client objects, so the hasError flag of every WebView starts over
        // as false.
        configureWebView(webViewFirst, AppConfig.userAgent);
        configureWebView(webViewSecond, AppConfig.userAgent);
        configureWebView(webViewThird, AppConfig.userAgent);

    }

    private void initWebViews() {
        webViewFirst = new WebView(this);
        webViewSecond = new WebView(this);
        webViewThird = new WebView(this);
    }

    /**
     * The worker thread only posts to the main looper, so the ad views are built on the main
     * thread.
     */
    private void initAds() {
        if (AppConfig.featureEnabled) {
            Thread adsLoadingTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The base context of the application ties the banner to no activity,
                            // which lets addBannerTo move it between layouts.
                            bannerAd = new AdView(getBaseContext());
                            // SMART_BANNER sizes the ad to the width of the screen.
                            bannerAd.setAdSize(AdSize.SMART_BANNER);
                            bannerAd.setAdUnitId(getString(R.string.adUnitId));
                            AdRequest adRequest = new AdRequest.Builder().build();
                            bannerAd.loadAd(adRequest);

                            if (AppConfig.adUnitId != null) {

                                interstitialAd = new InterstitialAd(getBaseContext());
                                interstitialAd.setAdUnitId(AppConfig.adUnitId);
                                // A new interstitial is requested after each close, so one is
                                // loading or ready for the next showInterstitial.
                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        reloadInterstitialAd();
                                    }
                                });

                                // This is the first load; every later load comes from onAdClosed.
                                reloadInterstitialAd();

                            }
                        }
                    });

                }
            });
            adsLoadingTask.start();
        }

    }

    /**
     * Builds a fresh request on each call; it is reached only after interstitialAd has been
     * assigned.
     */
    private void reloadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }


    /**
     * Moves the single shared banner into layout, and does nothing while bannerAd is null.
     */
    public void addBannerTo(LinearLayout layout) {

        if (bannerAd != null) {
            // A view can have only one parent, and adding a view that still has one throws
            // IllegalStateException, so the banner is detached from its previous layout first.
            if (bannerAd.getParent() != null) {
                ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
            }
            layout.addView(bannerAd);
        }
    }

    /**
     * Returns the larger of 60000 ms and the delay at adIndex. For example, with delays {30000,
     * 120000}, adIndex 0 gives 60000 because 30000 is below the floor, and adIndex 1 or higher
     * gives 120000.
     */
    public long getRetryInterval() {
        long length = 60000;
        // The clamped value is written back to adIndex, so once the last delay is reached, every
        // later interval repeats it.
        if(adIndex>=AppConfig.retryDelaysMs.length){
            adIndex = AppConfig.retryDelaysMs.length-1;
        }
        long temp = AppConfig.retryDelaysMs[adIndex];
        if(temp>=length){
            length = temp;
        }
        return length;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public ArrayList<User> getAccounts() {
        return accounts;
    }

    /**
     * The active and pending users are declared lower down, and both stay null until their setters
     * run.
     */
    public User getActiveAccount() {
        return activeAccount;
    }

    public void setActiveAccount(User activeAccount) {
        this.activeAccount = activeAccount;
    }

    public User getAccount() {
        return account;
    }

    public void setAccount(User account) {
        this.account = account;
    }


    public ArrayList<User> getSavedAccounts() {
        return this.savedAccounts;
    }

    public ArrayList<User> getHiddenAccounts(){
        return this.hiddenAccounts;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String lastQuery) {
        this.lastQuery = lastQuery;
    }

    public ArrayList<User> getRecentAccounts() {
        return recentAccounts;
    }

    public long getLastAdTime() {
        return lastAdTime;
    }

    public void setLastAdTime(long lastAdTime) {
        this.lastAdTime = lastAdTime;
    }

    public User getPendingAccount() {
        return pendingAccount;
    }

    public void setPendingAccount(User pendingAccount) {
        this.pendingAccount = pendingAccount;
    }


    private User activeAccount;

    private User pendingAccount;

    private final String bugDataKey = "KEY_BUG_DATA";


    /**
     * Writes the report to a text file, zips it and offers it for sending by e-mail.
     */
    public void reportBug(Context context, String version, String data) {
        // Names carry the version and a stamp to the minute, so two reports in the same minute
        // share file names, which is why any old copies are deleted first. Version "1.2" gives a
        // name that starts "log_bug_version_1.2_" and is followed by the stamp.
        String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
        File textFile = new File(Environment.getExternalStorageDirectory(), "log_bug_version_" + version + "_" + date + ".txt");
        File zipFile = new File(Environment.getExternalStorageDirectory(), "log_bug_version_" + version + "_" + date + ".zip");
        if (textFile.exists()) {
            textFile.delete();
        }
        if (zipFile.exists()) {
            zipFile.delete();
        }
        Utils.writeToFile(textFile, data);
        // The zip is built from the text file's absolute path and protected with
        // AppConfig.zipPassword.
        Utils.zip(textFile.getAbsolutePath(), zipFile.getAbsolutePath(), AppConfig.zipPassword);
        sendEmail(context, zipFile, "Report bug for Photo Facebook", "Please describe your error...");
        // Only the plain text is removed; the zip stays, because the app the user picks reads the
        // attachment from it after this method has returned.
        if (textFile.exists()) {
            textFile.delete();
        }
    }

    /**
     * Sends to the support address from resources, and createChooser lets the user pick the
     * sending app each time.
     */
    private void sendEmail(Context context, File attachment, String subject, String text) {
        // The attachment is passed as a file URI in the stream extra.
        Uri uri = Uri.fromFile(attachment);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra("android.intent.extra.EMAIL", new String[]{getString(R.string.email_support)});
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Shows a progress dialog that cannot be cancelled, builds and sends the report on the
     * AsyncTask worker thread, then dismisses the dialog on the main thread and shows any error as
     * a toast. The "" passed to execute is not read by buildReport.
     */
    public void uploadBugData(final Context context) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle("Please wait....");
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                // The returned value becomes the argument of onPostExecute.
                return buildReport(objects);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                // The result is null, or the error text when the report could not be sent.
                dismissDialog((String) result);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread, so the dialog appears before the
                // background work starts.
                dialog.show();
                super.onPreExecute();
            }



            // Collects the app version, SDK level, current account id, the three domains, device
            // info and every bug log list into one JSON object, then passes its text to reportBug.
            protected String buildReport(Object... objects) {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        json.put("api", Build.VERSION.SDK_INT);
                        json.put("id", getAccount().getId());
                        json.put("mbasicDomain", mbasicDomain);
                        json.put("mobileDomain", mobileDomain);
                        json.put("uploadDomain", uploadDomain);
                        json.put("device", Utils.getDeviceInfo());

                        JSONArray arrayData;

                        JSONObject childData;
                        String data = "";
                        // Each log entry is added as a JSON object when it parses as one, and as a
                        // plain string otherwise. addBugLog cannot change the logs meanwhile.
                        synchronized (AppController.this) {
                            // Keys are the error codes, and each list keeps its newest entry
                            // first.
                            for (String key : bugLogs.keySet()) {
                                arrayData = new JSONArray();
                                for (int i = 0; i < bugLogs.get(key).size(); i++) {
                                    try {
                                        childData = new JSONObject(bugLogs.get(key).get(i));
                                        arrayData.put(childData);
                                    } catch (Exception e) {
                                        // not JSON, store the raw text
                                        arrayData.put(bugLogs.get(key).get(i));
                                    }

                                }
                                json.put(key, arrayData);
                            }
                        }

                        data = json.toString();

                        reportBug(context, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, data);


                    } catch (Exception e) {
                        e.printStackTrace();
                        // This text becomes the toast that dismissDialog shows.
                        return "Cannot send the report!";
                    }
                } catch (Exception e) {
                }


                // Returning null tells dismissDialog that there is no error to show.
                return null;
            }

            // s is the error to show, or null when the report went out.
            protected void dismissDialog(String s) {
                // Checked so that a dialog which is no longer showing is not dismissed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (s != null) {
                    Utils.showToast(context, s);
                }
            }
        }.execute("");
    }

    /**
     * Shows an ad only when one is loaded and more time than getRetryInterval has passed since
     * lastAdTime; otherwise nothing happens. With lastAdTime 100000 and an interval of 60000, a
     * call at 160000 is skipped because the difference is not greater than the interval, and a
     * call at 160001 shows the ad.
     */
    public void showInterstitial() {
        boolean delayOver = (System.currentTimeMillis() - getLastAdTime() > getRetryInterval());
        if (interstitialAd != null && interstitialAd.isLoaded() && delayOver) {
            // Raising adIndex moves the next check on to the following delay in
            // AppConfig.retryDelaysMs.
            adIndex++;
            // Restarting the clock here measures the next wait from this ad.
            setLastAdTime(System.currentTimeMillis());
            interstitialAd.show();

        }
    }

    public ArrayList<Photo> getItems() {
        return items;
    }

    public void setItems(ArrayList<Photo> items) {
        this.items = items;
    }


    //region Analytics

    HashMap<String,ArrayList<String>> bugLogs = new HashMap<>();
    /**
     * Joins the entries for one code into a single preference string, and loading splits them
     * apart on it again; an entry that itself contains this text loads back as separate entries.
     */
    final String separator = "###_#_###";




    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }
    /**
     * The lock covers only starting the thread. The reading happens later on that thread, which
     * locks again for each list it inserts. Nothing happens when AppConfig.errorCodes is null.
     */
    public synchronized void loadBugLogs() {
        if (AppConfig.errorCodes!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blank and whitespace-only codes are skipped; each remaining code gets its
                    // saved list unless bugLogs already holds one.
                    String[] codes = AppConfig.errorCodes.split(",");
                    // For example, "a, ,b" splits into "a", " " and "b"; the blank middle code is
                    // skipped, and keys "a" and "b" are loaded.
                    for (int i = 0; i < codes.length; i++) {
                        if (!codes[i].trim().isEmpty()) {
                            String key = codes[i].trim();
                            ArrayList<String> values = new ArrayList<>();
                            try {
                                // A code with no saved preference reads as "" and loads as an
                                // empty list.
                                String text = Utils.readPreference(getBaseContext(), key, "");
                                // String.split takes a regex, and this separator holds only
                                // literal characters. A single saved entry has no separator and
                                // loads as a list of one.
                                if (!text.isEmpty()) {
                                    values = new ArrayList<>(Arrays.asList(text.split(separator)));
                                }

                            } catch (Exception e) {
                                // A failed read still gives the code an empty list, not no entry
                                // at all.
                                values = new ArrayList<>();
                            }

                            if (values == null) {
                                values = new ArrayList<>();
                            }

                            // An entry that addBugLog has made meanwhile already holds the saved ones.
                            synchronized (AppController.this) {
                                if (!bugLogs.containsKey(key)) {
                                    bugLogs.put(key, values);
                                }
                            }
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Puts errorText at the front of the list for errorId, trims the list to maxItems, and saves
     * the whole list on a new thread to the preference named errorId. It does nothing unless
     * AppConfig.analyticsEnabled is set, and it ignores a maxItems of zero or less, a null or
     * empty id, and null text.
     */
    public synchronized void addBugLog(String errorId , String errorText, int maxItems) {

        if (AppConfig.analyticsEnabled) {
            if (maxItems <= 0) {
                return;
            }
            if (errorId == null || errorId.isEmpty() || errorText==null) {
                return;
            }

            // The first entry for a code that is not yet in memory is merged with what was saved
            // before, so earlier entries are kept even if loadBugLogs has not finished.
            if (!bugLogs.containsKey(errorId)) {
                ArrayList<String> values = new ArrayList<>();
                try {
                    String text = Utils.readPreference(getBaseContext(), errorId, "");
                    if (!text.isEmpty()) {
                        values = new ArrayList<>(Arrays.asList(text.split(separator)));
                    }

                } catch (Exception e) {
                    values = new ArrayList<>();
                }

                if (values == null) {
                    values = new ArrayList<>();
                }


                // Index 0 always holds the newest entry.
                values.add(0, errorText);
                bugLogs.put(errorId, values);
                // The index never advances: each removal at maxItems shifts the rest down, until
                // the size equals maxItems. With maxItems 3 and saved entries [b, c, d], adding a
                // gives [a, b, c, d], and one removal at index 3 drops d, leaving [a, b, c].
                for (int index = maxItems; index < bugLogs.get(errorId).size(); ) {
                    bugLogs.get(errorId).remove(index);
                }


            } else {
                bugLogs.get(errorId).add(0, errorText);
                for (int index = maxItems; index < bugLogs.get(errorId).size(); ) {
                    bugLogs.get(errorId).remove(index);
                }
            }

            // The writer gets a copy, so later calls cannot change the list while it is joined.
            final ArrayList<String> data = new ArrayList<>(bugLogs.get(errorId));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strData = "";

                        // For example, ["x", "y"] is saved as "x", then the separator, then "y".
                        if (data.size() > 0) {
                            strData = data.get(0);
                            for (int i = 1; i < data.size(); i++) {
                                strData += (separator + data.get(i));
                            }
                        }

                        Utils.writePreference(getBaseContext(), errorId, strData);

                    } catch (Exception e) {
                    }

                }
            }).start();


        }

    }


    //endregion

    public void putValue(String key, String value){
        // Replaces any earlier value stored for the same key.
        keyValueStore.put(key,value);
    }

    public String getValue(String key){
        return keyValueStore.get(key);
    }

    public void removeValue(String key){
        keyValueStore.remove(key);
    }

    public void clearValues(){
        keyValueStore.clear();
    }

    public HashMap<String, String> getTempValues() {
        return tempValues;
    }

    public void clearTempValues() {
        this.tempValues.clear();
    }

    /**
     * Keeps one receiver for the "communicate" action at a time. A call with a different context
     * unregisters the old receiver from the old context and then registers the new one. A call
     * with the same context keeps the existing receiver, even when a different receiver is passed.
     */
    public void registerBroadcast(Context context,BroadcastReceiver receiver) {
        // Contexts are compared by identity, not by equals.
        if (context != broadcastContext) {
            if (broadcastContext!=null) {
                LocalBroadcastManager.getInstance(broadcastContext).unregisterReceiver(broadcastReceiver);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter("communicate"));
            broadcastContext = context;
            broadcastReceiver = receiver;
        }

    }



    /**
     * Installs a chrome client and a web client that read fileChooserHandler and pageListener at
     * the moment each event happens, so listeners set after this call still receive events. It
     * then turns on JavaScript, automatic image loading and geolocation, sets the given user
     * agent, and turns off password saving.
     */
    private void configureWebView(WebView webView, String userAgent) {
        webView.setWebChromeClient(new WebChromeClient() {

            // Hidden WebChromeClient methods, so no @Override here

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                // All three openFileChooser overloads pass only the callback to the same handler;
                // the accept type and capture values are dropped.
                if(fileChooserHandler!=null) {
                    fileChooserHandler.onFileChosen(uploadMsg);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if(fileChooserHandler!=null) {
                    fileChooserHandler.onFileChosen(uploadMsg);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if(fileChooserHandler!=null) {
                    fileChooserHandler.onFileChosen(uploadMsg);

                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if(pageListener!=null){
                    pageListener.onReceivedTitle(view,title);
                }
                // The listener is told of the title before the default behaviour runs.
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Both error overloads set this flag and each page start clears it, so onPageFinished
            // reports only the errors of the page that finished.
            boolean hasError = false;

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load every request itself.
                return null;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }




            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The flag is reset before the listener hears of the start, so each new load
                // begins with no error recorded.
                hasError = false;
                if(pageListener!=null){
                    pageListener.onPageStarted(view,url);
                }

                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;

            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer overload maps its request and error onto the older one, so both
                // overloads set the same flag.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.log("onPageFinished==>>" + url);
                // The third argument tells the listener whether any error was reported since this
                // page started.
                if (pageListener != null) pageListener.onPageFinished(view, url, hasError);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setGeolocationEnabled(true);
    }



    /**
     * Returns the shared WebView itself, which every caller uses.
     */
    public WebView getWebViewThird() {
        return webViewThird;
    }

    public WebView getWebViewFirst() {
        return webViewFirst;
    }

    public WebView getWebViewSecond() {
        return webViewSecond;
    }

    /**
     * Replaces any earlier listener, so events go only to the one set last.
     */
    public void setPageListener(WebViewCallback pageListener){
        this.pageListener=pageListener;
    }

    public Category getCurrentPrivacy() {
        return currentPrivacy;
    }

    public void setCurrentPrivacy(Category currentPrivacy) {
        this.currentPrivacy = currentPrivacy;
    }

    public ArrayList<Category> getPrivacyChoices() {
        return privacyChoices;
    }

    public void setPrivacyChoices(ArrayList<Category> privacyChoices) {
        this.privacyChoices = privacyChoices;
    }

    public ArrayList<Album> getFolders() {
        return folders;
    }

    public void setFolders(ArrayList<Album> folders) {
        this.folders = folders;
    }

    public Album getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(Album currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     * Replaces any earlier handler; passing null leaves file-chooser requests unanswered.
     */
    public void setFileChooserHandler(FileChooserCallback fileChooserHandler) {
        this.fileChooserHandler = fileChooserHandler;
    }

    /**
     * Stored only so that uploadBugData can include it in the report.
     */
    public void setUploadDomain(String uploadDomain) {
        this.uploadDomain = uploadDomain;
    }

    public void setMobileDomain(String mobileDomain) {
        this.mobileDomain = mobileDomain;
    }

    public void setMbasicDomain(String mbasicDomain) {
        this.mbasicDomain = mbasicDomain;
    }
}
