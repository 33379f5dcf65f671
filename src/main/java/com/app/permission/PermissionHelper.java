/*
 * Checks the listed permissions and, if any is missing, asks for all of them and parks the
 * callback until the activity forwards the answer. One shared instance holds at most one pending
 * callback, so the answer goes to the most recent asker.
 */
package com.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions. The answer comes at once when every permission is held, otherwise
 * from the activity's onRequestPermissionsResult, which hands it to onRequestPermissionsResult here.
 */
public class PermissionHelper {
    /**
     * Results carrying any other request code are ignored.
     */
    private static final int REQUEST_CODE = 4711;
    private static PermissionHelper instance;
    private PermissionCallback pendingCallback;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingCallback = callback;
                // Asks for the whole array, so grantResults later has one entry for each
                // permission.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onPermissionGranted();
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        // Cleared before calling back, so the callback can start a new request without having it
        // wiped.
        pendingCallback = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied();
                return;
            }
        }
        // An empty result, which the platform gives when the request was interrupted, counts as
        // denied.
        if (grantResults.length > 0) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
