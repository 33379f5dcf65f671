/*
 * PermissionHelper calls one of these once per answered request.
 */
package com.app.permission;

public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
