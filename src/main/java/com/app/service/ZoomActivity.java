/*
 * Shows one photo full screen. A photo saved earlier is read from disk; otherwise the full-size
 * image is requested by local broadcast and, once the reply gives its URL, Picasso loads it into a
 * Target. After that load, the title bar becomes a download button that writes the bitmap as JPEG
 * to the path FileUtils gives for photoPath. The intent is read only once, guarded by started, and
 * commandReceiver handles replies by switching on their code minus 10000.
 */
package com.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.ui.TouchImageView;
import com.app.ui.RoundedImageView;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ZoomActivity extends BaseActivity {
    LinearLayout adContainer;
    TouchImageView imageView;
    TextView titleView;
    RoundedImageView avatarView;

    /**
     * Set on the first onResume, so the intent is handled once and not on every return to the
     * activity.
     */
    boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        appController = AppController.getInstance();

        adContainer = (LinearLayout) findViewById(R.id.layad);
        appController.showInterstitial();

        findViews();
    }

    private void findViews() {
        avatarView = (RoundedImageView) findViewById(R.id.avatar);
        titleView = (TextView) findViewById(R.id.title);
        imageView = (TouchImageView) findViewById(R.id.image);
    }

    @Override
    public void onResume() {
        appController.addBannerTo(adContainer);
        appController.registerBroadcast(this, commandReceiver);

        if(!started) {
            started = true;

            Intent intent = getIntent();
            // With EXTRA_IS_DOWNLOADED, "url" holds a local file path that is shown as is; no
            // commands are sent and no download button is offered.
            if(intent.getBooleanExtra(AppConfig.EXTRA_IS_DOWNLOADED, false)) {
                hideStatusCover();
                titleView.setText(R.string.downloaded_photos);
                String path = intent.getStringExtra("url");
                Picasso.with(ZoomActivity.this).load(new File(path)).into(imageView);
                setBackListener();
            } else {
                // photoPath is the "value_of_cmd" extra: it sets the saved-file path and is also
                // sent as the request value.
                photoPath = intent.getStringExtra("value_of_cmd");
                File file = new File(FileUtils.getSavePath(photoPath));
                if (file.exists()) {
                    Picasso.with(ZoomActivity.this).load(file).into(imageView);
                    titleView.setText(getString(R.string.this_photo_is_saved));
                    titleView.setOnClickListener(null);
                    hideStatusCover();
                } else {
                    showLoadingStatus();
                    // The reply to command 14 arrives in commandReceiver as 10014.
                    sendCommand(23, null);
                    sendCommand(14, photoPath);
                }

                setBackListener();
            }
        }

        super.onResume();
    }

    @Override
    public void showLoadingStatus() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_retry).setVisibility(View.GONE);
    }

    /**
     * Retry sends only command 14, reading the value from the intent again.
     */
    public void showRetryStatus() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.GONE);
        findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                showLoadingStatus();
                String photoUrl = intent.getStringExtra("value_of_cmd");
                sendCommand(14, photoUrl);
            }
        });
    }
    @Override
    public void hideStatusCover() {
        findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    private void setBackListener() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void sendCommand(int typeOfCmd, String valueOfCmd) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", typeOfCmd);
        intent.putExtra("value_of_cmd", valueOfCmd);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * These are fields because Picasso keeps only a weak reference to a Target; photoPath also
     * sets the save file name.
     */
    String photoPath;
    Target bitmapTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(bitmap);
                hideStatusCover();

                avatarView.setVisibility(View.GONE);
                titleView.setText(R.string.click_here_to_download);
                titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
                // The handler captures this bitmap, so a save writes the image shown at load time.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Creates the folder of the path FileUtils returns.
                            File folder = new File(FileUtils.getSavePath(photoPath)).getParentFile();
                            folder.mkdirs();

                            // Saving under photoPath's path lets a later start find the file
                            // through file.exists in onResume.
                            File file = new File(FileUtils.getSavePath(photoPath));
                            FileOutputStream out = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();

                            notifyMediaScanner(file.getAbsolutePath());

                            titleView.setText(getString(R.string.this_photo_is_saved));
                            // Removing the listener prevents repeat saves of the same photo.
                            titleView.setOnClickListener(null);
                            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.showToast(ZoomActivity.this, "Cannot save this photo!");
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                showRetryStatus();
                // Logged under the same "error_download" key and argument 10 as DownloadTask
                // failures.
                AppController.getInstance().addBugLog("error_download", "onBitmapFailed<<====>>" + photoPath, 10);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // replies carry the command code offset by 10000
            int action = intent.getIntExtra("type_of_cmd", -1) - 10000;
            String value = intent.getStringExtra("value_of_cmd");

            switch (action) {
                case 15: {
                    showRetryStatus();
                    break;
                }
                case 25: {
                    showRetryStatus();
                    break;
                }
                case 14: {
                    try {
                        Photo photo = (Photo) Utils.fromJson(new JSONObject(value).getString("photo"), Photo.class);
                        // Only the pending account's copy gets the full URL before Picasso loads
                        // it into the field-held Target.
                        if(appController.getPendingAccount().getPhotos().contains(photo)) {
                            appController.getPendingAccount().getPhotos().get(appController.getPendingAccount().getPhotos().indexOf(photo)).setFullUrl(photo.getFullUrl());
                        }

                        Picasso.with(ZoomActivity.this).load(photo.getFullUrl()).into(bitmapTarget);
                    } catch (Exception ex) {
                        Utils.showToast(ZoomActivity.this, "Cannot get full size photo!");
                        finish();
                    }
                    break;
                }
                case 18: {
                    hideStatusCover();
                    break;
                }
                case 19: {
                    showNotFoundStatus();
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Sent before leaving, just as command 23 also precedes each request.
        sendCommand(23, null);
        super.onBackPressed();
    }

    /**
     * Adds the saved file to the MediaStore; the scan result is ignored.
     */
    private void notifyMediaScanner(final String filePath) {
        MediaScannerConnection.scanFile(this, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }
}
