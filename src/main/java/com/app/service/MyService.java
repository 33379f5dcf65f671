/*
 * Runs the screens' commands on background threads, turning each into one HTTP call to the site
 * and answering on the same local broadcast. The receiver runs on the main thread and handles the
 * cancels 23 and 32 itself. It hands 14 to photoWorker and every other command to worker, so a
 * slow upload never holds back a photo lookup, while each queue runs its commands one at a time in
 * arrival order. Workers write fetched models into the controller through onMain and then reply,
 * both through one main-thread handler, so a screen sees the model change before the reply.
 */
package com.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.User;
import com.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the screens' commands against the site at AppConfig.mobileDomain. A request is a
 * "communicate" broadcast with type_of_cmd, value_of_cmd and id_of_cmd; the reply carries
 * type + 10000, a JSON value and the same id. An error answer from the site, or a site that cannot
 * be reached, replies 10015 with "type_cmd", so that the screen may retry that command; only a
 * publish (31) that cannot reach the site replies 10025, its outcome unknown (UploadActivity then
 * checks it with 33). The other screens treat 10015 and 10025 alike.
 */
public class MyService extends Service {
    /**
     * Set in onCreate; commands read their inputs from it and write fetched models back into it.
     */
    private AppController appController;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 31 and 33 both run on this one thread, so lastPublishAlbum and lastPublishIds are only read
     * and written here.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs only 14, so full-size lookups never wait behind uploads or list loads.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor();
    /**
     * The photo a 14 is working on; a 23 clears it, and fullSizePhoto replies only if it still
     * finds its own photo here, so a dropped photo gets no second answer.
     */
    private volatile Photo runningPhoto;
    /**
     * Set only while a request with a file body is in flight, so a 32 on the main thread can cut
     * it off.
     */
    private volatile HttpURLConnection uploadConnection;
    /**
     * Set by 32 and cleared when a 29 starts; a 29 that fails while it is set sends no reply.
     */
    private volatile boolean uploadCancelled;
    /**
     * Null until a 31 has run; 33 reads these to look for that batch.
     */
    private String lastPublishAlbum;
    private String[] lastPublishIds;

    /** The site answered with an error status. */
    static class SiteException extends Exception {
        /**
         * Always 400 or more; fullSizePhoto tells 404 apart from other statuses.
         */
        final int status;

        SiteException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int type = intent.getIntExtra("type_of_cmd", -1);
            // The service hears its own replies on the same action, and those all carry types
            // above 10000.
            if (type > 10000) {
                return;
            }
            final String value = intent.getStringExtra("value_of_cmd");
            final long id = intent.getLongExtra("id_of_cmd", -1);
            if (type == 23) {
                // Answers at once with the dropped photo as 10018, even while its 14 may still be
                // running.
                Photo dropped = runningPhoto;
                runningPhoto = null;
                if (dropped != null) {
                    reply(10018, "{\"photo\":" + Utils.toJson(dropped) + "}", id);
                }
            } else if (type == 32) {
                // Flag first, then disconnect, so the failure the disconnect causes in 29 is read
                // as a cancel.
                uploadCancelled = true;
                if (uploadConnection != null) {
                    uploadConnection.disconnect();
                }
            } else if (type == 14) {
                photoWorker.execute(new Runnable() {
                    @Override
                    public void run() {
                        fullSizePhoto(value, id);
                    }
                });
            } else {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        command(type, value, id);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appController = AppController.getInstance();
        appController.setMobileDomain(AppConfig.mobileDomain);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("communicate"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before the executors stop, so no command is handed to a shut-down executor;
        // shutdownNow interrupts the running command and drops queued ones, which then get no
        // reply.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        worker.shutdownNow();
        photoWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Commands arrive only through the local broadcast; nothing binds to this service.
        return null;
    }

    private void reply(final int type, final String value, final long id) {
        // Posted behind any model update onMain has already queued, so a receiver reads the
        // updated controller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("communicate");
                intent.putExtra("type_of_cmd", type);
                intent.putExtra("value_of_cmd", value);
                intent.putExtra("id_of_cmd", id);
                LocalBroadcastManager.getInstance(MyService.this).sendBroadcast(intent);
            }
        });
    }

    /** 14: the full-size address of a photo (Photo JSON) or of a bare address such as an avatar. */
    private void fullSizePhoto(String value, long id) {
        Photo photo;
        // A value starting with { is a Photo in JSON; anything else becomes a new Photo with that
        // address, and a null address then fails in encode and answers 10015.
        if (value != null && value.startsWith("{")) {
            photo = (Photo) Utils.fromJson(value, Photo.class);
        } else {
            photo = new Photo();
            photo.setUrl(value);
        }
        runningPhoto = photo;
        int type;
        try {
            JSONObject answer = new JSONObject(get("/full?url=" + encode(photo.getUrl())));
            photo.setFullUrl(answer.getString("fullUrl"));
            type = 10014;
        } catch (SiteException ex) {
            // 404 means the site has no full size for it (10019); any other failure, a status or
            // no connection, gives 10015.
            type = ex.status == 404 ? 10019 : 10015;
        } catch (Exception ex) {
            type = 10015;
        }
        // a 23 that came meanwhile has answered this photo already
        if (runningPhoto == photo) {
            runningPhoto = null;
            reply(type, "{\"photo\":" + Utils.toJson(photo) + ",\"type_cmd\":14}", id);
        }
    }

    private void command(int type, String value, long id) {
        try {
            // E.g. a 4 that succeeds answers 10004 with the JSON answer built.
            reply(type + 10000, answer(type, value), id);
        } catch (Exception ex) {
            Utils.log("command " + type + " failed: " + ex);
            // A 29 cut off by 32 ends with no reply at all.
            if (type == 29 && uploadCancelled) {
                return;
            }
            // Only a 31 that failed without an HTTP status, such as a timeout, gives 10025; a 31
            // refused with 500, and every other failing command, gives 10015.
            reply(ex instanceof SiteException || type != 31 ? 10015 : 10025, "{\"type_cmd\":" + type + "}", id);
        }
    }

    /**
     * Lists come back wrapped as {"data": ...}, while 34, 35 and 36 pass the site's text on as it
     * came; any throw here, an unknown type included, becomes an error reply in command.
     */
    private String answer(int type, String value) throws Exception {
        switch (type) {
            case 1:
                return data(get("/groups"));
            case 2:
                return data(get("/pages"));
            case 3:
                return data(get("/search?q=" + encode(value) + "&type=" + encode(appController.getUserType())));
            case 4:
                return data(get("/toppages"));
            case 5: {
                final ArrayList<User> friends = Utils.fromJsonArray(get("/friends"), User[].class);
                // The friends replace the controller's accounts on the main thread, where the
                // screens read them.
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        appController.getAccounts().clear();
                        appController.getAccounts().addAll(friends);
                    }
                });
                return data(Utils.toJson(friends));
            }
            case 6: {
                // With no active account the throw becomes a 10015 reply.
                final User owner = appController.getActiveAccount();
                final ArrayList<User> albums = Utils.fromJsonArray(get("/albums?owner=" + encode(owner.getId())), User[].class);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        owner.setAlbums(albums);
                    }
                });
                return data(Utils.toJson(albums));
            }
            case 7: {
                final User album = appController.getPendingAccount();
                final ArrayList<Photo> photos = Utils.fromJsonArray(get("/photos?album=" + encode(album.getId())), Photo[].class);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        album.setPhotos(photos);
                    }
                });
                return data(Utils.toJson(photos));
            }
            case 8: {
                final User account = (User) Utils.fromJson(get("/me"), User.class);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        appController.setAccount(account);
                    }
                });
                return data(Utils.toJson(account));
            }
            case 27:
                // An unset title or description is sent empty; privacy is added only when one is
                // chosen.
                return data(post("/album/create?title=" + value("title_album") + "&description="
                        + value("description_album") + privacy(), null));
            case 28:
                return data(get("/privacy"));
            case 29: {
                // Cleared at the start, so a cancel left over from an earlier upload does not
                // silence this one.
                uploadCancelled = false;
                String path = appController.getValue("path");
                // The file is streamed as the POST body; the path goes back with the id, so each
                // answer names its file.
                String photoId = new JSONObject(post("/upload", new File(path))).getString("id");
                return new JSONObject().put("data", photoId).put("path", path).toString();
            }
            case 30:
                return data(get("/upload-albums"));
            case 31: {
                JSONArray ids = new JSONArray(appController.getValue("photo_ids"));
                String[] photoIds = new String[ids.length()];
                for (int i = 0; i < photoIds.length; i++) {
                    photoIds[i] = ids.getString(i);
                }
                StringBuilder with = new StringBuilder();
                String tagged = appController.getValue("users_with");
                // Tagged users become a comma list of ids, e.g. ids 7 and 9 give 7,9; with no
                // users_with, with is sent empty.
                for (User user : Utils.fromJsonArray(tagged == null ? "[]" : tagged, User[].class)) {
                    with.append(with.length() > 0 ? "," : "").append(user.getId());
                }
                // recorded first: when the answer is lost, 33 checks this batch
                lastPublishAlbum = appController.getValue("album_fbid");
                lastPublishIds = photoIds;
                post("/publish?ids=" + encode(TextUtils.join(",", photoIds)) + "&status=" + value("status")
                        + "&album=" + value("album_fbid") + "&privacy=" + value("privacy_id")
                        + "&with=" + encode(with.toString()), null);
                // The site's answer text is not used.
                return "{}";
            }
            case 33: {
                // False when no publish was recorded; otherwise every id must appear in the
                // listing as /photo/ plus the id plus a quote, so ids a and b with only a listed
                // give false.
                boolean published = lastPublishIds != null;
                if (published) {
                    String listed = get("/photos?album=" + encode(lastPublishAlbum));
                    for (String photoId : lastPublishIds) {
                        published &= listed.contains("/photo/" + photoId + "\"");
                    }
                }
                return new JSONObject().put("data", published).toString();
            }
            case 34:
                return post("/album/delete?id=" + value("edit_album_id"), null);
            case 35:
                return post("/album/edit?id=" + value("edit_album_id") + "&title=" + value("title_album")
                        + "&description=" + value("description_album") + privacy(), null);
            case 36:
                return get("/album/describe?id=" + value("edit_album_id"));
            default:
                throw new IllegalArgumentException("unknown command " + type);
        }
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String data(String json) {
        // Wraps JSON text without parsing it: [1] gives {"data":[1]}.
        return "{\"data\":" + json + "}";
    }

    private String value(String key) throws IOException {
        // A missing key is sent as an empty parameter instead of failing.
        String value = appController.getValue(key);
        return encode(value == null ? "" : value);
    }

    private String privacy() throws IOException {
        return appController.getCurrentPrivacy() == null ? "" : "&privacy=" + appController.getCurrentPrivacy().getId();
    }

    private static String encode(String text) throws IOException {
        // Form-encodes one query value, spaces becoming +.
        return URLEncoder.encode(text, "UTF-8");
    }

    private String get(String path) throws IOException, SiteException {
        return request("GET", path, null);
    }

    private String post(String path, File body) throws IOException, SiteException {
        return request("POST", path, body);
    }

    private String request(String method, String path, File body) throws IOException, SiteException {
        // Each path is appended to the site root; the connection waits up to 10 s to connect and
        // 30 s between reads.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.mobileDomain + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", AppConfig.userAgent);
        if (body != null) {
            // Published before the body is sent, so a 32 can disconnect mid-upload.
            uploadConnection = connection;
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(body)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks, never holding the whole file in memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } else if (method.equals("POST")) {
            // A POST without a body still opens and closes its output stream, sending an empty
            // body.
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        try {
            int status = connection.getResponseCode();
            // Throws before the body is read, so an error page never reaches answer.
            if (status >= 400) {
                throw new SiteException(status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            }
        } finally {
            // Runs once the response stage is reached, whether it returns or throws, leaving no
            // connection for a later 32 to cut.
            uploadConnection = null;
            connection.disconnect();
        }
    }
}
