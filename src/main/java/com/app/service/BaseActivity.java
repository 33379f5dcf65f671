/*
 * Gives its subclasses one status cover with three mutually exclusive states and routes permission
 * answers to the shared PermissionHelper. The cover helpers look views up by id on every call, so
 * each subclass layout must hold status_cover, cover_loading, cover_retry, not_found and tv_retry,
 * or findViewById returns null and the call throws.
 */
package com.app.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.app.permission.PermissionHelper;
import com.fb.photo.pro.R;

/**
 * Screens share the status cover (status_cover with cover_loading, cover_retry and not_found) and
 * hand permission answers to PermissionHelper.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Set by each subclass in onCreate from AppController.getInstance(); null before that.
     */
    protected AppController appController;

    /**
     * Shows the cover and exactly one of its children: for example, shown = R.id.cover_retry makes
     * cover_retry visible and the other two gone.
     */
    private void showCover(int shown) {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(shown == R.id.cover_loading ? View.VISIBLE : View.GONE);
        findViewById(R.id.cover_retry).setVisibility(shown == R.id.cover_retry ? View.VISIBLE : View.GONE);
        findViewById(R.id.not_found).setVisibility(shown == R.id.not_found ? View.VISIBLE : View.GONE);
    }

    public void showLoadingStatus() {
        showCover(R.id.cover_loading);
    }

    public void showRetryStatus(View.OnClickListener retry) {
        showCover(R.id.cover_retry);
        // Replaces any earlier retry listener, so a click runs only the latest action.
        findViewById(R.id.tv_retry).setOnClickListener(retry);
    }

    public void showNotFoundStatus() {
        showCover(R.id.not_found);
    }

    public void hideStatusCover() {
        findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    /** Runs the action after each change of the input's text. */
    protected void onTextChange(EditText input, final Runnable action) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, including setText from code, so clearing an input also
                // runs the action.
                action.run();
            }
        });
    }

    /** Tells the user to allow storage in the app's settings, and opens them. */
    public void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_storage)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI opens this app's own details page, where its permissions
                        // can be granted.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every result; PermissionHelper drops the ones whose request code isn't its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, grantResults);
    }
}
