/*
 * Receives a WebView's file-upload request; LoginActivity opens an image picker and answers
 * uploadMsg.
 */
package com.app.callback;

import android.net.Uri;
import android.webkit.ValueCallback;

public interface FileChooserCallback {
    void onFileChosen(ValueCallback<Uri> uploadMsg);
}
