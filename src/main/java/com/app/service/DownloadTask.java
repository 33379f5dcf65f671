/*
 * Downloads one photo's full-size image into the path FileUtils derives from its URL, and reports
 * the outcome back to the Context that started it. That Context also serves as the PhotoCallback.
 * isDownloading is polled during the copy and again after it, so a stop request at either point
 * deletes the partial file. Once the streams and connection are closed, onPhotoDownloaded is
 * posted to the main looper, and the success field carries the result from whatever thread ran the
 * task to that posted call.
 */
package com.app.service;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.app.callback.PhotoCallback;
import com.app.model.Photo;
import com.app.utils.FileUtils;
import com.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
    Context context;
    Photo photo;
    PhotoCallback callback;
    boolean success = false;

    /**
     * The Context must implement PhotoCallback; otherwise this cast throws ClassCastException in
     * the constructor, before any download starts.
     */
    public DownloadTask(Context context, Photo photo) {
        this.photo = photo;
        this.context = context;
        callback = (PhotoCallback) context;
    }

    /**
     * Hands the saved file to the media scanner so it is added to the MediaStore; the completion
     * listener ignores the result.
     */
    private void notifyMediaScanner(Context context, final String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        BufferedInputStream input = null;
        OutputStream writer = null;
        File file = null;
        try {
            URL url = new URL(photo.getFullUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(false);

            conn.connect();
            input = new BufferedInputStream(conn.getInputStream());
            // An existing file at the target path is deleted first, so it is replaced rather than
            // appended to.
            file = new File(FileUtils.getSavePath(photo.getFullUrl()));
            file.getParentFile().mkdirs();
            if(file.exists()) {
                file.delete();
            }

            writer = new BufferedOutputStream(new FileOutputStream(file));

            // copy until the stream ends or the callback stops the download
            byte data[] = new byte[4096];
            int count;
            // isDownloading returning true lets the copy continue; false stops it.
            while ((count = input.read(data)) >= 0 && callback.isDownloading()) {
                writer.write(data, 0, count);
            }

            writer.flush();
            writer.close();

            // isDownloading is read again here. A stopped download deletes its partial file; a
            // completed one is scanned and counts as success.
            if(!callback.isDownloading() && file.exists()) {
                file.delete();
            } else if(callback.isDownloading() && file.exists()) {
                success = true;
                notifyMediaScanner(context, file.getAbsolutePath());
            }
        } catch (Exception ex) {
            Utils.log("error download:" + ex.getMessage() + "===" + photo.getFullUrl()+"==="+Utils.toJson(photo));

            success = false;
            AppController.getInstance().addBugLog("error_download", ex.getMessage() + "<<====>>" + Utils.toJson(photo), 10);
            // A file the copy had begun is partial; left on disk it would count as saved.
            if (writer != null) {
                file.delete();
            }
        } finally {
            // The streams and the connection are released on every path.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Posted to the main looper so the callback can touch views; success is read when the post
        // runs, after every assignment to it above.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPhotoDownloaded(photo, success);
            }
        });
    }
}
